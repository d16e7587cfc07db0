package progress.message.zclient;

import progress.message.util.ArrayUtil;

/**
 * Subjects are dot-separated segments ("a.b.c"); a topic may name its routing node before "::".
 * A match vector holds one code per segment; in the var address format it is a 2-byte count and
 * then each code as a 4-byte int.
 */
public class SubjectUtil
{
    private static final String NODE_SEPARATOR = "::";

    /**
     * The code of one segment: the hash of its text.
     */
    public static int computeSCode(String subject, int off, int len)
    {
        return subject.substring(off, off + len).hashCode();
    }

    public static int[] computeMatchVector(String subject)
    {
        String[] segments = subject.split("\\.", -1);
        int[] codes = new int[segments.length];
        for (int i = 0; i < segments.length; i++)
            codes[i] = computeSCode(segments[i], 0, segments[i].length());
        return codes;
    }

    /**
     * Reads the codes of a var format address that starts at offset.
     */
    public static int[] convertVarFmtToMatchVector(byte[] addr, int offset)
    {
        int count = ArrayUtil.readShort(addr, offset) & 0xFFFF;
        int[] codes = new int[count];
        for (int i = 0; i < count; i++)
            codes[i] = ArrayUtil.readInt(addr, offset + 2 + 4 * i);
        return codes;
    }

    /**
     * The var format address of a subject.
     */
    public static byte[] computeVarFmtAddress(String subject)
    {
        return ArrayUtil.IntToByte(computeMatchVector(subject));
    }

    /**
     * A printable form of a var format address: its codes in hex, dot-separated.
     */
    public static String crackDestAddr(byte[] addr, int offset)
    {
        int[] codes = convertVarFmtToMatchVector(addr, offset);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < codes.length; i++)
        {
            if (i > 0)
                text.append('.');
            text.append(Integer.toHexString(codes[i]));
        }
        return text.toString();
    }

    /**
     * Whether a subject matches a pattern, segment by segment: "*" matches any one segment, and
     * "#" as the last segment matches whatever follows, nothing included.
     */
    public static boolean matches(String pattern, String subject)
    {
        String[] p = pattern.split("\\.", -1);
        String[] s = subject.split("\\.", -1);
        for (int i = 0; i < p.length; i++)
        {
            if (p[i].equals("#") && i == p.length - 1)
                return true;
            if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i])))
                return false;
        }
        return p.length == s.length;
    }

    /**
     * The topic of a subject: what follows a routing node prefix ("node::topic"), else the subject.
     */
    public static String getSubjectTopic(String subject)
    {
        int sep = subject.indexOf(NODE_SEPARATOR);
        return sep < 0 ? subject : subject.substring(sep + NODE_SEPARATOR.length());
    }
}
