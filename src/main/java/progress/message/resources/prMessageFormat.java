/*
 * Substitutes arguments into a pattern, e.g. "{0} of {1}" with 3 and 5 gives "3 of 5".
 */
package progress.message.resources;

import java.text.MessageFormat;

/**
 * Fills a bundle text's {0}, {1}, ... placeholders.
 */
public class prMessageFormat
{
    public static String format(String pattern, Object[] args)
    {
        return MessageFormat.format(pattern, args);
    }
}
