package com.velsalor.qq.game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.GameListener;

/**
 * Game data lives in static arrays shared by every instance. The loaders fill them from big-endian
 * resource files and report a failed load by setting currentPoints to 1.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable
{

    boolean running = false;
    public SpriteSet renderer = new SpriteSet(6, spriteNames);
    static int frameCounter = 0;
    static int counter;
    static int cursorIndex2;
    static int frameCounter2;
    static String labels[] = {
        "", ""
    };
    static int state[] = new int[144];
    static int animFrame[] = new int[94];
    static int glyphHeights[] = new int[94];
    static int glyphHeights2[] = new int[94];
    static int charIndices[] = new int[94];
    static int glyphMap[] = new int[94];
    static int ammo[] = new int[94];
    static int comboCount[] = new int[94];
    static boolean facesRight[] = new boolean[94];
    static int glyphIds[] = new int[94];
    static Image images[] = new Image[861];
    static short animTable[] = new short[12];
    static int currentLevel = -1;
    static short eventTriggers[] = new short[64];
    static short levelData[][];
    static short actionTable[][];
    static short mapLayer3[][];
    static short mapLayer4[][];
    static short mapLayer5[][];
    static short mapLayer6[][];
    static short frameTable[][];
    static short attackDamage[][];
    static short collisionMap[];
    static short hitSounds[];
    static short effectDefs[];
    static short mapEvents[] = null;
    static short collisionBoxes[] = null;
    static short currentTiles[] = null;
    static short levelData2[][][] = new short[5][][];
    static short bossAttackData[][];
    static String resourcePrefix;
    static int imageOffsets[];
    static int chunkCount;
    static int pendingAmounts[];
    static int countdown;
    static int currentPoints;
    static int initState = 0;
    
    /**
     * Needs loadIndexData to run first: the tile tables occupy bytes pendingAmounts[2] up to
     * pendingAmounts[3] of the "8.dat" file.
     */
    public void loadTileTables() {
        byte buffer[] = null;
        int len[] = null;
        int p = 0;
        try
        {
            InputStream is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(8).append(".dat").toString());
            is.read(new byte[pendingAmounts[2]]);
            buffer = null;
            System.gc();
            buffer = new byte[pendingAmounts[3] - pendingAmounts[2]];
            is.read(buffer);
            is.close();
            is = null;
            len = new int[buffer.length];
            // Java bytes are signed, so each one is widened to 0..255 before being combined; byte
            // -1 becomes 255.
            for(int i = 0; i < buffer.length; i++)
            {
                int a = buffer[i];
                if(a < 0)
                    a += 256;
                len[i] = a;
            }

            buffer = null;
            System.gc();
            // Every value is two bytes, high byte first, and Java evaluates the left len[p++]
            // first, so bytes 1 and 44 give 300. Each table is a row count followed by rows, and
            // each row is a length followed by its values. The tables must be read in exactly this
            // file order.
            levelData2[1] = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < levelData2[1].length; i++)
            {
                levelData2[1][i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < levelData2[1][i].length; j++)
                    levelData2[1][i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            levelData2[2] = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < levelData2[2].length; i++)
            {
                levelData2[2][i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < levelData2[2][i].length; j++)
                    levelData2[2][i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            levelData2[3] = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < levelData2[3].length; i++)
            {
                levelData2[3][i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < levelData2[3][i].length; j++)
                    levelData2[3][i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            levelData2[4] = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < levelData2[4].length; i++)
            {
                levelData2[4][i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < levelData2[4][i].length; j++)
                    levelData2[4][i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            levelData = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < levelData.length; i++)
            {
                levelData[i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < levelData[i].length; j++)
                    levelData[i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            actionTable = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < actionTable.length; i++)
            {
                actionTable[i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < actionTable[i].length; j++)
                    actionTable[i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            mapLayer3 = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < mapLayer3.length; i++)
            {
                mapLayer3[i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < mapLayer3[i].length; j++)
                    mapLayer3[i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            mapLayer4 = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < mapLayer4.length; i++)
            {
                mapLayer4[i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < mapLayer4[i].length; j++)
                    mapLayer4[i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            mapLayer5 = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < mapLayer5.length; i++)
            {
                mapLayer5[i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < mapLayer5[i].length; j++)
                    mapLayer5[i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            mapLayer6 = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < mapLayer6.length; i++)
            {
                mapLayer6[i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < mapLayer6[i].length; j++)
                    mapLayer6[i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            frameTable = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < frameTable.length; i++)
            {
                frameTable[i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < frameTable[i].length; j++)
                    frameTable[i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            attackDamage = new short[(len[p++] << 8) + len[p++]][];
            for(int i = 0; i < attackDamage.length; i++)
            {
                attackDamage[i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < attackDamage[i].length; j++)
                    attackDamage[i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            // These three tables are flat: a count followed directly by its values.
            collisionMap = new short[(len[p++] << 8) + len[p++]];
            for(int i = 0; i < collisionMap.length; i++)
                collisionMap[i] = (short)((len[p++] << 8) + len[p++]);

            hitSounds = new short[(len[p++] << 8) + len[p++]];
            for(int i = 0; i < hitSounds.length; i++)
                hitSounds[i] = (short)((len[p++] << 8) + len[p++]);

            effectDefs = new short[(len[p++] << 8) + len[p++]];
            for(int i = 0; i < effectDefs.length; i++)
                effectDefs[i] = (short)((len[p++] << 8) + len[p++]);

            // The first 93 entries are filled elsewhere
            bossAttackData = new short[93 + ((len[p++] << 8) + len[p++])][];
            for(int i = 0; i < bossAttackData.length - 93; i++)
            {
                bossAttackData[93 + i] = new short[(len[p++] << 8) + len[p++]];
                for(int j = 0; j < bossAttackData[93 + i].length; j++)
                    bossAttackData[93 + i][j] = (short)((len[p++] << 8) + len[p++]);

            }

            len = null;
            System.gc();
        }
        catch(Exception e)
        {
            // Any failure, including a table running past the buffer, keeps the tables already
            // assigned and reports the load through currentPoints.
            currentPoints = 1;
        }
    }

    /**
     * Each file starts with a 16-bit section count. Each section is a length followed by that many
     * 16-bit values, and only the section whose index equals state[77] is kept.
     */
    public void loadMapScripts() {
        try
        {
            // Dropping the previous map's arrays first lets the old data be collected while the
            // new data is loaded.
            mapEvents = null;
            collisionBoxes = null;
            currentTiles = null;
            System.gc();
            InputStream is = getClass().getResourceAsStream("/map_evt.bin");
            int section = (is.read() << 8) + is.read();
            for(int i = 0; i < section; i++)
                if(i == state[77])
                {
                    mapEvents = new short[(is.read() << 8) + is.read()];
                    for(int j = 0; j < mapEvents.length; j++)
                        mapEvents[j] = (short)((is.read() << 8) + is.read());

                } else
                {
                    // Other sections are skipped two bytes per value, which keeps the stream
                    // aligned with the next section header.
                    int size = (is.read() << 8) + is.read();
                    for(int j = 0; j < size; j++)
                    {
                        is.read();
                        is.read();
                    }

                }

            is.close();
            is = null;
            is = getClass().getResourceAsStream("/map_hit.bin");
            int section1 = (is.read() << 8) + is.read();
            for(int i = 0; i < section1; i++)
                if(i == state[77])
                {
                    collisionBoxes = new short[(is.read() << 8) + is.read()];
                    for(int j = 0; j < collisionBoxes.length; j++)
                        collisionBoxes[j] = (short)((is.read() << 8) + is.read());

                } else
                {
                    int size = (is.read() << 8) + is.read();
                    for(int j = 0; j < size; j++)
                    {
                        is.read();
                        is.read();
                    }

                }

            is.close();
            is = null;
            is = getClass().getResourceAsStream("/map_skle.bin");
            int section2 = (is.read() << 8) + is.read();
            for(int i = 0; i < section2; i++)
                if(i == state[77])
                {
                    if(i != 5)
                    {
                        currentTiles = new short[(is.read() << 8) + is.read()];
                        for(int j = 0; j < currentTiles.length; j++)
                            currentTiles[j] = (short)((is.read() << 8) + is.read());

                    } else
                    {
                        // Map 5: the second half holds a transformed copy of the first half
                        currentTiles = new short[((is.read() << 8) + is.read()) * 2];
                        for(int j = 0; j < currentTiles.length / 2; j++)
                            currentTiles[j] = (short)((is.read() << 8) + is.read());

                        // state[141] is reset before the mirrored half is filled. It is read below
                        // as the number of animTable entries to set.
                        state[141] = 0;
                        for(int j = 0; j < currentTiles.length / 2; j += 3)
                        {
                            // Entries come in triples. The first value becomes 1024 plus
                            // internIndex of the original, and the second is mirrored about 418,
                            // so 400 becomes 436.
                            currentTiles[j + 0 + currentTiles.length / 2] = (short)(1024 + internIndex(currentTiles[j + 0]));
                            currentTiles[j + 1 + currentTiles.length / 2] = (short)(418 + (418 - currentTiles[j + 1]));
                            currentTiles[j + 2 + currentTiles.length / 2] = currentTiles[j + 2];
                        }

                    }
                    // Fixed per-map adjustments are applied after loading, so the tiles of maps 4,
                    // 6, 8 and 9 must be long enough for these indices.
                    if(i == 4)
                    {
                        currentTiles[196] -= 2;
                        currentTiles[128]--;
                    } else
		    if(i == 6)
		       currentTiles[127]--;
		    else
		    if(i == 8)
                    {
                        currentTiles[16] += 25;
                        currentTiles[13] += 25;
                        currentTiles[4] += 25;
                        currentTiles[1] += 25;
                    } else
                    if(i == 9)
                        currentTiles[86] = 0;

                } else
                {
                    int size = (is.read() << 8) + is.read();
                    for(int j = 0; j < size; j++)
                    {
                        is.read();
                        is.read();
                    }

                }

            is.close();
            is = null;
            if(state[77] == 5)
            {
                int i;
                // animTable holds 12 entries, so state[141] must not exceed 12. For example, an
                // eventTriggers value of 205 gives 393.
                for(i = 0; i < state[141]; i++)
                    animTable[i] = (short)(390 + (eventTriggers[i] - 202));

            }
            // This is reached only when all three files were read. After an exception,
            // currentLevel keeps its previous value and the map arrays may be null.
            currentLevel = state[77];
            System.gc();
        }
        catch(Exception e) { }
    }

    /**
     * Empty strings are replaced by a single space, and a null argument throws. onMessagesSet runs
     * once per call, and initState ends at 2.
     */
    void setMessages(String first, String second)
    {
        setCommandListener(null);
        if(first.equals(""))
            labels[0] = " ";
        else
            labels[0] = first;
        if(second.equals(""))
            labels[1] = " ";
        else
            labels[1] = second;
        counter = 0;
        cursorIndex2 = 0;
        initState = 1;
        if(initState == 1)
        {
            onMessagesSet();
            initState = 2;
        }
    }

    void onMessagesSet()
    {
    }

    void setPhaseDone()
    {
        frameCounter2 = 2;
    }

    /**
     * Values are stored as decimal text. The caller opens and closes the record store.
     */
    private void addRecordValue(RecordStore recordStore, int value)
    {
        String errorTag = "add_error";
        try
        {
            String tmp = Integer.toString(value);
            byte record[] = new byte[tmp.length()];
            record = tmp.getBytes();
            recordStore.addRecord(record, 0, record.length);
        }
        catch(Exception e) { }
    }

    private void writeRecordValue(int id, int value)
    {
        String errorTag = "write_error";
        try
        {
            // Opening with false fails when the "tenchi" store does not exist, and that failure is
            // silently ignored.
            RecordStore rs = RecordStore.openRecordStore("tenchi", false);
            String tmp = Integer.toString(value);
            byte buf[] = new byte[tmp.length()];
            buf = tmp.getBytes();
            rs.setRecord(id, buf, 0, buf.length);
            rs.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * Returns 0 on any failure: a missing store, a bad record id, or text that is not a number. A
     * stored 0 looks the same.
     */
    private int readRecordValue(int id)
    {
        String errorTag = "read_error";
        int curLifePointsLenth = 0;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("tenchi", false);
            byte result[] = new byte[3];
            result = rs.getRecord(id);
            String tmp = new String(result);
            curLifePointsLenth = Integer.parseInt(tmp);
            rs.closeRecordStore();
        }
        catch(Exception e) {
	return 0;
	}
        return curLifePointsLenth;
    }

    public void loadIndexData() {
        byte byte0[] = null;
        int iBuffer[] = null;
        int p = 0;
        try
        {
            // Header layout: two 16-bit start values, 6 skipped bytes, three 16-bit counts, 14
            // skipped bytes, then four-byte offsets.
            InputStream is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append("0.dat").toString());
            byte0 = new byte[3166];
            is.read(byte0);
            is.close();
            is = null;
            iBuffer = new int[byte0.length];
            for(int i = 0; i < iBuffer.length; i++)
            {
                int a = byte0[i];
                if(a < 0)
                    a += 256;
                iBuffer[i] = a;
            }

            byte0 = null;
            System.gc();
            int startAddress = (iBuffer[p++] << 8) + iBuffer[p++];
            int startAddress1 = (iBuffer[p++] << 8) + iBuffer[p++];
            for(int i = 0; i < 6; i++)
                p++;

            int endAddress = (iBuffer[p++] << 8) + iBuffer[p++];
            int endAddress1 = (iBuffer[p++] << 8) + iBuffer[p++];
            int endAddress2 = (iBuffer[p++] << 8) + iBuffer[p++];
            for(int i = 0; i < 14; i++)
                p++;

            // This holds one slot more than the two groups: the last offset marks the end of the
            // final entry, so entry i spans imageOffsets[i] to imageOffsets[i+1]. Stored offsets
            // are relative to startAddress.
            imageOffsets = new int[endAddress + endAddress1 + 1];
            chunkCount = endAddress;
            for(int i = 0; i < endAddress; i++)
                imageOffsets[i] = (iBuffer[p++] << 32) + (iBuffer[p++] << 16) + (iBuffer[p++] << 8) + iBuffer[p++] + startAddress;

            // The second group continues right after the first, starting at index chunkCount.
            for(int i = 0; i < endAddress1; i++)
                imageOffsets[chunkCount + i] = (iBuffer[p++] << 32) + (iBuffer[p++] << 16) + (iBuffer[p++] << 8) + iBuffer[p++] + startAddress;

            imageOffsets[endAddress + endAddress1] = (iBuffer[p++] << 32) + (iBuffer[p++] << 16) + (iBuffer[p++] << 8) + iBuffer[p++] + startAddress;
            iBuffer = null;
            System.gc();
            // "8.dat" begins with a 22-byte table: a 16-bit count n, then n+1 four-byte offsets.
            // Adding 22 makes those offsets count from the start of the file. With 22 bytes, n can
            // be at most 4, because 2 + 4*5 = 22; a larger count throws and sets currentPoints.
            byte bytextopics[] = new byte[22];
            int topics[] = new int[22];
            p = 0;
            is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(8).append(".dat").toString());
            is.read(bytextopics);
            is.close();
            is = null;
            for(int i = 0; i < topics.length; i++)
            {
                int a = bytextopics[i];
                if(a < 0)
                    a += 256;
                topics[i] = a;
            }

            bytextopics = null;
            System.gc();
            pendingAmounts = new int[((topics[p++] << 8) + topics[p++]) + 1];
            for(int i = 0; i < pendingAmounts.length; i++)
                pendingAmounts[i] = (topics[p++] << 32) + (topics[p++] << 16) + (topics[p++] << 8) + topics[p++] + topics.length;

            topics = null;
            System.gc();
        }
        catch(Exception e)
        {
            currentPoints = 1;
        }
    }

    // Resource data is split into files of 51200 bytes; an entry may continue in the next file
    public byte[] readChunkBytes(int textopic)
    {
        byte result[] = null;
        try
        {
            System.gc();
            // Offset 107000 lies in file 2 at position 4600, since 107000 = 2*51200 + 4600.
            int startchunkNum = imageOffsets[textopic] / 51200;
            int endchunkNum = imageOffsets[textopic + 1] / 51200;
            int buchongLenth = 0;
            // An entry may span at most two files, and the part past the boundary is read from the
            // start of the next file. A start of 51000 and an end of 51500 give 200 bytes from
            // file 0 and 300 from file 1.
            if(startchunkNum != endchunkNum)
                buchongLenth = imageOffsets[textopic + 1] % 51200;
            int getchunkNumLength = imageOffsets[textopic + 1] - imageOffsets[textopic] - buchongLenth;
            result = new byte[getchunkNumLength + buchongLenth];
            InputStream is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(startchunkNum).append(".dat").toString());
            int x = imageOffsets[textopic] % 51200;
            byte temp[] = new byte[5120];
            // Skipping in 5120-byte blocks avoids allocating a buffer as large as the skip
            // distance.
            for(int i = 0; i < x / 5120; i++)
                is.read(temp);

            is.read(new byte[x % 5120]);
            temp = null;
            System.gc();
            is.read(result, 0, getchunkNumLength);
            is.close();
            is = null;
            if(buchongLenth > 0)
            {
                is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(endchunkNum).append(".dat").toString());
                is.read(result, getchunkNumLength, buchongLenth);
                is.close();
                is = null;
            }
        }
        catch(Exception e) { }
        // Null if a failure happens before the array is allocated. A later failure returns the
        // array partly filled.
        return result;
    }

    /**
     * texts must be non-empty and in ascending order. The stream is reused and only moves forward,
     * skipping the entries between consecutive indices. If any step fails, every listed image is
     * cleared and the method returns false.
     */
    public boolean loadImages(short[] texts) {
        InputStream is = null;
        byte temp[] = null;
        byte getimgData[] = null;
        boolean imageCreating = false;
        try
        {
            int chunkNum = imageOffsets[texts[0]] / 51200;
            is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(chunkNum).append(".dat").toString());
            for(int i = 0; i < texts.length; i++)
            {
                if(i == 0)
                {
                    int n = imageOffsets[texts[0]] % 51200;
                    byte temp1[] = new byte[5120];
                    for(int y = 0; y < n / 5120; y++)
                        is.read(temp1);

                    is.read(new byte[n % 5120]);
                } else
                if(imageOffsets[texts[i - 1]] / 51200 != imageOffsets[texts[i]] / 51200)
                {
                    // The current entry starts in a different file from the previous one, so that
                    // file is opened and skipped to the entry's offset.
                    int nNow = imageOffsets[texts[i]] / 51200;
                    is.close();
                    is = null;
                    is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(nNow).append(".dat").toString());
                    byte temp1[] = new byte[5120];
                    for(int y = 0; y < imageOffsets[texts[i]] % 51200 / 5120; y++)
                        is.read(temp1);

                    is.read(new byte[imageOffsets[texts[i]] % 51200 % 5120]);
                } else
                {
                    // Skip the entries between the previous and the current one
                    int ok = 0;
                    for(int s = texts[i - 1] + 1; s < texts[i]; s++)
                        ok += imageOffsets[s + 1] - imageOffsets[s];

                    if(ok > 0)
                        is.read(new byte[ok]);
                }
                temp = null;
                short num = texts[i];
                int startcha = imageOffsets[num] / 51200;
                int endchannum = imageOffsets[num + 1] / 51200;
                int makeup = 0;
                if(startcha != endchannum)
                    makeup = imageOffsets[num + 1] % 51200;
                int imgWidth = imageOffsets[num + 1] - imageOffsets[num] - makeup;
                getimgData = new byte[imgWidth + makeup];
                is.read(getimgData, 0, imgWidth);
                if(makeup > 0)
                {
                    is.close();
                    is = null;
                    is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(endchannum).append(".dat").toString());
                    is.read(getimgData, imgWidth, makeup);
                }
                // Images already loaded are still read so the stream stays in step. An entry of
                // one byte or less creates no image. While running, the image comes from a
                // separate PNG instead of these bytes.
                if(images[texts[i]] == null && getimgData.length > 1)
                {
                    if(!running)
                        images[texts[i]] = Image.createImage(getimgData, 0, getimgData.length);
                    else
                        images[texts[i]] = createImageByIndex(texts[i]);
                }
            }
            is.close();
            is = null;
        }
        catch(Exception e)
        {
            imageCreating = true;
        }
        try
        {
            if(is != null)
            {
                is.close();
                is = null;
            }
        }
        catch(Exception e)
        {
            imageCreating = true;
        }
        temp = null;
        getimgData = null;
        System.gc();
        if(imageCreating)
        {
            for(int i = 0; i < texts.length; i++)
                images[texts[i]] = null;

            System.gc();
            // Only outside these four states does a failed load also set countdown to 12 and
            // state[61] to -1.
            if(state[3] == 25 || state[3] == 2 || state[3] == 35 || state[3] == 10)
            {
                return false;
            } else
            {
                countdown = 12;
                state[61] = -1;
                return false;
            }
        }
        return true;
    }

    Image createImageByIndex(int index)
    {
        Image image = null;
        try
        {
            // Names are zero-padded to three digits: 7 gives "/007.png" and 42 gives "/042.png".
            // Returns null if the image cannot be loaded.
            if(index < 10)
                image = Image.createImage((new StringBuffer("/00")).append(index).append(".png").toString());
            else
            if(index < 100)
                image = Image.createImage((new StringBuffer("/0")).append(index).append(".png").toString());
            else
                image = Image.createImage((new StringBuffer("/")).append(index).append(".png").toString());
        }
        catch(Exception e) { }
        return image;
    }

}
