/*
 * Loads images on demand into a fixed table of cached image slots and draws the options panel and
 * confirm dialog of a menu screen. Image bytes come from numbered ".dat" resource files. Each file
 * is read in 51200-byte parts, and the table of cumulative offsets gives each id's position and
 * length. The loaders turn buffered bytes into images, either with a palette or, while paused,
 * through PNG creation, and then drop the buffer. Every method shares static arrays: the image
 * cache, the flag and id tables, and the gameVars state block, whose entry 3 holds the current
 * screen state.
 */
package com.velsalor.qq.game;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also acts as listener and Runnable; all of its data lives in static fields, so every
 * instance sees the same cache.
 */
final class MenuScreen extends Canvas implements unnamed.Listener, Runnable {
    /**
     * Default screen size in pixels.
     */
    int screenWidth = 176, screenHeight = 208;
    boolean paused = false;
    static tenchi2 game;
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    static int frameCount = 0;
    static int selectedIndex;
    static int frameCount2;
    static int cameraY;
    static String[] messages = {"", ""};
    static int[] actionKeys = new int[7];
    static int[] keyCodes = new int[21];
    static int[] gameVars = new int[144];
    static int[] charAdvance = new int[94];
    static int[] spriteWaitTimer = new int[94];
    static int[] charIndex = new int[94];
    static int[] actorTargetId = new int[94];
    static int[] playerStats = new int[17];
    /**
     * Slots 390 to 526 are the flag-driven images that releaseAndLoadPending manages, one per
     * flagTable entry (390 + 136 = 526).
     */
    static Image[] imageCache = new Image[861];
    static short[] spriteDefs = new short[449];
    static short[] iconIds = new short[7];
    static byte[][] paletteData = new byte[26][];
    static byte[] flagTable = new byte[137];
    static short[] idTable = new short[64];
    static short[] dynamicIds = new short[110];
    static byte[] dynamicPalettes = new byte[110];
    static byte[][] bankBlobs = new byte[7][];
    static String resourcePrefix;
    /**
     * Cumulative byte offsets of each resource id across all .dat files. Entry s+1 minus entry s
     * gives the length of chunk s, and offset / 51200 gives the number of the file that holds it.
     */
    static int[] chunkOffsets;
    static int hpCur = 0;
    static boolean compactText = false;
    static int[] itemIdsA;
    static short[][] buttonY2;
    static short[][] categoryIds;
    static byte[][][] animData;
    static short[][] pendingShortTables2;
    static byte[][][] animDataB;
    static byte[][][] blobFlags;
    static byte[][] byteRows;

    /**
     * Syncs slots 390..526 with flagTable, freeing cleared ones and loading set ones that are
     * still empty. Returns true with nothing loaded when no slot is missing, otherwise returns the
     * result of loadImages.
     */
    public boolean releaseAndLoadPending() {
        ByteArrayOutputStream byteArrayoutputstream = new ByteArrayOutputStream(1);
        byte[] pendingBytes = (byte[])null;
        short[] pendingIds = (short[])null;
        boolean mustLoad = true;
        for (int i = 0; i <= 136; i++) {
            // Ten indices are exempt and stay cached even when their flag is cleared.
            if (i != 6 && i != 14 && i != 15 && i != 22 && i != 23 && i != 45 && i != 104 && i != 105 && i != 106 && i != 102 && flagTable[i] == 0 && imageCache[i + 390] != null) {
                imageCache[i + 390] = null;
            }
        }

        for (int i = 0; i <= 136; i++) {
            if (flagTable[i] != 0 && imageCache[i + 390] == null) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so indices above 127 come
                // back negative when read from the byte array.
                byteArrayoutputstream.write(i);
            }
        }

