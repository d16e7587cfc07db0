/*
 * Computes a 16-bit CRC through the Checksum interface, one byte at a time. The value accumulates
 * across update calls until reset restores the starting value.
 */
package progress.message.strm.util;

import java.util.zip.Checksum;

/**
 * CRC-16 with the CCITT polynomial 0x1021, starting from 0xFFFF, most significant bit first.
 */
public class CRC16 implements Checksum
{
    private int crc = 0xFFFF;

    public void update(int b)
    {
        // The byte goes into the high eight bits. Each of the eight shifts then XORs in the
        // polynomial when the top bit falls out.
        crc ^= (b & 0xFF) << 8;
        for (int i = 0; i < 8; i++)
        {
            crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        // Shifting left pushes bits above bit 15, so the mask keeps the result within 0 to 0xFFFF.
        crc &= 0xFFFF;
    }

    public void update(byte[] b, int off, int len)
    {
        for (int i = off; i < off + len; i++)
        {
            update(b[i]);
        }
    }

    public long getValue()
    {
        return crc;
    }

    public void reset()
    {
        crc = 0xFFFF;
    }
}
