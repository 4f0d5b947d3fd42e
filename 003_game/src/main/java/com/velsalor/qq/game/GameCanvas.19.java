package com.velsalor.qq.game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.GameListener;

/**
 * Canvas holding the game's shared tables: object fields in parallel arrays and images by id in
 * 861 entries, with dynamic copies from 751 up.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {
    boolean running = false;

    public SpriteSet renderer = new SpriteSet(6, labelTexts);

    static Graphics graphics = null;

    static Font font18;

    static Font font20;

    static String[] menuLabels = { "", "" };

    static Random random = new Random();

    static int[] state = new int[144];

    static int smallFontOffset;

    /**
     * The obj arrays are parallel: index n of each describes the same object, for up to 94
     * objects.
     */
    static int[] objX = new int[94];

    static int[] objY = new int[94];

    static int[] objKind = new int[94];

    static int[] objFrame = new int[94];

    static int[] objDir = new int[94];

    static int[] objState = new int[94];

    static int[] objTimer = new int[94];

    static int[] objSpeedX = new int[94];

    static int[] objSpeedY = new int[94];

    static boolean[] objActive = new boolean[94];

    static int[] objHp = new int[94];

    static int[] objTarget = new int[94];

    static int[] objAnim = new int[94];

    static int[] objLayer = new int[94];

    static int[] objWidth = new int[94];

    static int[] objHeight = new int[94];

    static int[] objFlags = new int[94];

    static int[] playerStats = new int[17];

    static Image[] images = new Image[861];

    static int dynamicImageCount;

    static short[] imageSlots = new short[449];

    static short[][] layerImageSlots = new short[3][114];

    static short[] extraImageSlots = new short[12];

    static short[] spareSlots = new short[7];

    static int bannerImage;

    static int overlayImage;

    static byte[][] palettes = new byte[26][];

    static short[] paletteRefs = new short[26];

    /**
     * Entry n of these two tables describes images[751 + n]; 751 + 110 ends exactly at
     * images.length, 861.
     */
    static short[] dynamicImageIds = new short[110];

    static byte[] dynamicPaletteIds = new byte[110];

    static byte[][] bankData = new byte[7][];

    static short[][][] skeletons = new short[5][][];

    static short[][] hitBoxes;

    static short[][] motions;

    /**
     * Below 0, releaseDynamicImages drops all of 637–717. At 0 or above, it keeps each group's
     * last image.
     */
    static int retainedGroup = -2;

    static String resourcePrefix;

    static int[] chunkOffsets;

    static int[] dataOffsets;

    static int loadError;

    static int fontYAdjust = 0;

    /**
     * Frame count per playerStats[6] value. The largest, 46, matches the 46 slots releaseFrames
     * clears.
     */
    static short[] frameCounts = { 0x27, 0x26, 0x2e, 0x28, 0x28 };

    static int[] frameBaseIds;

    static short[][] groupImageIds;

    static byte[][][] groupImageData;

    static short[][] extraGroupIds;

    static byte[][][] extraGroupData;

    static byte[][][] twinRoutes;

    static byte[] groupStates;

    static byte[] extraGroupStates;

    static short[] dynamicGroupWidths;

    static short[] dropGroupWidths;

    static byte[][] bankTiles;

    /**
     * Runs one loading step chosen by state[56] and reports whether it succeeded. Steps without a
     * case, such as 10, do nothing and return true.
     */
    public boolean loadStage() {
        boolean ok = true;
        short[] ids = (short[]) null;
        System.gc();
        switch (state[56]) {
            case 1:
                ok = loadFrames();
                break;
            case 2:
                ids = new short[29];
                for (int i = 1; i <= 29; i++) {
                    // Stages fill fixed slot ranges: stage 2 maps slots 75–103 to ids 221–249,
                    // stage 3 104–127 to 250–273, stage 4 slot 128 to 274, stage 5 129–142 to
                    // 275–288, stage 6 145–174 to 291–320 and stage 7 175–201 to 321–347.
                    imageSlots[74 + i] = (short) (220 + i);
                    ids[i - 1] = (short) (220 + i);
                }

                ok = loadImages(ids);
                break;
            case 3:
                ids = new short[24];
                for (int i = 30; i <= 53; i++) {
                    imageSlots[74 + i] = (short) (220 + i);
                    ids[i - 30] = (short) (220 + i);
                }

                ok = loadImages(ids);
                break;
            case 4:
                imageSlots[128] = (short) loadImage(274);
                break;
            case 5:
                ids = new short[14];
                for (int i = 55; i <= 68; i++) {
                    imageSlots[74 + i] = (short) (220 + i);
                    ids[i - 55] = (short) (220 + i);
                }

                ok = loadImages(ids);
                break;
            case 6:
                ids = new short[30];
                for (int i = 0; i <= 29; i++) {
                    imageSlots[145 + i] = (short) (291 + i);
                    ids[i - 0] = (short) (291 + i);
                }

                ok = loadImages(ids);
                break;
            case 7:
                ids = new short[27];
                for (int i = 30; i <= 56; i++) {
                    imageSlots[145 + i] = (short) (291 + i);
                    ids[i - 30] = (short) (291 + i);
                }

                ok = loadImages(ids);
                break;
            case 8:
                // groupImageIds must hold at least 12 groups. Clearing drops only the images; the
                // ids stay.
                for (int i = 7; i <= 11; i++)
                    for (int j = 0; j < groupImageIds[i].length; j++) {
                        if (images[groupImageIds[i][j]] != null) {
                            images[groupImageIds[i][j]] = null;
                        }
                    }

                if (images[318] != null) {
                    images[318] = null;
                }

                System.gc();
                break;
            case 9:
                groupImageData = new byte[groupImageIds.length][][];
                for (int i = 0; i < groupImageData.length; i++) {
                    groupImageData[i] = new byte[groupImageIds[i].length][];
                }

                extraGroupData = new byte[extraGroupIds.length][][];
                for (int i = 0; i < extraGroupData.length; i++) {
                    extraGroupData[i] = new byte[extraGroupIds[i].length][];
                }

                // twinRoutes must have no more entries than groupImageIds, each with at least
                // three rows. Every row gets one byte per image of its group.
                for (int i = 0; i < twinRoutes.length; i++) {
                    twinRoutes[i][0] = new byte[groupImageIds[i].length];
                    twinRoutes[i][1] = new byte[groupImageIds[i].length];
                    twinRoutes[i][2] = new byte[groupImageIds[i].length];
                }

                break;
            case 11:
                loadPlayerData();
                break;
            default:
                break;
        }
        ids = (short[]) null;
        System.gc();
        return ok;
    }

    public void resetTables() {
        for (int i = 0; i < 7; i++)
            spareSlots[i] = -1;

        // -1 marks an empty slot; releaseImage ignores negative ids.
        bannerImage = -1;
        overlayImage = -1;
        for (int i = 0; i < 449; i++)
            imageSlots[i] = -1;

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 114; j++)
                layerImageSlots[i][j] = -1;

        for (int i = 0; i < 12; i++)
            extraImageSlots[i] = -1;

        dynamicImageCount = 0;
        for (int i = 0; i < 26; i++)
            paletteRefs[i] = -1;

        for (int i = 0; i < images.length; i++)
            images[i] = null;

        for (int i = 0; i < 110; i++) {
            dynamicImageIds[i] = -1;
            dynamicPaletteIds[i] = -1;
        }

        System.gc();
    }

    public void clearTables() {
        for (int i = 0; i < 449; i++)
            if ((i < 64 || i > 73) && (i < 0 || i > 45) && (i < 75 || i > 142) && (i < 145 || i > 201)) {
                releaseImage(imageSlots[i]);
                imageSlots[i] = -1;
            }

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 114; j++) {
                releaseImage(layerImageSlots[i][j]);
                layerImageSlots[i][j] = -1;
            }

        for (int i = 0; i < 12; i++) {
            releaseImage(extraImageSlots[i]);
            extraImageSlots[i] = -1;
        }

        dynamicImageCount = 0;
        for (int i = 0; i < 25; i++)
            paletteRefs[i] = -1;

        for (int i = 0; i < 110; i++) {
            dynamicImageIds[i] = -1;
            dynamicPaletteIds[i] = -1;
        }

        if (groupImageData != null) {
            for (int i = 0; i < groupImageData.length; i++)
                for (int j = 0; j < groupImageData[i].length; j++) {
                    groupImageData[i][j] = (byte[]) null;
                }

        }

        if (extraGroupData != null) {
            for (int i = 0; i < extraGroupData.length; i++)
                for (int j = 0; j < extraGroupData[i].length; j++) {
                    extraGroupData[i][j] = (byte[]) null;
                }

        }

        for (int i = 0; i < groupStates.length; i++) {
            groupStates[i] = 0;
            if (twinRoutes[i][0] != null) {
                for (int j = 0; j < twinRoutes[i][0].length; j++) {
                    twinRoutes[i][0][j] = 0;
                    twinRoutes[i][1][j] = 0;
                    twinRoutes[i][2][j] = 0;
                }

            }
        }

        for (int i = 0; i < extraGroupStates.length; i++)
            extraGroupStates[i] = 0;

        System.gc();
    }

    public int getImageWidth(int id) {
        if (images[id] == null) {
            return 0;
        }
        return images[id].getWidth() * 1 / 1;
    }

    public int getImageHeight(int id) {
        if (images[id] == null) {
            return 0;
        }
        return images[id].getHeight() * 1 / 1;
    }

    // Walks the parts of a skeleton frame (id, x, y triples) and loads the missing images that fall on screen
    public boolean collides(int packed, int x, int layer) {
        int group = 0;
        boolean ok = false;
        // packed holds the skeleton set above bit 9 and the frame in the low 9 bits: 1030 is set
        // 2, frame 6. Parts are walked from the last triple down.
        int i = skeletons[packed >> 9][packed & 0x1ff].length - 3;
        for (; i >= 0; i -= 3) {
            short id = 0;
            // Part ids below 449 index imageSlots. From 449 up they index the given layer's table,
            // so 449 maps to layerImageSlots[layer][0].
            if (skeletons[packed >> 9][packed & 0x1ff][i] < 449) {
                id = imageSlots[skeletons[packed >> 9][packed & 0x1ff][i]];
            } else {
                id = layerImageSlots[layer][skeletons[packed >> 9][packed & 0x1ff][i] - 449];
            }
            if (images[id] == null) {
                if (id >= 527 && id <= 622) {
                    if (id >= 527 && id <= 541) {
                        group = 0;
                    } else if (id >= 542 && id <= 558) {
                        group = 1;
                    } else if (id >= 559 && id <= 571) {
                        group = 2;
                    } else if (id >= 572 && id <= 593) {
                        group = 3;
                    } else if (id >= 594 && id <= 612) {
                        group = 4;
                    } else if (id >= 613 && id <= 622) {
                        group = 5;
                    }

                    int screenX = x + skeletons[packed >> 9][packed & 0x1ff][i + 1];
                    // The screen is taken as 240 wide, so an image loads only if it overlaps x
                    // 0–239. At screenX -30 with a group width of 40 the right edge is at 10, so
                    // it still loads.
                    if (screenX < 240 && screenX + dropGroupWidths[group] > 0) {
                        ok = loadGroup2Image(id);
                    }
                } else if (id >= 0 && id < 203) {
                    ok = loadPendingImage(id);
                } else {
                    short realId = 0;
                    if (id < 751) {
                        realId = id;
                    } else {
                        // Slot ids from 751 up are mapped back through dynamicImageIds to find the
                        // group width; the load still uses the slot id.
                        realId = dynamicImageIds[id - 751];
                    }
                    if (realId >= 637 && realId <= 717) {
                        if (realId >= 637 && realId <= 652) {
                            group = 0;
                        } else if (realId >= 653 && realId <= 663) {
                            group = 1;
                        } else if (realId >= 664 && realId <= 674) {
                            group = 2;
                        } else if (realId >= 675 && realId <= 693) {
                            group = 3;
                        } else if (realId >= 694 && realId <= 705) {
                            group = 4;
                        } else if (realId >= 706 && realId <= 717) {
                            group = 5;
                        }

                        int screenX = x + skeletons[packed >> 9][packed & 0x1ff][i + 1];
                        if (screenX < 240 && screenX + dynamicGroupWidths[group] > 0) {
                            ok = loadGroupImage(id);
                        }
                    } else {
                        ok = loadGroupImage(id);
                    }
                }
            }
        }
        // Holds only the result of the last load attempted, and false when no part needed loading.
        return ok;
    }

    public int loadImage(int id) {
        try {
            // Returns id whether or not an image was made and swallows any load error, so a caller
            // may store a slot whose image is absent. Ids 637–717, 745–749 and 527–622 are never
            // loaded here.
            if (id >= 0 && images[id] == null && !isDynamicImage(id) && (id < 745 || id > 749) && (id < 527 || id > 622)) {
                if (id >= 390 && id <= 526) {
                    int imgIdx = id - 390;
                    // Within 390–526 only the listed offsets load, unless state[59] is 7, in which
                    // case the whole range loads.
                    if (imgIdx != 70 && imgIdx != 72 && imgIdx != 82 && imgIdx != 83 && imgIdx != 86 && (imgIdx < 123 || imgIdx > 134) && state[59] != 7 && imgIdx != 6 && imgIdx != 14 && imgIdx != 15 && imgIdx != 22 && imgIdx != 23 && imgIdx != 45 && imgIdx != 104 && imgIdx != 105 && imgIdx != 106 && imgIdx != 102) {
                        images[id] = null;
                    } else {
                        if (!running) {
                            // The chunk for id spans chunkOffsets[id] to chunkOffsets[id + 1], so
                            // chunkOffsets needs one entry past the highest id read.
                            Image.createImage(readChunkBytes(id), 0, chunkOffsets[id + 1] - chunkOffsets[id]);
                        } else {
                            images[id] = createImageByIndex(id);
                        }
                    }
                } else if (id >= 0 && id < 203) {
                    if (!running) {
                        Image.createImage(readChunkBytes(id), 0, chunkOffsets[id + 1] - chunkOffsets[id]);
                    } else {
                        images[id] = createImageByIndex(id);
                    }
                } else if (id != 316 && id != 317 && id != 318 && id != 324 && id != 330 && id != 312 && id != 314 && id != 323 && id != 329 && id != 309 && id != 311 && id != 322 && id != 326 && id != 319 && id != 331 && id != 332 && id != 333 && id != 304 && id != 305 && id != 320 && id != 328) {
                    if (!running) {
                        images[id] = Image.createImage(readChunkBytes(id), 0, chunkOffsets[id + 1] - chunkOffsets[id]);
                    } else {
                        images[id] = createImageByIndex(id);
                    }
                } else {
                    images[id] = null;
                }
            }
        } catch (Exception e) {
        }
        return id;
    }

    public void releaseImage(int id) {
        if (id >= 0 && images[id] != null) {
            images[id] = null;
        }
    }

    public void drawImage(Graphics g, int id, int x, int y) {
        if (images[id] != null) {
            drawImageRegion(g, id, x, y, 0);
        }
    }

    public void drawImageRegion(Graphics g, int id, int x, int y, int transform) {
        if (images[id] != null) {
            // Anchor 4 | 0x10 is LEFT | TOP, so x and y give the top-left corner.
            g.drawRegion(images[id], 0, 0, images[id].getWidth(), images[id].getHeight(), transform, x * 1 / 1, y * 1 / 1, 4 | 0x10);
        }
    }

    public int addImage(int id, int paletteId, int mode) {
        if (id < 0) {
            return -1;
        }
        System.gc();
        // Mode 0 decodes straight into images[id], replacing what was there. Any other mode leaves
        // images[id] untouched.
        if (mode == 0) {
            images[id] = null;
            if (!running) {
                images[id] = decodeImage(readChunkBytes(id), palettes[paletteId]);
            } else {
                images[id] = createImageByIndex(id);
            }
            return id;
        }
        if (!isDynamicImage(id)) {
            // Ids 745–749 are returned unchanged and take no slot.
            if (id >= 745 && id <= 749) {
                return id;
            }
            images[751 + dynamicImageCount] = null;
            if (!running) {
                images[751 + dynamicImageCount] = decodeImage(readChunkBytes(id), palettes[paletteId]);
            } else {
                images[751 + dynamicImageCount] = createImageByIndex(751 + dynamicImageCount);
            }
        } else {
            // Ids 637–717 are not decoded here. Only the id and palette are recorded against the
            // slot, and images[751 + slot] is left as it was.
            dynamicImageIds[dynamicImageCount] = (short) id;
            dynamicPaletteIds[dynamicImageCount] = (byte) paletteId;
        }
        dynamicImageCount++;
        // Returns the slot id the caller must use. With dynamicImageCount at 3 the image goes to
        // 754 and the count becomes 4. Nothing bounds the count, so at most 110 such calls may run
        // between resets, since 751 + 110 = 861 = images.length.
        return 751 + dynamicImageCount - 1;
    }

    public Image decodeImage(byte[] imageData, byte[] palette) {
        try {
            if (palette != null) {
                int offset = 0;
                // "PLTE" at offset 37: the palette data follows at 41, else it sits at 94
                if (imageData[0x25] == 0x50 && imageData[0x26] == 0x4c && imageData[0x27] == 0x54 && imageData[0x28] == 0x45) {
                    offset = 0x29;
                } else {
                    offset = 0x5e;
                }
                // imageData is changed in place. If the copy would run past the end, arraycopy
                // throws before writing, and the unchanged bytes are decoded.
                System.arraycopy(palette, 0, imageData, offset, palette.length);
            }
        } catch (Exception e) {
        }
        return Image.createImage(imageData, 0, imageData.length);
    }

    public void loadBanner() {
        bannerImage = loadImage(220);
        System.gc();
    }

    public void unloadBanner() {
        releaseImage(bannerImage);
        bannerImage = -1;
        System.gc();
    }

    public boolean isDynamicImage(int index) {
        if (index >= 637 && index <= 717) {
            return true;
        }
        return false;
    }

    public void releaseDynamicImages() {
        for (int i = 637; i <= 717; i++)
            if (retainedGroup < 0 || (i != 652 && i != 663 && i != 674 && i != 693 && i != 705 && i != 717)) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }

        for (int i = 0; i < 110; i++) {
            if (retainedGroup >= 0 && (dynamicImageIds[i] == 652 || dynamicImageIds[i] == 663 || dynamicImageIds[i] == 674 || dynamicImageIds[i] == 693 || dynamicImageIds[i] == 705 || dynamicImageIds[i] == 717)) {
                continue;
            }
            if (images[751 + i] != null && dynamicImageIds[i] >= 637 && dynamicImageIds[i] <= 717) {
                images[751 + i] = null;
            }
        }

        for (int i = 0; i <= 5; i++)
            for (int j = 0; j < groupImageData[i].length; j++) {
                groupImageData[i][j] = (byte[]) null;
            }

        // A group in state 2 drops to 1 and keeps its routes. Any other state resets to 0 with its
        // routes zeroed. Stage 9 must have allocated twinRoutes first.
        for (int i = 0; i < groupStates.length; i++)
            if (groupStates[i] != 2) {
                groupStates[i] = 0;
                for (int j = 0; j < twinRoutes[i][0].length; j++) {
                    twinRoutes[i][0][j] = 0;
                    twinRoutes[i][1][j] = 0;
                    twinRoutes[i][2][j] = 0;
                }

            } else {
                groupStates[i] = 1;
            }

        for (int i = 0; i < extraGroupStates.length; i++)
            if (extraGroupStates[i] == 2) {
                extraGroupStates[i] = 1;
            } else {
                extraGroupStates[i] = 0;
            }

        System.gc();
    }

    void loadPlayerData() {
        InputStream is = null;
        try {
            skeletons[0] = (short[][]) null;
            hitBoxes = (short[][]) null;
            for (int i = 0; i < 93; i++) {
                motions[i] = (short[]) null;
            }

            System.gc();
            is = getClass().getResourceAsStream("/p_skle.bin");
            // Each file holds five records, one per playerStats[6] value. Earlier records are
            // skipped by reading their counts and two bytes per value. Counts and values are
            // big-endian 16-bit, and 0xFFFF becomes -1 as a short.
            for (int i = 0; i < 5; i++)
                if (i == playerStats[6]) {
                    skeletons[0] = new short[(is.read() << 8) + is.read()][];
                    for (int j = 0; j < skeletons[0].length; j++) {
                        skeletons[0][j] = new short[(is.read() << 8) + is.read()];
                        for (int k = 0; k < skeletons[0][j].length; k++) {
                            skeletons[0][j][k] = (short) ((is.read() << 8) + is.read());
                        }

                    }

                    break;
                } else {
                    int screenCount = (is.read() << 8) + is.read();
                    for (int j = 0; j < screenCount; j++) {
                        int cellCount = (is.read() << 8) + is.read();
                        for (int k = 0; k < cellCount; k++) {
                            is.read();
                            is.read();
                        }

                    }

                }
            is.close();

            is = null;

            is = getClass().getResourceAsStream("/p_hit.bin");
            for (int i = 0; i < 5; i++)
                if (i == playerStats[6]) {
                    hitBoxes = new short[(is.read() << 8) + is.read()][];
                    for (int j = 0; j < hitBoxes.length; j++) {
                        hitBoxes[j] = new short[(is.read() << 8) + is.read()];
                        for (int k = 0; k < hitBoxes[j].length; k++) {
                            hitBoxes[j][k] = (short) ((is.read() << 8) + is.read());
                        }

                    }

                    break;
                } else {
                    int screenCount = (is.read() << 8) + is.read();
                    for (int j = 0; j < screenCount; j++) {
                        int cellCount = (is.read() << 8) + is.read();
                        for (int k = 0; k < cellCount; k++) {
                            is.read();
                            is.read();
                        }

                    }

                }
            is.close();

            is = null;

            is = getClass().getResourceAsStream("/p_motion.bin");
            for (int i = 0; i < 5; i++)
                if (i == playerStats[6]) {
                    int screenCount = (is.read() << 8) + is.read();
                    for (int j = 0; j < screenCount; j++) {
                        // Motions fill from index 0, so the 93 entries cleared above must cover
                        // the largest count in the file.
                        motions[0 + j] = new short[(is.read() << 8) + is.read()];
                        for (int k = 0; k < motions[0 + j].length; k++) {
                            motions[0 + j][k] = (short) ((is.read() << 8) + is.read());
                        }

                    }

                    break;
                } else {
                    int screenCount = (is.read() << 8) + is.read();
                    for (int j = 0; j < screenCount; j++) {
                        int cellCount = (is.read() << 8) + is.read();
                        for (int k = 0; k < cellCount; k++) {
                            is.read();
                            is.read();
                        }

                    }

                }
            is.close();

            is = null;
        } catch (Exception e) {
        }
    }

    public boolean loadFrames() {
        short[] ids = (short[]) null;
        boolean ok = false;
        System.gc();
        // Frames load only once; releaseFrames clears bankTiles so the next call reloads.
        if (bankTiles != null) {
            return false;
        }
        try {
            // All of the character's frames get slots, but the last three are not read. For
            // character 2 with 46 frames, slots 0–45 take ids firstId to firstId + 45, and 43 are
            // read into bankTiles.
            bankTiles = new byte[frameCounts[playerStats[6]] - 3][];
            for (int i = 0; i < bankTiles.length; i++) {
                bankTiles[i] = (byte[]) null;
            }

            ids = new short[frameCounts[playerStats[6]] - 3];
            int firstId = frameBaseIds[playerStats[6]];
            for (int i = 0; i < frameCounts[playerStats[6]]; i++) {
                imageSlots[i] = (short) (firstId + i);
                if (i < ids.length) {
                    ids[i] = (short) (firstId + i);
                }

            }

            return readSegments(ids, bankTiles);
        } catch (Exception e) {
        }
        return ok;
    }

    public void releaseFrames() {
        try {
            for (int i = 0; i < 46; i++) {
                releaseImage(imageSlots[0 + i]);
                imageSlots[0 + i] = -1;
            }

            bankTiles = (byte[][]) null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static void initFonts() {
        font18 = null;
        font20 = null;
        System.gc();
        font18 = Font.getDefaultFont();
        state[9] = font18.getHeight() * 1 / 1;
        state[11] = font18.getHeight() * 1 / 1 - 2;
        // A default font taller than 20 pixels is replaced by the small proportional plain font.
        // If that is still too tall, text is shifted up 3 pixels. state[11] keeps the default
        // font's height minus 2.
        if (state[9] > 20) {
            font18 = Font.getFont(32, 0, 8);
            state[9] = font18.getHeight() * 1 / 1;
            if (state[9] > 20) {
                state[9] = font18.getHeight() * 1 / 1;
                fontYAdjust = -3;
            }

        }
        state[10] = font18.stringWidth("AA");
        // Offset to centre text in a 16-pixel row: a 20-pixel font gives 2. With a 16-pixel second
        // font, smallFontOffset is 4.
        state[12] = (state[9] - 0x10) / 2;
        font20 = Font.getFont(32, 0, 8);
        state[13] = font20.getHeight() * 1 / 1;
        smallFontOffset = (state[13] - 14) * 1 / 1 + 2;
    }

    public void loadPalettes() {
        InputStream is = null;
        byte[] body = (byte[]) null;
        int index = 0;
        try {
            is = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(8).append(".dat").toString());
            // The palette block lies between dataOffsets[0] and dataOffsets[1] of resourcePrefix +
            // "8.dat". Any failure in this method sets loadError to 1.
            is.read(new byte[dataOffsets[0]]);
            body = (byte[]) null;
            System.gc();
            body = new byte[dataOffsets[1] - dataOffsets[0]];
            is.read(body);
            is.close();
            is = null;
            for (int i = 0; i < palettes.length; i++) {
                byte colorCount = body[index++];
                // A record is colorCount RGB triples plus 4 more bytes, the size of a PLTE chunk's
                // data and CRC; 16 colours take 52 bytes. The count is read as a signed byte here,
                // so it must be 0–127.
                palettes[i] = new byte[colorCount * 3 + 4];
                for (int j = 0; j < palettes[i].length; j++) {
                    palettes[i][j] = body[index++];
                }

            }

            body = (byte[]) null;
            System.gc();
            is = getClass().getResourceAsStream("/e_palette.bin");
            for (int i = 0; i < bankData.length; i++) {
                int colorCount = is.read();
                // Here read() gives the count as 0–255.
                bankData[i] = new byte[colorCount * 3 + 4];
                for (int j = 0; j < bankData[i].length; j++) {
                    bankData[i][j] = (byte) is.read();
                }

            }

            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
            loadError = 1;
        }
    }

}