        pendingBytes = byteArrayoutputstream.toByteArray();
        byteArrayoutputstream.reset();
        if (pendingBytes.length > 0) {
            pendingIds = new short[pendingBytes.length];
            for (int i = 0; i < pendingBytes.length; i++) {
                int i1 = pendingBytes[i];
                // Undoes the sign of the stored byte, e.g. index 130 is stored as -126 and
                // restored as 130, giving slot id 520.
                if (i1 < 0) {
                    i1 += 256;
                }
                pendingIds[i] = (short) (390 + i1);
            }

            byte[] minIdx = (byte[])null;
            // Sorts the ids ascending so that they are requested in file order.
            for (int i = 0; i < pendingIds.length - 1; i++) {
                for (int j = i + 1; j < pendingIds.length; j++) {
                    if (pendingIds[i] > pendingIds[j]) {
                        short s24 = pendingIds[i];
                        pendingIds[i] = pendingIds[j];
                        pendingIds[j] = s24;
                    }
                }
            }

            return loadImages(pendingIds);
        }
        return mustLoad;
    }

    /**
     * Fills aBytes[j] with the raw bytes of resource id is[j], reading each needed file front to
     * back. The ids must be ascending, because the stream only ever skips forward. Returns false
     * without reading if aBytes[0] is already filled.
     */
    public boolean loadResourceChunks(short[] is, byte[][] aBytes) {
        Object obj = null;
        byte[] abyte0 = (byte[])null;
        if (aBytes[0] != null) {
            return false;
        } else {
            System.gc();
            try {
                // Picks the file that holds the first id. For example, offset 112000 gives file 2
                // (112000 / 51200 = 2), with 9600 bytes into that file.
                int i = chunkOffsets[is[0]] / 51200;
                InputStream is1 = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(i).append(".dat").toString());
                for (int j = 0; j < is.length; j++) {
                    if (j == 0) {
                        byte[] abyte4 = new byte[5120];
                        // Skips whole 5120-byte blocks, then reads the rest as one buffer. For
                        // 9600 that is one block skip, then 4480 bytes.
                        for (int l = 0; l < (chunkOffsets[is[0]] % 51200) / 5120; l++) {
                            is1.read(abyte4);
                        }
                        abyte0 = new byte[(chunkOffsets[is[0]] % 51200) % 5120];
                        is1.read(abyte0);
                    } else if (chunkOffsets[is[j - 1]] / 51200 != chunkOffsets[is[j]] / 51200) {
                        int k = chunkOffsets[is[j]] / 51200;
                        is1.close();
                        is1 = null;
                        is1 = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(k).append(".dat").toString());
                        byte[] abyte6 = new byte[5120];
                        for (int l = 0; l < (chunkOffsets[is[j]] % 51200) / 5120; l++) {
                            is1.read(abyte6);
                        }

                        abyte0 = new byte[(chunkOffsets[is[j]] % 51200) % 5120];
                        is1.read(abyte0);
                    } else {
                        // Same file: the stream already sits at the end of the previous id. Only
                        // the lengths of the ids lying between the previous id and this one are
                        // skipped.
                        int l = 0;
                        for (int k = is[j - 1] + 1; k < is[j]; k++) {
                            l += chunkOffsets[k + 1] - chunkOffsets[k];
                        }
                        if (l > 0) {
                            byte[] abyte2 = new byte[l];
                            is1.read(abyte2);
                        }
                    }
                    byte[] abyte3 = (byte[])null;
                    short s = is[j];
                    // A chunk may cross into the next file; j1 is the part stored there. For
                    // example, a chunk from 51000 to 51300 gives m = 0 and i1 = 1, so j1 = 100 and
                    // k1 = 200. The method reads 200 bytes from file 0, then opens file 1 and
                    // reads 100.
                    int m = chunkOffsets[s] / 51200;
                    int i1 = chunkOffsets[s + 1] / 51200;
                    int j1;
                    if (m == i1) {
                        j1 = 0;
                    } else {
                        j1 = chunkOffsets[s + 1] % 51200;
                    }
                    int k1 = (chunkOffsets[s + 1] - chunkOffsets[s]) - j1;
                    aBytes[j] = new byte[k1 + j1];
                    is1.read(aBytes[j], 0, k1);
                    if (j1 > 0) {
                        is1.close();
                        is1 = null;
                        // The stream is left on the new file, and later ids continue from there.
                        is1 = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(i1).append(".dat").toString());
                        is1.read(aBytes[j], k1, j1);
                    }
                }

                is1.close();
                is1 = null;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Builds slot i (below 203) from byteRows. The row index is relative to
     * itemIdsA[playerStats[6]], e.g. i = 150 with base 140 uses row 10. The row is dropped even
     * when the slot was already built, and true is returned either way.
     */
    public boolean loadPendingImage(int i) {
        if (i >= 203) {
            return false;
        } else {
            try {
                int j = i - itemIdsA[playerStats[6]];
                if (imageCache[i] == null && byteRows[j] != null) {
                    if (!paused) {
                        imageCache[i] = Image.createImage(byteRows[j], 0, byteRows[j].length);
                    } else {
                        imageCache[i] = createPngImage(i);
                    }
                }
                byteRows[j] = null;
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
    }

    /**
     * Ids from 751 up are dynamic slots that map through dynamicIds to a base id; for example, 760
     * uses dynamicIds[9]. The base id picks one of twelve groups by range or exact value. The
     * image is built from that group's animData entry, whose position is found in categoryIds.
     * Returns false when the id fits no group or is not listed.
     */
    public boolean loadCategoryImage(int i) {
        int byte0 = -1;
        int byte1 = 0;
        try {
            if (i < 751) {
                byte0 = i;
            } else {
                byte0 = dynamicIds[i - 751];
            }
            if (byte0 >= 637 && byte0 <= 652) {
                byte1 = 0;
            } else if (byte0 >= 653 && byte0 <= 663) {
                byte1 = 1;
            } else if (byte0 >= 664 && byte0 <= 674) {
                byte1 = 2;
            } else if (byte0 >= 675 && byte0 <= 693) {
                byte1 = 3;
            } else if (byte0 >= 694 && byte0 <= 705) {
                byte1 = 4;
            } else if (byte0 >= 706 && byte0 <= 717) {
                byte1 = 5;
            } else if (byte0 >= 745 && byte0 <= 749) {
                byte1 = 6;
            } else if (byte0 == 316 || byte0 == 317 || byte0 == 324 || byte0 == 330) {
                byte1 = 7;
            } else if (byte0 == 312 || byte0 == 314 || byte0 == 323 || byte0 == 329) {
                byte1 = 8;
            } else if (byte0 == 309 || byte0 == 311 || byte0 == 322 || byte0 == 326) {
                byte1 = 9;
            } else if (byte0 == 319 || byte0 == 331 || byte0 == 332 || byte0 == 333) {
                byte1 = 10;
            } else if (byte0 == 304 || byte0 == 305 || byte0 == 320 || byte0 == 328) {
                byte1 = 11;
            } else {
                return false;
            }
            for (int j = 0; j < categoryIds[byte1].length; j++) {
                if (byte0 == categoryIds[byte1][j]) {
                    // Group 6 takes its palette from bankBlobs[6] when hpCur is zero and from
                    // paletteData[14] otherwise. Its data is freed right away.
                    if (byte1 == 6) {
                        if (hpCur == 0) {
                            if (!paused) {
                                imageCache[i] = createImageWithPalette(animData[byte1][j], bankBlobs[6]);
                            } else {
                                imageCache[i] = createPngImage(byte0);
                            }
                        } else {
                            if (!paused) {
                                imageCache[i] = createImageWithPalette(animData[byte1][j], paletteData[14]);
                            } else {
                                imageCache[i] = createPngImage(byte0);
                            }
                        }
                        animData[byte1][j] = null;
                        return true;
                    }
                    // Groups 0 to 5 can be built in up to three variants, tracked in blobFlags
                    // rows 0, 1 and 2. A dynamic slot uses its own palette, and the parity of that
                    // palette clears row 1 or row 2.
                    if (byte1 >= 0 && byte1 <= 5) {
                        if (i >= 751) {
                            if (!paused) {
                                imageCache[i] = createImageWithPalette(animData[byte1][j], paletteData[dynamicPalettes[i - 751]]);
                            } else {
                                imageCache[i] = createPngImage(byte0);
                            }
                            if (dynamicPalettes[i - 751] % 2 == 0) {
                                blobFlags[byte1][1][j] = 0;
                            } else {
                                blobFlags[byte1][2][j] = 0;
                            }
                        } else {
                            // Group 2 base images are built without a palette, while the other
                            // base groups use their bank blob. Both cases clear row 0.
                            if (byte1 == 2) {
                                if (!paused) {
                                    imageCache[i] = createImageWithPalette(animData[byte1][j], null);
                                } else {
                                    imageCache[i] = createPngImage(byte0);
                                }
                            } else {
                                if (!paused) {
                                    imageCache[i] = createImageWithPalette(animData[byte1][j], bankBlobs[byte1]);
                                } else {
                                    imageCache[i] = createPngImage(byte0);
                                }
                            }
                            blobFlags[byte1][0][j] = 0;
                        }
                        // the source data is freed once every palette variant has been built
                        if (blobFlags[byte1][0][j] == 0 && blobFlags[byte1][1][j] == 0 && blobFlags[byte1][2][j] == 0) {
                            animData[byte1][j] = null;
                        }
                        return true;
                    } else {
                        if (!paused) {
                            imageCache[i] = createImageWithPalette(animData[byte1][j], null);
                        } else {
                            imageCache[i] = createPngImage(byte0);
                        }
                        animData[byte1][j] = null;
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Ids 527..622 fall into six consecutive ranges, each with its own id table and data buffers.
     * Returns true only when the id is listed in its range's table.
     */
    public boolean loadRangeImage(int i) {
        int j = 0;
        try {
            if (i < 527 || i > 622) {
                return false;
            }
            if (i >= 527 && i <= 541) {
                j = 0;
            } else if (i >= 542 && i <= 558) {
                j = 1;
            } else if (i >= 559 && i <= 571) {
                j = 2;
            } else if (i >= 572 && i <= 593) {
                j = 3;
            } else if (i >= 594 && i <= 612) {
                j = 4;
            } else if (i >= 613 && i <= 622) {
                j = 5;
            }
            for (int k = 0; k < pendingShortTables2[j].length; k++) {
                if (i == pendingShortTables2[j][k]) {
                    if (!paused) {
                        imageCache[i] = createImageWithPalette(animDataB[j][k], null);
                    } else {
                        imageCache[i] = createPngImage(i);
                    }
                    animDataB[j][k] = null;
                    return true;
                }
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * gameVars[43] picks what to prepare. State 0 reads the raw bytes of group 6, while states 1
     * to 4 load fixed id sets, listed in ascending order.
     */
    public void loadGroupByState() {
        if (gameVars[43] == 0) {
            loadResourceChunks(categoryIds[6], animData[6]);
        }
        if (gameVars[43] == 1) {
            loadImages(new short[] {
                543, 544, 545, 638, 648
            });
        } else if (gameVars[43] == 2 || gameVars[43] == 3 || gameVars[43] == 4) {
            loadImages(new short[] {
                614, 615, 616, 617, 620
            });
        }
    }

    /**
     * Returns the position of i in the first gameVars[141] entries of idTable, appending it if
     * absent. For example, with table [5, 9] and count 2, interning 7 stores it at 2, raises the
     * count to 3 and returns 2, and interning 9 again returns 1.
     */
    public int internId(int i) {
        for (int j = 0; j < gameVars[141]; j++) {
            if (idTable[j] == i) {
                return j;
            }
        }
        idTable[gameVars[141]++] = (short) i;
        return gameVars[141] - 1;
    }

    /**
     * When slot 220 is empty, frees three sprite ranges (defs 0..45, 75..142 and 145..201), marks
     * them -1 and drops byteRows before loadTempImage runs. It then always switches to state 97
     * and sets both soft-key labels.
     */
    public void enterMenuScreen() {
        resetScript(true);
        if (imageCache[220] == null) {
            clearCaches();
            for (int i = 0; i < 46; i++) {
                releaseImage(spriteDefs[0 + i]);
                spriteDefs[0 + i] = -1;
            }
            for (int j = 1; j <= 68; j++) {
                releaseImage(spriteDefs[74 + j]);
                spriteDefs[74 + j] = -1;
            }
            for (int k = 0; k < 57; k++) {
                releaseImage(spriteDefs[145 + k]);
                spriteDefs[145 + k] = -1;
            }
            byteRows = null;
            System.gc();
            loadTempImage();
        }
        onPause();
        gameVars[3] = 97;
        setMessages("\u786e\u5b9a", "\u9000\u51fa");
    }

    /**
     * Rows are spaced at 4/3 of the font height; for example, a 12-pixel font gives 16. When
     * boxed, the panel is drawn inside a black frame with a two-line header. When not boxed, it
     * shows a title and two labelled settings read from playerStats[5]. The cursor y comes from
     * buttonY2 (row 1 when boxed, row 0 when not) at index gameVars[5], plus the offset in
     * gameVars[12].
     */
    public void drawOptionsPanel(Graphics graphics, boolean boxed) {
        int j = graphics.getFont().getHeight();
        int i = 202;
        int k;
        if (boxed) {
            graphics.setColor(0);
            graphics.fillRect(6, 54 - j, 168, 114 + j);
            graphics.setColor(16777215);
            graphics.drawRect(6, 54 - j, 168, 114 + j);
            drawColoredText(graphics, getText(169, 31), 78 - j, 255, 255, 0, 128, 128, 0);
            drawCenteredText(graphics, getText(169, 32), 38, 106 - j);
            k = 106 + (graphics.getFont().getHeight() * 4) / 3 - j;
        } else {
            graphics.setFont(largeFont);
            compactText = true;
            drawShadowText(graphics, getText(169, 33), 2 + ((19 - gameVars[13]) / 2));
            graphics.setFont(smallFont);
            compactText = false;
            drawCenteredText(graphics, getText(169, 34), 38, 56 + ((graphics.getFont().getHeight() * 4) / 3) * 0);
            drawRightText(graphics, getText(79, playerStats[5]), i, 56 + ((graphics.getFont().getHeight() * 4) / 3) * 0);
            drawCenteredText(graphics, getText(169, 35), 38, 56 + ((graphics.getFont().getHeight() * 4) / 3) * 1);
            String s;
            // The second setting's text depends on whether playerStats[5] equals 2.
            if (playerStats[5] != 2) {
                s = getText(169, 36);
            } else {
                s = getText(169, 37);
            }
            drawRightText(graphics, s, i, 56 + ((graphics.getFont().getHeight() * 4) / 3) * 1);
            k = 56 + ((graphics.getFont().getHeight() * 4) / 3) * 2;
        }
        // In state 29 both the final line and the cursor are hidden.
        if (gameVars[3] != 29) {
            drawCenteredText(graphics, getText(169, 43), 38, k + ((graphics.getFont().getHeight() * 4) / 3) * 0);
        }
        buttonY2[0][0] = 68;
        buttonY2[0][1] = (short)(68 + ((graphics.getFont().getHeight() * 4) / 3) * 2);
        buttonY2[0][2] = (short)(68 + ((graphics.getFont().getHeight() * 4) / 3) * 3);
        buttonY2[0][3] = (short)(68 + ((graphics.getFont().getHeight() * 4) / 3) * 4);
        // Indices 3 and 4 share a y, so both selections put the cursor on the same row.
        buttonY2[0][4] = (short)(68 + ((graphics.getFont().getHeight() * 4) / 3) * 4);
        buttonY2[1][0] = 106;
        buttonY2[1][1] = (short)(106 + ((graphics.getFont().getHeight() * 4) / 3));
        buttonY2[1][2] = (short)(106 + ((graphics.getFont().getHeight() * 4) / 3) * 2);
        buttonY2[1][3] = (short)(106 + ((graphics.getFont().getHeight() * 4) / 3) * 3);
        buttonY2[1][4] = (short)(106 + ((graphics.getFont().getHeight() * 4) / 3) * 3);
        if (gameVars[3] != 29) {
            drawImage2(graphics, iconIds[0], 16, buttonY2[boxed ? 1 : 0][gameVars[5]] + gameVars[12] - j);
        }
    }

    /**
     * Draws a framed dialog with two header lines and two options, each spaced gameVars[11] apart.
     * The cursor row is gameVars[54]; for example, with spacing 16 and choice 1, the cursor y is
     * 141 + 16 + gameVars[12] + 8.
     */
    public void drawConfirmDialog(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(10, 57, 159, 92);
        graphics.setColor(16777215);
        graphics.drawRect(10, 57, 159, 92);
        drawColoredText(graphics, getText(169, 44), 93 + gameVars[11] * 0, 255, 255, 0, 128, 128, 0);
        drawColoredText(graphics, getText(169, 45), 93 + gameVars[11] * 1, 255, 255, 0, 128, 128, 0);
        drawCenteredText(graphics, getText(169, 46), 57, (141 + ((gameVars[11] * 0) + 8)));
        drawCenteredText(graphics, getText(169, 47), 57, (141 + (((gameVars[11] * 1) + 8))));
        drawImage2(graphics, iconIds[0], 36, ((141 + (gameVars[54] * gameVars[11])) + gameVars[12]) + 8);
    }

    /**
     * States 13, 23, 38 and 43 open the confirm step instead of leaving. They set gameVars[4] to 3
     * and preselect option 1 with blank key labels, while any other state returns to the menu
     * screen.
     */
    public void handleBackAction() {
        if (gameVars[3] == 13 || gameVars[3] == 23 || gameVars[3] == 38 || gameVars[3] == 43) {
            resetScript(false);
            gameVars[54] = 1;
            gameVars[4] = 3;
            setMessages(" ", " ");
            return;
        } else {
            enterMenuScreen();
            return;
        }
    }

    /**
     * Each action mask sets one bit per bound key, with keyCodes entries used as bit positions.
     * Actions 0 and 3 to 6 accept two keys each, while actions 1 and 2 accept one.
     */
    public void initKeyMasks() {
        actionKeys[0] = (1 << keyCodes[10]) | (1 << keyCodes[0]);
        actionKeys[1] = 1 << keyCodes[16];
        actionKeys[2] = 1 << keyCodes[5];
        actionKeys[3] = (1 << keyCodes[7]) | (1 << keyCodes[1]);
        actionKeys[4] = (1 << keyCodes[13]) | (1 << keyCodes[2]);
        actionKeys[5] = (1 << keyCodes[9]) | (1 << keyCodes[3]);
        actionKeys[6] = (1 << keyCodes[11]) | (1 << keyCodes[4]);
    }
}
