/*
 * Follows spawning over time: waves and hazard timers on the boss level, the flying chaser on a
 * plain level, and a new game started while a win banner plays. newGame gives the player 30000
 * health, so enemies and hazards cannot end the game during the long waits. ofType returns the
 * first sprite whose slot 30 holds a given type.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressSpawnTest {
   static GameScreen s;

   static void newGame(int level) throws Exception {
      s = Phone.newGame(level);
      s.player[32] = 30000;
   }

   static short[] ofType(int type) {
      for (int i = 0; i < s.sprites.size(); ++i) {
         short[] e = (short[]) s.sprites.elementAt(i);
         if (e[30] == type) {
            return e;
         }
      }
      return null;
   }

   /** Job 10: on the boss level waves come from the spawn points up to their caps, hazards drop on the drop row on their timers; killing the boss stops both; the boss track plays. */
   @Test
   public void a_bossLevel() throws Exception {
      newGame(2);
      assertEquals(5, s.musicTrack);
      Phone.tick(59);
      // On tick 59 only the player and the boss exist; the first wave of two arrives on tick 60.
      assertEquals(2, s.sprites.size());
      Phone.tick(1);
      assertEquals(4, s.sprites.size());
      for (int i = 2; i < 4; ++i) {
         short[] e = (short[]) s.sprites.elementAt(i);
         assertEquals(3, e[30]);
         // Each new walker stands on one of the spawn tiles (1,8), (5,5) or (9,8).
         assertTrue(" 1,8 5,5 9,8".indexOf(" " + e[20] + "," + e[21]) >= 0);
      }
      // Hazards start on tick 90, two at once.
      Phone.tick(29);
      assertEquals(0, s.hazards.size());
      Phone.tick(1);
      assertEquals(2, s.hazards.size());
      for (int i = 0; i < 2; ++i) {
         short[] h = (short[]) s.hazards.elementAt(i);
         assertEquals(11, h[21]);
         // They fall on row 11, between columns 3 and 7.
         assertTrue(h[20] >= 3 && h[20] <= 7);
      }
      // Caps: 4 walkers and 2 bats, plus the boss and the player.
      Phone.tick(600);
      assertEquals(8, s.sprites.size());
      // Column 1 of each group's timer row reads the caps of 4 and 2.
      assertArrayEquals(new int[]{4, 2}, new int[]{s.groupTimers[0][1], s.groupTimers[1][1]});
      short[] boss = ofType(11);
      // Forces the boss's death by setting slot 31 to 1 and its health to 0.
      boss[31] = 1;
      boss[32] = 0;
      for (int t = 0; s.sprites.contains(boss) && t < 100; ++t) {
         Phone.tick(1);
      }
      // Killing the boss drops both timer tables entirely.
      assertNull(s.groupTimers);
      assertNull(s.hazardTimers);
      Phone.tick(400);
      // The 8 sprites lose only the boss; no new waves come in 400 ticks.
      assertEquals(7, s.sprites.size());
      assertEquals(0, s.hazards.size());
   }

   /** Job 11: a plain level brings a flying chaser after 900 ticks, and it dies once only it and the player are left. */
   @Test
   public void b_chaser() throws Exception {
      newGame(0);
      // The chaser is absent on tick 899 and appears on tick 900.
      Phone.tick(899);
      assertNull(ofType(13));
      Phone.tick(1);
      short[] chaser = ofType(13);
      assertEquals(11, chaser[27]);
      // Kills every sprite but the chaser, leaving only it and the player.
      Phone.killAllBut(chaser);
      for (int t = 0; s.winSprite == null && t < 200; ++t) {
         Phone.tick(1);
      }
      // The chaser died too, so only the player remains.
      assertEquals(1, s.sprites.size());
      assertEquals(0, chaser[32]);
   }

   /** A new game started from the menu while the win banner plays begins without the old win. */
   @Test
   public void c_newGameDuringWinBanner() throws Exception {
      newGame(0);
      Phone.killAllBut(null);
      for (int t = 0; s.winSprite == null && t < 100; ++t) {
         Phone.tick(1);
      }
      // The second game starts while the first game's win banner is still playing.
      newGame(0);
      Phone.tick(100);
      assertNull(s.winSprite);
      assertEquals(0, s.gameState);
      assertEquals(0, s.levelIndex);
   }
}
