/*
 * Manages image memory and the binary tables behind it. imageCache addresses slots 0..750 directly
 * by id, and loadDynamicImage hands out slots 751..860 in order for palette-swapped copies.
 * Loaders decode resource chunks as PNG bytes, with optional palette patching, or through
 * createPngImage, depending on the paused flag. They swallow failures, so a failed slot simply
 * stays null. Tables read from the .bin resources for the current playerStats[6] drive
 * checkCollision, which loads only the images a layer needs and skips banded sprites outside the
 * vertical range. Sizes and positions here are in logical units, 4/3 of a pixel.
 */
package com.velsalor.qq.game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Listener;

/**
 * Canvas that owns the image cache, palettes and binary resource tables.
 */
final class MenuScreen extends Canvas implements Listener, Runnable {

    int screenWidth = 176;         // Screen width (original resolution)
    int screenHeight = 208;        // Screen height (original resolution)
    static int frameFlags;

    boolean paused = false;

    // ===== Loading State =====
    static tenchi2 game;
    static Graphics graphics = null;             // Graphics context
    static Font smallFont;              // Small UI font
    static Font largeFont;              // Large UI font
    static int cameraY;
    static String[] textLines = {"", ""};

    // ===== Game Actor Slots (94 slots) =====
    static int[] gameVars = new int[144];
    static int[] charAdvance2 = new int[94];
    static int[] spriteHp = new int[94];
    static int[] actorTargetId = new int[94];
    static int[] actorSkill = new int[94];
    static int[] actorHitTimer = new int[94];
    static int[] spriteOwner = new int[94];
    static int[] actorPosX = new int[94];
    static int[] actorPosY = new int[94];
    static int[] actorState = new int[94];
    static int[] actorFrame = new int[94];
    static int[] actorTimer = new int[94];
    static boolean[] active = new boolean[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteAi = new int[94];
    static int[] charStyles = new int[94];
    static int[] playerStats = new int[17];

    // ===== Image Cache =====
    static Image[] imageCache = new Image[861];
    /**
     * Number of slots handed out from the dynamic range. Slot 751 + n pairs with entry n of
     * dynamicIds and dynamicPalettes, and 751 + 110 fills imageCache's 861 slots exactly.
     */
    static int dynamicImageCount;
    /**
     * Maps a sprite reference below 449 to an imageCache slot, or -1 when unassigned. Entries
     * 0..45 are filled by initHitSlots.
     */
    static short[] spriteDefs = new short[449];
    /**
     * Per-row mapping for references of 449 and above: checkCollision reads itemGrid[row][ref -
     * 449].
     */
    static short[][] itemGrid = new short[3][114];
    static short[] bonusData = new short[12];
    static short[] iconIds = new short[7];
    static int mapWidth;
    static int arrowIconId;

    // ===== Palette Data =====
    static byte[][] paletteData = new byte[26][];
    static short[] paletteFlags = new short[26];
    /**
     * Source id recorded for a deferred skill image in the matching dynamic slot. It stays -1 for
     * dynamic slots that were decoded directly.
     */
    static short[] dynamicIds = new short[110];
    /**
     * Palette index stored beside dynamicIds, so a deferred image can later be built with its
     * colours.
     */
    static byte[] dynamicPalettes = new byte[110];
    static byte[][] bankBlobs = new byte[7][];

    // ===== Binary Data Tables =====
    static short[][][] layerTables = new short[5][][];
    static short[][] animTable2;
    static short[][] extraTables;
    /**
     * When zero or more, resetSkillState keeps six skill images cached. A negative value lets it
     * drop every skill image.
     */
    static int activeSprite = -2;

    // ===== Resource Paths and Offsets =====
    static String resourcePrefix;
    /**
     * Byte offsets of chunks by image id. The length of chunk id is chunkOffsets[id + 1] -
     * chunkOffsets[id], so the array needs one entry past the last id loaded.
     */
    static int[] chunkOffsets;
    /**
     * Start and end offsets of the palette table inside the prefix-8 .dat resource.
     */
    static int[] dataOffsets;
    static int errorCode;
    static int fontFallback = 0;
    /**
     * Hit sprite count for each value of playerStats[6] (0..4).
     */
    static short[] attackCosts = {39, 38, 46, 40, 40};

    /**
     * First image id of the hit sprite run for each value of playerStats[6].
     */
    static int[] itemIdsA;
    static byte[][][] animData;
    static byte[][][] animDataB;
    /**
     * Three parallel byte rows per entry of bytesA, zeroed whenever that entry is reset.
     */
    static byte[][][] blobFlags;
    /**
     * Per-entry state byte reset by clearCaches and resetSkillState. Its length sets how many
     * blobFlags entries they walk, so both arrays must exist before either method runs.
     */
    static byte[] bytesA;
    static byte[] bytesB;
    /**
     * Height extent per skill band (0..5), used to test whether a skill layer reaches the visible
     * range.
     */
    static short[] hitRangesA;
    /**
     * Height extent per band of ids 527..622, used the same way for those layers.
     */
    static short[] heightsA;
    /**
     * Non-null while hit slots are loaded; initHitSlots refuses to run while it is set.
     */
    static byte[][] byteRows;

    // ===== Initialization Methods =====

    /**
     * Resets all image slot pointers to their initial (empty) state.
     */
    public void initSlots() {
        // Sets every id table back to the -1 sentinel and nulls all image slots, with no ranges
        // kept.
        for (int i = 0; i < 7; i++) {
            iconIds[i] = -1;
        }
        mapWidth = -1;
        arrowIconId = -1;
        for (int i = 0; i < 449; i++) {
            spriteDefs[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 114; j++) {
                itemGrid[i][j] = -1;
            }
        }
        for (int i = 0; i < 12; i++) {
            bonusData[i] = -1;
        }
        dynamicImageCount = 0;
        for (int i = 0; i < 26; i++) {
            paletteFlags[i] = -1;
        }
        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
        }
        for (int i = 0; i < 110; i++) {
            dynamicIds[i] = -1;
            dynamicPalettes[i] = -1;
        }
        System.gc();
    }

