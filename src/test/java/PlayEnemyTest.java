/*
 * Drives level 1 of a fresh game through the Phone harness, running a_enemies then b_dropsAndPower
 * in name order on one shared GameScreen, so the second test starts from the drop the first leaves
 * behind. Both tests place sprites with PlayTest.put, look them up with PlayTest.find, advance
 * play with Phone.tick and then read sprite slots directly. hit stands a target to the player's
 * right and attacks. collect clones a drop, rewrites its reward slots from a DROP_TABLE row and
 * lets the player pick it up in one tick.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4, play inside a level: jobs 2 (enemies) and 3 (drops and power), in order on level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayEnemyTest {
   /**
    * Created once in newGame and shared by both tests, so b_dropsAndPower sees whatever a_enemies
    * left behind.
    */
   static GameScreen s;

   @BeforeClass
   public static void newGame() throws Exception {
      s = Phone.newGame(0);
   }

   /** Puts w in front of the player, who faces right, and attacks: the hit lands on the third tick. */
   static void hit(short[] w) throws Exception {
      // Column plus one is the tile in front, because the player is assumed to face right.
      PlayTest.put(w, s.player[20] + 1, s.player[21]);
      Phone.press(Phone.SELECT);
      Phone.tick(2);
   }

   @Test
   public void a_enemies() throws Exception {
      short[] p = s.player, w = PlayTest.find(1), w2 = PlayTest.find(2), a = PlayTest.find(4);
      PlayTest.put(p, 8, 8); // on the right platform, out of every enemy's way
      // lo starts above any column and hi below any, so after the loop they hold the walker's
      // extreme columns. shots grows once per shot per tick, so it counts sightings rather than
      // distinct shots.
      int lo = 99, hi = 0, shots = 0;
      for (int i = 0; i < 100; ++i) {
         Phone.tick(1);
         assertEquals(8, w2[21]); // the behaviour-2 walker keeps to its platform, columns 1 to 4
         lo = Math.min(lo, w2[20]);
         hi = Math.max(hi, w2[20]);
         for (int k = 0; k < s.enemyShots.size(); ++k, ++shots)
            assertTrue(((short[]) s.enemyShots.elementAt(k))[21] > 0); // the archer shoots toward the player
      }
      assertEquals(1, lo);
      assertEquals(4, hi);
      assertTrue(shots > 0);
      // Bit 0 of the action slot is the facing, so 1 here means the archer faces the player on its
      // right; moving the player to column 1 must flip it to 0.
      assertEquals(1, a[4] & 1); // and faces it
      PlayTest.put(p, 1, 11);
      Phone.tick(10); // after any attack under way
      assertEquals(0, a[4] & 1);
      s.sprites.removeElement(PlayTest.find(3)); // the pacer
      hit(w);
      int x = w[1];
      // A fresh walker has 30 health (see PlayTest.a_play), so one 10-point hit leaves 20.
      assertEquals(20, w[32]);
      assertEquals(8 + (w[4] & 1), w[4]); // hit animation
      // Waits up to 50 ticks for slot 31 to return to zero before measuring the walker's x.
      for (int i = 0; i < 50 && w[31] != 0; ++i) Phone.tick(1);
      // A walker facing right (bit 1) is pushed to x - 8, and one facing left is pushed to x + 8.
      assertEquals((w[4] & 1) == 0 ? 8 : -8, w[1] - x); // knocked back 8 px, against its facing
      // Health set to exactly one hit's damage, so the next hit kills.
      w[32] = 10;
      hit(w);
      Phone.tick(6);
      assertEquals(4 + (w[4] & 1), w[4]); // death
      assertEquals(0, s.drops.size());
      // The drop only appears once the dead walker has left the sprite list, which may take up to
      // 50 ticks.
      for (int i = 0; i < 50 && s.sprites.contains(w); ++i) Phone.tick(1);
      assertEquals(1, s.drops.size()); // its drop
      assertEquals(w[1], ((short[]) s.drops.elementAt(0))[1]);
      assertEquals(0, s.playerShots.size()); // no shots without power
   }

   /** Lets the player collect a drop of DROP_TABLE row k. */
   static void collect(short[] d, int k) {
      // Cloning leaves d untouched, so the same removed drop can be reused for every collect call.
      short[] c = (short[]) d.clone();
      // DROP_TABLE columns 1 to 3 fill slots 26 to 28 of the clone.
      c[26] = GameScreen.DROP_TABLE[k][1];
      c[27] = GameScreen.DROP_TABLE[k][2];
      c[28] = GameScreen.DROP_TABLE[k][3];
      PlayTest.put(c, s.player[20], s.player[21]);
      s.drops.addElement(c);
      Phone.tick(1);
      assertFalse(s.drops.contains(c));
   }

   @Test
   public void b_dropsAndPower() throws Exception {
      short[] p = s.player, d = (short[]) s.drops.elementAt(0);
      // Row 8 is above the floor, so the drop has room to fall.
      PlayTest.put(d, 10, 8); // in the air
      // 100 in slot 25 is the lifetime counted below: the drop is still there after 99 more ticks
      // and gone on the 100th.
      d[25] = 100;
      Phone.tick(1);
      // put anchors it at 8 * 16 + 16 = 144, the bottom of row 8, and one tick of falling adds 3,
      // giving 147.
      assertEquals(8 * 16 + 16 + 3, d[2]); // falls
      Phone.tick(98);
      // 192 is 11 * 16 + 16, the bottom of row 11.
      assertEquals(192, d[2]); // onto the floor
      assertTrue(s.drops.contains(d));
      Phone.tick(1);
      assertFalse(s.drops.contains(d)); // gone after 100 ticks
      int score = s.score;
      collect(d, 1);
      assertEquals(score + 50, s.score);
      // Starts 10 below the maximum so the health reward would overshoot it.
      p[32] = (short) (p[33] - 10);
      collect(d, 3);
      assertEquals(p[33], p[32]); // health, not past the maximum
      collect(d, 0);
      assertEquals(1, p[36]);
      collect(d, 0);
      collect(d, 0);
      // Three row-0 drops give only 2, the cap.
      assertEquals(2, p[36]); // power, up to 2
      Phone.press(Phone.SELECT);
      Phone.tick(3);
      assertEquals(1, s.playerShots.size()); // the attack fires a shot
      assertEquals(GameScreen.animFrames[1][0], ((short[]) s.playerShots.elementAt(0))[0]);
      // The 6 subtracted are ticks already run since the first power collect, and the 1 leaves the
      // 150th tick for the next check.
      Phone.tick(150 - 6 - 1); // 150 ticks from the first power up
      assertEquals(2, p[36]);
      Phone.tick(1);
      assertEquals(1, p[36]); // power falls a level
      // Each power level lasts 150 ticks: 149 more ticks keep it at 1, and the 150th drops it to
      // 0.
      Phone.tick(149);
      assertEquals(1, p[36]);
      Phone.tick(1);
      assertEquals(0, p[36]);
   }
}
