/*
 * Covers level 2's bat patrol and level 3's harm rules on one shared GameScreen, running the tests
 * in name order. a_batPatrols moves to level index 1, b_harm moves to index 2, and
 * c_hazardWarningIsHarmless keeps the player and hazards that b_harm left. nextLevel clears the
 * enemies and ticks until the game's own transition settles. tickUntil waits, at most 300 ticks,
 * for a sprite slot to reach a value.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4, play inside a level: job 4 (harm) on level 3, after a patrol rule of job 2 on level 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayHarmTest {
   static GameScreen s;

   @BeforeClass
   public static void newGame() throws Exception {
      s = Phone.newGame(0);
   }

   /** Set-up: every enemy dies at once; the game's own transition brings level lv. */
   static void nextLevel(int lv) {
      Phone.killAllBut(null);
      // Waits, at most 1000 ticks, for the target index, for game state 0 and for the aim cursor
      // to be cleared. The assert after the loop catches a timeout.
      for (int i = 0; i < 1000 && (s.levelIndex != lv || s.gameState != 0 || s.aimCursor != null); ++i) Phone.tick(1);
      assertEquals(lv, s.levelIndex);
   }

   static void tickUntil(short[] e, int slot, int value) {
      // Returns quietly when the 300 ticks run out, so callers assert the value themselves.
      for (int i = 0; i < 300 && e[slot] != value; ++i) Phone.tick(1);
   }

   @Test
   public void a_batPatrols() {
      nextLevel(1);
      short[] b = PlayTest.find(9);
      s.sprites.removeAllElements(); // the player and the bat
      s.sprites.addElement(s.player);
      s.sprites.addElement(b);
      // level 2's patrol points in order; (3, 11) is aimed at row 10, as targets stay above the last two rows
      int[][] points = {{2, 4}, {8, 8}, {3, 10}, {2, 4}};
      // Slot 40 changes each time the bat reaches a patrol point, and at keeps the last value
      // seen. Each change is therefore checked exactly once, against the next entry of points.
      int k = 0, at = b[40];
      for (int i = 0; i < 400 && k < 4; ++i) {
         Phone.tick(1);
         if (b[40] != at) {
            at = b[40];
            assertEquals(points[k][0], b[20]);
            assertEquals(points[k++][1], b[21]);
         }
      }
      assertEquals(4, k);
   }

   @Test
   public void b_harm() {
      nextLevel(2);
      short[] p = s.player, boss = PlayTest.find(4);
      int hp = p[32];
      // Waits at most 100 ticks for the first boss shot.
      for (int i = 0; i < 100 && s.enemyShots.isEmpty(); ++i) Phone.tick(1);
      short[] shot = (short[]) s.enemyShots.elementAt(0);
      tickUntil(p, 32, hp - 15);
      assertEquals(hp - 15, p[32]); // the boss's shot hits the player
      assertFalse(s.enemyShots.contains(shot));
      // One tick after the hit, slot 35 reads 19, which matches the 20 ticks of immunity checked
      // next.
      assertEquals(19, p[35]);
      PlayTest.put(p, 9, 11); // into the boss
      // 19 ticks inside the boss leave health unchanged, and the 20th tick brings the contact hit,
      // another 15.
      Phone.tick(19);
      assertEquals(hp - 15, p[32]); // invulnerable for 20 ticks
      Phone.tick(1);
      assertEquals(hp - 30, p[32]); // contact
      PlayTest.put(p, 1, 11);
      s.sprites.removeElement(boss); // set-up: no more shots or contact, the level's hazards go on
      s.enemyShots.removeAllElements();
      for (int i = 0; i < 200 && s.hazards.isEmpty(); ++i) Phone.tick(1);
      short[] h = (short[]) s.hazards.elementAt(0);
      // Waits until the hazard's action is 1, so the player is moved under it only once it can
      // strike.
      tickUntil(h, 4, 1); // the strike
      PlayTest.put(p, h[20], 11);
      Phone.tick(1);
      // A hazard strike takes 10.
      assertEquals(hp - 30 - 10, p[32]);
   }

   /** Fault check: a hazard's warning (action 0) has no box, so it must not harm. */
   @Test
   public void c_hazardWarningIsHarmless() {
      short[] p = s.player;
      // First waits for b_harm's hazards to clear, then for a new hazard, so its warning is
      // watched from its first tick.
      for (int i = 0; i < 300 && !s.hazards.isEmpty(); ++i) Phone.tick(1);
      for (int i = 0; i < 300 && s.hazards.isEmpty(); ++i) Phone.tick(1);
      short[] h = (short[]) s.hazards.elementAt(0);
      PlayTest.put(p, h[20], 11);
      int hp = p[32];
      // Checks health on every tick while the hazard stays in action 0, up to 20 ticks.
      for (int i = 0; i < 20 && h[4] == 0; ++i) {
         Phone.tick(1);
         assertEquals(hp, p[32]);
      }
   }
}
