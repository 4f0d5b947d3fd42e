/*
 * Draws a paged text panel whose page number is gameVars[45], handles the two soft keys that open,
 * step through and close an in-game menu, streams a scene's image list into the spriteDefs and
 * itemGrid caches a few entries per call, and starts animations on the per-actor slots. All state
 * is static and shared: gameVars is a register file indexed by number, and the 94-element arrays
 * run in parallel with one index per actor. loadScene records the scene and sets the step counter
 * gameVars[56] to 0. runScript then performs the step that gameVars[56] names, and the default
 * step resumes from loadProgress. updateCursorSprite restarts actor 0 through initSprite and then
 * builds or hides the overlay on actor 93.
 */
package com.velsalor.qq.game;

import java.util.Random;
import unnamed.Listener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuScreen extends Canvas implements Listener, Runnable {
    /**
     * Default canvas size. drawMenuPanel lays out from screenHeight, but takes the width from
     * getWidth().
     */
    int screenWidth = 176;
    int screenHeight = 208;

    boolean paused = false;

    static tenchi2 game;
    static Font smallFont;
    static int helpCount = 0;
    static int selectedIndex;
    static int frameCount2;
    static int sceneCount;
    static String[] messages = { "", "" };
    static Random random = new Random();
    static long lastTickTime;
    static int[] keyHeld2 = new int[8];
    static int[] actionKeys = new int[7];
    static int[] keyCodes = new int[21];
    /**
     * Shared register file. The indices read here are 3 (state), 4 (menu mode), 5 (menu cursor
     * row), 11 (line spacing), 45 (panel page), 56 to 59 (scene loading) and 107 (frame base for
     * image copies).
     */
    static int[] gameVars = new int[144];
    static boolean soundEnabled;
    static boolean stateReset;
    /**
     * One element per actor for every array of length 94. Slot 0 and slot 93 are the ones this
     * code addresses directly.
     */
    static int[] mapnumber = new int[94];
    static int[] actorAnim = new int[94];
    static int[] actorTimer = new int[94];
    static int[] actorPhase = new int[94];
    static boolean[] actorActive = new boolean[94];
    static int[] actorFrame = new int[94];
    static boolean fightingFlag;
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] baseY = new int[94];
    static int[] spriteCooldown = new int[94];
    static int[] charOffsetX = new int[94];
    static int[] charIndex = new int[94];
    static int[] effectX = new int[94];
    static int[] effectY = new int[94];
    static int[] spriteFlags = new int[94];
    static int[] actorSound = new int[94];
    static int[] charSrcW = new int[94];
    static int[] hitboxX = new int[94];
    static int[] effectRef = new int[94];
    static boolean menuDirty;
    static int[] playerStats = new int[17];
    static short[] auxValues = new short[6];
    static int loadProgress = 0;
    /**
     * Cache for resource ids below 449. A value of -1 means the entry is not loaded yet, and
     * runScript only loads entries still at -1.
     */
    static short[] spriteDefs = new short[449];
    /**
     * Ids from 449 upward map to column id - 449, so the usable ids run from 449 to 562. Row 0
     * holds the loaded image, and rows 1 and 2 hold per-copy variants.
     */
    static short[][] itemGrid = new short[3][114];
    static short[] tileCache = new short[7];
    static short[][] animFramesA;
    static int abortCode;
    static int loadStage = 0;
    /**
     * Indexed by gameVars[58]. Gives how many itemGrid rows to fill for each id, so every value
     * must be at most 3.
     */
    static short[] loadTimes;
    static short[][] eventData;

    public void drawMenuPanel(Graphics graphics) {

        // Centres string (100, 19) in a 240-wide span after scaling its width by 4/3. A 90-pixel
        // string scales to 120, giving x1 = (240 - 120) / 2 = 60, and every row of the page uses
        // that same x.
        int x1 = (240 - smallFont.stringWidth(getText(100, 19)) * 4 / 3) / 2;
        graphics.setColor(0);
        // Clip and fill start at minus half the surplus over 180 in each axis. With screenHeight
        // 208 the top is -14 and the height is 208 + 14 = 222, so the band above the origin is
        // blanked as well.
        graphics.setClip(-((getWidth() - 180) / 2), -((screenHeight - 180) / 2) , getWidth(),
                screenHeight + (screenHeight - 180)/2);
        graphics.fillRect(-((getWidth() - 180) / 2), -((screenHeight - 180) / 2) , getWidth(),
               screenHeight + (screenHeight - 180)/2);
        int i = gameVars[3];
        // Vertical positions use 4/3 scaling: 208 * 4 / 3 = 277 in integer arithmetic, so both
        // images sit at y = 229.
        drawImage2(graphics, tileCache[1], 10, screenHeight*4 /3 - 48);
        drawImage2(graphics, tileCache[0], 214, this.screenHeight*4 / 3 - 48);
        // The footer shows the page number one-based from table 69, e.g. page 2 uses getText(69,
        // 3). Page 9 uses a literal string instead.
        String s = getText(100, 2);
        if (gameVars[45] == 9) {
            s = s + "１０";
        } else {
            s = s + getText(69, gameVars[45] + 1);
        }
        s = s + getText(100, 31);
        drawShadowText(graphics, s, this.screenHeight*4 / 3-graphics.getFont().getHeight() * 4 / 3 * 2);
        // The coloured marker appears on every page except page 0 and the pages at 4 or above
        // where playerStats[6] is -1.
        if (gameVars[45] != 0 && (gameVars[45] < 4 || playerStats[6] != -1)) {
            drawColoredText(graphics, getText(100, 30), this.screenHeight*4 /3 - graphics.getFont().getHeight() * 4 / 3 * 3, 255, 255, 0, 128,
                    128, 0);
        }
        // Page 0 builds its heading around playerStats[8], and that same stat picks the option
        // rows drawn beneath it.
        if (gameVars[45] == 0) {
            s = getText(100, 0);
            s += getText(69, playerStats[8] + 1);
            s += getText(100, 1);
            drawOutlinedText(graphics, s, 10);
            drawOptionList(graphics, 40);
        } else if (gameVars[45] == 1) {
            drawOutlinedText(graphics, getText(100, 18), 10);
            // Rows start at y 40 and are spaced gameVars[11] apart. Row n sits at 40 + n *
            // gameVars[11].
            drawCenteredText(graphics, getText(100, 19), x1, 40 + 0 * gameVars[11]);
            drawCenteredText(graphics, getText(100, 20), x1, 40 + 1 * gameVars[11]);
            drawCenteredText(graphics, getText(100, 21), x1, 40 + 2 * gameVars[11]);
            drawCenteredText(graphics, getText(219, 0), x1, 40 + 2 * gameVars[11]);
            drawCenteredText(graphics, getText(100, 22), x1, 40 + 3 * gameVars[11]);
            drawCenteredText(graphics, getText(219, 1), x1, 40 + 4 * gameVars[11]);
        } else if (gameVars[45] == 2) {
            drawOutlinedText(graphics, getText(100, 18), 10);
            drawCenteredText(graphics, getText(100, 23), x1, 40 + 0 * gameVars[11]);
            drawCenteredText(graphics, getText(219, 2), x1, 40 + 1 * gameVars[11]);
            drawCenteredText(graphics, getText(100, 24), x1, 40 + 2 * gameVars[11]);
            drawCenteredText(graphics, getText(219, 3), x1, 40 + 3 * gameVars[11]);
            drawCenteredText(graphics, getText(100, 25), x1, 40 + 4 * gameVars[11]);
            drawCenteredText(graphics, getText(219, 4), x1, 40 + 5 * gameVars[11]);
        } else if (gameVars[45] == 3) {
            drawOutlinedText(graphics, getText(100, 26), 10);
            drawCenteredText(graphics, getText(100, 27), x1, 40 + 0 * gameVars[11]);
            drawCenteredText(graphics, getText(100, 28), x1, 40 + 1 * gameVars[11]);
            drawCenteredText(graphics, getText(100, 29), x1, 40 + 2 * gameVars[11]);
            drawCenteredText(graphics, getText(219, 5), x1, 40 + 3 * gameVars[11]);
            drawCenteredText(graphics, getText(219, 6), x1, 40 + 4 * gameVars[11]);
        } else if (gameVars[45] >= 4 && playerStats[6] == -1) {

            drawShadowText(graphics, getText(100, 62), 88+0*gameVars[11]);
            drawShadowText(graphics, getText(100, 63), 88+1*gameVars[11]);
            drawShadowText(graphics, getText(100, 64), 88+2*gameVars[11]);
        } else if (gameVars[45] == 4) {
            s = getText(100, 32);
            s += getText(82, playerStats[6]);
            s += getText(100, 1);
            drawOutlinedText(graphics, s, 10);
            if (playerStats[6] == 0) {
                drawCenteredText(graphics, getText(100, 33), x1, 40 + 0 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 34), x1, 40 + 1 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 36), x1, 40 + 2 * gameVars[11]);
            } else if (playerStats[6] == 1) {
                drawCenteredText(graphics, getText(100, 37), x1, 40 + 0 * gameVars[11]);
                drawCenteredText(graphics, getText(219, 7), x1, 40 + 0 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 38), x1, 40 + 1 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 39), x1, 40 + 2 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 40), x1, 40 + 3 * gameVars[11]);
                drawCenteredText(graphics, getText(219, 8), x1, 40 + 3 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 41), x1, 40 + 4 * gameVars[11]);
                drawCenteredText(graphics, getText(219, 9), x1, 40 + 4 * gameVars[11]);
            } else if (playerStats[6] == 2) {
                drawCenteredText(graphics, getText(100, 42), x1, 40 + 0 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 43), x1, 40 + 1 * gameVars[11]);
                drawCenteredText(graphics,  getText(100, 45), x1, 40 + 2 * gameVars[11]);
            } else if (playerStats[6] == 3) {
                drawCenteredText(graphics, getText(100, 46), x1, 40 + 0 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 47), x1, 40 + 1 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 49), x1, 40 + 2 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 48), x1, 40 + 3 * gameVars[11]);
            } else if (playerStats[6] == 4) {
                drawCenteredText(graphics, getText(100, 51), x1, 40 + 0 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 52), x1, 40 + 1 * gameVars[11]);
                drawCenteredText(graphics, getText(100, 54), x1, 40 + 2 * gameVars[11]);
            }
        } else if (gameVars[45] == 5) {
            s = getText(100, 55);
            s += getText(82, playerStats[6]);
            s += getText(100, 1);
            drawOutlinedText(graphics, s, 10);
            if (playerStats[6] == 0) {
                drawCenteredText(graphics, getText(100, 56), x1, 40 + 0 * gameVars[11]);
            } else if (playerStats[6] == 1) {
                drawCenteredText(graphics, getText(100, 57), x1, 40 + 0 * gameVars[11]);
            } else if (playerStats[6] == 2) {
                drawCenteredText(graphics, getText(100, 58), x1, 40 + 0 * gameVars[11]);
            } else if (playerStats[6] == 3) {
                drawCenteredText(graphics,  getText(100, 59), x1, 40 + 0 * gameVars[11]);
            } else if (playerStats[6] == 4) {
                drawCenteredText(graphics, getText(100, 60), x1, 40 + 0 * gameVars[11]);
            }
            // Page 5 adds a second heading at y 70 with rows from y 100, except when
            // playerStats[6] is 3. The last two of those rows are skipped when it is 1.
            if (playerStats[6] != 3) {
                s = getText(100, 66);
                s += getText(82, playerStats[6]);
                s += getText(100, 1);
                drawOutlinedText(graphics, s, 70);
                drawCenteredText(graphics,  getText(100, 67), x1, 100 + 0 * gameVars[11]);
                drawCenteredText(graphics,  getText(219, 10), x1, 100 + 1 * gameVars[11]);
                if (playerStats[6] != 1) {
                    drawCenteredText(graphics,  getText(100, 68), x1, 100 + 2 * gameVars[11]);
                    drawCenteredText(graphics,  getText(219, 11), x1, 100 + 3 * gameVars[11]);
                }
            }
        } else if (gameVars[45] == 6) {
            // Pages 6 to 9 share one heading built from (219, 18) and the table 82 entry for
            // playerStats[6].
            s =  getText(219, 18);
            s += getText(82, playerStats[6]);
            s += getText(100, 1);
            drawOutlinedText(graphics, s, 10);
            drawCenteredText(graphics,  getText(219, 12), x1, 40 + 0 * gameVars[11]);
            if (playerStats[6] == 3) {
                drawCenteredText(graphics,  getText(219, 13), x1, 40 + 1 * gameVars[11]);
            } else {
                drawCenteredText(graphics,  getText(219, 14), x1, 40 + 1 * gameVars[11]);
            }
            drawCenteredText(graphics,  getText(219, 15), x1, 40 + 2 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 16), x1, 40 + 3 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 17), x1, 40 + 4 * gameVars[11]);
        } else if (gameVars[45] == 7) {
            s =  getText(219, 18);
            s += getText(82, playerStats[6]);
            s += getText(100, 1);
            drawOutlinedText(graphics, s, 10);
            drawCenteredText(graphics,  getText(219, 19), x1, 40 + 0 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 20), x1, 40 + 1 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 21), x1, 40 + 2 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 22), x1, 40 + 3 * gameVars[11]);
        } else if (gameVars[45] == 8) {
            s =   getText(219, 18);
            s += getText(82, playerStats[6]);
            s += getText(100, 1);
            drawOutlinedText(graphics, s, 10);
            drawCenteredText(graphics,  getText(219, 23), x1, 40 + 0 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 24), x1, 40 + 1 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 25), x1, 40 + 2 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 26), x1, 40 + 3 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 27), x1, 40 + 4 * gameVars[11]);
            drawCenteredText(graphics,  getText(219, 28), x1, 40 + 5 * gameVars[11]);
        } else if (gameVars[45] == 9) {
            s =  getText(219, 18);
            s += getText(82, playerStats[6]);
            s += getText(100, 1);
            drawOutlinedText(graphics, s, 10);
            // Page 9 swaps the second and fourth rows to (219, 30) and (219, 32) when
            // playerStats[6] is 3.
            if (playerStats[6] == 3) {
                drawCenteredText(graphics,  getText(219, 29), x1, 40 + 0 * gameVars[11]);
                drawCenteredText(graphics,  getText(219, 30), x1, 40 + 1 * gameVars[11]);
                drawCenteredText(graphics,  getText(219, 31), x1, 40 + 2 * gameVars[11]);
                drawCenteredText(graphics,  getText(219, 32), x1, 40 + 3 * gameVars[11]);
            } else {
                drawCenteredText(graphics,  getText(219, 29), x1, 40 + 0 * gameVars[11]);
                drawCenteredText(graphics,  getText(219, 33), x1, 40 + 1 * gameVars[11]);
                drawCenteredText(graphics,  getText(219, 31), x1, 40 + 2 * gameVars[11]);
                drawCenteredText(graphics,  getText(219, 34), x1, 40 + 3 * gameVars[11]);
            }
        }
    }

    /**
     * Draws the page 0 option rows from y1 in steps of gameVars[11]. playerStats[8] == 1 gives
     * seven rows (100, 7..13), 0 gives (100, 3..6), and any other value gives (100, 14..17).
     */
    public void drawOptionList(Graphics graphics, int y1) {
        if (playerStats[8] == 0) {
            drawShadowText(graphics, getText(100, 3), y1 + 0 * gameVars[11]);
            drawShadowText(graphics, getText(100, 4), y1 + 1 * gameVars[11]);
            drawShadowText(graphics, getText(100, 5), y1 + 2 * gameVars[11]);
            drawShadowText(graphics, getText(100, 6), y1 + 3 * gameVars[11]);
        } else if (playerStats[8] == 1) {
            drawShadowText(graphics, getText(100, 7), y1 + 0 * gameVars[11]);
            drawShadowText(graphics, getText(100, 8), y1 + 1 * gameVars[11]);
            drawShadowText(graphics, getText(100, 9), y1 + 2 * gameVars[11]);
            drawShadowText(graphics,  getText(100, 10), y1 + 3 * gameVars[11]);
            drawShadowText(graphics,  getText(100, 11), y1 + 4 * gameVars[11]);
            drawShadowText(graphics,  getText(100, 12), y1 + 5 * gameVars[11]);
            drawShadowText(graphics,  getText(100, 13), y1 + 6 * gameVars[11]);
        } else {
            drawShadowText(graphics,  getText(100, 14), y1 + 0 * gameVars[11]);
            drawShadowText(graphics,  getText(100, 15), y1 + 1 * gameVars[11]);
            drawShadowText(graphics,  getText(100, 16), y1 + 2 * gameVars[11]);
            drawShadowText(graphics,  getText(100, 17), y1 + 3 * gameVars[11]);
        }
    }

    /**
     * Raises playerStats[10 + slot] to the floor gameVars[67] and notifies restoreSavedSlots only
     * when the value changed. For slot 2 at 3 with a floor of 5, playerStats[12] becomes 5 and
     * restoreSavedSlots(12) is called.
     */
    public void clampSlotMinimum(int slot) {
        if (playerStats[10 + slot] < gameVars[67]) {
            playerStats[10 + slot] = gameVars[67];
            restoreSavedSlots(10 + slot);
        }
    }

    /**
     * Prepares scene j for runScript: gameVars[59] holds j, gameVars[56] is reset to step 0 and
     * gameVars[57] gets the list length. animFramesA[j] must be non-null. gameVars[2] keeps i, the
     * state becomes 25, the frame base becomes 30, and both soft-key labels become " ", which
     * handleKeyInput treats as blank.
     */
    public void loadScene(int i, int j) {
        gameVars[59] = j;
        gameVars[56] = 0;
        gameVars[57] = animFramesA[j].length;
        gameVars[2] = i;
        gameVars[3] = 25;
        gameVars[107] = 30;
        setMessages(" ", " ");
        clearCaches();
    }
    /**
     * Runs the single loading step that gameVars[56] names. It returns false only when step 7's
     * loadImages call does; every other step returns true.
     */
    public boolean runScript() {
        boolean flag = true;

        int sceneFlag = 0;
        // Requests a collection before any step loads images, so memory released by earlier steps
        // can be reused.
        System.gc();

        // Steps 1 to 6 do work only for scenes 0 to 2. When playerStats[6] is 3 they use resources
        // 743 and 744 and skip the third image (742).
        if (gameVars[59] >= 0 && gameVars[59] <= 2)
            sceneFlag = 1;
        switch (gameVars[56]) {
            case 1 :
                if (sceneFlag == 1) {
                    if (playerStats[6] == 3) {
                        loadImage(743);
                        break;
                    }
                    loadImage(740);
                }
                break;
            case 2 :
                if (sceneFlag == 1) {
                    if (playerStats[6] == 3) {
                        loadImage(744);
                        break;
                    }
                    loadImage(741);
                }
                break;
            case 3 :
                if (sceneFlag == 1 && playerStats[6] != 3)
                    loadImage(742);
                break;
            case 4 :
                if (sceneFlag == 1) {
                    if (playerStats[6] == 3) {
                        // Steps 4 to 6 store the loadDynamicImage results for the same resources
                        // in itemGrid row 1, columns 103 to 107.
                        itemGrid[1][106] = (short) loadDynamicImage(743, 13, 1);
                        break;
                    }
                    itemGrid[1][103] = (short) loadDynamicImage(740, 12, 1);
                }
                break;
            case 5 :
                if (sceneFlag == 1) {
                    if (playerStats[6] == 3) {
                        itemGrid[1][107] = (short) loadDynamicImage(744, 13, 1);
                        break;
                    }
                    itemGrid[1][104] = (short) loadDynamicImage(741, 12, 1);
                }
                break;
            case 6 :
                if (sceneFlag == 1 && playerStats[6] != 3)
                    itemGrid[1][105] = (short) loadDynamicImage(742, 12, 1);
                break;
            case 7 :
                // Loads the scene's eventData list. The result is what runScript returns.
                flag = loadImages(eventData[gameVars[59]]);
                break;
            default :
                // Step 0 and any step above 7 stream animFramesA[scene], resuming at loadProgress.
                loadStage = 2;
                // load at most 10 entries of the scene's list per call
                int k = loadProgress + 10;
                // Clamps the batch end to the list length. With 23 entries and loadProgress 20, k
                // = 23 and this call handles the last 3 entries.
                if (k > animFramesA[gameVars[59]].length)
                    k = animFramesA[gameVars[59]].length;
                // Every branch below increments loadProgress once per entry, so loadProgress
                // tracks l and the next call resumes at the first unhandled entry.
                for (int l = loadProgress; l < k; l++) {
                    short entry = animFramesA[gameVars[59]][l];
                    // entries >= 8192 select the copy count, >= 4096 set the frame base, the rest are resource ids
                    if (entry >= 8192) {
                        // Selects the loadTimes row that decides how many itemGrid rows later ids
                        // fill.
                        gameVars[58] = entry - 8192;
                        loadProgress++;
                    } else if (entry >= 4096) {
                        // Sets the frame base used for the copies, in place of loadScene's default
                        // of 30.
                        gameVars[107] = entry - 4096;
                        loadProgress++;
                    } else {
                        // Because && binds tighter than ||, each id is tested against its own
                        // cache. An id already present, for example a duplicate in the list, is
                        // skipped but still counted.
                        if (entry < 449 && spriteDefs[entry] == -1
                                || entry >= 449 && itemGrid[0][entry - 449] == -1) {
                            if (entry >= 449) {
                                // Row 0 loads resource 390 + (entry - 202). Id 460 maps to column
                                // 11 and resource 648. The other rows first copy the row-0 value,
                                // unless it lies between 740 and 744.
                                for (int i1 = 0; i1 < loadTimes[gameVars[58]]; i1++) {
                                    if (i1 == 0)
                                        itemGrid[i1][entry - 449] = (short) loadImage(390 + (entry - 202));
                                    else if (itemGrid[0][entry - 449] < 740
                                            || itemGrid[0][entry - 449] > 744)
                                        itemGrid[i1][entry - 449] = itemGrid[0][entry - 449];
                                }

                                if (loadTimes[gameVars[58]] > 1) {

                                    // Each copy row is then replaced by loadDynamicImage of its
                                    // own value, with frame (gameVars[107] + i1 - 1) - 271. With
                                    // base 30 and i1 = 1 that is -241.
                                    for (int i1 = 1; i1 < loadTimes[gameVars[58]]; i1++) {
                                        if (itemGrid[0][entry - 449] < 740
                                                || itemGrid[0][entry - 449] > 744)
                                            itemGrid[i1][entry - 449] = (short) loadDynamicImage(
                                                    itemGrid[i1][entry - 449],
                                                    ((gameVars[107] + i1) - 1) - 271, 1);
                                    }
                                }
                            } else {
                                // Ids below 449 use the same offset, e.g. id 300 loads resource
                                // 488.
                                spriteDefs[entry] = (short) loadImage(390 + (entry - 202));
                            }
                        }
                        loadProgress++;
                    }
                }
                break;
        }
        return flag;
    }

    /**
     * Releases the image in row 0 column 113 and collects before loading resource 750 into that
     * slot, so the old image's memory is freed first.
     */
    public void refreshItemSlot() {
        releaseImage(itemGrid[0][113]);
        System.gc();
        itemGrid[0][113] = -1;
        itemGrid[0][113] = (short) loadImage(750);
    }

    /**
     * Clears gameVars[7] and gameVars[74] and switches the state to 8. gameVars[23] ends at 30
     * because the second write replaces the zero.
     */
    public void resetTimers() {
        gameVars[7] = 0;
        gameVars[23] = 0;
        gameVars[74] = 0;
        gameVars[3] = 8;
        gameVars[23] = 30;
    }

    /**
     * Switches to state i with page 0, zeroes gameVars[43] and gameVars[44], puts actor 0 at the
     * origin and clears every actor slot. Both flags are set so other code sees the switch.
     */
    public void enterState(int i) {
        gameVars[43] = 0;
        gameVars[3] = i;
        clearSlotFlags();
        stateReset = true;
        fightingFlag = true;
        gameVars[44] = 0;
        spriteX[0] = 0;
        spriteY[0] = 0;
        gameVars[45] = 0;
    }

    /**
     * Every slot gets spriteType 0 and mapnumber -1. Afterwards updateCursorSprite returns before
     * touching actor 93 until spriteType[93] is set again.
     */
    public void clearSlotFlags() {
        for (int i = 0; i < 94; i++) {

            spriteType[i] = 0;
        }

        for (int i = 0; i < 94; i++)
            mapnumber[i] = -1;
    }

    public void clearAuxValues() {
        for (int i = 0; i < 6; i++) {
            auxValues[i] = 0;
        }
    }


    /**
     * State 803 restores the saved scene and ignores keys. States 98 and above ignore keys
     * entirely. Otherwise the left soft key (keyCodes[17]) and the right one (keyCodes[18]) move
     * the menu mode in gameVars[4] between 0, 1, 2 and 4.
     */
    public void handleKeyInput() {
        if (gameVars[3] == 803) {
            clearKeyState();
            restoreSavedScene();
            return;
        }

        if (gameVars[3] >= 98)
            return;
        if (isActionHeld(keyCodes[17])) {

            // A blank label means that soft key does nothing. It only resets selectedIndex, or
            // frameCount2 for the right key, and returns before clearKeyState, so the key stays
            // held.
            if (messages[0].equals("") || messages[0].equals(" ")) {
                selectedIndex = 0;
                return;
            }
            clearKeyState();
            if (gameVars[4] == 0) {

                if (gameVars[3] == 97)
                    return;
                // In these states the left key opens mode 1 with new labels and wraps a cursor row
                // of 5 or more back to 0. States 29 and 31 call handleBackAction instead.
                if (gameVars[3] == 96 || gameVars[3] == 13
                        || gameVars[3] == 23 || gameVars[3] == 27
                        || gameVars[3] == 36 || gameVars[3] == 33
                        || gameVars[3] == 43) {

                    gameVars[4] = 1;
                    resetScript(false);
                    setMessages("确定", "返回");
                    if (gameVars[5] >= 5)
                        gameVars[5] = 0;
                } else if (gameVars[3] == 27 || gameVars[3] == 96
                        || gameVars[3] == 29 || gameVars[3] == 31)
                    handleBackAction();
            } else if (gameVars[4] == 1 && gameVars[3] != 13) {
                selectedIndex = 0;
                // In mode 1 the cursor row decides the action. Row 0 opens mode 2 at page 0 unless
                // a key from bit keyCodes[3] or keyCodes[4] is held. Row 1 toggles playerStats[2]
                // between 0 and 1. Row 2 changes playerStats[1]. Row 3 closes the menu.
                if (gameVars[5] == 0) {
                    if (!isActionHeld((1 << keyCodes[3])
                            | (1 << keyCodes[4]))) {
                        gameVars[4] = 2;
                        gameVars[45] = 0;
                    }
                } else if (gameVars[5] == 1) {

                    playerStats[2] = (playerStats[2] + 1) % 2;
                    restoreSavedSlots(2);
                } else if (gameVars[5] == 2) {
                    // playerStats[1] wraps within 0..1 in both directions, so checkTimerEvent
                    // receives either 0 or 20.
                    if (isActionHeld(1 << keyCodes[3])) {
                        if (--playerStats[1] < 0)
                            playerStats[1] = 1;
                    } else if (++playerStats[1] > 1)
                        playerStats[1] = 0;

                    checkTimerEvent(playerStats[1] * 20);
                } else if (gameVars[5] == 3) {
                    gameVars[4] = 0;
                    enterMenuScreen();
                }
            } else if (gameVars[4] == 2) {
                // Mode 2 returns to mode 1. menuDirty is set so the menu is redrawn.
                gameVars[4] = 1;
                menuDirty = true;
                setMessages("确定", "返回");
            } else if (gameVars[4] == 4 && gameVars[3] == 29) {
                gameVars[4] = 0;
                setMessages("暂停", messages[1]);
            }
        } else if (isActionHeld(keyCodes[18])) {

            if (messages[1].equals("") || messages[1].equals(" ")) {
                frameCount2 = 0;
                return;
            }
            clearKeyState();
            // Closing the menu raises soundEnabled only around flushPendingState, then restores
            // the default labels.
            if (gameVars[4] == 1) {
                soundEnabled = true;
                gameVars[4] = 0;
                flushPendingState();
                soundEnabled = false;
                menuDirty = true;
                setMessages("暂停", "商城");
            } else if (gameVars[4] != 3) {
                // Mode 4 steps back to mode 1, except in state 29 where the right key is ignored.
                // Mode 3 ignores the right key altogether.
                if (gameVars[4] == 4) {
                    if (gameVars[3] == 29)
                        return;
                    gameVars[4] = 1;
                    menuDirty = true;
                    setMessages("确定", "返回");
                } else {
                    // States 13 and 23 show the confirm menu only in mode 0. State 97 records
                    // abort code 4 and sets gameVars[61] to -1.
                    if (gameVars[3] == 13 || gameVars[3] == 23) {
                        if (gameVars[4] == 0)
                            showConfirmMenu();
                        return;
                    }
                    if (gameVars[3] == 97) {
                        abortCode = 4;
                        gameVars[61] = -1;
                        return;
                    }
                    if (gameVars[3] == 31 || gameVars[3] == 29
                            || gameVars[3] == 26)
                        handleBackAction();
                }
            }
        }
    }

    /**
     * Always restarts actor 0 with animation i, then sets the overlay actor 93 from group
     * gameVars[63]. The base is 44 + (group - 1) * 7 plus an offset: +0 for i 0 or 2, +1 for 1, +2
     * for 3, +3 for 8, +4 for 7 and +5 for 19. Group 2 with i = 3 gives 53.
     */
    public void updateCursorSprite(int i) {

        initSprite(0, i);
        if (spriteType[93] == 0)
            return;

        if (gameVars[63] != 0) {

            actorActive[93] = true;
            // Clears only bit 0x20 so each branch can set it again, by playerStats[6] or
            // unconditionally.
            spriteFlags[93] &= 0xffffffdf;
            if (i == 0 || i == 2) {

                initSprite(93, 44 + (gameVars[63] - 1) * 7);

                if (playerStats[6] == 1 || playerStats[6] == 2
                        || playerStats[6] == 4)
                    spriteFlags[93] |= 0x20;
            } else if (i == 1) {

                initSprite(93, 45 + (gameVars[63] - 1) * 7);

                if (playerStats[6] == 1 || playerStats[6] == 2
                        || playerStats[6] == 4)
                    spriteFlags[93] |= 0x20;
            } else if (i == 3) {

                initSprite(93, 46 + (gameVars[63] - 1) * 7);

                spriteFlags[93] |= 0x20;
            } else if (i == 8 && playerStats[6] != 3
                    && (playerStats[6] != 4 || gameVars[63] != 2)) {

                initSprite(93, 47 + (gameVars[63] - 1) * 7);

                if (playerStats[6] == 0 || playerStats[6] == 4)
                    spriteFlags[93] |= 0x20;
            } else if (i == 19) {

                initSprite(93, 49 + (gameVars[63] - 1) * 7);

                spriteFlags[93] |= 0x20;
            } else if (i == 7
                    && (playerStats[6] == 1 || playerStats[6] == 0 || playerStats[6] == 2)) {

                initSprite(93, 48 + (gameVars[63] - 1) * 7);

            } else {
                // A hidden overlay gets timer -1 and is marked inactive. A missing group
                // (gameVars[63] == 0) hides it the same way.
                actorTimer[93] = -1;
                actorActive[93] = false;
            }
        } else {
            actorTimer[93] = -1;
            actorActive[93] = false;
        }
    }

    /**
     * Resets actor i to frame 0, phase 0 and timer 0 with animation j, sets actorSound to 3, and
     * sets charSrcW to 3 for actor 0 or 7 for others. It then calls updateSprite(i, true).
     */
    public void initSprite(int i, int j) {


        actorAnim[i] = j;

        actorActive[i] = true;

        actorFrame[i] = 0;

        actorTimer[i] = 0;

        actorPhase[i] = 0;

        actorSound[i] = 3;
        if (i == 0)
            charSrcW[i] = 3;
        else
            charSrcW[i] = 7;

        updateSprite(i, true);

        // The timer ends at 1 after the reset, unless updateSprite left it negative, in which case
        // the negative value is kept.
        if (actorTimer[i] >= 0)
            actorTimer[i]++;
    }
}
