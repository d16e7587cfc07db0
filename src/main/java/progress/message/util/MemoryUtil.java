package progress.message.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Rough memory figures for accounting of held messages.
 */
public final class MemoryUtil
{
  private MemoryUtil() {}

  /**
   * Shallow size of an instance: an 8-byte header plus every instance field of the class and its
   * superclasses (references count 4 bytes), rounded up to a multiple of 8.
   */
  public static int estimateBaseSize(Class c)
  {
    int size = 8;

    for (; c != null; c = c.getSuperclass())
    {
      Field [] fields = c.getDeclaredFields();
      for (int i = 0; i < fields.length; i++)
      {
        if (Modifier.isStatic(fields[i].getModifiers()))
          continue;
        Class t = fields[i].getType();
        if (t == long.class || t == double.class)
          size += 8;
        else if (t == short.class || t == char.class)
          size += 2;
        else if (t == byte.class || t == boolean.class)
          size += 1;
        else
          size += 4;
      }
    }
    return (size + 7) & ~7;
  }
}
