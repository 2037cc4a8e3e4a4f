/*
 * Plays the win path end to end on one game. The test kills every enemy on level index 0 and
 * watches gameState step through the transition, reading saved entry 3 while the state is 4. It
 * then calls init again to simulate a restart and picks the newly unlocked level from the level
 * list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import cylalio.mobile.Utils;
import cylalio.mobile.nokia.n60m2.GameCanvas;

public class ProgressWinTest {
   /** Job 7: the last kill plays the win banner, the cursor and the transition bring level 2 in and store it at once; after a restart the list offers it, and a locked row ignores select. */
   @Test
   public void winningBringsInAndStoresTheNextLevel() throws Exception {
      GameScreen s = Phone.newGame(0);
      assertEquals(0, s.levelIndex);
      Phone.killAllBut(null);
      for (int t = 0; s.winSprite == null && t < 100; ++t) {
         Phone.tick(1);
      }
      // Only the player is left.
      assertEquals(1, s.sprites.size());
      assertEquals(40, s.winSprite[0]);
      assertEquals(2, s.winSprite[4]);
      // states appends a digit only when gameState changes, so a state held for many ticks shows
      // once; the loop stops once 5 is followed by 0.
      String states = "0";
      int stored = -1;
      for (int t = 0; t < 500 && !states.endsWith("50"); ++t) {
         Phone.tick(1);
         if (states.charAt(states.length() - 1) != '0' + s.gameState) {
            states += s.gameState;
            // The aim cursor exists exactly in states 1, 2, 4 and 5.
            assertEquals(s.gameState == 1 || s.gameState == 2 || s.gameState == 4 || s.gameState == 5, s.aimCursor != null);
            if (s.gameState == 4) {
               stored = Utils.getInt(Utils.loadGameProps(), 3, 0);
            }
         }
      }
      // State 3 (loading) begins and ends inside one tick.
      assertEquals("012450", states);
      assertEquals(1, stored);
      assertEquals(1, s.levelIndex);
      assertEquals(6, s.sprites.size());

      // A restart runs init again, which reads the stored data.
      s.unlockedLevels = 0;
      s.init();
      Phone.tick(1);
      assertEquals(1, GameCanvas.screenState);
      assertEquals(1, s.unlockedLevels);
      // Moves down until the focused item equals textTable[0][1], new game.
      while (!s.spriteUtil.textTable[0][0].equals(s.spriteUtil.textTable[0][1])) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.SELECT);
      Phone.press(Phone.SELECT);
      assertEquals(5, GameCanvas.screenState);
      // Two downs focus the third row, which is still locked, so select stays in state 5.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      assertEquals(2, s.levelRows[0]);
      Phone.press(Phone.SELECT);
      assertEquals(5, GameCanvas.screenState);
      // One up returns to the second row, the unlocked level, and select starts it.
      Phone.press(Phone.UP);
      Phone.press(Phone.SELECT);
      assertEquals(10, GameCanvas.screenState);
      assertEquals(1, s.levelIndex);
   }
}
