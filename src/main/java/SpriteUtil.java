/*
 * Loads one animation file into flat tables and draws sprites from them. The file's frames are
 * packed into bankFrames, with bankIndex[n] up to bankIndex[n+1] bounding frame n's modules. An
 * action is a row of frame number and ticks pairs, so its k-th frame sits at k*2. A sprite is a
 * short array whose slots drawSpriteAt reads and advances once per draw. drawFrame walks a frame's
 * modules, drawing images and text itself and calling back into GameScreen for event, bar and
 * text-area modules; loadAnimationFile must run before any lookup.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animation engine. /res/game.jAni holds, in order: a short frame count and per frame its
 * modules (TileLayer.readCompactShortMatrix); a short animation count and per animation its
 * actions, each a row of frame number and ticks pairs; a short row count and per row of textTable
 * a string array (TileLayer.readStringArray). Module kinds: 1 image {id, x, y}; 2 image part {id,
 * x, y, srcX, srcY, w, h}; 3 event {event, value, dx, dy}; 4 bar {event, x, width}; 5 text area
 * {event, x, y, w, h, fontStyle, border, fg high, fg low, bg high, bg low}; 6 text {row, column,
 * x, y, fontStyle, border, fg high, fg low, bg high, bg low, anchor}; 17 box {x, y, w, h}.
 * Sprite slots: [0] animation, [1] x, [2] y, [3] mode, [4] action, [5] first and [6] last frame,
 * [7] frame number, [8] frame index, [9] loops, [10] loops done, [11] tick in the frame, [12]
 * arrived.
 */
public final class SpriteUtil {
   public static boolean exitRequested;
   private GameScreen screen;
   String[][] textTable;
   /**
    * Indexed by image id: loadBank fills and clears slots, and drawFrame skips modules whose image
    * is null.
    */
   Image[] images = new Image[64];
   short[] bankIndex;
   short[][] bankFrames;
   private short[][][] animations;
   private int clipX;
   private int clipY;
   private int clipWidth = 176;
   private int clipHeight = 208;

   public SpriteUtil(GameScreen screen) {
      this.screen = screen;
   }

