package com.velsalor.qq.game;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.GameListener;

/**
 * Shared image slots: 390..526 are flag-driven images, 527..622 are bubble images, and 751 up are
 * palette copies of other ids.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {

    /**
     * false builds images from stored bytes; true builds them through createImageByIndex.
     */
    boolean running = false;

    public SpriteSet renderer = new SpriteSet(6, soundFileNames);

    static Graphics graphics = null;

    static Font smallFont;
    static Font largeFont;
    static int frameCounter = 0;
    static int counter;
    static int counter2;
    static int cursorIndex2;
    static String[] labels = { "", "" };
    static int[] keyMasks = new int[7];
    static int[] keyCodes = new int[21];

    static int[] state = new int[144];

    static int[] charCodes = new int[94];
    static int[] charIndices = new int[94];
    static int[] charWidths = new int[94];
    static int[] spriteEnergy = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static int[] playerStats = new int[17];
    static Image[] images = new Image[861];
    static short[] imageIds = new short[449];
    static short[] iconIds = new short[7];
    static byte[][] extraPalettes = new byte[26][];
    static byte[] requiredImageFlags = new byte[137];
    static short[] dialogTargets = new short[64];
    static short[] extraImageSources = new short[110];
    static byte[] idOfExtraBanks = new byte[110];
    static byte[][] palettes = new byte[7][];
    static String dataFilePrefix;
    static int[] dataOffsets;
    static int paletteMode = 0;
    static boolean menuText = false;
    static int[] damageNumbers;
    static short[][] frameTable;
    static short[][] spritesFrames;
    static byte[][][] types;
    static short[][] bubbleGroupIds;
    static byte[][][] bubbleImageData;
    static byte[][][] imageRefFlags;
    static byte[][] bankTiles;

    // Drops unneeded images 390..526 and loads the flagged ones that are still missing.
    public boolean loadRequiredImages() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1);
        boolean result = true;
        for (int index = 0; index <= 136; index++) {
            // Flag index k stands for image 390 + k. The listed indices are never dropped here,
            // even when unflagged.
            if (index != 6 && index != 14 && index != 15 && index != 22 && index != 23 && index != 45 && index != 104
                    && index != 105 && index != 106 && index != 102 && requiredImageFlags[index] == 0
                    && images[index + 390] != null) {
                images[index + 390] = null;
            }
        }
        for (int index = 0; index <= 136; index++) {
            if (requiredImageFlags[index] != 0 && images[index + 390] == null) {
                stream.write(index);
            }
        }
        byte[] missing = stream.toByteArray();
        stream.reset();
        if (missing.length > 0) {
            short[] ids = new short[missing.length];
            for (int n = 0; n < missing.length; n++) {
                // stream.write keeps only the low byte, so indices 128..136 come back negative.
                // 136 reads as -120, and adding 256 restores it.
                int value = missing[n];
                if (value < 0) {
                    value += 256;
                }
                ids[n] = (short) (390 + value);
            }
            // Ids are sorted ascending before loading.
            for (int n = 0; n < ids.length - 1; n++) {
                for (int m = n + 1; m < ids.length; m++) {
                    if (ids[n] > ids[m]) {
                        short swap = ids[n];
                        ids[n] = ids[m];
                        ids[m] = swap;
                    }
                }
            }
            // When something is missing, the result of loadImages is returned and the final
            // System.gc is skipped.
            return loadImages(ids);
        }
        System.gc();
        return result;
    }

    public void loadPackedImages(int source, int index, byte[][] out) {
        InputStream stream = null;
        System.gc();
        // Errors are swallowed, and out may be partly filled.
        try {
            if (source == 0) {
                stream = getClass()
                        .getResourceAsStream(new StringBuffer("/e").append(index).append("png.pac").toString());
            } else if (source == 1) {
                stream = getClass()
                        .getResourceAsStream(new StringBuffer("/b").append(index).append("png.pac").toString());
            } else if (source == 2) {
                // This source ignores index. Any other source leaves the stream null, so the first
                // read throws and out stays untouched.
                stream = getClass().getResourceAsStream("/p_img.pac");
            }
            for (int n = 0; n < out.length; n++) {
                // Each entry is a two-byte big-endian length followed by that many bytes.
                // out.length sets how many entries are read.
                out[n] = new byte[(stream.read() << 8) + stream.read()];
                stream.read(out[n]);
            }
            stream.close();
            return;
        } catch (Exception ex) {}
    }

    // Entries are stored back to back in data files of 51200 bytes each; an entry may continue in the next file.
    public boolean readSegments(short[] ids, byte[][] out) {
        // A filled first slot is taken as already loaded, and nothing is read.
        if (out[0] != null) {
            return false;
        }
        System.gc();
        try {
            // Each id's data runs from dataOffsets[id] to dataOffsets[id + 1], so the table needs
            // one more entry than the highest id read. An offset of 120000 lies in file 2 (120000
            // / 51200), 17600 bytes in.
            int fileIndex = dataOffsets[ids[0]] / 51200;
            InputStream stream = getClass()
                    .getResourceAsStream(new StringBuffer(String.valueOf(dataFilePrefix)).append(fileIndex).append(".dat").toString());
            for (int n = 0; n < ids.length; n++) {
                if (n == 0) {
                    byte[] skip = new byte[5120];
                    // The skip reads 5120-byte chunks and then the remainder. For 17600 that is
                    // three chunks (15360 bytes) and then 2240 bytes.
                    for (int k = 0; k < dataOffsets[ids[0]] % 51200 / 5120; k++) {
                        stream.read(skip);
                    }
                    stream.read(new byte[dataOffsets[ids[0]] % 51200 % 5120]);
                } else if (dataOffsets[ids[n - 1]] / 51200 != dataOffsets[ids[n]] / 51200) {
                    int nextFile = dataOffsets[ids[n]] / 51200;
                    stream.close();
                    stream = getClass()
                            .getResourceAsStream(new StringBuffer(String.valueOf(dataFilePrefix)).append(nextFile).append(".dat")
                            .toString());
                    byte[] skip = new byte[5120];
                    for (int k = 0; k < dataOffsets[ids[n]] % 51200 / 5120; k++) {
                        stream.read(skip);
                    }
                    stream.read(new byte[dataOffsets[ids[n]] % 51200 % 5120]);
                } else {
                    // In the same file as the previous entry, the stream already sits at that
                    // entry's end, so only the sizes of the ids in between are skipped. This
                    // relies on ids being in ascending order.
                    int gap = 0;
                    for (int k = ids[n - 1] + 1; k < ids[n]; k++) {
                        gap += dataOffsets[k + 1] - dataOffsets[k];
                    }
                    if (gap > 0) {
                        stream.read(new byte[gap]);
                    }
                }
                short id = ids[n];
                int startFile = dataOffsets[id] / 51200;
                int endFile = dataOffsets[id + 1] / 51200;
                int overflow;
                // An entry that crosses a file boundary is split. The part up to the boundary
                // comes from this file, and the tail of dataOffsets[id + 1] % 51200 bytes comes
                // from the start of the next file. An entry from 51000 to 51300 reads 200 bytes
                // here and 100 from file 1.
                if (startFile == endFile) {
                    overflow = 0;
                } else {
                    overflow = dataOffsets[id + 1] % 51200;
                }
                int length = dataOffsets[id + 1] - dataOffsets[id] - overflow;
                out[n] = new byte[length + overflow];
                stream.read(out[n], 0, length);
                if (overflow > 0) {
                    stream.close();
                    stream = getClass()
                            .getResourceAsStream(new StringBuffer(String.valueOf(dataFilePrefix)).append(endFile).append(".dat")
                            .toString());
                    stream.read(out[n], length, overflow);
                }
            }
            stream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean loadImage(int imageId) {
        if (imageId >= 203) {
            return false;
        }
        try {
            // slot is imageId minus the bank base chosen by playerStats[6].
            int slot = imageId - damageNumbers[playerStats[6]];
            if (images[imageId] == null && bankTiles[slot] != null) {
                if (!running) {
                    images[imageId] = Image.createImage(bankTiles[slot], 0, bankTiles[slot].length);
                } else {
                    images[imageId] = createImageByIndex(imageId);
                }
            }
            // The tile bytes are released even when the image already existed, so each slot is
            // used at most once. Any exception, such as bankTiles being null after showMainMenu,
            // returns false.
            bankTiles[slot] = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Ids from 751 up are copies of sourceId = extraImageSources[imageId - 751], drawn with
     * palette bank idOfExtraBanks[imageId - 751]. Returns false when sourceId is in no group, is
     * not in its group's frame list, or anything throws.
     */
    public boolean replaceImage(int imageId) {
        try {
            int sourceId;
            if (imageId < 751) {
                sourceId = imageId;
            } else {
                sourceId = extraImageSources[imageId - 751];
            }
            int group;
            if (sourceId >= 637 && sourceId <= 652) group = 0;
            else if (sourceId >= 653 && sourceId <= 663) group = 1;
            else if (sourceId >= 664 && sourceId <= 674) group = 2;
            else if (sourceId >= 675 && sourceId <= 693) group = 3;
            else if (sourceId >= 694 && sourceId <= 705) group = 4;
            else if (sourceId >= 706 && sourceId <= 717) group = 5;
            else if (sourceId >= 745 && sourceId <= 749) group = 6;
            else if ((sourceId == 316) || (sourceId == 317) || (sourceId == 324) || (sourceId == 330)) group = 7;
            else if ((sourceId == 312) || (sourceId == 314) || (sourceId == 323) || (sourceId == 329)) group = 8;
            else if ((sourceId == 309) || (sourceId == 311) || (sourceId == 322) || (sourceId == 326)) group = 9;
            else if ((sourceId == 319) || (sourceId == 331) || (sourceId == 332) || (sourceId == 333)) group = 10;
            else if ((sourceId == 304) || (sourceId == 305) || (sourceId == 320) || (sourceId == 328)) group = 11;
            else {
                return false;
            }

            for (int k = 0; k < spritesFrames[group].length; k++) {
                if (sourceId == spritesFrames[group][k]) {
                    if (group == 6) {
                        // paletteMode 0 uses palettes[6]; any other value uses extraPalettes[14].
                        if (paletteMode == 0) {
                            if (!running) {
                                images[imageId] = decodeImage(types[group][k], palettes[6]);
                            }
                            else
                                images[imageId] = createImageByIndex(sourceId);
                        }
                        else {
                            if (!running) {
                                images[imageId] = decodeImage(types[group][k], extraPalettes[14]);
                            }
                            else
                                images[imageId] = createImageByIndex(sourceId);
                        }
                        types[group][k] = null;
                        return true;
                    }
                    if ((group >= 0) && (group <= 5)) {
                        if (imageId >= 751) {
                            if (!running) {
                                images[imageId] =
                                        decodeImage(types[group][k],
                                                extraPalettes[idOfExtraBanks[(imageId - 751)]]);
                            }
                            else
                                images[imageId] = createImageByIndex(sourceId);

                            // Groups 0..5 share one raw entry among three users: flag 0 for the
                            // base image, flag 1 for even extra banks and flag 2 for odd ones. The
                            // raw bytes are freed only once all three flags are cleared.
                            if (idOfExtraBanks[(imageId - 751)] % 2 == 0) {
                                imageRefFlags[group][1][k] = 0;
                            }
                            else imageRefFlags[group][2][k] = 0;
                        }
                        else
                        {
                            if (group == 2) {
                                if (!running) {
                                    images[imageId] = decodeImage(types[group][k], null);
                                }
                                else
                                    images[imageId] = createImageByIndex(sourceId);
                            }
                            else {
                                if (!running) {
                                    images[imageId] = decodeImage(types[group][k], palettes[group]);
                                }
                                else
                                    images[imageId] = createImageByIndex(sourceId);
                            }
                            imageRefFlags[group][0][k] = 0;
                        }
                        if ((imageRefFlags[group][0][k] == 0) && (imageRefFlags[group][1][k] == 0)
                                && (imageRefFlags[group][2][k] == 0)) {
                            types[group][k] = null;
                        }
                        return true;
                    }
                    // Groups 7..11 decode without a palette and free their raw data at once.
                    if (!running) {
                        images[imageId] = decodeImage(types[group][k], null);
                    }
                    else
                        images[imageId] = createImageByIndex(sourceId);

                    types[group][k] = null;
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean loadBubbleImage(int imageId)
    {
        int group = 0;
        try {
            // Only ids 527..622 are bubble images, split into six groups. Each raw entry is
            // dropped once its image is made.
            if ((imageId >= 527) && (imageId <= 622)) {
                if ((imageId >= 527) && (imageId <= 541))
                    group = 0;
                else if ((imageId >= 542) && (imageId <= 558))
                    group = 1;
                else if ((imageId >= 559) && (imageId <= 571))
                    group = 2;
                else if ((imageId >= 572) && (imageId <= 593))
                    group = 3;
                else if ((imageId >= 594) && (imageId <= 612))
                    group = 4;
                else if ((imageId >= 613) && (imageId <= 622)) {
                    group = 5;
                }
                for (int k = 0; k < bubbleGroupIds[group].length; k++)
                    if (imageId == bubbleGroupIds[group][k]) {
                        if (!running) {
                            images[imageId] = decodeImage(bubbleImageData[group][k], null);
                        }
                        else {
                            images[imageId] = createImageByIndex(imageId);
                        }

                        bubbleImageData[group][k] = null;
                        return true;
                    }
                return false;
            }
            return false;
        } catch (Exception ex) {
        }
        return false;
    }

    public void loadCommonImages()
    {
        // Mode 0 reads the raw group 6 entries. Mode 1 and modes 2..4 load fixed image sets.
        if (state[43] == 0) {
            readSegments(spritesFrames[6], types[6]);
        }
        if (state[43] == 1) {
            loadImages(new short[] { 543, 544, 545, 638, 648 });
        } else if ((state[43] == 2) || (state[43] == 3) || (state[43] == 4))
        {
            loadImages(new short[] { 614, 615, 616, 617, 620 });
        }
    }

    public int indexOfDialogTarget(int item) {
        // Only the first state[141] entries are in use. An item not found is appended and
        // state[141] grows, so each item keeps one index and is never stored twice.
        for (int i = 0; i < state[141]; i++) {
            if (dialogTargets[i] == item)
                return i;
        }
        dialogTargets[(state[141]++)] = ((short)item);
        return state[141] - 1;
    }

    public void showMainMenu() {
        resetGame(true);
        if (images[220] == null) {
            // Releases the images at imageIds 0..45, 75..142 and 145..201 and marks those slots
            // -1.
            clearTables();
            for (int i = 0; i < 46; i++) {
                releaseImage(imageIds[(0 + i)]);
                imageIds[(0 + i)] = -1;
            }
            for (int i = 1; i <= 68; i++) {
                releaseImage(imageIds[(74 + i)]);
                imageIds[(74 + i)] = -1;
            }
            for (int i = 0; i < 57; i++) {
                releaseImage(imageIds[(145 + i)]);
                imageIds[(145 + i)] = -1;
            }
            bankTiles = null;
            System.gc();
            loadBanner();
        }
        onResume();
        state[3] = 97;
        setMessages("确定", "退出");
    }

    public void drawSettingsMenu(Graphics graphics, boolean bool)
    {
        int cachedHeight = graphics.getFont().getHeight();
        int valueX = 202;

        if (bool) {
            graphics.setColor(0);
            graphics.fillRect(8, 72 - cachedHeight, 224, 152 + cachedHeight);
            graphics.setColor(16777215);
            graphics.drawRect(8, 72 - cachedHeight, 224, 152 + cachedHeight);

            drawColoredText(graphics, getText(169, 31), 78 - cachedHeight, 255, 255, 0, 128, 128, 0);

            drawLeftText(graphics, getText(169, 32), 38, 106 - cachedHeight);

            int y = 106 + graphics.getFont().getHeight() * 1 / 1 - cachedHeight;
            drawLeftText(graphics, getText(169, 38), 38, y + graphics.getFont().getHeight() * 1 / 1 * 0);

            String str1;
            if (playerStats[2] != 0)
                str1 = getText(169, 41);
            else
                str1 = getText(169, 42);
            drawRightText(graphics, str1, valueX, y + graphics.getFont().getHeight() * 1 / 1 * 0);
            drawLeftText(graphics, getText(169, 39), 38, y + graphics.getFont().getHeight() * 1 / 1 * 1);

            String str3;
            // 1 is on, 2 is effects only, and any other value is off.
            if (playerStats[1] == 1)
                str3 = "开";
            else if (playerStats[1] == 2)
                str3 = "效果音";
            else {
                str3 = "关";
            }
            drawRightText(graphics, str3, valueX, y + graphics.getFont().getHeight() * 1 / 1 * 1);
            drawLeftText(graphics, getText(169, 43), 38, y + graphics.getFont().getHeight() * 1 / 1 * 2);
        } else {
            graphics.setFont(largeFont);
            // menuText is true only while the title is drawn in largeFont.
            menuText = true;

            drawLabel(graphics, getText(169, 33), 2 + (19 - state[13]) / 2);

            graphics.setFont(smallFont);

            menuText = false;

            drawLeftText(graphics, getText(169, 34), 38, 56 + graphics.getFont().getHeight() * 1 / 1 * 0);
            drawRightText(graphics, getText(79, playerStats[5]), valueX, 56 + graphics.getFont().getHeight() * 1 / 1 * 0);
            drawLeftText(graphics, getText(169, 35), 38, 56 + graphics.getFont().getHeight() * 1 / 1 * 1);
            String str2;
            if (playerStats[5] != 2)
                str2 = getText(169, 36);
            else {
                str2 = getText(169, 37);
            }
            drawRightText(graphics, str2, valueX, 56 + graphics.getFont().getHeight() * 1 / 1 * 1);
            int i1 = 56 + graphics.getFont().getHeight() * 1 / 1 * 2;
            drawLeftText(graphics, getText(169, 38), 38, i1 + graphics.getFont().getHeight() * 1 / 1 * 0);

            String str1;
            if (playerStats[2] != 0)
                str1 = getText(169, 41);
            else
                str1 = getText(169, 42);
            drawRightText(graphics, str1, valueX, i1 + graphics.getFont().getHeight() * 1 / 1 * 0);
            drawLeftText(graphics, getText(169, 39), 38, i1 + graphics.getFont().getHeight() * 1 / 1 * 1);

            String str4;
            if (playerStats[1] == 1)
                str4 = "开";
            else if (playerStats[1] == 2)
                str4 = "效果音";
            else {
                str4 = "关";
            }
            drawRightText(graphics, str4, valueX, i1 + graphics.getFont().getHeight() * 1 / 1 * 1);
        }
        // Row 0 holds cursor positions for the full-screen menu, and row 1 holds them for the
        // boxed variant (bool true). With a 20-pixel font, row 0 is 74, 114, 134, 154, 174 and row
        // 1 is 100, 122, 142, 162, 182. cachedHeight is the height of the font set on entry, while
        // the rows use the current font, which is smallFont after the full-screen branch.
        frameTable[0][0] = 74;
        frameTable[0][1] = (short) (74 + graphics.getFont().getHeight() * 1 / 1 * 2);
        frameTable[0][2] = (short) (74 + graphics.getFont().getHeight() * 1 / 1 * 3);
        frameTable[0][3] = (short) (74 + graphics.getFont().getHeight() * 1 / 1 * 4);
        frameTable[0][4] = (short) (74 + graphics.getFont().getHeight() * 1 / 1 * 5);
        frameTable[1][0] = 100;
        frameTable[1][1] = (short) (102 + graphics.getFont().getHeight() * 1 / 1);
        frameTable[1][2] = (short) (102 + graphics.getFont().getHeight() * 1 / 1 * 2);
        frameTable[1][3] = (short) (102 + graphics.getFont().getHeight() * 1 / 1 * 3);
        frameTable[1][4] = (short) (102 + graphics.getFont().getHeight() * 1 / 1 * 4);
        drawIcon(graphics, iconIds[0], 16, frameTable[(bool ? 1 : 0)][state[5]] + state[12] - cachedHeight);
    }

    public void drawConfirmDialog(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(14, 80, 212, 116);
        graphics.setColor(16777215);
        graphics.drawRect(14, 80, 212, 116);
        drawColoredText(graphics, getText(169, 44), 93 + state[11] * 0, 255, 255, 0, 128, 128, 0);
        drawColoredText(graphics, getText(169, 45), 93 + state[11] * 1, 255, 255, 0, 128, 128, 0);
        drawLeftText(graphics, getText(169, 46), 57, 141 + state[11] * 0);
        drawLeftText(graphics, getText(169, 47), 57, 141 + state[11] * 1);
        // state[54] picks one of the two option rows, placed state[11] pixels apart and starting
        // at the first option's y of 141.
        drawIcon(graphics, iconIds[0], 36, 141 + state[54] * state[11] + state[12] - 4);
    }

    public void returnToMenu() {
        // Outside states 13, 23, 38 and 43 this goes to the main menu. In those states the game
        // stays, with state[54] set to 1, state[4] to 3 and blank labels.
        if ((state[3] != 13) && (state[3] != 23) && (state[3] != 38) && (state[3] != 43))
        {
            showMainMenu();
        }
        else
        {
            resetGame(false);
            state[54] = 1;
            state[4] = 3;
            setMessages(" ", " ");
        }
    }

    public void buildKeyMasks() {
        // Each mask ORs one bit per key code, so keyCodes values must lie in 0..31. A Java int
        // shift uses only the low five bits of its count, so 32 would set bit 0. Masks 1 and 2
        // cover a single key.
        keyMasks[0] = ((1 << keyCodes[10]) | 1 << keyCodes[0]);
        keyMasks[1] = (1 << keyCodes[16]);
        keyMasks[2] = (1 << keyCodes[5]);
        keyMasks[3] = ((1 << keyCodes[7]) | 1 << keyCodes[1]);
        keyMasks[4] = ((1 << keyCodes[13]) | 1 << keyCodes[2]);
        keyMasks[5] = ((1 << keyCodes[9]) | 1 << keyCodes[3]);
        keyMasks[6] = ((1 << keyCodes[11]) | 1 << keyCodes[4]);
    }
}
