/*
 * Checks the two ways a game ends: running out of health on level index 0 and finishing the last
 * level from index 2. Each test starts its own game through Phone.newGame and ticks until screen
 * state 10 gives way to the menu. The stored score table is read back through scores, which lists
 * saved entries 30 to 34 with -1 for any missing entry.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.mobile.Utils;
import cylalio.mobile.nokia.n60m2.GameCanvas;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressEndTest {
   static GameScreen s;

   static String scores() {
      // Reads the stored props fresh on each call, so it shows what the game saved, not
      // s.saveData.
      String saved = Utils.loadGameProps(), all = "";
      for (int i = 30; i < 35; ++i) {
         all += Utils.getInt(saved, i, -1) + " ";
      }
      return all;
   }

   /** Job 8: at 0 health the death and the game-over banner play, the score joins the sorted table, the score banner shows its digits, then the menu without continue. */
   @Test
   public void a_gameOver() throws Exception {
      s = Phone.newGame(0);
      // Seeds entries 30 to 32 with 900, 500 and 100, so a score of 305 falls between them.
      s.saveData = Utils.setInt(Utils.setInt(Utils.setInt(s.saveData, 30, 900), 31, 500), 32, 100);
      s.score = 305;
      // One health point, so the first contact kills.
      s.player[32] = 1;
      // The pacer walks into the player.
      for (int t = 0; s.gameOverSprite == null && t < 200; ++t) {
         Phone.tick(1);
      }
      assertEquals(0, s.player[32]);
      // With the facing bit cleared, the action is 4, death.
      assertEquals(4, s.player[4] & ~1);
      assertEquals(3, s.gameOverSprite[4]);
      assertNull(s.banner);
      // Fault check: an enemy standing on the dead player must not hurt it again and restart the game-over sprite.
      short[] over = s.gameOverSprite, e = PlayTest.find(1);
      for (int t = 0; s.banner == null && t < 100; ++t) {
         // Keeps the walker pinned on the player's position every tick until the banner appears.
         e[1] = s.player[1];
         e[2] = s.player[2];
         Phone.tick(1);
         assertSame(over, s.gameOverSprite);
      }
      assertEquals(43, s.banner[0]);
      // 305 goes in at index 2 and pushes 100 down; the fifth entry reads 0 rather than -1, so all
      // five entries are written.
      assertEquals("900 500 305 100 0 ", scores());
      // Third place in the table is rank 2, counting from 0.
      assertEquals(2, s.rank);
      // The digits of 305 are stored last digit first: 5, 0, 3.
      assertArrayEquals(new byte[]{5, 0, 3}, s.scoreDigits);
      for (int t = 0; GameCanvas.screenState == 10 && t < 200; ++t) {
         Phone.tick(1);
      }
      assertEquals(1, GameCanvas.screenState);
      // The focused first item is new game: continue was not listed.
      assertEquals(s.spriteUtil.textTable[0][1], s.spriteUtil.textTable[0][0]);
   }

   /** Job 9: after the last level the score is stored, the ending plays its banner, the score and the rising roll, shown on the screen, then the menu. */
   @Test
   public void b_ending() throws Exception {
      // Index 2 is the last level.
      s = Phone.newGame(2);
      s.score = 4321;
      Phone.killAllBut(null);
      for (int t = 0; GameCanvas.screenState == 10 && t < 500; ++t) {
         Phone.tick(1);
      }
      assertEquals(11, GameCanvas.screenState);
      // The score is already stored when the ending state 11 begins.
      assertEquals(4321, Utils.getInt(Utils.loadGameProps(), 30, 0));
      String seen = "";
      int lowest = 999, shown = 0;
      for (int t = 0; GameCanvas.screenState == 11 && t < 600; ++t) {
         Phone.tick(1);
         // Records the ready sprite's action and slot 0 only the first time it appears.
         if (s.readySprite != null && seen.length() == 0) {
            seen += s.readySprite[4] + "/" + s.readySprite[0];
         }
         if (s.banner != null && seen.indexOf("score") < 0) {
            seen += " score";
            assertArrayEquals(new byte[]{1, 2, 3, 4}, s.scoreDigits);
         }
         if (s.bannerSprite != null) {
            if (seen.indexOf("roll") < 0) {
               seen += " roll";
            }
            // The roll must rise strictly on every tick it is shown.
            assertTrue(s.bannerSprite[2] < lowest);
            lowest = s.bannerSprite[2];
            // The roll's backdrop, image 12 (150x200, colour 0x1E1E3C), drawn at x 13 from its y.
            int y = lowest + 150;
            // Samples only while that row is on the 208-pixel-high screen.
            if (y >= 0 && y < 208) {
               int[] pixel = new int[1];
               Phone.image.getRGB(pixel, 0, 1, 20, y, 1, 1);
               assertEquals(0x1E1E3C, pixel[0] & 0xFFFFFF);
               ++shown;
            }
         }
      }
      assertEquals("4/40 score roll", seen);
      // The roll ends more than 416 pixels above the top of the screen.
      assertTrue(lowest < -416);
      assertTrue(shown > 50);
      assertEquals(1, GameCanvas.screenState);
   }
}
