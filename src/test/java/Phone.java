/*
 * Test harness around headless MicroEmulator. start boots GameMIDlet on a background thread and
 * polls until the menu is up with its text loaded. It then stops the game's own loop so that tests
 * advance frames themselves. Keys go in through the emulator's display, and hold waits until
 * GameCanvas's static state shows them. tick then runs update, tickTimer and a paint into a
 * private image. All state is static, so one phone serves every test in a JVM.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import cylalio.mobile.nokia.n60m2.GameCanvas;

/** Starts GameMIDlet in headless MicroEmulator, then lets a test drive the frame loop's ticks. */
final class Phone {
   /**
    * The phone's key codes; 11 minus a code gives GameCanvas's key index, so RIGHT, -4, is 15.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static GameScreen screen;
   static DisplayAccess display;
   static Image image;
   static Graphics g;

   /** Boots the phone and waits for the main menu; the game's own loop is then stopped. */
   static GameScreen start() throws Exception {
      new Thread() {
         public void run() {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
         }
      }.start();
      // Polls up to 300 times at 50 ms, about 15 s, until the screen is the menu and row 0 holds a
      // label.
      for (int i = 0; i < 300 && (screen == null || GameCanvas.screenState != 1 || "".equals(screen.spriteUtil.textTable[0][0])); ++i) {
         Thread.sleep(50);
         if (MIDletBridge.getCurrentMIDlet() != null) {
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            screen = display != null && display.getCurrent() instanceof GameScreen ? (GameScreen) display.getCurrent() : null;
         }
      }
      image = Image.createImage(176, 220);
      g = image.getGraphics();
      screen.stop();
      // Gives the loop thread time to see running cleared and finish its last frame.
      Thread.sleep(1200);
      return screen;
   }

   /** Starts a fresh game with the first character on the level: from a new phone, the menu, or play through the menu. */
   static GameScreen newGame(int level) throws Exception {
      if (screen == null) {
         start();
      }
      // In play, the left soft key returns to the menu first.
      if (GameCanvas.screenState == 10) {
         press(LEFT_SOFT);
      }
      // Steps to the item whose label equals textTable[0][1], the new-game label.
      while (!screen.spriteUtil.textTable[0][0].equals(screen.spriteUtil.textTable[0][1])) {
         press(DOWN);
      }
      press(SELECT);
      screen.levelIndex = level;
      press(SELECT);
      for (int i = 0; GameCanvas.screenState == 5 && i < level; ++i) {
         press(DOWN);
      }
      if (GameCanvas.screenState == 5) {
         press(SELECT);
      }
      org.junit.Assert.assertEquals(10, GameCanvas.screenState);
      return screen;
   }

   /** Set-up: every enemy but spared dies through the game's own hit and death path. */
   static void killAllBut(short[] spared) {
      for (int i = 0; i < screen.sprites.size(); ++i) {
         short[] e = (short[]) screen.sprites.elementAt(i);
         if (e != screen.player && e != spared) {
            e[31] = 1;
            e[32] = 0;
         }
      }
   }

   /** One frame of the loop: update, tickTimer and the phone's paint. */
   static void tick(int frames) {
      for (int i = 0; i < frames; ++i) {
         screen.update();
         screen.tickTimer();
         // Paints into the harness image, not the emulator's screen.
         display.paint(g);
      }
   }

   /** Presses or releases a key and waits until the phone has handed it to the canvas. */
   static void hold(int keyCode, boolean down) throws InterruptedException {
      if (down) {
         display.keyPressed(keyCode);
      } else {
         display.keyReleased(keyCode);
      }
      // Spins until the key event has reached the canvas on the emulator's thread.
      while ((GameCanvas.keyHeld(11 - keyCode) != 0) != down) {
         Thread.sleep(1);
      }
   }

   /** A press that lasts one frame. */
   static void press(int keyCode) throws InterruptedException {
      hold(keyCode, true);
      tick(1);
      hold(keyCode, false);
   }

   /** True while one of the game's music players plays. */
   static boolean music() throws Exception {
      Field f = MidletCanvas.class.getDeclaredField("players");
      f.setAccessible(true);
      for (Player m : (Player[]) f.get(screen)) if (m != null && m.getState() == Player.STARTED) return true;
      return false;
   }
}
