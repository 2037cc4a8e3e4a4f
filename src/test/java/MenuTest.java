/*
 * Boots the game once and runs its menu tests in name order on that phone, each test starting
 * where the last one left the menu. Menu items are read back through textTable[0][0], the label
 * the game shows. The expected strings come from the same table, so no text is hard-coded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import cylalio.mobile.Utils;
import cylalio.mobile.nokia.n60m2.GameCanvas;

/** The main menu's jobs, in order on one phone; exit ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static GameScreen s;
   static String[] t0;

   @BeforeClass
   public static void boot() throws Exception {
      s = Phone.start();
      // t0 is the live row the game rewrites, so later reads see the current label.
      t0 = s.spriteUtil.textTable[0];
   }

   static String label() {
      return t0[0];
   }

   static void select(String item) throws Exception {
      // Steps down at most 8 times, so a missing item fails the assert instead of looping for
      // ever.
      for (int i = 0; i < 8 && !item.equals(t0[0]); ++i) {
         Phone.press(Phone.DOWN);
      }
      assertEquals(item, t0[0]);
      Phone.press(Phone.SELECT);
   }

   @Test
   public void a_startShowsLoadingThenMenu() throws Exception {
      // Back in the state init leaves: the loading text (blue over black) on white.
      GameCanvas.screenState = -1;
      Image img = Image.createImage(176, 208);
      // Paints one frame into a 176 by 208 image so its pure blue pixels can be counted.
      Phone.display.paint(img.getGraphics());
      int[] px = new int[176 * 208];
      img.getRGB(px, 0, 176, 0, 0, 176, 208);
      int blue = 0;
      for (int i = 0; i < px.length; ++i) {
         blue += (px[i] & 0xFFFFFF) == 0xFF ? 1 : 0;
      }
      // The top-left pixel is the white background.
      assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
      assertTrue(blue > 0);
      // One tick takes the start state to the menu, with music playing.
      Phone.tick(1);
      assertEquals(1, GameCanvas.screenState);
      assertEquals(t0[1], label());
      assertTrue(Phone.music());
   }

   @Test
   public void b_menuStepsAndWraps() throws Exception {
      int d = Phone.DOWN, r = Phone.RIGHT, u = Phone.UP, l = Phone.LEFT;
      int[] keys = {d, r, d, r, d, r, d, u, u, l, r, r, r, l, d};
      // The label each key should show; on the sound item, t0[8] replaces its [SND] placeholder.
      String[] seen = {t0[3].replace("[SND]", t0[8]), t0[10], t0[4], t0[5], t0[6], t0[7], t0[1],
            t0[7], t0[6], t0[5], t0[6], t0[7], t0[1], t0[7], t0[1]};
      for (int i = 0; i < keys.length; ++i) {
         Phone.press(keys[i]);
         assertEquals(seen[i], label());
      }
   }

   @Test
   public void c_soundTogglesAndIsSavedWithTheGame() throws Exception {
      String item = t0[3];
      // From the first item, one DOWN reaches the sound item.
      Phone.press(Phone.DOWN);
      assertTrue(s.isSoundOn());
      Phone.press(Phone.SELECT);
      assertEquals(item.replace("[SND]", t0[9]), label());
      assertFalse(s.isSoundOn());
      Phone.press(Phone.SELECT);
      assertEquals(item.replace("[SND]", t0[8]), label());
      assertTrue(s.isSoundOn());
      // Three toggles leave sound off, yet the stored value still reads true until a new game is
      // started below.
      Phone.press(Phone.SELECT);
      assertTrue(Utils.getBoolean(Utils.loadGameProps(), 0, true));
      select(t0[1]);
      assertEquals(6, GameCanvas.screenState);
      assertFalse(Utils.getBoolean(Utils.loadGameProps(), 0, true));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, GameCanvas.screenState);
   }

   @Test
   public void d_highScoresPage() throws Exception {
      for (int back : new int[]{Phone.SELECT, Phone.RIGHT_SOFT}) {
         select(t0[10]);
         assertEquals(12, GameCanvas.screenState);
         assertEquals(t0[10], s.spriteUtil.textTable[10][0]);
         assertEquals(5, s.pageLines.length);
         for (int i = 0; i < 5; ++i) {
            // Each high-score line is its label followed by a score of 0.
            assertEquals(s.spriteUtil.textTable[4][i] + "0", s.pageLines[i]);
         }
         // Five rows fit the page: paging stays at the top.
         Phone.press(Phone.DOWN);
         assertEquals(0, s.pageLayout[11]);
         Phone.press(back);
         assertEquals(1, GameCanvas.screenState);
      }
   }

   @Test
   public void e_textPages() throws Exception {
      // A separate SpriteUtil gives the text rows as the file holds them, to compare with the
      // wrapped page lines.
      SpriteUtil raw = new SpriteUtil(s);
      raw.loadAnimationFile("/res/game.jAni");
      for (int k = 1; k <= 3; ++k) {
         select(t0[k + 3]);
         assertEquals(12, GameCanvas.screenState);
         assertEquals(t0[k + 3], s.spriteUtil.textTable[10][0]);
         String shown = "";
         for (int i = 0; i < s.pageLines.length; ++i) {
            // Every wrapped line must fit in 160 pixels of the game font, and joined together the
            // lines must give the file's text back.
            assertTrue(s.font.stringWidth(s.pageLines[i]) <= 160);
            shown += s.pageLines[i];
         }
         assertEquals(String.join("", raw.textTable[k]), shown);
         Phone.press(Phone.RIGHT_SOFT);
         assertEquals(1, GameCanvas.screenState);
      }
      // The story is longer than the page.
      select(t0[6]);
      int[] page = s.pageLayout;
      // The last scroll position is the row count less the visible rows; DOWN at that position
      // stays there.
      int last = page[8] - page[10];
      assertTrue(last > 0);
      for (int i = 0; i <= last; ++i) {
         assertEquals(i, page[11]);
         Phone.press(Phone.DOWN);
      }
      assertEquals(last, page[11]);
      Phone.press(Phone.UP);
      assertEquals(last - 1, page[11]);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, GameCanvas.screenState);
   }

   @Test
   public void z_exitEndsTheMidlet() throws Exception {
      for (int i = 0; i < 8 && !t0[7].equals(label()); ++i) {
         Phone.press(Phone.DOWN);
      }
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
      // The release would reach the phone's launcher, not the game: the key stays held.
      Phone.hold(Phone.SELECT, true);
      // One tick with SELECT held runs the exit item.
      Phone.tick(1);
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
   }
}
