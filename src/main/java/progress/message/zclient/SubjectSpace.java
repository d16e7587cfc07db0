package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EInvalidSubjectSyntax;

/**
 * A table of subject patterns and what is bound to them. A pattern may use the wildcards of
 * SubjectUtil.matches; a subject has at most maxLength characters and no empty segment.
 */
public class SubjectSpace
{
    private final Hashtable entries;
    private final int maxLength;

    public SubjectSpace(int initialSize, int maxLength)
    {
        entries = new Hashtable(initialSize);
        this.maxLength = maxLength;
    }

    public void check(String subject) throws EInvalidSubjectSyntax
    {
        if (subject == null || subject.length() == 0 || subject.length() > maxLength)
            throw new EInvalidSubjectSyntax("Invalid subject length: " + subject);
        if (subject.startsWith(".") || subject.endsWith(".") || subject.indexOf("..") >= 0)
            throw new EInvalidSubjectSyntax("Empty segment in subject " + subject);
    }

    public synchronized void put(String pattern, Object value) throws EInvalidSubjectSyntax
    {
        check(pattern);
        entries.put(pattern, value);
    }

    public synchronized Object remove(String pattern)
    {
        return entries.remove(pattern);
    }

    /**
     * What is bound to the first pattern the subject matches, or null.
     */
    public synchronized Object lookup(String subject)
    {
        Object exact = entries.get(subject);
        if (exact != null)
            return exact;
        for (Enumeration e = entries.keys(); e.hasMoreElements();)
        {
            String pattern = (String) e.nextElement();
            if (SubjectUtil.matches(pattern, subject))
                return entries.get(pattern);
        }
        return null;
    }
}
