/*
 * A full-screen game canvas that runs its own frame thread, paints each frame and turns key events
 * into per-frame action bitmasks, while holding the static tables and state arrays the rest of the
 * game reads and writes. The constructor sets the frame rate and handshake flags, and startLoop
 * starts the thread that executes run. Each pass of run asks for a repaint and spins until paint
 * sets paintReady. It then latches the key masks with shiftKeyStates, advances the game with
 * runFrame and sleeps according to timingMode. paint draws either paintState or renderScreen, then
 * an overlay chosen by gameVars[3], and finally the soft-key bar.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Listener;
import unnamed.SmsPurchaseView;

// Game canvas: frame loop, painting and key input.
final class MenuScreen extends Canvas implements Listener, Runnable
{
    /**
     * Logical screen size; setupViewport and paint actually centre a 180-pixel-wide area using
     * getWidth() instead.
     */
    int screenWidth = 176;
    int screenHeight = 208;
    boolean paused = false;
    static tenchi2 game;
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    /**
     * Set to 2 by startLoop and whenever run consumes a blockEvents request.
     */
    static int frameCount = 0;
    /**
     * Becomes 1 when the left soft key (-6) is pressed while cameraY is 0; isActionHeld(-1)
     * reports it.
     */
    static int selectedIndex;
    /**
     * Becomes 1 when the right soft key (-7) is pressed while cameraY is 0; isActionHeld(-2)
     * reports it.
     */
    static int frameCount2;
    /**
     * Counted down by one per frame in run and reset to 0 on soft-key release; soft-key presses
     * only register while it is 0.
     */
    static int cameraY;
    static String[] messages = {"", ""};
    /**
     * Used as a bitmask, not a time: keyPressed sets bit n for action n and keyReleased clears it,
     * so it always holds the actions currently down.
     */
    static long lastTickTime;
    /**
     * Key latches. Slot 2 gathers presses since the last frame, slot 1 holds last frame's presses,
     * slot 0 holds the down mask, slots 5 and 7 keep the previous down mask and press count, and
     * slot 6 counts presses.
     */
    static int[] keyHeld2 = new int[8];
    /**
     * Action numbers by key slot, filled in loadResources; until then every directional lookup
     * yields 0, so mapKeyToAction ignores those keys.
     */
    static int[] keyCodes = new int[21];
    /**
     * Shared state slots. Slot 3 selects the active screen or overlay, slot 6 is the
     * frames-per-second divisor for run, and slot 7 is a paint counter that wraps past 100.
     */
    static int[] gameVars = new int[144];
    static int frameFlags;
    static boolean soundEnabled;
    static boolean loaded;
    static int[] actorLayer = new int[94];
    static int[] spriteOffsetX = new int[94];
    static int[] actorSpriteId = new int[94];
    static boolean[] active = new boolean[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteAi = new int[94];
    static int[] charSrcW = new int[94];
    static int[] entityTimer = new int[94];
    static int[] playerStats = new int[17];
    /**
     * When set, run skips painting and logic for that pass, rebuilds the hit slots and clears it;
     * paint also bails out while it is set.
     */
    static boolean busy = false;
    static short[] spriteDefs = new short[449];
    static int drawPhase;
    /**
     * One flag per sprite-definition value from 390 upward, rebuilt by refreshItemFlags.
     */
    static byte[] flagTable = new byte[137];
    /**
     * Text rows indexed by playerStats[16], then by the id passed to getText.
     */
    static String[][] textTable = new String[5][332];
    static short[] currentTiles = null;
    /**
     * Incremented every frame and wrapped to 0 after it exceeds 1000, so it stays within 0..1000.
     */
    static int cursorRow = 0;
    /**
     * Handshake with run: paint sets this when it finishes or declines a frame, and run spins
     * until it is true after each repaint request.
     */
    static boolean paintReady;
    static boolean updateReady;
    /**
     * Non-zero selects paintState instead of renderScreen. Value 4 makes run set gameVars[61] to 1
     * rather than 0.
     */
    static int abortCode;
    static int errorCode;
    /**
     * A non-zero value makes the next paint re-capture the Graphics, reset drawPhase and keys, and
     * redo the viewport; startLoop sets it to 1.
     */
    static int hpMax = 0;
    /**
     * Set to 1 to request a reset; run moves it to 2 for one pass and then back to 0, and
     * shiftKeyStates discards input while it is non-zero.
     */
    static int blockEvents = 0;
    static boolean compactText = false;
    static int actionCode = 0;
    /**
     * Chooses run's pacing: 0 sleeps 100 ms, 2 sleeps maxLevel ms, and any other value paces to
     * the gameVars[6] frame rate.
     */
    static int timingMode = 0;
    /**
     * Milliseconds slept when pacing is minimal or the frame has overrun its budget.
     */
    static int maxLevel = 10;
    static long saveStamp = 0L;
    /**
     * A frame is drawn only when paintCounter equals paintTarget, and each drawn frame advances
     * paintCounter.
     */
    static int paintCounter = 0;
    static int paintTarget = 0;
    static int[] menuColumnX = {0, 39, 77, 123, 163};
    static short[][] menuRowY = {{56, 100, 122, 144, 166}, {106, 128, 150, 172, 194}};
    static short[] actorOffsets = {0, 22, 0, 30, 30, 30, 30, 30};
    static short[] actorWidths = {0, 24, 16, 20, 18, 22, 14, 14};
    static short[] actorHeights = {0, 28, 32, 28, 28, 20, 20, 28};
    static int[] actorValues = new int[8];
    static short[] stageMapIds = {0, 0, 0, 4, 6, 0, 0, 0, 10, 11, 0, 0, 0, 0};
    static short[] directionOrder = {0, 1, 2, 3};
    static short[] chapterStages = {0, 1, 2, 4, 9, 10};
    static short[] stageDurations = {180, 180, 360, 420, 360, 15};
    static short[] unlockCodes = {0, 8352, 8353, 8356, 8359, 8361, 8371, 8371};
    static int[] scoreThresholds = {100000, 300000, 500000, 1000000, Integer.MAX_VALUE};
    static short[] itemPrices = {300, 700, 800, 1000, 3000, 4000};
    static short[] hitChances = {95, 40, 95, 70, 70, 40, 1, 70, 70, 70, 70, 70, 50};
    static short[][] chapterLevels = {{0, 1}, {2, 3, 4, 5, 6}, {7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 17},
            {18, 19, 20, 21, 22}, {}};
    static short[] bossWidths = {33, 52, 31, 31, 51};
    static short[] bossOffsetsY = {-8, -8, -16, -12, -4};
    static short[][] bossStats = {{200, 250, 300}, {200, 250, 300}, {500, 300, 200}, {500, 150, 150},
            {500, 300, 200}};
    static int[] stageRewards = {12000, 20000, 15000, 25000, 80000, 90000};
    static short[] hitBoxOffsets = {-8, -23, 6, -17, -6, -14, 10, -7, -4, -3, -28, -17, -38, -10, -20, -10, -29,
            -1, -17, 1};
    static short[] panelPositions = {132, 24, 137, 50, 143, 11, 137, 40, 113, 60, 0, 0};
    static short[] tileBanks = {0, 512, 1024};
    static short[] highTileBanks = {-9216, -8704, -8192};
    static short[] topTileBanks = {-16384, -15616, -14848};
    static short[] effectLayers = {2, 1, 3, 2, 1, 2, 3, 3, 1, 1, 1, 1, 1, 1, 1};
    static int[] textColors = {16711680, 16776960, 1113872, 16711935, 65535, 16777215, 16777215, 16777215,
            16777215};
    static short[] frameDelays = {0, 0, 0, 48, 48, 64, 48, 48, 48, 96, 96, 96, 96, 96, 96, 64};
    static short[] shakeOffsets = {84, 36, -84, 52, 84, -36, 120, 0, -84, -52, 84, 36};
    static short[] bounceOffsets = {-18, -10, -8, -6, -4, -2, 0, 0, 0, 0, 2, 4, 6, 10, 18, -8, -6, -4, -2, 2, 4,
            6, 8};
    static short[] spawnPoints = {40, 166, 50, 196, 30, 226, 100, 166, 110, 196, 90, 226, 40, 166, 50, 196, 30,
            226, 100, 166, 110, 196, 90, 226};
    static short[] menuTextIds = {116, 117, 118};
    static short[][] storyTextIds = {{637, 638, 639, 640, 641, 642, 643, 644, 645, 646, 647, 648, 649, 650, 651, 652},
            {653, 654, 655, 656, 657, 658, 659, 660, 661, 662, 663},
            {664, 665, 666, 667, 668, 669, 670, 671, 672, 673, 674},
            {675, 676, 677, 678, 679, 680, 681, 682, 683, 684, 685, 686, 687, 688, 689, 690, 691, 692, 693},
            {694, 695, 696, 697, 698, 699, 700, 701, 702, 703, 704, 705},
            {706, 707, 708, 709, 710, 711, 712, 713, 714, 715, 716, 717}, {745, 746, 747, 748, 749},
            {316, 317, 324, 330}, {312, 314, 323, 329}, {309, 311, 322, 326}, {319, 331, 332, 333},
            {304, 305, 320, 328}};
    static byte[][][] storyData = null;
    static short[][] dialogTextIds = {{527, 528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540, 541},
            {542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558},
            {559, 560, 561, 562, 563, 564, 565, 566, 567, 568, 569, 570, 571},
            {572, 573, 574, 575, 576, 577, 578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590, 591,
            592, 593},
            {594, 595, 596, 597, 598, 599, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611, 612},
            {613, 614, 615, 616, 617, 618, 619, 620, 621, 622}};
    static byte[][][] dialogData = null;
    static byte[][][] stageImageData = new byte[6][3][];
    static byte[] stageFlags = new byte[6];
    static byte[] stageProgress = new byte[6];
    static short[] portraitX = {93, 111, 105, 89, 76, 89};
    static short[] portraitY = {136, 145, 186, 116, 128, 82};
    static short[][] stageResourceIds = {{396, 404, 405, 634, 635, 636},
            {412, 413, 543, 544, 545, 631, 632, 634, 635, 636, 638, 648},
            {435, 614, 615, 616, 617, 620}, {460, 462, 472, 473, 476, 614, 615, 616, 617, 620},
            {614, 615, 616, 617, 620, 630, 633, 492, 494, 495, 496}, {492},
            {460, 462, 472, 473, 476, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 623, 624, 625,
            626, 627, 628, 629}, {416, 417, 525, 526, 731, 732, 733, 734, 735, 736, 737, 738, 739}};
    static byte[][] resourceData = null;
    private Image[] keyImages;
    private boolean initialized = false;
    private InfoPanel infoPanel = new InfoPanel(176, 208);
    private SmsPurchaseView controller = null;
    private boolean hintEnabled = false;
    private final byte keyUp;
    private final byte keyDown;
    private final byte keyLeft;
    private final byte keyRight;
    private final byte keyFire;
    private final int keyRepeatDelay;
    private int keyHeld;
    private final int keyMask;

    /**
     * Both handshake flags start true so that the first repaint and the first update wait in run
     * pass straight through; gameVars[6] = 18 gives about 55 ms per frame (1000 / 18).
     */
    public MenuScreen(tenchi2 game)
    {
        keyUp = 0;
        keyDown = 1;
        keyLeft = 2;
        keyRight = 3;
        keyFire = 4;
        keyRepeatDelay = 1001;
        keyHeld = 0;
        keyMask = 1000;
        MenuScreen.game = game;
        setFullScreenMode(true);
        gameVars[6] = 18;
        gameVars[3] = 0;
        abortCode = 1;
        paintReady = true;
        updateReady = true;
        controller = new SmsPurchaseView(176, 208, this, game);
        loadProgress();
    }

    /**
     * Resets input and forces the next paint to redo its setup (hpMax = 1) before the frame thread
     * starts, so the first frame draws from a fresh viewport.
     */
    public void startLoop()
    {
        clearKeyState();
        drawPhase = 0;
        hpMax = 1;
        frameCount = 2;
        (new Thread(this)).start();
    }
    
    public void loadResources()
    {
        // Any failure here, such as a missing key image, drops straight to the empty catch and
        // skips the remaining setup, including fonts and key mapping.
        try
        {
            keyImages = new Image[6];
            keyImages[0] = Image.createImage("/key1.png");
            keyImages[1] = Image.createImage("/key3.png");
            keyImages[2] = Image.createImage("/key9.png");
            keyImages[3] = Image.createImage("/keyS.png");
            keyImages[4] = Image.createImage("/key7.png");
            keyImages[5] = Image.createImage("/keyP.png");
            for (int i = 0; i < 17; i++)
            {
                playerStats[i] = 0;
            }

            // playerStats[16] picks the textTable row used by getText, so it must stay within
            // 0..4.
            playerStats[0] = 0;
            playerStats[1] = 1;
            playerStats[2] = 0;
            playerStats[3] = 1;
            playerStats[5] = 1;
            playerStats[8] = 0;
            playerStats[6] = -1;
            playerStats[4] = 0;
            playerStats[7] = 0;
            playerStats[9] = 1;
            playerStats[16] = 0;
            loaded = true;
            gameVars[124] = -1;
            gameVars[143] = -1;
            gameVars[56] = 0;
            errorCode = 0;
            gameVars[56] = 0;
            gameVars[57] = 0;
            initFonts();
            System.getProperty("Platform");
            // Digits are mapped directly by mapKeyToAction as 1..10; these entries give '*' 11,
            // '#' 12 and FIRE, UP, DOWN, LEFT, RIGHT 13..17, and all of these fit as bit positions
            // in an int mask.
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
            // -1 and -2 match the sentinels isActionHeld treats as the left and right soft keys.
            keyCodes[17] = -1;
            keyCodes[18] = -2;
            keyCodes[19] = 0;
            keyCodes[20] = 0;
            clearKeyState();
            initKeyMasks();
        }
        catch(Exception e)
        {
        }
    }

    public void run()
    {
        // On an exception anywhere in the loop (including a gameVars[6] of 0 in the pacing
        // division) the catch returns and the thread ends.
        if(abortCode == -1)
        {
            abortCode = 1;
        }
        try
        {
            while(true)
            {
                long l = System.currentTimeMillis();
                if(busy)
                {
                    releaseHitSlots();
                    initHitSlots();
                    busy = false;
                } else
                {
                    // actionCode 2 is consumed once here before the repaint request.
                    if(actionCode == 2)
                    {
                        setScreenReady();
                        actionCode = 0;
                    }
                    repaint();
                    // wait until the frame has been painted
                    for(; !paintReady;);
                    if(cameraY > 0)
                    {
                        cameraY--;
                    }
                    cursorRow++;
                    if(cursorRow > 1000)
                    {
                        cursorRow = 0;
                    }
                    // Input is latched after paint and before runFrame, so the game logic sees one
                    // consistent key snapshot per frame.
                    shiftKeyStates();
                    runFrame();
                    for(; !updateReady;);
                }
                if(blockEvents == 1)
                {
                    blockEvents = 2;
                    frameCount = 2;
                    if(abortCode != 0)
                    {
                        Thread.sleep(500L);
                    } else
                    {
                        // Only while sound is off, gameVars[4] is 0 and the screen is 13 or 23,
                        // this marks gameVars[4], sets the soft-key labels and wraps gameVars[5]
                        // to 0 once it reaches 5.
                        if(!soundEnabled && gameVars[4] == 0 && (gameVars[3] == 13 || gameVars[3] == 23))
                        {
                            gameVars[4] = 1;
                            setMessages("\u786e\u5b9a", "\u8fd4\u56de");
                            if (gameVars[5] >= 5)
                            {
                                gameVars[5] = 0;
                            }
                        }
                        if(saveStamp > 0L)
                        {
                            saveStamp = 1L;
                        }
                        drawPhase = 0;
                        timingMode = 0;
                    }
                } else
                {
                    blockEvents = 0;
                }
                // A negative gameVars[61] is resolved once while abortCode is non-zero, and the
                // labels and keys are reset with it.
                if(abortCode != 0 && gameVars[61] < 0)
                {
                    if(abortCode == 4)
                    {
                        gameVars[61] = 1;
                    } else
                    {
                        gameVars[61] = 0;
                    }
                    setMessages(" ", " ");
                    clearKeyState();
                }
                if(timingMode == 0)
                {
                    Thread.sleep(100L);
                    continue;
                }
                if(timingMode == 2)
                {
                    Thread.sleep(maxLevel);
                    continue;
                }
                // remaining time of this frame at the configured frame rate
                long j = 1000 / gameVars[6] - (System.currentTimeMillis() - l);
                // Example at 18 fps: a 20 ms frame leaves 55 - 20 = 35 ms of sleep, while a 60 ms
                // frame gives -5, so only maxLevel ms is slept.
                if(j < 1L)
                {
                    Thread.sleep(maxLevel);
                    continue;
                }
                Thread.sleep(j);
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Clears the full device width to black, then translates so a 180-pixel area is centred (with
     * width 176 that offset is -2) and clips it vertically with frameFlags * 2 margin above and
     * below. For example, frameFlags 3 gives clip y -6 and height 192.
     */
    public void setupViewport()
    {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, getWidth(), screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), screenHeight);
        graphics.translate(-graphics.getTranslateX() + (getWidth() - 180) / 2, 0);
        graphics.setClip(0, 0 - frameFlags * 2, 180, 180 + frameFlags * 2 * 2);
    }

    /**
     * Every early return sets paintReady first; otherwise run would spin forever waiting on it.
     */
    public synchronized void paint(Graphics g)
    {
        try
        {
        	// A repaint arriving while an update is not yet done is acknowledged without drawing.
        	if(!updateReady)
        	{
        	    paintReady = true;
        	    return;
        	}
        	if(paintReady)
        	{
        	    paintReady = false;
        	} else
        	if(!paintReady)
        	{
        	    return;
        	}
        	if(paintCounter != paintTarget)
        	{
        	    paintReady = true;
        	    return;
        	}
        	paintCounter++;
        	// The first drawn frame stores g into the static graphics. For abort states outside
        	// 0..2 it only sets the viewport and stops there.
        	if(!initialized)
        	{
        	    initialized = true;
        	    graphics = g;
        	    if(abortCode == -1)
        	    {
        		g.setColor(0);
        		g.fillRect(0, 0, getWidth(), screenHeight);
        	    }
        	    if(abortCode != 0 && abortCode != 1 && abortCode != 2)
        	    {
        		if(abortCode != -1)
        		{
        		    setupViewport();
        		}
        		paintReady = true;
        		return;
        	    }
        	    setupViewport();
        	    if(gameVars[3] != 0 && abortCode == 0)
        	    {
        		paintReady = true;
        		return;
        	    }
        	}
        	if(hpMax != 0)
        	{
        	    hpMax = 0;
        	    graphics = g;
        	    drawPhase = 0;
        	    clearKeyState();
        	    if(abortCode != 0 && abortCode != 1 && abortCode != 2)
        	    {
        		setupViewport();
        		paintReady = true;
        		return;
        	    }
        	    setupViewport();
        	    // After a reset, drawing continues only for screen 0, 25, 2, 35 or 10; other
        	    // screens just get the cleared viewport.
        	    if(gameVars[3] != 0 && gameVars[3] != 25 && gameVars[3] != 2 && gameVars[3] != 35 && gameVars[3] != 10)
        	    {
        		paintReady = true;
        		return;
        	    }
        	}
        	// Re-applies the centred translation and clip, because earlier branches may have left
        	// g in another state.
        	g.translate(-g.getTranslateX() + (getWidth() - 180) / 2, 0);
        	g.setClip(0, 0 - frameFlags * 2, 180, 180 + frameFlags * 2 * 2);
        	if(busy)
        	{
        	    paintReady = true;
        	    return;
        	}
        	if(abortCode != 0)
        	{
        	    g.setFont(smallFont);
        	    compactText = false;
        	    paintState(g);
        	} else
        	{
        	    g.setFont(smallFont);
        	    compactText = false;
        	    renderScreen(g);
        	}
        	gameVars[7]++;
        	if(gameVars[7] > 100)
        	{
        	    gameVars[7] = 0;
        	}
        	if(blockEvents == 1 && gameVars[3] != 0 && abortCode == 0 && gameVars[3] != 25 && gameVars[3] != 2 && gameVars[3] != 35 && gameVars[3] != 10)
        	{
        	    setupViewport();
        	}
        }
        catch(Exception _ex) { }
        // Overlays keyed by gameVars[3] draw in full-screen coordinates (176x208) after the
        // translation is reset to the origin; screen 1001 draws the shop in the centred space
        // instead.
        paintReady = true;
        switch(gameVars[3])
        {
        case 800: 
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 176, 208);
            infoPanel.paintAbout(g);
            g.translate(g.getTranslateX(), g.getTranslateY());
            break;

        case 801: 
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 176, 208);
            infoPanel.paintHelp(g);
            g.translate(g.getTranslateX(), g.getTranslateY());
            break;

        case 803: 
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 176, 208);
            drawPaused(g);
            g.translate(g.getTranslateX(), g.getTranslateY());
            break;

        case 1000: 
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 176, 208);
            controller.paint(g);
            g.translate(g.getTranslateX(), g.getTranslateY());
            break;

        case 1001: 
            paintShop(g);
            break;
        }
       // The purchase view on screen 1000 paints its own labels, so the soft-key bar is skipped
       // there.
       if(gameVars[3] != 1000)
            paintSoftKeys(g);
    }

    /**
     * The id is the sum i + j, which must fall below 332.
     */
    public String getText(int i, int j)
    {
        return textTable[playerStats[16]][i + j];
    }

    public void clearKeyState()
    {
        for(int i = 0; i < 8; i++)
        {
            keyHeld2[i] = 0;
        }
        lastTickTime = 0L;
    }

    /**
     * Key '0' calls this, but it acts only when hintEnabled is set.
     */
    public void showHint()
    {
        if(hintEnabled)
        {
            openMenu(49);
            checkSaveEvent(21);
        }
    }
    
    public void keyPressed(int keyCode)
    {
        // While the purchase view is active, raw key codes are forwarded to it and no game action
        // is recorded.
        if(gameVars[3] == 1000)
        {
            controller.queueKeyPress(keyCode);
            return;
        }
        if(keyCode == 48)
        {
            showHint();
        }
        // -6 / -7 are the left and right soft keys
        if(cameraY == 0)
        {
            if(keyCode == -6)
            {
                selectedIndex = 1;
            }
            if(keyCode == -7)
            {
                frameCount2 = 1;
            }
        }
        // Example: key '5' (53) maps to action 6, setting bit 64 in both the held mask and this
        // frame's press mask and bumping the press count.
        int i = mapKeyToAction(keyCode);
        if(i <= 0)
        {
            return;
        } else
        {
            lastTickTime |= 1L << i;
            keyHeld2[2] |= 1 << i;
            keyHeld2[6]++;
            return;
        }
    }

    public void keyReleased(int keyCode)
    {
        if(gameVars[3] == 1000)
        {
            controller.queueKeyRelease(keyCode);
            return;
        }
        if(keyCode == -6)
        {
            cameraY = 0;
        }
        if(keyCode == -7)
        {
            cameraY = 0;
        }
        int i = mapKeyToAction(keyCode);
        if(i <= 0)
        {
            return;
        } else
        {
            // Only the held-mask bit is cleared; a press already queued in keyHeld2[2] still
            // reaches the next frame.
            lastTickTime &= ~(1L << i);
            return;
        }
    }

    /**
     * i is a bit mask of actions, not an action number. 0 always gives false, -1 and -2 query the
     * soft-key flags, and other values test last frame's presses.
     */
    public boolean isActionHeld(int i)
    {
        if(i == 0)
        {
            return false;
        }
        if(i == -1)
        {
            if(selectedIndex != 0)
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(i == -2)
        {
            if(frameCount2 != 0)
            {
                return true;
            } else
            {
                return false;
            }
        }
        return (keyHeld2[1] & i) != 0;
    }

    /**
     * True if any bit of i is in the held mask latched this frame, or if it was pressed since the
     * last frame.
     */
    public boolean isActionPressed(int i)
    {
        if(i <= 0)
        {
            return false;
        }
        if((keyHeld2[0] & i) != 0)
        {
            return true;
        } else
        {
            return isActionHeld(i);
        }
    }

    /**
     * Promotes the press accumulator and held mask into their per-frame slots and keeps the
     * previous ones, so logic can compare this frame against the last; while blockEvents is set
     * all input is dropped instead.
     */
    public void shiftKeyStates()
    {
        if(blockEvents != 0)
        {
            clearKeyState();
            return;
        } else
        {
            keyHeld2[7] = keyHeld2[6];
            keyHeld2[1] = keyHeld2[2];
            keyHeld2[2] = 0;
            keyHeld2[5] = keyHeld2[0];
            keyHeld2[0] = (int)lastTickTime;
            return;
        }
    }

    /**
     * Digit keys take priority over game actions; an unmapped key returns 0, which the key
     * handlers ignore.
     */
    public int mapKeyToAction(int i)
    {
        int j = getGameAction(i);
        if(i >= 48 && i <= 57)
        {
            return (i - 48) + 1;
        }
        if(i == 42)
        {
            return keyCodes[15];
        }
        if(i == 35)
        {
            return keyCodes[16];
        }
        if(j == 8)
        {
            return keyCodes[0];
        }
        if(j == 1)
        {
            return keyCodes[1];
        }
        if(j == 6)
        {
            return keyCodes[2];
        }
        if(j == 2)
        {
            return keyCodes[3];
        }
        if(j == 5)
        {
            return keyCodes[4];
        } else
        {
            return 0;
        }
    }

    /**
     * Walks currentTiles backwards in steps of three, reading the first entry of each triple. For
     * a tile id below 512 with a non-negative definition it marks flagTable[definition - 390]; for
     * example, a definition of 400 sets flagTable[10]. Definitions must therefore lie in 390..526,
     * and currentTiles must be non-null.
     */
    public void refreshItemFlags()
    {
        int i = -2;
        for(int j = 0; j < flagTable.length; j++)
        {
            flagTable[j] = 0;
        }

        for(int k = currentTiles.length - 3; k >= 0; k -= 3)
        {
            i = currentTiles[k];
            if(i < 512 && spriteDefs[i] >= 0)
            {
                flagTable[spriteDefs[i] - 390] = 1;
            }
        }

        releaseAndLoadPending();
    }
}
