package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Dispatcher;
import unnamed.GameListener;

// Game canvas: owns the main loop, input handling, painting and the shared game tables.
final class GameCanvas extends Canvas implements GameListener, Runnable {
    boolean active = false;
    public SpriteSet renderer = new SpriteSet(6, spriteData);
    // Shared state: engine, graphics, fonts, frame timing and key input.
    static tenchi2 engine;
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    static int frameCounter = 0;
    static int counter;
    static int cursorIndex2;
    static int frameCounter2; // countdown drained by the main loop; soft keys register only while it is zero
    static String[] labels = {"", ""};    // [0]=soft-key-left, [1]=soft-key-right legend text
    static long lastTickTime;  // bitmask of the keys currently held down
    static int[] keyStates = new int[8];  // [0]=current held keys, [1]=last frame edge, [2]=pressed this frame,
    //   [5]=last held snapshot (edge detect), [6]=key-event count, [7]=saved count
    static int[] keyCodes = new int[21]; // device key -> action bit table built at init
    static int[] state = new int[144]; // [3]=current screen id, [4]=dialog open, [6]=target frame rate
    static int borderOffset; // vertical margin added to the clip area
    static boolean paused;
    static boolean gameOver3;
    static int[] itemLevels = new int[94];
    static int[] defense2 = new int[94];
    static int[] glyphHeights = new int[94];
    static int[] glyphXs = new int[94];
    static int[] charCodes = new int[94];
    static int[] glyphSizes = new int[94];
    static int[] frameRate = new int[94];
    static int[] extraA = new int[94];
    static boolean[] facesRight = new boolean[94];
    static int[] baseX = new int[94];
    static int[] animSpeed = new int[94];
    static int[] playerStats = new int[17]; // [16]=text table language index
    static boolean busy = false; // when set, the loop reloads frames instead of updating
    static short[] imageIds = new short[449];
    static int battleTick;
    static byte[] dialogBytes = new byte[137]; // flags for the tile objects present in the current map
    static String[][] textTable = new String[5][339]; // [language][index] text
    static short[] currentTiles = null; // flattened triples; the first of each is an object id
    static int scrollStep = 0;
    static boolean confirmPending;
    static boolean cancelPending;
    static int countdown;
    static int currentPoints;
    static int deathCount = 0;
    static int hitCount = 0;
    static boolean titleMode = false;
    static int initState = 0;
    static int flashTimer = 0;
    static int fadeSpeed = 10;
    static long lastSaveTime = 0L;
    static int paintCount = 0;
    static int loadSlot = 0;
    static int[] damageNumbers;
    static short[][] frameTable2;
    static short[] cellWidths;
    static short[] cellHeights;
    static short[] cellSpacing;
    static int[] cellScores;
    static short[] itemCosts;
    static short[] effectPalette;
    static short[] effectX2;
    static short[] effectY2;
    static short[] currencyCodes;
    static int[] effectTimers;
    static short[] itemCosts2;
    static short[] bossChance;
    static short[][] animFrameSets;
    static short[] animLengths;
    static short[] animFlags;
    static short[][] animSequences;
    static int[] animDurations;
    static short[] angleOffsets;
    static short[] boxCoords;
    static short[] bossDamage;
    static short[] baseLayerCodes;
    static short[] menuLabels;
    static short[] counts;
    static int[] colorTable;
    static short[] hitboxWidths;
    static short[] hitboxOffsets;
    static short[] frameDelays;
    static short[] doorPositions;
    static short[] iconIds2;
    static short[][] groupIds;
    static byte[][][] animFrames;
    static short[][] groupIds2;
    static byte[][][] groupCacheAlt;
    static byte[][][] eventScripts;
    static byte[] dirtyLayers;
    static byte[] dirtyTiles;
    static short[] sizeTableB;
    static short[] armorTable;
    static short[][] conditionTable;
    static byte[][] bankTiles;
    private DialogScreen menuController;
    private int promptType;
    private String promptTitle;
    private String promptBody;
    private int promptButtons;
    private boolean promptVisible;
    private Image[] buttonImages;
    private Image backgroundImage;
    private Image logoImage;
    private Dispatcher audioPlayer;

