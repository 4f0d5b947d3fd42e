/*
 * Drives a menu-and-loading state machine on a 176x208 canvas, and gameplay frames, from one
 * synchronized per-tick method. runFrame reads the current state from gameVars[3] and any open
 * dialog mode from gameVars[4], handles keys through isActionHeld, and moves between states by
 * writing gameVars[3]. Most of the game's data lives in static fields and static parallel arrays
 * shared by all frames. Loading states spread their work over several frames, using gameVars[56]
 * as a step counter and gameVars[57] as its limit. hideNotify and handleResumeKey store and
 * restore the interrupted state and soft key labels around pause state 803.
 */
package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class MenuScreen extends Canvas implements unnamed.Listener, Runnable {
    /**
     * Logical screen size; drawPausedScreen uses the same 176x208 area literally.
     */
    int screenWidth = 176;
    int screenHeight = 208;
    boolean paused = false;
    static tenchi2 game;
    static Graphics graphics = null;
    static Font mediumFont;
    static int frameCount = 0;
    static int selectedIndex;
    static int frameCount2;
    static int titleIndex;
    /**
     * The two soft key labels, left then right, set through setMessages; several states reuse
     * messages[1] to keep the current right label.
     */
    static String[] messages = {"", ""};
    static Random random = new Random();
    static int[] keyHeld2 = new int[8];
    static int[] actionKeys = new int[7];
    static int[] keyCodes = new int[21];
    static int[] gameVars = new int[144];
    static boolean soundEnabled;
    static boolean stageActive;
    static boolean[] flags = new boolean[20];
    /**
     * Parallel per-actor arrays, one entry per slot 0..93; the reload path clears slots 1..93 and
     * leaves slot 0 alone.
     */
    static int[] spriteX2 = new int[94];
    static int[] baseY = new int[94];
    static int[] actorAnim = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static boolean[] spriteVisible = new boolean[94];
    static int[] spriteType = new int[94];
    static int[] actorLayer = new int[94];
    static int[] actorHitTimer = new int[94];
    static int[] spriteX = new int[94];
    static int[] actorGroup = new int[94];
    static int[] actorScore = new int[94];
    static int[] spriteGravity = new int[94];
    static int[] spriteOffsetX = new int[94];
    static int[] actorWait = new int[94];
    static int[] spriteCounter = new int[94];
    static int[] spriteCooldown = new int[94];
    static int[] charAdvance = new int[94];
    static int[] spriteWaitTimer = new int[94];
    static int[] charAdvance2 = new int[94];
    static int[] charIndex = new int[94];
    static int[] actorTargetId = new int[94];
    static int[] actorSkill = new int[94];
    static int[] spriteAi = new int[94];
    static int[] actorDrop = new int[94];
    static int[] hitboxOffsetX = new int[94];
    static int[] hitboxOffsetY = new int[94];
    static int[] actorActive = new int[94];
    static int[] actorMaxHp = new int[94];
    static boolean collisionDirty;
    static boolean repaintPending;
    static boolean dialogOpen;
    static int[] playerStats = new int[17];
    static boolean autoPlayEnabled;
    static boolean newGameFlag;
    static boolean transitionActive;
    static boolean overlayActive;
    static Image[] imageCache = new Image[861];
    static boolean busy = false;
    static int loadProgress = 0;
    static short[] spriteDefs = new short[449];
    static int drawPhase;
    static short[][] animFramesA;
    static short[][] animFramesB;
    static boolean cutsceneDone;
    /**
     * Step of a short onMediaEnd sequence driven in gameplay frames; -1 means no sequence is
     * running.
     */
    static int activeScript = -1;
    static boolean canvasReady;
    static boolean frameReady;
    static String resourcePrefix;
    static int[] chunkOffsets;
    /**
     * Any non-zero value makes runFrame call updateLogic in place of input and state handling;
     * loading sets 12 on error and the reload path sets 5.
     */
    static int abortCode;
    static int errorCode;
    static int reloadFlag = 0;
    static int redrawMode = 0;
    /**
     * scheduledTicks and processedTicks gate runFrame so that logic runs only when processedTicks
     * is exactly one behind scheduledTicks.
     */
    static int scheduledTicks = 0;
    static int processedTicks = 0;
    /**
     * Indexed by playerStats[6]; each value minus 3 is the first of three consecutive spriteDefs
     * entries whose images stage loading drops or rebuilds.
     */
    static short[] attackCosts = {39, 38, 46, 40, 40};
    static short[][] categoryIds;
    static byte[][][] animData;
    static short[][] pendingShortTables2;
    static byte[][][] animDataB;
    static byte[] bytesA;
    static byte[] bytesB;
    private boolean initialized = false;
    /**
     * Index of the last main menu entry; state 97 wraps its selection between 0 and this value.
     */
    private final int mainMenuLast = mainMenuItems.length - 1;
    /**
     * Holds the scroll position and line counts used by the scrolling text states 800 and 801.
     */
    private InfoPanel cursor = new InfoPanel(176, 208);
    /**
     * State and soft key labels saved by hideNotify and put back by handleResumeKey.
     */
    private int cursorIndex;
    private String savedLeftText = "";
    private String savedRightText = "";
    private unnamed.SmsPurchaseView controller = null;
    /**
     * While false, choosing main menu item 0 skips the selection state 26 and goes straight to
     * loading with choice 0.
     */
    private boolean attackBoostBought = false;

    public synchronized void runFrame() {
        // Starts each call at a plain redraw; gameplay frames raise it to 1 or 2 below.
        redrawMode = 0;
        // Before the canvas is ready no logic runs; a redraw is requested and frameReady stays set
        // so the next call can proceed.
        if (!canvasReady) {
            redrawMode = 1;
            frameReady = true;
            return;
        }
        // frameReady works as an entry latch: it is cleared here and set again on every exit path,
        // so a call that finds it false returns at once.
        if (frameReady) frameReady = false;
        else if (!frameReady) return;
        // only run one frame per scheduled tick
        if (processedTicks == scheduledTicks - 1) {
            // Both counters wrap to 0 once processedTicks passes 256, which keeps the comparison
            // above in a small range.
            if (++processedTicks > 256) {
                scheduledTicks = processedTicks = 0;
            }
            // While busy, the frame does nothing except re-arm the latch.
            if (busy) {
                frameReady = true;
                return;
            }
            if (abortCode != 0) {
                updateLogic();
                frameReady = true;
                return;
            }
            // Key state is refreshed before any state reads it through isActionHeld;
            // keyCodes[0..4] are bit positions shifted into a mask, while keyCodes[17] and
            // keyCodes[18] are passed as masks directly.
            handleKeyInput();
            // Captured before dialog or state handling changes gameVars[3].
            int currentMode = gameVars[7];
            // an open dialog takes all key input
            if (gameVars[4] != 0) {
                // Mode 1 moves gameVars[5] between 0 and 1, wrapping at both ends; in state 29 it
                // is pinned to 0.
                if (gameVars[4] == 1) {
                    if (isActionHeld(1 << keyCodes[1])) {
                        gameVars[5] = --gameVars[5] < 0 ? 1 : gameVars[5];
                        if (gameVars[3] == 29) gameVars[5] = 0;
                    } else if (isActionHeld(1 << keyCodes[2])) {
                        gameVars[5] = ++gameVars[5] > 1 ? 0 : gameVars[5];
                        if (gameVars[3] == 29) gameVars[5] = 0;
                    } else if (isActionHeld(1 << keyCodes[3] | 1 << keyCodes[4] | 1 << keyCodes[0]) || isActionHeld(keyCodes[17]))
                    {
                        selectedIndex = 0;
                        switch (gameVars[5]) {
                            case 0:
                                // Option 0 opens mode 2 with its digit reset to 0; option 1 closes
                                // the dialog and returns to the menu screen.
                                gameVars[4] = 2;
                                gameVars[45] = 0;
                                setMessages("确定", " ");
                                break;
                            case 1:
                                gameVars[4] = 0;
                                enterMenuScreen();
                                break;
                        }
                    }
                } else if (gameVars[4] == 2) {
                    // Mode 2 steps the digit in gameVars[45] through 0..9 with wraparound, for
                    // example 9 forward to 0 and 0 back to 9.
                    if (isActionHeld(1 << keyCodes[4])) {
                        gameVars[45] = gameVars[45] < 9 ? gameVars[45] + 1 : 0;
                    } else if (isActionHeld(1 << keyCodes[3])) {
                        gameVars[45] = gameVars[45] > 0 ? gameVars[45] - 1 : 9;
                    }
                } else if (gameVars[4] == 3) {
                    if (isActionHeld(1 << keyCodes[1] | 1 << keyCodes[2])) {
                        // XOR with 1 flips the choice between 0 and 1 on either of the two keys.
                        gameVars[54] = gameVars[54] ^ 1;
                    } else if (isActionHeld(1 << keyCodes[0]))
                    {
                        gameVars[4] = 0;
                        // Choice 0 resets slots and caches and goes back to the menu screen; any
                        // other choice flushes pending state with soundEnabled raised only around
                        // that call.
                        if (gameVars[54] == 0) {
                            clampSlotMinimum(playerStats[6]);
                            clearCaches();
                            enterMenuScreen();
                        } else {
                            soundEnabled = true;
                            flushPendingState();
                            // States 13 and 23 get their own pair of soft key labels; every other
                            // state gets text 92/1 on the left.
                            if (gameVars[3] != 13 && gameVars[3] != 23) setMessages(getText(92, 1), " ");
                            else setMessages("暂停", "商城");
                            soundEnabled = false;
                        }
                    }
                } else if (gameVars[4] == 4) {
                    if (isActionHeld(1 << keyCodes[4] | 1 << keyCodes[0])) {
                        // Mode 4 cycles playerStats[8] through 0, 1, 2 and then rebuilds key masks
                        // and stores the slot, so each change takes effect and persists at once.
                        playerStats[8] = playerStats[8] != 2 ? playerStats[8] + 1 : 0;
                        initKeyMasks();
                        restoreSavedSlots(8);
                    } else if (isActionHeld(1 << keyCodes[3])) {
                        playerStats[8] = playerStats[8] != 0 ? playerStats[8] - 1 : 2;
                        initKeyMasks();
                        restoreSavedSlots(8);
                    }
                }
                // Every dialog mode ends the frame here, so the state switch below does not run
                // while a dialog is open.
                frameReady = true;
                return;
            }
            switch (gameVars[3]) {
                case 0:
                    // Initial state: sets the resource prefix and moves to loading state 2 with
                    // the step counter at 0.
                    resourcePrefix = "/";
                    gameVars[56] = 0;
                    gameVars[3] = 2;
                    break;
                case 1:
                    break;
                case 2:
                    // The first step sets a limit of 12 and checks the timer event; steps 1 to 12
                    // then each load part of the stage, one per frame, before moving to state 4.
                    if (gameVars[56] == 0) {
                        gameVars[57] = 12;
                        checkTimerEvent(playerStats[1] * 20);
                        gameVars[56]++;
                    } else {
                        if (gameVars[56] <= gameVars[57]) {
                            loadStageResources();
                            gameVars[56]++;
                            // A loading error stops the sequence by setting abortCode, so later
                            // frames go to updateLogic.
                            if (errorCode != 0) {
                                abortCode = 12;
                                gameVars[61] = -1;
                            }
                        } else gameVars[3] = 4;
                    }
                    break;
                case 4:
                    // Two frames of font setup are requested through the frameCount handling at
                    // the end of runFrame.
                    frameCount = 2;
                    initialized = false;
                    enterMenuScreen();
                    break;
                // These states need no per-frame logic here.
                case 3:
                case 30:
                case 31:
                case 33:
                case 34:
                case 36:
                case 37:
                case 46:
                case 47:
                    break;
                case 8:
                    // Starts a stage in one frame and moves on to state 11 for the next one.
                    gameVars[3] = 11;
                    gameVars[23] = 110;
                    resetStageState();
                    startStage();
                    stageActive = true;
                    transitionActive = false;
                    break;
                case 11:
                    overlayActive = false;
                    // With playerStats[4] at 0 there is nothing to choose, so play begins in state
                    // 9; otherwise selection state 27 opens.
                    if (playerStats[4] == 0) {
                        enterState(9);
                        resetState(0, 38);
                        repaintPending = true;
                    } else {
                        enterState(27);
                        setMessages(getText(92, 1), messages[1]);
                    }
                    gameVars[23] = 0;
                    gameVars[67] = 0;
                    break;
                case 25: {
                    if (gameVars[56] == 0) {
                        // The step limit is 7 plus one step per 10 frames, rounded up; for a
                        // 23-entry set it is 7 + 2 + 1 = 10, so steps 1 through 10 call
                        // loadNextChunk.
                        gameVars[57] = 7;
                        loadProgress = 0;
                        int length = animFramesA[gameVars[59]].length;
                        gameVars[57] += length / 10;
                        if (length % 10 != 0) {
                            gameVars[57]++;
                        }
                        // The script and the current stage are released and garbage collection is
                        // requested before any new chunks load.
                        resetScript(true);
                        unloadStage();
                        System.gc();
                        gameVars[56]++;
                        break;
                    }
                    if (gameVars[56] <= gameVars[57]) {
                        // The counter advances only when loadNextChunk reports a finished step, so
                        // a step may span several frames.
                        if (loadNextChunk()) gameVars[56]++;
                        break;
                    }
                    int stage = gameVars[59];
                    // Stages 0 to 5 load their own image set plus sets 7 and 11 and fill the first
                    // three slots, slot 2 taking 1 + playerStats[6].
                    if (stage <= 5) {
                        loadImageSet(stage);
                        loadImageSet(7);
                        loadImageSet(11);
                        initSlot(0, 0);
                        assignSlot(1, 0);
                        assignSlot(2, 1 + playerStats[6]);
                        System.gc();
                    } else if (stage == 6) {
                        loadImageSet(9);
                        loadImageSet(10);
                        loadImageSet(12);
                        loadImageSet(11);
                        refreshImages();
                        // For playerStats[6] = 0, attackCosts[0] is 39, so spriteDefs[36], [37]
                        // and [38] name the three images dropped here and rebuilt in stage 7.
                        for (int n = 0; n < 3; n++) {
                            short imageId = spriteDefs[attackCosts[playerStats[6]] - 3 + n];
                            imageCache[imageId] = null;
                        }
                    } else if (stage == 7) {
                        loadImageSet(8);
                        refreshImages();
                        for (int n = 0; n < 3; n++) {
                            short imageId = spriteDefs[attackCosts[playerStats[6]] - 3 + n];
                            if (imageCache[imageId] == null) {
                                if (!paused) {
                                    // The byte length of each image is the gap between its offset
                                    // and the next one in chunkOffsets; while paused, loadImage is
                                    // used.
                                    imageCache[imageId] = Image.createImage(loadResourceBytes(imageId), 0, chunkOffsets[imageId + 1] - chunkOffsets[imageId]);
                                } else {
                                    imageCache[imageId] = loadImage(imageId);
                                }
                            }
                        }
                    }
                    if (gameVars[59] >= 6) {
                        setMessages("确定", messages[1]);
                    }
                    // Returns to the state stored in gameVars[2], which has to be set before
                    // entering state 25.
                    gameVars[3] = gameVars[2];
                    repaintPending = false;
                    break;
                }
                case 26:
                    // choices 1 and 4 are skipped
                    if (isActionHeld(1 << keyCodes[4])) {
                        // Moving forward from 0 lands on 2 and from 3 wraps to 0; moving back goes
                        // 0 to 3, 3 to 2 and 2 to 0.
                        gameVars[61] = (gameVars[61] + 1) % 5;
                        if (gameVars[61] == 1) {
                            gameVars[61] = 2;
                            break;
                        }
                        if (gameVars[61] == 4) {
                            gameVars[61] = 0;
                        }
                        break;
                    }
                    if (isActionHeld(1 << keyCodes[3])) {
                        gameVars[61] = gameVars[61] > 0 ? gameVars[61] - 1 : 4;
                        if (gameVars[61] == 1) {
                            gameVars[61] = 0;
                            break;
                        }
                        if (gameVars[61] == 4) {
                            gameVars[61] = 3;
                        }
                        break;
                    }
                    if (!isActionHeld(1 << keyCodes[0]) && !isActionHeld(keyCodes[17])) {
                        break;
                    }
                    // Confirming starts loading state 35 from step 0.
                    gameVars[56] = 0;
                    gameVars[3] = 35;
                    break;
                case 27: {
                    int maxChoice;
                    // The choice range is 0 to playerStats[4], capped at 4.
                    if ((maxChoice = playerStats[4]) > 4) maxChoice = 4;
                    if (isActionHeld(1 << keyCodes[4])) {
                        gameVars[43] = gameVars[43] >= maxChoice ? 0 : gameVars[43] + 1;
                    } else if (isActionHeld(1 << keyCodes[3])) {
                        gameVars[43] = gameVars[43] <= 0 ? maxChoice : gameVars[43] - 1;
                    } else if (isActionHeld(1 << keyCodes[0]))
                    {
                        if (gameVars[43] <= playerStats[4]) {
                            gameVars[3] = 9;
                            // Choice 0 marks a new game; gameVars[44] is rebuilt from 0 each time
                            // a choice is confirmed.
                            newGameFlag = gameVars[43] == 0;
                            gameVars[44] = 0;
                            // skip to the entry after the chosen number of 64 markers
                            for (int slot = 0; slot < gameVars[43]; slot++) {
                                while (animFramesB[gameVars[44]][0] != 64) gameVars[44]++;
                                gameVars[44]++;
                            }
                            // Choices 0, 1 and 3 reset state with the choice as their first
                            // argument; choices 2 and 4 leave it untouched.
                            if (gameVars[43] < 4 && gameVars[43] != 2) {
                                resetState(0 + gameVars[43], 38);
                                setMessages(" ", " ");
                            }
                        }
                    }
                    break;
                }
                case 29:
                    if (isActionHeld(1 << keyCodes[1])) {
                        gameVars[5] = --gameVars[5] < 0 ? 1 : gameVars[5];
                    } else if (isActionHeld(1 << keyCodes[2])) {
                        gameVars[5] = ++gameVars[5] > 1 ? 0 : gameVars[5];
                    } else if (isActionHeld(1 << keyCodes[3] | 1 << keyCodes[4] | 1 << keyCodes[0]) || isActionHeld(keyCodes[17])) {
                        selectedIndex = 0;
                        switch (gameVars[5]) {
                            case 0: {
                                if (isActionHeld(1 << keyCodes[3])) {
                                    // The left key steps playerStats[5] back through 0..2 and the
                                    // other keys step it forward, both with wraparound, and the
                                    // value is saved at once.
                                    playerStats[5] = playerStats[5] != 0 ? playerStats[5] - 1 : 2;
                                } else {
                                    playerStats[5] = playerStats[5] != 2 ? playerStats[5] + 1 : 0;
                                }
                                restoreSavedSlots(5);
                                break;
                            }
                            case 1:
                                // Option 1 opens dialog mode 4, which takes over input from the
                                // next frame.
                                gameVars[4] = 4;
                                setMessages("确定", "");
                                break;
                        }
                    }
                    break;
                case 35:
                    if (gameVars[56] == 0)
                    {
                        gameVars[57] = 11;
                        setMessages(" ", " ");
                        // The chosen value from state 26 is stored and saved only when it differs
                        // from playerStats[6].
                        if (gameVars[61] != playerStats[6]) {
                            playerStats[6] = gameVars[61];
                            restoreSavedSlots(6);
                        }
                        gameVars[56]++;
                    } else if (gameVars[56] <= gameVars[57]) {
                        // Steps 1 to 11 each call loadPhaseImages and advance only on success;
                        // afterwards the state becomes 7.
                        if (loadPhaseImages()) gameVars[56]++;
                    } else gameVars[3] = 7;
                    break;
                case 7:
                    resetTimers();
                    break;
                case 95:
                    // Opens the main menu, state 97, while keeping the current right label.
                    enterState(97);
                    setMessages(" ", messages[1]);
                    break;
                case 96:
                    // Steps gameVars[45] through 0..9 with wraparound; confirm leaves for the menu
                    // screen.
                    if (isActionHeld(1 << keyCodes[4])) {
                        gameVars[45] = gameVars[45] < 9 ? gameVars[45] + 1 : 0;
                    } else if (isActionHeld(1 << keyCodes[3])) {
                        gameVars[45] = gameVars[45] > 0 ? gameVars[45] - 1 : 9;
                    } else if (isActionHeld(1 << keyCodes[0]))
                    {
                        enterMenuScreen();
                    }
                    break;
                case 97:
                    if (!isActionHeld(1 << keyCodes[0]) && !isActionHeld(keyCodes[17])) {
                        if (isActionHeld(1 << keyCodes[4])) {
                            // The selection wraps from mainMenuLast to 0 and from 0 to
                            // mainMenuLast.
                            gameVars[48] = ++gameVars[48] > mainMenuLast ? 0 : gameVars[48];
                        } else if (isActionHeld(1 << keyCodes[3])) {
                            gameVars[48] = --gameVars[48] < 0 ? mainMenuLast : gameVars[48];
                        }
                    } else {
                        switch (gameVars[48])
                        {
                            case 0:
                                setMessages("确定", "返回");
                                // A playerStats[6] of -1 is treated as choice 0.
                                if (playerStats[6] != -1) {
                                    gameVars[61] = playerStats[6];
                                } else {
                                    gameVars[61] = 0;
                                }
                                gameVars[3] = 26;
                                if (!attackBoostBought) {
                                    gameVars[61] = 0;
                                    gameVars[56] = 0;
                                    gameVars[3] = 35;
                                }
                                // Starting a game resets counters in gameVars, raises dialogOpen
                                // and newGameFlag, and rebuilds key masks before loading begins.
                                gameVars[94] = 0;
                                dialogOpen = true;
                                gameVars[68] = 0;
                                gameVars[95] = 3;
                                gameVars[65] = 0;
                                gameVars[102] = 0;
                                newGameFlag = true;
                                gameVars[28] = 0;
                                gameVars[27] = 0;
                                gameVars[63] = 0;
                                gameVars[64] = 0;
                                initKeyMasks();
                                clearAuxValues();
                                break;
                            case 1:
                                startCanvasThread();
                                break;
                            case 2:
                                // Items 2, 3 and 4 open states 31, 801 and 800, each with only a
                                // right soft label.
                                gameVars[3] = 31;
                                setMessages("", "返回");
                                break;
                            case 3:
                                gameVars[3] = 801;
                                setMessages("", "返回");
                                break;
                            case 4:
                                gameVars[3] = 800;
                                setMessages("", "返回");
                                break;
                        }
                    }
                    break;
                case 800:
                    if (isActionHeld(1 << keyCodes[1])) {
                        // Scroll position stays between 0 and aboutLineCount; keyCodes[18] resets
                        // it and returns to the main menu.
                        cursor.scrollPos = --cursor.scrollPos < 0 ? 0 : cursor.scrollPos;
                    } else if (isActionHeld(1 << keyCodes[2])) {
                        cursor.scrollPos = ++cursor.scrollPos > cursor.aboutLineCount
                                        ? cursor.aboutLineCount
                                        : cursor.scrollPos;
                    } else if (isActionHeld(keyCodes[18])) {
                        cursor.scrollPos = 0;
                        frameCount2 = 0;
                        gameVars[3] = 97;
                        setMessages("确定", "退出");
                    }
                    break;
                case 801:
                    // Same as state 800, bounded by helpLineCount.
                    if (isActionHeld(1 << keyCodes[1])) {
                        cursor.scrollPos = --cursor.scrollPos < 0 ? 0 : cursor.scrollPos;
                    } else if (isActionHeld(1 << keyCodes[2])) {
                        cursor.scrollPos = ++cursor.scrollPos > cursor.helpLineCount ? cursor.helpLineCount : cursor.scrollPos;
                    } else if (isActionHeld(keyCodes[18])) {
                        frameCount2 = 0;
                        cursor.scrollPos = 0;
                        gameVars[3] = 97;
                        setMessages("确定", "退出");
                    }
                    break;
                case 802:
                    // keyCodes[17] resumes through a new CanvasThread; keyCodes[18] ends the
                    // MIDlet through the static game reference.
                    if (isActionHeld(keyCodes[17])) {
                        selectedIndex = 0;
                        startCanvasThread();
                    } else if (isActionHeld(keyCodes[18])) {
                        frameCount2 = 0;
                        ((MIDlet) game).notifyDestroyed();
                    }
                    break;
                case 1000:
                    // States 1000 and 1001 hand all per-frame work to the purchase view or the
                    // shop input handler.
                    controller.update();
                    break;
                case 1001:
                    handleShopInput();
                    break;
                default:
                    // Every other state is a gameplay frame, redrawn by default.
                    redrawMode = 1;
                    updateInput();
                    // cutsceneDone keeps resetSkillState to a single call once collisionDirty is
                    // set outside auto play.
                    if (!cutsceneDone && collisionDirty && !autoPlayEnabled) {
                        cutsceneDone = true;
                        resetSkillState();
                    }
                    for (int i = 0; i < bytesA.length; i++) {
                        // Each pending flag is cleared before its chunks load, so a request set to
                        // 1 is served exactly once.
                        if (bytesA[i] == 1) {
                            bytesA[i] = 0;
                            loadResourceChunks(categoryIds[i], animData[i]);
                        }
                    }
                    for (int i = 0; i < bytesB.length; i++) {
                        if (bytesB[i] == 1) {
                            bytesB[i] = 0;
                            loadResourceChunks(pendingShortTables2[i], animDataB[i]);
                        }
                    }
                    {
                        int state = gameVars[3];
                        // Only these gameplay states check actor collisions and advance the media
                        // sequence.
                        if (state >= 12 && state <= 17 || state >= 21 && state <= 24 || state == 28 || state == 32 || state == 38 || state == 39
                                || state == 40 || state == 41 || state == 44) {
                            // Walks the first gameVars[85] entries of actorLayer, each naming an
                            // actor slot; any active, hidden actor whose spriteX2 is not -1, whose
                            // actorAnim is below 8192 and that collides switches to redraw mode 2.
                            for (int k = 0; k < gameVars[85]; k++)
                            {
                                int n = actorLayer[k];
                                if (spriteActive[n] && !spriteVisible[n] && spriteX2[n] != -1 && actorAnim[n] < 8192
                                        && checkCollision(spriteX2[n], spriteX[n] + baseY[n], spriteType[n])) {
                                    redrawMode = 2;
                                }
                            }
                            if (activeScript >= 0) {
                                // With playerStats[1] at 0 the sequence is dropped; otherwise each
                                // frame that is not busy advances it one step, calling
                                // onMediaEnd(9) at step 1, onMediaEnd(10 + playerStats[6]) at step
                                // 2, and ending it at step 3 or later.
                                if (playerStats[1] == 0) {
                                    activeScript = -1;
                                } else {
                                    if (!busy) {
                                        int j = activeScript;
                                        if (j == 1) onMediaEnd(9);
                                        else if (j == 2) {
                                            if (state == 0) {
                                                activeScript--;
                                            } else {
                                                onMediaEnd(10 + playerStats[6]);
                                            }
                                        } else if (j >= 3) activeScript = -1;
                                        if (activeScript >= 0) activeScript++;
                                    }
                                }
                            }
                        }
                        if (reloadFlag == 1) {
                            // A reload clears hit timers and sprites for slots 1 to 93, resets
                            // script and caches, then sets abortCode 5 so following frames run
                            // updateLogic.
                            reloadFlag = 0;
                            for (int i = 1; i < 94; i++) {
                                actorHitTimer[i] = 0;
                            }
                            for (int i = 1; i < 94; i++) {
                                clearSprite(i);
                            }
                            resetScript(true);
                            clearCaches();
                            clampSlotMinimum(playerStats[6]);
                            abortCode = 5;
                            gameVars[61] = -1;
                        }
                    }
            }
            if (frameCount > 0) {
                // Font setup needs a Graphics object, so the countdown waits while graphics is
                // still null.
                if (graphics != null) {
                    frameCount--;
                    initFonts();
                    repaintPending = true;
                }
            }
            frameReady = true;
        } else {
            // Off-tick calls pull scheduledTicks back to processedTicks when the two have drifted
            // apart.
            if (scheduledTicks < processedTicks || processedTicks < scheduledTicks - 1) {
                scheduledTicks = processedTicks;
            }
            redrawMode = 1;
            frameReady = true;
        }
    }

    private void startCanvasThread() {
        // Each call starts a separate CanvasThread bound to this canvas.
        new CanvasThread(this).start();
    }

    private void drawPausedScreen(Graphics graphics) {
        // Fills the whole 176x208 area with black, then draws the text in white; anchor 17 is
        // Graphics.HCENTER | Graphics.TOP, so the text hangs centered below (88, 104).
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(-1);
        graphics.drawString("已暂停", 88, 104, 17);
    }

    private void handleResumeKey() {
        // Only keyCodes[17] resumes; it restores the state and soft labels saved by hideNotify.
        if (isActionHeld(keyCodes[17])) {
            selectedIndex = 0;
            gameVars[3] = cursorIndex;
            setMessages(savedLeftText, savedRightText);
            drawPhase = 0;
            drawPhase = 0;
        }
    }

    // switches to the paused state 803, remembering the state and soft key labels to restore
    protected void hideNotify() {
        // The pause state itself and the two purchase states are excluded, so a second hide never
        // overwrites the saved state with 803, and purchase screens stay where they are.
        if (gameVars[3] != 803 && gameVars[3] != 1000 && gameVars[3] != 1001) {
            cursorIndex = gameVars[3];
            gameVars[3] = 803;
            savedLeftText = messages[0];
            savedRightText = messages[1];
            setMessages("确定", "");
            return;
        }
    }
}
