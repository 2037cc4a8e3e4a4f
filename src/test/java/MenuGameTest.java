/*
 * Boots the phone and opens the character screen with SELECT. Steps the cursor through the
 * characters while checking the timing of the scrolling description, then backs out. It then
 * starts a game twice: with one level unlocked it lands on the level list, and with none it goes
 * straight into play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import cylalio.mobile.Utils;
import cylalio.mobile.nokia.n60m2.GameCanvas;

/** New game: the character screen, then the level list or the first level. */
public class MenuGameTest {
   @Test
   public void newGameChoosesCharacterThenLevel() throws Exception {
      GameScreen s = Phone.start();
      String[][] text = s.spriteUtil.textTable;
      Phone.press(Phone.SELECT);
      assertEquals(6, GameCanvas.screenState);
      int[] keys = {Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.LEFT};
      // The character expected after each key: three rights go 2, 3 and wrap to 1, then two lefts
      // wrap back to 3 and then 2.
      int[] chars = {2, 3, 1, 3, 2};
      for (int i = 0; i <= keys.length; ++i) {
         // Each description scrolls a row every 10 ticks, the top row following, and wraps to the top.
         assertEquals(text[5 + s.characterCursor[4]].length, s.cursorLayout[8]);
         assertEquals(0, s.cursorLayout[0]);
         Phone.tick(30);
         assertEquals(3, s.cursorLayout[0]);
         assertEquals(1, s.cursorLayout[11]);
         Phone.tick(40);
         assertEquals(0, s.cursorLayout[0] + s.cursorLayout[11]);
         if (i < keys.length) {
            Phone.press(keys[i]);
            assertEquals(chars[i], s.characterCursor[4]);
         }
      }
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, GameCanvas.screenState);
      assertEquals(text[0][1], text[0][0]);
      // A level reached is in save slot 3, read as init reads it.
      s.saveData = Utils.setInt(s.saveData, 3, 1);
      s.unlockedLevels = Utils.getInt(s.saveData, 3, 0);
      Phone.press(Phone.SELECT);
      Phone.press(Phone.SELECT);
      assertEquals(5, GameCanvas.screenState);
      assertEquals(3, s.levelRows[8]);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, GameCanvas.screenState);
      // With no level unlocked the list is skipped, and the second SELECT starts play.
      s.unlockedLevels = 0;
      Phone.press(Phone.SELECT);
      Phone.press(Phone.SELECT);
      assertEquals(10, GameCanvas.screenState);
      assertNotNull(s.player);
   }
}