    /**
     * Clears all cached image data and resets slot pointers.
     */
    public void clearCaches() {
        for (int i = 0; i < 449; i++) {
            // Releases only entries outside 0..45, 64..73, 75..142 and 145..201, that is 46..63,
            // 74, 143..144 and 202..448. For example, index 74 is released while index 100 keeps
            // its image.
            if ((i < 64 || i > 73) && (i < 0 || i > 45) && (i < 75 || i > 142) && (i < 145 || i > 201)) {
                releaseImage(spriteDefs[i]);
                spriteDefs[i] = -1;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 114; j++) {
                releaseImage(itemGrid[i][j]);
                itemGrid[i][j] = -1;
            }
        }
        for (int i = 0; i < 12; i++) {
            releaseImage(bonusData[i]);
            bonusData[i] = -1;
        }
        dynamicImageCount = 0;
        for (int i = 0; i < 25; i++) {
            paletteFlags[i] = -1;
        }
        for (int i = 0; i < 110; i++) {
            dynamicIds[i] = -1;
            dynamicPalettes[i] = -1;
        }
        // The animation arrays may not be allocated yet, so they are null-checked.
        if (animData != null) {
            for (int i = 0; i < animData.length; i++) {
                for (int j = 0; j < animData[i].length; j++) {
                    animData[i][j] = null;
                }
            }
        }
        if (animDataB != null) {
            for (int i = 0; i < animDataB.length; i++) {
                for (int j = 0; j < animDataB[i].length; j++) {
                    animDataB[i][j] = null;
                }
            }
        }
        for (int i = 0; i < bytesA.length; i++) {
            bytesA[i] = 0;
            // Rows of an entry may be unallocated. When row 0 exists, rows 1 and 2 are walked to
            // its length.
            if (blobFlags[i][0] != null) {
                for (int j = 0; j < blobFlags[i][0].length; j++) {
                    blobFlags[i][0][j] = 0;
                    blobFlags[i][1][j] = 0;
                    blobFlags[i][2][j] = 0;
                }
            }
        }
        for (int i = 0; i < bytesB.length; i++) {
            bytesB[i] = 0;
        }
        System.gc();
    }

    // ===== Image Utility Methods =====

    public int getImageWidth(int index) {
        // Returns the size in logical units, or 0 for an empty slot; a 30-pixel-wide image reports
        // 40.
        if (imageCache[index] == null) {
            return 0;
        }
        return imageCache[index].getWidth() * 4 / 3;
    }

