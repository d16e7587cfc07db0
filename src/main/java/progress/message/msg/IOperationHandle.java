/*
 * Declares a frame that carries a list of other frames under an operation type, with methods to
 * add frames, read the list, total its serialized, network and memory lengths and sign the carried
 * frames' messages or headers.
 */
package progress.message.msg;

import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * An operation frame (type 25): an operation type and a list of frames it carries.
 */
public interface IOperationHandle
{
    public void setOperationType(int type);

    public int getOperationType();

    public void addMgram(IMgram mg);

    public LinkedList getMgramList();

    public int getMgramListSerializedLength();

    public int getMgramListNetworkLength();

    public int getMgramListMemoryLength();

    public void macMgramListMessagesWithMessageKey(IMessageProtection mProt) throws ESecurityGeneralException;

    public void macMgramListHeadersWithMessageKey(IMessageProtection mProt) throws ESecurityGeneralException;
}
