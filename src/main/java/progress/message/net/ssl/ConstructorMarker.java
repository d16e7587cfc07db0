package progress.message.net.ssl;

/**
 * This class is used to hide the default constructor in a class.
 */
class ConstructorMarker
{

}