    private final byte difficultyLevel;
    private final byte modeOne;
    private final byte gameMode;
    private final byte languageId;
    private final byte modeFour;
    private final int gameScreenId;
    private int cursorIndex;
    private final int buildVersion;

    static {
        damageNumbers = new int[]{0, 39, 77, 123, 163};
        frameTable2 = new short[][]{{56, 100, 122, 144, 166}, {106, 128, 150, 172, 194}};
        cellWidths = new short[]{0, 22, 0, 30, 30, 30, 30, 30};
        cellHeights = new short[]{0, 24, 16, 20, 18, 22, 14, 14};
        cellSpacing = new short[]{0, 28, 32, 28, 28, 20, 20, 28};
        cellScores = new int[8];
        itemCosts = new short[]{0, 0, 0, 4, 6, 0, 0, 0, 10, 11, 0, 0, 0, 0};
        effectPalette = new short[]{0, 1, 2, 3};
        effectX2 = new short[]{0, 1, 2, 4, 9, 10};
        effectY2 = new short[]{180, 180, 360, 420, 360, 15};
        currencyCodes = new short[]{0, 8352, 8353, 8356, 8359, 8361, 8371, 8371};
        effectTimers = new int[]{100000, 300000, 500000, 1000000, Integer.MAX_VALUE};
        itemCosts2 = new short[]{300, 700, 800, 1000, 3000, 4000};
        bossChance = new short[]{95, 40, 95, 70, 70, 40, 1, 70, 70, 70, 70, 70, 50};
        animFrameSets = new short[][]{{0, 1}, {2, 3, 4, 5, 6}, {7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 17},
                {18, 19, 20, 21, 22}, {}};
        animLengths = new short[]{33, 52, 31, 31, 51};
        animFlags = new short[]{-8, -8, -16, -12, -4};
        animSequences = new short[][]{{200, 250, 300}, {200, 250, 300}, {500, 300, 200}, {500, 150, 150},
                {500, 300, 200}};
        animDurations = new int[]{12000, 20000, 15000, 25000, 80000, 90000};
        angleOffsets = new short[]{-8, -23, 6, -17, -6, -14, 10, -7, -4, -3, -28, -17, -38, -10, -20, -10, -29, -1,
                -17, 1};
        boxCoords = new short[]{132, 24, 137, 50, 143, 11, 137, 40, 113, 60, 0, 0};
        bossDamage = new short[]{0, 512, 1024};
        baseLayerCodes = new short[]{-9216, -8704, -8192};
        menuLabels = new short[]{-16384, -15616, -14848};
        counts = new short[]{2, 1, 3, 2, 1, 2, 3, 3, 1, 1, 1, 1, 1, 1, 1};
        colorTable = new int[]{16711680, 16776960, 1113872, 16711935, 65535, 16777215, 16777215, 16777215,
                16777215};
        hitboxWidths = new short[]{0, 0, 0, 48, 48, 64, 48, 48, 48, 96, 96, 96, 96, 96, 96, 64};
        hitboxOffsets = new short[]{84, 36, -84, 52, 84, -36, 120, 0, -84, -52, 84, 36};
        frameDelays = new short[]{-18, -10, -8, -6, -4, -2, 0, 0, 0, 0, 2, 4, 6, 10, 18, -8, -6, -4, -2, 2, 4, 6,
                8};
        doorPositions = new short[]{40, 166, 50, 196, 30, 226, 100, 166, 110, 196, 90, 226, 40, 166, 50, 196, 30,
                226, 100, 166, 110, 196, 90, 226};
        iconIds2 = new short[]{116, 117, 118};
        groupIds = new short[][]{{637, 638, 639, 640, 641, 642, 643, 644, 645, 646, 647, 648, 649, 650, 651, 652},
                {653, 654, 655, 656, 657, 658, 659, 660, 661, 662, 663},
                {664, 665, 666, 667, 668, 669, 670, 671, 672, 673, 674},
                {675, 676, 677, 678, 679, 680, 681, 682, 683, 684, 685, 686, 687, 688, 689, 690, 691, 692, 693},
                {694, 695, 696, 697, 698, 699, 700, 701, 702, 703, 704, 705},
                {706, 707, 708, 709, 710, 711, 712, 713, 714, 715, 716, 717}, {745, 746, 747, 748, 749},
                {316, 317, 324, 330}, {312, 314, 323, 329}, {309, 311, 322, 326}, {319, 331, 332, 333},
                {304, 305, 320, 328}};
        animFrames = null;
        groupIds2 = new short[][]{{527, 528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540, 541},
                {542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558},
                {559, 560, 561, 562, 563, 564, 565, 566, 567, 568, 569, 570, 571},
                {572, 573, 574, 575, 576, 577, 578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590, 591,
                        592, 593},
                {594, 595, 596, 597, 598, 599, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611, 612},
                {613, 614, 615, 616, 617, 618, 619, 620, 621, 622}};
        groupCacheAlt = null;
        eventScripts = new byte[6][3][];
        dirtyLayers = new byte[6];
        dirtyTiles = new byte[6];
        sizeTableB = new short[]{93, 111, 105, 89, 76, 89};
        armorTable = new short[]{136, 145, 186, 116, 128, 82};
        conditionTable = new short[][]{{396, 404, 405, 634, 635, 636},
                {412, 413, 543, 544, 545, 631, 632, 634, 635, 636, 638, 648},
                {435, 614, 615, 616, 617, 620}, {460, 462, 472, 473, 476, 614, 615, 616, 617, 620},
                {614, 615, 616, 617, 620, 630, 633, 492, 494, 495, 496}, {492},
                {460, 462, 472, 473, 476, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 623, 624, 625,
                        626, 627, 628, 629}, {416, 417, 525, 526, 731, 732, 733, 734, 735, 736, 737, 738, 739}};
        bankTiles = null;
    }

