/*
 * Plays level 1 on one shared GameScreen in name order: movement, a jump and a first attack, then
 * pausing by soft key, by MIDlet pause and by hide notification, then leaving for the menu and
 * continuing. The sprite helpers shared by the other play tests also live here. put anchors a
 * sprite on a tile and zeroes slots 22 and 23. find returns the first sprite of a behaviour from
 * Phone.screen. hold keeps a key down for a number of ticks and then releases it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import cylalio.mobile.nokia.n60m2.GameCanvas;

/** Issue 4, play inside a level: jobs 1 (play), 5 (pause), 6 (menu and continue), in order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   static GameScreen s;

   @BeforeClass
   public static void newGame() throws Exception {
      s = Phone.newGame(0);
   }

   /** Stands a sprite on tile (col, row) as the game anchors it: bottom centre. */
   static void put(short[] e, int col, int row) {
      // Column 1 gives x 24 and row 11 gives y 192, the start values a_play checks.
      e[1] = (short) (col * 16 + 8);
      e[2] = (short) (row * 16 + 16);
      e[20] = (short) col;
      e[21] = (short) row;
      e[22] = 8;
      e[23] = 0;
   }

   /** The first sprite with behaviour b. */
   static short[] find(int b) {
      for (int i = 0; i < Phone.screen.sprites.size(); ++i) {
         short[] e = (short[]) Phone.screen.sprites.elementAt(i);
         // Slot 27 is the behaviour; the method returns null when no sprite has it.
         if (e[27] == b) return e;
      }
      return null;
   }

   static void hold(int key, int ticks) throws InterruptedException {
      Phone.hold(key, true);
      Phone.tick(ticks);
      // Releasing the key afterwards lets later presses start with no key held.
      Phone.hold(key, false);
   }

   @Test
   public void a_play() throws Exception {
      short[] p = s.player, w = find(1);
      assertEquals(10, GameCanvas.screenState);
      assertEquals(0, p[30]);
      assertEquals(24, p[1]); // level 1's start, tile (1, 11)
      assertEquals(192, p[2]);
      // A full 100 of 100 health fills the whole 48 pixels.
      assertEquals(48, p[41]); // the health bar: 100 of 100 on 48 pixels
      // Only the player and the walker stay, so no other enemy moves or attacks during the checks.
      s.sprites.removeAllElements(); // alone with one walker
      s.sprites.addElement(p);
      s.sprites.addElement(w);
      hold(Phone.RIGHT, 5);
      // 3 pixels per tick, so 5 ticks move the player from 24 to 39.
      assertEquals(24 + 5 * 3, p[1]);
      assertEquals(1, p[4]);
      hold(Phone.LEFT, 5);
      assertEquals(24, p[1]);
      assertEquals(0, p[4]);
      Phone.press(Phone.UP);
      Phone.tick(3);
      // After three ticks the player is more than a tile above the floor.
      assertTrue(p[2] < 192 - 16);
      Phone.tick(20);
      // 9 * 16 + 16 = 144, the bottom of row 9.
      assertEquals(144, p[2]); // landed on the platform of row 9, three tiles up
      assertNull(s.target);
      put(p, 1, 11);
      // The last hold was to the left, so column 0 is in front of the player.
      put(w, 0, 11); // in front of the player, who faces left
      Phone.press(Phone.SELECT);
      Phone.tick(2);
      assertSame(w, s.target);
      assertEquals(30 - 10, w[32]);
      // 20 of 30 health on 48 pixels is 32.
      assertEquals(20 * 48 / 30, w[41]); // its bar, drawn on paint
   }

   @Test
   public void c_pause() throws Exception {
      short[] p = s.player;
      assertFalse(s.paused);
      assertTrue(Phone.music());
      Phone.press(Phone.RIGHT_SOFT);
      assertTrue(s.paused);
      assertFalse(Phone.music());
      int x = p[1];
      hold(Phone.RIGHT, 5);
      assertEquals(x, p[1]); // no play while paused
      Phone.press(Phone.RIGHT_SOFT);
      assertFalse(s.paused);
      assertTrue(Phone.music());
      MIDletBridge.getMIDletAccess().pauseApp();
      assertTrue(s.paused);
      assertFalse(Phone.music());
      // startApp does not unpause: 5 ticks later the game still waits for the soft key.
      MIDletBridge.getMIDletAccess().startApp();
      Phone.tick(5);
      assertTrue(s.paused);
      Phone.press(Phone.RIGHT_SOFT);
      assertFalse(s.paused);
      s.hideNotify();
      assertTrue(s.paused);
      s.showNotify();
      // The same holds after showNotify.
      Phone.tick(5);
      assertTrue(s.paused);
   }

   @Test
   public void d_menuContinue() throws Exception {
      // Leaves pause first if c_pause left the game paused, so the left soft key press starts from
      // play.
      if (s.paused) Phone.press(Phone.RIGHT_SOFT);
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(1, GameCanvas.screenState);
      // textTable[0][0] is the focused item, and its being equal to [0][2] shows continue is
      // focused.
      assertEquals(s.spriteUtil.textTable[0][2], s.spriteUtil.textTable[0][0]); // continue, first item
      short[] p = s.player;
      // Position and sprite count are kept so the checks below can show that continue resumes the
      // same game rather than restarting it.
      int x = p[1], y = p[2], n = s.sprites.size();
      Phone.press(Phone.SELECT);
      assertEquals(10, GameCanvas.screenState);
      assertTrue(s.paused);
      assertEquals(0, s.levelIndex);
      assertSame(p, s.player);
      assertEquals(x, p[1]);
      assertEquals(y, p[2]);
      assertEquals(n, s.sprites.size());
   }
}