    public int getImageHeight(int index) {
        // Same 4/3 scaling as getImageWidth: 24 pixels tall reports 32.
        if (imageCache[index] == null) {
            return 0;
        }
        return imageCache[index].getHeight() * 4 / 3;
    }

    /**
     * Checks which sprite layers need loading for a given entity and frame.
     */
    public boolean checkCollision(int code, int y, int row) {
        int heightClass = 0;
        boolean flag = false;
        // The code packs a table number above bit 9 and an entry in the low nine bits, so 1030
        // selects layerTables[2][6]. Each entry is a list of triples whose first value names a
        // sprite and whose second is a vertical offset, walked from the last triple to the first.
        for (int n = layerTables[code >> 9][code & 511].length - 3; n >= 0; n -= 3) {
            short spriteId;
            // References below 449 resolve through spriteDefs. Larger ones index the row of
            // itemGrid passed in, so 460 reads itemGrid[row][11].
            if (layerTables[code >> 9][code & 511][n] < 449) {
                spriteId = spriteDefs[layerTables[code >> 9][code & 511][n]];
            } else {
                spriteId = itemGrid[row][layerTables[code >> 9][code & 511][n] - 449];
            }
            // Only layers whose slot is still empty trigger a load. flag ends up as the result of
            // the last load attempted, or false if nothing needed loading.
            if (imageCache[spriteId] == null) {
                // Ids 527..622 fall into six height bands. A layer is loaded only if its top is
                // below 240 and its top plus the band height from heightsA is above 0.
                if (spriteId >= 527 && spriteId <= 622) {
                    if (spriteId >= 527 && spriteId <= 541) {
                        heightClass = 0;
                    } else if (spriteId >= 542 && spriteId <= 558) {
                        heightClass = 1;
                    } else if (spriteId >= 559 && spriteId <= 571) {
                        heightClass = 2;
                    } else if (spriteId >= 572 && spriteId <= 593) {
                        heightClass = 3;
                    } else if (spriteId >= 594 && spriteId <= 612) {
                        heightClass = 4;
                    } else if (spriteId >= 613 && spriteId <= 622) {
                        heightClass = 5;
                    }
                    int screenY = y + layerTables[code >> 9][code & 511][n + 1];
                    // For y 10 and offset -40 the layer starts at -30; with a band height of 30 it
                    // ends at 0 and is skipped.
                    if (screenY < 240 && screenY + heightsA[heightClass] > 0) {
                        flag = loadRangeImage(spriteId);
                    }
                } else if (spriteId >= 0 && spriteId < 203) {
                    flag = loadPendingImage(spriteId);
                } else {
                    short kind;
                    // For slots 751 and above the band comes from the source id in dynamicIds. A
                    // directly decoded dynamic copy has -1 there and goes straight to
                    // loadCategoryImage.
                    if (spriteId < 751) {
                        kind = spriteId;
                    } else {
                        kind = dynamicIds[spriteId - 751];
                    }
                    // Skill ids use their own six bands and the hitRangesA heights for the same
                    // visibility test.
                    if (kind >= 637 && kind <= 717) {
                        if (kind >= 637 && kind <= 652) {
                            heightClass = 0;
                        } else if (kind >= 653 && kind <= 663) {
                            heightClass = 1;
                        } else if (kind >= 664 && kind <= 674) {
                            heightClass = 2;
                        } else if (kind >= 675 && kind <= 693) {
                            heightClass = 3;
                        } else if (kind >= 694 && kind <= 705) {
                            heightClass = 4;
                        } else if (kind >= 706 && kind <= 717) {
                            heightClass = 5;
                        }
                        int screenY = y + layerTables[code >> 9][code & 511][n + 1];
                        if (screenY < 240 && screenY + hitRangesA[heightClass] > 0) {
                            flag = loadCategoryImage(spriteId);
                        }
                    } else {
                        flag = loadCategoryImage(spriteId);
                    }
                }
            }
        }
        return flag;
    }

    // ===== Sprite Loading Methods =====

