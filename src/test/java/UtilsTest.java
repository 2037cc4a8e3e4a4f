/*
 * Checks the Utils saved-props store and its string format, where each entry is written as
 * [index]=value and looked up by its exact index, and also checks the descending sort.
 */
import static cylalio.mobile.Utils.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsTest {
   @Test
   public void savedPropsComeBackAndLaterSavesOverwrite() throws Exception {
      // Storage needs the platform started first.
      Phone.start();
      assertNull("nothing saved yet", loadGameProps());
      saveGameProps("[0]=1[3]=12");
      assertEquals("[0]=1[3]=12", loadGameProps());
      saveGameProps("[0]=0");
      assertEquals("[0]=0", loadGameProps());
      // Saving null keeps the earlier save.
      saveGameProps(null);
      assertEquals("[0]=0", loadGameProps());
   }

   @Test
   public void getReadsOnlyItsOwnEntry() {
      assertEquals(-1, getInt(null, 1, -1));
      // The entry [11] does not count as index 1.
      assertEquals(-1, getInt("[11]=4", 1, -1));
      assertEquals(7, getInt("[11]=4[1]=7[2]=3", 1, 0));
      assertEquals(3, getInt("[11]=4[1]=7[2]=3", 2, 0));
      // Any stored value other than 0 reads as true.
      assertTrue(getBoolean("[1]=0", 0, true));
      assertFalse(getBoolean("[0]=0", 0, true));
      assertTrue(getBoolean("[0]=2", 0, false));
   }

   @Test
   public void setReplacesInPlaceOrAppends() {
      assertEquals("[1]=5", setInt(null, 1, 5));
      assertEquals("[11]=4[1]=-2", setInt("[11]=4", 1, -2));
      assertEquals("[0]=1[1]=7[2]=9", setInt("[0]=1[1]=5[2]=9", 1, 7));
      // A longer value replaces the old one in place, without moving the entry.
      assertEquals("[2]=9[1]=70", setInt("[2]=9[1]=5", 1, 70));
      assertEquals("[0]=0[3]=1", setBoolean(setBoolean("[0]=1", 0, false), 3, true));
   }

   @Test
   public void sortDescendingPutsLargestFirst() {
      int[] a = {3, -2, 7, 5, 7, 0};
      sortDescending(a);
      assertArrayEquals(new int[]{7, 7, 5, 3, 0, -2}, a);
   }
}
