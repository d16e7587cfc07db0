package progress.message.zclient;

/**
 * Describes a slice of a byte buffer to encrypt or decrypt. The array is held by reference, so
 * later changes by the caller are seen here.
 */
public final class CryptoInfo 
{
    // the buffer containing the data to be encrypted or decrypted
    private byte[] buffer = null;
    
    // the index at which to begin using the 'buffer'
    private int offset = 0;
    
    // the length of the data in the 'buffer'
    private int messageLength = 0;
    
    // encryptionLength - length to encrypt from the offset
    private int encryptionLength = 0;
    
    // whether to encrypt to the end of the buffer
    private boolean encryptEnd = false;    
    
    // padding, -1 by default
    private int pad = -1;

    /**
     * Leaves encryptionLength at 0, encryptEnd false and pad -1.
     */
    public CryptoInfo(byte[] buffer, int offset, int messageLength) 
    {
        this.buffer = buffer;
        this.offset = offset;
        this.messageLength = messageLength;
    }

    public byte[] getBuffer() 
    {
        return this.buffer;
    }
    
    /**
     * Replaces only buffer, offset and length; encryptionLength, encryptEnd and pad keep their
     * earlier values.
     */
    public final void setBuffer(byte[] buffer, int offset, int messageLength) 
    {
        this.buffer = buffer;
        this.offset = offset;
        this.messageLength = messageLength;
    }

    public int getOffset() 
    {
        return this.offset;
    }

    public void setOffset(int offset) 
    {
        this.offset = offset;
    }

    public int getMessageLength() 
    {
        return this.messageLength;
    }
 
    public void setMessageLength(int messageLength) 
    {
        this.messageLength = messageLength;
    }
        
    public void setPad(int pad) 
    {
        this.pad = pad;
    }

    public int getPad() 
    {
        return this.pad;
    }
    
    public void setEncryptEnd(boolean encryptEnd) 
    {
        this.encryptEnd = encryptEnd;
    }
    
    public boolean isEncryptEnd() 
    {
        return this.encryptEnd;
    }
    
    public void setEncryptionLength(int encryptionLength) 
    {
        this.encryptionLength = encryptionLength;
    }

    public int getEncryptionLength() 
    {
        return this.encryptionLength;
    }

    public boolean equals(CryptoInfo info) 
    {
        throw new UnsupportedOperationException("Method equals() not yet implemented.");
    }
    
}