    /**
     * Loads an image by slot ID, dispatching to the appropriate loader.
     */
    public int loadImage(int id) {
        try {
            // Nothing is loaded for negative ids, filled slots, skill ids, 745..749 or 527..622.
            // The id is returned either way, so a caller receives the slot even when it holds
            // null.
            if (id >= 0 && imageCache[id] == null && !isSkillId(id) && (id < 745 || id > 749) && (id < 527 || id > 622)) {
                if (id >= 390 && id <= 526) {
                    int rel = id - 390;
                    // In 390..526 only the listed offsets load, for example id 460 (offset 70).
                    // Any other, like id 400 (offset 10), stays null unless gameVars[59] is 7.
                    if (rel != 70 && rel != 72 && rel != 82 && rel != 83 && rel != 86 && (rel < 123 || rel > 134) && gameVars[59] != 7 && rel != 6 && rel != 14 && rel != 15 && rel != 22 && rel != 23 && rel != 45 && rel != 104 && rel != 105 && rel != 106 && rel != 102) {
                        imageCache[id] = null;
                    } else if (!paused) {
                        // When not paused the chunk bytes are decoded directly, with the length
                        // taken from consecutive chunkOffsets entries. When paused, createPngImage
                        // builds the image instead.
                        imageCache[id] = Image.createImage(loadChunk(id), 0, chunkOffsets[id + 1] - chunkOffsets[id]);
                    } else {
                        imageCache[id] = createPngImage(id);
                    }
                } else if (id >= 0 && id < 203) {
                    if (!paused) {
                        imageCache[id] = Image.createImage(loadChunk(id), 0, chunkOffsets[id + 1] - chunkOffsets[id]);
                    } else {
                        imageCache[id] = createPngImage(id);
                    }
                } else if (id == 316 || id == 317 || id == 318 || id == 324 || id == 330 || id == 312 || id == 314 || id == 323 || id == 329 || id == 309 || id == 311 || id == 322 || id == 326 || id == 319 || id == 331 || id == 332 || id == 333 || id == 304 || id == 305 || id == 320 || id == 328) {
                    // These ids in 304..333 are never loaded by this method.
                    imageCache[id] = null;
                } else if (!paused) {
                    imageCache[id] = Image.createImage(loadChunk(id), 0, chunkOffsets[id + 1] - chunkOffsets[id]);
                } else {
                    imageCache[id] = createPngImage(id);
                }
            }
        } catch (Exception ex) {
        }
        // Decode failures were swallowed above, leaving the slot null.
        return id;
    }

    public void releaseImage(int id) {
        // Negative ids, including the -1 sentinel used throughout the tables, are ignored.
        if (id >= 0 && imageCache[id] != null) {
            imageCache[id] = null;
        }
    }

    public void drawImage2(Graphics g, int id, int x, int y) {
        if (imageCache[id] != null) {
            drawImageTransformed(g, id, x, y, 0);
        }
    }

    public void drawImageTransformed(Graphics g, int id, int x, int y, int transform) {
        if (imageCache[id] != null) {
            // Logical positions are scaled by 3/4 to pixels, so x 40 draws at 30. Anchor 4 | 16 is
            // Graphics.LEFT | Graphics.TOP, placing the image's top-left corner there.
            drawTransformedImage(g, imageCache[id], 0, 0, imageCache[id].getWidth(), imageCache[id].getHeight(), transform, x * 3 / 4, y * 3 / 4, 4 | 16);
        }
    }

    public int loadDynamicImage(int id, int paletteIndex, int mode) {
        if (id < 0) {
            return -1;
        }
        System.gc();
        // Mode 0 rebuilds the image in its own slot with the given palette and uses no dynamic
        // slot.
        if (mode == 0) {
            imageCache[id] = null;
            if (!paused) {
                imageCache[id] = createImageWithPalette(loadChunk(id), paletteData[paletteIndex]);
            } else {
                imageCache[id] = createPngImage(id);
            }
            return id;
        }
        // Any other mode takes the next dynamic slot: with dynamicImageCount 3 the image goes to
        // slot 754 and 754 is returned.
        if (!isSkillId(id)) {
            // Ids 745..749 are returned unchanged and consume no slot.
            if (id >= 745 && id <= 749) {
                return id;
            }
            imageCache[751 + dynamicImageCount] = null;
            if (!paused) {
                imageCache[751 + dynamicImageCount] = createImageWithPalette(loadChunk(id), paletteData[paletteIndex]);
            } else {
                imageCache[751 + dynamicImageCount] = createPngImage(id);
            }
        } else {
            // Skill images are only recorded here and loaded on demand
            dynamicIds[dynamicImageCount] = (short) id;
            dynamicPalettes[dynamicImageCount] = (byte) paletteIndex;
        }
        // Both the decoded and the deferred branch reach here and consume one slot. The returned
        // index therefore lines up with entry dynamicImageCount - 1 of dynamicIds and
        // dynamicPalettes.
        dynamicImageCount++;
        return 751 + dynamicImageCount - 1;
    }

