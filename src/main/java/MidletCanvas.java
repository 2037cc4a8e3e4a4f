/*
 * Runs the game on its own thread. start() sets the shared running flag and spawns run(), which
 * paints once and calls init(). It then loops update, tickTimer and a blocking repaint about every
 * 60 ms until stop() or quitGame clears the flag. Paint fills the background and always draws
 * paintOverlay, but skips render while the loading flag is set; a helper thread then keeps
 * repainting. Visibility changes map to pause and resume. Sound is a table of MIDI players
 * realized up front, and each play stops and restarts one player.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.nokia.n60m2.GameCanvas;

/**
 * GameScreen's frame loop: init() once, then each tick update(), tickTimer() and a paint that
 * clears to the background colour and draws paintOverlay(g), then render(g) over it, so that the
 * ending drawn by render shows over the transition background. Also the sound and the image id
 * sets.
 */
public abstract class MidletCanvas extends GameCanvas implements Runnable {
   static final int startScreen = -1;
   /** The jump profile: a jump rises jumpHeights[n] pixels a tick while n counts down. */
   static final int[] jumpHeights = new int[]{2, 4, 6, 8, 10, 12, 14};
   /** Image ids: [0] what init needs (wait sprite, shot flashes); [1] every menu and HUD image. */
   static final byte[][] resources = new byte[][]{{0, 1}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 20, 22, 24, 25, 26}};
   Font font = Font.getDefaultFont();
   int backgroundColor;
   private volatile boolean loading;
   private int selection;
   private Player[] players;
   private boolean soundOn;

   protected MidletCanvas(MIDlet midlet) {
      super(midlet);
      // getBackgroundColor is abstract, so the subclass override runs here before the subclass's
      // own field initialisers and constructor body have run.
      this.backgroundColor = this.getBackgroundColor();
   }

   public abstract void init();

   public abstract void update();

   public abstract void render(Graphics g);

   public abstract void paintOverlay(Graphics g);

   public abstract void tickTimer();

   public abstract void pause();

   public abstract void resume();

   public abstract int getBackgroundColor();

   public final void start() {
      running = true;
      new Thread(this).start();
   }

   public final void stop() {
      running = false;
      this.stopMusic();
   }

   public final void run() {
      // One paint before init, so whatever paintOverlay shows for the starting state is on screen
      // while init loads.
      this.repaint();
      this.serviceRepaints();
      this.init();

      while(running) {
         long start = System.currentTimeMillis();
         this.update();
         this.tickTimer();
         this.repaint();
         // serviceRepaints blocks until paint is done, so the next update from this thread never
         // overlaps a paint.
         this.serviceRepaints();
         // The sleep pads each frame to 60 ms: a frame taking 45 ms sleeps 15, and one taking 70
         // sleeps the 1 ms floor, which still yields to other threads.
         long rest = 60L - (System.currentTimeMillis() - start);

         try {
            Thread.sleep(rest > 1L ? rest : 1L);
         } catch (InterruptedException e) {
            ;
         }
      }

   }

   protected void paint(Graphics g) {
      // The clip is reset because SpriteUtil leaves its own clip on g after drawing.
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.paintOverlay(g);
      if(!this.loading) {
         g.setFont(this.font);
         this.render(g);
      }
   }

   protected void hideNotify() {
      this.pause();
   }

   protected void showNotify() {
      this.resume();
   }

   public final void setBackground(int color) {
      this.backgroundColor = color;
   }

   public final void showScreen(int screen) {
      GameCanvas.screenState = screen;
   }

   public final void setSelection(int index) {
      this.selection = index;
   }

   /** While set, render() is skipped and another thread keeps repainting paintOverlay alone. */
   public final void setLoading(boolean loading) {
      // Only the change from false to true starts a helper, so calling again while loading adds no
      // second thread, and clearing the flag ends the helper at its next check.
      boolean started = this.loading;
      this.loading = loading;
      if(loading && !started) {
         new Thread() {
            public void run() {
               while(MidletCanvas.this.loading) {
                  MidletCanvas.this.repaint();

                  try {
                     Thread.sleep(60L);
                  } catch (InterruptedException e) {
                     ;
                  }
               }
            }
         }.start();
      }

   }

   public final void loadSounds(String[] paths) {
      this.players = new Player[paths.length];

      for(int i = 0; i < paths.length; ++i) {
         try {
            // A failure is printed and leaves that slot null, which play() and stopMusic() skip.
            this.players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(paths[i]), "audio/midi");
            this.players[i].realize();
         } catch (Exception e) {
            System.out.println(e.toString());
         }
      }

   }

   private void play(int index, int loops) {
      // A loops value of -1 repeats endlessly and 1 plays once, as MMAPI setLoopCount defines.
      if(this.soundOn && this.players[index] != null) {
         try {
            this.players[index].stop();
            this.players[index].setLoopCount(loops);
            this.players[index].start();
         } catch (Exception e) {
            System.out.println(e.toString());
         }
      }

   }

   /** With sound on, plays the track looping. */
   public final void setMusicTrack(int index) {
      this.stopMusic();
      this.play(index, -1);
   }

   public final void stopMusic() {
      // The null check lets stop() run before any sounds are loaded.
      for(int i = 0; this.players != null && i < this.players.length; ++i) {
         try {
            if(this.players[i] != null) {
               this.players[i].stop();
            }
         } catch (Exception e) {
            System.out.println(e.toString());
         }
      }

   }

   public final void playEffect(int index) {
      this.play(index, 1);
   }

   public final void setSoundOn(boolean on) {
      this.soundOn = on;
      if(!on) {
         this.stopMusic();
      }

   }

   public final boolean isSoundOn() {
      return this.soundOn;
   }
}
