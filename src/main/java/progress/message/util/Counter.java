/*
 * Mutable int total shared by reference; add and subtract take signed amounts and wrap silently at
 * the int limits.
 */
package progress.message.util;

// This class is not synchronized.

public class Counter 
{
  private int value = 0;

  public Counter(int initialValue)
  {
    value = initialValue;
  }

  public void add(int toAdd)
  {
    value += toAdd;
  }

  public void subtract(int toSub)
  {
    value -= toSub;
  }

  public void increment()
  {
    value++;
  }

  public void decrement()
  {
    value--;
  }

  public int getIntValue()
  {
    return value;
  }

  public String toString()
  {
    return ("" + value);
  }
}