    public Image createImageWithPalette(byte[] imageData, byte[] palette) {
        int offset = 0;
        try {
            // The palette is written into imageData in place, so the caller's buffer changes; a
            // null palette leaves it as it is.
            if (palette != null) {
                // Bytes 37..40 spell "PLTE" when the palette chunk follows directly
                if (imageData[37] == 80 && imageData[38] == 76 && imageData[39] == 84 && imageData[40] == 69) {
                    // Offset 41 is the first byte after the PLTE type. A palette blob is count * 3
                    // colour bytes plus four more, which, when the count matches the chunk's, land
                    // on the CRC that follows a PNG chunk's data.
                    offset = 41;
                } else {
                    offset = 94;
                }
                System.arraycopy(palette, 0, imageData, offset, palette.length);
            }
        } catch (Exception ex) {
        }
        // If patching throws, the image is still created from whatever bytes the buffer holds.
        return Image.createImage(imageData, 0, imageData.length);
    }

    public void loadTempImage() {
        // Image 220's slot is kept in mapWidth until releaseTempImage frees it and restores -1.
        mapWidth = loadImage(220);
        System.gc();
        System.gc();
    }

    public void releaseTempImage() {
        releaseImage(mapWidth);
        mapWidth = -1;
    }

    public boolean isSkillId(int id) {
        // Ids 637..717 are the six skill bands that checkCollision and resetSkillState work with.
        if (id < 637 || id > 717) {
            return false;
        }
        return true;
    }

    public void resetSkillState() {
        for (int i = 637; i <= 717; i++) {
            // With activeSprite zero or more, ids 652, 663, 674, 693, 705 and 717 stay cached;
            // these are the last ids of the six skill bands.
            if ((activeSprite < 0 || (i != 652 && i != 663 && i != 674 && i != 693 && i != 705 && i != 717)) && imageCache[i] != null) {
                imageCache[i] = null;
            }
        }
        for (int i = 0; i < 110; i++) {
            // Dynamic slots are judged by their recorded source id. Slots decoded directly have -1
            // there and are left alone.
            if (activeSprite < 0 || (dynamicIds[i] != 652 && dynamicIds[i] != 663 && dynamicIds[i] != 674 && dynamicIds[i] != 693 && dynamicIds[i] != 705 && dynamicIds[i] != 717)) {
                if (imageCache[751 + i] != null && dynamicIds[i] >= 637 && dynamicIds[i] <= 717) {
                    imageCache[751 + i] = null;
                }
            }
        }
        // animData must already hold at least six rows here, since it is not null-checked.
        for (int i = 0; i <= 5; i++) {
            for (int j = 0; j < animData[i].length; j++) {
                animData[i][j] = null;
            }
        }
        for (int i = 0; i < bytesA.length; i++) {
            // An entry in state 2 drops to 1 and keeps its blobFlags, so it survives this reset
            // but not the next. Every other entry is zeroed with its flags, and its row 0 must be
            // allocated.
            if (bytesA[i] != 2) {
                bytesA[i] = 0;
                for (int j = 0; j < blobFlags[i][0].length; j++) {
                    blobFlags[i][0][j] = 0;
                    blobFlags[i][1][j] = 0;
                    blobFlags[i][2][j] = 0;
                }
            } else {
                bytesA[i] = 1;
            }
        }
        for (int i = 0; i < bytesB.length; i++) {
            // bytesB follows the same 2-to-1 rule without flag rows.
            if (bytesB[i] == 2) {
                bytesB[i] = 1;
            } else {
                bytesB[i] = 0;
            }
        }
    }