    public GameCanvas(tenchi2 gameEngine) {
        difficultyLevel = 0;
        modeOne = 1;
        gameMode = 2;
        languageId = 3;
        modeFour = 4;
        gameScreenId = 1001;
        cursorIndex = 0;
        buildVersion = 1000;
        backgroundImage = null;
        audioPlayer = null;
        logoImage = null;
        menuController = null;
        promptTitle = "";
        promptBody = "";
        promptVisible = false;
        engine = gameEngine;
        setFullScreenMode(true);
        // Target frame rate of 18 fps, used by the frame pacing in run().
        state[6] = 18;
        state[3] = 0;
        countdown = 1;
        try {
            // A missing logo leaves logoImage null, which paint checks before drawing.
            logoImage = Image.createImage("/logo.png");
        } catch (Exception ignore) {
        }
        // Both flags start true so the first loop pass does not spin before any paint has run.
        confirmPending = true;
        cancelPending = true;
        menuController = new DialogScreen();
        audioPlayer = new Dispatcher(240, 320, this, gameEngine);
        loadSettings();
    }

    public void startGame() {
        Thread thread = new Thread(this);
        thread.start();
        // deathCount 1 makes the next paint re-capture the Graphics and re-clip.
        clearKeys();
        battleTick = 0;
        deathCount = 1;
        frameCounter = 2;
    }

