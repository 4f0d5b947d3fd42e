/*
 * Loads the game's packed resources and a few saved integers for a MIDP canvas. Resource data
 * lives in numbered .dat files, each holding 51200 bytes of one continuous address space.
 * loadChunkIndex reads the chunk offset table from file 0 and the section offsets of file 8.
 * loadTables, loadChunk and loadImages all depend on those tables, so loadChunkIndex must run
 * first, with resourcePrefix already set. loadMapResources picks the current level's arrays out of
 * three .bin files by gameVars[77], and the RecordStore helpers save and read single integers as
 * decimal text.
 */
package com.velsalor.qq.game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Listener;

final class MenuScreen extends Canvas
  implements Listener, Runnable
{
  int screenWidth = 176;
  int screenHeight = 208;
  /**
   * When true, loadImages builds each image from its own PNG resource through createPngImage
   * instead of decoding the chunk bytes; the bytes are still read.
   */
  boolean paused = false;
  static Font largeFont;
  static int selectedIndex;
  static int frameCount2;
  static int cameraY;
  /**
   * setMessages stores its two strings here, with an empty string replaced by a single space.
   */
  static String[] messages = { "", "" };
  /**
   * Numbered shared state: slot 77 selects the level for loadMapResources, slot 141 bounds how
   * many bonusData entries it fills, and slots 3 and 61 are read or written when loadImages fails.
   */
  static int[] gameVars = new int[144];

  static int[] actorTimer2 = new int[94];
  static int[] charIndex = new int[94];
  static int[] actorTargetId = new int[94];
  static int[] actorSkill = new int[94];
  static int[] actorPhase2 = new int[94];
  static int[] actorDrop = new int[94];
  static int[] actorSound = new int[94];

  static int[] charSrcW = new int[94];
  static int[] charSrcH = new int[94];

  /**
   * Decoded images indexed by chunk id; loadImages fills empty slots and clears every requested
   * slot when a load fails.
   */
  static Image[] imageCache = new Image[861];
  /**
   * Holds twelve entries, so on level 5 a gameVars[141] above 12 throws inside loadMapResources
   * and its catch leaves currentLevel unchanged.
   */
  static short[] bonusData = new short[12];
  /**
   * Stays -1 until loadMapResources finishes without an exception, then holds the level it loaded.
   */
  static int currentLevel = -1;
  static short[] idTable = new short[64];

  static short[][] animFramesA;
  static short[][] animTable;
  static short[][] animFramesC;
  static short[][] animFramesD;
  static short[][] animFramesE;
  static short[][] animFramesF;
  static short[][] animFramesG;
  static short[][] animFramesH;
  static short[] animIndexA;
  static short[] animIndexB;
  static short[] animIndexC;
  static short[] mapEvents = null;
  static short[] blockList = null;
  static short[] currentTiles = null;
  /**
   * loadTables fills slots 1 to 4 and leaves slot 0 as it was.
   */
  static short[][][] layerTables = new short[5][][];
  /**
   * loadTables sizes this 93 rows larger than the stored row count and fills only rows 93 onward,
   * leaving rows 0 to 92 null.
   */
  static short[][] extraTables;
  /**
   * Loaders append a file number and ".dat" to this, so file 3 is opened as prefix + "3.dat".
   */
  static String resourcePrefix;
  /**
   * Absolute byte positions across the concatenated .dat files plus one trailing entry, so chunk i
   * spans chunkOffsets[i] up to chunkOffsets[i + 1].
   */
  static int[] chunkOffsets;
  /**
   * Index in chunkOffsets where the second group of offsets read by loadChunkIndex begins.
   */
  static int chunkSplit;
  /**
   * Section positions counted from the start of file 8; loadTables reads the section between
   * entries 2 and 3.
   */
  static int[] dataOffsets;
  /**
   * Set to 12 by a failed loadImages unless gameVars[3] is 25, 2, 35 or 10.
   */
  static int abortCode;
  /**
   * Set to 1 when loadTables or loadChunkIndex throws.
   */
  static int errorCode;
  static int actionCode = 0;

  /**
   * Parses one section of file 8 into the static short tables. Any exception, including a missing
   * file or an index past the buffer, sets errorCode to 1 and keeps whatever tables were already
   * built.
   */
  public void loadTables()
  {
    int i = 0;
    byte[] arrayOfByte1 = (byte[])null;
    int j = 0;
    int[] arrayOfInt = (int[])null;
    try
    {
      // getResourceAsStream returns null for a missing file, so the following read throws and
      // control lands in the catch.
      InputStream localInputStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(8).append(".dat").toString());
      // Reading dataOffsets[2] bytes into a throwaway buffer moves the stream to the start of the
      // wanted section.
      byte[] arrayOfByte2 = new byte[dataOffsets[2]];
      localInputStream.read(arrayOfByte2);
      arrayOfByte2 = (byte[])null;
      arrayOfByte2 = (byte[])null;
      // The section length is the gap between offsets 2 and 3; offsets 1000 and 4000 give a
      // 3000-byte section.
      arrayOfByte2 = new byte[dataOffsets[3] - dataOffsets[2]];
      localInputStream.read(arrayOfByte2);//读取
      localInputStream.close();//关闭流
      j = 0;
      arrayOfInt = new int[arrayOfByte2.length];
      i = 0;
      // Java bytes are signed, so each is lifted to 0..255 before being combined; byte -1 becomes
      // 255.
      while (i < arrayOfByte2.length)
      {
        int k = arrayOfByte2[i];
        if (k < 0)
          k += 256;
        arrayOfInt[i] = k;
        i++;
      }
      arrayOfByte2 = (byte[])null;

      // Each table is a big-endian 16-bit row count, then for each row a 16-bit length and that
      // many 16-bit values, all consumed through j; bytes 0x01 0x2C give 300. Nothing marks where
      // a table ends, so the tables must be read in exactly this order.
      layerTables[1] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < layerTables[1].length)
      {
        layerTables[1][i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int m = 0;
        while (m < layerTables[1][i].length)
        {
          // The cast to short turns stored values of 32768 and up negative, so 0xFF 0xFF becomes
          // -1.
          layerTables[1][i][m] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          m++;
        }
        i++;
      }

      layerTables[2] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < layerTables[2].length)
      {
        layerTables[2][i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int n = 0;
        while (n < layerTables[2][i].length)
        {
          layerTables[2][i][n] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          n++;
        }
        i++;
      }

      layerTables[3] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < layerTables[3].length)
      {
        layerTables[3][i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i1 = 0;
        while (i1 < layerTables[3][i].length)
        {
          layerTables[3][i][i1] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i1++;
        }
        i++;
      }

      layerTables[4] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < layerTables[4].length)
      {
        layerTables[4][i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i2 = 0;
        while (i2 < layerTables[4][i].length)
        {
          layerTables[4][i][i2] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i2++;
        }
        i++;
      }

      // The animation tables follow layerTables[4] directly in the same stream and use the same
      // row layout.
      animFramesA = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < animFramesA.length)
      {
        animFramesA[i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i3 = 0;
        while (i3 < animFramesA[i].length)
        {
          animFramesA[i][i3] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i3++;
        }
        i++;
      }

      animTable = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < animTable.length)
      {
        animTable[i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i4 = 0;
        while (i4 < animTable[i].length)
        {
          animTable[i][i4] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i4++;
        }
        i++;
      }

      animFramesC = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < animFramesC.length)
      {
        animFramesC[i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i5 = 0;
        while (i5 < animFramesC[i].length)
        {
          animFramesC[i][i5] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i5++;
        }
        i++;
      }

      animFramesD = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < animFramesD.length)
      {
        animFramesD[i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i6 = 0;
        while (i6 < animFramesD[i].length)
        {
          animFramesD[i][i6] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i6++;
        }
        i++;
      }

      animFramesE = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < animFramesE.length)
      {
        animFramesE[i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i7 = 0;
        while (i7 < animFramesE[i].length)
        {
          animFramesE[i][i7] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i7++;
        }
        i++;
      }

      animFramesF = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < animFramesF.length)
      {
        animFramesF[i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i8 = 0;
        while (i8 < animFramesF[i].length)
        {
          animFramesF[i][i8] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i8++;
        }
        i++;
      }

      animFramesG = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < animFramesG.length)
      {
        animFramesG[i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i9 = 0;
        while (i9 < animFramesG[i].length)
        {
          animFramesG[i][i9] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i9++;
        }
        i++;
      }

      animFramesH = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]][];
      i = 0;
      while (i < animFramesH.length)
      {
        animFramesH[i] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i10 = 0;
        while (i10 < animFramesH[i].length)
        {
          animFramesH[i][i10] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i10++;
        }
        i++;
      }

      // These three are flat lists: a 16-bit count followed by that many values, with no per-row
      // lengths.
      animIndexA = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
      i = 0;
      while (i < animIndexA.length)
      {
        animIndexA[i] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
        i++;
      }

      animIndexB = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
      i = 0;
      while (i < animIndexB.length)
      {
        animIndexB[i] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
        i++;
      }

      animIndexC = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
      i = 0;
      while (i < animIndexC.length)
      {
        animIndexC[i] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
        i++;
      }

      // The stored count is offset by 93: a count of 5 gives length 98, with rows written at 93 to
      // 97.
      extraTables = new short[93 + ((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)])][];
      i = 0;
      while (i < extraTables.length - 93)
      {
        extraTables[(93 + i)] = new short[(arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]];
        int i11 = 0;
        while (i11 < extraTables[(93 + i)].length)
        {
          extraTables[(93 + i)][i11] = (short)((arrayOfInt[(j++)] << 8) + arrayOfInt[(j++)]);
          i11++;
        }
        i++;
      }
      arrayOfInt = (int[])null;
    }
    catch (Exception localException)
    {
      errorCode = 1;
    }
  }

  /**
   * Loads the level given by gameVars[77] from three files sharing one layout: a 16-bit level
   * count, then for each level a 16-bit word count and that many 16-bit words. If the level number
   * is not below the count, the matching array stays null.
   */
  public void loadMapResources()
  {
    byte[] arrayOfByte = (byte[])null;
    String str = null;
    try
    {
      // Cleared first so a failed or absent entry never leaves the previous level's data in place.
      mapEvents = null;
      blockList = null;
      currentTiles = null;

      InputStream localInputStream = getClass().getResourceAsStream("/map_evt.bin");
      int i = (localInputStream.read() << 8) + localInputStream.read();

      int j = 0;
      while (j < i)
      {
        // Only the entry at the level's position is kept; the others are read and dropped two
        // bytes per word to keep the stream aligned.
        if (j == gameVars[77])
        {
          mapEvents = new short[(localInputStream.read() << 8) + localInputStream.read()];
          int k = 0;
          while (k < mapEvents.length)
          {
            mapEvents[k] = (short)((localInputStream.read() << 8) + localInputStream.read());
            k++;
          }
        }
        else
        {
          int m = (localInputStream.read() << 8) + localInputStream.read();
          int n = 0;
          while (n < m)
          {
            localInputStream.read();
            localInputStream.read();
            n++;
          }
        }
        j++;
      }
      localInputStream.close();
      str = null;

      InputStream localInputStream2 = getClass().getResourceAsStream("/map_hit.bin");
      int i3 = (localInputStream2.read() << 8) + localInputStream2.read();

      int i4 = 0;
      while (i4 < i3)
      {
        if (i4 == gameVars[77])
        {
          blockList = new short[(localInputStream2.read() << 8) + localInputStream2.read()];
          int i5 = 0;
          while (i5 < blockList.length)
          {
            blockList[i5] = (short)((localInputStream2.read() << 8) + localInputStream2.read());
            i5++;
          }
        }
        else
        {
          int i6 = (localInputStream2.read() << 8) + localInputStream2.read();
          int i7 = 0;
          while (i7 < i6)
          {
            localInputStream2.read();
            localInputStream2.read();
            i7++;
          }
        }
        i4++;
      }
      localInputStream2.close();
      str = null;

      // Tile data goes into currentTiles; some levels then get fixed per-index corrections.
      InputStream localInputStream3 = getClass().getResourceAsStream("/map_skle.bin");
      int i8 = (localInputStream3.read() << 8) + localInputStream3.read();

      int i9 = 0;
      while (i9 < i8)
      {
        int i10;
        if (i9 != gameVars[77])
        {
          i10 = (localInputStream3.read() << 8) + localInputStream3.read();
          int i11 = 0;
          while (i11 < i10)
          {
            localInputStream3.read();
            localInputStream3.read();
            i11++;
          }
        }
        else
        {
          if (i9 != 5)
          {
            currentTiles = new short[(localInputStream3.read() << 8) + localInputStream3.read()];
            i10 = 0;
            while (i10 < currentTiles.length)
            {
              currentTiles[i10] = (short)((localInputStream3.read() << 8) + localInputStream3.read());
              i10++;
            }
          }
          else
          {
            // level 5 stores a mirrored copy of its tiles in the second half
            currentTiles = new short[((localInputStream3.read() << 8) + localInputStream3.read()) * 2];
            i10 = 0;
            while (i10 < currentTiles.length / 2)
            {
              currentTiles[i10] = (short)((localInputStream3.read() << 8) + localInputStream3.read());
              i10++;
            }
            // Zeroed before the mirroring loop; its value afterward bounds the bonusData loop at
            // the end.
            gameVars[141] = 0;
            // Works on triplets, so a first half whose length is not a multiple of three makes the
            // last triplet write past the array end and throw.
            i10 = 0;
            while (i10 < currentTiles.length / 2)
            {
              // Each mirrored triplet takes 1024 plus internId of the original first value,
              // reflects the second value around 418 (400 becomes 436) and copies the third
              // unchanged.
              currentTiles[(i10 + 0 + currentTiles.length / 2)] = (short)(1024 + internId(currentTiles[i10]));
              currentTiles[(i10 + 1 + currentTiles.length / 2)] = (short)(418 + (418 - currentTiles[(i10 + 1)]));
              currentTiles[(i10 + 2 + currentTiles.length / 2)] = currentTiles[(i10 + 2)];
              i10 += 3;
            }
          }
          // Per-level corrections to single entries, applied after loading; level 8 raises entries
          // 1, 4, 13 and 16 by 25.
          if (i9 == 4)
          {
            currentTiles[196] = (short)(currentTiles[196] - 2);
            currentTiles[128] = (short)(currentTiles[128] - 1);
          }
          else if (i9 == 6)
          {
            currentTiles[127] = (short)(currentTiles[127] - 1);
          }
          else if (i9 == 8)
          {
            currentTiles[16] = (short)(currentTiles[16] + 25);
            currentTiles[13] = (short)(currentTiles[13] + 25);
            currentTiles[4] = (short)(currentTiles[4] + 25);
            currentTiles[1] = (short)(currentTiles[1] + 25);
          }
          else if (i9 == 9)
          {
            currentTiles[86] = 0;
          }
        }
        i9++;
      }
      localInputStream3.close();
      str = null;

      // Each bonusData entry becomes its idTable value plus 188; 210 gives 390 + 8 = 398.
      if (gameVars[77] == 5)
      {
        int i12 = 0;
        while (i12 < gameVars[141])
        {
          bonusData[i12] = (short)(390 + (idTable[i12] - 202));
          i12++;
        }
      }
      // Reached only when every step succeeded; any exception skips it and is dropped without a
      // trace.
      currentLevel = gameVars[77];
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Clears the command listener, stores the two strings, resets selectedIndex and frameCount2 and
   * calls resetScene. A null argument throws NullPointerException from equals.
   */
  void setMessages(String paramString1, String paramString2)
  {
    setCommandListener(null);
    if (paramString1.equals(""))
      messages[0] = " ";
    else
      messages[0] = paramString1;
    if (paramString2.equals(""))
      messages[1] = " ";
    else
      messages[1] = paramString2;
    selectedIndex = 0;
    frameCount2 = 0;
    // actionCode is 1 only around the resetScene call, so after return it is always 2.
    actionCode = 1;
    if (actionCode == 1)
    {
      resetScene();
      actionCode = 2;
    }
  }

  void resetScene()
  {
  }

  void setScreenReady()
  {
    cameraY = 2;
  }

  /**
   * Appends the decimal text of the value as a new record to a store the caller has opened and
   * still closes; any failure is ignored.
   */
  private void addRecordValue(RecordStore paramRecordStore, int paramInt)
  {
    String str2 = "add_error";
    try
    {
      String str1 = Integer.toString(paramInt);
      byte[] arrayOfByte1 = new byte[str1.length()];
      byte[] arrayOfByte2 = str1.getBytes();
      paramRecordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
    }
    catch (Exception localException) {
    }
  }

  /**
   * Overwrites record paramInt1 with the decimal text of paramInt2. The store is opened without
   * creation, so the write fails silently if the store does not exist yet.
   */
  private void writeRecordValue(int paramInt1, int paramInt2)
  {
    RecordStore localRecordStore = null;
    String str2 = "write_error";
    try
    {
      localRecordStore = null;
      localRecordStore = RecordStore.openRecordStore("tenchi", false);
      String str1 = Integer.toString(paramInt2);
      byte[] arrayOfByte1 = new byte[str1.length()];
      byte[] arrayOfByte2 = str1.getBytes();
      localRecordStore.setRecord(paramInt1, arrayOfByte2, 0, arrayOfByte2.length);
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Returns the integer stored as decimal text in the given record. A missing store or record, or
   * non-numeric text, returns 0, which cannot be told apart from a stored 0.
   */
  private int readRecordValue(int paramInt)
  {
    RecordStore localRecordStore = null;
    String str2 = "read_error";
    int i = 0;
    int j = 0;
    try
    {
      localRecordStore = RecordStore.openRecordStore("tenchi", false);
      byte[] arrayOfByte1 = new byte[3];
      byte[] arrayOfByte2 = localRecordStore.getRecord(paramInt);
      j = Integer.parseInt(new String(arrayOfByte2));
      localRecordStore.closeRecordStore();
      return j;
    }
    catch (Exception localException)
    {

      return 0;
    }
  }

  /**
   * Builds chunkOffsets from the head of file 0 and dataOffsets from the head of file 8; any
   * exception sets errorCode to 1.
   */
  public void loadChunkIndex()
  {
    int i = 0;
    int[] arrayOfInt1 = new int[5];
    // Only 3166 bytes are read; after the 30-byte header that leaves room for at most 784
    // four-byte offsets, so the two group counts plus one must fit in that.
    byte[] arrayOfByte1 = new byte[3166];
    int[] arrayOfInt2 = new int[3166];
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append("0.dat").toString());
      localInputStream.read(arrayOfByte1);
      localInputStream.close();
      localInputStream = null;
      int j = 0;
      while (j < arrayOfInt2.length)
      {
        int k = arrayOfByte1[j];
        if (k < 0)
          k += 256;
        arrayOfInt2[j] = k;
        j++;
      }
      arrayOfByte1 = (byte[])null;

      // Header layout: word 0 is a base added to every offset, word 1 is read and not used, six
      // bytes are skipped, words 2 and 3 size the two offset groups, word 4 is unused, then 14
      // bytes are skipped.
      arrayOfInt1[0] = ((arrayOfInt2[(i++)] << 8) + arrayOfInt2[(i++)]);
      arrayOfInt1[1] = ((arrayOfInt2[(i++)] << 8) + arrayOfInt2[(i++)]);

      for (j = 0; j < 6; j++)
        i++;

      arrayOfInt1[2] = ((arrayOfInt2[(i++)] << 8) + arrayOfInt2[(i++)]);
      arrayOfInt1[3] = ((arrayOfInt2[(i++)] << 8) + arrayOfInt2[(i++)]);
      arrayOfInt1[4] = ((arrayOfInt2[(i++)] << 8) + arrayOfInt2[(i++)]);

      for (j = 0; j < 14; j++)
        i++;

      // The extra slot holds the end of the last chunk, so every chunk i has its end at i + 1.
      chunkOffsets = new int[arrayOfInt1[2] + arrayOfInt1[3] + 1];
      chunkSplit = arrayOfInt1[2];
      j = 0;
      while (j < arrayOfInt1[2])
      {
        // Each entry takes four table bytes and adds the header base, giving a position in the
        // concatenated .dat space.
        chunkOffsets[j] = ((arrayOfInt2[(i++)] << 32) + (arrayOfInt2[(i++)] << 16) + (arrayOfInt2[(i++)] << 8) + arrayOfInt2[(i++)] + arrayOfInt1[0]);
        j++;
      }

      j = 0;
      while (j < arrayOfInt1[3])
      {
        chunkOffsets[(chunkSplit + j)] = ((arrayOfInt2[(i++)] << 32) + (arrayOfInt2[(i++)] << 16) + (arrayOfInt2[(i++)] << 8) + arrayOfInt2[(i++)] + arrayOfInt1[0]);
        j++;
      }

      // Trailing end entry for the last chunk of the second group.
      chunkOffsets[(arrayOfInt1[2] + arrayOfInt1[3])] = ((arrayOfInt2[(i++)] << 32) + (arrayOfInt2[(i++)] << 16) + (arrayOfInt2[(i++)] << 8) + arrayOfInt2[(i++)] + arrayOfInt1[0]);
      arrayOfInt2 = (int[])null;

      // The head of file 8 is 22 bytes: a 16-bit count n, then n + 1 four-byte offsets, so n can
      // be at most 4.
      byte[] arrayOfByte2 = new byte[22];
      int[] arrayOfInt3 = new int[arrayOfByte2.length];
      i = 0;
      InputStream localInputStream2 = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(8).append(".dat").toString());
      localInputStream2.read(arrayOfByte2);
      localInputStream2.close();
      localInputStream2 = null;
      j = 0;
      while (j < arrayOfInt3.length)
      {
        int m = arrayOfByte2[j];
        if (m < 0)
          m += 256;
        arrayOfInt3[j] = m;
        j++;
      }
      arrayOfByte2 = (byte[])null;

      dataOffsets = new int[(arrayOfInt3[(i++)] << 8) + arrayOfInt3[(i++)] + 1];
      j = 0;
      while (j < dataOffsets.length)
      {
        // Adding 22, the header length, makes each offset count from the start of file 8.
        dataOffsets[j] = ((arrayOfInt3[(i++)] << 32) + (arrayOfInt3[(i++)] << 16) + (arrayOfInt3[(i++)] << 8) + arrayOfInt3[(i++)] + arrayOfInt3.length);
        j++;
      }
      arrayOfInt3 = (int[])null;
    }
    catch (Exception localException)
    {
      errorCode = 1;
    }
  }

  // resource data is split over numbered .dat files of 51200 bytes each
  public byte[] loadChunk(int idx)
  {
    // Needs chunkOffsets from loadChunkIndex, with idx + 1 inside it.
    byte[] arrayOfByte = (byte[])null;
    InputStream localInputStream = null;
    try
    {
      // A position p lies in file p / 51200 at byte p % 51200; 120000 is file 2, byte 17600.
      int startFile = chunkOffsets[idx] / 51200;
      int endFile = chunkOffsets[(idx + 1)] / 51200;
      int remainder = 0;
      // The remainder is the part of the chunk lying in the next file. Start 50000 and end 53000
      // give remainder 1800 and chunkLen 1200: 1200 bytes from the tail of file 0, then 1800 from
      // the head of file 1. An end exactly on a boundary, such as 51200, gives remainder 0.
      if (startFile == endFile)
        remainder = 0;
      else
        remainder = chunkOffsets[(idx + 1)] % 51200;

      int chunkLen = chunkOffsets[(idx + 1)] - chunkOffsets[idx] - remainder;
      arrayOfByte = new byte[chunkLen + remainder];
      localInputStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(startFile).append(".dat").toString());
      int startOffset = chunkOffsets[idx] % 51200;
      // Skipping reads into throwaway buffers, 5120 bytes at a time and then the rest; 17600 bytes
      // become three full blocks plus 2240.
      byte[] skipBuf = new byte[5120];
      int i = 0;
      while (i < startOffset / 5120)
      {
        localInputStream.read(skipBuf);
        i++;
      }
      localInputStream.read(new byte[startOffset % 5120]);
      skipBuf = (byte[])null;
      localInputStream.read(arrayOfByte, 0, chunkLen);
      localInputStream.close();
      if (remainder > 0)
      {
        localInputStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(endFile).append(".dat").toString());
        localInputStream.read(arrayOfByte, chunkLen, remainder);
        localInputStream.close();
      }
    }
    catch (Exception localException)
    {
    }
    // Returns null if the failure came before the buffer was allocated, otherwise the buffer as
    // far as it was filled.
    return arrayOfByte;
  }

  /**
   * Reads the listed chunks through as few stream opens as it can and decodes each into
   * imageCache. Ids must ascend, since the stream only moves forward. Returns false if anything
   * throws.
   */
  public boolean loadImages(short[] paramArrayOfShort)
  {
    InputStream localInputStream = null;
    byte[] arrayOfByte1 = (byte[])null;
    byte[] arrayOfByte2 = (byte[])null;
    boolean bool = false;
    try
    {
      short i = paramArrayOfShort[0];
      int j = chunkOffsets[i] / 51200;
      localInputStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(j).append(".dat").toString());
      int k = 0;
      while (k < paramArrayOfShort.length)
      {
        // For the first id, open its file and skip forward to the chunk's position inside it.
        if (k == 0)
        {
          byte[] arrayOfByte4 = new byte[5120];
          int m = 0;
          while (m < chunkOffsets[paramArrayOfShort[0]] % 51200 / 5120)
          {
            localInputStream.read(arrayOfByte4);
            m++;
          }
          localInputStream.read(new byte[chunkOffsets[paramArrayOfShort[0]] % 51200 % 5120]);
        }
        else if (chunkOffsets[paramArrayOfShort[(k - 1)]] / 51200 != chunkOffsets[paramArrayOfShort[k]] / 51200)
        {
          // When this chunk starts in another file than the previous one, reopen at that file and
          // skip from its beginning.
          j = chunkOffsets[paramArrayOfShort[k]] / 51200;
          localInputStream.close();
          localInputStream = null;
          localInputStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(j).append(".dat").toString());
          byte[] arrayOfByte5 = new byte[5120];
          int n = 0;
          while (n < chunkOffsets[paramArrayOfShort[k]] % 51200 / 5120)
          {
            localInputStream.read(arrayOfByte5);
            n++;
          }
          localInputStream.read(new byte[chunkOffsets[paramArrayOfShort[k]] % 51200 % 5120]);
          arrayOfByte5 = (byte[])null;
        }
        else
        {
          // skip the chunks lying between the previous and the current one
          int i1 = 0;
          // The stream sits right after chunk ids[k - 1], so for ids 4 and 7 the sizes of chunks 5
          // and 6 are summed and read past.
          int i2 = paramArrayOfShort[(k - 1)] + 1;
          while (i2 < paramArrayOfShort[k])
          {
            i1 += chunkOffsets[(i2 + 1)] - chunkOffsets[i2];
            i2++;
          }
          if (i1 > 0)
            localInputStream.read(new byte[i1]);
        }
        byte[] arrayOfByte3 = (byte[])null;
        i = paramArrayOfShort[k];
        // Same split as loadChunk: the part past the start file's end is read from the next file.
        int i3 = chunkOffsets[i] / 51200;
        int i4 = chunkOffsets[(i + 1)] / 51200;
        int i5 = 0;
        if (i3 == i4)
          i5 = 0;
        else
          i5 = chunkOffsets[(i + 1)] % 51200;

        int i6 = chunkOffsets[(i + 1)] - chunkOffsets[i] - i5;
        arrayOfByte3 = new byte[i6 + i5];
        localInputStream.read(arrayOfByte3, 0, i6);

        // After a spill the open stream is the end file; with ascending ids the next chunk starts
        // in a later file than this one's start, so the file-change branch reopens and
        // repositions.
        if (i5 > 0)
        {
          localInputStream.close();
          localInputStream = null;
          localInputStream = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(i4).append(".dat").toString());
          localInputStream.read(arrayOfByte3, i6, i5);
        }
        // Filled slots are kept, and empty or one-byte chunks make no image; the bytes were read
        // either way, so the stream stays in step.
        if ((imageCache[paramArrayOfShort[k]] == null) && (arrayOfByte3.length > 1))
          if (!paused)
            imageCache[paramArrayOfShort[k]] = Image.createImage(arrayOfByte3, 0, arrayOfByte3.length);
          else
            imageCache[paramArrayOfShort[k]] = createPngImage(paramArrayOfShort[k]);
        k++;
      }
      localInputStream.close();
      localInputStream = null;
    }
    catch (Exception localException)
    {
      bool = true;
    }
    try
    {
      if (localInputStream != null)
      {
        localInputStream.close();
        localInputStream = null;
      }
    }
    catch (Exception localException1)
    {
      bool = true;
    }
    arrayOfByte1 = (byte[])null;
    arrayOfByte1 = (byte[])null;
    // Every listed slot is cleared, including slots that held images before this call.
    if (bool)
    {
      int i7 = 0;
      while (i7 < paramArrayOfShort.length)
      {
        imageCache[paramArrayOfShort[i7]] = null;
        i7++;
      }

      // For gameVars[3] other than 25, 2, 35 and 10, the failure is also flagged by abortCode 12
      // and gameVars[61] = -1; both paths return false.
      if ((gameVars[3] != 25) && (gameVars[3] != 2) && (gameVars[3] != 35) && (gameVars[3] != 10))
      {
        abortCode = 12;
        gameVars[61] = -1;
        return false;
      }
      return false;
    }
    return true;
  }

  /**
   * Loads a PNG named by the id zero-padded to three digits: 7 gives "/007.png", 42 gives
   * "/042.png", 123 gives "/123.png". Returns null if the image cannot be created.
   */
  Image createPngImage(int paramInt)
  {
    Image localImage = null;
    try
    {
      if (paramInt < 10)
      {
        localImage = Image.createImage(new StringBuffer("/00").append(paramInt).append(".png").toString());
      }
      else
      {
        if (paramInt < 100)
        {
          localImage = Image.createImage(new StringBuffer("/0").append(paramInt).append(".png").toString());
        }
        else
        {
          localImage = Image.createImage(new StringBuffer("/").append(paramInt).append(".png").toString());
        }
      }
    }
    catch (Exception localException)
    {
    }
    return localImage;
  }
}
