/*
 * Runs every screen of a MIDP canvas game: the loading step, main menu, text pages, character and
 * level selection, side-view play and the closing sequence. update and render branch on
 * GameCanvas.screenState (-1, 1, 5, 6, 10, 11, 12). The show methods load a resource bank, build
 * their sprites and then set that state, all between setBusy(true) and setBusy(false). Actors are
 * short arrays whose slots are shared by spawning, the behaviour switch in tickGame, moveSprite
 * and updateCollisions, for example pixel position [1..2], tile cell [20..21], in-tile offset
 * [22..23], health [32..33] and chosen action [28]. init must run before anything else, and
 * loadData must fill the static spawn, hazard and shot tables before a level starts.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.Utils;
import cylalio.mobile.nokia.n60m2.GameCanvas;

public final class GameScreen extends MidletCanvas {
   String loadingText = "加载中...";
   /**
    * Loaded by init through loadSounds. The numbers this class passes to setMusicTrack and
    * playEffect are 0 (menu), 1 or 2 (levels without spawn or hazard tables), 5 (levels with
    * them), 3 (level cleared) and 4 (player death).
    */
   public static final String[] SOUND_PATHS = new String[]{"/snd/copyright", "/snd/bg", "/snd/bgg", "/snd/win", "/snd/fail", "/snd/BOSS"};
   /**
    * Shot rows read by loadData and picked by spawnProjectile: [0] animation, [1] nonzero to use
    * action 1 unless fired from action 6, [2] damage, [3] speed, [4] nonzero to pass mode 2
    * instead of 1, [5] range in pixels, where 0 means the shot lasts until it leaves the screen.
    */
   static short[][] animFrames;
   SpriteUtil spriteUtil;
   TileLayer tileMap;
   short[] shotFrames;
   short[] shotFramesAlt;
   short[] timeUpSprite;
   int levelIndex;
   /**
    * Highest level index that may be chosen, stored under save key 3 and raised by
    * updateTransition when a higher level is reached. Level select accepts rows 0 up to this
    * value.
    */
   int unlockedLevels;
   private short[] menuSprite;
   private Vector menuItems;
   private int menuIndex;
   String[] scoreLabels;
   int rank;
   int[] layoutC;
   int[] layoutA;
   int[] layoutB;
   int[] pageLayout;
   String[] pageLines;
   short[] popupSprite;
   short[] levelSprite;
   String[] levelNames;
   int[] levelRows;
   short[] bannerSprite;
   short[] characterHeader;
   short[] characterCursor;
   /**
    * Zero-based character choice. It indexes TileLayer.headerTable for the player's stats, and the
    * values 0, 1 and 2 pick the image id that loadLevel adds to levelImages.
    */
   int chosenCharacter;
   int[] labelOffsets;
   int[] cursorLayout;
   int layoutWidth;
   int layoutHeight;
   /**
    * Ticks until the character description scrolls one row. tickTimer counts it down, and
    * tickCharacterSelect and setCharacterText set it to 10.
    */
   int cooldown;
   short[] pauseSprite;
   boolean paused;
   /**
    * Level-clear sequence during play: 0 normal play, 1 aimCursor travelling to the player, 2
    * screen scrolling out, 3 next level loading, 4 scrolling in, 5 cursor travelling to the
    * player's new start, then 0 again. Collisions, drops, power decay and spawning run only in
    * state 0, and every other state forces actor actions to 0.
    */
   int gameState;
   /**
    * Vertical pixel shift applied when the map, drops, actors, shots, hazards and health frame are
    * drawn. It climbs from 0 to 208 while scrolling out and from -208 back to 0 while scrolling
    * in.
    */
   int scrollOffset;
   Vector sprites;
   Vector drops;
   Vector playerShots;
   short[] player;
   /**
    * Actor whose health bar is drawn through event 100. updateCollisions sets it to the latest
    * actor hit and clears it once that actor has left sprites.
    */
   short[] target;
   /**
    * Rows are [0] drop action, [1] score added on pickup, [2] nonzero to raise the player's power
    * level, [3] health restored. spawnDrop picks a row with equal chance, so each kill leaves a
    * power item, 50 points, 100 points or 30 health.
    */
   static final short[][] DROP_TABLE = new short[][]{{0, 0, 1, 0}, {1, 50, 0, 0}, {2, 100, 0, 0}, {3, 0, 0, 30}};
   /**
    * Five spawn tables, chosen by a header's [6]. Each row is [0] ticks between groups, [1] actors
    * per group, [2] type, [3] behaviour, [4] most actors from that row alive at once, [5] ticks
    * before the first group.
    */
   static final short[][][] SPAWN_TABLE;
   /**
    * One pair per row of the active spawn table: [0] ticks until the next group, [1] actors from
    * that row still alive. Null when the level has no spawn table, or after an actor whose header
    * names a spawn table has been removed.
    */
   static int[][] groupTimers;
   static int groupIndex;
   /**
    * Three hazard tables, chosen by a header's [7]. Besides the delays, each row gives [0] type,
    * [3] the eighth createSpriteWithData argument, [4] the argument of its final animation, [5]
    * damage per tick of contact and [6] items placed per drop.
    */
   static final short[][][] HAZARD_TABLE;
   /**
    * Per hazard-table row, [0] counts ticks until the next drop. Null when the level has no hazard
    * table or after a spawn-table actor has been removed.
    */
   static int[][] hazardTimers;
   static int hazardIndex;
   short[] healthBarFrame;
   short[] healthFill;
   short[] targetBarFrame;
   short[] targetFill;
   short[] gameOverSprite;
   short[] readySprite;
   short[] winSprite;
   int score;
   /**
    * Ticks left at the player's current power level [36]. Each level lasts 150 ticks: at power 2
    * the player falls to 1 after 150 ticks and to 0 after 300. A pickup while the timer runs
    * raises the level without restarting the timer.
    */
   int powerTimer;
   short[] aimCursor;
   /**
    * Last patrol entry of offsetTable. Behaviour 7 picks its next column between this row's [0]
    * and [2].
    */
   short[] patrolRow;
   Vector patrolPoints;
   Vector spawnPoints;
   int musicTrack;
   boolean gameInProgress;
   short[] banner;
   /**
    * Score digits, least significant first, built by createBanner. Event 77 draws one as an action
    * of animation 41, using the digit position as value.
    */
   byte[] scoreDigits;
   /**
    * Ticks until one extra actor of type 13 with behaviour 11 appears at tile 0,0. Set to 900 only
    * on levels without spawn or hazard tables, and it fires once.
    */
   int spawnTimer;
   /**
    * Image ids for the current level: the menu images, the character image, and every image used
    * by the level's actors and by any type its spawn table can add.
    */
   byte[] levelImages;
   Vector hazards;
   Vector dropPoints;
   /**
    * Counts 50 ticks after the win animation finishes; reaching 0 starts the level-clear sequence.
    */
   int readyDelay;
   Vector enemyShots;
   Vector overlays;
   /**
    * Settings string read and written through Utils: key 0 is the sound flag, key 3 the unlocked
    * levels, keys 30 to 34 the five best scores.
    */
   String saveData;
   boolean resumePending;
   /**
    * Widest row in pixels from the latest wrapText call; the event-51 pass reads it to centre each
    * character text.
    */
   int textWidth;
   /**
    * 0 while no loading is shown; otherwise the time in milliseconds after which timeUp turns
    * true.
    */
   private long timerStart;
   Vector particles;
   int spawnCounter;
   short[] bgSprite;
   int scrollY;

   static {
      SPAWN_TABLE = new short[5][][];
      HAZARD_TABLE = new short[3][][];
   }

   public GameScreen(MIDlet midlet) {
      super(midlet);
      this.timerStart = 0L;
   }

   public final void update() {
      if(GameCanvas.screenState == -1) {
         this.showMainMenu(this.gameInProgress);
      } else {
         if(GameCanvas.screenState == 10) {
            this.tickGame();
         } else if(GameCanvas.screenState == 1) {
            this.tickMenu();
         } else if(GameCanvas.screenState == 5) {
            this.tickLevelSelect();
         } else if(GameCanvas.screenState == 6) {
            this.tickCharacterSelect();
         } else if(GameCanvas.screenState == 11) {
            this.tickEnding();
         } else if(GameCanvas.screenState == 12) {
            this.tickPage();
         }

      }
   }

   public final void render(Graphics g) {
      if(super.font != null) {
         g.setFont(super.font);
      }

      // Nothing is drawn here in state -1; paintOverlay draws the loading text for that state.
      if(GameCanvas.screenState == -1) {
         return;
      } else if(GameCanvas.screenState == 10) {
         this.drawFrame(g);
      } else if(GameCanvas.screenState == 1) {
         this.drawMenu(g);
      } else if(GameCanvas.screenState == 5) {
         this.drawLevelSelect(g);
      } else if(GameCanvas.screenState == 6) {
         this.drawCharacterSelect(g);
      } else if(GameCanvas.screenState == 11) {
         this.drawEnding(g);
      } else if(GameCanvas.screenState == 12) {
         this.drawPage(g);
      }

   }

   public final void onSpriteEvent(Graphics g, short[] sprite, int x, int y, int offsetX, int offsetY, int event, int value) {
      // Event -1 picks a marker by value, as traced through drawIfVisible: -1 and -3 draw
      // shotFrames, 2 and 3 draw shotFramesAlt, and any other value draws nothing.
      if(event == -1 && g != null) {
         this.drawIfVisible(g, value, x + offsetX, y + offsetY, 1, 17, this.shotFrames);
         this.drawIfVisible(g, value, x + offsetX, y + offsetY, 2, 18, this.shotFramesAlt);
         this.drawIfVisible(g, value, x + offsetX, y + offsetY, 3, 17, this.shotFrames);
         this.drawIfVisible(g, value, x + offsetX, y + offsetY, 3, 18, this.shotFramesAlt);
      }

      // Event 15 fires a player shot into playerShots, but only with a power level above 0. Event 20
      // fires a shot at the player into enemyShots, event 30 records knockback, and event 120
      // moves the player to the given offset.
      if(event == 15 && sprite[11] == 0) {
         if(this.player[36] > 0) {
            this.spawnProjectile(this.playerShots, sprite, x + offsetX, y + offsetY);
         }
      } else if(event == 20 && sprite[11] == 0) {
         this.spawnProjectile(this.enemyShots, sprite, x + offsetX, y + offsetY);
      } else if(event == 30 && sprite[11] == 0) {
         // The knockback distance waits in [43]. tickGame applies it as a horizontal move when the
         // hit animation ends, then clears it.
         sprite[43] = (short)offsetX;
      } else if(event == 120) {
         this.player[1] = (short)offsetX;
         this.player[2] = (short)offsetY;
      }

      // value is the digit position, so with a score of 1250 value 0 draws 0, value 3 draws 1, and
      // value 5, past the end, draws 0.
      if(event == 77) {
         if(value < this.scoreDigits.length) {
            this.spriteUtil.drawAnimation(g, sprite, x + offsetX, y + offsetY, 41, this.scoreDigits[value], 0);
         } else {
            this.spriteUtil.drawAnimation(g, sprite, x + offsetX, y + offsetY, 41, 0, 0);
         }
      }

   }

   /**
    * Event 99 fills the player's health bar and event 100 the target's, clipping the fill sprite
    * to [41] pixels from clipX. [42] caches the bar width, so [41] = health * width / max health
    * is recomputed only when the width changes or a hit has cleared [42]. For example, 30 of 60
    * health on a 40-pixel bar gives 20. The clip then goes back to the full 176 by 208 screen.
    */
   public final void drawHudBar(Graphics g, int x, int y, int clipX, int barWidth, int event) {
      if(event == 99) {
         if(this.player[42] != barWidth) {
            this.player[42] = (short)barWidth;
            this.player[41] = (short)(this.player[32] * this.player[42] / this.player[33]);
         }

         if(this.player[41] > 0) {
            this.spriteUtil.setClipRect(clipX, 0, this.player[41], 208);
            this.spriteUtil.drawSpriteAt(g, this.healthFill, x, y);
            this.spriteUtil.setClipRect(0, 0, 176, 208);
         }
      } else if(event == 100) {
         if(this.target[42] != barWidth) {
            this.target[42] = (short)barWidth;
            this.target[41] = (short)(this.target[32] * this.target[42] / this.target[33]);
         }

         if(this.target[41] > 0) {
            this.spriteUtil.setClipRect(clipX, 0, this.target[41], 208);
            this.spriteUtil.drawSpriteAt(g, this.targetFill, x, y);
            this.spriteUtil.setClipRect(0, 0, 176, 208);
         }
      }

   }

   public final void onTextLayout(Graphics g, short[] sprite, int x, int y, int width, int height, int fontStyle, int border, int foreground, int background, int event) {
      // Each event runs in two passes: with g null it wraps and measures text into layouts, and
      // with g set it draws from them. For event 46, a null sprite means the three help texts and
      // a non-null sprite means pageLines of the open popup.
      if(event == 46) {
         if(g == null) {
            if(sprite == null) {
               this.spriteUtil.textTable[1] = this.wrapText(super.font, this.spriteUtil.textTable[1], width, true);
               this.spriteUtil.textTable[2] = this.wrapText(super.font, this.spriteUtil.textTable[2], width, true);
               this.spriteUtil.textTable[3] = this.wrapText(super.font, this.spriteUtil.textTable[3], width, true);
               this.layoutA = measureText(super.font, this.spriteUtil.textTable[1], width, height);
               this.layoutB = measureText(super.font, this.spriteUtil.textTable[2], width, height);
               this.layoutC = measureText(super.font, this.spriteUtil.textTable[3], width, height);
            } else {
               this.pageLines = this.wrapText(super.font, this.pageLines, width, true);
               this.pageLayout = measureText(super.font, this.pageLines, width, height);
            }
         } else {
            this.drawTextRows(g, this.pageLines, this.pageLayout, x, y, fontStyle, border, foreground, background, false);
         }
      }

      // Event 47 lays out and draws the level list, with the focus row marked by drawTextRows.
      if(event == 47) {
         if(g == null) {
            this.levelRows = measureText(super.font, this.levelNames, width, height);
         } else {
            this.drawTextRows(g, this.levelNames, this.levelRows, x, y, fontStyle, border, foreground, background, true);
         }
      } else if(event == 51) {
         if(g == null) {
            // labelOffsets centres the widest wrapped row. layoutWidth and layoutHeight are kept
            // for setCharacterText, so this pass must run before it.
            int count = this.spriteUtil.lastAction(34);
            this.labelOffsets = new int[count];

            for(int i = 0; i < count; ++i) {
               this.spriteUtil.textTable[6 + i] = this.wrapText(super.font, this.spriteUtil.textTable[6 + i], width, true);
               this.labelOffsets[i] = (width - this.textWidth) / 2;
            }

            this.layoutWidth = width;
            this.layoutHeight = height;
         } else {
            // characterCursor[4] counts characters from 1, while the text rows from textTable[6]
            // on count from 0.
            int index = this.characterCursor[4] - 1;
            this.drawTextRows(g, this.spriteUtil.textTable[6 + index], this.cursorLayout, x, y, fontStyle, border, foreground, background, false);
         }
      }

   }

   public final void init() {
      // Order matters: spriteUtil must exist before tileMap, which takes it, and saveData must be
      // loaded before the sound flag (key 0) and the unlocked levels (key 3) are read from it.
      this.spriteUtil = new SpriteUtil(this);
      this.tileMap = new TileLayer(this, this.spriteUtil);
      this.loadSounds(SOUND_PATHS);
      this.saveData = Utils.loadGameProps();
      this.setBackground(backgroundColor);
      this.setSoundOn(Utils.getBoolean(this.saveData, 0, true));
      this.spriteUtil.loadAnimationFile("/res/game.jAni");
      this.spriteUtil.loadBank(resources[0]);
      this.tileMap.configure(0, 0, 20, 20, 176, 208, new int[]{0, 5}, new int[]{0, 5}, 0);
      // Animations 34 and 32 run here with a null Graphics, which onTextLayout handles as its
      // layout pass. setCharacterText and the help pages later read what that pass stores.
      this.spriteUtil.drawAnimation(null, null, 0, 0, 34, 0, 0);
      this.spriteUtil.drawAnimation(null, null, 0, 0, 32, 0, 0);
      this.shotFrames = this.spriteUtil.createSprite(0, 0, 35, 1, 1, 0, -1, 0);
      this.shotFramesAlt = this.spriteUtil.createSprite(0, 0, 35, 2, 1, 0, -1, 0);
      this.timeUpSprite = this.spriteUtil.createSprite(0, 0, 42, 0, 2, 0, -1, 0);
      this.unlockedLevels = Utils.getInt(this.saveData, 3, 0);
      this.spriteUtil.setClipRect(0, 0, 176, 208);
      this.showScreen(startScreen);
   }

   public final void pause() {
      // Only a pause during play changes game state. The game then stays paused until the pause
      // key is pressed again.
      if(GameCanvas.screenState == 10) {
         this.paused = true;
         this.stopMusic();
         GameCanvas.flushKeys();
      }

   }

   public final void resume() {
      // Coming back during play leaves the game paused with its music stopped. On the menu,
      // resumePending makes handleMenuInput wait for select before restarting the menu music.
      if(GameCanvas.screenState == 10) {
         this.paused = true;
         this.stopMusic();
      } else if(GameCanvas.screenState == 1) {
         this.resumePending = true;
      }

      GameCanvas.flushKeys();
   }

   // Splits lines to fit maxWidth; optionally keeps punctuation from starting a line.
   private String[] wrapText(Font font, String[] lines, int maxWidth, boolean breakPunct) {
      // Rows are filled greedily by character width. With maxWidth 36 and 12-pixel characters,
      // "ABC,D" first takes ABC; the next character is a comma, so breakPunct pulls C back and the
      // rows become "AB" and "C,D".
      this.textWidth = 0;
      Vector rows = new Vector();

      for(int li = 0; li < lines.length; ++li) {
         String source = lines[li];
         int right = 0;
         // An empty source line stays an empty row, so blank lines between paragraphs survive
         // wrapping.
         if(source.length() == 0) {
            rows.addElement("");
         } else {
            while(right < source.length()) {
               int lineWidth = 0;
               String line = "";

               while(right < source.length()) {
                  char ch = source.charAt(right);
                  int cw = font.charWidth(ch);
                  if(lineWidth + cw > maxWidth) {
                     break;
                  }

                  lineWidth += cw;
                  line += ch;
                  ++right;
               }

               if(breakPunct && right > 0 && right < source.length()) {
                  String punctuation = ".,!?:，。！？：、》”";

                  while(right > 0 && punctuation.indexOf(source.charAt(right)) != -1) {
                     --right;
                     line = line.substring(0, line.length() - 1);
                  }
               }

               // textWidth is reset at the start of each call, so it covers only the lines passed
               // this time.
               if(lineWidth > this.textWidth) {
                  this.textWidth = lineWidth;
               }

               rows.addElement(line);
            }
         }
      }

      String[] out = new String[rows.size()];

      for(int oi = 0; oi < out.length; ++oi) {
         out[oi] = (String)rows.elementAt(oi);
      }

      return out;
   }

   // Builds the paging layout: [0] cursor, [1] min, [2] max top, [5] line height, [6..7] offsets, [8] count, [10] visible rows, [11] top.
   private static int[] measureText(Font font, String[] lines, int areaW, int areaH) {
      int maxWidth = 0;

      int total;
      for(total = 0; total < lines.length; ++total) {
         int width;
         if((width = font.stringWidth(lines[total])) > maxWidth) {
            maxWidth = width;
         }
      }

      total = lines.length;
      // Visible rows are the whole font lines that fit in areaH. With 14 lines, areaH 100 and a
      // 16-pixel font: rows is 6, [4] is 96, [7] is 2, [2] is 8 and [9] is 3 pages.
      int rows = areaH / font.getHeight();
      int height = rows * font.getHeight();
      int[] layout = new int[12];
      layout[0] = 0;
      layout[11] = 0;
      layout[1] = 0;
      // With fewer lines than rows, [2] goes negative, so pageDown and moveDown never move the top
      // row.
      layout[2] = total - rows;
      layout[8] = total;
      layout[3] = maxWidth;
      layout[4] = height;
      layout[6] = (areaW - maxWidth) / 2;
      layout[7] = (areaH - height) / 2;
      layout[9] = (total - 1) / rows + 1;
      layout[10] = rows;
      layout[5] = font.getHeight();
      return layout;
   }

   private void drawTextRows(Graphics g, String[] lines, int[] layout, int x, int y, int fontStyle, int border, int foreground, int background, boolean focus) {
      int baseX = x + layout[6];
      int baseY = y + layout[7];

      // Draws at most [10] rows from top row [11], each [5] pixels below the last, and stops early
      // at the end of lines.
      for(int i = 0; i < layout[10] && i + layout[11] < lines.length; ++i) {
         // The cursor row [0] swaps foreground and background. The level list is recognised by
         // being the same array as levelRows: its focus row uses style 32 with border 1, and its
         // other rows drop the border and swap colours for levels above unlockedLevels.
         if(focus && layout[0] == i + layout[11]) {
            if(this.levelRows == layout) {
               SpriteUtil.drawText(g, lines[i + layout[11]], baseX, baseY, 32, 1, background, foreground, 20);
            } else {
               SpriteUtil.drawText(g, lines[i + layout[11]], baseX, baseY, fontStyle, border, background, foreground, 20);
            }
         } else if(this.levelRows == layout) {
            if(i + layout[11] <= this.unlockedLevels) {
               SpriteUtil.drawText(g, lines[i + layout[11]], baseX, baseY, fontStyle, 0, foreground, background, 20);
            } else {
               SpriteUtil.drawText(g, lines[i + layout[11]], baseX, baseY, fontStyle, 0, background, foreground, 20);
            }
         } else {
            SpriteUtil.drawText(g, lines[i + layout[11]], baseX, baseY, fontStyle, border, foreground, background, 20);
         }

         baseY += layout[5];
      }

   }

   private static void resetPage(int[] layout) {
      if(layout != null) {
         layout[0] = 0;
         layout[11] = 0;
      }

   }

   private static void moveUp(int[] layout) {
      // The cursor stops at [1], and the top row follows once the cursor reaches the top visible
      // row. With top 3 and cursor 4, moving up gives cursor 3 and top 2, so one row above the
      // cursor stays in view.
      if(layout[0] > layout[1]) {
         layout[0] -= 1;
         if(layout[0] <= layout[11] && layout[11] > layout[1]) {
            layout[11] -= 1;
         }

      }
   }

   private static boolean moveDown(int[] layout) {
      if(layout[0] < layout[8] - 1) {
         layout[0] += 1;
         // Scrolls once the cursor reaches the last visible row. With 6 rows and top 0, moving to
         // row 5 sets top to 1. Returns false on the last line, which tickCharacterSelect uses to wrap.
         if(layout[0] >= layout[11] + layout[10] - 1 && layout[11] < layout[2]) {
            layout[11] += 1;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * pageUp and pageDown move only the top row [11] and never the cursor; popup pages scroll this
    * way.
    */
   private static void pageUp(int[] layout) {
      if(layout[11] > layout[1]) {
         layout[11] -= 1;
      }

   }

   private static void pageDown(int[] layout) {
      if(layout[11] < layout[2]) {
         layout[11] += 1;
      }

   }

   public final void tickTimer() {
      if(this.cooldown > 0) {
         --this.cooldown;
      }

   }

   // Shows the loading state; when it ends, waits out the rest of the minimum display time.
   private void setBusy(boolean busy, int time) {
      if(busy) {
         // A nested setBusy(true) keeps the first deadline, and the inner setBusy(false) then
         // clears it, as when startLevel calls initLevel.
         if(this.timerStart == 0L) {
            this.timerStart = System.currentTimeMillis() + time;
         }
      } else {
         long current;
         // The wait applies only once timeUp has passed. With time 1000 started at 0, a finish at
         // 400 ms returns at once and timeUpSprite never shows. A finish at 1300 ms sleeps 700 ms,
         // so the sprite shown at 1000 stays up until 2000.
         if(time > 0 && (current = System.currentTimeMillis()) >= this.timerStart && current < this.timerStart + time) {
            sleepMillis(this.timerStart + time - current);
         }

         this.timerStart = 0L;
      }

      super.setLoading(busy);
      GameCanvas.flushKeys();
   }

   private boolean timeUp() {
      return this.timerStart != 0L && System.currentTimeMillis() >= this.timerStart;
   }

   public final void paintOverlay(Graphics g) {
      // In gameState 3 the next level is loading, so the transition background, falling particles,
      // cursor and player are drawn here while the mode-0 scroll keeps moving.
      if(this.gameState != 0) {
         if(this.gameState == 3) {
            this.scrollBackground(0);
            this.drawBackground(g);
            this.drawParticles(g);
            if(this.aimCursor != null) {
               this.spriteUtil.drawSprite(g, this.aimCursor);
               this.spriteUtil.drawSpriteAt(g, this.player, this.aimCursor[1] - this.player[1], this.aimCursor[2] - this.player[2]);
            }
         }
      } else if(GameCanvas.screenState == -1) {
         // The loading text is anchored at the bottom-right corner (Graphics.BOTTOM |
         // Graphics.RIGHT is 40). It is drawn once in black and once in blue one pixel up and to
         // the left, giving a shadow.
         g.setClip(0, 0, 176, 208);
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, 176, 208);
         g.setColor(0, 0, 0);
         g.drawString(this.loadingText, 176, 208, 40);
         g.setColor(0, 0, 255);
         g.drawString(this.loadingText, 175, 207, 40);
      }

      if(GameCanvas.screenState != 10 && this.timeUp()) {
         this.spriteUtil.drawSprite(g, this.timeUpSprite);
      }

   }

   private static void sleepMillis(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
         ;
      }

   }

   private void tickMenu() {
      this.handleMenuInput();
   }

   private void handleMenuInput() {
      // While resumePending is set, only holding select is acted on: it restarts the menu music
      // and clears the flag, and other keys are ignored that tick.
      if(this.resumePending) {
         if(GameCanvas.isSelectHeld()) {
            this.setMusicTrack(0);
            this.resumePending = false;
         }
      } else if(!GameCanvas.wasKeyPressed(12) && !GameCanvas.wasKeyPressed(14)) {
         if(!GameCanvas.wasKeyPressed(13) && !GameCanvas.wasKeyPressed(15)) {
            if(GameCanvas.wasKeyPressed(16) || GameCanvas.wasKeyPressed(17)) {
               String item = (String)this.menuItems.elementAt(this.menuIndex);
               if(item.equals(this.spriteUtil.textTable[0][3])) {
                  // Toggling sound only updates key 0 in saveData; it reaches storage when a game
                  // is started or continued, or when a score is saved.
                  this.setSoundOn(!this.isSoundOn());
                  this.saveData = Utils.setBoolean(this.saveData, 0, this.isSoundOn());
                  this.refreshSoundLabel();
               } else if(item.equals(this.spriteUtil.textTable[0][7])) {
                  GameCanvas.quitGame();
               } else if(item.equals(this.spriteUtil.textTable[0][1])) {
                  // menuIndex goes back to 0 and saveData is written before leaving the menu, so a
                  // changed sound flag is kept.
                  this.menuIndex = 0;
                  Utils.saveGameProps(this.saveData);
                  this.showCharacterSelect();
               } else if(item.equals(this.spriteUtil.textTable[0][2])) {
                  this.menuIndex = 0;
                  Utils.saveGameProps(this.saveData);
                  this.continueGame();
               } else if(item.equals(this.spriteUtil.textTable[0][4])) {
                  this.showMessage(32, 0, this.spriteUtil.textTable[0][4], this.spriteUtil.textTable[1], this.layoutA);
               } else if(item.equals(this.spriteUtil.textTable[0][5])) {
                  this.showMessage(32, 0, this.spriteUtil.textTable[0][5], this.spriteUtil.textTable[2], this.layoutB);
               } else if(item.equals(this.spriteUtil.textTable[0][6])) {
                  this.showMessage(32, 0, this.spriteUtil.textTable[0][6], this.spriteUtil.textTable[3], this.layoutC);
               } else if(item.equals(this.spriteUtil.textTable[0][10])) {
                  this.openHighScores();
               }
            }
         } else {
            if(++this.menuIndex >= this.menuItems.size()) {
               this.menuIndex = 0;
            }

            this.refreshSoundLabel();
         }
      } else {
         if(--this.menuIndex < 0) {
            this.menuIndex = this.menuItems.size() - 1;
         }

         this.refreshSoundLabel();
      }

   }

   private void drawMenu(Graphics g) {
      this.spriteUtil.drawSprite(g, this.menuSprite);
   }

   private void refreshSoundLabel() {
      String item = (String)this.menuItems.elementAt(this.menuIndex);
      // The highlighted entry is copied into textTable[0][0], with its [SND] token replaced by
      // textTable[0][8] when sound is on or [0][9] when off. Entries without the token are copied
      // unchanged.
      String updated = replaceFirst(item, "[SND]", this.isSoundOn()?this.spriteUtil.textTable[0][8]:this.spriteUtil.textTable[0][9]);
      this.spriteUtil.textTable[0][0] = updated;
   }

   private void showMainMenu(boolean fromPlaying) {
      this.setBusy(true, 1000);
      GameCanvas.screenState = 1;
      this.spriteUtil.loadBank(resources[1]);
      this.menuSprite = this.spriteUtil.createSprite(0, 0, 33, 0, 2, 0, -1, 0);
      // The list is built only on the first call, from textTable[0] rows 1, 3, 10, 4, 5, 6 and 7.
      // Later calls only add or remove the continue entry at the front.
      if(this.menuItems == null) {
         this.menuItems = new Vector();
         this.menuItems.addElement(new String(this.spriteUtil.textTable[0][1]));
         this.menuItems.addElement(new String(this.spriteUtil.textTable[0][3]));
         this.menuItems.addElement(new String(this.spriteUtil.textTable[0][10]));
         this.menuItems.addElement(new String(this.spriteUtil.textTable[0][4]));
         this.menuItems.addElement(new String(this.spriteUtil.textTable[0][5]));
         this.menuItems.addElement(new String(this.spriteUtil.textTable[0][6]));
         this.menuItems.addElement(new String(this.spriteUtil.textTable[0][7]));
         this.menuIndex = 0;
      }

      // The continue entry is only listed while a game can be resumed.
      if(!this.spriteUtil.textTable[0][2].equals(this.menuItems.elementAt(0))) {
         if(fromPlaying) {
            this.menuItems.insertElementAt(new String(this.spriteUtil.textTable[0][2]), 0);
         }
      } else if(!fromPlaying) {
         this.menuItems.removeElementAt(0);
      }

      this.refreshSoundLabel();
      this.setSelection(0);
      this.setMusicTrack(0);
      this.setBusy(false, 1000);
   }

   private void openHighScores() {
      this.setBusy(true, 1000);
      // scoreLabels is rebuilt from saveData on every visit, so newly saved scores appear.
      this.buildScoreLabels();
      this.showMessage(32, 0, this.spriteUtil.textTable[0][10], this.scoreLabels, null);
      this.setBusy(false, 1000);
   }

   private void showMessage(int backSprite, int backAnimation, String title, String[] items, int[] layout) {
      this.setBusy(true, 1000);
      this.setSelection(0);
      this.spriteUtil.loadBank(resources[1]);
      this.popupSprite = this.spriteUtil.createSprite(0, 0, backSprite, backAnimation, 2, 0, -1, 0);
      // pageLines is set first because the layout pass below wraps it in place.
      this.pageLines = items;
      this.spriteUtil.textTable[10][0] = title;
      // A null layout leaves pageLayout to the event-46 layout branch of onTextLayout.
      if(layout != null) {
         this.pageLayout = layout;
      } else {
         this.spriteUtil.drawAnimation(null, this.popupSprite, 0, 0, backSprite, backAnimation, 0);
      }

      // resetPage ignores null, so a page measured by the layout pass keeps the cursor and top row
      // that measureText gave it, both 0.
      resetPage(layout);
      GameCanvas.screenState = 12;
      this.setBusy(false, 1000);
   }

   private void drawPage(Graphics g) {
      this.spriteUtil.drawSprite(g, this.popupSprite);
   }

   private void tickPage() {
      this.handlePageInput();
   }

   private void handlePageInput() {
      // Keys 18 or 16 close the page and return to the menu; 12 and 13 scroll one row.
      if(!GameCanvas.wasKeyPressed(18) && !GameCanvas.wasKeyPressed(16)) {
         if(GameCanvas.wasKeyPressed(12)) {
            pageUp(this.pageLayout);
         } else if(GameCanvas.wasKeyPressed(13)) {
            pageDown(this.pageLayout);
         }
      } else {
         this.showMainMenu(this.gameInProgress);
      }

   }

   private void buildScoreLabels() {
      // Each label is textTable[4][i] followed by the stored score for place i, or 0 when none is
      // saved.
      this.scoreLabels = new String[5];

      for(int i = 0; i < 5; ++i) {
         this.scoreLabels[i] = this.spriteUtil.textTable[4][i] + Utils.getInt(this.saveData, 30 + i, 0);
      }

   }

   private void saveLevelResult(int score) {
      // rank ends as the place the new score took, 0 to 4, or 5 when it missed the top five. With
      // stored 500, 300, 200, 100, 0 and a score of 250, the sorted six are 500, 300, 250, 200,
      // 100, 0, so rank is 2 and the 0 drops out. A tie takes the first equal place. A failed save
      // is ignored, and saveData still holds the new scores.
      this.rank = 5;
      int[] scores = new int[6];

      for(int i = 0; i < 5; ++i) {
         scores[i] = Utils.getInt(this.saveData, 30 + i, 0);
      }

      scores[5] = score;
      Utils.sortDescending(scores);

      for(int i = 0; i < 5; ++i) {
         if(scores[i] == score && this.rank == 5) {
            this.rank = i;
         }

         this.saveData = Utils.setInt(this.saveData, 30 + i, scores[i]);
      }

      try {
         Utils.saveGameProps(this.saveData);
      } catch (Exception e) {
         ;
      }

   }

   private void startLevel() {
      this.setBusy(true, 1000);
      // With no level unlocked, the selection screen is skipped and play starts at the current
      // levelIndex.
      if(this.unlockedLevels == 0) {
         this.initLevel();
      } else {
         this.spriteUtil.loadBank(resources[1]);
         // Animation 35 then runs without Graphics, which fills levelRows through event 47 before
         // the cursor is reset.
         this.loadLevelNames(this.unlockedLevels);
         this.spriteUtil.drawAnimation(null, null, 0, 0, 35, 0, 0);
         resetPage(this.levelRows);
         this.levelSprite = this.spriteUtil.createSprite(0, 0, 35, 0, 1, 0, -1, 0);
         GameCanvas.screenState = 5;
         this.setBusy(false, 1000);
      }

   }

   private void tickLevelSelect() {
      this.handleLevelSelect();
   }

   private void handleLevelSelect() {
      if(!GameCanvas.wasKeyPressed(16) && !GameCanvas.wasKeyPressed(17)) {
         if(GameCanvas.wasKeyPressed(18)) {
            this.showMainMenu(this.gameInProgress);
         } else if(GameCanvas.wasKeyPressed(12)) {
            moveUp(this.levelRows);
         } else if(GameCanvas.wasKeyPressed(13)) {
            moveDown(this.levelRows);
         }
      } else if(this.levelRows[0] <= this.unlockedLevels) {
         this.levelIndex = this.levelRows[0];
         this.initLevel();
      }

   }

   private void drawLevelSelect(Graphics g) {
      this.spriteUtil.drawSprite(g, this.levelSprite);
   }

   private void loadLevelNames(int unlockedLevels) {
      // All names from textTable[5] are copied; locked levels are marked by drawTextRows rather
      // than left out.
      this.levelNames = new String[this.spriteUtil.textTable[5].length];

      for(int i = 0; i < this.spriteUtil.textTable[5].length; ++i) {
         this.levelNames[i] = this.spriteUtil.textTable[5][i];
      }

   }

   private void drawIfVisible(Graphics g, int visible, int x, int y, int value, int kind, short[] sprite) {
      // Kind 17 matches a negative value and kind 18 a positive one; value -3, for example, draws
      // only through the call with 3 and kind 17.
      if(visible == -value && kind == 17 || visible == value && kind == 18) {
         this.spriteUtil.drawSpriteAt(g, sprite, x, y);
      }

   }

   private void continueGame() {
      this.setBusy(true, 1000);
      this.spriteUtil.loadBank(this.levelImages);
      // Every actor and vector from before the menu is kept, and the game resumes paused, so the
      // pause overlay shows until the pause key is pressed.
      this.paused = true;
      GameCanvas.screenState = 10;
      this.setBusy(false, 1000);
   }

   private void showEnding() {
      // Clearing gameInProgress removes the continue entry the next time the menu is shown.
      this.setBusy(true, 0);
      this.spriteUtil.loadBank(resources[1]);
      this.readySprite = null;
      this.bannerSprite = null;
      this.gameInProgress = false;
      GameCanvas.screenState = 11;
      this.setBusy(false, 0);
   }

   private void tickEnding() {
      // Each step waits for the one before: the cursor reaches the player, the background stops
      // scrolling, animation 40 action 4 finishes, the score banner finishes, and then a second
      // sprite rises from y 208 by 3 pixels per tick. It passes -416 after 209 ticks (624 / 3 is
      // 208, plus one), and the menu returns. aimCursor must already exist, as it does once the
      // level-clear sequence has begun.
      if(this.moveCursorToPlayer() && this.scrollBackground(0) == 0) {
         if(this.readySprite == null) {
            this.readySprite = this.spriteUtil.createSprite(0, 0, 40, 4, 1, 0, -1, 0);
         } else if(SpriteUtil.hasArrived(this.readySprite)) {
            if(this.banner == null) {
               this.createBanner();
            } else if(SpriteUtil.hasArrived(this.banner)) {
               if(this.bannerSprite == null) {
                  this.bannerSprite = this.spriteUtil.createSprite(0, 208, 40, 6, 1, 0, -1, 0);
               } else {
                  this.bannerSprite[2] -= 3;
                  if(this.bannerSprite[2] < -416) {
                     this.showMainMenu(this.gameInProgress);
                     this.gameState = 0;
                  }
               }
            }
         }
      }

   }

   private void drawEnding(Graphics g) {
      this.drawBackground(g);
      this.drawParticles(g);
      if(this.aimCursor != null) {
         this.spriteUtil.drawSprite(g, this.aimCursor);
         this.spriteUtil.drawSpriteAt(g, this.player, this.aimCursor[1] - this.player[1], this.aimCursor[2] - this.player[2]);
      }

      if(this.readySprite != null) {
         this.spriteUtil.drawSprite(g, this.readySprite);
      }

      if(this.banner != null && !SpriteUtil.hasArrived(this.banner)) {
         this.spriteUtil.drawSprite(g, this.banner);
      }

      if(this.bannerSprite != null) {
         this.spriteUtil.drawSprite(g, this.bannerSprite);
      }

   }

   private static String replaceFirst(String text, String token, String value) {
      int index;
      if((index = text.indexOf(token)) != -1) {
         // Only the first occurrence is replaced; text without the token comes back unchanged.
         text = text.substring(0, index) + value + text.substring(index + token.length());
      }

      return text;
   }

   private void showCharacterSelect() {
      this.setBusy(true, 1000);
      this.spriteUtil.loadBank(resources[1]);
      // Both sprites come from animation 34. The cursor's action number is the character number
      // that handleCharacterInput and the event-51 draw pass read.
      this.characterHeader = this.spriteUtil.createSprite(0, 0, 34, 0, 1, 0, -1, 0);
      this.characterCursor = this.spriteUtil.createSprite(0, 0, 34, 1, 2, 0, -1, 0);
      this.setCharacterText();
      GameCanvas.screenState = 6;
      this.setBusy(false, 1000);
   }

   // Adds the images referenced by every module of the animation to the id list.
   private byte[] addAnimationImages(byte[] imageIds, int anim) {
      // lastAction gives the last action index, hence the +1 to get a count.
      int actionCount = this.spriteUtil.lastAction(anim) + 1;

      for(int action = 0; action < actionCount; ++action) {
         int frameCount = this.spriteUtil.frameCount(anim, action);

         for(int frame = 0; frame < frameCount; ++frame) {
            int moduleCount = this.spriteUtil.moduleCount(anim, action, frame);

            for(int module = 0; module < moduleCount; ++module) {
               short[] moduleData;
               short type;
               // Only modules of type 1 or 2 carry an image id, in value 1; null modules and other
               // types are skipped.
               if((moduleData = this.spriteUtil.getModule(anim, action, frame, module)) != null && ((type = this.spriteUtil.moduleValue(moduleData, 0)) == 1 || type == 2)) {
                  imageIds = this.spriteUtil.addImageId(imageIds, this.spriteUtil.moduleValue(moduleData, 1), true);
               }
            }
         }
      }

      return imageIds;
   }

   private void tickCharacterSelect() {
      this.handleCharacterInput();
      // Every 10 ticks counted by tickTimer the description moves down one row. After the last
      // line, moveDown returns false and the text starts again from the top.
      if(this.cooldown <= 0) {
         if(!moveDown(this.cursorLayout)) {
            resetPage(this.cursorLayout);
         }

         this.cooldown = 10;
      }

   }

   private void handleCharacterInput() {
      if(GameCanvas.wasKeyPressed(14)) {
         // characterCursor[4] runs from 1 to lastAction(34) and wraps; chosenCharacter is one less.
         if(--this.characterCursor[4] <= 0) {
            this.characterCursor[4] = (short)this.spriteUtil.lastAction(34);
         }

         this.spriteUtil.setAnimation(this.characterCursor, this.characterCursor[4], 2, 0, -1, 0);
         this.setCharacterText();
      } else if(GameCanvas.wasKeyPressed(15)) {
         // With 3 characters, moving right from 3 goes to 1, and moving left from 1 goes to 3.
         if(++this.characterCursor[4] > this.spriteUtil.lastAction(34)) {
            this.characterCursor[4] = 1;
         }

         this.spriteUtil.setAnimation(this.characterCursor, this.characterCursor[4], 2, 0, -1, 0);
         this.setCharacterText();
      } else if(GameCanvas.wasKeyPressed(18)) {
         this.showMainMenu(this.gameInProgress);
      } else if(GameCanvas.wasKeyPressed(16) || GameCanvas.wasKeyPressed(17)) {
         // chosenCharacter is zero-based, so cursor action 1 selects header type 0.
         this.chosenCharacter = this.characterCursor[4] - 1;
         this.startLevel();
      }

   }

   private void drawCharacterSelect(Graphics g) {
      this.spriteUtil.drawSprite(g, this.characterHeader);
      this.spriteUtil.drawSprite(g, this.characterCursor);
   }

   private void setCharacterText() {
      // The text is measured with the width and height saved by the event-51 layout pass, which
      // also wrapped it. The new text starts at its top and waits 10 ticks before scrolling.
      this.cursorLayout = measureText(super.font, this.spriteUtil.textTable[6 + this.characterCursor[4] - 1], this.layoutWidth, this.layoutHeight);
      resetPage(this.cursorLayout);
      this.cooldown = 10;
   }

   public final boolean loadData(DataInputStream input) throws Exception {
      // The read order must match the data file: five spawn tables, three hazard tables, the shot
      // rows, then a string array that is read only to move past it.
      SPAWN_TABLE[0] = TileLayer.readCompactShortMatrix(input);
      SPAWN_TABLE[1] = TileLayer.readCompactShortMatrix(input);
      SPAWN_TABLE[2] = TileLayer.readCompactShortMatrix(input);
      SPAWN_TABLE[3] = TileLayer.readCompactShortMatrix(input);
      SPAWN_TABLE[4] = TileLayer.readCompactShortMatrix(input);
      HAZARD_TABLE[0] = TileLayer.readCompactShortMatrix(input);
      HAZARD_TABLE[1] = TileLayer.readCompactShortMatrix(input);
      HAZARD_TABLE[2] = TileLayer.readCompactShortMatrix(input);
      animFrames = TileLayer.readCompactShortMatrix(input);
      TileLayer.readStringArray(input);
      return true;
   }

   private void spawnProjectile(Vector target, short[] origin, int x, int y) {
      // Header [5] gives the first shot row for the firing type, or -1 for none. Power 0 and 1
      // both use that row and power 2 the next one: with header[5] 4 and power 2, animFrames[5] is
      // read.
      short type = origin[30];
      if(TileLayer.headerTable[type].length > 5 && TileLayer.headerTable[type][5] != -1) {
         short[] shot = origin[36] > 0?animFrames[TileLayer.headerTable[type][5] + origin[36] - 1]:animFrames[TileLayer.headerTable[type][5]];
         // Action 7 sends the shot right with a positive speed, and any other action sends it
         // left.
         int action = shot[1] != 0 && origin[4] != 6?1:0;
         short[] projectile;
         (projectile = this.spriteUtil.createSpriteWithData(x, y, shot[0], action, shot[4] != 0?2:1, 0, -1, 0, 8))[20] = shot[2];
         projectile[21] = origin[4] == 7?shot[3]:(short)(-shot[3]);
         // [20] is the damage read on a hit, [21] the speed that moveVector adds to x, and [23]
         // the range that moveVector reduces by |speed| each tick.
         projectile[23] = shot[5];
         target.addElement(projectile);
      }
   }

   private void spawnDrop(short[] from) {
      // The drop starts in the dead actor's tile cell and offset and lives 100 ticks in [25]. It
      // keeps its score [26], power flag [27] and health [28] for pickup in tickGame.
      short x = from[1];
      short y = from[2];
      int row = Utils.randomInt(DROP_TABLE.length);
      short[] drop;
      (drop = this.spriteUtil.createSpriteWithData(x, y, 30, DROP_TABLE[row][0], 2, 0, -1, 0, 13))[20] = from[20];
      drop[21] = from[21];
      drop[22] = from[22];
      drop[23] = from[23];
      drop[25] = 100;
      drop[26] = DROP_TABLE[row][1];
      drop[28] = DROP_TABLE[row][3];
      drop[27] = DROP_TABLE[row][2];
      this.drops.addElement(drop);
   }

   private void updateCollisions() {
      if(this.sprites != null) {
         short[] hit = null;
         short[] shotHit = null;
         // First pass, the player's attacks, runs only when frame 1 of the player has a box. An
         // actor that is alive, not already in its hit state [31] and not type 13 loses the
         // player's attack [34] when that box touches it. Otherwise it loses the damage [20] of
         // the first player shot touching it, checked from the newest shot back.
         if(this.updateBounds(this.player, 1)) {
            for(int i = 0; i < this.sprites.size(); ++i) {
               short[] enemy;
               if((enemy = (short[])this.sprites.elementAt(i)) != this.player && enemy[32] > 0 && enemy[31] == 0 && enemy[30] != 13 && this.updateBounds(enemy, 0)) {
                  if(overlaps(this.player, enemy)) {
                     // [31] puts the actor into its hit state, so it cannot be hit again until
                     // tickGame clears it. [42] set to 0 makes its health bar recompute the fill.
                     enemy[31] = 1;
                     enemy[32] -= this.player[34];
                     enemy[42] = 0;
                     hit = enemy;
                  } else if(this.playerShots != null) {
                     // Player projectiles in playerShots are not used up by a hit.
                     for(int k = this.playerShots.size() - 1; k >= 0; --k) {
                        short[] projectile = (short[])this.playerShots.elementAt(k);
                        this.updateBounds(projectile, 0);
                        if(overlaps(projectile, enemy)) {
                           enemy[31] = 1;
                           enemy[32] -= projectile[20];
                           enemy[42] = 0;
                           shotHit = enemy;
                           break;
                        }
                     }
                  }
               }
            }
         }

         // [35] counts invulnerable ticks. Contact, shots and hazards hurt a living player only while
         // it is 0, and damagePlayer sets it to 20.
         if(this.player[35] == 0 && this.player[32] > 0) {
            // The body box is recomputed because the attack pass above left frame 1's box in
            // [16..19].
            this.updateBounds(this.player, 0);

            for(int i = 0; i < this.sprites.size(); ++i) {
               short[] enemy;
               if((enemy = (short[])this.sprites.elementAt(i)) != this.player && enemy[32] > 0 && this.updateBounds(enemy, 0) && overlaps(this.player, enemy)) {
                  this.player[35] = 20;
                  // Every living actor touching the player deals its [34] in this loop, so two at
                  // once both hurt. An actor with behaviour 3 dies on contact.
                  this.damagePlayer(-enemy[34]);
                  if(enemy[27] == 3) {
                     enemy[31] = 1;
                     enemy[32] = 0;
                     enemy[42] = 0;
                  }
               }
            }
         }

         // This is checked again so that a body hit this tick also shields from shots and hazards.
         if(this.player[35] == 0 && this.player[32] > 0) {
            this.updateBounds(this.player, 0);

            for(int i = 0; i < this.enemyShots.size(); ++i) {
               short[] shot;
               if((shot = (short[])this.enemyShots.elementAt(i)) != this.player) {
                  this.updateBounds(shot, 0);
                  if(overlaps(this.player, shot)) {
                     this.damagePlayer(-shot[20]);
                     // A shot is removed on a hit, and i steps back so the next shot is not
                     // skipped.
                     this.enemyShots.removeElementAt(i);
                     --i;
                  }
               }
            }

            if(this.hazards != null) {
               for(int k = this.hazards.size() - 1; k >= 0; --k) {
                  short[] hazard = (short[])this.hazards.elementAt(k);
                  // Hazards are not removed by a hit; each overlapping one hurts the player.
                  if(this.updateBounds(hazard, 0) && overlaps(hazard, this.player)) {
                     this.damagePlayer(-hazard[22]);
                  }
               }
            }
         }

         // A hit this tick makes its actor the target, with direct contact taking priority over
         // shots. Otherwise the old target stays until it is removed from sprites.
         if(hit != null) {
            this.target = hit;
         } else if(shotHit != null) {
            this.target = shotHit;
         } else if(this.sprites.indexOf(this.target) == -1) {
            this.target = null;
         }

      }
   }

   /**
    * amount is added as given, so damage is passed as a negative number. At 0 health the death
    * animation starts and [35] is cleared so the player stops blinking. Returns true only on
    * death.
    */
   private boolean damagePlayer(int amount) {
      // anim & 1 keeps the facing, so a player in an even action dies with action 4 and one in an
      // odd action dies with 5.
      short anim = this.player[4];
      this.player[35] = 20;
      this.player[32] += amount;
      this.player[42] = 0;
      if(this.player[32] <= 0) {
         this.player[32] = 0;
         this.spriteUtil.setAnimation(this.player, 4 + (anim & 1), 1, 0, -1, 0);
         this.gameOverSprite = this.spriteUtil.createSprite(0, 0, 40, 3, 1, 0, -1, 0);
         this.player[35] = 0;
         this.stopMusic();
         this.playEffect(4);
         return true;
      } else {
         return false;
      }
   }

   private void spawnHazards(short[] table) {
      if(this.hazards != null && this.dropPoints != null) {
         int spawned = 0;

         // Places table[6] items on random cells of random drop rows, trying up to 10 times for a
         // cell not already taken, then using the last cell tried.
         while(spawned < table[6]) {
            int attempts = 0;

            while(true) {
               short[] spawn;
               // The row is the drop entry's [1], and the column is random from [0] to [2]
               // inclusive: with [0] 3 and [2] 7 there are five columns.
               short row = (spawn = (short[])this.dropPoints.elementAt(Utils.randomInt(this.dropPoints.size())))[1];
               int col = Utils.randomInt(spawn[2] - spawn[0] + 1) + spawn[0];

               boolean taken = false;
               for(int k = 0; k < this.hazards.size(); ++k) {
                  short[] hazard;
                  if((hazard = (short[])this.hazards.elementAt(k))[20] == col && hazard[21] == row) {
                     taken = true;
                     break;
                  }
               }

               if(!taken || ++attempts >= 10) {
                  // The item sits centred in its column at the top of its row, and [20..21] keep
                  // that cell for the taken check.
                  int x = col * TileLayer.tileWidth + TileLayer.tileWidth / 2;
                  int y = row * TileLayer.tileHeight;
                  short[] item;
                  (item = this.spriteUtil.createSpriteWithData(x, y, TileLayer.headerTable[table[0]][0], 0, 2, 0, -1, table[3], 8))[20] = (short)col;
                  item[21] = row;
                  item[22] = table[5];
                  item[23] = table[4];
                  this.hazards.addElement(item);
                  ++spawned;
                  break;
               }
            }
         }

      }
   }

   private boolean moveCursorToPlayer() {
      // Moves 5 pixels per axis without overshooting, and returns true only when both axes already
      // match, one call after arriving. Going from x 0 to 12 takes 5, 10, then 12, and the next
      // call returns true.
      if(this.aimCursor[1] == this.player[1] && this.aimCursor[2] == this.player[2]) {
         return true;
      } else {
         if(this.aimCursor[1] < this.player[1]) {
            this.aimCursor[1] = (short)(this.aimCursor[1] + 5);
            if(this.aimCursor[1] > this.player[1]) {
               this.aimCursor[1] = this.player[1];
            }
         } else if(this.aimCursor[1] > this.player[1]) {
            this.aimCursor[1] = (short)(this.aimCursor[1] - 5);
            if(this.aimCursor[1] < this.player[1]) {
               this.aimCursor[1] = this.player[1];
            }
         }

         if(this.aimCursor[2] < this.player[2]) {
            this.aimCursor[2] = (short)(this.aimCursor[2] + 5);
            if(this.aimCursor[2] > this.player[2]) {
               this.aimCursor[2] = this.player[2];
            }
         } else if(this.aimCursor[2] > this.player[2]) {
            this.aimCursor[2] = (short)(this.aimCursor[2] - 5);
            if(this.aimCursor[2] < this.player[2]) {
               this.aimCursor[2] = this.player[2];
            }
         }

         return false;
      }
   }

   private void tickGame() {
      this.handleKeys();
      if(this.paused) {
         if(SpriteUtil.hasArrived(this.pauseSprite)) {
            SpriteUtil.exitRequested = true;
         }

      } else {
         // Death runs in two steps. When the game-over animation ends, the score is saved,
         // continue is dropped and the score banner starts; when the banner ends, the menu is
         // shown.
         if(this.gameOverSprite != null) {
            if(this.banner != null) {
               if(SpriteUtil.hasArrived(this.banner)) {
                  this.showMainMenu(this.gameInProgress);
               }
            } else if(SpriteUtil.hasArrived(this.gameOverSprite)) {
               this.saveLevelResult(this.score);
               this.gameInProgress = false;
               this.createBanner();
            }
         }

         // Once winSprite has played, readyDelay gives 50 more ticks before the level-clear
         // sequence.
         if(this.winSprite != null && SpriteUtil.hasArrived(this.winSprite)) {
            this.readyDelay = 50;
            this.winSprite = null;
         }

         // In state 1 the cursor flies to the player. The player is then taken out of sprites, so
         // through the transition it is drawn only with the cursor.
         if(this.gameState == 1) {
            if(this.moveCursorToPlayer()) {
               this.gameState = 2;
               this.sprites.removeElement(this.player);
            }
         } else if(this.gameState == 5) {
            if(this.moveCursorToPlayer()) {
               this.aimCursor = null;
               this.gameState = 0;
            }
         } else if(this.gameState != 0) {
            this.updateTransition();
         }

         // When readyDelay reaches 0, the transition background is reset to -208 and the cursor is
         // created. The player's action is set to 0 or 1 to match its facing.
         if(this.readyDelay > 0 && --this.readyDelay == 0) {
            this.gameState = 1;
            this.initScroll();
            this.aimCursor = this.spriteUtil.createSprite(0, 0, 37, 0, 2, 0, -1, 0);
            this.spriteUtil.setAnimation(this.player, this.player[4] & 1, 2, 0, -1, 0);
         }

         // Enemy shots move in every state, before collisions are checked.
         moveVector(this.enemyShots);
         if(this.gameState == 0) {
            this.updateCollisions();
            this.updateBounds(this.player, 0);

            // Drops are scanned newest first so removals do not skip any. A touched drop adds its
            // health, capped at the maximum, its score and one power level up to 2. An untouched
            // drop falls 3 pixels, stops on solid ground and vanishes after 100 ticks.
            for(int j = this.drops.size() - 1; j >= 0; --j) {
               short[] drop = (short[])this.drops.elementAt(j);
               this.updateBounds(drop, 0);
               if(overlaps(drop, this.player)) {
                  this.player[32] += drop[28];
                  this.player[42] = 0;
                  if(this.player[32] > this.player[33]) {
                     this.player[32] = this.player[33];
                  }

                  this.score += drop[26];
                  if(drop[27] != 0 && this.player[36] < 2) {
                     this.player[36] += 1;
                  }

                  this.drops.removeElement(drop);
               } else {
                  this.moveSprite(drop, new int[]{0, 3}, true);
                  if(--drop[25] <= 0) {
                     this.drops.removeElement(drop);
                  }
               }
            }

            if(this.powerTimer > 0 && --this.powerTimer == 0 && this.player[36] > 0) {
               this.player[36] -= 1;
            }

            if(this.powerTimer == 0 && this.player[36] > 0) {
               this.powerTimer = 150;
            }
         }

         // Actors, the player included, are updated from the end of sprites, so removals inside
         // the loop do not skip an element. [4] is the actor's current action, used below to see
         // what it is already playing.
         for(int sprite = this.sprites.size() - 1; sprite >= 0; --sprite) {
            short[] enemy;
            short type = (enemy = (short[])this.sprites.elementAt(sprite))[4];
            // flag means standing on ground: not rising ([25] is 0), on a row boundary ([23] is 0)
            // and with a solid tile below. Behaviours 3, 9 and 10 set it to true.
            boolean flag = enemy[25] == 0 && enemy[23] == 0 && !this.isTileFree(enemy[20], enemy[21] + 1);
            if(enemy[35] > 0) {
               --enemy[35];
            }

            // A hit actor plays hit action 8 or 9, by facing. When that ends, the knockback [43]
            // is applied and cleared, and the actor goes to death action 4 or 5 if its health is
            // gone, or to idle 0 or 1 otherwise.
            if(enemy[31] != 0) {
               if(type != 9 && type != 8) {
                  this.spriteUtil.setAnimation(enemy, 8 + (type & 1), 1, 0, -1, 0);
               } else if(SpriteUtil.hasArrived(enemy)) {
                  enemy[31] = 0;
                  this.moveSprite(enemy, new int[]{enemy[43], 0}, true);
                  enemy[43] = 0;
                  if(enemy[32] <= 0) {
                     this.spriteUtil.setAnimation(enemy, 4 + (type & 1), 1, 0, -1, 0);
                  } else {
                     this.spriteUtil.setAnimation(enemy, 0 + (type & 1), 2, 0, -1, 0);
                  }
               }
            } else if(type != 4 && type != 5) {
               if(this.gameState != 0) {
                  enemy[28] = 0;
               } else if(enemy[27] == 3) {
                  flag = true;
                  if(enemy[1] < TileLayer.tileWidth) {
                     enemy[28] = 2;
                  } else if(enemy[1] > this.tileMap.pixelWidth - TileLayer.tileWidth) {
                     enemy[28] = 1;
                  } else if(enemy[28] != 2 && enemy[28] != 1) {
                     enemy[28] = 1;
                  }
               } else if(enemy[27] == 2) {
                  if(type == 0 || type == 1) {
                     if(enemy[28] == 2) {
                        if(this.isTileFree(enemy[20] + 1, enemy[21] + 1)) {
                           enemy[28] = 1;
                        }
                     } else if(enemy[28] == 1) {
                        if(this.isTileFree(enemy[20] - 1, enemy[21] + 1)) {
                           enemy[28] = 2;
                        }
                     } else {
                        enemy[28] = 1;
                     }
                  }
               } else if(enemy[27] == 4) {
                  if(enemy[28] == 6) {
                     if(--enemy[29] <= 0) {
                        enemy[28] = 4;
                        short rest = TileLayer.headerTable[enemy[30]][3];
                        enemy[29] = (short)(rest + Utils.randomInt(rest));
                     }
                  } else {
                     enemy[28] = 6;
                  }
               } else if(enemy[27] == 1) {
                  if(type == 0 || type == 1) {
                     if(enemy[28] == 2) {
                        if(this.isTileFree(enemy[20] + 1, enemy[21] + 1)) {
                           enemy[28] = 1;
                        } else if(Utils.randomInt(15) == 10) {
                           enemy[28] = 4;
                        }
                     } else if(enemy[28] == 1) {
                        if(this.isTileFree(enemy[20] - 1, enemy[21] + 1)) {
                           enemy[28] = 2;
                        } else if(Utils.randomInt(15) == 10) {
                           enemy[28] = 4;
                        }
                     } else {
                        enemy[28] = 1;
                     }
                  }
               } else if(enemy[27] == 6) {
                  if(enemy[28] == 0) {
                     if(type != 0 && type != 1) {
                        enemy[28] = 0;
                     } else {
                        // Behaviour 6 decides only from action 0 and in animation 0 or 1. It
                        // attacks every header[3]+0..9 ticks. On the player's row and 2 to 5
                        // columns away, it jumps to another patrol row one time in five
                        // and otherwise attacks. On another row it jumps toward the player's
                        // row one tick in ten.
                        boolean inRange = Math.abs(enemy[20] - this.player[20]) <= 1;
                        boolean nearPatrol = !inRange && Math.abs(enemy[20] - this.player[20]) <= 5;
                        if(enemy[29] == 0) {
                           enemy[29] = (short)(TileLayer.headerTable[enemy[30]][3] + Utils.randomInt(10));
                        } else if(--enemy[29] <= 0) {
                           enemy[29] = (short)(TileLayer.headerTable[enemy[30]][3] + Utils.randomInt(10));
                           enemy[28] = 4;
                        }

                        if(enemy[21] == this.player[21] && nearPatrol) {
                           if(Utils.randomInt(5) == 0) {
                              short targetY;
                              while((targetY = ((short[])this.patrolPoints.elementAt(Utils.randomInt(this.patrolPoints.size())))[1]) == this.player[21]) {
                              }

                              enemy[28] = 3;
                              enemy[24] = targetY;
                           } else {
                              enemy[28] = 4;
                           }
                        } else if(enemy[21] != this.player[21] && Utils.randomInt(10) < 1) {
                           enemy[28] = 3;
                           enemy[24] = this.player[21];
                        }
                     }
                  } else {
                     enemy[28] = 0;
                  }
               } else if(enemy[27] == 7) {
                  if(type == 0 || type == 1) {
                     if(enemy[20] < enemy[37]) {
                        enemy[28] = 2;
                     } else if(enemy[20] > enemy[37]) {
                        enemy[28] = 1;
                     } else if(enemy[38] <= 0) {
                        enemy[37] = (short)(Utils.randomInt(this.patrolRow[2] - this.patrolRow[0] + 1) + this.patrolRow[0]);
                        enemy[38] = 20;
                     } else {
                        enemy[28] = 0;
                        if(enemy[38] > 0) {
                           --enemy[38];
                        }

                        if(--enemy[29] < 0) {
                           int rand;
                           if((rand = Utils.randomInt(20)) == 1) {
                              enemy[28] = 7;
                           } else if(rand == 2) {
                              enemy[28] = 8;
                           } else if(rand == 3) {
                              enemy[28] = 9;
                           }
                        }
                     }
                  }
               } else if(enemy[27] == 8) {
                  if(enemy[28] == 0) {
                     if(type != 0 && type != 1) {
                        enemy[28] = 0;
                     } else {
                        int chance;
                        if((chance = Utils.randomInt(50)) < 2) {
                           enemy[28] = 3;
                           if(chance == 1) {
                              enemy[24] = (short)(enemy[21] + 1);
                           }
                        }
                     }
                  } else {
                     enemy[28] = 0;
                  }
               } else if(enemy[27] == 9) {
                  flag = true;
                  if(enemy[28] == 10) {
                     if(enemy[20] == enemy[37] && enemy[21] == enemy[24]) {
                        if(++enemy[40] >= this.patrolPoints.size()) {
                           enemy[40] = 0;
                        }

                        enemy[38] = TileLayer.headerTable[enemy[30]][3];
                        enemy[28] = 0;
                     }
                  } else if(enemy[28] == 0) {
                     if(--enemy[38] <= 0) {
                        short[] nextPoint = (short[])this.patrolPoints.elementAt(enemy[40]);
                        enemy[37] = nextPoint[0];
                        enemy[24] = nextPoint[1];
                        enemy[28] = 10;
                     }
                  } else {
                     enemy[28] = 0;
                  }
               } else if(enemy[27] == 10) {
                  flag = true;
                  if(enemy[28] == 10) {
                     if(enemy[20] == enemy[37] && enemy[21] == enemy[24]) {
                        if(++enemy[40] >= this.patrolPoints.size()) {
                           enemy[40] = 0;
                        }

                        enemy[38] = TileLayer.headerTable[enemy[30]][3];
                        enemy[28] = 0;
                     }
                  } else if(enemy[28] == 0) {
                     if(--enemy[38] <= 0) {
                        short[] nextPoint = (short[])this.patrolPoints.elementAt(enemy[40]);
                        enemy[37] = nextPoint[0];
                        enemy[24] = nextPoint[1];
                        enemy[28] = 10;
                     }
                  } else {
                     enemy[28] = 0;
                  }
               } else if(enemy[27] == 11) {
                  if(this.sprites.size() <= 2) {
                     enemy[31] = 1;
                     enemy[32] = 0;
                  } else if(enemy[28] == 0) {
                     if(--enemy[38] <= 0) {
                        enemy[28] = 11;
                     }

                     enemy[38] = (short)(Utils.randomInt(50) + 30);
                  } else if(enemy[28] == 11) {
                     if(--enemy[38] <= 0) {
                        enemy[28] = 0;
                     }
                  } else {
                     enemy[28] = 0;
                     enemy[38] = (short)(Utils.randomInt(50) + 30);
                  }
               }

               // The jump target row [24] is kept at mapHeight - 3 or less.
               if(enemy[24] >= this.tileMap.mapHeight - 2) {
                  enemy[24] = (short)(this.tileMap.mapHeight - 3);
               }

               // Actions 6, 7, 10, 11 and 12 are one-shot animations: while one plays, the actor
               // is left alone. Every other action becomes an animation and a move below, and an
               // animation is set only when it differs from the current one, so a running cycle is
               // not restarted.
               if(type != 7 && type != 6 && type != 10 && type != 11 && type != 12) {
                  if(enemy[28] == 0) {
                     if(type != 0 && type != 1) {
                        this.spriteUtil.setAnimation(enemy, 0 + (type & 1), 2, 0, -1, 0);
                     }
                  } else if(enemy[28] == 6) {
                     if(enemy[1] >= this.player[1]) {
                        if(type != 0) {
                           this.spriteUtil.setAnimation(enemy, 0, 2, 0, -1, 0);
                        }
                     } else if(type != 1) {
                        this.spriteUtil.setAnimation(enemy, 1, 2, 0, -1, 0);
                     }
                  } else if(enemy[28] == 4) {
                     if(type != 6 && type != 7) {
                        this.spriteUtil.setAnimation(enemy, 6 + (type & 1), 1, 0, -1, 0);
                     }
                  } else if(enemy[28] == 7) {
                     if(type != 10) {
                        this.spriteUtil.setAnimation(enemy, 10, 1, 0, -1, 0);
                     }
                  } else if(enemy[28] == 8) {
                     if(type != 11) {
                        this.spriteUtil.setAnimation(enemy, 11, 1, 0, -1, 0);
                     }
                  } else if(enemy[28] == 9) {
                     if(type != 12) {
                        this.spriteUtil.setAnimation(enemy, 12, 1, 0, -1, 0);
                     }
                  } else if(enemy[28] == 1) {
                     if(type != 0 && (type != 2 || flag)) {
                        this.spriteUtil.setAnimation(enemy, flag?0:2, 2, 0, -1, 0);
                     }

                     this.moveSprite(enemy, new int[]{-enemy[26], 0}, true);
                  } else if(enemy[28] == 2) {
                     if(type != 1 && (type != 3 || flag)) {
                        this.spriteUtil.setAnimation(enemy, flag?1:3, 2, 0, -1, 0);
                     }

                     this.moveSprite(enemy, new int[]{enemy[26], 0}, true);
                  } else if(enemy[28] == 10) {
                     int diff = 0;
                     int diffY = 0;
                     if(enemy[20] > enemy[37]) {
                        diff = -enemy[26];
                     } else if(enemy[20] < enemy[37]) {
                        diff = enemy[26];
                     }

                     if(enemy[21] > enemy[24]) {
                        diffY = -enemy[26];
                     } else if(enemy[21] < enemy[24]) {
                        diffY = enemy[26];
                     }

                     this.moveSprite(enemy, new int[]{diff, diffY}, false);
                  } else if(enemy[28] == 11) {
                     int diff;
                     if((diff = this.player[1] - enemy[1]) > enemy[26]) {
                        diff = enemy[26];
                     }

                     if(diff < -enemy[26]) {
                        diff = -enemy[26];
                     }

                     int diffY;
                     if((diffY = this.player[2] - enemy[2]) > enemy[26]) {
                        diffY = enemy[26];
                     }

                     if(diffY < -enemy[26]) {
                        diffY = -enemy[26];
                     }

                     this.moveSprite(enemy, new int[]{diff, diffY}, false);
                     if(diff < 0 && type != 0) {
                        this.spriteUtil.setAnimation(enemy, 0, 2, 0, -1, 0);
                     } else if(diff > 0 && type != 1) {
                        this.spriteUtil.setAnimation(enemy, 1, 2, 0, -1, 0);
                     }
                  }
               } else if(SpriteUtil.hasArrived(enemy)) {
                  this.spriteUtil.setAnimation(enemy, 0 + (type & 1), 2, 0, -1, 0);
               }

               // A jump lasts jumpHeights.length ticks, rising jumpHeights[n] pixels while [25]
               // counts down through n. Gravity of 8 pixels applies only once [25] is 0.
               if(enemy[25] > 0) {
                  --enemy[25];
                  this.moveSprite(enemy, new int[]{0, -jumpHeights[enemy[25]]}, true);
               } else {
                  // A grounded actor with action 3 starts a jump unless it is attacking in action
                  // 6 or 7, using jump animation 3 when facing right and 2 otherwise. A grounded
                  // actor still in jump animation 2 or 3 switches back to 0 or 1.
                  if(flag) {
                     if(enemy[28] == 3) {
                        if(type != 7 && type != 6) {
                           enemy[25] = (short)jumpHeights.length;
                           this.spriteUtil.setAnimation(enemy, type != 1 && type != 3?2:3, 2, 0, -1, 0);
                        }
                     } else if(type == 3 || type == 2) {
                        this.spriteUtil.setAnimation(enemy, type != 3 && type != 7?0:1, 2, 0, -1, 0);
                     }
                  }

                  // Types 5, 10, 11 and 13 ignore gravity; all others fall 8 pixels per tick until
                  // moveSprite lands them on solid ground.
                  if(enemy[30] != 5 && enemy[30] != 10 && enemy[30] != 11 && enemy[30] != 13) {
                     this.moveSprite(enemy, new int[]{0, 8}, true);
                  }
               }
            } else if(enemy != this.player && SpriteUtil.hasArrived(enemy)) {
               this.sprites.removeElement(enemy);
               if(groupTimers != null && enemy[39] >= 0) {
                  --groupTimers[enemy[39]][1];
               }

               if(TileLayer.headerTable[enemy[30]].length > 6) {
                  groupTimers = null;
                  hazardTimers = null;
               }

               this.spawnDrop(enemy);
               if(this.sprites.size() == 1 && this.sprites.indexOf(this.player) != -1) {
                  this.stopMusic();
                  this.playEffect(3);
                  this.winSprite = this.spriteUtil.createSprite(0, 0, 40, 2, 1, 0, -1, 0);
               }
            }
         }

         moveVector(this.playerShots);
         if(this.gameState == 0) {
            // The 900-tick extra spawn fires once; spawnTimer stays at 0 afterwards.
            if(this.spawnTimer > 0 && --this.spawnTimer <= 0) {
               this.spawnEnemy(0, 0, TileLayer.headerTable[13][0], 13, 11, -1);
            }

            // A row spawns a group only while fewer than [4] of its actors are alive. Its timer is
            // frozen while the row is full and restarts at [0] after each group.
            if(groupTimers != null) {
               for(int i = 0; i < groupTimers.length; ++i) {
                  if(groupTimers[i][1] < SPAWN_TABLE[groupIndex][i][4] && --groupTimers[i][0] <= 0) {
                     groupTimers[i][0] = SPAWN_TABLE[groupIndex][i][0];
                     this.spawnGroup(SPAWN_TABLE[groupIndex], i);
                  }
               }
            }

            if(this.hazards != null) {
               for(int m = this.hazards.size() - 1; m >= 0; --m) {
                  short[] item;
                  if(SpriteUtil.hasArrived(item = (short[])this.hazards.elementAt(m))) {
                     // Hazards play animations 0, 1 and 2 in turn and are removed when the last
                     // one ends.
                     if(item[4] == 0) {
                        this.spriteUtil.setAnimation(item, 1, 2, 0, -1, 1);
                     } else if(item[4] == 1) {
                        this.spriteUtil.setAnimation(item, 2, 2, 0, -1, item[23]);
                     } else {
                        this.hazards.removeElement(item);
                     }
                  }
               }
            }

            if(hazardTimers != null) {
               for(int m = 0; m < hazardTimers.length; ++m) {
                  if(--hazardTimers[m][0] <= 0) {
                     // HAZARD_TABLE rows hold [1] the first delay and [2] the period between drops.
                     hazardTimers[m][0] = HAZARD_TABLE[hazardIndex][m][2];
                     this.spawnHazards(HAZARD_TABLE[hazardIndex][m]);
                  }
               }

            }
         }
      }
   }

   // Fills the collision box [16..19] from the frame's box module; empty box when there is none.
   private boolean updateBounds(short[] sprite, int frame) {
      // Frame 0 is the body box; frame 1 is read only for the player, by the attack pass. The box
      // module holds offsets from the sprite position in [1..2] and width and height in [3..4];
      // [16..17] receive the x range and [18..19] the y range.
      if(sprite[7] != -1) {
         short bank = this.spriteUtil.bankIndex[sprite[7]];
         short[] bounds;
         if((bounds = this.spriteUtil.bankFrames[bank + frame]) != null && this.spriteUtil.moduleValue(bounds, 0) == 17) {
            sprite[16] = (short)(sprite[1] + this.spriteUtil.moduleValue(bounds, 1));
            sprite[18] = (short)(sprite[2] + this.spriteUtil.moduleValue(bounds, 2));
            sprite[17] = (short)(sprite[16] + this.spriteUtil.moduleValue(bounds, 3));
            sprite[19] = (short)(sprite[18] + this.spriteUtil.moduleValue(bounds, 4));
            return true;
         }
      }

      // This box has its minimum above its maximum, so overlaps finds it touching nothing on
      // screen.
      sprite[16] = 32767;
      sprite[17] = -32768;
      sprite[18] = 32767;
      sprite[19] = -32768;
      return false;
   }

   private void spawnEnemy(int x, int y, int frame, int type, int anim, int group) {
      // Header rows are [0] animation, [1] health, [2] attack, [3] timer base, [4] speed, [5] shot
      // row, [6] spawn table, [7] hazard table. Slots for entries missing from a short row are
      // left as createSpriteWithData made them. The actor stands centred in column x with its feet
      // on the bottom of row y, and [39] records its spawn-table row, or -1, so its death can be
      // counted.
      int tx = x * TileLayer.tileWidth + TileLayer.tileWidth / 2;
      int ty = y * TileLayer.tileHeight + TileLayer.tileHeight;
      short[] spr;
      (spr = this.spriteUtil.createSpriteWithData(tx, ty, frame, 0, 2, 0, -1, 0, 28))[20] = (short)x;
      spr[21] = (short)y;
      spr[22] = (short)(TileLayer.tileWidth / 2);
      spr[23] = 0;
      spr[39] = (short)group;
      spr[27] = (short)anim;
      spr[26] = TileLayer.headerTable[type][4];
      if(TileLayer.headerTable[type].length > 1) {
         spr[32] = TileLayer.headerTable[type][1];
         spr[33] = spr[32];
      }

      if(TileLayer.headerTable[type].length > 2) {
         spr[34] = TileLayer.headerTable[type][2];
      }

      if(TileLayer.headerTable[type].length > 3) {
         spr[29] = TileLayer.headerTable[type][3];
      }

      spr[30] = (short)type;
      this.sprites.addElement(spr);
   }

   private static boolean overlaps(short[] first, short[] second) {
      // Edges are inclusive, so boxes that only touch count as overlapping.
      return first[16] <= second[17] && first[17] >= second[16] && first[18] <= second[19] && first[19] >= second[18];
   }

   private void spawnSprites() {
      short spawnTable = -1;
      short hazardTable = -1;

      // Each frameTable row is [0] column, [1] row, [2] type, [3] behaviour. The images of every
      // actor are added to levelImages, and the last row whose header names a spawn or hazard
      // table chooses that table for the level.
      for(int i = 0; i < TileLayer.frameTable.length; ++i) {
         int tx = TileLayer.frameTable[i][0] * TileLayer.tileWidth + TileLayer.tileWidth / 2;
         int ty = TileLayer.frameTable[i][1] * TileLayer.tileHeight + TileLayer.tileHeight;
         short[] spr;
         (spr = this.spriteUtil.createSpriteWithData(tx, ty, TileLayer.headerTable[TileLayer.frameTable[i][2]][0], 0, 2, 0, -1, 0, 28))[20] = TileLayer.frameTable[i][0];
         spr[21] = TileLayer.frameTable[i][1];
         spr[22] = (short)(TileLayer.tileWidth / 2);
         spr[23] = 0;
         spr[37] = spr[22];
         spr[39] = -1;
         spr[27] = TileLayer.frameTable[i][3];
         spr[26] = TileLayer.headerTable[TileLayer.frameTable[i][2]][4];
         spr[32] = TileLayer.headerTable[TileLayer.frameTable[i][2]][1];
         spr[33] = spr[32];
         if(TileLayer.headerTable[TileLayer.frameTable[i][2]].length > 2) {
            spr[34] = TileLayer.headerTable[TileLayer.frameTable[i][2]][2];
         }

         if(TileLayer.headerTable[TileLayer.frameTable[i][2]].length > 3) {
            spr[29] = TileLayer.headerTable[TileLayer.frameTable[i][2]][3];
         }

         spr[30] = TileLayer.frameTable[i][2];
         if(TileLayer.headerTable[TileLayer.frameTable[i][2]].length > 6) {
            spawnTable = TileLayer.headerTable[TileLayer.frameTable[i][2]][6];
         }

         if(TileLayer.headerTable[TileLayer.frameTable[i][2]].length > 7) {
            hazardTable = TileLayer.headerTable[TileLayer.frameTable[i][2]][7];
         }

         // Type 0 marks the player's start; the existing player sprite is reused.
         if(TileLayer.frameTable[i][2] == 0) {
            this.player[20] = spr[20];
            this.player[21] = spr[21];
            this.player[22] = spr[22];
            this.player[23] = spr[23];
            this.player[30] = spr[30];
            this.player[1] = (short)tx;
            this.player[2] = (short)ty;
            this.player[28] = 0;
            // The player takes the marker's behaviour, replacing the 5 set in loadLevel.
            this.player[27] = spr[27];
            spr = this.player;
         }

         // loadLevel emptied sprites, so the reused player is added again here.
         if(this.sprites.indexOf(spr) == -1) {
            this.sprites.addElement(spr);
         }

         this.addSpriteImages(spr[30]);
      }

      // offsetTable rows of kind [4] 1 are spawn points, kind 2 patrol points and kind 3 hazard
      // drop rows; all three lists are rebuilt for each level.
      this.patrolRow = null;
      this.spawnPoints = new Vector();
      this.dropPoints = new Vector();
      this.patrolPoints = new Vector();

      for(int i = 0; i < TileLayer.offsetTable.length; ++i) {
         if(TileLayer.offsetTable[i][4] == 1) {
            this.spawnPoints.addElement(TileLayer.offsetTable[i]);
         } else if(TileLayer.offsetTable[i][4] == 2) {
            this.patrolRow = TileLayer.offsetTable[i];
            this.patrolPoints.addElement(TileLayer.offsetTable[i]);
         } else if(TileLayer.offsetTable[i][4] == 3) {
            this.dropPoints.addElement(TileLayer.offsetTable[i]);
         }
      }

      this.setSpawnTable(spawnTable);
      setHazardTable(hazardTable);
      this.spawnTimer = 0;
      // Without spawn or hazard tables, the level uses a random track, 1 or 2, and the 900-tick
      // extra spawn.
      if(spawnTable == -1 && hazardTable == -1) {
         this.spawnTimer = 900;
         this.musicTrack = Utils.randomInt(2) == 0?1:2;
      } else {
         this.musicTrack = 5;
      }

      this.setMusicTrack(this.musicTrack);
      this.spriteUtil.loadBank(this.levelImages);
   }

   private void addSpriteImages(int type) {
      // levelImages collects every image id the level's sprites need; the bank is loaded once at
      // the end of spawnSprites.
      this.levelImages = this.addAnimationImages(this.levelImages, TileLayer.headerTable[type][0]);
      // Types 4, 9, 10 and 11 also need image 21.
      if(type == 4) {
         this.levelImages = this.spriteUtil.addImageId(this.levelImages, 21, true);
      } else if(type == 9) {
         this.levelImages = this.spriteUtil.addImageId(this.levelImages, 21, true);
      } else if(type == 10) {
         this.levelImages = this.spriteUtil.addImageId(this.levelImages, 21, true);
      } else if(type == 11) {
         this.levelImages = this.spriteUtil.addImageId(this.levelImages, 21, true);
      }

   }

   private void setSpawnTable(int index) {
      groupIndex = index;
      if(index == -1) {
         groupTimers = null;
      } else {
         // Each row's first delay comes from [5]. The images of the type each row can spawn are
         // added now, so they are in the bank loaded at the end of spawnSprites.
         groupTimers = new int[SPAWN_TABLE[index].length][2];

         for(int i = 0; i < SPAWN_TABLE[index].length; ++i) {
            groupTimers[i][0] = SPAWN_TABLE[index][i][5];
            this.addSpriteImages(SPAWN_TABLE[index][i][2]);
         }

      }
   }

   private static void setHazardTable(int index) {
      hazardIndex = index;
      if(index == -1) {
         hazardTimers = null;
      } else {
         // Only [0] is set, to the row's first delay [1].
         hazardTimers = new int[HAZARD_TABLE[index].length][2];

         for(int i = 0; i < HAZARD_TABLE[index].length; ++i) {
            hazardTimers[i][0] = HAZARD_TABLE[index][i][1];
         }

      }
   }

   private short[] createBanner() {
      this.banner = this.spriteUtil.createSprite(0, 0, 43, 0, 2, 0, -1, 20);
      String digits = String.valueOf(this.score);
      this.scoreDigits = new byte[digits.length()];

      // Digits are stored least significant first.
      for(int i = 0; i < this.scoreDigits.length; ++i) {
         this.scoreDigits[this.scoreDigits.length - i - 1] = (byte)(digits.charAt(i) - 48);
      }

      return this.banner;
   }

   private void initLevel() {
      this.setBusy(true, 1000);
      // These vectors must exist before loadLevel, which empties them. hazards is created after
      // the load, and spawnHazards does nothing while it is null.
      this.sprites = new Vector();
      this.overlays = new Vector();
      this.drops = new Vector();
      this.playerShots = new Vector();
      this.enemyShots = new Vector();
      this.gameInProgress = true;
      this.gameState = 0;
      this.paused = false;
      this.scrollOffset = 0;
      this.powerTimer = 0;
      this.banner = null;
      this.winSprite = null;
      this.readyDelay = 0;
      this.healthBarFrame = this.spriteUtil.createSprite(0, 0, 17, 0, 2, 0, -1, 0);
      this.healthFill = this.spriteUtil.createSprite(0, 0, 17, 1, 2, 0, -1, 0);
      this.targetBarFrame = this.spriteUtil.createSprite(0, 0, 17, 2, 2, 0, -1, 0);
      this.targetFill = this.spriteUtil.createSprite(0, 0, 17, 3, 2, 0, -1, 0);
      this.pauseSprite = this.spriteUtil.createSprite(0, 0, 40, 5, 1, 0, -1, 0);
      this.target = null;
      this.aimCursor = null;
      this.score = 0;
      this.loadLevel(this.levelIndex, true);
      this.hazards = new Vector();
      this.gameOverSprite = null;
      GameCanvas.screenState = 10;
      this.setBusy(false, 1000);
   }

   private boolean loadLevel(int level, boolean createPlayer) {
      this.sprites.removeAllElements();
      this.drops.removeAllElements();
      this.playerShots.removeAllElements();
      // A false return means the map file has no such level; updateTransition treats that as the
      // end of the game.
      if(!this.tileMap.load(this, "/res/NaZha176x208.jMef", level, 0)) {
         return false;
      } else {
         // This first bank holds the menu images, an image id read from the tile data and
         // tileMap.imageIndex[1], and it is in place while prepareFrames and redrawCache run.
         // spawnSprites later replaces it with levelImages.
         short imageId = this.spriteUtil.moduleValue(this.spriteUtil.getModule(this.tileMap.imageIndex[0], this.tileMap.tileIds[0][0][2] - 1, 0, 0), 1);
         byte[] ids = this.spriteUtil.addImageId(resources[1], imageId, true);
         byte[] allIds = this.spriteUtil.addImageId(ids, this.tileMap.imageIndex[1], true);
         this.spriteUtil.loadBank(allIds);
         this.tileMap.prepareFrames();
         this.tileMap.redrawCache();
         // Only the first level creates the player; later levels keep the same array, so health
         // and power carry over.
         if(createPlayer) {
            int type = this.chosenCharacter;
            this.player = this.spriteUtil.createSpriteWithData(0, 0, TileLayer.headerTable[type][0], 1, 2, 0, -1, 0, 28);
            this.player[30] = (short)type;
            this.player[34] = TileLayer.headerTable[type][2];
            this.player[32] = TileLayer.headerTable[type][1];
            this.player[33] = TileLayer.headerTable[type][1];
            this.player[27] = 5;
            this.player[26] = TileLayer.headerTable[type][4];
         }

         // levelImages starts from the menu resources plus the chosen character's image.
         if(this.chosenCharacter == 0) {
            this.levelImages = this.spriteUtil.addImageId(resources[1], 19, true);
         } else if(this.chosenCharacter == 1) {
            this.levelImages = this.spriteUtil.addImageId(resources[1], 16, true);
         } else if(this.chosenCharacter == 2) {
            this.levelImages = this.spriteUtil.addImageId(resources[1], 18, true);
         }

         this.spawnSprites();
         this.spriteUtil.loadBank(this.levelImages);
         return true;
      }
   }

   private void spawnGroup(short[][] table, int index) {
      // Each group uses distinct spawn points, drawing again on a repeat, and stops early once the
      // row reaches its live limit [4]. With [1] 3, [4] 4 and 2 alive, two actors are added before
      // the limit ends the group.
      if(this.spawnPoints.size() != 0) {
         int[] used = new int[table[index][1]];
         int count = 0;

         while(count < used.length) {
            if(groupTimers[index][1] >= table[index][4]) {
               return;
            }

            while(true) {
               int pick = Utils.randomInt(this.spawnPoints.size());

               for(int k = 0; k < count; ++k) {
                  if(used[k] == pick) {
                     pick = -1;
                     break;
                  }
               }

               if(pick != -1) {
                  used[count] = pick;
                  short[] point = (short[])this.spawnPoints.elementAt(pick);
                  groupTimers[index][1] += 1;
                  this.spawnEnemy(point[0], point[1], TileLayer.headerTable[table[index][2]][0], table[index][2], table[index][3], index);
                  ++count;
                  break;
               }
            }
         }

      }
   }

   private static void moveVector(Vector vector) {
      // Shots with a range [23] lose |speed| from it each tick and are removed at 0: speed -6 and
      // range 30 give four moves, 24 pixels, and removal on the fifth tick. Shots without a range
      // are removed once x leaves 0 to 176.
      if(vector != null) {
         for(int i = vector.size() - 1; i >= 0; --i) {
            short[] item;
            if((item = (short[])vector.elementAt(i))[23] != 0) {
               if((item[23] -= Math.abs(item[21])) <= 0) {
                  vector.removeElement(item);
                  continue;
               }
            } else if(item[1] > 176 || item[1] < 0) {
               vector.removeElement(item);
               continue;
            }

            item[1] = (short)(item[1] + item[21]);
         }

      }
   }

   private void updateTransition() {
      // State 2 scrolls the background from -208 up to 0 in steps of 5 (5 per tick, then 3, then
      // 0), adding each step to scrollOffset so the level slides away by 208 pixels. When a step
      // returns 0, the next level loads. State 4 then scrolls from 0 to 208 while scrollOffset
      // climbs from -208 back to 0.
      if(this.gameState == 2) {
         int moved = this.scrollBackground(0);
         this.scrollOffset += moved;
         if(moved == 0) {
            this.setBusy(true, 0);
            this.gameState = 3;
            this.sprites.removeAllElements();
            // Reaching a level beyond unlockedLevels unlocks and saves it at once, before the load
            // that may find there is no such level.
            ++this.levelIndex;
            if(this.levelIndex > this.unlockedLevels) {
               this.unlockedLevels = this.levelIndex;
               this.saveData = Utils.setInt(this.saveData, 3, this.unlockedLevels);
               Utils.saveGameProps(this.saveData);
            }

            // No further level means the game is complete: the score is saved and the ending
            // starts, and setBusy(false) is left to showEnding.
            if(!this.loadLevel(this.levelIndex, false)) {
               this.saveLevelResult(this.score);
               this.showEnding();
               return;
            }

            this.scrollOffset = -208;
            this.gameState = 4;
            this.setBusy(false, 0);
         }
      } else if(this.gameState == 4) {
         int moved = this.scrollBackground(1);
         this.scrollOffset += moved;
         if(moved == 0) {
            this.gameState = 5;
            this.scrollOffset = 0;
            this.overlays.removeAllElements();
         }
      }

   }

   private void handleKeys() {
      // Key 18 toggles pause, stopping or restarting the level music; key 17 leaves for the menu
      // with the game kept, so it can be continued.
      if(GameCanvas.wasKeyPressed(18)) {
         // Resuming rebuilds pauseSprite so its animation plays again, and clears exitRequested.
         // While paused, tickGame sets exitRequested when that animation ends.
         if(this.paused) {
            this.setMusicTrack(this.musicTrack);
            SpriteUtil.exitRequested = false;
            this.pauseSprite = this.spriteUtil.createSprite(0, 0, 40, 5, 1, 0, -1, 0);
         } else {
            this.stopMusic();
         }

         this.paused = !this.paused;
      } else if(GameCanvas.wasKeyPressed(17)) {
         this.showMainMenu(this.gameInProgress);
      }

      // Input steers the player only during unpaused normal play: held 14 walks left (action 1),
      // held 15 walks right (2), held 12 jumps (3), a press of 16 attacks (4), and otherwise the
      // player idles (0). Earlier keys win when several are down.
      if(!this.paused && this.gameState == 0) {
         if(this.player != null) {
            if(GameCanvas.keyHeld(14) != 0) {
               this.player[28] = 1;
            } else if(GameCanvas.keyHeld(15) != 0) {
               this.player[28] = 2;
            } else if(GameCanvas.keyHeld(12) != 0) {
               this.player[28] = 3;
            } else if(GameCanvas.wasKeyPressed(16)) {
               this.player[28] = 4;
            } else {
               this.player[28] = 0;
            }
         }
      }

   }

   private boolean isTileFree(int col, int row) {
      // Values 1, 3 and 4 on map layer 1 block movement; every other value counts as free.
      byte tile = this.tileMap.tileAt(1, col, row);
      return tile != 1 && tile != 3 && tile != 4;
   }

   // Moves a sprite by a pixel delta, keeping tile column/row [20..21] and the in-tile offset [22..23] in step.
   private void moveSprite(short[] sprite, int[] delta, boolean stopOnGround) {
      int col = sprite[20];
      int row = sprite[21];
      int offX = sprite[22] + delta[0];
      int offY = sprite[23] + delta[1];
      int movedY = 0;

      // Moving down crosses rows one at a time. When stopOnGround is set, the actor is at or past
      // its target row [24] and the tile below is solid, it lands on the row boundary and [24] is
      // cleared. With 16-pixel tiles and offset 0, falling 8 over a free tile gives row + 1 and
      // offset -8, a net move of 8 pixels.
      while(offY > 0) {
         if(sprite[24] <= row && stopOnGround && !this.isTileFree(col, row + 1)) {
            offY = 0;
            sprite[24] = 0;
            break;
         }

         offY -= TileLayer.tileHeight;
         ++row;
         movedY += TileLayer.tileHeight;
      }

      // Afterwards the vertical offset lies between -(tileHeight - 1) and 0, measured up from the
      // bottom of the row.
      while(offY <= -TileLayer.tileHeight) {
         offY += TileLayer.tileHeight;
         --row;
         movedY -= TileLayer.tileHeight;
      }

      int stepY = movedY + (offY - sprite[23]);
      sprite[2] += stepY;
      int movedX = 0;

      // The horizontal offset stays in 0 to tileWidth - 1, and columns wrap around the map;
      // crossing the right edge moves [1] back by the map's pixel width. With 16-pixel tiles,
      // offset 14 plus 5 gives column + 1, offset 3 and a step of 5.
      while(offX >= TileLayer.tileWidth) {
         offX -= TileLayer.tileWidth;
         ++col;
         movedX += TileLayer.tileWidth;
         if(col >= this.tileMap.mapWidth) {
            col = 0;
            movedX -= this.tileMap.mapWidth * TileLayer.tileWidth;
         }
      }

      while(offX < 0) {
         offX += TileLayer.tileWidth;
         --col;
         movedX -= TileLayer.tileWidth;
         if(col < 0) {
            col = this.tileMap.mapWidth - 1;
            movedX += this.tileMap.mapWidth * TileLayer.tileWidth;
         }
      }

      int stepX = movedX + (offX - sprite[22]);
      sprite[1] += stepX;
      sprite[20] = (short)col;
      sprite[21] = (short)row;
      sprite[22] = (short)offX;
      sprite[23] = (short)offY;
   }

   private void drawFrame(Graphics g) {
      // Outside normal play the transition background and particles are drawn first, under the
      // map.
      if(this.gameState != 0) {
         this.drawBackground(g);
         this.drawParticles(g);
      }

      g.setClip(0, 0, 176, 208);
      this.tileMap.paintCache(g, 0, 0 + this.scrollOffset);

      for(int i = this.drops.size() - 1; i >= 0; --i) {
         short[] item = (short[])this.drops.elementAt(i);
         // A drop blinks during its last 20 ticks: on odd counts it gets a null Graphics instead
         // of g.
         this.spriteUtil.drawSpriteAt(item[25] < 20 && (item[25] & 1) != 0?null:g, item, 0, this.scrollOffset);
      }

      for(int i = 0; i < this.sprites.size(); ++i) {
         short[] item = (short[])this.sprites.elementAt(i);
         if(this.gameState == 0 || item != this.player) {
            // Actors blink the same way while [35] is odd. Outside state 0 the player is left out
            // here and drawn with the cursor below.
            this.spriteUtil.drawSpriteAt((item[35] & 1) == 0?g:null, item, 0, this.scrollOffset);
         }
      }

      for(int i = this.playerShots.size() - 1; i >= 0; --i) {
         short[] item = (short[])this.playerShots.elementAt(i);
         this.spriteUtil.drawSpriteAt(g, item, 0, this.scrollOffset);
      }

      if(this.hazards != null) {
         for(int i = this.hazards.size() - 1; i >= 0; --i) {
            this.spriteUtil.drawSpriteAt(g, (short[])this.hazards.elementAt(i), 0, this.scrollOffset);
         }
      }

      // Overlays and enemy shots are drawn with drawSprite, so scrollOffset does not shift them.
      if(this.overlays != null) {
         for(int i = 0; i < this.overlays.size(); ++i) {
            short[] item = (short[])this.overlays.elementAt(i);
            this.spriteUtil.drawSprite(g, item);
         }
      }

      if(this.enemyShots != null) {
         for(int i = 0; i < this.enemyShots.size(); ++i) {
            short[] item = (short[])this.enemyShots.elementAt(i);
            this.spriteUtil.drawSprite(g, item);
         }
      }

      this.spriteUtil.drawSpriteAt(g, this.healthBarFrame, 0, this.scrollOffset);
      if(this.target != null) {
         this.spriteUtil.drawSpriteAt(g, this.targetBarFrame, 0, this.scrollOffset);
      }

      if(this.aimCursor != null) {
         this.spriteUtil.drawSprite(g, this.aimCursor);
         // During state 1 the player is drawn at its own position while the cursor flies to it; in
         // later states it is drawn at the cursor's position.
         if(this.gameState != 1) {
            this.spriteUtil.drawSpriteAt(g, this.player, this.aimCursor[1] - this.player[1], this.aimCursor[2] - this.player[2]);
         } else {
            this.spriteUtil.drawSprite(g, this.player);
         }
      }

      if(this.gameOverSprite != null) {
         this.spriteUtil.drawSprite(g, this.gameOverSprite);
      }

      if(this.winSprite != null) {
         this.spriteUtil.drawSprite(g, this.winSprite);
      }

      if(this.banner != null) {
         this.spriteUtil.drawSprite(g, this.banner);
      }

      if(this.paused) {
         this.spriteUtil.drawSprite(g, this.pauseSprite);
      }

   }

   public final int getBackgroundColor() {
      return 16777215;
   }

   // Scrolls the transition background and its falling particles; returns how far it moved.
   private int scrollBackground(int mode) {
      int before = this.scrollY;
      // Particles spawn only in mode 0, one every 10 ticks at a random x with an action from 1 to
      // lastAction(31). Each falls 5 pixels per tick and is dropped once it passes y 208.
      if(mode == 0 && --this.spawnCounter <= 0) {
         int x = Utils.randomInt(176);
         int kind = Utils.randomInt(this.spriteUtil.lastAction(31));
         short[] particle = this.spriteUtil.createSprite(x, 0, 31, 1 + kind, 2, 0, -1, 0);
         this.particles.addElement(particle);
         this.spawnCounter = 10;
      }

      for(int i = this.particles.size() - 1; i >= 0; --i) {
         short[] particle;
         if((particle = (short[])this.particles.elementAt(i))[2] > 208) {
            this.particles.removeElement(particle);
         } else {
            particle[2] = (short)(particle[2] + 5);
         }
      }

      // Mode 0 brings scrollY up to 0 and mode 1 on to 208, both in steps of 5. The return value
      // falls to 0 once the limit is hit, which is what updateTransition and tickEnding wait for.
      if(mode == 0) {
         this.scrollY += 5;
         if(this.scrollY > 0) {
            this.scrollY = 0;
         }
      } else if(mode == 1) {
         this.scrollY += 5;
         if(this.scrollY > 208) {
            this.scrollY = 208;
         }
      }

      return this.scrollY - before;
   }

   private void drawParticles(Graphics g) {
      if(this.particles != null) {
         for(int i = 0; i < this.particles.size(); ++i) {
            short[] particle = (short[])this.particles.elementAt(i);
            this.spriteUtil.drawSprite(g, particle);
         }

      }
   }

   private void drawBackground(Graphics g) {
      if(this.bgSprite != null) {
         this.spriteUtil.drawSpriteAt(g, this.bgSprite, 0, this.scrollY);
      }
   }

   private void initScroll() {
      this.particles = new Vector();
      this.bgSprite = this.spriteUtil.createSprite(0, 0, 31, 0, 2, 0, -1, 0);
      // Starting at -208 gives mode 0 a full screen height to scroll before it reaches 0.
      this.scrollY = -208;
   }
}
