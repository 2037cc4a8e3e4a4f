/*
 * Loads a tile map from a resource stream and draws it through an off-screen cache image. load
 * reads a shared header block once and skips it on later calls. It then seeks to one map inside
 * one group and fills the per-layer tile grids and the static frame and offset tables.
 * prepareFrames turns each layer's frame count and column count into pixel offsets within its tile
 * sheet, redrawCache fills the cache, and paintCache copies the cache to the screen. configure
 * comes first, because load reads tileWidth and spareLayers, and load must succeed before
 * prepareFrames or redrawCache.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer
{
  private SpriteUtil spriteUtil;
  Graphics drawGraphics;
  /**
   * Indexed as [layer][row][col] and filled row by row in load. Entries from layerCount up to
   * layerCount + spareLayers stay null here.
   */
  public byte[][][] tileIds;
  /**
   * tileAt only reads layers of type 0 or 1, and buildFrameOffsets only builds frames for type 1.
   */
  private byte[] layerTypes;
  public int layerCount;
  public int mapWidth;
  public int mapHeight;
  public int spareLayers;
  public int groupCount;
  private boolean loaded = false;
  /**
   * Once set, later load calls skip the header block instead of reading it again.
   */
  boolean initialized = false;
  /**
   * These tables are shared by every instance. frameTable and offsetTable are replaced on each
   * load, but headerTable is read only on the first one.
   */
  public static short[][] headerTable;
  public static short[][] frameTable;
  public static short[][] offsetTable;
  public static int tileWidth;
  public static int tileHeight;
  /**
   * Per layer, the index into spriteUtil.images of the sheet that drawTile uses.
   */
  public int[] imageIndex;
  private int[] frameCounts;
  public int viewWidth;
  public int viewHeight;
  public int pixelWidth;
  private Image cacheImage;
  private int cacheCols;
  private int cacheRows;
  /**
   * scrollCol and scrollRow mark the cache column and row that appear at the view's left and top
   * edges. offsetX and offsetY give the pixel shift within that tile, and paintCache chooses its
   * formula by their signs.
   */
  private int scrollCol;
  private int scrollRow;
  /**
   * The map column and row that redrawCache places in the cache's top-left tile.
   */
  public int viewX;
  public int viewY;
  private int offsetX;
  private int offsetY;
  private int[][][] frameOffsets;
  private static int[] frameColumns;
  
  public TileLayer(GameScreen screen, SpriteUtil spriteUtil)
  {
    this.spriteUtil = spriteUtil;
  }
  
  /**
   * The fixed 16-pixel tile size set here is used by load, createCache and buildFrameOffsets.
   */
  public final void configure(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt7)
  {
    this.viewX = paramInt1;
    this.viewY = paramInt2;
    this.viewWidth = paramInt5;
    this.viewHeight = paramInt6;
    this.frameCounts = paramArrayOfInt1;
    frameColumns = paramArrayOfInt2;
    this.spareLayers = paramInt7;
    tileWidth = 16;
    tileHeight = 16;
  }
  
  /**
   * The cache adds one tile beyond what the view needs. For a 176x208 view: 175/16 + 2 = 12
   * columns and 207/16 + 2 = 14 rows, which gives a 192x224 image.
   */
  private void createCache()
  {
    this.cacheCols = ((this.viewWidth - 1) / tileWidth + 2);
    this.cacheRows = ((this.viewHeight - 1) / tileHeight + 2);
    this.cacheImage = null;
    this.cacheImage = Image.createImage(this.cacheCols * tileWidth, this.cacheRows * tileHeight);
    this.drawGraphics = this.cacheImage.getGraphics();
  }
  
  /**
   * Format: a short row count, then for each row a byte length followed by that many shorts. A row
   * therefore holds at most 127 entries, and a negative length byte throws
   * NegativeArraySizeException.
   */
  public static short[][] readCompactShortMatrix(DataInputStream paramDataInputStream)
    throws Exception
  {
    short s1 = paramDataInputStream.readShort();
    short[][] localObject = new short[s1][];
    for (int i = 0; i < s1; i++)
    {
      byte b = paramDataInputStream.readByte();
      localObject[i] = new short[b];
      for (int j = 0; j < b; j++) {
        localObject[i][j] = paramDataInputStream.readShort();
      }
    }
    return localObject;
  }
  
  /**
   * Same as readCompactShortMatrix except each row length is a short, so rows can be longer.
   */
  private static short[][] readWideShortMatrix(DataInputStream paramDataInputStream)
    throws Exception
  {
    short s1 = paramDataInputStream.readShort();
    short[][] localObject = new short[s1][];
    for (int i = 0; i < s1; i++)
    {
      short s2 = paramDataInputStream.readShort();
      localObject[i] = new short[s2];
      for (int j = 0; j < s2; j++) {
        localObject[i][j] = paramDataInputStream.readShort();
      }
    }
    return localObject;
  }
  
  /**
   * Format: a short row count, then for each row a byte length followed by that many bytes.
   */
  private static byte[][] readByteMatrix(DataInputStream paramDataInputStream)
    throws Exception
  {
    short s1 = paramDataInputStream.readShort();
    byte[][] localObject = new byte[s1][];
    for (int i = 0; i < s1; i++)
    {
      byte b = paramDataInputStream.readByte();
      localObject[i] = new byte[b];
      for (int j = 0; j < b; j++) {
        localObject[i][j] = paramDataInputStream.readByte();
      }
    }
    return localObject;
  }
  
  /**
   * Format: a short count followed by that many modified-UTF-8 strings.
   */
  public static String[] readStringArray(DataInputStream paramDataInputStream)
    throws Exception
  {
    short s1 = paramDataInputStream.readShort();
    String[] arrayOfString = new String[s1];
    for (int i = 0; i < s1; i++) {
      arrayOfString[i] = paramDataInputStream.readUTF();
    }
    return arrayOfString;
  }
  
  /**
   * Returns -127 as a sentinel when the coordinates fall outside the map or the layer is not of
   * type 0 or 1. drawTile skips that value as well as 0.
   */
  public final byte tileAt(int layer, int col, int row)
  {
    if ((layer >= this.layerCount) || (col >= this.mapWidth) || (row >= this.mapHeight) || (col <= -1) || (row <= -1)) {
      return -127;
    }
    if ((this.layerTypes[layer] != 0) && (this.layerTypes[layer] != 1)) {
      return -127;
    }
    return this.tileIds[layer][row][col];
  }
  
  /**
   * Frames are laid out left to right, then down, in a sheet that is frameColumns[i] frames wide.
   * With 8 columns, frame 10 sits at (16*2, 16*1) = (32, 16). Any exception, such as frameCounts
   * being shorter than layerCount, is printed and turned into a false result.
   */
  private boolean buildFrameOffsets()
  {
    try
    {
      this.frameOffsets = new int[this.layerCount][][];
      // Layer 0 always gets its array, even when its type is not 1.
      this.frameOffsets[0] = new int[this.frameCounts[0]][2];
      for (int i = 0; i < this.layerCount; i++) {
        if (this.layerTypes[i] == 1)
        {
          this.frameOffsets[i] = new int[this.frameCounts[i]][2];
          for (int j = 0; j < this.frameCounts[i]; j++)
          {
            this.frameOffsets[i][j][0] = (tileWidth * (j % frameColumns[i]));
            this.frameOffsets[i][j][1] = (tileHeight * (j / frameColumns[i]));
          }
        }
      }
      return true;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return false;
  }
  
  public final boolean prepareFrames()
  {
    return buildFrameOffsets();
  }
  
  public final boolean load(GameScreen paramGameScreen, String paramString, int paramInt1, int paramInt2)
  {
    this.loaded = false;
    InputStream localInputStream = getClass().getResourceAsStream(paramString);
    DataInputStream localDataInputStream = new DataInputStream(localInputStream);
    try
    {
      // The byte length of the shared header block; on later loads the stream skips exactly this
      // many bytes.
      int j = localDataInputStream.readInt();
      if (!this.initialized)
      {
        headerTable = null;
        headerTable = readCompactShortMatrix(localDataInputStream);
        localDataInputStream.readByte();
        // The stream is passed to GameScreen.loadData, and whatever that consumes must match the
        // file layout before the byte matrix that is read and discarded next.
        paramGameScreen.loadData(localDataInputStream);
        readByteMatrix(localDataInputStream);
        this.initialized = true;
      }
      else
      {
        // On a missing resource, getResourceAsStream gives null and this read throws. The catch
        // below handles it, and load returns false.
        localDataInputStream.skip(j);
      }
      this.tileIds = null;
      this.layerTypes = null;
      this.imageIndex = null;
      // The previous map's data is dropped before System.gc() so the old and new grids are not
      // held in memory together.
      frameTable = (offsetTable = null);
      System.gc();
      this.groupCount = localDataInputStream.readByte();
      if (paramInt1 < this.groupCount)
      {
        localDataInputStream.readShort();
        localDataInputStream.readShort();
        // the size read for the requested group is skipped over
        int m;
        // Reads paramInt1 + 1 ints, so m ends up as the value at the requested index. The skip
        // then starts right after that int, not at the end of the table.
        do {
          m = localDataInputStream.readInt();
        } while (--paramInt1 >= 0);
        if (m > 0) {
          localDataInputStream.skip(m);
        }
        // Maps within the chosen group are located with the same index-then-skip pattern, using
        // paramInt2.
        if (paramInt2 <= localDataInputStream.readByte())
        {
          int i1;
          do {
            i1 = localDataInputStream.readInt();
          } while (--paramInt2 >= 0);
          if (i1 > 0) {
            localDataInputStream.skip(i1);
          }
          localDataInputStream.readByte();
          localDataInputStream.readByte();
          this.layerCount = localDataInputStream.readByte();
          this.mapWidth = localDataInputStream.readShort();
          this.mapHeight = localDataInputStream.readShort();
          // The map width in pixels, using the tileWidth set by configure.
          this.pixelWidth = (this.mapWidth * tileWidth);
          this.tileIds = new byte[this.layerCount + this.spareLayers][][];
          this.layerTypes = new byte[this.layerCount];
          this.imageIndex = new int[this.layerCount];
          for (int i4 = 0; i4 < this.layerCount; i4++)
          {
            this.layerTypes[i4] = localDataInputStream.readByte();
            this.imageIndex[i4] = localDataInputStream.readByte();
            // Each layer stores its own width and height, read as i5 columns by i6 rows.
            int i5 = localDataInputStream.readShort();
            int i6 = localDataInputStream.readShort();
            this.tileIds[i4] = new byte[i6][];
            for (int i7 = 0; i7 < i6; i7++)
            {
              this.tileIds[i4][i7] = new byte[i5];
              for (int i8 = 0; i8 < i5; i8++) {
                this.tileIds[i4][i7][i8] = localDataInputStream.readByte();
              }
            }
          }
          frameTable = readWideShortMatrix(localDataInputStream);
          offsetTable = readCompactShortMatrix(localDataInputStream);
          // loaded becomes true only when every read above succeeds; a group or map index out of
          // range leaves it false.
          this.loaded = true;
        }
      }
    }
    catch (Exception localException)
    {
      System.out.println(localException.toString());
    }
    finally
    {
      try
      {
        localDataInputStream.close();
      }
      catch (Exception localException2)
      {
        System.out.println(localException2.toString());
      }
    }
    System.gc();
    return this.loaded;
  }
  
  /**
   * Draws a grid of paramInt5 columns by paramInt6 rows of map tiles, starting at map cell
   * (paramInt3, paramInt4), with the top-left tile at pixel (paramInt1, paramInt2).
   */
  private void drawTiles(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    if ((paramInt5 == 0) || (paramInt6 == 0)) {
      return;
    }
    for (int i = 0; i < paramInt6; i++) {
      for (int j = 0; j < paramInt5; j++) {
        drawTile(paramGraphics, paramInt3 + j, paramInt4 + i, paramInt1 + j * tileWidth, paramInt2 + i * tileHeight);
      }
    }
  }
  
  /**
   * Layers are drawn in index order, so higher layers cover lower ones. Tile ids are 1-based,
   * hence the decrement. The clip shows only one frame of the sheet, which is shifted so that
   * frame lands at (x, y). Anchor 20 is TOP|LEFT.
   */
  private void drawTile(Graphics g, int col, int row, int x, int y)
  {
    for (int i = 0; i < this.layerCount; i++)
    {
      int j;
      if (((j = tileAt(i, col, row)) != 0) && (j != -127))
      {
        j--;
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(this.spriteUtil.images[this.imageIndex[i]], x - this.frameOffsets[i][j][0], y - this.frameOffsets[i][j][1], 20);
      }
    }
  }
  
  public final void redrawCache()
  {
    this.scrollCol = (this.scrollRow = 0);
    this.offsetX = (this.offsetY = 0);
    if (this.cacheImage == null) {
      createCache();
    }
    if (this.drawGraphics != null)
    {
      // Layer 0's sheet is first drawn through spriteUtil using a frame taken from the tile id at
      // row 0, column 2, minus one, following the same 1-based convention.
      this.spriteUtil.drawAnimation(this.drawGraphics, null, 0, 208, this.imageIndex[0], this.tileIds[0][0][2] - 1, 0);
      // Only cacheCols - 1 by cacheRows - 1 tiles are drawn, leaving the cache's last column and
      // row unfilled here.
      drawTiles(this.drawGraphics, 0, 0, this.viewX, this.viewY, this.cacheCols - 1, this.cacheRows - 1);
    }
  }
  
  /**
   * The cache works as a wrap-around buffer: four copies are placed so that cache column scrollCol
   * appears at the left edge and the columns before it follow after the last one. With scrollCol
   * 3, cacheCols 12 and offsetX 5, the copies start at x - 53 and at x + 139. When both offsets
   * are zero, the first branch is used.
   */
  public final void paintCache(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    paramGraphics.setClip(paramInt1, paramInt2, this.viewWidth + 1, this.viewHeight + 1);
    if ((this.offsetX >= 0) && (this.offsetY >= 0))
    {
      paramGraphics.drawImage(this.cacheImage, paramInt1 - this.scrollCol * tileWidth - this.offsetX, paramInt2 - this.scrollRow * tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 + (this.cacheCols - this.scrollCol) * tileWidth - this.offsetX, paramInt2 - this.scrollRow * tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 - this.scrollCol * tileWidth - this.offsetX, paramInt2 + (this.cacheRows - this.scrollRow) * tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 + (this.cacheCols - this.scrollCol) * tileWidth - this.offsetX, paramInt2 + (this.cacheRows - this.scrollRow) * tileHeight - this.offsetY, 20);
    }
    else if ((this.offsetX <= 0) && (this.offsetY >= 0))
    {
      paramGraphics.drawImage(this.cacheImage, paramInt1 - this.scrollCol * tileWidth - tileWidth - this.offsetX, paramInt2 - this.scrollRow * tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 + (this.cacheCols - this.scrollCol) * tileWidth - tileWidth - this.offsetX, paramInt2 - this.scrollRow * tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 - this.scrollCol * tileWidth - tileWidth - this.offsetX, paramInt2 + (this.cacheRows - this.scrollRow) * tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 + (this.cacheCols - this.scrollCol) * tileWidth - tileWidth - this.offsetX, paramInt2 + (this.cacheRows - this.scrollRow) * tileHeight - this.offsetY, 20);
    }
    else if ((this.offsetX >= 0) && (this.offsetY <= 0))
    {
      paramGraphics.drawImage(this.cacheImage, paramInt1 - this.scrollCol * tileWidth - this.offsetX, paramInt2 - this.scrollRow * tileHeight - tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 + (this.cacheCols - this.scrollCol) * tileWidth - this.offsetX, paramInt2 - this.scrollRow * tileHeight - tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 - this.scrollCol * tileWidth - this.offsetX, paramInt2 + (this.cacheRows - this.scrollRow) * tileHeight - tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 + (this.cacheCols - this.scrollCol) * tileWidth - this.offsetX, paramInt2 + (this.cacheRows - this.scrollRow) * tileHeight - tileHeight - this.offsetY, 20);
    }
    else if ((this.offsetX <= 0) && (this.offsetY <= 0))
    {
      paramGraphics.drawImage(this.cacheImage, paramInt1 - this.scrollCol * tileWidth - tileWidth - this.offsetX, paramInt2 - this.scrollRow * tileHeight - tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 + (this.cacheCols - this.scrollCol) * tileWidth - tileWidth - this.offsetX, paramInt2 - this.scrollRow * tileHeight - tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 - this.scrollCol * tileWidth - tileWidth - this.offsetX, paramInt2 + (this.cacheRows - this.scrollRow) * tileHeight - tileHeight - this.offsetY, 20);
      paramGraphics.drawImage(this.cacheImage, paramInt1 + (this.cacheCols - this.scrollCol) * tileWidth - tileWidth - this.offsetX, paramInt2 + (this.cacheRows - this.scrollRow) * tileHeight - tileHeight - this.offsetY, 20);
    }
  }
}
