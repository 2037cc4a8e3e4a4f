/*
 * The first startApp builds GameScreen, shows it and starts its loop thread; later calls only
 * resume it, while pauseApp and destroyApp pass straight to the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows GameScreen and runs its frame loop. */
public final class GameMIDlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if(this.screen == null) {
         this.screen = new GameScreen(this);
         Display.getDisplay(this).setCurrent(this.screen);
         this.screen.start();
      } else {
         this.screen.resume();
      }

   }

   protected void pauseApp() {
      this.screen.pause();
   }

   protected void destroyApp(boolean unconditional) {
      this.screen.stop();
   }
}
