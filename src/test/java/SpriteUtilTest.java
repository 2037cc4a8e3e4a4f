/*
 * Writes a small animation file beside the test classes, loads it into one SpriteUtil, and then
 * checks the parsed tables, the arrival rule for play-once and looping sprites, and addImageId.
 * rows writes a row count as a short, then each row as a byte length followed by short values.
 * load uses rows for the two frames and the one animation, then writes the text block.
 * arrivedAfter advances a sprite one tick per drawSprite call, with null graphics.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteUtilTest {
   static SpriteUtil su;

   static void rows(DataOutputStream o, int[]... rows) throws Exception {
      o.writeShort(rows.length);
      for (int[] r : rows) {
         o.writeByte(r.length);
         for (int v : r) {
            o.writeShort(v);
         }
      }
   }

   // t.jAni, written beside the test classes: frame 0 {box, image 5 at 2,3}, frame 1 {box};
   // animation 0: action 0 plays frame 0 for 2 ticks then frame 1 for 1 tick, action 1 frame 1;
   // one text row {"hi"}.
   @BeforeClass
   public static void load() throws Exception {
      // The folder holding the test classes is on the classpath, so "/t.jAni" resolves to the file
      // written here.
      File dir = new File(SpriteUtilTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(dir, "t.jAni")));
      o.writeShort(2);
      rows(o, new int[]{17, 0, 0, 4, 4}, new int[]{1, 5, 2, 3});
      rows(o, new int[]{17, 1, 1, 2, 2});
      o.writeShort(1);
      rows(o, new int[]{0, 2, 1, 1}, new int[]{1, 1});
      // Text block: one row of one UTF string.
      o.writeShort(1);
      o.writeShort(1);
      o.writeUTF("hi");
      o.close();
      su = new SpriteUtil(Phone.start());
      su.loadAnimationFile("/t.jAni");
   }

   static boolean arrivedAfter(short[] sprite, int ticks) {
      for (int i = 0; i < ticks; ++i) {
         su.drawSprite(null, sprite);
      }
      return SpriteUtil.hasArrived(sprite);
   }

   @Test
   public void loaderReadsFramesActionsAndText() {
      // Two actions, so the last action index is 1.
      assertEquals(1, su.lastAction(0));
      assertEquals(2, su.frameCount(0, 0));
      assertEquals(1, su.frameCount(0, 1));
      assertEquals(2, su.moduleCount(0, 0, 0));
      assertEquals(1, su.moduleCount(0, 1, 0));
      assertArrayEquals(new short[]{1, 5, 2, 3}, su.getModule(0, 0, 0, 1));
      assertArrayEquals(new short[]{17, 1, 1, 2, 2}, su.getModule(0, 1, 0, 0));
      // Running frame starts: action 0 begins at 0 and has 2 frames, action 1 begins at 2 and has
      // 1 frame, 3 in all, matching bankFrames.length.
      assertArrayEquals(new short[]{0, 2, 3}, su.bankIndex);
      assertEquals(3, su.bankFrames.length);
      assertEquals("hi", su.textTable[0][0]);
   }

   @Test
   public void playOnceArrivesAfterItsFramesAndHoldsTheLast() {
      // Play-once arrives after 3 ticks: frame 0 for 2 ticks, then frame 1 for 1 tick.
      short[] s = su.createSprite(0, 0, 0, 0, 1, 0, -1, 0);
      assertFalse(arrivedAfter(s, 2));
      assertTrue(arrivedAfter(s, 1));
      arrivedAfter(s, 5);
      // Slot 7 stays on frame 1 after arrival.
      assertEquals(1, s[7]);
   }

   @Test
   public void loopArrivesAfterItsLoopsButNeverWithZeroLoops() {
      // Two loops of 3 ticks each arrive on tick 6, not tick 5.
      short[] s = su.createSprite(0, 0, 0, 0, 2, 0, -1, 2);
      assertFalse(arrivedAfter(s, 5));
      assertTrue(arrivedAfter(s, 1));
      // With zero loops the sprite never arrives, even after 60 ticks.
      assertFalse(arrivedAfter(su.createSprite(0, 0, 0, 0, 2, 0, -1, 0), 60));
   }

   @Test
   public void addImageIdCopiesAndSkipsDuplicates() {
      byte[] ids = {1, 2};
      assertArrayEquals(new byte[]{1, 2, 3}, su.addImageId(ids, 3, true));
      assertArrayEquals(new byte[]{1, 2}, su.addImageId(ids, 2, true));
      assertArrayEquals(new byte[]{1, 2, 2}, su.addImageId(ids, 2, false));
      // The input array is unchanged; each call returns its own array.
      assertArrayEquals(new byte[]{1, 2}, ids);
   }
}