    void loadBinaryData() {
        InputStream file = null;
        try {
            // Previous tables are dropped first, so after a failed read they are null or partly
            // filled rather than left from an earlier load. extraTables must already hold at least
            // 93 rows.
            layerTables[0] = null;
            animTable2 = null;
            for (int i = 0; i < 93; i++) {
                extraTables[i] = null;
            }
            // Each file holds five sections in a row, one per value of playerStats[6]. A section
            // is a 16-bit big-endian row count followed by rows, each a 16-bit length and that
            // many 16-bit values; bytes 0x01 0x02 read as 258.
            file = getClass().getResourceAsStream("/p_skle.bin");
            for (int i = 0; i < 5; i++) {
                if (i == playerStats[6]) {
                    // The matching section is stored and the loop stops. A playerStats[6] outside
                    // 0..4 stores nothing, leaving the table null.
                    layerTables[0] = new short[(file.read() << 8) + file.read()][];
                    for (int j = 0; j < layerTables[0].length; j++) {
                        layerTables[0][j] = new short[(file.read() << 8) + file.read()];
                        for (int p = 0; p < layerTables[0][j].length; p++) {
                            layerTables[0][j][p] = (short) ((file.read() << 8) + file.read());
                        }
                    }
                    break;
                }
                // Earlier sections are read and discarded, since the stream is consumed strictly
                // in order.
                int j = (file.read() << 8) + file.read();
                for (int p = 0; p < j; p++) {
                    int m = (file.read() << 8) + file.read();
                    for (int n = 0; n < m; n++) {
                        file.read();
                        file.read();
                    }
                }
            }
            file.close();
            file = null;
            file = getClass().getResourceAsStream("/p_hit.bin");
            for (int i = 0; i < 5; i++) {
                if (i == playerStats[6]) {
                    animTable2 = new short[(file.read() << 8) + file.read()][];
                    for (int j = 0; j < animTable2.length; j++) {
                        animTable2[j] = new short[(file.read() << 8) + file.read()];
                        for (int p = 0; p < animTable2[j].length; p++) {
                            animTable2[j][p] = (short) ((file.read() << 8) + file.read());
                        }
                    }
                    break;
                }
                int j = (file.read() << 8) + file.read();
                for (int p = 0; p < j; p++) {
                    int m = (file.read() << 8) + file.read();
                    for (int n = 0; n < m; n++) {
                        file.read();
                        file.read();
                    }
                }
            }
            file.close();
            file = null;
            // Motion rows go straight into extraTables[p], so a section with more rows than
            // extraTables ends in the catch with the rows read so far.
            file = getClass().getResourceAsStream("/p_motion.bin");
            for (int i = 0; i < 5; i++) {
                if (i == playerStats[6]) {
                    int j = (file.read() << 8) + file.read();
                    for (int p = 0; p < j; p++) {
                        extraTables[0 + p] = new short[(file.read() << 8) + file.read()];
                        for (int m = 0; m < extraTables[0 + p].length; m++) {
                            extraTables[0 + p][m] = (short) ((file.read() << 8) + file.read());
                        }
                    }
                    break;
                }
                int j = (file.read() << 8) + file.read();
                for (int p = 0; p < j; p++) {
                    int m = (file.read() << 8) + file.read();
                    for (int n = 0; n < m; n++) {
                        file.read();
                        file.read();
                    }
                }
            }
            file.close();
            file = null;
        } catch (Exception ex) {
            // Any read failure abandons the remaining files, keeping whatever tables were filled.
            return;
        }
    }

    // ===== Hit Effect Image Loading =====

    public boolean initHitSlots() {
        short[] noShorts = (short[]) null;
        boolean result = false;
        // A second call returns false without loading until releaseHitSlots clears byteRows.
        if (byteRows != null) {
            return false;
        }
        try {
            // For playerStats[6] 0 the count is 39: byteRows gets 36 rows, spriteDefs[0..38]
            // become base to base + 38, and only the first 36 ids are loaded. The largest count,
            // 46, reaches spriteDefs[45], the end of the range clearCaches keeps.
            byteRows = new byte[attackCosts[playerStats[6]] - 3][];
            for (int i = 0; i < byteRows.length; i++) {
                byteRows[i] = null;
            }
            short[] hitIds = new short[attackCosts[playerStats[6]] - 3];
            int base = itemIdsA[playerStats[6]];
            for (int j = 0; j < attackCosts[playerStats[6]]; j++) {
                spriteDefs[j] = (short) (base + j);
                if (j < hitIds.length) {
                    hitIds[j] = (short) (base + j);
                }
            }
            // Returns what loadResourceChunks reports. Any exception, such as playerStats[6]
            // outside 0..4, yields false.
            return loadResourceChunks(hitIds, byteRows);
        } catch (Exception ex) {
            return result;
        }
    }

