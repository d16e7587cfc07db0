package progress.message.strm;

/**
 * A framed segment of stream data; v1.StreamSegment is the version in use.
 */
public interface IStreamSegment
{
}
