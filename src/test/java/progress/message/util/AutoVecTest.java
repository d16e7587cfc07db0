/*
 * Checks that nulling AutoVec's last element shrinks it to empty, while nulling an earlier element
 * only frees that slot.
 */
package progress.message.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class AutoVecTest
{
    @Test
    public void removingTheLastElementEmptiesTheVector()
    {
        AutoVec v = new AutoVec();
        v.setElementAt("a", 0);
        v.setElementAt("b", 1);
        v.setElementAt(null, 0);
        assertEquals(2, v.size());
        assertEquals(0, v.getFirstEmpty());

        v.setElementAt(null, 1);
        assertEquals(0, v.size());
        assertEquals(0, v.numElements());
        assertEquals(0, v.getFirstEmpty());
    }
}
