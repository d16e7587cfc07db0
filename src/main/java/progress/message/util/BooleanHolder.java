/*
 * Mutable box for one boolean, so callers sharing the reference see each other's changes.
 */
package progress.message.util;

public class BooleanHolder
{
  private boolean value = false;

  public BooleanHolder (boolean newBool)
  {
    value = newBool;
  }

  public boolean get()
  {
    return value;
  }

  public void set(boolean newValue)
  {
    value = newValue;
  }
}