   public final void loadAnimationFile(String path) {
      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
         short[][][] frames = new short[input.readShort()][][];
         // One extra slot: bankIndex[i] is frame i's first module and the last slot holds the
         // total. With frames of 3, 1 and 2 modules the index is {0, 3, 4, 6}, so frame 1 spans 3
         // up to 4.
         this.bankIndex = new short[frames.length + 1];

         for(int i = 0; i < frames.length; ++i) {
            frames[i] = TileLayer.readCompactShortMatrix(input);
            this.bankIndex[i + 1] = (short)(this.bankIndex[i] + frames[i].length);
         }

         this.bankFrames = new short[this.bankIndex[frames.length]][];

         for(int i = 0; i < frames.length; ++i) {
            // Each frame's module rows go in at its start offset; the rows themselves are shared,
            // not copied.
            System.arraycopy(frames[i], 0, this.bankFrames, this.bankIndex[i], frames[i].length);
         }

         this.animations = new short[input.readShort()][][];

         for(int i = 0; i < this.animations.length; ++i) {
            this.animations[i] = TileLayer.readCompactShortMatrix(input);
         }

         this.textTable = new String[input.readShort()][];

         for(int i = 0; i < this.textTable.length; ++i) {
            this.textTable[i] = TileLayer.readStringArray(input);
         }

         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /** The highest action index: the action count less one. */
   public final int lastAction(int anim) {
      return this.animations[anim].length - 1;
   }

   public final int frameCount(int anim, int action) {
      // Each frame takes two entries, number and ticks, so a row of 6 shorts is 3 frames.
      return this.animations[anim][action].length / 2;
   }

   public final int moduleCount(int anim, int action, int frame) {
      int number = this.animations[anim][action][frame * 2];
      return this.bankIndex[number + 1] - this.bankIndex[number];
   }

   public final short[] getModule(int anim, int action, int frame, int module) {
      return this.bankFrames[this.bankIndex[this.animations[anim][action][frame * 2]] + module];
   }

   public final short moduleValue(short[] module, int index) {
      return module[index];
   }

   /** Loads each listed image not yet loaded and drops those not listed. */
   public final void loadBank(byte[] ids) {
      boolean[] listed = new boolean[this.images.length];

      for(int i = 0; i < ids.length; ++i) {
         listed[ids[i]] = true;
         if(this.images[ids[i]] == null) {
            try {
               // Images are named by id, so id 7 loads /res/7.png; a failure is printed and leaves
               // the slot null.
               this.images[ids[i]] = Image.createImage("/res/" + ids[i] + ".png");
            } catch (Exception e) {
               System.out.println(e.toString());
            }
         }
      }

      for(int i = 0; i < this.images.length; ++i) {
         if(!listed[i]) {
            this.images[i] = null;
         }
      }

   }

   /** Returns a new array with id added; the array given is never changed. */
   public final byte[] addImageId(byte[] ids, int id, boolean unique) {
      for(int i = 0; unique && i < ids.length; ++i) {
         if(ids[i] == id) {
            return ids;
         }
      }

      byte[] out = new byte[ids.length + 1];
      System.arraycopy(ids, 0, out, 0, ids.length);
      out[ids.length] = (byte)id;
      return out;
   }

   public final short[] createSprite(int x, int y, int anim, int action, int mode, int firstFrame, int lastFrame, int loops) {
      return this.createSpriteWithData(x, y, anim, action, mode, firstFrame, lastFrame, loops, 0);
   }

   public final short[] createSpriteWithData(int x, int y, int anim, int action, int mode, int firstFrame, int lastFrame, int loops, int dataLength) {
      // Slots 0 to 12 hold the animation state; the rest, 7 more plus dataLength, start at zero
      // for the caller.
      short[] sprite = new short[20 + dataLength];
      sprite[0] = (short)anim;
      sprite[1] = (short)x;
      sprite[2] = (short)y;
      this.setAnimation(sprite, action, mode, firstFrame, lastFrame, loops);
      return sprite;
   }

   /** Mode 1 plays the action once and holds its last frame; mode 2 loops it, 0 loops for ever. */
   public final void setAnimation(short[] sprite, int action, int mode, int firstFrame, int lastFrame, int loops) {
      short[] frames = this.animations[sprite[0]][action];
      sprite[3] = (short)mode;
      sprite[4] = (short)action;
      sprite[5] = (short)firstFrame;
      // A negative lastFrame means the action's last position, so an action of 5 frames gives 4.
      sprite[6] = (short)(lastFrame < 0 ? frames.length / 2 - 1 : lastFrame);
      // An empty action stores -1, which makes drawSpriteAt draw nothing.
      sprite[7] = frames.length > 0 ? frames[firstFrame * 2] : -1;
      sprite[8] = (short)firstFrame;
      sprite[9] = (short)loops;
      sprite[10] = 0;
      sprite[11] = 0;
      sprite[12] = 0;
   }

   public static boolean hasArrived(short[] sprite) {
      return sprite[12] != 0;
   }

   public final void drawSprite(Graphics g, short[] sprite) {
      this.drawSpriteAt(g, sprite, 0, 0);
   }

   /** Draws the current frame, then advances the animation one tick. */
   public final void drawSpriteAt(Graphics g, short[] sprite, int dx, int dy) {
      if(sprite[7] == -1) {
         return;
      }

      this.drawFrame(g, sprite, sprite[1] + dx, sprite[2] + dy, sprite[7]);
      short[] frames = this.animations[sprite[0]][sprite[4]];
      // An arrived sprite keeps redrawing its frame. Otherwise the tick count must reach the
      // frame's ticks before the frame moves on: with ticks 3, the counts 1 and 2 return, and the
      // third draw advances, so the frame shows three times.
      if(sprite[12] != 0 || ++sprite[11] < frames[sprite[8] * 2 + 1]) {
         return;
      }

      if(sprite[8] < sprite[6]) {
         ++sprite[8];
      } else if(sprite[3] == 2 && (sprite[9] == 0 || ++sprite[10] < sprite[9])) {
         sprite[8] = sprite[5];
      } else {
         // Any other case stops here with sprite[7] still on the last frame, which is redrawn from
         // then on.
         sprite[12] = 1;
         return;
      }

      sprite[11] = 0;
      sprite[7] = frames[sprite[8] * 2];
   }

   public final void drawAnimation(Graphics g, short[] sprite, int x, int y, int anim, int action, int frame) {
      // Draws any frame of any animation at x, y without changing the sprite's state; sprite is
      // only passed on to the callbacks.
      this.drawFrame(g, sprite, x, y, this.animations[anim][action][frame * 2]);
   }

   // With g null nothing is drawn, but the callbacks still run.
   private void drawFrame(Graphics g, short[] sprite, int x, int y, int number) {
      for(int i = this.bankIndex[number]; i < this.bankIndex[number + 1]; ++i) {
         short[] m = this.bankFrames[i];
         if(m[0] == 3) {
            this.screen.onSpriteEvent(g, sprite, x, y, m[3], m[4], m[1], m[2]);
         } else if(m[0] == 4) {
            this.screen.drawHudBar(g, x, y, x + m[2], m[3], m[1]);
         } else if(m[0] == 5) {
            // Each colour comes from two shorts, high 16 bits then low 16; the low short is masked
            // so its sign does not fill the high half.
            this.screen.onTextLayout(g, sprite, x + m[2], y + m[3], m[4], m[5], m[6], m[7], m[8] << 16 | m[9] & 65535, m[10] << 16 | m[11] & 65535, m[1]);
         } else if(g != null && m[0] == 6) {
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            drawText(g, this.textTable[m[1]][m[2]], x + m[3], y + m[4], m[5], m[6], m[7] << 16 | m[8] & 65535, m[9] << 16 | m[10] & 65535, m[11]);
         } else if(g != null && (m[0] == 1 || m[0] == 2) && this.images[m[1]] != null) {
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            if(m[0] == 1) {
               // 20 is Graphics.TOP | Graphics.LEFT, so x, y is the image's top-left corner.
               g.drawImage(this.images[m[1]], x + m[2], y + m[3], 20);
            } else {
               // Clip to the w by h box at the module's position, then shift the image left and up
               // by srcX, srcY so that region lands in the box.
               g.clipRect(x + m[2], y + m[3], m[6], m[7]);
               g.drawImage(this.images[m[1]], x + m[2] - m[4], y + m[3] - m[5], 20);
            }
         }
      }

   }

   public final void setClipRect(int x, int y, int width, int height) {
      this.clipX = x;
      this.clipY = y;
      this.clipWidth = width;
      this.clipHeight = height;
   }

   /** fontStyle holds the face, style and size bits; border 1 outlines the text in bg. */
   public static void drawText(Graphics g, String text, int x, int y, int fontStyle, int border, int fg, int bg, int anchor) {
      g.setFont(fontStyle == 0 ? Font.getDefaultFont() : Font.getFont(fontStyle & 96, fontStyle & 7, fontStyle & 24));
      if(border == 1) {
         g.setColor(bg);
         // Four copies offset one pixel each way form the outline, and the fg text is drawn over
         // them.
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x + 1, y, anchor);
         g.drawString(text, x, y - 1, anchor);
         g.drawString(text, x, y + 1, anchor);
      }

      g.setColor(fg);
      g.drawString(text, x, y, anchor);
   }
}