    private void drawPausedScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFFFF);
        // Anchor 16 | 1 is TOP | HCENTER. setColor keeps only the low 24 bits, so this is white.
        graphics.drawString("\u5df2\u6682\u505c", 240 / 2, 320 / 2, 16 | 1);
    }

    private void resumeFromDialog() {
        // The left soft key (keyCodes[17] = -1) restores the screen and labels saved by
        // hideNotify. Resetting counter consumes the latch.
        if (isKeyHeld(keyCodes[17])) {
            counter = 0;
            state[3] = promptType;
            setMessages(promptTitle, promptBody);
            if (!promptVisible) {
                playSound(promptButtons);
            }
            battleTick = 0;
        }
    }

    protected void hideNotify() {
        // Already on the pause screen (803) or on screen 1000 or 1001: nothing to save.
        if (state[3] == 803 || state[3] == 1000 || state[3] == 1001) {
            return;
        }
        // Saves the screen id and the soft-key labels so resumeFromDialog can put them back.
        promptType = state[3];
        state[3] = 803;
        if (!promptVisible) {
            resetGame(true);
        }
        promptTitle = labels[0];
        promptBody = labels[1];
        setMessages("\u786e\u5b9a", "");
    }

    // Loads the soft-key images, resets player stats, inits fonts and sets up the key mapping.
    public void initResources() {
        // If any image fails to load, the exception skips the stat reset, fonts and key table, and
        // is swallowed.
        try {
            buttonImages = new Image[6];
            buttonImages[0] = Image.createImage("/key1.png");
            buttonImages[1] = Image.createImage("/key3.png");
            buttonImages[2] = Image.createImage("/key9.png");
            buttonImages[3] = Image.createImage("/keyS.png");
            buttonImages[4] = Image.createImage("/key7.png");
            buttonImages[5] = Image.createImage("/keyP.png");
            // Resets every stat except playerStats[1], which is carried over.
            for (int i = 0; i < 17; i++) {
                if (i != 1) {
                    playerStats[i] = 0;
                }
            }
            playerStats[0] = 0;
            playerStats[2] = 0;
            playerStats[3] = 1;
            playerStats[5] = 1;
            playerStats[8] = 0;
            playerStats[6] = -1;
            playerStats[4] = 0;
            playerStats[7] = 0;
            playerStats[9] = 1;
            playerStats[16] = 0;
            gameOver3 = true;
            state[124] = -1;
            state[143] = -1;
            state[56] = 0;
            currentPoints = 0;
            state[56] = 0;
            state[57] = 0;
            initFonts();

            System.getProperty("Platform");

            keyCodes[5] = 1;
            keyCodes[6] = 2;
            keyCodes[7] = 3;
            keyCodes[8] = 4;
            keyCodes[9] = 5;
            keyCodes[10] = 6;
            keyCodes[11] = 7;
            keyCodes[12] = 8;
            keyCodes[13] = 9;
            keyCodes[14] = 10;
            keyCodes[15] = 11;
            keyCodes[16] = 12;
            keyCodes[0] = 13;
            keyCodes[1] = 14;
            keyCodes[2] = 15;
            keyCodes[3] = 16;
            keyCodes[4] = 17;
            // -1 and -2 are sentinels that isKeyHeld reads as the left and right soft keys.
            keyCodes[17] = -1;
            keyCodes[18] = -2;
            keyCodes[19] = 0;
            keyCodes[20] = 0;
            clearKeys();
            buildKeyMasks();
        } catch (Exception ignore) {
        }
    }

    public void run() {
        // Countdown -1 shows the logo screen for one second before the loop starts.
        if (countdown == -1) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(1000L);
            } catch (Exception ignore) {
            }
            countdown = 1;
        }
        while (true) {
            try {
                long frameStart = System.currentTimeMillis();
                // Collects garbage every 10th pass. scrollStep wraps from 1001 back to 0.
                if (scrollStep % 10 == 0) {
                    System.gc();
                }
                if (busy) {
                    releaseFrames();
                    loadFrames();
                    busy = false;
                } else {
                    if (initState == 2) {
                        setPhaseDone();
                        initState = 0;
                    }
                    repaint();
                    // Busy-waits until no paint is in progress. Paint clears confirmPending on
                    // entry and sets it back on every exit, so update() never changes state while
                    // a frame is being drawn.
                    while (!confirmPending) {
                    }
                    if (frameCounter2 > 0) {
                        frameCounter2--;
                    }
                    scrollStep++;
                    if (scrollStep > 1000) {
                        scrollStep = 0;
                    }
                    tickCooldown();
                    updateKeyState();
                    onSceneStart();
                    update();
                    while (!cancelPending) {
                    }
                }
                // hitCount 1 is handled once here and becomes 2. The else branch drops it to 0 on
                // the next pass.
                if (hitCount == 1) {
                    hitCount = 2;
                    frameCounter = 2;
                    if (countdown != 0) {
                        Thread.sleep(500L);
                    } else {
                        if (!paused && state[4] == 0 && (state[3] == 13 || state[3] == 23)) {
                            resetGame(false);
                            state[4] = 1;
                            setMessages("\u786e\u5b9a", "\u8fd4\u56de");
                            if (state[5] >= 5) {
                                state[5] = 0;
                            }
                        } else {
                            resumeMusic();
                        }
                        if (lastSaveTime > 0L) {
                            lastSaveTime = 1L;
                            onSceneStart();
                        }
                        battleTick = 0;
                        flashTimer = 0;
                    }
                } else {
                    hitCount = 0;
                }
                // A negative state[61] is handled once, only outside countdown 0. It becomes 1 for
                // countdown 4 and 0 otherwise.
                if (countdown != 0 && state[61] < 0) {
                    if (countdown == 4) {
                        state[61] = 1;
                    } else {
                        state[61] = 0;
                    }
                    setMessages(" ", " ");
                    clearKeys();
                    if (countdown == 12) {
                        resetGame(true);
                    }
                }
                // flashTimer 0 gives a fixed 100 ms sleep (about 10 fps), and 2 sleeps fadeSpeed
                // ms. Any other value uses the paced sleep.
                if (flashTimer == 0) {
                    Thread.sleep(100L);
                } else if (flashTimer == 2) {
                    Thread.sleep(fadeSpeed);
                } else {
                    int frameTime = (int) (System.currentTimeMillis() - frameStart);
                    // Frame pacing: the target is 1000 / state[6] ms per frame. At 18 fps a frame
                    // that took 20 ms sleeps 55 - 20 = 35 ms. A state[6] of 0 throws here and
                    // lands in the catch below.
                    int sleepTime = (1000 / state[6]) - frameTime;
                    if (sleepTime < 1) {
                        Thread.sleep(fadeSpeed);
                    } else {
                        Thread.sleep(sleepTime);
                    }
                }
            } catch (Exception e) {
                countdown = 12;
                state[61] = -1;
            }
        }
    }

    public void clipToScreen() {
        // Undoes any translation so the whole physical screen can be cleared to black first.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Centers the 240-wide view horizontally. On a 360-wide screen the offset is 60. The clip
        // extends 2 * borderOffset above and below a 240-high area: with borderOffset 10 it starts
        // at y -20 and is 280 high.
        graphics.translate(-graphics.getTranslateX() + (getWidth() - 240) / 2, 0);
        graphics.setClip(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2 * 2);
    }

    private void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    // Paint flow: skip unless a fresh frame is due, center the 240-wide view,
    // draw the current mode, then any overlay screen and the soft keys.
    public synchronized void paint(Graphics screen) {
        try {
            if (!cancelPending) {
                confirmPending = true;
                return;
            }
            if (confirmPending) {
                confirmPending = false;
            } else if (!confirmPending) {
                return;
            }
            // Draws only while paintCount equals loadSlot. Each draw advances paintCount, so
            // another draw needs loadSlot to catch up first.
            if (paintCount != loadSlot) {
                confirmPending = true;
                return;
            }
            paintCount++;

            // The first paint keeps its Graphics in the static field that clipToScreen draws on.
            if (graphics == null) {
                graphics = screen;
                if (countdown == -1) {
                    screen.setColor(0);
                    screen.fillRect(0, 0, getWidth(), getHeight());
                    if (logoImage != null) {
                        // Anchor 3 is HCENTER | VCENTER, centering the logo on the screen.
                        screen.drawImage(logoImage, getWidth() >> 1, getHeight() >> 1, 3);
                    }
                }
                if (countdown == 0 || countdown == 1 || countdown == 2) {
                    clipToScreen();
                    if (state[3] != 0 && countdown == 0) {
                        confirmPending = true;
                        return;
                    }
                } else {
                    if (countdown != -1) {
                        clipToScreen();
                    }
                    confirmPending = true;
                    return;
                }
            }
            // deathCount is set to 1 by startGame. It makes the next paint re-capture the
            // Graphics, clear keys and re-clip before normal drawing.
            if (deathCount != 0) {
                deathCount = 0;
                graphics = screen;
                battleTick = 0;
                clearKeys();
                if (countdown == 0 || countdown == 1 || countdown == 2) {
                    clipToScreen();
                    if (state[3] != 0 && state[3] != 25 && state[3] != 2 && state[3] != 35 && state[3] != 10) {
                        confirmPending = true;
                        return;
                    }
                } else {
                    clipToScreen();
                    confirmPending = true;
                    return;
                }
            }
            screen.translate(-screen.getTranslateX() + (getWidth() - 240) / 2, 0);
            screen.setClip(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2 * 2);
            if (busy) {
                confirmPending = true;
                return;
            }
            if (countdown != 0) {
                screen.setFont(smallFont);
                titleMode = false;
                drawScreenMode(screen);
            } else {
                screen.setFont(smallFont);
                titleMode = false;
                paintScreen(screen);
            }
            state[7]++;
            if (state[7] > 100) {
                state[7] = 0;
            }
            if (hitCount == 1 && state[3] != 0 && countdown == 0 && state[3] != 25 && state[3] != 2 && state[3] != 35 && state[3] != 10) {
                clipToScreen();
            }
        } catch (Exception ignore) {
        }

        // Overlay screens draw in full 240x320 coordinates with the centering translate removed.
        switch (state[3]) {
            case 803:
                screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
                screen.setClip(0, 0, 240, 320);

                drawPausedScreen(screen);

                screen.translate(screen.getTranslateX(), screen.getTranslateY());
                break;
            case 1000:
                screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
                screen.setClip(0, 0, 240, 320);
                audioPlayer.paint(screen);
                screen.translate(screen.getTranslateX(), screen.getTranslateY());
                break;
            case 1001:
                drawShop(screen);
                break;
        }
        confirmPending = true;
        // Screen 1000 draws its own content through audioPlayer, so the soft-key legends are left
        // off.
        if (state[3] != 1000) {
            drawSoftKeys(screen);
        }
    }

    public String getText(int base, int offset) {
        // playerStats[16] selects one of 5 languages. base + offset must stay below 339.
        return textTable[playerStats[16]][base + offset];
    }

    // --- Key handling: device key -> action bit mapping and per-frame key state ---

    public void clearKeys() {
        for (int i = 0; i < 8; i++) {
            keyStates[i] = 0;
        }
        lastTickTime = 0L;
    }

    public void keyPressed(int keyCode) {
        // Screen 1000 hands all key events to audioPlayer and skips the game key state.
        if (state[3] == 1000) {
            audioPlayer.keyPressed(keyCode);
            return;
        }
        // '0' also calls applyPendingReset before it is mapped to action 1 like any digit.
        if (keyCode == 48) {
            applyPendingReset();
        }
        // Soft keys latch only while frameCounter2 has counted down to zero. Releasing either soft
        // key forces it back to zero.
        if (frameCounter2 == 0) {
            if (keyCode == -6) {
                counter = 1;
            }
            if (keyCode == -7) {
                cursorIndex2 = 1;
            }
        }
        int action = mapKeyToAction(keyCode);
        // A zero or negative action means the key has no action bit, so nothing is recorded.
        if (action <= 0) {
            return;
        }
        lastTickTime |= 1L << action;
        keyStates[2] |= 1 << action;
        keyStates[6]++;
    }

    public void keyReleased(int keyCode) {
        if (state[3] == 1000) {
            audioPlayer.keyReleased(keyCode);
            return;
        }
        if (keyCode == -6) {
            frameCounter2 = 0;
        }
        if (keyCode == -7) {
            frameCounter2 = 0;
        }
        int action = mapKeyToAction(keyCode);
        if (action <= 0) {
            return;
        }
        lastTickTime &= ~(1L << action);
    }

    public boolean isKeyHeld(int key) {
        if (key == 0) {
            return false;
        }
        // -1 and -2 are not bit masks. They read the left and right soft-key latches set in
        // keyPressed.
        if (key == -1) {
            return counter != 0;
        }
        if (key == -2) {
            return cursorIndex2 != 0;
        }
        return (keyStates[1] & key) != 0;
    }

    public boolean isKeyTapped(int key) {
        // Zero and the negative soft-key codes never count as taps.
        if (key <= 0) {
            return false;
        }
        // True if the key is held now, or was pressed during the last frame even if already
        // released.
        if ((keyStates[0] & key) != 0) {
            return true;
        }
        return isKeyHeld(key);
    }

    public void updateKeyState() {
        // While hitCount is nonzero all input is dropped each frame.
        if (hitCount != 0) {
            clearKeys();
            return;
        }
        keyStates[7] = keyStates[6];
        // Order matters: the presses gathered since the last frame move into [1] before [2] is
        // cleared. The previous held snapshot goes to [5] before [0] is overwritten.
        keyStates[1] = keyStates[2];
        keyStates[2] = 0;
        keyStates[5] = keyStates[0];
        // Action bits run from 1 to 17, so truncating the long mask to int loses none of them.
        keyStates[0] = (int) lastTickTime;
    }

    public int mapKeyToAction(int keyCode) {
        int action = getGameAction(keyCode);
        // Digits are checked before game actions, so 2, 4, 6 and 8 give digit actions 3, 5, 7 and
        // 9, not directions. For example '0' (48) gives 1 and '9' (57) gives 10.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48 + 1;
        }
        if (keyCode == 42) {
            return keyCodes[15];
        }
        if (keyCode == 35) {
            return keyCodes[16];
        }
        // Game action codes: FIRE 8, UP 1, DOWN 6, LEFT 2, RIGHT 5. They map to actions 13 to 17
        // through keyCodes[0..4].
        if (action == 8) {
            return keyCodes[0];
        }
        if (action == 1) {
            return keyCodes[1];
        }
        if (action == 6) {
            return keyCodes[2];
        }
        if (action == 2) {
            return keyCodes[3];
        }
        if (action == 5) {
            return keyCodes[4];
        }
        return 0;
    }

    // Marks in dialogBytes every object that appears in the current tile list,
    // then syncs the image cache.
    public void updateTileFlags() {
        int j = -2;
        for (int i = 0; i < dialogBytes.length; i++) {
            dialogBytes[i] = 0;
        }
        // Steps back through the flattened triples, reading only the first value of each as the
        // object id.
        for (int i = currentTiles.length - 3; i >= 0; i -= 3) {
            int t = currentTiles[i];
            if (t < 512 && imageIds[t] >= 0) {
                // The image id minus 0x186 (390) is the dialogBytes slot, so marked ids must lie
                // in 390..526 to fit the 137 slots. Negative imageIds entries are skipped.
                dialogBytes[imageIds[t] - 0x186] = 1;
            }
        }
        syncImageCache();
    }

}
