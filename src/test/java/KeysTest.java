/*
 * Checks the key latch through the phone's own key path: a press reads once, held lasts until
 * release, a quick tap still counts, and flushKeys clears both.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import cylalio.mobile.nokia.n60m2.GameCanvas;

public class KeysTest {
   @Test(timeout = 60000)
   public void pressIsReportedOnceHoldLastsUntilReleaseFlushClearsBoth() throws Exception {
      Phone.start();
      Phone.hold(Phone.RIGHT, true);
      assertTrue(GameCanvas.wasKeyPressed(15));
      assertFalse(GameCanvas.wasKeyPressed(15));
      assertTrue(GameCanvas.keyHeld(15) != 0);
      Phone.hold(Phone.RIGHT, false);
      assertFalse(GameCanvas.wasKeyPressed(15));
      // A tap released before the frame reads it still counts once.
      Phone.hold(Phone.LEFT, true);
      Phone.hold(Phone.LEFT, false);
      assertTrue(GameCanvas.wasKeyPressed(14));
      Phone.hold(Phone.UP, true);
      GameCanvas.flushKeys();
      assertFalse(GameCanvas.wasKeyPressed(12));
      assertEquals(0, GameCanvas.keyHeld(12));
      // Releases UP so the held key does not carry over to later tests.
      Phone.display.keyReleased(Phone.UP);
   }
}
