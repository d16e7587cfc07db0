package progress.message.resources;

/**
 * One message text of a bundle. The other arguments describe the entry for translators (the
 * component that shows it, a revision, a note, whether it is to be translated) and are not kept.
 */
public class TranslatableString
{
    private String text;

    public TranslatableString(String text, String component, double revision, String note, boolean translate)
    {
        this.text = text;
    }

    public String toString()
    {
        return text;
    }
}