    public void releaseHitSlots() {
        try {
            // Releases spriteDefs 0..45, the most any attackCosts value fills, and drops byteRows
            // so initHitSlots can run again.
            for (int i = 0; i < 46; i++) {
                releaseImage(spriteDefs[0 + i]);
                spriteDefs[0 + i] = -1;
            }
            byteRows = null;
        } catch (Exception ex) {
        }
    }

    // ===== Font Initialization =====

    public static void initFonts() {
        smallFont = null;
        largeFont = null;
        // Font.getFont(32, 0, 8) asks for a monospace, plain, small font. gameVars[9] is the line
        // height in logical units and gameVars[11] two less, so a 15-pixel font gives 20 and 18.
        smallFont = Font.getFont(32, 0, 8);
        gameVars[9] = smallFont.getHeight() * 4 / 3;
        gameVars[11] = smallFont.getHeight() * 4 / 3 - 2;
        if (gameVars[9] > 20) {
            smallFont = Font.getFont(32, 0, 8);
            gameVars[9] = smallFont.getHeight() * 4 / 3;
            if (gameVars[9] > 20) {
                gameVars[9] = smallFont.getHeight() * 4 / 3;
                fontFallback = 0;
            }
        }
        // gameVars[10] is the unscaled pixel width of two letters. gameVars[12] is the gap left
        // when a 16-unit item is centred in a line: (20 - 16) / 2 = 2.
        gameVars[10] = smallFont.stringWidth("AA");
        gameVars[12] = (gameVars[9] - 16) / 2;
        largeFont = Font.getFont(32, 0, 8);
        gameVars[13] = largeFont.getHeight() * 4 / 3;
        // With a large font of 20 units this gives (20 - 14) * 3 / 4 + 2 = 6, integer division
        // dropping the half.
        frameFlags = (gameVars[13] - 14) * 3 / 4 + 2;
    }

    // ===== Data File Loading =====

    public void loadDataFiles() {
        InputStream file = null;
        byte[] buffer1 = (byte[]) null;
        byte[] buffer2 = (byte[]) null;
        int offset = 0;
        try {
            // Reads past the first dataOffsets[0] bytes into a discarded buffer, then reads the
            // palette table up to dataOffsets[1].
            file = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(8).append(".dat").toString());
            file.read(new byte[dataOffsets[0]]);
            buffer1 = (byte[]) null;
            byte[] table = new byte[dataOffsets[1] - dataOffsets[0]];
            file.read(table);
            file.close();
            file = null;
            // The table holds 26 palettes in a row, each a count byte followed by count * 3 + 4
            // bytes. Only the bytes after the count are kept, so 16 colours give a 52-byte array.
            for (int i = 0; i < paletteData.length; i++) {
                byte count = table[offset++];
                paletteData[i] = new byte[count * 3 + 4];
                for (int j = 0; j < paletteData[i].length; j++) {
                    paletteData[i][j] = table[offset++];
                }
            }
            buffer1 = (byte[]) null;
            // The seven bank palettes use the same layout, read byte by byte from the stream.
            file = getClass().getResourceAsStream("/e_palette.bin");
            for (int i = 0; i < bankBlobs.length; i++) {
                int colorCount = file.read();
                bankBlobs[i] = new byte[colorCount * 3 + 4];
                for (int j = 0; j < bankBlobs[i].length; j++) {
                    bankBlobs[i][j] = (byte) file.read();
                }
            }
            file.close();
            file = null;
        } catch (Exception ex) {
            // Any failure, including a missing resource, sets errorCode to 1 and leaves later
            // palettes unloaded.
            errorCode = 1;
        }
    }
}
