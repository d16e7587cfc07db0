/*
 * A SubjectSpace built with the fixed arguments 8 and 500.
 */
package progress.message.zclient;

final class DefaultSubjectSpace extends SubjectSpace
{
    public
    DefaultSubjectSpace() {
        super(8,
              500);
    }
}
