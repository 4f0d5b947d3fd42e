package com.velsalor.qq.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Dispatcher;
import unnamed.Listener;

/**
 * Nearly all game state lives in static fields. It is shared by every instance and is not reset
 * when a new canvas is created. Only the prompt, billing and mode fields near the end are per
 * instance.
 */
final class GameCanvas extends Canvas implements Listener, Runnable {
	boolean running = false;
	/**
	 * This array must stay declared above renderer. Instance initializers run in textual order, so
	 * if it came later, the SpriteSet constructor would receive null.
	 */
	private String[] soundFileNames = {"No01_stage1.mid", "No02_stage2.mid", "No03_stage3.mid", "No04_stage4.mid",
			"No05_stage5.mid", "No06_stage6.mid", "No07_battle.mid", "No08_Clear.mid", "No09_bonusstage.mid",
			"No10_opening.mid", "No11_event.mid", "No12_gameover.mid", "No13_ending.mid", "SE_01.mid", "SE_02.mid",
			"SE_03.mid", "SE_04.mid", "SE_05.mid", "SE_06.mid", "SE_07.mid", "SE_08.mid", "SE_09.mid", "SE_10.mid",
			"SE_11.mid", "SE_12.mid", "SE_13.mid", "SE_14.mid", "SE_16.mid", "SE_17.mid", "SE_18.mid", "SE_19.mid",
			"t_voice00.wav", "t_voice01.wav", "t_voice02.wav", "t_voice03.wav", "t_voice04.wav", "t_voice05.wav",
			"t_voice06.wav", "t_voice07.wav", "t_voice08.wav", "t_voice09.wav", "t_voice10.wav", "t_voice11.wav",
			"t_voice12.wav", "t_voice13.wav", "t_voice14.wav"};
	/**
	 * Built once per canvas from the array above. Assigning a new array to soundFileNames
	 * afterwards does not change what this constructor was given.
	 */
	public SpriteSet renderer = new SpriteSet(6, soundFileNames);
	static tenchi2 engine;
	static Graphics graphics = null;
	static Font smallFont;
	static Font largeFont;
	static int frameCounter = 0;
	static int counter = 0;
	static int cursorIndex2;
	static int frameCounter2;
	/**
	 * Starts as two empty strings rather than nulls, so both lines can be read before any message
	 * is set.
	 */
	static String[] labels = {"", ""};
	static Random random = new Random();
	static long lastTickTime;
	static int[] keyStates = new int[8];
	static int[] keyMasks = new int[7];
	static int[] keyCodes = new int[21];
	static int[] state = new int[144];
	static int borderOffset;
	static boolean paused;
	static boolean paused2;
	static boolean gameOver3;
	static boolean[] directionTaps = new boolean[20];
	// Per-actor attribute tables, one slot per actor
	static int[] spriteIds = new int[94];
	/**
	 * The same index in every actor array, from spriteIds down to hitSprites, refers to one actor.
	 * All of these arrays must keep length 94, or an index that is valid in one table overflows
	 * another.
	 */
	static int[] offsetX = new int[94];
	static int[] offsetY = new int[94];
	static int[] animFrame = new int[94];
	static int[] frameTicks = new int[94];
	static int[] animPos = new int[94];
	static boolean[] spriteActive = new boolean[94];
	static boolean[] collided = new boolean[94];
	static boolean[] active = new boolean[94];
	static int[] actorHp = new int[94];
	static int[] defense = new int[94];
	static boolean[] facingLeft = new boolean[94];
	static int[] spriteVelX = new int[94];
	static int[] frameIndexes = new int[94];
	static int[] actorOrder = new int[94];
	static int[] itemLevels = new int[94];
	static boolean bossMode;
	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteY = new int[94];
	static int[] spriteZ = new int[94];
	static int[] spriteDrag = new int[94];
	static int[] spriteVelX2 = new int[94];
	static int[] spriteVelY = new int[94];
	static int[] spriteAccel = new int[94];
	static int[] charWidths = new int[94];
	static int[] attackPower = new int[94];
	static int[] defense2 = new int[94];
	static int[] lastSafeX = new int[94];
	static int[] spriteCountdown = new int[94];
	static int[] animState = new int[94];
	static int[] glyphWidths = new int[94];
	static int[] aiCounter = new int[94];
	static int[] glyphXs = new int[94];
	static int[] charCodes = new int[94];
	static int[] spriteEnergy = new int[94];
	static int[] maxEnergy = new int[94];
	static int[] ammo = new int[94];
	static int[] lifetime = new int[94];
	static int[] attackType = new int[94];
	static int[] charWidths2 = new int[94];
	static boolean[] spriteActive2 = new boolean[94];
	static int[] spriteFlags = new int[94];
	static int[] spriteState = new int[94];
	static int[] enemyStyles = new int[94];
	static int[] spriteFrame = new int[94];
	static int[] frameRate = new int[94];
	static int[] extraA = new int[94];
	static int[] damageBonus = new int[94];
	static int[] comboCount2 = new int[94];
	static int[] impactPower = new int[94];
	static int[] dropItem2 = new int[94];
	static boolean[] facesRight = new boolean[94];
	static int[] glyphIds = new int[94];
	static int[] charYTable = new int[94];
	static int[] charSrcWidthTable = new int[94];
	static int[] charSrcHeightTable = new int[94];
	static int[] baseX = new int[94];
	static int[] baseY = new int[94];
	static int[] animSpeed = new int[94];
	static int[] bonusC = new int[94];
	static int[] hitSprites = new int[94];
	static short[] effectX = new short[4];
	static short[] posY = new short[4];
	static boolean gameOver;
	static boolean canSpawn;
	static boolean gameOver2;
	static boolean stageReady;
	static boolean active2;
	static boolean clipped;
	static boolean dirtyFlag;
	static int[] playerStats = new int[17];
	static short[] pendingDraws = new short[192];
	static boolean aiEnabled;
	static boolean battleActive;
	static short[] itemCounts = new short[6];
	static boolean canAdvance;
	static boolean bonusMode;
	static boolean bossLoaded;
	static boolean battleActive2;
	static boolean demoMode;
	static short[] groupMembers = new short[6];
	static short[] rankedSprites;
	static short[] collisionMap2;
	static short[] hudX = new short[10];
	static short[] hudY = new short[10];
	static boolean actionPending;
	static short[] actorRefs = new short[6];
	static boolean[] actorFlagA = new boolean[6];
	static boolean[] actorFlagB = new boolean[6];
	static boolean[] actorFlagC = new boolean[6];
	static boolean[] actorFlagD = new boolean[6];
	static boolean[] actorFlagE = new boolean[6];
	static boolean[] actorFlagF = new boolean[6];
	static boolean runFlag;
	static boolean flagB;
	static boolean titleDismissed;
	static boolean dialogDone;
	/**
	 * Capacity is fixed at 861. Storing past the last slot throws ArrayIndexOutOfBoundsException
	 * instead of growing the array.
	 */
	static Image[] images = new Image[861];
	static int dynamicImageCount;
	static boolean busy = false;
	static int loadIndex = 0;
	static short[] imageIds = new short[449];
	static short[][] itemTable = new short[3][114];
	static short[] animTable = new short[12];
	static short[] iconIds = new short[7];
	static int bannerImage;
	static int bonusLevel;
	static int scrollSpeed = 0;
	static int battleTick;
	static int currentLevel = -1;
	/**
	 * Only the outer array exists here. Each of the 26 entries stays null until it is loaded, and
	 * paletteRefs keeps the same 26 slots.
	 */
	static byte[][] palettes = new byte[26][];
	static short[] paletteRefs = new short[26];
	static byte[] neededImages = new byte[137];
	static short[] dialogTargets = new short[64];
	static short[] dynamicImageIds = new short[110];
	static byte[] dynamicPaletteIds = new byte[110];
	static byte[][] bankData = new byte[7][];
	/**
	 * 5 by 339 string references, all null until they are filled.
	 */
	static String[][] textTable = new String[5][339];
	static short[][] levelData;
	static short[][] actionTable;
	static short[][] mapLayer3;
	static short[][] mapLayer4;
	static short[][] mapLayer5;
	static short[][] scriptCommands;
	static short[][] spawnTables;
	static short[][] attackDamage;
	static short[] collisionMap;
	static short[] hitSounds;
	static short[] effectDefs;
	static short[] mapEvents = null;
	static short[] collisionBoxes = null;
	static short[] currentTiles = null;
	static short[][][] levelData2 = new short[5][][];
	static short[][] hitBoxes;
	static short[] framePieces;
	static short[][] animScripts;
	static boolean introShown;
	static int menuIndex = 0;
	/**
	 * focusState starts at -2 and lastSlot at -1, so the two compare unequal until one of them
	 * changes.
	 */
	static int focusState = -2;
	static int lastSlot = -1;
	static int pendingTimer = -1;
	static int scrollStep = 0;
	static volatile boolean confirmPending;
	static volatile boolean cancelPending;
	static String resourcePrefix;
	static int[] imageOffsets;
	static int chunkCount;
	static int[] pendingAmounts;
	static int countdown;
	static int loadError;
	static int cameraMode = 0;
	static int deathCount = 0;
	static int hitCount = 0;
	static int divisor = 10;
	static int comboCounter = 0;
	static int comboTimer = 0;
	static boolean titleMode = false;
	static boolean busy2 = false;
	static int fadeAlpha = 0;
	static int cursorMode = 0;
	static int initState = 0;
	static int flashTimer = 0;
	static int loadPhase = 0;
	static int fadeSpeed = 10;
	static long lastSaveTime = 0L;
	static int paintCount = 0;
	static int loadSlot = 0;
	static short[] frameCounts = {39, 38, 46, 40, 40};
	static int[] damageNumbers;
	static short[][] optionRowY;
	static short[] cellWidths;
	static short[] cellHeights;
	static short[] cellSpacing;
	static int[] cellScores;
	static short[] itemCosts;
	static short[] effectPalette;
	static short[] effectX2;
	static short[] effectY2;
	static short[] itemImages;
	static int[] scoreThresholds;
	static short[] itemCosts2;
	static short[] bossChance;
	static short[][] animFrameSets;
	static short[] animLengths;
	static short[] animFlags;
	static short[][] animSequences;
	static int[] stageRewards;
	static short[] angleOffsets;
	static short[] boxCoords;
	static short[] bossDamage;
	static short[] baseLayerCodes;
	static short[] menuLabels;
	static short[] counts;
	static int[] colorTable;
	static short[] attackReach;
	static short[] hitboxOffsets;
	static short[] frameDelays;
	static short[] doorPositions;
	static short[] iconIds2;
	static short[][] groupIds;
	static byte[][][] animFrames;
	static short[][] groupIds2;
	static byte[][][] extraGroupData;
	static byte[][][] twinRoutes;
	static byte[] dirtyLayers;
	static byte[] dirtyTiles;
	static short[] sizeTableB;
	static short[] armorTable;
	static short[][] conditionTable;
	static byte[][] bankTiles;
	private AboutScreen menuController = null;
	private int promptType;
	private String promptTitle = "";
	private String promptBody = "";
	private int promptButtons;
	private boolean promptVisible = false;
	private Image[] buttonImages;
	private int tutorialStep = -1;
	private int hintBlink = 0;
	private Image backgroundImage = null;
	private Image logoImage = null;
	// Billing prompt texts: each offer has an intro text and a purchase confirmation text
	private final String[] fullPackOfferLines = {"\u5f00\u542f\u5168\u90e8\u5173\u5361\uff0c\u4f53\u9a8c\u7d27\u5f20\u523a\u6fc0\u7684\u6253\u6597\u8fc7\u7a0b\uff0c\u4eab\u53d7\u539f\u6c41\u539f\u5473\u7684\u6e38\u620f\u4e50\u8da3\u3002",
			"\u53ea\u9700\u652f\u4ed84\u5143", "\u53d1\u90011\u6761\u77ed\u4fe1",
			"4\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
	/**
	 * Every receipt array has ten entries, blank strings included. fullPackOfferLines has four
	 * entries and the other offer arrays have five, so code that reads them by fixed index must
	 * allow for these counts.
	 */
	private final String[] fullPackReceiptLines = {"\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a",
			"\u6e38\u620f\u540d\u79f0\uff1a\u541e\u98df\u5929\u57302-\u8d64\u58c1\u4e4b\u6218(ACME\u6b63\u7248)",
			"\u8ba1\u8d39\u5185\u5bb9\uff1a\u5173\u5361\u5f00\u542f",
			"\u670d\u52a1\u63d0\u4f9b\u5546\uff1aACME GAMES INC.", "",
			"\u8d44\u8d39\u8bf4\u660e\uff1a4\u5143\u4eba\u6c11\u5e01\u3002", "",
			"\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002", "", ""};
	private final String[] smallOfferLines = {"\u521a\u521a\u5230\u8fd9\u91cc\u5c31\u8fc7\u6302\u4e86\u662f\u4e0d\u662f\u6709\u70b9\u8bf4\u4e0d\u8fc7\u53bb\u5462\uff1f",
			"\u8d2d\u4e70\u539f\u5730\u590d\u6d3b\u80fd\u4f7f\u4f60\u7684\u82f1\u96c4\u7ee7\u7eed\u5f81\u6218\u6c99\u573a",
			"\u53ea\u9700\u652f\u4ed82\u5143", "\u53d1\u90011\u6761\u77ed\u4fe1",
			"2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
	private final String[] characterRecoverReceiptLines = {"\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a",
			"\u6e38\u620f\u540d\u79f0\uff1a\u541e\u98df\u5929\u57302-\u8d64\u58c1\u4e4b\u6218(ACME\u6b63\u7248)",
			"\u8ba1\u8d39\u5185\u5bb9\uff1a\u89d2\u8272\u590d\u6d3b",
			"\u670d\u52a1\u63d0\u4f9b\u5546\uff1aACME GAMES INC.", "",
			"\u8d44\u8d39\u8bf4\u660e\uff1a2\u5143\u4eba\u6c11\u5e01\u3002", "",
			"\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002", "", ""};
	private final String[] attackBoostOfferLines = {"\u884c\u8d70\u6c5f\u6e56\u5fc5\u5907\u826f\u836f\uff0c\u4f7f\u89d2\u8272\u666e\u901a\u653b\u51fb\u529b\u3001HP\u52a0\u500d\uff0c",
			"\u8ba9\u6e38\u620f\u8fc7\u7a0b\u66f4\u52a0\u8f7b\u677e\u3002", "\u53ea\u9700\u652f\u4ed82\u5143",
			"\u53d1\u90011\u6761\u77ed\u4fe1", "2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
	private final String[] attackBoostReceiptLines = {"\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a",
			"\u6e38\u620f\u540d\u79f0\uff1a\u541e\u98df\u5929\u57302-\u8d64\u58c1\u4e4b\u6218(ACME\u6b63\u7248)",
			"\u8ba1\u8d39\u5185\u5bb9\uff1a\u653b\u51fb\u529b\u3001HP\u52a0\u500d",
			"\u670d\u52a1\u63d0\u4f9b\u5546\uff1aACME GAMES INC.", "",
			"\u8d44\u8d39\u8bf4\u660e\uff1a2\u5143\u4eba\u6c11\u5e01\u3002", "",
			"\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002", "", ""};
	private final String[] hpBoostOfferLines = {"\u884c\u8d70\u6c5f\u6e56\u5fc5\u5907\u826f\u836f\uff0c\u4f7f\u89d2\u8272HP\u52a0\u500d\uff0c",
			"\u8ba9\u6e38\u620f\u8fc7\u7a0b\u66f4\u52a0\u8f7b\u677e\u3002", "\u53ea\u9700\u652f\u4ed81\u5143",
			"\u53d1\u90011\u6761\u77ed\u4fe1", "1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
	private final String[] hpBoostReceiptLines = {"\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a",
			"\u6e38\u620f\u540d\u79f0\uff1a\u541e\u98df\u5929\u57302-\u8d64\u58c1\u4e4b\u6218(ACME\u6b63\u7248)",
			"\u8ba1\u8d39\u5185\u5bb9\uff1aHP\u52a0\u500d", "\u670d\u52a1\u63d0\u4f9b\u5546\uff1aACME GAMES INC.",
			"", "\u8d44\u8d39\u8bf4\u660e\uff1a1\u5143\u4eba\u6c11\u5e01\u3002", "",
			"\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002", "", ""};
	private final String[] hiddenWeaponOfferLines = {"\u9006\u5929\u795e\u5668\u7acb\u5373\u5728\u624b\uff0c\u6210\u5c31\u4e09\u56fd\u5927\u4e1a\u5c31\u5728\u773c\u524d\u3002",
			"\u9690\u85cf\u6b66\u5668\u4e00\u89e6\u65e2\u5f97\uff0c\u5ba2\u5b98\u6765\u4e00\u628a\u5427\uff01",
			"\u53ea\u9700\u652f\u4ed82\u5143", "\u53d1\u90011\u6761\u77ed\u4fe1",
			"2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
	private final String[] hiddenWeaponReceiptLines = {"\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a",
			"\u6e38\u620f\u540d\u79f0\uff1a\u541e\u98df\u5929\u57302-\u8d64\u58c1\u4e4b\u6218(ACME\u6b63\u7248)",
			"\u8ba1\u8d39\u5185\u5bb9\uff1a\u9690\u85cf\u6b66\u5668",
			"\u670d\u52a1\u63d0\u4f9b\u5546\uff1aACME GAMES INC.", "",
			"\u8d44\u8d39\u8bf4\u660e\uff1a2\u5143\u4eba\u6c11\u5e01\u3002", "",
			"\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002", "", ""};
	private Dispatcher audioPlayer = null;
	private boolean exitRequested = false;
	private boolean hasSaveData = false;
	/**
	 * Starts at 1, so multiplying by it leaves a value unchanged until it is raised.
	 */
	private int attackMultiplier = 1;
	private int bonusLevel2 = 1;
	private boolean hiddenWeaponUnlocked = false;
	private byte paymentChannel = -1;
	/**
	 * These finals have no initializer, so every constructor must assign each one exactly once or
	 * the class will not compile.
	 */
	private final byte languageId;
	private final byte difficultyLevel;
	private final byte gameMode;
	private final byte modeOne;
	private final byte modeFour;
	private final int buildVersion;
	private int cursorIndex;
	private final int gameScreenId;
	private int retryCount;


    static {
        damageNumbers = new int[]{0, 39, 77, 123, 163};
        optionRowY = new short[][]{{56, 100, 122, 144, 166}, {106, 128, 150, 172, 194}};
        cellWidths = new short[]{0, 22, 0, 30, 30, 30, 30, 30};
        cellHeights = new short[]{0, 24, 16, 20, 18, 22, 14, 14};
        cellSpacing = new short[]{0, 28, 32, 28, 28, 20, 20, 28};
        cellScores = new int[8];
        itemCosts = new short[]{0, 0, 0, 4, 6, 0, 0, 0, 10, 11, 0, 0, 0, 0};
        effectPalette = new short[]{0, 1, 2, 3};
        effectX2 = new short[]{0, 1, 2, 4, 9, 10};
        effectY2 = new short[]{180, 180, 360, 420, 360, 15};
        itemImages = new short[]{0, 8352, 8353, 8356, 8359, 8361, 8371, 8371};
        scoreThresholds = new int[]{100000, 300000, 500000, 1000000, Integer.MAX_VALUE};
        itemCosts2 = new short[]{300, 700, 800, 1000, 3000, 4000};
        bossChance = new short[]{95, 40, 95, 70, 70, 40, 1, 70, 70, 70, 70, 70, 50};
        animFrameSets = new short[][]{{0, 1}, {2, 3, 4, 5, 6}, {7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 17},
                {18, 19, 20, 21, 22}, {}};
        animLengths = new short[]{33, 52, 31, 31, 51};
        animFlags = new short[]{-8, -8, -16, -12, -4};
        animSequences = new short[][]{{200, 250, 300}, {200, 250, 300}, {500, 300, 200}, {500, 150, 150},
                {500, 300, 200}};
        stageRewards = new int[]{12000, 20000, 15000, 25000, 80000, 90000};
        angleOffsets = new short[]{-8, -23, 6, -17, -6, -14, 10, -7, -4, -3, -28, -17, -38, -10, -20, -10, -29, -1,
                -17, 1};
        boxCoords = new short[]{132, 24, 137, 50, 143, 11, 137, 40, 113, 60, 0, 0};
        bossDamage = new short[]{0, 512, 1024};
        baseLayerCodes = new short[]{-9216, -8704, -8192};
        menuLabels = new short[]{-16384, -15616, -14848};
        counts = new short[]{2, 1, 3, 2, 1, 2, 3, 3, 1, 1, 1, 1, 1, 1, 1};
        colorTable = new int[]{16711680, 16776960, 1113872, 16711935, 65535, 16777215, 16777215, 16777215,
                16777215};
        attackReach = new short[]{0, 0, 0, 48, 48, 64, 48, 48, 48, 96, 96, 96, 96, 96, 96, 64};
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
        extraGroupData = null;
        twinRoutes = new byte[6][3][];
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
        menuController = new AboutScreen();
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
        // setColor keeps only the low 24 bits, so this is white.
        graphics.drawString("\u5df2\u6682\u505c", 240 / 2, 320 / 2, Graphics.TOP | Graphics.HCENTER);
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
            loadError = 0;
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
                        screen.drawImage(logoImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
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

    // Marks in neededImages every object that appears in the current tile list,
    // then syncs the image cache.
    public void updateTileFlags() {
        for (int i = 0; i < neededImages.length; i++) {
            neededImages[i] = 0;
        }
        // Steps back through the flattened triples, reading only the first value of each as the
        // object id.
        for (int i = currentTiles.length - 3; i >= 0; i -= 3) {
            int objectId = currentTiles[i];
            if (objectId < 512 && imageIds[objectId] >= 0) {
                // The image id minus 0x186 (390) is the neededImages slot, so marked ids must lie
                // in 390..526 to fit the 137 slots. Negative imageIds entries are skipped.
                neededImages[imageIds[objectId] - 0x186] = 1;
            }
        }
        loadRequiredImages();
    }

    // Drops unneeded images 390..526 and loads the flagged ones that are still missing.
    public boolean loadRequiredImages() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1);
        boolean result = true;
        for (int index = 0; index <= 136; index++) {
            // Flag index k stands for image 390 + k. The listed indices are never dropped here,
            // even when unflagged.
            if (index != 6 && index != 14 && index != 15 && index != 22 && index != 23 && index != 45 && index != 104
                    && index != 105 && index != 106 && index != 102 && neededImages[index] == 0
                    && images[index + 390] != null) {
                images[index + 390] = null;
            }
        }
        for (int index = 0; index <= 136; index++) {
            if (neededImages[index] != 0 && images[index + 390] == null) {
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

    public void loadPacArrays(int source, int index, byte[][] out) {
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
            // Each id's data runs from imageOffsets[id] to imageOffsets[id + 1], so the table needs
            // one more entry than the highest id read. An offset of 120000 lies in file 2 (120000
            // / 51200), 17600 bytes in.
            int fileIndex = imageOffsets[ids[0]] / 51200;
            InputStream stream = getClass()
                    .getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(fileIndex).append(".dat").toString());
            for (int n = 0; n < ids.length; n++) {
                if (n == 0) {
                    byte[] skip = new byte[5120];
                    // The skip reads 5120-byte chunks and then the remainder. For 17600 that is
                    // three chunks (15360 bytes) and then 2240 bytes.
                    for (int k = 0; k < imageOffsets[ids[0]] % 51200 / 5120; k++) {
                        stream.read(skip);
                    }
                    stream.read(new byte[imageOffsets[ids[0]] % 51200 % 5120]);
                } else if (imageOffsets[ids[n - 1]] / 51200 != imageOffsets[ids[n]] / 51200) {
                    int nextFile = imageOffsets[ids[n]] / 51200;
                    stream.close();
                    stream = getClass()
                            .getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(nextFile).append(".dat")
                            .toString());
                    byte[] skip = new byte[5120];
                    for (int k = 0; k < imageOffsets[ids[n]] % 51200 / 5120; k++) {
                        stream.read(skip);
                    }
                    stream.read(new byte[imageOffsets[ids[n]] % 51200 % 5120]);
                } else {
                    // In the same file as the previous entry, the stream already sits at that
                    // entry's end, so only the sizes of the ids in between are skipped. This
                    // relies on ids being in ascending order.
                    int gap = 0;
                    for (int k = ids[n - 1] + 1; k < ids[n]; k++) {
                        gap += imageOffsets[k + 1] - imageOffsets[k];
                    }
                    if (gap > 0) {
                        stream.read(new byte[gap]);
                    }
                }
                short id = ids[n];
                int startFile = imageOffsets[id] / 51200;
                int endFile = imageOffsets[id + 1] / 51200;
                int overflow;
                // An entry that crosses a file boundary is split. The part up to the boundary
                // comes from this file, and the tail of imageOffsets[id + 1] % 51200 bytes comes
                // from the start of the next file. An entry from 51000 to 51300 reads 200 bytes
                // here and 100 from file 1.
                if (startFile == endFile) {
                    overflow = 0;
                } else {
                    overflow = imageOffsets[id + 1] % 51200;
                }
                int length = imageOffsets[id + 1] - imageOffsets[id] - overflow;
                out[n] = new byte[length + overflow];
                stream.read(out[n], 0, length);
                if (overflow > 0) {
                    stream.close();
                    stream = getClass()
                            .getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(endFile).append(".dat")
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

    public boolean loadPendingImage(int imageId) {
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
     * Ids from 751 up are copies of sourceId = dynamicImageIds[imageId - 751], drawn with
     * palette bank dynamicPaletteIds[imageId - 751]. Returns false when sourceId is in no group, is
     * not in its group's frame list, or anything throws.
     */
    public boolean loadGroupImage(int imageId) {
        try {
            int sourceId;
            if (imageId < 751) {
                sourceId = imageId;
            } else {
                sourceId = dynamicImageIds[imageId - 751];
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

            for (int k = 0; k < groupIds[group].length; k++) {
                if (sourceId == groupIds[group][k]) {
                    if (group == 6) {
                        // cameraMode 0 uses bankData[6]; any other value uses palettes[14].
                        if (cameraMode == 0) {
                            if (!running) {
                                images[imageId] = decodeImage(animFrames[group][k], bankData[6]);
                            }
                            else
                                images[imageId] = createImageByIndex(sourceId);
                        }
                        else {
                            if (!running) {
                                images[imageId] = decodeImage(animFrames[group][k], palettes[14]);
                            }
                            else
                                images[imageId] = createImageByIndex(sourceId);
                        }
                        animFrames[group][k] = null;
                        return true;
                    }
                    if ((group >= 0) && (group <= 5)) {
                        if (imageId >= 751) {
                            if (!running) {
                                images[imageId] =
                                        decodeImage(animFrames[group][k],
                                                palettes[dynamicPaletteIds[(imageId - 751)]]);
                            }
                            else
                                images[imageId] = createImageByIndex(sourceId);

                            // Groups 0..5 share one raw entry among three users: flag 0 for the
                            // base image, flag 1 for even extra banks and flag 2 for odd ones. The
                            // raw bytes are freed only once all three flags are cleared.
                            if (dynamicPaletteIds[(imageId - 751)] % 2 == 0) {
                                twinRoutes[group][1][k] = 0;
                            }
                            else twinRoutes[group][2][k] = 0;
                        }
                        else
                        {
                            if (group == 2) {
                                if (!running) {
                                    images[imageId] = decodeImage(animFrames[group][k], null);
                                }
                                else
                                    images[imageId] = createImageByIndex(sourceId);
                            }
                            else {
                                if (!running) {
                                    images[imageId] = decodeImage(animFrames[group][k], bankData[group]);
                                }
                                else
                                    images[imageId] = createImageByIndex(sourceId);
                            }
                            twinRoutes[group][0][k] = 0;
                        }
                        if ((twinRoutes[group][0][k] == 0) && (twinRoutes[group][1][k] == 0)
                                && (twinRoutes[group][2][k] == 0)) {
                            animFrames[group][k] = null;
                        }
                        return true;
                    }
                    // Groups 7..11 decode without a palette and free their raw data at once.
                    if (!running) {
                        images[imageId] = decodeImage(animFrames[group][k], null);
                    }
                    else
                        images[imageId] = createImageByIndex(sourceId);

                    animFrames[group][k] = null;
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
                for (int k = 0; k < groupIds2[group].length; k++)
                    if (imageId == groupIds2[group][k]) {
                        if (!running) {
                            images[imageId] = decodeImage(extraGroupData[group][k], null);
                        }
                        else {
                            images[imageId] = createImageByIndex(imageId);
                        }

                        extraGroupData[group][k] = null;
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
            readSegments(groupIds[6], animFrames[6]);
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

    public void drawOptionsMenu(Graphics graphics, boolean boxed)
    {
        int cachedHeight = graphics.getFont().getHeight();
        int valueX = 202;

        if (boxed) {
            graphics.setColor(0);
            graphics.fillRect(8, 72 - cachedHeight, 224, 152 + cachedHeight);
            graphics.setColor(16777215);
            graphics.drawRect(8, 72 - cachedHeight, 224, 152 + cachedHeight);

            drawColoredText(graphics, getText(169, 31), 78 - cachedHeight, 255, 255, 0, 128, 128, 0);

            drawLeftText(graphics, getText(169, 32), 38, 106 - cachedHeight);

            int y = 106 + graphics.getFont().getHeight() - cachedHeight;
            drawLeftText(graphics, getText(169, 38), 38, y + graphics.getFont().getHeight() * 0);

            String autoFireText;
            if (playerStats[2] != 0)
                autoFireText = getText(169, 41);
            else
                autoFireText = getText(169, 42);
            drawRightText(graphics, autoFireText, valueX, y + graphics.getFont().getHeight() * 0);
            drawLeftText(graphics, getText(169, 39), 38, y + graphics.getFont().getHeight() * 1);

            String soundText;
            // 1 is on, 2 is effects only, and any other value is off.
            if (playerStats[1] == 1)
                soundText = "开";
            else if (playerStats[1] == 2)
                soundText = "效果音";
            else {
                soundText = "关";
            }
            drawRightText(graphics, soundText, valueX, y + graphics.getFont().getHeight() * 1);
            drawLeftText(graphics, getText(169, 43), 38, y + graphics.getFont().getHeight() * 2);
        } else {
            graphics.setFont(largeFont);
            // titleMode is true only while the title is drawn in largeFont.
            titleMode = true;

            drawLabel(graphics, getText(169, 33), 2 + (19 - state[13]) / 2);

            graphics.setFont(smallFont);

            titleMode = false;

            drawLeftText(graphics, getText(169, 34), 38, 56 + graphics.getFont().getHeight() * 0);
            drawRightText(graphics, getText(79, playerStats[5]), valueX, 56 + graphics.getFont().getHeight() * 0);
            drawLeftText(graphics, getText(169, 35), 38, 56 + graphics.getFont().getHeight() * 1);
            String str2;
            if (playerStats[5] != 2)
                str2 = getText(169, 36);
            else {
                str2 = getText(169, 37);
            }
            drawRightText(graphics, str2, valueX, 56 + graphics.getFont().getHeight() * 1);
            int y = 56 + graphics.getFont().getHeight() * 2;
            drawLeftText(graphics, getText(169, 38), 38, y + graphics.getFont().getHeight() * 0);

            String autoFireText;
            if (playerStats[2] != 0)
                autoFireText = getText(169, 41);
            else
                autoFireText = getText(169, 42);
            drawRightText(graphics, autoFireText, valueX, y + graphics.getFont().getHeight() * 0);
            drawLeftText(graphics, getText(169, 39), 38, y + graphics.getFont().getHeight() * 1);

            String soundText;
            if (playerStats[1] == 1)
                soundText = "开";
            else if (playerStats[1] == 2)
                soundText = "效果音";
            else {
                soundText = "关";
            }
            drawRightText(graphics, soundText, valueX, y + graphics.getFont().getHeight() * 1);
        }
        // Row 0 holds cursor positions for the full-screen menu, and row 1 holds them for the
        // boxed variant (boxed true). With a 20-pixel font, row 0 is 74, 114, 134, 154, 174 and row
        // 1 is 100, 122, 142, 162, 182. cachedHeight is the height of the font set on entry, while
        // the rows use the current font, which is smallFont after the full-screen branch.
        optionRowY[0][0] = 74;
        optionRowY[0][1] = (short) (74 + graphics.getFont().getHeight() * 2);
        optionRowY[0][2] = (short) (74 + graphics.getFont().getHeight() * 3);
        optionRowY[0][3] = (short) (74 + graphics.getFont().getHeight() * 4);
        optionRowY[0][4] = (short) (74 + graphics.getFont().getHeight() * 5);
        optionRowY[1][0] = 100;
        optionRowY[1][1] = (short) (102 + graphics.getFont().getHeight());
        optionRowY[1][2] = (short) (102 + graphics.getFont().getHeight() * 2);
        optionRowY[1][3] = (short) (102 + graphics.getFont().getHeight() * 3);
        optionRowY[1][4] = (short) (102 + graphics.getFont().getHeight() * 4);
        drawImage(graphics, iconIds[0], 16, optionRowY[(boxed ? 1 : 0)][state[5]] + state[12] - cachedHeight);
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
        drawImage(graphics, iconIds[0], 36, 141 + state[54] * state[11] + state[12] - 4);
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



	
	/**
	 * state[45] selects the menu page. Pages from 4 need playerStats[6] set; when it is -1 a
	 * fallback page is drawn instead.
	 */
	public void paintMenu(Graphics g)
	{
		int optionWidth = smallFont.stringWidth(getText(100, 19));

		int firstLineY = 40;
		// Centers the options on the 240-pixel layout, using the width of text 19 of group 100.
		int lineX = (240 - optionWidth) / 2;
		String text;

		g.setColor(0);
		// Clip and fill start at a negative offset so the black background also covers the screen
		// beyond the 240-pixel area. A 320-wide screen starts at x = -40.
		g.setClip(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2, (getWidth()), getHeight() + (getHeight() - 240) / 2);
		g.fillRect(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2, (getWidth()), getHeight() + (getHeight() - 240) / 2);
		
		drawImage(g, iconIds[1], 10, getHeight() - 48);
		drawImage(g, iconIds[0], 214, getHeight() - 48);
		text = getText(100, 2);
		// Page 9 appends a literal suffix instead of looking up group 69.
		if(state[45] == 9)
		{
			text += "\uff11\uff10";
		}
		else
		{
			text += getText(69, state[45] + 1);				
		}
		text += getText(100, 31);
		drawLabel(g, text, getHeight() - g.getFont().getHeight() * 2);
		// The hint line appears on every page but 0, and on pages from 4 only when playerStats[6]
		// is set.
		if(state[45] != 0 && (state[45] < 4 || playerStats[6] != -1))
			drawColoredText(g, getText(100, 30), getHeight() - g.getFont().getHeight() * 3, 255, 255, 0, 128, 128, 0);

		if(state[45] == 0)
		{
			text = getText(100, 0);
			text += getText(69, playerStats[8] + 1);
			text += getText(100, 1);			
			drawOutlinedLabel(g, text, 10);
			paintSettings(g, firstLineY);
		}
		else if(state[45] == 1)
		{
			drawOutlinedLabel(g, getText(100, 18), 10);
			drawLeftText(g, getText(100, 19), lineX, firstLineY + state[11] * 0);

			drawLeftText(g, getText(100, 20), lineX, firstLineY + state[11] * 1);

			drawLeftText(g, getText(100, 21), lineX, firstLineY + state[11] * 2);

			drawLeftText(g, getText(219, 0), lineX, firstLineY + state[11] * 2);

			drawLeftText(g, getText(100, 22), lineX, firstLineY + state[11] * 3);

			drawLeftText(g, getText(219, 1), lineX, firstLineY + state[11] * 4);
		}
		else if(state[45] == 2)
		{
			drawOutlinedLabel(g, getText(100, 18), 10);
			drawLeftText(g, getText(100, 23), lineX, firstLineY + state[11] * 0);
			drawLeftText(g, getText(219, 2), lineX, firstLineY + state[11] * 1);
			drawLeftText(g, getText(100, 24), lineX, firstLineY + state[11] * 2);
			drawLeftText(g, getText(219, 3), lineX, firstLineY + state[11] * 3);
			drawLeftText(g, getText(100, 25), lineX, firstLineY + state[11] * 4);
			drawLeftText(g, getText(219, 4), lineX, firstLineY + state[11] * 5);
		}
		else if(state[45] == 3)
		{
			drawOutlinedLabel(g, getText(100, 26), 10);
			drawLeftText(g, getText(100, 27), lineX, firstLineY + state[11] * 0);
			drawLeftText(g, getText(100, 28), lineX, firstLineY + state[11] * 1);
			drawLeftText(g, getText(100, 29), lineX, firstLineY + state[11] * 2);
			drawLeftText(g, getText(219, 5), lineX, firstLineY + state[11] * 3);
			drawLeftText(g, getText(219, 6), lineX, firstLineY + state[11] * 4);
		}
		else if(state[45] >= 4 && playerStats[6] == -1)
		{
			drawLabel(g, getText(100, 62), 88 + state[11] * 0);
			drawLabel(g, getText(100, 63), 88 + state[11] * 1);
			drawLabel(g, getText(100, 64), 88 + state[11] * 2);
		}
		else if(state[45] == 4)
		{
			text = getText(100, 32);
			text += getText(82, playerStats[6]);
			text += getText(100, 1);

			drawOutlinedLabel(g, text, 10);

			switch(playerStats[6])
			{
			case 0: // '\0'
				drawLeftText(g, getText(100, 33), lineX, firstLineY + state[11] * 0);

				drawLeftText(g, getText(100, 34), lineX, firstLineY + state[11] * 1);

				drawLeftText(g, getText(100, 36), lineX, firstLineY + state[11] * 2);

				break;

			case 1: // '\001'
				drawLeftText(g, getText(100, 37), lineX, firstLineY + state[11] * 0);
				drawLeftText(g, getText(219, 7), lineX, firstLineY + state[11] * 0);

				drawLeftText(g, getText(100, 38), lineX, firstLineY + state[11] * 1);

				drawLeftText(g, getText(100, 39), lineX, firstLineY + state[11] * 2);

				drawLeftText(g, getText(100, 40), lineX, firstLineY + state[11] * 3);
				drawLeftText(g, getText(219, 8), lineX, firstLineY + state[11] * 3);

				drawLeftText(g, getText(100, 41), lineX, firstLineY + state[11] * 4);
				drawLeftText(g, getText(219, 9), lineX, firstLineY + state[11] * 4);
				break;

			case 2: // '\002'
				drawLeftText(g, getText(100, 42), lineX, firstLineY + state[11] * 0);

				drawLeftText(g, getText(100, 43), lineX, firstLineY + state[11] * 1);

				drawLeftText(g, getText(100, 45), lineX, firstLineY + state[11] * 2);
				break;

			case 3: // '\003'
				drawLeftText(g, getText(100, 46), lineX, firstLineY + state[11] * 0);

				drawLeftText(g, getText(100, 47), lineX, firstLineY + state[11] * 1);

				drawLeftText(g, getText(100, 49), lineX, firstLineY + state[11] * 2);

				drawLeftText(g, getText(100, 48), lineX, firstLineY + state[11] * 3);
				break;

			case 4: // '\004'
				drawLeftText(g, getText(100, 51), lineX, firstLineY + state[11] * 0);
				 
				drawLeftText(g, getText(100, 52), lineX, firstLineY + state[11] * 1);
								
				drawLeftText(g, getText(100, 54), lineX, firstLineY + state[11] * 2);
				
				break;
			}
		}
		else if(state[45] == 5)
		{
			text = getText(100, 55);
			text += getText(82, playerStats[6]);
			text += getText(100, 1);

			drawOutlinedLabel(g, text, 10);
			switch(playerStats[6])
			{
			case 0: // '\0'
				drawLeftText(g, getText(100, 56), lineX, firstLineY + state[11] * 0);
				break;

			case 1: // '\001'
				drawLeftText(g, getText(100, 57), lineX, firstLineY + state[11] * 0);
				break;

			case 2: // '\002'
				drawLeftText(g, getText(100, 58), lineX, firstLineY + state[11] * 0);
				break;

			case 3: // '\003'
				drawLeftText(g, getText(100, 59), lineX, firstLineY + state[11] * 0);
				break;

			case 4: // '\004'
				drawLeftText(g, getText(100, 60), lineX, firstLineY + state[11] * 0);
				break;
			}
			if(playerStats[6] != 3)
			{
				text = getText(100, 66);
				text += getText(82, playerStats[6]);
				text += getText(100, 1);

				// A second heading at firstLineY + 30 with its lines from firstLineY + 60, drawn for
				// every playerStats[6] except 3.
				drawOutlinedLabel(g, text, firstLineY + 30);
				drawLeftText(g, getText(100, 67), lineX, firstLineY + 60 + state[11] * 0);
				drawLeftText(g, getText(219, 10), lineX, firstLineY + 60 + state[11] * 1);
			
				if(playerStats[6] != 1)
				{
					drawLeftText(g, getText(100, 68), lineX, firstLineY + 60 + state[11] * 2);
					drawLeftText(g, getText(219, 11), lineX, firstLineY + 60 + state[11] * 3);
				}
			}
		}
		else if(state[45] == 6)
		{
			text = getText(219, 18);
			text += getText(82, playerStats[6]);
			text += getText(100, 1);

			drawOutlinedLabel(g, text, 10);
			drawLeftText(g, getText(219, 12), lineX, firstLineY + state[11] * 0);

			if(playerStats[6] == 3)
			{
				drawLeftText(g, getText(219, 13), lineX, firstLineY + state[11] * 1);
			}
			else
			{
				drawLeftText(g, getText(219, 14), lineX, firstLineY + state[11] * 1);
			}

			drawLeftText(g, getText(219, 15), lineX, firstLineY + state[11] * 2);
			drawLeftText(g, getText(219, 16), lineX, firstLineY + state[11] * 3);
			drawLeftText(g, getText(219, 17), lineX, firstLineY + state[11] * 4);
		}
		else if(state[45] == 7)
		{
			text = getText(219, 18);
			text += getText(82, playerStats[6]);
			text += getText(100, 1);

			drawOutlinedLabel(g, text, 10);
			drawLeftText(g, getText(219, 19), lineX, firstLineY + state[11] * 0);
			drawLeftText(g, getText(219, 20), lineX, firstLineY + state[11] * 1);
			drawLeftText(g, getText(219, 21), lineX, firstLineY + state[11] * 2);
			drawLeftText(g, getText(219, 22), lineX, firstLineY + state[11] * 3);
		}
		else if(state[45] == 8)
		{
			text = getText(219, 18);
			text += getText(82, playerStats[6]);
			text += getText(100, 1);

			drawOutlinedLabel(g, text, 10);
			drawLeftText(g, getText(219, 23), lineX, firstLineY + state[11] * 0);
			drawLeftText(g, getText(219, 24), lineX, firstLineY + state[11] * 1);
			drawLeftText(g, getText(219, 25), lineX, firstLineY + state[11] * 2);
			drawLeftText(g, getText(219, 26), lineX, firstLineY + state[11] * 3);
			drawLeftText(g, getText(219, 27), lineX, firstLineY + state[11] * 4);
			drawLeftText(g, getText(219, 28), lineX, firstLineY + state[11] * 5);
		}
		else if(state[45] == 9)
		{
			text = getText(219, 18);
			text += getText(82, playerStats[6]);
			text += getText(100, 1);

			drawOutlinedLabel(g, text, 10);
			if(playerStats[6] == 3)
			{
				drawLeftText(g, getText(219, 29), lineX, firstLineY + state[11] * 0);
				drawLeftText(g, getText(219, 30), lineX, firstLineY + state[11] * 1);
				drawLeftText(g, getText(219, 31), lineX, firstLineY + state[11] * 2);
				drawLeftText(g, getText(219, 32), lineX, firstLineY + state[11] * 3);
			} else
			{
				drawLeftText(g, getText(219, 29), lineX, firstLineY + state[11] * 0);
				drawLeftText(g, getText(219, 33), lineX, firstLineY + state[11] * 1);
				drawLeftText(g, getText(219, 31), lineX, firstLineY + state[11] * 2);
				drawLeftText(g, getText(219, 34), lineX, firstLineY + state[11] * 3);
			}
		}
	}

	/**
	 * playerStats[8] picks the list: 0 draws four lines, 1 draws seven, and any other value draws
	 * four.
	 */
	public void paintSettings(Graphics g, int firstLineY)
	{
		if(playerStats[8] == 0)
		{
			drawLabel(g, getText(100, 3), firstLineY + state[11] * 0);
			drawLabel(g, getText(100, 4), firstLineY + state[11] * 1);
			drawLabel(g, getText(100, 5), firstLineY + state[11] * 2);
			drawLabel(g, getText(100, 6), firstLineY + state[11] * 3);
		} else
		if(playerStats[8] == 1)
		{
			drawLabel(g, getText(100, 7), firstLineY + state[11] * 0);
			drawLabel(g, getText(100, 8), firstLineY + state[11] * 1);
			drawLabel(g, getText(100, 9), firstLineY + state[11] * 2);
			drawLabel(g, getText(100, 10), firstLineY + state[11] * 3);			
			drawLabel(g, getText(100, 11), firstLineY + state[11] * 4);
			drawLabel(g, getText(100, 12), firstLineY + state[11] * 5);
			drawLabel(g, getText(100, 13), firstLineY + state[11] * 6);
		} else
		{
			drawLabel(g, getText(100, 14), firstLineY + state[11] * 0);
			drawLabel(g, getText(100, 15), firstLineY + state[11] * 1);
			drawLabel(g, getText(100, 16), firstLineY + state[11] * 2);
			drawLabel(g, getText(100, 17), firstLineY + state[11] * 3);
		}
	}
	
	/**
	 * Stat slots start at 10, so stat must be 0..6 to stay inside playerStats (17 entries);
	 * stat = 2 writes slot 12. Saving happens only when the new score is higher.
	 */
	public void updateStat(int stat) {
		int statSlot = stat+10;
		int refArrIndex = 67;
		int score = state[refArrIndex]; 
		if(playerStats[statSlot] < score) { // keep the higher value
			playerStats[statSlot] = score;
			saveSlots(statSlot);
		}
	}

	/**
	 * Resets state[56] to 0 so the next runScriptStep starts on the level list, and stores the
	 * list length in state[57]. state[107] starts at 30 until a 4096-range step changes it.
	 */
	public void startScene(int scene, int type)
	{
		state[59] = type;
		state[56] = 0;
		state[57] = levelData[type].length;
		state[2] = scene;
		state[3] = 25;
		state[107] = 30;
		setMessages(" ", " ");
		clearTables();
	}

	public boolean runScriptStep() {
		boolean runNow = true;
		int selectedCharacterType = 0;
		// Collects garbage before every step so each image load starts with as much free heap as
		// possible.
		System.gc();
		// The character images in steps 1..6 are loaded only for level types 0..2.
		if (state[59] >= 0 && state[59] <= 2)
			selectedCharacterType = 1;
		// state[56] selects the step. 0 and any value outside 1..7 run the level list, and only
		// step 7 can return false. Steps 4..6 derive images from the ones loaded in steps 1..3, so
		// those must run first.
		switch (state[56]) {

		default:
			loadPhase = 2;
			// handle at most ten entries of the level list per call
			int maxLoadSteps = loadIndex + 10;
			if (maxLoadSteps > levelData[state[59]].length)
				maxLoadSteps = levelData[state[59]].length;
			for (int i = loadIndex; i < maxLoadSteps; i++) {
				short step = levelData[state[59]][i];
				// values from 8192 select an entry of counts, values from 4096 set state[107]
				if (step >= 8192) {
					state[58] = step - 8192;
					loadIndex++;
				} else if (step >= 4096) {
					state[107] = step - 4096;
					loadIndex++;
				} else {
					// Only slots still at -1 are loaded, so an id repeated in the list is loaded
					// once.
					if (((step < 449 && imageIds[step] == -1))
							|| (step >= 449 && itemTable[0][step - 449] == -1)) {
						if (step >= 449) {
							// Row 0 gets the loaded image and the other rows copy it unless its id
							// is in 740..744. counts[state[58]] must not exceed 3, the number of
							// itemTable rows.
							for (int imgIndex = 0; imgIndex < counts[state[58]]; imgIndex++) {
								if (imgIndex == 0) {
									itemTable[imgIndex][step - 449] = (short) loadImage(390
											+ (step - 202));
								} else if (itemTable[0][step - 449] < 740
										|| itemTable[0][step - 449] > 744)
									itemTable[imgIndex][step - 449] = itemTable[0][step - 449];
							}

							// Rows from 1 replace the copy with a derived image whose offset is
							// state[107] + row - 1 - 271. With state[107] = 300, row 2 gets 30.
							if (counts[state[58]] > 1) {
								for (int imgIndex = 1; imgIndex < counts[state[58]]; imgIndex++) {
									if (itemTable[0][step - 449] < 740
											|| itemTable[0][step - 449] > 744) {
										itemTable[imgIndex][step - 449] = (short) addImage(
												itemTable[imgIndex][step - 449],
												state[107] + imgIndex - 1
														- 271, 1);
									}
								}
							}
						} else {
							imageIds[step] = (short) loadImage(390
									+ (step - 202));
						}
					}
					loadIndex++;
				}
			}
			break;

		case 1:
			if (selectedCharacterType == 1)
				if (playerStats[6] == 3)
					loadImage(743);
				else {
					loadImage(740);
				}
			break;
			
		case 2:
			if (selectedCharacterType == 1)
				if (playerStats[6] == 3)
					loadImage(744);
				else { 
					loadImage(741);
				}
			break;
			
		case 3:
			if (selectedCharacterType == 1){
				if (playerStats[6] != 3) {
					loadImage(742);
				}
			}
			break;
			
		case 4:
			if (selectedCharacterType == 1) {
				if (playerStats[6] == 3) {
					itemTable[1][106] = (short) addImage(743, 13, 1);
				} else{
					itemTable[1][103] = (short) addImage(740, 12, 1);					
				}
			}
			break;
			
		case 5:
			if (selectedCharacterType == 1){
				if (playerStats[6] == 3){
					itemTable[1][107] = (short) addImage(744, 13, 1);					
				}else{
					itemTable[1][104] = (short) addImage(741, 12, 1);
				}
			}
			break;
			
		case 6:
			if (selectedCharacterType == 1) {
				if (playerStats[6] != 3) {
					itemTable[1][105] = (short) addImage(742, 12, 1);
				}
			}
			break;
		case 7:
			runNow = loadImages(conditionTable[state[59]]);
			break;
		}
		return runNow;
	}

	public void refreshItem() {
		// The old image is released and collected before the new load. The slot reads -1 in
		// between, so it counts as unloaded if loading fails.
		releaseImage(itemTable[0][113]);
		System.gc();
		itemTable[0][113] = -1;
		itemTable[0][113] = (short) loadImage(750);
	}

	public void resetCounters() {
		state[7] = 0;
		state[23] = 0;
		state[74] = 0;
		state[3] = 8;
		state[23] = 30;
	}

	public void enterScene(int levelType){
		state[43] = 0;
		state[3] = levelType; 
		resetSprites();
		paused2 = true;
		bossMode = true;
		state[44] = 0;
		spriteX[0] = 0;
		spriteY[0] = 0;
		state[45] = 0;		
	}

	/**
	 * An id of -1 marks a sprite slot as empty.
	 */
	public void resetSprites() {
		final int count = 94;
		for (int i = 0; i < count; ++i) {
			spriteType[i] = 0;
		}
		for (int i = 0; i < count; ++i) {
			spriteIds[i] = -1;
		}
	}

	public void clearStatus() {
		for (int i = 0; i < 6; i++) {
			itemCounts[i] = 0;
		}
	}

	public void handleKeys() {

		// While state[3] is 803, any soft key only closes the dialog, and the keys are cleared so
		// the press is not handled again.
		if (state[3] == 803) {
			clearKeys();
			resumeFromDialog();
			return;
		}

		// Scenes from 98 up ignore both soft keys.
		if (state[3] >= 98) {
			return;
		}

		if (isKeyHeld(keyCodes[17])) { // left soft key

			// A blank label means the key has no action. The press is dropped by zeroing its
			// counter.
			if (labels[0].equals("") || labels[0].equals(" ")) {
				counter = 0;
				return;
			}

			// Keys are cleared before acting so one press triggers only one action.
			clearKeys();

			if (state[4] == 0) {

				if(state[3] == 97){
					return;
				}
				if(state[3] != 13 && state[3] != 23 && state[3] != 36 && state[3] != 33 && state[3] != 43){
					if(state[3] == 27 || state[3] == 96 || state[3] == 29 || state[3] == 31){
						returnToMenu();
					}
				}else{

					state[4] = 1;
					resetGame(false);

					setMessages("\u786e\u5b9a", "\u8fd4\u56de");

					if(state[5] >= 5){
						state[5] = 0;
					}
				}

			}
			else if (state[4] == 1) {  

				counter = 0;

				if(state[5] == 0){
					// Here keys are tested as a bit mask, one bit per keyCodes entry.
					if(!isKeyHeld((1 << keyCodes[3]) | (1 << keyCodes[4]))){
						state[4] = 2;
						state[45] = 0;
						setMessages(getText(92, 0), " ");
					}
				}
				else if(state[5] == 1){
					// Toggles between 0 and 1 and saves at once.
					playerStats[2] = (playerStats[2] + 1) % 2;
					saveSlots(2); 
				} 
				else if(state[5] == 2){
					// Steps through 0..1 in either direction with wrap, then passes 0 or 20 to
					// checkTimer.
					if(isKeyHeld(1 << keyCodes[3])){					
						if(--playerStats[1] < 0){
							playerStats[1] = 1;
						}
					}
					else if(++playerStats[1] > 1){
						playerStats[1] = 0;
					}	
					checkTimer(playerStats[1] * 20);
				}
				else if(state[5] == 3){
					state[4] = 0;
					showMainMenu();
				} 
			}
			else if (state[4] == 2) {	
				state[4] = 1;
				active2 = true;
				setMessages("\u786e\u5b9a", "\u8fd4\u56de");
			}
			else if (state[4] == 4 && state[3] == 29) { 
				state[4] = 0;
				setMessages("\u6682\u505c", labels[1]);
			}
		} 
		else if (isKeyHeld(keyCodes[18])) { // right soft key
			
			if (labels[1].equals("") || labels[1].equals(" ")) {
				cursorIndex2 = 0;
				return;
			}					
			clearKeys();				
			if (state[4] == 1) { 			
				paused = true;			
				state[4] = 0;
				resumeMusic();
				paused = false;

				active2 = true;

				setMessages("\u6682\u505c", "\u5546\u57ce");

			}					
			else if(state[4] != 3){
				if(state[4] == 4){
					if(state[3] != 29){
						state[4] = 1;
						active2 = true;
						setMessages("\u786e\u5b9a", "\u8fd4\u56de");
					}
				}
				else{
					// In scenes 13 and 23 the right key only opens the confirm dialog from
					// state[4] 0, and never falls through to the other scene checks.
					if(state[3] == 13 || state[3] == 23){
						if(state[4] == 0){
							showConfirmDialog();
						}
						return;
					}
					if(state[3] == 97){
						countdown = 4;
						state[61] = -1;
					}
					else if(state[3] == 26){
						returnToMenu();
					}
				}
			}
		}
	}

	public void setPlayerPose(int pose) {
			initSprite(0, pose);

		// Sprite 93 is an overlay drawn with sprite 0. It is updated only when its type is
		// non-zero.
		if(spriteType[93] == 0){
			return;
		}


		// state[63] starts at 1, and each step adds 7 to the pose. With state[63] = 2 and pose = 1
		// the pose is 45 + 7 = 52.
		if(state[63] != 0){
			spriteActive[93] = true;
			// Bit 0x20 is cleared first, so it stays set only for the cases that set it again
			// below.
			spriteFlags[93] &= ~0x20;
			if(pose == 0 || pose == 2){
				initSprite(93, 44 + (state[63] - 1) * 7);
				if(playerStats[6] == 1 || playerStats[6] == 2 || playerStats[6] == 4){
				spriteFlags[93] |= 0x20;
				}
			}
			else if(pose == 1){
				initSprite(93, 45 + (state[63] - 1) * 7);
				if(playerStats[6] == 1 || playerStats[6] == 2 || playerStats[6] == 4){
					spriteFlags[93] |= 0x20;
				}
			}
			else if(pose == 3){
				initSprite(93, 46 + (state[63] - 1) * 7);
				spriteFlags[93] |= 0x20;
			}
			else if(pose == 8 && (playerStats[6] != 3 && !(playerStats[6] == 4 && state[63] == 2))){
				initSprite(93, 47 + (state[63] - 1) * 7);
				if(playerStats[6] == 0 || playerStats[6] == 4){
					spriteFlags[93] |= 0x20;
				}
			}
			else if(pose == 19){
				initSprite(93, 49 + (state[63] - 1) * 7);
				spriteFlags[93] |= 0x20;
			}
			else if(pose == 7 && (playerStats[6] == 1 || playerStats[6] == 0 || playerStats[6] == 2)){
				initSprite(93, 48 + (state[63] - 1) * 7);
			}
			else{
				// Health -1 together with inactive hides the overlay for poses that have none.
				frameTicks[93] = -1;
				spriteActive[93] = false;
			}
		}
		else{
			frameTicks[93] = -1;
			spriteActive[93] = false;
		}	
	}

	/**
	 * Index 0 gets damageBonus 3 and every other sprite 7. updateObject may leave health negative,
	 * and a negative value is kept as it is instead of being incremented.
	 */
	public void initSprite(int index, int pose) {
		animFrame[index] = pose;
		spriteActive[index] = true;
		defense[index] = 0;
		frameTicks[index] = 0;
		animPos[index] = 0;
		extraA[index] = 3;
		if(index == 0){
			damageBonus[index] = 3;
		}
		else{
			damageBonus[index] = 7;
		}
		updateObject(index, true);	
		if(frameTicks[index] >= 0){				
			frameTicks[index]++;
		}
	}


	// Places a new object in the first free slot of the given range; returns the range's last slot when none is free.
	public int spawnObject(int type, int firstSlot, int slotCount, int script, int x, int y, int flags) {
		int end = firstSlot + slotCount;
		for (int i = firstSlot; i < end; ++i) {
			if (spriteType[i] == 0) {
				spriteType[i] = type;
				spriteX[i] = x;
				spriteY[i] = y;
				spriteZ[i] = 0;
				spriteFlags[i] = flags;
				glyphWidths[i] = 0;
				glyphXs[i] = 0;
				charCodes[i] = 0;
				spriteVelX2[i] = 0;
				spriteVelY[i] = 0;
				spriteCountdown[i] = 0;
				animState[i] = 0;
				spriteState[i] = 0;
				lifetime[i] = 0;
				attackType[i] = 0;
				charWidths2[i] = -1;
				aiCounter[i] = 0;
				ammo[i] = 0;
				frameRate[i] = 16;
				comboCount2[i] = 0;
				spriteActive2[i] = true;
				if (script != -1) {
					initObject(i, script);
				} else {
					// spriteIds -1 keeps the object out of sortSprites, and 8192 keeps
					// updateObject from reading a script.
					animFrame[i] = 8192;
					spriteIds[i] = -1;
				}
				return i;
			}
		}
		return end - 1;
	}

	public void initObject(int id, int action) {
		spriteActive[id] = true;
		frameTicks[id] = 0;
		animPos[id] = 0;
		animFrame[id] = action;
		offsetX[id] = 0;
		offsetY[id] = 0;
		active[id] = false;
		actorHp[id] = -1;
		facingLeft[id] = false;
		spriteVelX[id] = 0;
		frameIndexes[id] = 0;
		// values from 8192 up name a fixed frame instead of a script
		if (action < 8192) {
			updateObject(id, true);
			// The first frame gets one tick more than its script count, e.g. 3 becomes 4.
			frameTicks[id]++;
		} else {
			// e.g. 8197 shows frame 5.
			spriteIds[id] = action & 8191;
			collided[id] = false;
		}
	}

	public void releaseSprite(int id) {
		// Ids from 94 up are ignored.
		if (id < 94) {
			spriteIds[id] = -1;
		}
	}

	public void drawObject(Graphics g, int frame, int x, int y, boolean mirrored, int align, int mapId) {
		int dataLength;
		int n3;
		try {
			// Frames from table 0 invert the mirror flag.
			if (frame < 512) {
				mirrored = !mirrored;
			}
			// frame >> 9 picks the table and the low nine bits the entry, e.g. 1030 gives table 2,
			// entry 6.
			dataLength = levelData2[frame >> 9][frame & 511].length;
			framePieces = levelData2[frame >> 9][frame & 511];
			if (align == 0) {
				// Entries are (image, dx, dy) triples drawn from last to first; image ids from 449
				// up index itemTable[mapId] at id - 449.
				for (int i = dataLength - 3; i >= 0; i -= 3) {
					if (!mirrored) {
						int pieceX = x + framePieces[i + 1];
						int pieceY = y + framePieces[i + 2];
						// clipped records whether any piece reaches into the top 42 pixels.
						clipped |= pieceY < 42;
						if (framePieces[i] < 449) {
							// Pieces wholly outside the 240-pixel width are skipped.
							if (pieceX < 240 && pieceX > -getImageWidth(imageIds[framePieces[i]])) {
								drawImage(g, imageIds[framePieces[i]], pieceX, pieceY);
							}
						} else if (pieceX < 240 && pieceX > -getImageWidth(itemTable[mapId][framePieces[i] - 449])) {
							drawImage(g, itemTable[mapId][framePieces[i] - 449], pieceX, pieceY);
						}
					} else {
						int pieceY = y + framePieces[i + 2];
						clipped |= pieceY < 42;
						if (framePieces[i] < 449) {
							// A mirrored piece's right edge lies dx left of x.
							int pieceX = x - framePieces[i + 1] - getImageWidth(imageIds[framePieces[i]]);
							if (pieceX < 240 && pieceX > -getImageWidth(imageIds[framePieces[i]])) {
								drawImageRegion(g, imageIds[framePieces[i]], pieceX, pieceY, 2);
							}
						} else {
							n3 = framePieces[i] - 449;
							int pieceX = x - framePieces[i + 1] - getImageWidth(itemTable[mapId][n3]);
							if (pieceX < 240 && pieceX > -getImageWidth(itemTable[mapId][n3])) {
								drawImageRegion(g, itemTable[mapId][n3], pieceX, pieceY, 2);
							}
						}
					}
				}
				return;
			}
			// 65535 exceeds every short, so minDy ends as the smallest dy.
			int minDy = 65535;
			for (int i = 0; i < dataLength; i += 3) {
				if (minDy > framePieces[i + 2]) {
					minDy = framePieces[i + 2];
				}
			}
			int n10;
			if (align == 1) {
				n10 = x + minDy / 2;
				n3 = y + minDy / 2;
				for (int i = dataLength - 3; i >= 0; i -= 3) {
					int pieceY = n3 + framePieces[i + 1];
					clipped |= pieceY < 42;
					if (framePieces[i] < 449) {
						drawImageRegion(g, imageIds[framePieces[i]], n10 - framePieces[i + 2] - getImageHeight(imageIds[framePieces[i]]), pieceY, 5);
					} else {
						drawImageRegion(g, itemTable[mapId][framePieces[i] - 449], n10 - framePieces[i + 2]
								- getImageHeight(itemTable[mapId][framePieces[i] - 449]), pieceY, 5);
					}
				}
				return;
			}
			if (align == 2) {
				n10 = y + minDy;
				for (int i = dataLength - 3; i >= 0; i -= 3) {
					int pieceY;
					if (framePieces[i] < 449) {
						pieceY = n10 - framePieces[i + 2] - getImageHeight(imageIds[framePieces[i]]);
						clipped |= pieceY < 42;
						drawImageRegion(g, imageIds[framePieces[i]], x - framePieces[i + 1] - getImageWidth(imageIds[framePieces[i]]), pieceY, 3);
					} else {
						pieceY = n10 - framePieces[i + 2] - getImageHeight(itemTable[mapId][framePieces[i] - 449]);
						clipped |= pieceY < 42;
						drawImageRegion(g, itemTable[mapId][framePieces[i] - 449], x - framePieces[i + 1]
								- getImageWidth(itemTable[mapId][framePieces[i] - 449]), pieceY, 3);
					}
				}
				return;
			}
			if (align == 3) {
				n10 = x - minDy / 2;
				n3 = y + minDy / 2;
				for (int i = dataLength - 3; i >= 0; i -= 3) {
					int pieceY;
					if (framePieces[i] < 449) {
						pieceY = n3 - framePieces[i + 1] - getImageWidth(imageIds[framePieces[i]]);
						clipped |= pieceY < 42;
						drawImageRegion(g, imageIds[framePieces[i]], n10 + framePieces[i + 2], pieceY, 6);
					} else {
						pieceY = n3 - framePieces[i + 1] - getImageWidth(itemTable[mapId][framePieces[i] - 449]);
						clipped |= pieceY < 42;
						drawImageRegion(g, itemTable[mapId][framePieces[i] - 449], n10 + framePieces[i + 2], pieceY, 6);
					}
				}
				return;
			}
		} catch (Exception e) {
		}
	}

	public void sortSprites() {
		if (!paused2) {
			return;
		}
		int n = 0;
		// Only objects with a frame (spriteIds not -1) are ordered and updated.
		for (int i = 0; i < 94; ++i) {
			if (spriteIds[i] != -1) {
				actorOrder[n] = i;
				itemLevels[n] = spriteY[i];
				// Flag 8 sinks an object 2048 below its y, 16 lifts it 2048 above, 32 and 64 place
				// it just before or after the player.
				if ((spriteFlags[i] & 8) != 0) {
					itemLevels[n] -= 2048;
				} else if ((spriteFlags[i] & 16) != 0) {
					itemLevels[n] += 2048;
				} else if ((spriteFlags[i] & 32) != 0) {
					itemLevels[n] = spriteY[0] - 1;
				} else if ((spriteFlags[i] & 64) != 0) {
					itemLevels[n] = spriteY[0] + 1;
				}
				++n;
			}
		}
		// Exchange sort into ascending draw order; equal levels may change places. n is at most
		// 94.
		for (int i = 0; i < n - 1; ++i) {
			for (int j = i + 1; j < n; ++j) {
				if (itemLevels[i] > itemLevels[j]) {
					int level = itemLevels[i];
					itemLevels[i] = itemLevels[j];
					itemLevels[j] = level;
					int actor = actorOrder[i];
					actorOrder[i] = actorOrder[j];
					actorOrder[j] = actor;
				}
			}
		}
		for (int i = 0; i < n; ++i) {
			if (animFrame[actorOrder[i]] < 8192) {
				updateObject(actorOrder[i], false);
			}
		}
		state[85] = n;
	}

	// Steps the object's animation script until it shows a frame, then loads that frame's geometry.
	public boolean updateObject(int id, boolean allowUpdate) {
		int frameOffset = 0;
		int widenBy = 0;
		boolean continueScript = true;
		collided[id] = false;
		if ((bossMode || active[id] || allowUpdate) && state[4] == 0) {
			if (frameTicks[id] == 0) {
				do {
					final short command = animScripts[animFrame[id]][animPos[id]++];
					switch (command) {
					case 4096: // jump within the script
						// The operand counts frame/ticks pairs, so jumping to 3 resumes at entry
						// 6.
						animPos[id] = animScripts[animFrame[id]][animPos[id]] * 2;
						break;
					case 4097: // switch to another script
						final short nextScript = animScripts[animFrame[id]][animPos[id]];
						animPos[id] = 0;
						animFrame[id] = nextScript;
						continueScript = false;
						break;
					case 4098: // stop
						// At -1 the counter only moves further from 0 on each later update, so the
						// script is not read again.
						frameTicks[id] = -1;
						++animPos[id];
						continueScript = false;
						break;
					case 4099: // hide and wait
						spriteIds[id] = 0;
						frameTicks[id] = animScripts[animFrame[id]][animPos[id]++];
						continueScript = false;
						spriteActive[id] = false;
						break;
					case 4101: // move horizontally in the facing direction
						moveIfClear(id, (facingLeft[id] ? 1 : -1) * animScripts[animFrame[id]][animPos[id]++], 0, collisionMap2);
						continueScript = true;
						break;
					case 4103:
						spriteZ[id] = animScripts[animFrame[id]][animPos[id]++];
						continueScript = true;
						break;
					case 4104: // flip facing
						facingLeft[id] = !facingLeft[id];
						++animPos[id];
						continueScript = true;
						break;
					case 4105:
						defense[id] |= animScripts[animFrame[id]][animPos[id]++];
						continueScript = true;
						break;
					case 4106: // offset added to following frame ids
						frameOffset = animScripts[animFrame[id]][animPos[id]++];
						continueScript = true;
						break;
					case 4107: // move vertically
						spriteY[id] += animScripts[animFrame[id]][animPos[id]++];
						continueScript = true;
						break;
					case 4109:
						frameRate[id] = animScripts[animFrame[id]][animPos[id]++];
						continueScript = true;
						break;
					case 4110:
						spriteActive[id] = true;
						++animPos[id];
						break;
					case 4111:
						extraA[id] = animScripts[animFrame[id]][animPos[id]++];
						continueScript = true;
						break;
					case 4112:
						damageBonus[id] = animScripts[animFrame[id]][animPos[id]++];
						continueScript = true;
						break;
					case 4113:
						impactPower[id] = animScripts[animFrame[id]][animPos[id]++];
						continueScript = true;
						break;
					default: // show a frame for the given number of ticks
						spriteIds[id] = command + frameOffset;
						final int script = animFrame[id];
						final int pos = animPos[id];
						// These positions of scripts 26 and 27 hold the frame for 65536 updates,
						// more than any short count can give, while playerStats[6] is 0.
						if (playerStats[6] == 0
								&& ((script == 26 && (pos == 1 || pos == 3 || pos == 5 || pos == 7 || pos == 9 || pos == 11)) || (script == 27 && (pos == 1 || pos == 3 || pos == 5
										|| pos == 7 || pos == 9 || pos == 11 || pos == 13 || pos == 15)))) {
							frameTicks[id] = 65536;
						} else {
							frameTicks[id] = animScripts[animFrame[id]][animPos[id]];
						}
						++animPos[id];
						continueScript = false;
						break;
					}
				} while (continueScript && animScripts[animFrame[id]].length > animPos[id]);
			} else {
				--frameTicks[id];
			}
			// While bit 2 of the player's defense is set, no object reloads its geometry.
			if ((defense[0] & 0x2) != 0x0) {
				return collided[id];
			}
			final int frameId = spriteIds[id];
			// Ids 0..511 use hitBoxes, 512..1023 mapLayer4 and 1536..2047 mapLayer5; other ids
			// keep the previous geometry.
			if (frameId < 512) {
				loadAnimation(id, hitBoxes, frameId);
				if ((state[63] != 0 && animFrame[0] == 3 && state[63] != 2) || animFrame[0] == 40) {
					if (animFrame[0] == 40) {
						widenBy = 20;
					} else {
						widenBy = cellWidths[state[63]];
						if (playerStats[6] == 3) {
							widenBy -= 16;
						}
					}
					// Widens the box and moves baseX by half the amount, the sign following the
					// facing; e.g. widenBy = 20 adds 20 and moves 10.
					animSpeed[id] += widenBy;
					if (facingLeft[id]) {
						baseX[id] += widenBy / 2;
					} else {
						baseX[id] -= widenBy / 2;
					}
				}
			} else if (frameId < 1024) {
				loadAnimation(id, mapLayer4, frameId & 511);
			} else if (frameId >= 1536 && frameId < 2048) {
				loadAnimation(id, mapLayer5, frameId & 511);
			}
		}
		return collided[id];
	}

	// Moves the object by (x, y) if the target lies inside one of the walkable boxes (x1, y1, x2, y2, sorted by x1).
	public boolean moveIfClear(int id, int x, int y, short[] boxes) {
		// Screen to stage position: state[14] holds the negated scroll distance and 42 is the top
		// band.
		int targetX = spriteX[id] + x - state[14];
		int targetY = spriteY[id] + y - 42;
		// Stops at the first box starting right of the target, so the boxes must stay sorted by
		// x1; x edges count as inside, y edges do not.
		for (int i = 0, len = boxes.length; i < len && targetX >= boxes[i]; i += 4) {
			if (targetX <= boxes[i + 2] && boxes[i + 1] < targetY && targetY < boxes[i + 3]) {
				spriteX[id] += x;
				spriteY[id] += y;
				return true;
			}
		}
		// Stage type 3 also allows the strip x 1292..1305, the same x that buildCollisionMap
		// writes into box 13.
		if (state[77] == 3 && targetX >= 1292 && targetX <= 1305 && 55 < targetY && targetY < 180) {
			spriteX[id] += x;
			spriteY[id] += y;
			return true;
		}
		return false;
	}

	public void loadAnimation(int id, short[][] data, int index) {
		if (data[index].length > 4) {
			charYTable[id] = data[index][1];
			charSrcWidthTable[id] = data[index][2];
			charSrcHeightTable[id] = data[index][3];
			baseY[id] = data[index][5];
			animSpeed[id] = data[index][6];
			bonusC[id] = data[index][7];
			// The player (id 0) negates its offsets when facing right, every other object when
			// facing left; entries of four values or fewer negate when facing right for all ids.
			if (((facingLeft[id] ? 0 : 1) ^ (id != 0 ? 1 : 0)) != 0) {
				glyphIds[id] = -data[index][0];
				baseX[id] = -data[index][4];
			} else {
				glyphIds[id] = data[index][0];
				baseX[id] = data[index][4];
			}
		} else if (data[index].length != 0) {
			charYTable[id] = data[index][1];
			charSrcWidthTable[id] = data[index][2];
			charSrcHeightTable[id] = data[index][3];
			if (!facingLeft[id]) {
				glyphIds[id] = -data[index][0];
			} else {
				glyphIds[id] = data[index][0];
			}
			baseX[id] = 0;
			baseY[id] = 0;
			animSpeed[id] = 0;
			bonusC[id] = 0;
		} else {
			glyphIds[id] = 0;
			charYTable[id] = 0;
			charSrcWidthTable[id] = 0;
			charSrcHeightTable[id] = 0;
			baseX[id] = 0;
			baseY[id] = 0;
			animSpeed[id] = 0;
			bonusC[id] = 0;
		}
	}

	public void startStage() {
		state[25] = 0;
		resetPlayer2();
		// Slot 93 holds one object running script 44; it is re-created only when empty or without
		// a frame.
		if (spriteType[93] == 0) {
			spawnObject(128, 93, 1, 44, 0, 512, 0);
		} else if (spriteIds[93] == -1) {
			initObject(93, 44);
			spriteX[93] = 0;
			spriteY[93] = 512;
		}
		state[63] = 0;
		spriteActive[93] = false;
		cameraMode = 0;
		if (state[43] == 0) {
			state[65] |= 1;
			spriteActive2[0] = false;
			setPlayerPose(32);
			state[91] = spawnObject(16, 65, 24, 423, spriteX[0], spriteY[0], 32);
			spriteZ[state[91]] = 0;
			charWidths[state[91]] = spriteX[0] - state[14];
			attackPower[state[91]] = spriteY[0];
			state[98] = 0;
		} else {
			// Slots below 65 are never released here, so a leftover state[91] cannot free the
			// player.
			if (state[91] >= 65 && spriteType[state[91]] != 0) {
				releaseSprite(state[91]);
				spriteType[state[91]] = 0;
			}
			state[65] &= ~1;
			spriteActive2[0] = true;
			setPlayerPose(0);
		}
		state[74] = 0;
		// buildCollisionMap reads state[77], so it must be set first.
		state[77] = effectX2[state[43]];
		loadMapScripts();
		// These read collisionBoxes, mapEvents and currentTiles for this stage; moveIfClear needs
		// the map built by the last one.
		computeStageWidth();
		spawnStageObjects();
		collectLayerTiles();
		buildCollisionMap();
		state[84] = 0;
		state[40] = 0;
		aiEnabled = false;
		gameOver2 = false;
		stageReady = true;
		state[24] = 0;
		bonusMode = false;
		state[60] = 90;
		state[18] = 0;
		state[16] = 0;
		state[46] = effectY2[state[43]];
		state[47] = 2;
		state[102] = 0;
		battleActive = false;
		// Reset before the stage's own scrolling so scrollView clamps from the stage start.
		state[14] = 0;
		if (state[43] == 1) {
			scrollView(936);
		} else if (state[43] == 2) {
			scrollView(544);
			spriteX[0] = 520;
			state[16] = 784;
			state[17] = 544;
		} else if (state[43] == 4) {
			spriteX[0] = -48;
		} else if (state[43] == 5) {
			// Widens the stage after computeStageWidth, which would otherwise overwrite it.
			state[78] += 128;
		}
	}

	// Stage width from the right edges of the collision boxes.
	public void computeStageWidth() {
		state[78] = 0;
		for (int i = 0; i < collisionBoxes.length; i += 4) {
			// The width is the largest right edge minus 4, e.g. a box at 600 with half-width 40
			// gives 636; with no boxes it is 0.
			if (collisionBoxes[i] + collisionBoxes[i + 2] > state[78]) {
				state[78] = collisionBoxes[i] + collisionBoxes[i + 2] - 4;
			}
		}
	}

	// Creates the stage's objects from the event table, five entries per object.
	public void spawnStageObjects() {
		int groupCount = 0;
		for (int i = 0; i < mapEvents.length; i += 5) {
			short type = mapEvents[i];
			// Entries are (type, lifetime, delay, x, y); types start at 24 since effectDefs is
			// indexed by type - 24. Objects take slots 33..64 and y gains the 42-pixel band.
			int slot = spawnObject(type, 33, 32, effectDefs[type - 24], mapEvents[i + 3], mapEvents[i + 4] + 42, 0);
			if (effectDefs[type - 24] >= 8192) {
				// Fixed frames are centred on x with their bottom edge 4 pixels below y.
				offsetX[slot] = -getImageWidth(imageIds[effectDefs[type - 24] & 8191]) / 2;
				offsetY[slot] = -getImageHeight(imageIds[effectDefs[type - 24] & 8191]) + 4;
			}
			if (mapEvents[i] == 30) {
				spriteFlags[slot] |= 8;
				spriteEnergy[slot] = 3;
			} else if (mapEvents[i] >= 32) {
				spriteFlags[slot] |= 8;
			} else if (mapEvents[i] == 28) {
				// Types 28 and 29 are listed in groupMembers in spawn order and grouped in threes;
				// groupMembers has room for six.
				spriteFrame[slot] = groupCount / 3;
				groupMembers[groupCount] = (short) slot;
				++groupCount;
				spriteState[slot] = 0;
				spriteY[slot] += 180;
				spriteZ[slot] = -38400;
				spriteAccel[slot] = 0;
				spriteVelX2[slot] = 0;
			} else if (mapEvents[i] == 29) {
				spriteFrame[slot] = groupCount / 3;
				groupMembers[groupCount] = (short) slot;
				++groupCount;
			}
			if (mapEvents[i] < 32 && mapEvents[i] != 28) {
				lifetime[slot] = mapEvents[i + 1];
				spriteFlags[slot] |= 1;
			}
			// Overwrites the 0 set above for type 28.
			spriteState[slot] = mapEvents[i + 2];
			// Only undelayed objects within x 272 start active; type 28 never does.
			if (spriteState[slot] == 0 && spriteX[slot] <= 272 && mapEvents[i] != 28) {
				spriteActive[slot] = true;
			} else {
				spriteActive[slot] = false;
			}
		}
	}

	// Copies the tiles whose ids lie in 512..1023 (three entries each), keeping their order.
	public void collectLayerTiles() {
		int count = 0;
		// The first pass counts and the second fills from the back, so the copies keep their
		// order; no matches give an empty array.
		for (int i = currentTiles.length - 3; i >= 0; i -= 3) {
			if (currentTiles[i] >= 512 && currentTiles[i] < 1024) {
				++count;
			}
		}
		rankedSprites = new short[count * 3];
		int pos = (count - 1) * 3;
		for (int i = currentTiles.length - 3; i >= 0; i -= 3) {
			if (currentTiles[i] >= 512 && currentTiles[i] < 1024) {
				rankedSprites[pos] = currentTiles[i];
				rankedSprites[pos + 1] = currentTiles[i + 1];
				rankedSprites[pos + 2] = currentTiles[i + 2];
				pos -= 3;
			}
		}
	}

	// Turns centre/half-size boxes into corner boxes (x1, y1, x2, y2).
	public void buildCollisionMap() {
		collisionMap2 = new short[collisionBoxes.length];
		for (int i = 0; i < collisionBoxes.length; i += 4) {
			// e.g. centre (100, 50) with half sizes (20, 10) becomes (80, 40, 120, 60).
			collisionMap2[i] = (short) (collisionBoxes[i] - collisionBoxes[i + 2]);
			collisionMap2[i + 1] = (short) (collisionBoxes[i + 1] - collisionBoxes[i + 3]);
			collisionMap2[i + 2] = (short) (collisionBoxes[i] + collisionBoxes[i + 2]);
			collisionMap2[i + 3] = (short) (collisionBoxes[i + 1] + collisionBoxes[i + 3]);
		}
		// per-stage corrections of single box edges
		if (state[77] == 3) {
			// Index / 4 is the box and index % 4 the field; e.g. 52 sets box 13's x1. Stage type 3
			// needs at least 16 boxes, type 4 at least 3.
			collisionMap2[35]++;
			collisionMap2[57]++;
			collisionMap2[59]++;
			collisionMap2[61]++;
			collisionMap2[63]++;
			collisionMap2[47]--;
			collisionMap2[33] = 10;
			collisionMap2[37] = 10;
			collisionMap2[41] = 10;
			collisionMap2[49] = 27;
			collisionMap2[52] = 1305;
		} else if (state[77] == 4) {
			collisionMap2[1]++;
			collisionMap2[2] += 16;
			collisionMap2[3] += 27;
			collisionMap2[4] += 17;
			collisionMap2[7] += 15;
			collisionMap2[8] -= 10;
		}
	}

	public void scrollView(int distance) {
		if (distance != 0) {
			scrollSpeed = 1;
		}
		// Keeps the view within the stage width minus the 240-pixel screen unless state[3] is 38.
		if (state[3] != 38 && state[14] - distance < -(state[78] - 240)) {
			distance = state[14] + (state[78] - 240);
		}
		// Stage type 5 never scrolls past 350 pixels.
		if (state[77] == 5 && -(state[14] - distance) > 350) {
			distance -= -(state[14] - distance) - 350;
		}
		for (int i = 0; i < 94; ++i) {
			if (spriteType[i] != 0) {
				// Objects with flag 4 stay fixed on screen.
				if ((spriteFlags[i] & 4) == 0) {
					spriteX[i] -= distance;
				}
			}
		}
		state[14] -= distance;
		if (state[77] == 0 && state[123] == 2 && spriteY[0] < 197) {
			++spriteY[0];
			if (spriteY[0] > 197) {
				spriteY[0] = 197;
			}
		}
	}

	public void updateCamera() {
		// A player past x 160 pushes the view 4 pixels; auto-scroll moves it 1 pixel once the
		// player is past x 40.
		if (spriteX[0] > 160) {
			scrollView(4);
		} else if (spriteX[0] > 40 && gameOver2) {
			scrollView(1);
		}
		if (-state[14] > state[16]) {
			if (canSpawn && state[25] != 5 && state[25] != 36) {
				runScriptStep(304);
			} else {
				// state[16] is the right scroll limit; e.g. state[14] of -800 with limit 784
				// scrolls back by 16.
				scrollView(state[16] + state[14]);
				gameOver2 = false;
			}
		} else if (canSpawn && !aiEnabled) {
			battleActive = true;
		}
		int back = spriteX[0] - 60;
		// Scrolls back when the player is left of x 60, unless the scroll distance would drop to
		// state[17] or below.
		if (back < 0 && -state[14] + back > state[17]) {
			scrollView(back);
		}
	}
    // ----- public methods -----
     
    public void scrollCamera() {
        // The camera follows the player. Past x 160 it scrolls right by at most 10 a tick, and
        // below x 100 it scrolls left by at most 12 a tick. Each direction is limited by the
        // bounds in state[16] and state[17], checked against the offset in state[14].
        int x;
        if ((x = spriteX[0] - 160) > 0) {
            if (-state[14] + x <= state[16]) {
                if (x > 10) {
                    x = 10;
                }
                scrollView(x);
            }
        }
        if ((x = spriteX[0] - 100) < 0) {
            if (-state[14] + x >= state[17]) {
                if (x <= -12) {
                    x = -12;
                }
                scrollView(x);
            } else {
                // At the left bound, with canSpawn set and state[25] not 5 or 36, the next script
                // step runs before scrolling. Otherwise the view snaps exactly onto the bound.
                if (canSpawn && state[25] != 5 && state[25] != 36) {
                    runScriptStep(-128);
                    if (x <= -12) {
                        x = -12;
                    }
                    scrollView(x);
                } else {
                    // This scrolls by whatever is left to reach state[17], so the camera never
                    // passes the bound.
                    scrollView(state[17] - -state[14]);
                }
            }
        }
        if (canSpawn) {
            if (!aiEnabled) {
                battleActive = true;
            }
        }
    }

    public void updateEnemy(int id) {
        int dx;
        // An enemy inside x 17..223 on a clear spot picks its next action at random;
        // bossChance[type - 2] is the percent threshold. Outside that band it walks 8 px toward
        // the centre.
        if (spriteX[id] > 16 && spriteX[id] < 224 && moveIfClear(id, 0, 0, collisionMap2)) {
            if (randomInt(100) > bossChance[spriteType[id] - 2]) {
                spriteState[id] = 35;
                spriteCountdown[id] = 120;
                charWidths[id] = spriteX[0] > spriteX[id] ? 4 : -4;
            } else {
                spriteState[id] = 0;
            }
        } else {
            if (facingLeft[id] = spriteX[id] <= 120) {
                if (spriteY[id] == 192) {
                    spriteX[id] += 8;
                } else {
                    if (!moveIfClear(id, 8, 0, collisionMap2)) {
                        spriteState[id] = 38;
                        // 0xfffffff8 is -8, an upward starting speed for the jump state 38.
                        spriteVelX2[id] = 0xfffffff8;
                    }
                }
            } else {
                if (spriteState[id] == 28 && spriteX[id] - state[14] < state[78]) {
                    dx = 0xfffffff8;
                    moveIfClear(id, dx, 0, collisionMap2);
                } else {
                    spriteX[id] -= 8;
                }
            }
        }
    }

     
    public void resetPlayer2() {
        spriteType[0] = 1;
        spriteEnergy[0] = 100 * bonusLevel2;
        spriteFrame[0] = playerStats[6];
        ammo[0] = 0;
        animState[0] = 0;
        spriteActive2[0] = true;
        spriteX[0] = 40;
        spriteY[0] = 200;
        spriteZ[0] = 0;
        spriteVelX2[0] = 0;
        spriteVelY[0] = 0;
        initObject(0, 0);
        facingLeft[0] = true;
    }

     
    public void movePlayer(int dx, int dy) {
        if (state[25] <= 1) {
            // In states 0 and 1, an ally within 8 x 4 px replaces the requested move with a 2 px
            // push away from it.
            int target = findAllyNear(0, 8, 4);
            if (target != 0) {
                dx = (spriteX[0] >= spriteX[target]) ? 2 : -2;
                dy = (spriteY[0] >= spriteY[target]) ? 2 : -2;
            }
        }
        // Only enemy slots 33..64 with types 24..30 block or affect the player. Type 28 is
        // skipped, and state 8 counts as inactive.
        for (int i = 33; i < 65; i++) {
            if (24 <= spriteType[i] && spriteType[i] <= 30 && spriteType[i] != 28) {
                if (spriteState[i] == 8) {
                } else {
                    int ex = spriteX[i] - (spriteX[0] + dx);
                    int ey = spriteY[i] - (spriteY[0] + dy);
                    // With flag bit 1 of state[65] set, the distances shrink (x by 3/4, y by
                    // half), so obstacles reach further.
                    if ((state[65] & 1) != 0) {
                        ex = (ex * 3) >> 2;
                        ey >>= 1;
                    }
                    if (spriteType[i] == 30) {
                        if (inRange(ex, ey, 48, 96, false)) {
                            if (dx == 0 && dy == 0) {
                                // push the player back until clear of the obstacle
                                while (inRange(ex, ey, 48, 96, false)) {
                                    spriteX[0] -= 4;
                                    ex = spriteX[i] - spriteX[0];
                                }
                                if (spriteX[0] < 15) {
                                    spriteX[0] = 15;
                                }
                            }
                            dx = 0;
                            dy = 0;
                        }
                    } else {
                        if (spriteType[i] != 29) {
                            if (-45 < ex && ex < 45 && -8 < ey && ey < 8) {
                                dx = 0;
                                dy = 0;
                            }
                        } else {
                            // Type 29 strikes only a player who is not already hit (animState[0]
                            // == 0) and is on the ground (offsetY[0] == 0).
                            if (animState[0] == 0 && offsetY[0] == 0 && -16 < ex && ex < 16 && -16 < ey && ey < 8) {
                                state[24] = 20;
                                playerAttack(8, i);
                            }
                        }
                    }
                }
            }
        }
        // x 14 is the left wall and 240 the right clamp. In state 8, touching either one calls
        // resetPlayer.
        if (spriteX[0] + dx < 14) {
            dx = 0;
            if (state[25] == 8) {
                resetPlayer();
            }
        }
        if (!moveIfClear(0, dx, dy, collisionMap2)) {
            if (spriteX[0] - dx < 14) {
                dx = 0;
                gameOver2 = false;
            }
            if (state[25] == 8) {
                resetPlayer();
            }
        }
        // gameOver2 is set only when the player is past x 160 and the camera can still scroll. A
        // forward move then scrolls the view instead of the player passing the edge.
        if (spriteX[0] > 160) {
            if (-state[14] <= state[16]) {
                gameOver2 = true;
            }
        }
        if (spriteX[0] > 240) {
            spriteX[0] = 240;
            if (state[25] == 8) {
                resetPlayer();
            }
        }
        if (gameOver2 && dx > 0) {
            scrollView(dx);
        }
    }

     
    public boolean triggerNextWave() {
        // state[19] counts down once per call while state[63] is 0. The tap is only accepted while
        // it is still positive, the current entry of itemCosts is non-zero and state[75] is set.
        if (state[63] == 0) {
            state[19]--;
            if (state[19] > 0 && itemCosts[state[20]] != 0 && isKeyTapped(keyMasks[0])) {
                if (state[75] != 0) {
                    state[19] = 0;
                    state[75] = 0;
                    state[25] = 3;
                    state[21] = itemCosts[state[20]];
                    return true;
                }
                return false;
            }
            return false;
        } else {
            return false;
        }
    }

     
    /**
     * frames holds triples of (id, x, y) and is walked from the last triple to the first. Ids
     * below 1024 name an image through imageIds (low 9 bits). Larger ids name an animation through
     * animTable (low 10 bits) and are anchored at their right edge.
     */
    public void buildVisibleSprites(short[] frames) {
        if (currentLevel == state[77] && frames != null) {
            state[74] = 0;
            int i = frames.length - 3;
            while (i >= 0) {
                int x = frames[i + 1] + state[14];
                // An image slot of -1 is not loaded yet, and the scan stops there rather than
                // drawing part of the list.
                if (frames[i] < 1024 && imageIds[(frames[i]) & 511] == -1) {
                    break;
                }
                int width;
                if (frames[i] < 1024) {
                    width = getImageWidth(imageIds[(frames[i]) & 511]);
                } else {
                    width = getImageWidth(animTable[(frames[i]) & 1023]);
                    x -= width;
                }
                // Only triples that overlap the 240 px wide screen are queued, with y shifted down
                // 42 px.
                if (x > -width && x < 240) {
                    pendingDraws[state[74]++] = frames[i];
                    pendingDraws[state[74]++] = (short) x;
                    pendingDraws[state[74]++] = (short) (frames[i + 2] + 42);
                }
                // pendingDraws holds 192 shorts, which is 64 triples. Each pass adds 3, so
                // stopping at 192 never writes past the end.
                if (state[74] >= 192) {
                    break;
                }
                i -= 3;
            }
        }
    }

     
    public void copyPlayerState(int id) {
        spriteX[id] = spriteX[0];
        spriteY[id] = spriteY[0] + 1;
        // 256 in 8.8 fixed point is one pixel, so the copy sits one pixel above the player and
        // faces the other way.
        spriteZ[id] = spriteZ[0] - 256;
        facingLeft[id] = !facingLeft[0];
        spriteVelX[id] = spriteVelX[0];
    }

     
    /**
     * State machine for a carried object. State 0 follows the player. State 1 waits to be picked
     * up. State 2 drives off to the left. State 3 enters from the left. State 4 waits for an
     * animation to end.
     */
    public void updateSprite3(int id) {
        if (spriteState[id] == 0) {
            if (animFrame[id] == 425 && state[25] != 13) {
                initSprite(id, 423);
            }
            spriteX[id] = spriteX[0];
            spriteY[id] = spriteY[0];
            int anim;
            if (animFrame[0] == 36) {
                anim = 428;
            } else {
                if (state[25] == 8) {
                    anim = 427;
                } else {
                    anim = 424;
                }
            }
            // charWidths and attackPower keep the last screen x and y. If neither changed, a moving
            // frame (424, 427 or 428) is swapped for the idle frame 423.
            if (spriteX[id] - state[14] == charWidths[id] && spriteY[id] == attackPower[id]) {
                if (animFrame[id] == 424 || animFrame[id] == 427 || animFrame[id] == 428) {
                    initSprite(id, 423);
                }
            } else {
                charWidths[id] = spriteX[id] - state[14];
                attackPower[id] = spriteY[id];
                if (animFrame[id] != anim) {
                    initSprite(id, anim);
                }
            }
        } else {
            if (spriteState[id] == 1) {
                if (state[97] > 0 || state[25] >= 2) {
                    return;
                }
                int dx = spriteX[id] - spriteX[0];
                int dy = spriteY[id] - spriteY[0];
                // Pickup needs the player within 16 x 8 px and the object inside the walkable x
                // range 15..239.
                if (-16 < dx && dx < 16 && -8 < dy && dy < 8 && spriteX[id] > 14 && spriteX[id] < 240) {
                    state[65] |= 1;
                    spriteFlags[id] |= 0x20;
                    spriteActive2[0] = false;
                    setPlayerPose(32);
                    spriteX[0] = spriteX[id];
                    spriteY[0] = spriteY[id];
                    spriteZ[0] = 0;
                    facingLeft[0] = !facingLeft[state[91]];
                    spriteState[id] = 0;
                    if (state[63] != 0) {
                        spawnPickup(state[64], spriteX[0], spriteY[0]);
                    }
                } else {
                    spriteCountdown[id]++;
                    // The wait ends after 120 ticks, or sooner once state[98] goes above 33.
                    if (spriteCountdown[id] <= 120 && state[98] <= 33) {
                        return;
                    }
                    facingLeft[state[91]] = true;
                    spriteState[id] = 2;
                    initSprite(state[91], 427);
                    return;
                }
            } else {
                if (spriteState[id] == 2) {
                    // When blocked, the object slides 8 px a tick toward y 160 and clamps there.
                    // Only once it is at 160 does it force 8 px further left.
                    if (!moveIfClear(id, 0xfffffff8, 0, collisionMap2)) {
                        if (spriteY[id] > 160) {
                            spriteY[id] -= 8;
                            if (spriteY[id] < 160) {
                                spriteY[id] = 160;
                            }
                        } else {
                            if (spriteY[id] < 160) {
                                spriteY[id] += 8;
                                if (spriteY[id] > 160) {
                                    spriteY[id] = 160;
                                }
                            } else {
                                spriteX[id] -= 8;
                            }
                        }
                    }
                    // The slot is freed only after the object is 64 px past the left edge, so it
                    // leaves the screen fully first.
                    if (spriteX[id] < -64) {
                        releaseSprite(id);
                        spriteType[id] = 0;
                    }
                } else {
                    if (spriteState[id] == 3) {
                        spriteX[id] += 8;
                        if (spriteX[id] > 120) {
                            initSprite(id, 423);
                            spriteState[id] = 1;
                            state[97] = 0;
                        }
                        // The sound plays every 4th tick.
                        if ((state[7] & 3) == 0) {
                            playEffect(28);
                        }
                    } else {
                        if (spriteState[id] == 4) {
                            if (animFrame[state[91]] != 426 || frameTicks[state[91]] < 0 || attackType[0] != animFrame[0]) {
                                spriteState[id] = 0;
                                spriteX[id] = spriteX[0];
                                spriteY[id] = spriteY[0];
                                spriteZ[id] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    public void startLevel(int face) {
        resetGame(true);
        playEffect(0x0b);
        offsetY[0] = 0;
        state[18] = 0;
        bossMode = false;
        state[3] = face;
        state[23] = 45;
        state[87] = 200;
        setMessages(" ", " ");
    }

     
    public int runScriptStep(int anchor) {
        // Each command is 8 shorts, and the count rounds up. Example: length 20 gives (20 + 7) / 8
        // = 3 commands.
        for (int i = 0; i < (mapLayer3[state[44]].length + 8 - 1) / 8; i++) {
            int result = executeCommand(anchor, mapLayer3[state[44]], i);
            // Result 10 means a scene change that has already advanced state[44]. Every other path
            // advances it here.
            if (result == 10) {
                return 1;
            }
        }
        state[44]++;
        return 0;
    }

     
    /**
     * Record layout: [0] op, [1] glyph offset, [2] 1-based strength index, [3] frame index, [4]
     * drop item, [5] x (0 means door position), [6] y, [7] placement mode.
     */
    public int executeCommand(int anchor, short[] cmds, int idx) {
        short op;
        switch (op = cmds[idx * 8]) {
        case 0x41:
            clearSummons();
            clearTransients();
            setPlayerPose(1);
            facingLeft[0] = true;
            spriteVelX[0] = 0;
            spriteZ[0] = 0;
            state[3] = 28;
            state[44]++;
            return 10;

        case 0x40:
            return 9;

        case 0x42:
            clearSummons();
            clearTransients();
            setPlayerPose(1);
            facingLeft[0] = true;
            spriteVelX[0] = 0;
            spriteZ[0] = 0;
            state[3] = 39;
            state[44]++;
            return 10;

        case 0x43:
            clearSummons();
            clearTransients();
            setPlayerPose(1);
            facingLeft[0] = true;
            spriteVelX[0] = 0;
            spriteZ[0] = 0;
            state[3] = 40;
            state[44]++;
            return 10;

        case 0x44:
            clearSummons();
            clearTransients();
            setPlayerPose(1);
            facingLeft[0] = false;
            spriteVelX[0] = 0;
            spriteZ[0] = 0;
            state[3] = 44;
            state[44]++;
            return 10;

        case 0x45:
            state[16] = cmds[idx * 8 + 5];
            state[17] = state[16];
            break;

        case 70:
            if (state[63] != 0) {
                swingItem();
                setPlayerPose(animFrame[0]);
            }
            for (int i = 33; i < 0x41; i++) {
                if (spriteType[i] >= 43 && spriteType[i] <= 50 && (spriteFlags[i] & 8) == 0) {
                    spriteType[i] = 0;
                    releaseSprite(i);
                }
            }
            break;

        case 71:
            state[17] = cmds[idx * 8 + 5];
            break;

        case 72: {
            int target = spawnObject(192, 89, 4, -1, 0, 0, 0);
            enemyStyles[target] = cmds[idx * 8 + 1];
            spriteFrame[target] = cmds[idx * 8 + 2];
            break;
        }

        default: {
            // The low 5 bits of op give the kind. Bit 0x20 marks the spawn with flag 0x200.
            int kind = op & 0x1f;
            int spawned = spawnObject(kind, 1, 32, 93 + (kind - 2) * 24, 0, 0, 1);
            enemyStyles[spawned] = cmds[idx * 8 + 1];
            dropItem2[spawned] = cmds[idx * 8 + 4];
            int strengthIndex = cmds[idx * 8 + 2] - 1;
            // An index past the end of the strength table uses the last entry.
            if (strengthIndex >= attackDamage[enemyStyles[spawned]].length) {
                strengthIndex = attackDamage[enemyStyles[spawned]].length - 1;
            }
            // Scaling example: base 100 with playerStats[5] at 1 gives 100 * 5 / 5 = 100. With
            // playerStats[5] at 6 it gives 200.
            spriteEnergy[spawned] = attackDamage[enemyStyles[spawned]][strengthIndex] * (4 + playerStats[5]) / 5;
            maxEnergy[spawned] = spriteEnergy[spawned];
            if (cmds[idx * 8 + 7] == 2) {
                initSprite(spawned, 115 + (kind - 2) * 24);
                spriteState[spawned] = 23;
            }
            if (cmds[idx * 8 + 7] == 3) {
                spriteX[spawned] = 256;
                // Mode 3 enters off-screen at x 256, with y spread evenly over centre ± range from
                // the stage's boxCoords pair.
                spriteY[spawned] = 42 + boxCoords[state[43] * 2] + randomInt(boxCoords[state[43] * 2 + 1] * 2) - boxCoords[state[43] * 2 + 1];
            } else {
                if (cmds[idx * 8 + 5] == 0) {
                    spriteX[spawned] = doorPositions[idx * 2] + anchor + randomInt(20) - 10;
                    spriteY[spawned] = doorPositions[idx * 2 + 1] + randomInt(30) - 15;
                } else {
                    spriteX[spawned] = cmds[idx * 8 + 5] + state[14];
                    spriteY[spawned] = cmds[idx * 8 + 6] + 42;
                }
            }
            // The spawn y is kept within 51..239.
            if (spriteY[spawned] >= 240) {
                spriteY[spawned] = 239;
            } else {
                if (spriteY[spawned] <= 50) {
                    spriteY[spawned] = 51;
                }
            }
            int savedY = spriteY[spawned];
            // The spawn steps 8 px toward the middle (y 141) until the spot is clear. If it
            // reaches a y limit, y is restored and the search moves left, but only while x is
            // beyond 240.
            int dir = spriteY[spawned] > 141 ? -8 : 8;
            while (!moveIfClear(spawned, 0, 0, collisionMap2)) {
                if (spriteY[spawned] >= 240 || spriteY[spawned] <= 50) {
                    break;
                }
                spriteY[spawned] += dir;
            }
            if (spriteY[spawned] >= 240 || spriteY[spawned] <= 50) {
                spriteY[spawned] = savedY;
                int savedX = spriteX[spawned];
                while (!moveIfClear(spawned, 0, 0, collisionMap2)) {
                    if (spriteX[spawned] <= 240) {
                        break;
                    }
                    spriteX[spawned] -= 8;
                }
                if (spriteX[spawned] <= 240) {
                    spriteX[spawned] = savedX;
                    if (cmds[idx * 8 + 7] == 3) {
                        spriteY[spawned] = 192;
                        if (!moveIfClear(spawned, 0, 0, collisionMap2)) {
                            spriteState[spawned] = 33;
                        }
                    }
                }
            }
            // Commands from index 3 on, and every kind 9 and above, start in state 6. Kinds 9 and
            // above are also recorded in state[76].
            if (idx > 2 || kind >= 9) {
                spriteState[spawned] = 6;
                if (kind >= 9) {
                    state[76] = spawned;
                }
                if (kind == 9) {
                    clearTransients();
                    if ((state[65] & 1) == 0) {
                        setPlayerPose(0);
                    } else {
                        setPlayerPose(32);
                    }
                    resetState(22, 38);
                    initSprite(spawned, 283);
                    facingLeft[spawned] = false;
                    // Kind 9 shifts the other occupied slots 1..32 16 px left to make room.
                    for (int i = 1; i < 0x21; i++) {
                        if (i != spawned && spriteType[i] != 0) {
                            spriteX[i] -= 16;
                        }
                    }
                } else {
                    if (kind == 12) {
                        spriteX[0] = 40;
                        // Kind 12 lifts the player off-screen and moves the other actors one
                        // screen (240 px) right, then saves a checkpoint.
                        spriteY[0] = -32;
                        spriteX[spawned] = 304;
                        spriteY[spawned] = 200;
                        for (int i = 1; i < 0x21; i++) {
                            if (i != spawned && spriteType[i] != 0) {
                                spriteX[i] += 240;
                            }
                        }
                        setPlayerPose(0);
                        storeCheckpoint();
                    } else {
                        if (kind == 13) {
                            spriteX[spawned] = spriteX[0] + 240 + 24;
                            spriteY[spawned] = 200;
                            // The spawn starts 200 px up in 8.8 fixed point and one screen plus 24
                            // px ahead of the player.
                            spriteZ[spawned] = -200 * 256;
                        } else {
                            if (kind == 14) {
                                spriteX[spawned] = 196;
                                spriteY[spawned] = 200;
                            }
                        }
                    }
                }
            }
            if ((op & 0x20) != 0) {
                spriteFlags[spawned] |= 0x200;
            }
            // The frame index is reduced modulo counts[kind], so it stays inside that kind's frame
            // range.
            frameIndexes[spawned] = cmds[idx * 8 + 3] % counts[kind];
            int level = -1;
            int imageNumber = levelData2[(spriteIds[spawned] >> 9)][(spriteIds[spawned] & 511)][0] - 202 + 390;
            if (imageNumber >= 637 && imageNumber <= 652) {
                level = 0;
            } else {
                if (imageNumber >= 653 && imageNumber <= 663) {
                    level = 1;
                } else {
                    if (imageNumber >= 664 && imageNumber <= 674) {
                        level = 2;
                    } else {
                        if (imageNumber >= 675 && imageNumber <= 693) {
                            level = 3;
                        } else {
                            if (imageNumber >= 694 && imageNumber <= 705) {
                                level = 4;
                            } else {
                                if (imageNumber >= 706 && imageNumber <= 717) {
                                    level = 5;
                                }
                            }
                        }
                    }
                }
            }
            // The dirty flag is 1 if the intro was shown and 2 if not. Frame index 0 marks row 0,
            // and any other index marks its own row. The loop bound is always row 0's length.
            if (level >= 0) {
                if (introShown) {
                    dirtyLayers[level] = 1;
                } else {
                    dirtyLayers[level] = 2;
                }
                if (frameIndexes[spawned] == 0) {
                    for (int i = 0; i < twinRoutes[level][0].length; i++) {
                        twinRoutes[level][0][i] = 1;
                    }
                } else {
                    for (int i = 0; i < twinRoutes[level][0].length; i++) {
                        twinRoutes[level][frameIndexes[spawned]][i] = 1;
                    }
                }
            } else if (imageNumber >= 527 && imageNumber <= 622) {
                if (imageNumber >= 527 && imageNumber <= 541) {
                    level = 0;
                } else {
                    if (imageNumber >= 542 && imageNumber <= 558) {
                        level = 1;
                    } else {
                        if (imageNumber >= 559 && imageNumber <= 571) {
                            level = 2;
                        } else {
                            if (imageNumber >= 572 && imageNumber <= 593) {
                                level = 3;
                            } else {
                                if (imageNumber >= 594 && imageNumber <= 612) {
                                    level = 4;
                                } else {
                                    if (imageNumber >= 613 && imageNumber <= 622) {
                                        level = 5;
                                    }
                                }
                            }
                        }
                    }
                }
                if (introShown) {
                    dirtyTiles[level] = 1;
                } else {
                    dirtyTiles[level] = 2;
                }
            }
            break;
        }

        case 1:
        case 0:
            break;

        }
        return 0;
    }

     
    public void drainPlayerEnergy(int damage) {
        // Damage uses the same (4 + playerStats[5]) / 5 scale as spawn strength, and energy is
        // kept at 0 or above.
        spriteEnergy[0] -= damage * (4 + playerStats[5]) / 5;
        if (spriteEnergy[0] < 0) {
            spriteEnergy[0] = 0;
        }
        if (state[63] != 0) {
            // state[105] accumulates damage while an item is held. Reaching cellSpacing for that
            // item, or holding item 49, clears its score and calls swingItem.
            state[105] += damage;
            cellScores[state[63]] = state[105];
            if (state[64] == 49 || state[105] >= cellSpacing[state[63]]) {
                cellScores[state[63]] = 0;
                swingItem();
            }
        }
    }

     
    public boolean damageSprite(int id, int damage) {
        applyDamage(id, damage);
        selectTarget(id);
        // The 15-tick timer starts only if it is not already running, so repeated hits do not
        // extend it.
        if (ammo[id] == 0) {
            ammo[id] = 15;
        }
        if (spriteEnergy[id] <= 0) {
            return true;
        }
        return false;
    }

     
    /**
     * This returns the first ally within the open box ±dx by ±dy. 0 means none found, which cannot
     * clash with a real ally because slot 0 is the player. Allies already hit, or in states 1, 10,
     * 11, 12 or 31, are skipped.
     */
    public int findAllyNear(int id, int dx, int dy) {
        for (int i = 1; i < 0x21; i++) {
            if (i != id && spriteType[i] != 0) {
                if ((spriteFlags[i] & 1) != 0 && animState[i] == 0 && spriteState[i] != 1 && spriteState[i] != 10 && spriteState[i] != 31 && spriteState[i] != 12 && spriteState[i] != 11) {
                    int ex = spriteX[i] - spriteX[id];
                    if (-dx < ex && ex < dx) {
                        int ey = spriteY[i] - spriteY[id];
                        if (-dy < ey && ey < dy) {
                            return i;
                        }
                    }
                }
            }
        }
        return 0;
    }

     
    public int findAllyWithTimer(int id, int dx, int dy) {
        for (int i = 1; i < 0x21; i++) {
            if (i != id && spriteType[i] != 0) {
                // comboCount2 must be at least 3 here, and states 11 and 12 are not excluded.
                if ((spriteFlags[i] & 1) != 0 && animState[i] == 0 && comboCount2[i] >= 3 && spriteState[i] != 1 && spriteState[i] != 10 && spriteState[i] != 31) {
                    int ex = spriteX[i] - spriteX[id];
                    if (-dx < ex && ex < dx) {
                        int ey = spriteY[i] - spriteY[id];
                        if (-dy < ey && ey < dy) {
                            return i;
                        }
                    }
                }
            }
        }
        return 0;
    }

     
    public int findEnemyNear(int id, int dx, int dy) {
        for (int i = 0x21; i < 0x41; i++) {
            // An enemy counts only while active or in state 2, and never in state 8. Type 30 uses
            // the sheared inRange zone (24, 64) instead of the box.
            if (i != id && spriteType[i] != 0 && spriteState[i] != 8 && (spriteActive[i] || spriteState[i] == 2)) {
                if (spriteType[i] == 30) {
                    if (inRange(spriteX[i] - spriteX[id], spriteY[i] - spriteY[id], 24, 64, false)) {
                        return i;
                    }
                } else {
                    int ex = spriteX[i] - spriteX[id];
                    if (-dx < ex && ex < dx) {
                        int ey = spriteY[i] - spriteY[id];
                        if (-dy < ey && ey < dy) {
                            return i;
                        }
                    }
                }
            }
        }
        return 0;
    }

     
    /**
     * This is an overlap test of two boxes given by centre offsets and half sizes. They collide
     * when the centre distance on each axis is less than the sum of the half sizes. Height is
     * converted from 8.8 fixed point.
     */
    public boolean collidesHitbox(int attacker, int target) {
        if (animSpeed[attacker] != 0 && charSrcWidthTable[target] != 0) {
            int distance = baseX[attacker] + spriteX[attacker] - (glyphIds[target] + spriteX[target]);
            int halfSum = animSpeed[attacker] + charSrcWidthTable[target];
            if (-halfSum < distance && distance < halfSum) {
                distance = baseY[attacker] + (spriteZ[attacker] >> 8) - (charYTable[target] + (spriteZ[target] >> 8));
                halfSum = bonusC[attacker] + charSrcHeightTable[target];
                if (-halfSum < distance && distance < halfSum) {
                    return true;
                }
            }
        }
        return false;
    }

     
    public boolean canHitSprite(int attacker, int target, int reach) {
        if (animState[target] != 0) {
            return false;
        }
        // The attacker and target must be within 16 px on y (the same lane) before the hitbox is
        // compared, with reach added to both half sizes.
        int distance = spriteY[attacker] - spriteY[target];
        if (-16 <= distance && distance <= 16) {
            if (animSpeed[attacker] != 0) {
                distance = baseX[attacker] + spriteX[attacker] - spriteX[target];
                int halfSum = animSpeed[attacker] + reach;
                if (-halfSum < distance && distance < halfSum) {
                    distance = baseY[attacker] + (spriteZ[attacker] >> 8) - (spriteZ[target] >> 8);
                    halfSum = bonusC[attacker] + reach;
                    if (-halfSum < distance && distance < halfSum) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

     
    /**
     * The zone is sheared: dy must be within ±maxDy, and dx - dy must lie in [-back, w]. Example:
     * w 48, dy 20, dx 50 gives 30, which is inside. With checkFacing the back side doubles to 2w,
     * and the test also requires facingLeft[0].
     */
    public boolean inRange(int dx, int dy, int w, int maxDy, boolean checkFacing) {
        if (!facingLeft[0] && checkFacing) {
            return false;
        }
        if (dy < -maxDy || dy > maxDy) {
            return false;
        }
        int diff = dx - dy;
        int back = checkFacing ? 2 * w : w;
        if (diff < -back || diff > w) {
            return false;
        } else {
            return true;
        }
    }

    // A sprite flying with flag 8192 damages the first sprite it touches.
    public void launchSpecial(int id) {
        int target;
        // A result of 0 counts as no target, so sprite 0 is never hit this way.
        if ((spriteFlags[id] & 8192) != 0 && (target = findAllyNear(id, 16, 16)) != 0) {
            playEffect(16);
            damageSprite(target, 2);
            monsterTakeHit(target, true, 3);
        }
    }

    public void clearSummons() {
        for (int i = 33; i < 65; ++i) {
            // Clears slots 33..64 in state 8 or 10, except that types 43..50 in state 10 survive
            // unless state[43] is 3.
            if (spriteType[i] != 0 && (spriteState[i] == 8 || spriteState[i] == 10) && (state[43] == 3 || spriteType[i] < 43 || spriteType[i] > 50 || spriteState[i] != 10)) {
                spriteType[i] = 0;
                releaseSprite(i);
            }
        }
    }

    public void hitMonster(int id, boolean fatal, int killDepth, boolean isPlayerAttack) {
        // Both flags stay false when the two sprites share an X.
        facesRight[id] = (spriteX[0] < spriteX[id]);
        facingLeft[id] = (spriteX[0] > spriteX[id]);

        if (state[20] == 5)
            moveIfClear(id, 1, 0, collisionMap2);

        if (isPlayerAttack) {
            // Same splash rule as in spawnSparkAt; change both together.
            if (((state[63] == 3 || state[63] == 6 || state[63] == 7 || state[63] == 1 || state[63] == 4)
                    && animFrame[0] == 3)
                    || ((state[65] & 1) != 0 && animFrame[0] != 34)) {
                int splash = spawnObject(256, 65, 24, 430,
                        spriteX[id], spriteY[id] - 24, 0);
                spriteFlags[splash] |= 16;
            } else {
                spawnHitEffect(0, id);
            }
        }

        // Damage is applied before monsterTakeHit, which then sees the clamped energy and decides
        // on a kill.
        applyDamage(id, impactPower[0]);
        selectTarget(id);

        if (ammo[id] == 0)
            ammo[id] = 15;

        if (state[25] != 36) {
            if (animFrame[0] <= 38) {
                addScore(hitSounds[animFrame[0]], true);
            } else if (animFrame[0] == 39) {
                // Tier is comboCount / 2 up to 4 hits and 2 beyond: counts 0..5 give tiers 0, 0,
                // 1, 1, 2, 2.
                int tier = (comboCount2[id] > 4) ? 2 : comboCount2[id] / 2;
                addScore(animSequences[playerStats[6]][tier], true);
            } else if (animFrame[0] == 40) {
                // 500 points, or 600 once the combo count is 4 or more.
                addScore(500 + ((comboCount2[id] >= 4) ? 100 : 0), true);
            }
        }

        // combo counter; six hits in a row end the combo with a knock-up
        comboCount2[id] += damageBonus[0];
        if (comboCount2[id] < 0) {
            comboCount2[id] = 0;
        } else if (fatal |= (comboCount2[id] >= 6)) {
            comboCount2[id] = 0;
        }

        spriteState[id] = 3;
        spriteCountdown[id] = 2;
        // state[22] counts the entries in hitSprites; this appends and advances it.
        hitSprites[state[22]++] = id;
        offsetX[id] = 3;

        monsterTakeHit(id, fatal, killDepth);
    }

    public void spawnHitEffect(int attacker, int target) {
        spawnObject(256, 65, 24, 429,
                (baseX[attacker] + spriteX[attacker] + glyphIds[target] + spriteX[target]) / 2 + (randomInt(9) - 4),
                (baseY[attacker] + spriteY[attacker] + charYTable[target] + spriteY[target]) / 2 + (randomInt(9) - 4),
                16);
    }

    public void spawnSparkAt(int x, int y) {
        if (((state[63] == 3 || state[63] == 1 || state[63] == 6 || state[63] == 7 || state[63] == 4)
                && animFrame[0] == 3)
                || ((state[65] & 1) != 0 && animFrame[0] != 34)) {
            int splash = spawnObject(256, 65, 24, 430, x, y, 0);
            spriteFlags[splash] |= 16;
        } else {
            int splash = spawnObject(256, 65, 24, 429, x, y, 0);
            spriteFlags[splash] |= 16;
        }
    }

    public void applyDamage(int id, int amount) {
        // Order matters with integer rounding: base 10 becomes 15, then 18 with the +20%, then
        // times attackMultiplier.
        if (state[27] > 0)
            amount += amount >> 1;                  // +50%
        if ((state[65] & 1) != 0
                && (spriteFlags[state[91]] & 4096) != 0)
            amount += amount / 5;                   // +20%
        amount *= attackMultiplier;
        spriteEnergy[id] -= amount;
        // Clamped so monsterTakeHit's energy <= 0 test catches every kill.
        if (spriteEnergy[id] < 0)
            spriteEnergy[id] = 0;
    }

    public void monsterTakeHit(int id, boolean fatal, int killDepth) {
        if (spriteEnergy[id] <= 0) {
            killMonster(id);
            return;
        }

        spriteFlags[id] &= ~0x60;

        if (!fatal
                && state[20] != 6
                && (spriteZ[id] == 0 || spriteState[id] == 10)) {
            // Each type owns 24 animation slots starting at type 2: type 2 uses 105 here, type 3
            // uses 129.
            initSprite(id, 105 + (spriteType[id] - 2) * 24);
            animState[id] = killDepth;
            spriteState[id] = 37;
            // Knockback speed is 2 for a bonus of 2 or less, 8 for 5 or more, else 4.
            int dir = (damageBonus[0] <= 2) ? 2 : ((damageBonus[0] >= 5) ? 8 : 4);
            spriteVelX2[id] = (spriteX[0] > spriteX[id]) ? -dir : dir;
            spriteCountdown[id] = 3;
        } else {
            spriteVelX[id] = 0;

            initSprite(id, 108 + (spriteType[id] - 2) * 24);
            spriteState[id] = 1;
            spriteCountdown[id] = 0;
            animState[id] = -1;
            comboCount2[id] = 0;

            // frameDelays[0] is applied here because tickFallAnim pre-increments the countdown and
            // reads the table from index 1 on.
            offsetY[id] += frameDelays[0];

            spriteCountdown[id] = 0;
        }
    }

    public void killMonster(int id) {
        // Monsters already falling (state 1 or 5) have had the first fall offset applied, so it is
        // not added twice.
        if (spriteState[id] != 5 && spriteState[id] != 1) {
            spriteCountdown[id] = 0;
            offsetY[id] += frameDelays[0];
        }
        spriteFlags[id] &= ~0x60;
        animState[id] = -1;
        spriteState[id] = 5;
        dropMonsterItem(id);

        initSprite(id, 107 + (spriteType[id] - 2) * 24);
        spriteVelX[id] = 0;

    }

    public void tickDeathAnim(int id, int deathFrame) {
        spriteCountdown[id]--;
        if (spriteCountdown[id] < 0) {
            spriteState[id] = 0;
            initSprite(id, 93 + deathFrame);
        } else {
            moveIfClear(id, spriteVelX2[id], 0, collisionMap2);
        }
    }

    public void tickSpawner(int id, int deathFrame) {

        if (frameTicks[id] < 0) {
            spriteState[id] = 0;
            initSprite(id, 93 + deathFrame);
            spriteFlags[id] &= ~0x800;

        } else if (animPos[id] == 2) {
            moveIfClear(id, spriteX[0] > spriteX[id] ? -8 : 8, 0, collisionMap2);
            if (frameTicks[id] == 0 && state[63] != 5) {
                spriteState[id] = 0;
                initSprite(id, 93 + deathFrame);
                spriteFlags[id] &= ~0x800;
            }
        } else {
            // spawn two minions every fourth tick
            if ((spriteCountdown[id] & 3) == 0) {
                int minion = spawnObject(74, 65, 24, 412,
                        spriteX[id] + (randomInt(48) - 24),
                        spriteY[id] + 1, 0);
                // Starts each minion (48 + randomInt(24)) px above the ground, scaled by 256.
                spriteZ[minion] = -(48 + randomInt(24)) << 8;
                // Records the spawner as the minion's owner.
                spriteFrame[minion] = id;

                minion = spawnObject(74, 65, 24, 412,
                        spriteX[id] + (randomInt(48) - 24),
                        spriteY[id] + 1, 0);
                spriteZ[minion] = -(48 + randomInt(24)) << 8;
                spriteFrame[minion] = id;
            }
            spriteCountdown[id]++;
        }
    }

    public void updateCompanion(int id) {
        if (state[25] == 34) {
            lastSafeX[id] = spriteX[0];
            // defense2 is -32 during the throw (set in startSpecialAttack), so the companion rides
            // 32 px above the player.
            spriteZ[id] = spriteZ[0] + (defense2[id] << 8);
            spriteX[id] = spriteX[0] + charWidths[id];
        } else {
            if (playerStats[6] == 1 && attackType[0] == 31) {
                moveIfClear(id, spriteX[0] + (facingLeft[0] ? -36 : 36) - spriteX[id], 0, collisionMap2);
                facingLeft[id] = facingLeft[0];
            } else {
                facingLeft[id] = !facingLeft[0];
            }
            // A zero move only tests the current spot; if blocked the companion snaps back to the
            // player X saved during the throw.
            if (!moveIfClear(id, 0, 0, collisionMap2)) {
                spriteX[id] = lastSafeX[id];
            }
            spriteZ[id] = 0;
            spriteY[id] = spriteY[0];
            respawnSprite(id, 0, spriteFrame[id]);
            addScore(state[93], true);
        }
    }

    public void startSpecialAttack(int throwSpeed, int arcHeight, int fallSpeed, int animSlot) {
        state[25] = 34;
        spriteVelX2[0] = facingLeft[0] ? -throwSpeed : throwSpeed;
        spriteVelY[0] = 0;
        spriteAccel[0] = arcHeight;
        spriteDrag[0] = fallSpeed;
        setPlayerPose(31);
        spriteX[state[26]] = spriteX[0];
        spriteZ[state[26]] = spriteZ[0];
        charWidths[state[26]] = facingLeft[0] ? -4 : 4;
        defense2[state[26]] = -32;
        spriteVelX[state[26]] = 1;
        initSprite(state[26], 105 + (spriteType[state[26]] - 2) * 24);
        spriteFrame[state[26]] = animSlot;
        spriteState[state[26]] = 12;
        spriteY[state[26]] = spriteY[0];
    }

    public void resetPlayerState() {
        spriteZ[0] = 0;
        spriteVelX2[0] = 0;
        state[20] = 0;
        state[25] = 0;
        setPlayerPose(2);
    }

    public void startBattleIntro() {
        state[25] = 33;
        setPlayerPose(5);
        // A hit here delays the player's countdown by 128 ticks.
        if (checkPlayerHit(1)) {
            spriteCountdown[0] = -128;
        }
        playClip(0);
        lastSlot = -1;
        state[142] = 12;
        if (state[63] != 0) {
            spawnPickup(state[64], spriteX[0], spriteY[0]);
        }
        setViewRange(1);
    }

    public void startPlayerMove(int action) {
        if (playerStats[6] == 3) {
            state[99] = 0;
            state[100] = 0;
            state[25] = 14;
            setPlayerPose(31);
        } else {
            state[20] = 9;
            state[75] = 0;
            setPlayerPose(action);
            state[25] = 2;
            state[19] = 12;
            playEffect(14);
            frameRate[0] = 19;
            state[99] = 0;
        }
    }

    public void spawnShadow(int id) {
        if (spriteState[id] == 10 && state[25] == 10) {
            state[25] = 0;
            setPlayerPose(2);
        }
        int shadow = spawnObject(73, 65, 24, 410,
                spriteX[id], spriteY[id] + 1, 0);
        spriteFrame[shadow] = id;
        spriteZ[shadow] = spriteZ[id];
        spriteCountdown[shadow] = 10;
        facingLeft[shadow] = facingLeft[id];
        offsetY[shadow] = offsetY[id] + 12;
    }

    /**
     * Spawn band depends on state[43]: Y from 162 upward by randomInt(42) when it is 0, else from
     * 122 upward by randomInt(110).
     */
    public void randomizeSpawnPos(int id) {
        if (state[43] == 0) {
            spriteX[id] = randomInt(240);
            spriteY[id] = 162 + randomInt(42);
        } else {
            spriteX[id] = randomInt(240);
            spriteY[id] = 122 + randomInt(110);
        }
    }

    public void resetMonsterState(int id, int animSlot) {
        spriteState[id] = 0;
        animState[id] = 3;
        spriteZ[id] = 0;
        spriteVelX[id] = 0;
        initSprite(id, animSlot);
    }

    public void setMonsterHurt(int id, int animSlot) {
        spriteState[id] = 34;
        animState[id] = 2;
        spriteCountdown[id] = 4;
        spriteZ[id] = 0;
        spriteVelX[id] = 0;
        initSprite(id, animSlot);
    }

    public void playStageMusic() {
        if (animFrame[0] == 3
                && (state[63] == 3 || state[63] == 6 || state[63] == 7
                || state[63] == 4 || state[63] == 1)) {
            playEffect(19);
        } else if (animFrame[0] == 3 && state[63] == 5) {
            playEffect(18);
        } else if (frameRate[0] != 0) {
            playEffect(frameRate[0]);
        }
    }

    public void dropMonsterItem(int id) {
        // no drop while every item slot (33..64) is taken
        int slot;
        for (slot = 33; slot < 65 && spriteType[slot] != 0; slot++) ;
        if (slot == 65) return;
        // Items 51..53 need bit 4, 2 or 1 of playerStats[7]; items below 51 drop half the time;
        // higher items always drop.
        if (dropItem2[id] == 0
                || (dropItem2[id] == 53 && (playerStats[7] & 1) == 0)
                || (dropItem2[id] == 52 && (playerStats[7] & 2) == 0)
                || (dropItem2[id] == 51 && (playerStats[7] & 4) == 0)
                || (dropItem2[id] < 51 && randomInt(100) >= 50))
            return;
        spawnEffect(dropItem2[id], spriteX[id], spriteY[id]);
    }

    public void spawnEffect(int type, int x, int y) {
        // effectDefs is indexed from type 24. Entries of 8192 or more name an image in the low 13
        // bits, which is anchored at bottom centre, 4 px down.
        int drop = spawnObject(type, 33, 32, effectDefs[type - 24], x, y, 0);
        if (effectDefs[type - 24] >= 8192) {
            offsetX[drop] = -getImageWidth(imageIds[effectDefs[type - 24] & 8191]) / 2;
            offsetY[drop] = -getImageHeight(imageIds[effectDefs[type - 24] & 8191]) + 4;
        }
        spriteFlags[drop] |= 8;
        lifetime[drop] = 0;
        spriteState[drop] = 0;
    }

    public void spawnPickup(int type, int x, int y) {
        int drop = spawnObject(type, 33, 32, effectDefs[type - 24], x, y, 0);
        if (effectDefs[type - 24] >= 8192) {
            offsetX[drop] = -getImageWidth(imageIds[effectDefs[type - 24] & 8191]) / 2;
            offsetY[drop] = -getImageHeight(imageIds[effectDefs[type - 24] & 8191]) + 4;
        }
        state[63] = 0;
        // Clears flag 8, which spawnEffect sets.
        spriteFlags[drop] &= -9;
        lifetime[drop] = 0;
        spriteState[drop] = 10;
        // -12288 is -48 * 256, so the pickup starts 48 px up; -2560 is -10 * 256.
        spriteZ[drop] = -12288;
        spriteAccel[drop] = -2560;
        spriteVelX2[drop] = 3;
    }

    public void clearTransients() {
        // Slots 1..88 only; the player and slots 89..93 are kept.
        for (int i = 1; i < 89; ++i) {
            if (spriteType[i] == 64
                    || spriteType[i] == 256
                    || spriteType[i] == 75
                    || spriteType[i] == 73
                    || spriteType[i] == 69) {
                spriteType[i] = 0;
                releaseSprite(i);
            }
        }
    }

    public void swingItem() {
        int proj = spawnObject(254, 65, 24, itemImages[state[63]],
                spriteX[0], spriteY[0] + (spriteZ[0] >> 8), 0);
        if (itemImages[state[63]] >= 8192) {
            offsetX[proj] = -getImageWidth(imageIds[itemImages[state[63]] - 8192]) / 2;
            offsetY[proj] = -getImageHeight(imageIds[itemImages[state[63]] - 8192]) + 4;
        }
        spriteFlags[proj] |= 16;
        spriteVelX2[proj] = facingLeft[0] ? -3 : 3;
        // -3328 is -13 * 256.
        spriteAccel[proj] = -3328;
        state[63] = 0;
    }

    public void storeCheckpoint() {
        bossLoaded = true;
        state[108] = keyStates[5];
        state[109] = keyStates[0];
        state[110] = keyStates[1];
    }

    public void initPlayer() {
        spriteEnergy[0] = 100 * bonusLevel2;
        spriteX[0] = 120;
        spriteY[0] = 194;
        spriteZ[0] = -49664;  // -194 * 256
        spriteAccel[0] = 0;
        spriteVelX[0] = 0;
        offsetY[0] = 0;
        animState[0] = 10;
        state[63] = 0;
        setPlayerPose(0);
        // Set before the loop below: hitMonster skips scoring while state[25] is 36, so these
        // forced hits award no score.
        state[25] = 36;

        for (int i = 1; i < 33; ++i) {
            if (spriteType[i] != 0 && (spriteFlags[i] & 1) != 0 && animState[i] == 0) {
                attackType[i] = 0;
                spriteFlags[i] &= ~2048;
                // impactPower[0] is the base damage hitMonster hands to applyDamage: 8, or one less
                // than the monster's energy when that is 8 or less, before any bonus or
                // multiplier.
                if (spriteEnergy[i] > 8) {
                    impactPower[0] = 8;
                } else {
                    impactPower[0] = spriteEnergy[i] - 1;
                }
                hitMonster(i, true, 3, false);
                selectTarget(i);
            }
        }

        state[60] = 90;
        state[47] = 0;
        // Cleared only after the loop above, so a positive state[27] still adds its +50% in
        // applyDamage to those forced hits.
        state[27] = 0;
        state[28] = 60;
        if (aiEnabled) {
            if (state[43] != 5) state[46] = 99;
        } else {
            state[46] = effectY2[state[43]];
        }
    }

    public void playerAttack(int damage, int monsterIdx) {
        hitSprites[state[22]++] = 0;
        offsetX[0] = 2;
        spriteZ[0] = 0;

        // While the grab bit (state[65] bit 0) is set the player does not turn toward the
        // attacker.
        if ((state[65] & 1) == 0) {
            facesRight[0] = spriteX[monsterIdx] < spriteX[0];
            facingLeft[0] = spriteX[monsterIdx] > spriteX[0];
        }

        drainPlayerEnergy(damage);

        if (spriteType[monsterIdx] < 16) {
            state[30] = spriteEnergy[monsterIdx];
            state[31] = maxEnergy[monsterIdx];
            state[84] = 30;
            state[32] = spriteType[monsterIdx] - 2;
            state[33] = enemyStyles[monsterIdx];
        }

        state[24] += damageBonus[monsterIdx];
        if ((state[65] & 1) != 0)
            state[98] += damage;

        animState[0] = extraA[monsterIdx];

        if (spriteType[monsterIdx] != 64)
            spawnHitEffect(monsterIdx, 0);
        else
            spawnObject(256, 65, 24, 429,
                    spriteX[monsterIdx],
                    spriteY[monsterIdx] + (spriteZ[monsterIdx] >> 8), 16);
        onTileUpdate(12);
        playEffect(frameRate[monsterIdx]);

        state[20] = 0;

        // state[24] accumulates hit bonuses: below 20 the player staggers, at 20 or more the
        // player is knocked down and the sum restarts.
        if (state[24] < 20 && spriteEnergy[0] > 0) {
            if ((state[65] & 1) == 0) {
                setPlayerPose(23);
                state[25] = 21;
                spriteCountdown[0] = 1;
                // Push speed is 4 for a bonus up to 7, 16 for 14 or more, else 8.
                int dir = (damageBonus[monsterIdx] <= 7) ? 4
                        : ((damageBonus[monsterIdx] >= 14) ? 16 : 8);
                // push player away from monster
                spriteVelX2[0] = (spriteX[monsterIdx] > spriteX[0]) ? -dir : dir;
            } else {
                facingLeft[0] = spriteX[monsterIdx] > spriteX[0];
                setPlayerPose(37);
                initSprite(state[91], 423);
                facingLeft[state[91]] = !facingLeft[0];
                state[25] = 0;
            }
            spriteVelX[0] = 0;
            spriteFlags[monsterIdx] |= 256;
        } else {
            spriteCountdown[0] = 0;
            releaseGrab();
            if (spriteEnergy[0] > 0) {
                setPlayerPose(14);
                state[25] = 32;
                state[24] = 0;
                spriteVelX[0] = 0;
                offsetY[0] += frameDelays[0];
                spriteVelX2[0] = (spriteX[0] > spriteX[monsterIdx]) ? 6 : -6;
                animState[0] = 42;
            } else {
                playerBounceBack((spriteX[0] > spriteX[monsterIdx]) ? 4 : -4);
            }
        }
    }

    public void playerBounceBack(int pushX) {
        releaseGrab();
        if (state[63] != 0) swingItem();
        setPlayerPose(15);
        spriteVelX[0] = 0;
        state[25] = 5;
        state[18] = 1;
        spriteCountdown[0] = 0;
        animState[0] = 65535;
        spriteVelX2[0] = pushX;
        offsetY[0] += frameDelays[0];
        lastSlot = -1;
    }

    public void releaseGrab() {
        if ((state[65] & 1) != 0) {
            // Clears bit 0 of state[65], which ends the grab.
            state[65] &= -2;
            spriteActive2[0] = true;
            spriteFlags[state[91]] &= -33;
            spriteState[state[91]] = 1;
            initSprite(state[91], 423);
        }
    }

    public boolean tryPunch(int targetIdx) {
        // initPlayer sets state[28] to 60; while it is positive no attack lands.
        if (state[28] > 0) return false;
        if (spriteEnergy[0] <= 0) return false;                // player already dead
        // Requires state[25] below 32 and state[50] strictly between -state[52] and state[52].
        if (state[25] >= 32
                || animState[0] != 0
                || -state[52] >= state[50]
                || state[50] >= state[52]
                || !collidesHitbox(targetIdx, 0))
            return false;
        playerAttack(state[53], targetIdx);
        return true;
    }

    // With bothSides set, the horizontal range also reaches behind the target.
    public boolean tryDash(int targetIdx, boolean bothSides) {
        if (state[28] > 0) return false;
        if (spriteEnergy[0] <= 0) return false;                // player dead

        if (state[3] == 38) return false;

        int hitDist = state[49];
        // Mirrored by the target's facing; the hit lands only when it lies strictly between
        // moveDist and state[51].
        if (facingLeft[targetIdx]) hitDist = -hitDist;

        int moveDist = bothSides ? -state[51] : 0;

        if (state[25] >= 32
                || animState[0] != 0
                || moveDist >= hitDist
                || hitDist >= state[51]
                || -state[52] >= state[50]
                || state[50] >= state[52])
            return false;

        playerAttack(state[53], targetIdx);
        return true;
    }

    public void tickFallAnim(int id) {
        // The countdown is pre-incremented: ticks 1..23 slide and bob, 24 lands, 31 stops, and
        // from 40 on the next AI state is picked; ticks 25..30 and 32..39 do nothing but zero Z
        // after 30.
        if (++spriteCountdown[id] < 24) {
            if (spriteCountdown[id] < frameDelays.length) {
                offsetY[id] += frameDelays[spriteCountdown[id]];
                if (frameDelays[spriteCountdown[id]] == 18)
                    playEffect(24);
            } else {
                offsetY[id] = 0;
                // Plays the landing effect once, on the tick where the table runs out, when the
                // table is shorter than 24.
                if (spriteCountdown[id] == frameDelays.length) {
                    playEffect(24);
                }
            }
            moveIfClear(id, facingLeft[id] ? -6 : 6, 0, collisionMap2);
        } else if (spriteCountdown[id] == 24) {
            offsetY[id] = 0;
            spriteFlags[id] &= -8193;
            if (spriteType[id] >= 9) {
                initSprite(id, 113 + (spriteType[id] - 2) * 24);
                spriteVelX[id] = 0;
            }
        } else if (spriteCountdown[id] > 30) {
            spriteZ[id] = 0;
            if (spriteCountdown[id] == 31) {
                spriteVelX[id] = 0;
            } else if (spriteCountdown[id] > 39) {
                // pick next AI state
                animState[id] = 18;
                spriteFlags[id] &= -8193;
                // bossChance holds a percentage per type; inside it, half the time the monster
                // idles and otherwise takes a random entry of its actionTable row, and outside it
                // it enters state 35 for 120 ticks.
                if (randomInt(100) < bossChance[spriteType[id] - 2]) {
                    if (randomInt(100) < 50) {
                        spriteState[id] = 0;
                    } else {
                        spriteState[id] = actionTable[spriteType[id] - 2][randomInt(actionTable[spriteType[id] - 2].length)];
                    }
                } else {
                    spriteState[id] = 35;
                    spriteCountdown[id] = 120;
                    // Positive when the player is to the right, so the drift heads toward the
                    // player.
                    charWidths[id] = (spriteX[0] > spriteX[id]) ? 4 : -4;
                }
            }
        }
    }

    public void tickBossDeath(int id) {
        if (++spriteCountdown[id] < 24) {
            if (spriteCountdown[id] < frameDelays.length) {
                offsetY[id] += frameDelays[spriteCountdown[id]];
                if (frameDelays[spriteCountdown[id]] == 18) {
                    playEffect(24);
                    spriteFlags[id] &= -8193;
                    if (spriteType[id] >= 9) {
                        initSprite(id, 113 + (spriteType[id] - 2) * 24);
                        spriteVelX[id] = 0;
                    }
                }
            } else {
                if (spriteCountdown[id] == frameDelays.length) {
                    playEffect(24);
                }
                offsetY[id] = 0;
            }
            moveIfClear(id, facingLeft[id] ? -6 : 6, 0, collisionMap2);
        } else if (spriteCountdown[id] > 33) {
            if (spriteCountdown[id] < 42) {
                // blink
                if (spriteType[id] < 9) {
                    spriteActive[id] = !spriteActive[id];

                    if (focusState >= -1 && focusState <= 1) {
                        // Cancels the pre-increment, so the sprite stays lit and stuck in its
                        // blink phase while focusState is between -1 and 1.
                        spriteCountdown[id]--;
                        spriteActive[id] = true;
                    }
                } else if (focusState == -2) {
                    focusState = -1;
                }
            } else if (spriteType[id] < 9) {
                releaseSprite(id);
                spriteType[id] = 0;
                gameOver = true;
                if ((spriteFlags[id] & 512) != 0) state[96] |= 1;
            } else {
                spriteFlags[id] |= 1024;
            }
        }
    }

    public void startSpecialMove(boolean returning, int companionState) {
        if (returning) {
            if (isKeyTapped(keyMasks[6])) {
                facingLeft[0] = true;
                facingLeft[state[26]] = false;
            } else {
                facingLeft[0] = false;
                facingLeft[state[26]] = true;
            }
            setPlayerPose(17);
            playEffect(13);
        } else {
            if (facingLeft[0]) {
                facingLeft[state[26]] = false;
            } else {
                facingLeft[state[26]] = true;
            }
        }

        addScore(100, true);
        respawnSprite(state[26], 0, companionState);
        state[25] = 11;
        spriteFlags[state[26]] |= 8192;
    }

    public void tickPlayerBlock(int aliveCountdown) {
        // state[83] only advances when damageSprite returns false, thanks to short-circuiting;
        // after the third such tick the hit passed on is fatal.
        if (!damageSprite(state[26], aliveCountdown)
                && ++state[83] <= 2) {
            spriteCountdown[0] += 3;
        } else {
            spriteCountdown[0] = 0;
            monsterTakeHit(state[26], state[83] > 2, 3);
            if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
                spriteX[state[26]] = lastSafeX[state[26]];
            }
        }
        addScore(100, true);
        setPlayerPose(16);
    }

    public void spawnShotProjectile(boolean direction, int countdown) {
        int formType = (animFrame[0] == 30) ? state[100] : 2;
        int shot = spawnObject(69, 65, 24, 418 - formType,
                spriteX[0] + ((facingLeft[0] ^ direction) ? 40 : -40),
                spriteY[0], 0);

        spriteVelX2[shot] = ((facingLeft[0] ^ direction) ? 10 : -10);
        spriteAccel[shot] = bossDamage[formType];
        spriteZ[shot] = menuLabels[formType];
        lifetime[shot] = countdown;
        spriteFrame[shot] = (animFrame[0] == 31) ? 14 : 8;
        facingLeft[shot] = (facingLeft[0] ^ direction);

        // Caps at 2, so successive shots use forms 0, 1, 2, 2 and images 418, 417, 416, 416.
        if (state[100] < 2) ++state[100];
    }

	public void startWalk(int id, int poseOffset)
	{
		spriteVelX2[id] = facingLeft[id] ? 8 : -8;
		initSprite(id, 100 + poseOffset);
		spriteState[id] = 51;
		playEffect(29);
	}

	public void moveSpriteHit(int id, int poseOffset, int dx, int dy)
	{
		moveIfClear(id, spriteVelX2[id], 0, collisionMap2);
		if(frameTicks[id] < 0)
		{
			spriteState[id] = 0;
			initSprite(id, 93 + poseOffset);
		} else
		if((defense[id] & 1) != 0)
		{
			// >>= rounds toward negative infinity, so a leftward speed of -5 becomes -3 while 5
			// becomes 2.
			spriteVelX2[id] >>= 1;
			state[50] = dy;
			if(spriteType[id] != 11)
			{
				state[52] = 8;
			}
			else
			{
				state[52] = 12;
			}
			state[53] = impactPower[id];
			tryPunch(id);
		}
	}

	public void tickStun(int i)
	{
		// Only positive timers count down, and the effect is cleared on the tick the timer reaches
		// 0.
		if(ammo[i] > 0)
		{
			ammo[i]--;
			if(ammo[i] == 0)
			{
				comboCount2[i] = 0;
			}
		}
	}

	public void resetPlayer()
	{
		state[25] = 0;
		spriteVelX[0] = 0;
		spriteZ[0] = 0;

		// Bit 0 of state[65] picks the idle action; the dismount paths clear it.
		if((state[65] & 1) == 0)
			setPlayerPose(0);
		else
			setPlayerPose(32);
	}

	public void removeSprite(int i)
	{
		// collectItem must read the type before the slot is emptied.
		collectItem(spriteType[i]);
		releaseSprite(i);
		spriteType[i] = 0;
		playEffect(21);
	}

	public void applyPendingReset()
	{
		if(hiddenWeaponUnlocked)
		{
			collectItem(49);
			playEffect(21);
		}
	}

	// checks the player's current attack against every active sprite
	public void updateEnemies()
	{
		if(state[25] > 1 && state[25] < 4)
		{
			// Slot 0 is the player; only slots 1 to 64 can be struck, although the arrays hold 94.
			for(int i = 1; i < 65; i++)
			{
				if(spriteType[i] != 0 && animState[i] == 0 && (spriteFlags[i] & 1) != 0)
				{
					int dx = spriteX[i] - spriteX[0];
					int dy = spriteY[i] - spriteY[0];
					// dx is flipped when the player faces left, so positive dx means "in front".
					// Action 13 inverts that and measures the reach behind the player instead.
					if(((facingLeft[0] ? 0 : 1) ^ (animFrame[0] == 13 ? 1 : 0)) != 0)
						dx = -dx;
					// With a weapon (state[63] != 0) dx is halved here, and the special-sprite
					// check below doubles it back, dropping the low bit: dx 51 -> 25 -> 50.
					if(state[63] != 0)
						dx >>= 1;
					if(spriteType[i] == 30 && spriteActive[i] && spriteState[i] != 8)
					{
						int dxPastReach;
						if(state[63] == 0)
						{
							dxPastReach = dx - (attackReach[state[20]] + 16);
						} else
						{
							dxPastReach = (dx << 1) - (attackReach[state[20]] + 40);
						}
						if(animSpeed[0] != 0 && animState[i] == 0 && inRange(dxPastReach, dy, 24, 64, true))
						{
							spawnSparkAt(spriteX[i] - dy - 10, spriteY[0] - 40 + randomInt(11) - 5);
							animState[i] = 4;
							spriteEnergy[i]--;
							if(spriteEnergy[i] <= 0)
							{
								killSprite(i);
							} else
							{
								playStageMusic();
							}
						}
					} else
					if(24 <= spriteType[i] && spriteType[i] < 32)
					{
						// Types 24 to 31 are hit only in front, within weapon reach plus 16,
						// within 16 pixels vertically, and with x between -24 and 264.
						if(animSpeed[0] != 0 && dx > 0 && dx < attackReach[state[20]] + 16 && spriteX[i] > -24 && spriteX[i] < 264 && -16 < dy && dy < 16)
						{
							// A sprite in state 2 is sent to state 9 for 5 ticks instead of dying.
							// States 8 and 9 ignore further hits.
							if(spriteState[i] == 2)
							{
								spriteState[i] = 9;
								spriteCountdown[i] = 5;
								spriteActive[i] = true;
							} else
							if(spriteState[i] != 8 && spriteState[i] != 9)
							{
								killSprite(i);
							}
						}
					} else
					if(animState[i] == 0 && -16 < dy && dy < 16 && collidesHitbox(0, i))
					{
						state[75] = 5;
						attackType[i] = 0;
						facingLeft[i] = spriteX[0] > spriteX[i];
						if(state[63] != 0)
						{
							impactPower[0] = cellHeights[state[63]];
						}
						if(state[63] == 4)
						{
							damageBonus[0] = 3;
						} else if(state[63] == 6 && animFrame[0] == 3)
						{
							if(state[64] == 49)
								impactPower[0] = 55;
							else
								impactPower[0] = 30;
						}
						else
							if(state[63] != 0)
								damageBonus[0] = 2;
						hitMonster(i, state[63] == 3 || state[63] == 6, extraA[0], true);
						playStageMusic();
						selectTarget(i);
						// Bit 0x800 is cleared on every hit and set again only by weapon 5's
						// knockback, so it reflects the latest hit alone.
						spriteFlags[i] &= ~0x800;

						// Knockback applies only for weapons 1, 4, 5 and 7, and only to a sprite
						// that is still alive and not in state 1. Otherwise weapon 6 leaves a
						// shadow.
						if(state[63] != 5 && state[63] != 1 && state[63] != 7 && state[63] != 4 || spriteState[i] == 1 || spriteEnergy[i] <= 0)
						{
							if(state[63] == 6)
							{
								spawnShadow(i);
							}
						} else
						{
							// knock the sprite back
							initSprite(i, 114 + (spriteType[i] - 2) * 24);
							moveIfClear(i, spriteX[0] > spriteX[i] ? -8 : 8, 0, collisionMap2);
							spriteState[i] = 32;
							// Weapon 4 re-arms after 1 tick, so it can hit far more often than the
							// 4-tick default.
							animState[i] = state[63] != 4 ? 4 : 1;
							if(state[63] == 5)
							{
								spriteFlags[i] |= 0x800;
							}
							spriteCountdown[i] = 0;
						}
						if(spriteType[i] >= 9 && spriteEnergy[i] <= 0 && state[63] != 0 && animFrame[0] == 3)
						{
							bonusMode = true;
						}
					}
				} else
				{
					// Slots that fail the check above, including empty ones and those still in hit
					// cooldown, get updateChaser instead.
					updateChaser(i, 16);
				}
			}

			return;
		}
	}

	public void advanceSpriteState(int id, int poseOffset)
	{
		spriteVelY[id] = 0;
		int speed;
		if(spriteType[id] == 6)
		{
			// Launch strength depends on type: 6 uses 4352, 10 and 12 use 3840, and all others use
			// 3328.
			spriteAccel[id] = 4352;
			speed = 4;
		} else
		if(spriteType[id] == 7)
		{
			spriteAccel[id] = 3328;
			speed = 5;
		} else
		if(spriteType[id] != 10 && spriteType[id] != 12)
		{
			spriteAccel[id] = 3328;
			speed = 3;
		} else
		{
			spriteAccel[id] = 3840;
			speed = 3;
		}

		if(spriteState[id] == 19)
		{
			spriteVelX2[id] = 0;
			spriteState[id] = 13;
		} else
		if(spriteState[id] == 20)
		{
			spriteVelX2[id] = 0;
			spriteState[id] = 21;
		} else
		if(spriteState[id] == 27)
		{
			spriteVelX2[id] = 0;
			spriteState[id] = 15;
		} else
			spriteVelX2[id] = facingLeft[id] ? speed : -speed;
		initSprite(id, (spriteState[id] == 15 ? 99 : 111) + poseOffset);
		if(spriteState[id] == 15)
		{
			if(spriteType[id] == 13 && randomInt(100) < 50)
				spriteVelX2[id] <<= 2;
			else
				if(spriteType[id] == 10)
					spriteVelY[id] = (spriteY[0] - spriteY[id]) / 10;
				else
					if(spriteType[id] == 12)
						spriteVelY[id] = spriteY[0] - spriteY[id] >> 3;
		}

		// The stored state always ends one past the chosen one: 19 -> 13 -> 14, 20 -> 21 -> 22, 27
		// -> 15 -> 16, and any other state s becomes s + 1.
		spriteState[id]++;
	}

	public void startHurt(int id, int pose)
	{
		spriteCountdown[id] = 10;
		spriteVelX2[id] = facingLeft[id] ? 8 : -8;
		initSprite(id, pose);
		spriteState[id] = 26;
	}

	public void updatePlayerState(int i)
	{
		int newState;

		// The loop runs the whole state machine again whenever a pass starts an action (newState =
		// 1), so the new state gets its first update in the same tick. Each pass resets newState
		// to 0. A break leaves the loop without calling movePlayer but still runs
		// updateAllSprites.
		do
		{
			int dx = 0;
			int dy = 0;
			newState = 0;
			if(state[25] < 2)
			{
				if(state[75] <= 0)
					state[20] = 0;

				if(wasKeyTapped())
				{
					// A tap together with the direction the player faces starts a dash at 12. Any
					// other tap starts the turn in state 13.
					if((keyStates[5] & keyMasks[6]) != 0 && facingLeft[0] || (keyStates[5] & keyMasks[5]) != 0 && !facingLeft[0])
					{
						// dash forward
						if(facingLeft[0])
							spriteVelX2[0] = 12;
						else
							spriteVelX2[0] = -12;
						state[25] = 8;
						state[20] = 7;
						setPlayerPose(34);
						state[81] = 72;
						state[82] = 8;
					} else
					{
						state[25] = 13;
						// state[90] at 31 makes the turn in state 13 finish into move 38 rather
						// than back to idle.
						state[90] = 31;
						initSprite(state[91], 425);
					}
					break;
				}
				if(directionTaps[1])
				{
					dy = -3;
				} else
				if(directionTaps[3])
				{
					dy = 3;
				}
				// Right wins over left when both are held. Vertical moves 3 pixels per pass.
				if(directionTaps[2])
					dx = 3;
				else
				{
					gameOver2 = false;
					if(directionTaps[0])
						dx = -3;
				}
				if(isKeyTapped(keyMasks[0]))
				{
					state[81] = 72;
					state[82] = 8;
					if(isKeyTapped(keyMasks[3]))
					{
						if(playerStats[6] == 3)
						{
							attackType[0] = 12;
							setPlayerPose(12);
							initSprite(state[91], 426);
							spriteState[state[91]] = 4;
							state[25] = 17;
							state[101] = 0;
						}
						else
						{
							state[20] = 12;
							state[25] = 2;
							attackType[0] = 40;
							setPlayerPose(40);
							initSprite(state[91], 426);
							spriteState[state[91]] = 4;
							// The object appears 80 pixels ahead of the player and faces back
							// toward them.
							int spawned = spawnObject(75, 65, 24, 411, spriteX[0] + (facingLeft[0] ? 80 : -80), spriteY[0], 0);
							spriteZ[spawned] = 1024;
							facingLeft[spawned] = !facingLeft[0];
							frameIndexes[spawned] = 1;
							impactPower[0] = 10;
							playEffect(14);
						}
						dy = 0;
					} else
					if(isKeyTapped(keyMasks[4]))
					{
						if(playerStats[6] == 3)
						{
							attackType[0] = 12;
							setPlayerPose(12);
							initSprite(state[91], 426);
							spriteState[state[91]] = 4;
							state[25] = 16;
							state[101] = 1;
						} else
						{
							state[20] = 12;
							state[25] = 2;
							attackType[0] = 40;
							setPlayerPose(40);
							initSprite(state[91], 426);
							spriteState[state[91]] = 4;
							int spawned = spawnObject(75, 65, 24, 411, spriteX[0] + (facingLeft[0] ? 80 : -80), spriteY[0], 0);
							facingLeft[spawned] = !facingLeft[0];
							spriteZ[spawned] = 1024;
							impactPower[0] = 8;
							playEffect(14);
						}
						dy = 0;
					} else
					if(dx != 0 && (!facingLeft[state[91]] || dx >= 0) && (facingLeft[state[91]] || dx <= 0))
					{
						state[90] = 0;
						setPlayerPose(13);
						if(playerStats[6] != 3)
						{
							state[20] = 13;
							state[25] = 2;
							playEffect(14);
							frameRate[0] = 19;
						} else
						{
							state[25] = 18;
						}
						dx = 0;
					} else
					{
						startPlayerMove(9);
					}
					newState = 1;
				} else
				if(isKeyTapped(keyMasks[1]))
				{
					if(isKeyTapped(keyMasks[4]))
					{
						// get off the mount
						state[65] &= ~1;
						spriteActive2[0] = true;
						spriteFlags[state[91]] &= ~0x20;
						spriteState[state[91]] = 1;
						setPlayerPose(0);
						initSprite(state[91], 423);
						state[25] = 0;
						state[97] = 16;
						spriteCountdown[0] = 0;
						break;
					}
					if(playerStats[6] != 3)
					{
						state[81] = 72;
						state[82] = 8;
						state[20] = 12;
						attackType[0] = 12;
						setPlayerPose(12);
						initSprite(state[91], 426);
						spriteState[state[91]] = 4;
						state[25] = 2;
						playEffect(14);
						frameRate[0] = 19;
					} else
					{
						attackType[0] = 12;
						setPlayerPose(12);
						initSprite(state[91], 426);
						spriteState[state[91]] = 4;
						state[25] = 15;
					}
					newState = 1;
				} else
				if(isKeyHeld(keyMasks[2]) && spriteEnergy[0] > 6)
				{
					setPlayerPose(33);
					state[25] = 33;
					if((playerStats[6] != 0 && playerStats[6] != 1 || animPos[0] > 4) && checkPlayerHit(2))
						spriteCountdown[0] = -128;
					else
						spriteCountdown[0] = 0;
					playClip(0);
					state[142] = 12;
					setViewRange(2);
					frameRate[0] = 19;
					newState = 1;
				} else if(animFrame[0] != 32)
				{
					setPlayerPose(32);
				}
				if(!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5]))
				{
					state[90] = 0;
				} else
				if(facingLeft[state[91]] && dx < 0 || !facingLeft[state[91]] && dx > 0)
				{
					// Pushing against the mount's facing doubles the step: -3 becomes -6.
					dx <<= 1;
					state[90] = 0;
				} else
				if(dx != 0)
				{
					state[90] = 16;
					if(state[90] > 15)
					{
						dx = 0;
						dy = 0;
						initSprite(state[91], 425);
						state[25] = 13;
					}
				}
				// These held-key checks are not chained to the tapped-key checks above, so both
				// can start an action in the same pass.
				if(isKeyHeld(1 << keyCodes[12]))
				{
					state[65] &= ~1;
					spriteActive2[0] = true;
					spriteFlags[state[91]] &= ~0x20;
					spriteState[state[91]] = 1;
					setPlayerPose(0);
					initSprite(state[91], 423);
					state[25] = 0;
					state[97] = 16;
					spriteCountdown[0] = 0;
					break;
				}
				if(isKeyHeld(1 << keyCodes[14]))
				{
					state[81] = 72;
					state[82] = 8;
					if(playerStats[6] == 3)
					{
						attackType[0] = 12;
						setPlayerPose(12);
						initSprite(state[91], 426);
						spriteState[state[91]] = 4;
						state[25] = 16;
						state[101] = 1;
					} else
					{
						state[20] = 12;
						state[25] = 2;
						attackType[0] = 40;
						setPlayerPose(40);
						initSprite(state[91], 426);
						spriteState[state[91]] = 4;
						int spawned = spawnObject(75, 65, 24, 411, spriteX[0] + (facingLeft[0] ? 80 : -80), spriteY[0], 0);
						facingLeft[spawned] = !facingLeft[0];
						spriteZ[spawned] = 1024;
						impactPower[0] = 8;
						playEffect(14);
					}
					dy = 0;
					newState = 1;
				} else
				if(isKeyHeld(1 << keyCodes[15]))
				{
					state[81] = 72;
					state[82] = 8;
					if(playerStats[6] == 3)
					{
						attackType[0] = 12;
						setPlayerPose(12);
						initSprite(state[91], 426);
						spriteState[state[91]] = 4;
						state[25] = 17;
						state[101] = 0;
					} else
					{
						state[20] = 12;
						state[25] = 2;
						attackType[0] = 40;
						setPlayerPose(40);
						initSprite(state[91], 426);
						spriteState[state[91]] = 4;
						int spawned = spawnObject(75, 65, 24, 411, spriteX[0] + (facingLeft[0] ? 80 : -80), spriteY[0], 0);
						spriteZ[spawned] = 1024;
						facingLeft[spawned] = !facingLeft[0];
						frameIndexes[spawned] = 1;
						impactPower[0] = 10;
						playEffect(14);
					}
					dy = 0;
					newState = 1;
				} else
				if(isKeyHeld(1 << keyCodes[6]))
				{
					if(facingLeft[0])
						spriteVelX2[0] = 12;
					else
						spriteVelX2[0] = -12;
					state[25] = 8;
					state[20] = 7;
					setPlayerPose(34);
					state[81] = 72;
					state[82] = 8;
					// dx takes the full dash speed before it is cut to 6, so this pass still moves
					// 12 pixels.
					dx = spriteVelX2[0];
					dy = spriteVelY[0];
					setPlayerPose(36);
					state[82] = 8;
					spriteVelX2[0] = spriteVelX2[0] > 0 ? 6 : -6;
				} else
				if(isKeyHeld(1 << keyCodes[8]))
				{
					if(facingLeft[0])
						spriteVelX2[0] = 12;
					else
						spriteVelX2[0] = -12;
					state[25] = 8;
					state[20] = 7;
					setPlayerPose(34);
					state[81] = 72;
					state[82] = 8;
					dx = spriteVelX2[0];
					dy = spriteVelY[0];
					setPlayerPose(35);
					state[82] = 16;
					spriteVelX2[0] = spriteVelX2[0] > 0 ? 6 : -6;
				}
			} else
			if(state[25] <= 3)
			{
				// Three attack taps during action 9 turn the combo into the finisher, action 11.
				if(isKeyTapped(keyMasks[0]) && animFrame[0] == 9)
				{
					state[99]++;
					if(state[99] >= 3)
					{
						state[20] = 11;
						state[75] = 0;
						setPlayerPose(11);
						state[25] = 2;
						state[19] = 12;
						playEffect(14);
						frameRate[0] = 19;
					}
				}
				state[75] = 0;
				if(frameTicks[0] < 0)
				{
					if(state[25] == 2)
					{
						state[25] = 0;
						setPlayerPose(32);
					} else
					{
						// state[20] takes state[21], and that same value becomes the player
						// action.
						setPlayerPose(state[20] = state[21]);
						state[25] = 2;
						state[19] = 7;
						playEffect(14);
					}
				}
				if(state[25] == 2)
				{
					triggerNextWave();
				}
				updateEnemies();
			} else
			if(state[25] == 14)
			{
				if(isKeyTapped(keyMasks[0]) && animFrame[0] == 31)
				{
					state[99]++;
					if(state[99] >= 5)
					{
						setPlayerPose(30);
						state[100] = 0;
					}
				}
				if(frameTicks[0] < 0)
				{
					state[25] = 0;
					setPlayerPose(32);
				} else
				if((animPos[0] == 2 || animPos[0] == 6 || animPos[0] == 10) && frameTicks[0] == 0)
				{
					playEffect(15);
					spawnShotProjectile(false, animFrame[0] == 30 ? 500 : 450);
				}
			} else
			if(state[25] != 15 && state[25] != 16 && state[25] != 17)
			{
				if(state[25] == 18)
				{
					if(frameTicks[0] < 0)
					{
						state[25] = 0;
						setPlayerPose(32);
					} else
						if(spriteIds[0] == 20 && frameTicks[0] == 0)
						{
							playEffect(15);
							spawnShotProjectile(true, 450);
							state[100] = 0;
						}
				} else
				if(state[25] == 13)
				{
					// Facing flips exactly once, on the first tick of mount frame 2065.
					if(spriteIds[state[91]] == 2065 && frameTicks[state[91]] == 0)
					{
						facingLeft[0] = !facingLeft[0];
					} else
					if(frameTicks[state[91]] < 0)
					{
						if(state[90] >= 31)
						{
							startPlayerMove(38);
							state[90] = 0;
						} else
						{
							state[25] = 0;
						}
					}
				} else if(state[25] == 8)
				{
					if(frameTicks[0] < 0)
					{
						state[25] = 0;
						state[20] = 0;
						setPlayerPose(32);
					}
					else
					{
						dx = spriteVelX2[0];
						dy = spriteVelY[0];
						if(animFrame[0] == 34)
						{
							if(isKeyTapped(keyMasks[1]))
							{
								setPlayerPose(35);
								state[82] = 16;
								spriteVelX2[0] = spriteVelX2[0] > 0 ? 6 : -6;
							} else
							if(isKeyTapped(keyMasks[0]))
							{
								setPlayerPose(36);
								state[82] = 8;
								spriteVelX2[0] = spriteVelX2[0] > 0 ? 6 : -6;
							}
						}
					}
				} else
				if(state[25] == 33)
				{
					// While a spell can be cast, the timer is held at -128 and then counts up each
					// tick.
					if((playerStats[6] != 0 && playerStats[6] != 1 || animPos[0] > 4) && checkPlayerHit(2))
					{
						spriteCountdown[0] = -128;
						playEffect(19);
					}
					spriteCountdown[0]++;
					if(frameTicks[0] < 0)
					{
						state[25] = 0;
						setPlayerPose(32);
						state[65] &= ~2;
					}
				} else
				if(state[25] == 11)
				{
					spriteCountdown[0]++;
					if(frameTicks[0] < 0)
					{
						state[25] = 0;
						setPlayerPose(32);
					}
				}
			} else
			if(frameTicks[0] < 0)
			{
				state[25] = 0;
				setPlayerPose(32);
			} else
			if(animPos[0] == 4 && frameTicks[0] == 0)
			{
				// release the projectile on the throwing frame
				int animId;
				if(state[25] == 15)
					animId = 416;
				else
					animId = 419;
				playEffect(15);
				int spriteObj = spawnObject(69, 65, 24, animId, spriteX[0] + (facingLeft[0] ? 40 : -40), spriteY[0], 0);
				spriteVelX2[spriteObj] = facingLeft[0] ? 15 : -15;
				spriteAccel[spriteObj] = 1536;
				spriteZ[spriteObj] = -16896;
				lifetime[spriteObj] = state[25] == 15 ? 500 : 600;
				frameIndexes[spriteObj] = state[101];
				if(state[25] == 15)
				{
					spriteFrame[spriteObj] = 14;
					facingLeft[spriteObj] = facingLeft[0];
				} else
				if(state[25] == 16)
				{
					spriteFrame[spriteObj] = 16;
					facingLeft[spriteObj] = !facingLeft[0];
				} else
				{
					spriteFrame[spriteObj] = 12;
					facingLeft[spriteObj] = !facingLeft[0];
				}
			}
			movePlayer(dx, dy);
		} while(newState != 0);
		updateAllSprites();
	}

	/**
	 * Per-frame update of the player, who is sprite slot 0, driven by the state code in state[25].
	 * Held or grabbed sprites are addressed through state[26] and state[92]. A break ends the
	 * frame early but still reaches updateAllSprites.
	 */
	public void updateGame(int slot) {
		int charType = playerStats[6];
		// deltaX and deltaY are set once, before the loop. A repeated pass that does not assign
		// them hands the previous pass's values to movePlayer again.
		int deltaX = 0;
		int deltaY = 0;
		boolean loop;

		// The update runs again when one action chains directly into another.
		do {
			loop = false;
			// States 0 and 1 are standing and walking, the only states that accept a new action
			// here.
			if (state[25] < 2) {
				if (state[75] <= 0) {
					state[20] = 0;
				}

				if (triggerAttack()) {
					break;
				}

				if (wasKeyTapped()) {
					if ((keyStates[5] & keyMasks[6]) != 0) {
						// facingLeft true goes with positive X speed here and everywhere in this
						// method, as in the "right" branch below.
						facingLeft[0] = true;
						spriteVelX2[0] = 12;
					} else if ((keyStates[5] & keyMasks[5]) != 0) {
						facingLeft[0] = false;
						spriteVelX2[0] = -12;
					}
					state[25] = 8;
					state[20] = 7;
					setPlayerPose(7);
					if (playerStats[6] == 3) {
						spriteZ[0] = -2048;
					}
					state[81] = 54;
					state[82] = 4;
					break;
				}

				int spriteIdx;
				// findAllyNear returns 0 for no match. Slot 0 is the player, so it can never be a
				// target.
				if ((spriteIdx = findAllyNear(0, 32, 8)) != 0
						&& (spriteState[spriteIdx] == 0 || spriteState[spriteIdx] == 32) && spriteEnergy[0] > 0) {
					boolean handled = false;
					if (spriteType[spriteIdx] != 2 && spriteType[spriteIdx] != 6 && spriteType[spriteIdx] != 10
							|| isKeyTapped(keyMasks[3]) || isKeyTapped(keyMasks[4]) || isKeyTapped(keyMasks[5])
							|| isKeyTapped(keyMasks[6]) || state[28] != 0) {
						if (isKeyTapped(keyMasks[3]) || isKeyTapped(keyMasks[4]) || isKeyTapped(keyMasks[5])
								|| isKeyTapped(keyMasks[6])) {
							handled = true;
							// lastSafeX keeps the held sprite's X from the moment of the grab.
							// Later moveIfClear checks fall back to it when the held sprite is
							// blocked.
							lastSafeX[spriteIdx] = spriteX[spriteIdx];
							spriteY[spriteIdx] = spriteY[0];
							moveSprite(0, spriteIdx, animLengths[charType], animFlags[charType]);
							spriteFlags[spriteIdx] &= ~0x800;
							spriteCountdown[0] = 40;
							state[25] = 10;
							state[26] = spriteIdx;
							setPlayerPose(20);
							state[83] = 0;
							spriteState[spriteIdx] = 10;
							spriteVelX2[spriteIdx] = 0;
							spriteVelY[spriteIdx] = 0;
							spriteAccel[spriteIdx] = 0;
							spriteFlags[spriteIdx] |= 0x20;
							// Animation ids come in blocks of 24 per sprite type, starting at type
							// 2 with base 93. Offset 16 gives 109 for type 2 and 205 for type 6.
							initSprite(spriteIdx, 93 + 24 * (spriteType[spriteIdx] - 2) + 16);
							facingLeft[spriteIdx] = !facingLeft[0];
						}
					} else if (animState[0] == 0 && spriteState[spriteIdx] != 32) {
						handled = true;
						boolean removed = true;

						if (spriteType[spriteIdx] == 2) {
							spriteX[spriteIdx] = spriteX[0] + (facingLeft[spriteIdx] ? -8 : 8);
							spriteY[spriteIdx] = spriteY[0];
							spriteZ[spriteIdx] = -5888;
							spriteFlags[spriteIdx] |= 64;
						} else if (spriteType[spriteIdx] == 10) {
							animState[spriteIdx] = 20;
							// The assignment makes the type 10 grab depend on moveSprite's result;
							// types 2 and 6 keep removed true and always proceed.
							if (removed = moveSprite(spriteIdx, 0, 32, -16)) {
								animState[0] = 36;
							}
						} else if (spriteType[spriteIdx] == 6) {
							animState[spriteIdx] = 20;
						}

						if (removed) {
							state[92] = spriteIdx;
							state[25] = 12;
							spriteCountdown[0] = 14;
							setPlayerPose(23);
							spriteY[spriteIdx] = spriteY[0];
							spriteState[spriteIdx] = 17;
							initSprite(spriteIdx, 93 + 24 * (spriteType[spriteIdx] - 2) + 19);
							facingLeft[0] = !facingLeft[spriteIdx];
						}
					}

					// Values of the held sprite are copied into state[30] to state[33], with its
					// type stored relative to 2.
					if (handled) {
						state[30] = spriteEnergy[spriteIdx];
						state[31] = maxEnergy[spriteIdx];
						state[32] = spriteType[spriteIdx] - 2;
						state[33] = enemyStyles[spriteIdx];
						state[84] = 30;
						break;
					}

					// Touching a sprite without grabbing it stops the player against it.
					spriteVelX2[0] = 0;
					spriteVelY[0] = 0;
				}

				if (state[25] == 10) {
					break;
				}

				if (isKeyTapped(keyMasks[0])) {
					int i = 33;
					// Pickup slots are 33 to 64, and only sprites of type 32 or higher in state 0
					// qualify. Ending at 65 means nothing was collected.
					while (i < 65) {
						if (spriteType[i] < 32 || spriteState[i] != 0) {
							i++;
							continue;
						}
						int deltaSpriteX = spriteX[i] - spriteX[0];
						int deltaSpriteY = spriteY[i] - spriteY[0];

						// A pickup must be strictly inside 32 units across and 16 units deep.
						if (-32 < deltaSpriteX && deltaSpriteX < 32 && -16 < deltaSpriteY && deltaSpriteY < 16) {
							removeSprite(i);
							setPlayerPose(19);
							state[25] = 11;
							break;
						}
						i++;
					}

					boolean thrown = false;
					// The projectile needs state[63] == 2 and resets it to 0, so each charge fires
					// once.
					if (i == 65 && state[63] == 2) {
						state[63] = 0;
						int fireball = spawnObject(68, 65, 24, 422, spriteX[0] + (facingLeft[0] ? 40 : -40),
								spriteY[0], 0);
						spriteVelX2[fireball] = facingLeft[0] ? 12 : -12;
						spriteAccel[fireball] = 0;
						spriteZ[fireball] = -10240;
						spriteFrame[fireball] = 8;
						facingLeft[fireball] = facingLeft[0];

						if (charType == 3) {
							setPlayerPose(3);
							state[25] = 11;
							updateAllSprites();
							// This returns after updating sprites itself, skipping the follow-up
							// check and movePlayer for this frame.
							return;
						}

						thrown = true;
					}

					if (triggerNextWave()) {
						loop = true;
					} else if (state[25] != 11) {
						state[99] = 0;
						state[100] = 0;

						if (playerStats[6] == 3 && state[63] == 0) {
							setPlayerPose(24);
							state[25] = 14;
						} else {
							state[20] = 3;
							state[75] = 0;
							setPlayerPose(3);
							state[25] = 2;
							state[19] = 12;

							if (playerStats[6] != 4 && state[63] != 3 && state[63] != 6
									&& state[63] != 7 && state[63] != 1 && state[63] != 4) {
								playEffect(13);
							} else {
								playEffect(14);
							}
						}

						if (thrown) {
							animSpeed[0] = 0;
						}
					}
				} else if (isKeyHeld(keyMasks[1])) {
					state[25] = 9;
					spriteVelX2[0] = 0;
					spriteVelY[0] = 0;
					spriteAccel[0] = 3328;
					state[20] = 8;
					state[81] = 52;
					state[82] = 12;
					setPlayerPose(8);
					if (charType != 3 && charType != 4) {
						playEffect(13);
					} else {
						playEffect(14);
					}
					// Looping takes the first state 9 step within the same frame.
					loop = true;
				} else if (isKeyHeld(keyMasks[2]) && spriteEnergy[0] > 6) {
					startBattleIntro();
					loop = true;
				} else {
					if (state[25] != 8) {
						if (directionTaps[1]) {
							deltaY = -3;
						} else if (directionTaps[3]) {
							deltaY = 3;
						}

						if (directionTaps[2]) {
							// right
							facingLeft[0] = true;
							deltaX = 5;
						} else {
							gameOver2 = false;

							// left
							if (directionTaps[0]) {
								facingLeft[0] = false;
								// Walking left needs X above 19. From 20 a step reaches 15, the
								// lowest X that walking can produce.
								if (spriteX[0] > 19) {
									deltaX = -5;
								}
							}
						}

						// idle
						if (state[25] != 0) {
							if (!directionTaps[0] && !directionTaps[1] && !directionTaps[2]
									&& !directionTaps[3]) {
								state[25] = 0;
								setPlayerPose(2);
							}
						}
						// moving
						else if (directionTaps[0] || directionTaps[1] || directionTaps[2]
								|| directionTaps[3]) {
							state[25] = 1;
							setPlayerPose(1);
						}
					}

					if (animFrame[0] == 23 && frameTicks[0] < 0) {
						setPlayerPose(0);
					}
				}

				// This repeats the state 9 setup and also takes the first airborne step now. The
				// jump drifts 3 units per frame, negative for keyCodes[6] and positive for
				// keyCodes[8].
				if (isKeyHeld(1 << keyCodes[6])) {
					state[25] = 9;
					spriteVelX2[0] = 0;
					spriteVelY[0] = 0;
					spriteAccel[0] = 3328;
					state[20] = 8;
					state[81] = 52;
					state[82] = 12;
					setPlayerPose(8);
					if (charType != 3 && charType != 4) {
						playEffect(13);
					} else {
						playEffect(14);
					}
					loop = true;
					spriteZ[0] -= spriteAccel[0];
					spriteAccel[0] -= 512;

					if (spriteVelX2[0] == 0 && spriteAccel[0] > 0) {
						spriteVelX2[0] = -3;
					}
					if (spriteZ[0] >= 0) {
						resetPlayerState();
					}
					deltaX = spriteVelX2[0];
					deltaY = spriteVelY[0];
				} else if (isKeyHeld(1 << keyCodes[8])) {
					state[25] = 9;
					spriteVelX2[0] = 0;
					spriteVelY[0] = 0;
					spriteAccel[0] = 3328;
					state[20] = 8;
					state[81] = 52;
					state[82] = 12;
					setPlayerPose(8);
					if (charType != 3 && charType != 4) {
						playEffect(13);
					} else {
						playEffect(14);
					}
					loop = true;
					spriteZ[0] -= spriteAccel[0];
					spriteAccel[0] -= 512;

					if (spriteVelX2[0] == 0 && spriteAccel[0] > 0) {
						spriteVelX2[0] = 3;
					}
					if (spriteZ[0] >= 0) {
						resetPlayerState();
					}
					deltaX = spriteVelX2[0];
					deltaY = spriteVelY[0];
				}
			} else if (state[25] <= 3) {
				if (charType == 3 && state[63] == 0 && isKeyTapped(keyMasks[0])) {
					state[99]++;
					if (state[99] >= 1) {
						state[25] = 14;
						setPlayerPose(25);
						state[100] = 0;
						break;
					}
				}

				if (animFrame[0] != 3 && animFrame[0] != 4 && animFrame[0] != 6) {
					if (state[25] == 2) {
						state[25] = 0;
						if (state[63] != 0) {
							setPlayerPose(2);
							// State 19 counts down until below 0, so a value of n lasts n+1
							// frames. That is 2 frames normally, and 3 when state[63] is 5 or 1.
							spriteCountdown[0] = state[63] != 5 && state[63] != 1 ? 1 : 2;
							state[25] = 19;
						}
					} else {
						int target;
						if (state[21] == 6
								&& (charType != 1 && isKeyTapped(keyMasks[3]) | isKeyTapped(keyMasks[4])
										|| charType == 1 && isKeyTapped(keyMasks[4]))
								&& (target = findAllyWithTimer(0, 88, 16)) != 0) {
							setPlayerPose(22);
							state[25] = 11;
							spriteX[target] = spriteX[0];
							spriteY[target] = spriteY[0];
							spriteZ[target] = -14080;
							spriteVelX[target] = 0;
							initSprite(target, 108 + (spriteType[target] - 2) * 24);
							spriteState[target] = 11;
							spriteFlags[target] |= 8192;
							if (isKeyTapped(keyMasks[3])) {
								facingLeft[0] = !facingLeft[0];
							}
							facingLeft[target] = !facingLeft[0];
						} else {
							// The queued attack in state[21] becomes the current one in state[20]
							// before the animation starts.
							setPlayerPose(state[20] = state[21]);
							state[25] = 2;
							state[19] = 10;
							if (playerStats[6] == 2 && state[20] == 4 || playerStats[6] == 4) {
								playEffect(14);
							} else {
								playEffect(13);
							}
						}
					}
				}

				updateEnemies();
				if (state[25] == 2) {
					triggerNextWave();
				}
			} else if (state[25] == 8) {
				if (frameTicks[0] < 0) {
					state[25] = 0;
					state[20] = 0;
					setPlayerPose(2);
					spriteVelX[0] = 0;
					spriteZ[0] = 0;
				} else if (charType == 0 && spriteIds[0] != 12 || charType == 1 && spriteIds[0] != 11
						|| charType == 3 && spriteIds[0] != 31 || charType == 4 && spriteIds[0] != 12) {
					if (charType == 3 && animPos[0] != 31) {
						// The shift halves speed, rounding toward negative infinity: 7 becomes 3
						// and -7 becomes -4.
						deltaX = spriteVelX2[0] >> 1;
						deltaY = spriteVelY[0] >> 1;
					}
				} else {
					if (playerStats[6] == 3) {
						if (frameTicks[0] == 0) {
							spriteVelX[0] = 0;
							spriteZ[0] = 0;
						} else {
							// + binds before &, so the mask wraps the step within 0 to 3 in both
							// directions. Stepping back from 0 gives 3; stepping forward from 3
							// gives 0.
							spriteVelX[0] = spriteVelX[0] + (facingLeft[0] ? 1 : -1) & 3;
						}
					}

					deltaX = spriteVelX2[0];
					deltaY = spriteVelY[0];
				}
			} else if (state[25] == 9) {
				// Z is height, with negative values above the ground. Each frame Z drops by
				// spriteAccel and spriteAccel falls by 512. Starting from 3328, the player peaks
				// after 7 frames near -12544 and is back at 0 on the 14th frame.
				spriteZ[0] -= spriteAccel[0];
				spriteAccel[0] -= 512;

				if (spriteVelX2[0] == 0 && spriteAccel[0] > 0) {
					if (isKeyTapped(keyMasks[6])) {
						spriteVelX2[0] = 3;
					} else if (isKeyTapped(keyMasks[5])) {
						spriteVelX2[0] = -3;
					}
				}
				if (spriteZ[0] >= 0) {
					resetPlayerState();
				}

				deltaX = spriteVelX2[0];
				deltaY = spriteVelY[0];
			} else if (state[25] == 33) {
				spriteCountdown[0]++;
				if (checkPlayerHit(1)) {
					spriteCountdown[0] = -128;
					if (playerStats[6] != 2 && playerStats[6] != 3) {
						playEffect(18);
					} else {
						playEffect(19);
					}
				}
				if (frameTicks[0] < 0) {
					state[25] = 0;
					setPlayerPose(2);
					spriteZ[0] = 0;
					// -3 has every bit set except the value 2, so only that bit is cleared.
					state[65] &= -3;
				}
			} else if (state[25] == 11) {
				if (frameTicks[0] < 0 || animFrame[0] == 2) {
					state[25] = 0;
					setPlayerPose(2);
					spriteZ[0] = 0;
				}
			} else if (state[25] == 19) {
				spriteCountdown[0]--;
				if (spriteCountdown[0] < 0) {
					setPlayerPose(2);
					state[25] = 0;
					spriteZ[0] = 0;
				}
			} else if (state[25] == 20) {
				if (charType == 0) {
					// Only while airborne does spriteAccel shrink. Landing with horizontal speed
					// zeroes the motion and sets frameTicks to 0; standing returns once
					// frameTicks is below 0.
					spriteZ[0] -= spriteAccel[0];

					if (spriteZ[0] < 0) {
						spriteAccel[0] -= 512;
					} else if (spriteVelX2[0] != 0) {
						spriteZ[0] = 0;
						spriteVelX2[0] = 0;
						spriteAccel[0] = 0;
						frameTicks[0] = 0;
						animState[0] = 0;
					} else if (frameTicks[0] < 0) {
						state[20] = 0;
						state[25] = 0;
						setPlayerPose(2);
					}

					deltaX = spriteVelX2[0];
				} else if (charType == 1) {
					if (spriteIds[0] == 9) {
						if (frameTicks[0] < 0) {
							// Halving each frame brakes the slide: 12, 6, 3, 1, 0.
							spriteVelX2[0] >>= 1;
							spriteCountdown[0]--;
							if (spriteCountdown[0] < 0) {
								state[20] = 0;
								state[25] = 19;
								spriteCountdown[0] = 2;
								setPlayerPose(2);
								animState[0] = 0;
							}
						}
						deltaX = spriteVelX2[0];
					} else {
						deltaX = 0;
					}
				} else if (charType == 2) {
					if (spriteIds[0] == 34) {
						spriteZ[0] -= spriteAccel[0];
						spriteAccel[0] -= 512;

						if (spriteZ[0] >= 0) {
							resetPlayerState();
							animState[0] = 0;
							facingLeft[0] = !facingLeft[0];
						} else if (spriteAccel[0] <= 0 && animSpeed[0] != 0) {
							defense[0] |= 2;
							animSpeed[0] = 0;
							facingLeft[0] = !facingLeft[0];
						}
						deltaX = spriteVelX2[0];
					} else {
						deltaX = 0;
					}
				} else if (charType == 4) {
					spriteZ[0] -= spriteAccel[0];
					spriteAccel[0] -= 448;

					// This type counts as landed at -8192, still above the ground, and Z is
					// snapped to 0.
					if (spriteZ[0] >= -8192) {
						spriteZ[0] = 0;
						spriteVelX2[0] = 0;
						state[20] = 0;
						state[25] = 19;
						spriteCountdown[0] = 2;
						setPlayerPose(2);
						animState[0] = 0;
					}
					deltaX = spriteVelX2[0];
				} else if (charType == 3) {
					spriteZ[0] -= spriteAccel[0];
					spriteAccel[0] -= 384;

					if (spriteIds[0] == 33 && spriteAccel[0] < 0) {
						state[82] = 5;
						frameTicks[0] = 0;
					}

					if (spriteZ[0] >= 0) {
						spriteZ[0] = 0;
						spriteVelX2[0] = 0;
						state[20] = 0;
						state[25] = 19;
						spriteCountdown[0] = 2;
						setPlayerPose(2);
						animState[0] = 0;
					}
					deltaX = spriteVelX2[0];
				}
			} else if (state[25] == 10) {
				if ((charType != 1 || animFrame[0] != 16) && triggerAttack()) {
					// With zero offsets, moveIfClear tests the held sprite where it stands. If it
					// is blocked, the sprite goes back to the X saved at grab time.
					if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
						spriteX[state[26]] = lastSafeX[state[26]];
					}
					break;
				}

				if (isKeyHeld(keyMasks[2]) && spriteEnergy[0] > 6) {
					startBattleIntro();
					if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
						spriteX[state[26]] = lastSafeX[state[26]];
					}
					break;
				}

				state[84] = 30;
				spriteCountdown[0]--;
				// The hold lasts while the countdown set at grab time (40) stays positive and the
				// held sprite is still in state 10.
				if (spriteCountdown[0] > 0 && spriteState[state[26]] == 10) {
					if (tutorialStep == 6) {
						tutorialStep = 7;
					}

					if (charType == 0) {
						if (animFrame[0] == 20) {
							if (isKeyTapped(keyMasks[0])) {
								if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
									tickPlayerBlock(8);
									playEffect(16);
									int offset = animLengths[playerStats[6]] + (randomInt(4) - 2);
									spawnSparkAt(spriteX[0] + (facingLeft[0] ? offset - 4 : 4 - offset),
											spriteY[0] + animFlags[playerStats[6]] - 40 + (randomInt(4) - 2));
								} else {
									startSpecialMove(true, 20);
									spriteX[state[26]] = spriteX[0];
									spriteY[state[26]] = spriteY[0];
									spriteZ[state[26]] = -10240;
								}
							} else if (isKeyTapped(keyMasks[1])) {
								state[25] = 34;

								if (isKeyTapped(keyMasks[6])) {
									spriteVelX2[0] = 4;
								} else if (isKeyTapped(keyMasks[5])) {
									spriteVelX2[0] = -4;
								} else {
									spriteVelX2[0] = 0;
								}
								spriteVelY[0] = 0;
								spriteAccel[0] = 7168;
								spriteDrag[0] = 1024;
								setPlayerPose(18);
								spriteState[state[26]] = 12;
								spriteFrame[state[26]] = 20;
								state[93] = 300;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = spriteZ[0];
								charWidths[state[26]] = 0;
								defense2[state[26]] = -60;
								spriteVelX[state[26]] = 0;
								initSprite(state[26], 108 + (spriteType[state[26]] - 2) * 24);
							} else if (isKeyHeld(1 << keyCodes[15])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								setPlayerPose(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							} else if (isKeyHeld(1 << keyCodes[14])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								setPlayerPose(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							}
						}
					} else if (charType == 1) {
						if (frameTicks[0] < 0) {
							if (isKeyTapped(keyMasks[0])) {
								if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
									if (animFrame[0] == 20) {
										spriteX[state[26]] = spriteX[0];
										spriteY[state[26]] = spriteY[0];
										spriteZ[state[26]] = -13312;
										facingLeft[state[26]] = facingLeft[0];
										initSprite(state[26], 107 + (spriteType[state[26]] - 2) * 24);
										state[83] = 0;
									}

									addScore(100, true);
									damageSprite(state[26], 8);
									setPlayerPose(16);
									spriteCountdown[0] += 3;
									playEffect(18);
								} else if (animFrame[0] != 16) {
									if (isKeyTapped(keyMasks[6]) && facingLeft[0]
											|| isKeyTapped(keyMasks[5]) && !facingLeft[0]) {
										startSpecialMove(true, 20);
										if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
											spriteX[state[26]] = lastSafeX[state[26]];
										}
									} else {
										startSpecialAttack(0, 0, 0, 16);
										state[93] = 150;
									}
								} else {
									if (isKeyTapped(keyMasks[6]) && facingLeft[0]
											|| isKeyTapped(keyMasks[5]) && !facingLeft[0]) {
										facingLeft[0] = !facingLeft[0];
									}

									startSpecialAttack(0, 0, 0, 16);
									state[93] = 150;
								}
							} else if (isKeyTapped(keyMasks[1])) {
								if (isKeyTapped(keyMasks[3])) {
									state[25] = 34;
									spriteVelX2[0] = 0;
									spriteVelY[0] = 0;
									spriteAccel[0] = 6144;
									spriteDrag[0] = 1024;
									setPlayerPose(18);
									spriteX[state[26]] = spriteX[0];
									spriteY[state[26]] = spriteY[0];
									spriteZ[state[26]] = spriteZ[0];
									charWidths[state[26]] = 0;
									defense2[state[26]] = -54;
									spriteState[state[26]] = 12;
									spriteFrame[state[26]] = 24;
									state[93] = 200;
									initSprite(state[26], 108 + (spriteType[state[26]] - 2) * 24);
									playEffect(13);
								} else {
									if (isKeyTapped(keyMasks[6])) {
										facingLeft[0] = false;
									} else if (isKeyTapped(keyMasks[5])) {
										facingLeft[0] = true;
									}

									startSpecialAttack(2, 5632, 1024, 20);
									state[93] = 200;
									playEffect(13);
								}
							} else if (isKeyHeld(1 << keyCodes[15])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								setPlayerPose(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							} else if (isKeyHeld(1 << keyCodes[14])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								setPlayerPose(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							}
						} else if (animFrame[0] == 16 && frameTicks[0] == 0) {
							if (animPos[0] == 2) {
								spriteZ[state[26]] = -11264;
								spriteX[state[26]] = spriteX[0] + (facingLeft[0] ? -8 : 8);
							} else {
								spriteZ[state[26]] = -13312;
								spriteX[state[26]] = spriteX[0];

								// The && keeps state[83] from rising except on animPos 4. The hold
								// ends on the third such frame, or when the target's energy runs
								// out.
								if (animPos[0] == 4 && (++state[83] > 2 || spriteEnergy[state[26]] <= 0)) {
									spriteCountdown[0] = -1;
									if (spriteEnergy[state[26]] > 0) {
										monsterTakeHit(state[26], true, 3);
									} else {
										killMonster(state[26]);
									}
								}
							}
						}
					} else if (charType == 2) {
						if (animFrame[0] == 20) {
							if (isKeyTapped(keyMasks[0])) {
								if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
									tickPlayerBlock(6);
									playEffect(19);
								} else {
									startSpecialMove(true, 16);
									if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
										spriteX[state[26]] = lastSafeX[state[26]];
									}
								}
							} else if (isKeyHeld(keyMasks[1])) {
								if (facingLeft[0]) {
									facingLeft[state[26]] = false;
								} else {
									facingLeft[state[26]] = true;
								}
								state[25] = 11;
								spriteZ[0] = -6144;
								setPlayerPose(18);
								applyDamage(state[26], 16);
								selectTarget(state[26]);
								addScore(300, true);
								if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
									spriteX[state[26]] = lastSafeX[state[26]];
								}
								monsterTakeHit(state[26], false, 3);

								if (spriteState[state[26]] != 5 && spriteState[state[26]] != 1) {
									spriteState[state[26]] = 29;
									spriteVelX2[state[26]] = facingLeft[0] ? 16 : -16;
									spriteCountdown[state[26]] = 4;
									spriteZ[state[26]] = 0;
									spriteFlags[state[26]] |= 8192;
								}

								playEffect(18);
							} else if (isKeyHeld(1 << keyCodes[15])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								setPlayerPose(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							} else if (isKeyHeld(1 << keyCodes[14])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								setPlayerPose(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							}
						}
					} else if (charType == 3) {
						if (animFrame[0] == 20) {
							if (isKeyTapped(keyMasks[0])) {
								if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
									tickPlayerBlock(8);
									playEffect(19);
								} else {
									startSpecialMove(true, 16);
									if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
										spriteX[state[26]] = lastSafeX[state[26]];
									}
								}
							} else if (isKeyHeld(keyMasks[1])) {
								state[25] = 35;

								if (isKeyTapped(keyMasks[6]) && !facingLeft[0]
										|| isKeyTapped(keyMasks[5]) && facingLeft[0]) {
									state[25] = 38;
								}
								spriteVelX2[0] = facingLeft[0] ? 6 : -6;
								spriteVelY[0] = 0;
								spriteAccel[0] = 5120;
								setPlayerPose(18);
								if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
									spriteX[state[26]] = lastSafeX[state[26]];
								}
								spriteZ[state[26]] = 0;
								spriteState[state[26]] = 31;
								spriteFlags[state[26]] |= 8192;
								playEffect(13);
							} else if (isKeyHeld(1 << keyCodes[15])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								setPlayerPose(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							} else if (isKeyHeld(1 << keyCodes[14])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								setPlayerPose(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							}
						}
					} else if (charType == 4 && animFrame[0] == 20) {
						if (isKeyTapped(keyMasks[0])) {
							if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
								tickPlayerBlock(8);
								playEffect(19);
							} else {
								startSpecialMove(true, 16);
								if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
									spriteX[state[26]] = lastSafeX[state[26]];
								}
							}
						} else if (isKeyHeld(keyMasks[1])) {
							if (isKeyTapped(keyMasks[6])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								spriteVelX2[0] = 3;
							} else if (isKeyTapped(keyMasks[5])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								spriteVelX2[0] = -3;
							} else {
								spriteVelX2[0] = 0;
							}

							if (spriteVelX2[0] != 0) {
								// The offset passed moves the held sprite to animLengths[charType]
								// ahead of the player in the facing direction.
								moveIfClear(state[26],
										spriteX[0] + (facingLeft[0] ? animLengths[charType] : -animLengths[charType])
												- spriteX[state[26]],
										0, collisionMap2);
							}

							state[25] = 34;
							spriteVelY[0] = 0;
							spriteAccel[0] = 4608;
							spriteDrag[0] = 1024;
							setPlayerPose(18);
							spriteState[state[26]] = 12;
							spriteFrame[state[26]] = 21;
							state[93] = 300;
							// The held sprite sits 16 units ahead of the player in the facing
							// direction.
							charWidths[state[26]] = facingLeft[0] ? 16 : -16;
							spriteX[state[26]] = spriteX[0] + charWidths[state[26]];
							spriteY[state[26]] = spriteY[0];
							spriteZ[state[26]] = spriteZ[0];
							defense2[state[26]] = animFlags[charType];
							addScore(300, true);
						} else if (isKeyHeld(1 << keyCodes[15])) {
							facingLeft[0] = false;
							facingLeft[state[26]] = true;
							setPlayerPose(17);
							playEffect(13);
							addScore(100, true);
							respawnSprite(state[26], 0, 20);
							state[25] = 11;
							spriteFlags[state[26]] |= 8192;
							spriteX[state[26]] = spriteX[0];
							spriteY[state[26]] = spriteY[0];
							spriteZ[state[26]] = -10240;
						} else if (isKeyHeld(1 << keyCodes[14])) {
							facingLeft[0] = true;
							facingLeft[state[26]] = false;
							setPlayerPose(17);
							playEffect(13);
							addScore(100, true);
							respawnSprite(state[26], 0, 20);
							state[25] = 11;
							spriteFlags[state[26]] |= 8192;
							spriteX[state[26]] = spriteX[0];
							spriteY[state[26]] = spriteY[0];
							spriteZ[state[26]] = -10240;
						}
					}
				} else if (animFrame[0] == 16 && spriteState[state[26]] == 10) {
					state[25] = 11;
				} else {
					state[25] = 0;
					setPlayerPose(2);
				}
			} else if (state[25] == 21) {
				spriteCountdown[0]--;
				if (spriteCountdown[0] < 0) {
					state[25] = 0;
					setPlayerPose(2);
					spriteZ[0] = 0;
				} else {
					deltaX = spriteVelX2[0];
				}
			} else if (state[25] == 32) {
				// Frames 1 to 23 add the frameDelays entries to offsetY. Past the table, offsetY
				// is zeroed and the sound plays once, at the frame equal to the table length.
				// Frames 24 to 33 hold still, and recovery comes at frame 34.
				if (++spriteCountdown[0] < 24) {
					gameOver2 = false;

					if (spriteCountdown[0] < frameDelays.length) {
						offsetY[0] += frameDelays[spriteCountdown[0]];
						if (frameDelays[spriteCountdown[0]] == 18) {
							playEffect(24);
						}
					} else {
						offsetY[0] = 0;
						if (spriteCountdown[0] == frameDelays.length) {
							playEffect(24);
						}
					}

					deltaX = spriteVelX2[0];
				} else if (spriteCountdown[0] > 33) {
					offsetY[0] = 0;
					spriteVelX[0] = 0;
					animState[0] = 8;
					state[25] = 11;
					setPlayerPose(41);
				}
			} else if (state[25] == 34) {
				spriteZ[0] -= spriteAccel[0];
				spriteAccel[0] -= spriteDrag[0];

				// Landing happens when Z returns to 0, or early when spriteDrag is 0 and
				// frameTicks is under 126.
				if (spriteZ[0] >= 0 || spriteDrag[0] == 0 && frameTicks[0] < 126) {
					int hitIdx;
					// The loop ends only when findAllyNear returns 0, so the hits taken here must
					// leave each sprite outside what that search matches, or it never stops.
					while ((hitIdx = findAllyNear(state[26], 32, 32)) != 0) {
						damageSprite(hitIdx, 2);
						monsterTakeHit(hitIdx, true, 3);
					}

					spriteZ[0] = 0;
					spriteVelX2[0] = 0;
					attackType[0] = animFrame[0];

					if (charType == 4) {
						spriteVelX[state[26]] = 0;
						initSprite(state[26], 108 + (spriteType[state[26]] - 2) * 24);
						spriteY[state[26]] = spriteY[0];
						spriteState[state[26]] = 30;
						spriteVelX2[state[26]] = facingLeft[0] ? 4 : -4;
						spriteAccel[state[26]] = 5120;
						animState[state[26]] = 20;

						if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
							spriteX[state[26]] = lastSafeX[state[26]];
						}
						state[25] = 11;
						setPlayerPose(41);
					} else if (playerStats[6] == 1 && animFrame[0] == 31) {
						state[25] = 11;
						frameTicks[0] = 0;
					} else {
						state[25] = 0;
						setPlayerPose(2);
					}

					onTileUpdate(12);
					playEffect(16);
				} else {
					if (playerStats[6] == 1) {
						if (animFrame[0] == 31) {
							movePlayer(spriteVelX2[0], 0);
							spriteX[state[26]] = spriteX[0];
							charWidths[state[26]] = 0;
						} else if (spriteAccel[0] < 0 && animPos[0] == 2) {
							frameTicks[0] = 0;
							spriteVelX[state[26]] = 2;
							charWidths[state[26]] = facingLeft[0] ? 8 : -8;
							spriteX[state[26]] = spriteX[0] + charWidths[state[26]];
							spriteY[state[26]] = spriteY[0];
							defense2[state[26]] = 0;
							initSprite(state[26], 105 + (spriteType[state[26]] - 2) * 24);
						}
					} else if (playerStats[6] == 4) {
						movePlayer(spriteVelX2[0], 0);

						if (spriteAccel[0] < 0 && animPos[0] == 2) {
							frameTicks[0] = 0;
							charWidths[state[26]] = facingLeft[0] ? 32 : -32;
							defense2[state[26]] = 8;
							spriteVelX[state[26]] = 0;
							initSprite(state[26], 108 + (spriteType[state[26]] - 2) * 24);
						}
					}

					deltaX = spriteVelX2[0];
				}
			} else if (state[25] != 35 && state[25] != 38) {
				if (state[25] == 12) {
					if (spriteType[state[92]] != 2 && spriteType[state[92]] != 6) {
						if (spriteState[state[92]] != 17 && spriteState[state[92]] != 70) {
							state[25] = 0;
							spriteZ[0] = 0;
							offsetY[0] = 0;
						}
					} else {
						// Each frame with a direction bit set in keyStates[1] takes 5 off the
						// countdown, so pressing directions ends the hold sooner.
						if ((spriteType[state[92]] == 2 || animPos[state[92]] == 2 && frameTicks[state[92]] > 0)
								&& (keyStates[1] & (keyMasks[3] | keyMasks[4] | keyMasks[5] | keyMasks[6])) != 0) {
							spriteCountdown[0] -= 5;
						}

						if (spriteCountdown[0] < 0 || spriteState[state[92]] != 17) {
							state[25] = 0;
							spriteZ[0] = 0;
							offsetY[0] = 0;
						}
					}
				} else if (state[25] == 14) {
					if (triggerAttack()) {
						break;
					}

					if (isKeyTapped(keyMasks[0])) {
						state[99]++;
					}

					if (frameTicks[0] < 0) {
						if (animFrame[0] == 24 && state[99] >= 3) {
							setPlayerPose(25);
							state[100] = 0;
						} else {
							state[25] = 0;
							setPlayerPose(0);
						}
					} else if (spriteIds[0] == 6 && frameTicks[0] == 0) {
						playEffect(15);

						int level;
						if (animFrame[0] == 25) {
							level = state[100];
						} else {
							level = 2;
						}
						// level is 0 to 2, because state[100] stops rising at 2 and the other
						// branch uses 2. So bossDamage and baseLayerCodes need at least three
						// entries, and the object id runs from 418 down to 416.
						int spawned = spawnObject(69, 65, 24, 418 - level, spriteX[0] + (facingLeft[0] ? 40 : -40),
								spriteY[0], 0);
						spriteVelX2[spawned] = facingLeft[0] ? 10 : -10;
						spriteAccel[spawned] = bossDamage[level];
						spriteZ[spawned] = baseLayerCodes[level];
						lifetime[spawned] = animFrame[0] == 25 ? 500 : 100;
						spriteFrame[spawned] = 8;
						facingLeft[spawned] = facingLeft[0];

						if (state[100] < 2) {
							state[100]++;
						}
					}
				} else if (state[25] == 5) {
					if (++spriteCountdown[0] < 24) {
						gameOver2 = false;

						if (spriteZ[0] < 0) {
							if (spriteCountdown[0] > 0 && spriteCountdown[0] < 15) {
								// This eases the height to 0 by frame 14, dividing the remaining
								// height by the frames left. Z of -1400 at frame 1 becomes -1300,
								// and at frame 14 the divisor is 1, so Z reaches 0.
								spriteZ[0] -= spriteZ[0] / (15 - spriteCountdown[0]);
							}
						} else {
							spriteZ[0] = 0;
						}

						if (spriteCountdown[0] < frameDelays.length) {
							offsetY[0] += frameDelays[spriteCountdown[0]];
							if (frameDelays[spriteCountdown[0]] == 18) {
								playEffect(24);
							}
						} else {
							offsetY[0] = 0;
							if (spriteCountdown[0] == frameDelays.length) {
								playEffect(24);
							}
						}

						deltaX = !facingLeft[0] ? 4 : -4;
					} else if (spriteCountdown[0] > 32) {
						state[18] = 0;

						if (state[94] <= 0) {
							updateStat(playerStats[6]);
							if (playerStats[5] >= 2 && --state[95] < 0) {
								startLevel(17);
							} else {
								if (!exitRequested && hasSaveData) {
									setShopState((byte) 1);
									// This returns without calling movePlayer or updateAllSprites
									// for this frame.
									return;
								}
								state[89] = 0;
								state[3] = 42;
								exitRequested = false;
							}
						} else {
							state[94]--;
							dirtyFlag = true;
							initPlayer();
						}
					}
				} else if (state[25] == 36) {
					// Here Z grows by spriteAccel and spriteAccel grows by 256, the reverse sign
					// of the other airborne states. The state ends once Z passes 0.
					spriteZ[0] += spriteAccel[0];
					spriteAccel[0] += 256;

					// A pendingTimer of -1 means idle. When it counts down to 0, lastSlot goes
					// back to 0 and the timer returns to idle.
					if (pendingTimer >= 0 && --pendingTimer <= 0) {
						lastSlot = 0;
						pendingTimer = -1;
					}

					if (spriteZ[0] > 0) {
						spriteZ[0] = 0;
						offsetY[0] = 0;
						state[25] = 0;
					}
				}
			} else {
				// States 35 and 38 fall under a stronger pull of 1024 per frame and move sideways
				// while falling. Only state 35 ends in a special move on landing.
				spriteZ[0] -= spriteAccel[0];
				spriteAccel[0] -= 1024;
				movePlayer(spriteVelX2[0], 0);

				if (spriteZ[0] > 0) {
					if (state[25] == 35) {
						startSpecialMove(false, 24);
						frameTicks[0] = 0;
						state[25] = 11;
					} else {
						state[25] = 0;
						setPlayerPose(2);
					}
					spriteZ[0] = 0;
				} else if (spriteAccel[0] < 0 && animPos[0] == 2) {
					frameTicks[0] = 0;
				}
			}

			// This runs on every pass of the loop, so a chained action can move the player twice
			// in one frame.
			movePlayer(deltaX, deltaY);
		} while (loop);

		updateAllSprites();
	}

    /**
     * Runs one AI tick for a non-player slot. Distances are taken against slot 0. state[39] is
     * advanced once per call, so the wander pair chosen below rotates with every sprite updated.
     */
    public void updateSprite(int sprite) {
        // Each type from 2 up owns a bank of 24 animation ids, and actionTable is indexed the same
        // way. For type 10, poseOffset is 192, so 93 + poseOffset is 285. A type below 2 would
        // give a negative actionTable index.
        int poseOffset = (spriteType[sprite] - 2) * 24;

       canSpawn = false;
        // While state[40] is 1 every sprite stays in wander mode, since follow mode needs a
        // non-zero glyphWidths.
        if(state[40] == 1)
        {
            glyphWidths[sprite] = 0;
        }
        int deltaX = spriteX[sprite] - spriteX[0];
        int deltaY = spriteY[sprite] - spriteY[0];
        switch(spriteState[sprite])
        {
        case 0: // '\0'
            spriteVelX[sprite] = 0;
            // Off-screen sprites are either parked or sent back in from the edge
            if(spriteType[sprite] != 14 && (spriteX[sprite] < -32 || spriteX[sprite] > 240 + 32) && spriteState[sprite] != 33)
            {
                initSprite(sprite, 94 + poseOffset);
                // Called with zero offsets, so the result concerns the current spot. If blocked,
                // the sprite is pushed farther out by 128 on the left or 64 on the right (-40
                // becomes -168, 280 becomes 344).
                if(!moveIfClear(sprite, 0, 0, collisionMap2))
                {
                    spriteX[sprite] -= spriteX[sprite] < -32 ? 128 : -64;
                    spriteY[sprite] = 192;
                    spriteState[sprite] = 33;
                } else
                {
                    spriteState[sprite] = 28;
                }
                break;
            }
            facingLeft[sprite] = deltaX < 0;
            if(glyphWidths[sprite] != 0)
            {
                if(animFrame[sprite] == 93 + poseOffset)
                {
                    initSprite(sprite, 94 + poseOffset);
                }
                // Holds a horizontal gap of 84 from slot 0. Closer than 84 on either side it backs
                // off at speed 2, farther it closes at speed 1, and at exactly 84 it stops.
                if(deltaX >= 0)
                {
                    if(84 > deltaX)
                    {
                        spriteVelX2[sprite] = 2;
                    } else
                    if(84 < deltaX)
                    {
                        spriteVelX2[sprite] = -1;
                    } else
                    {
                        spriteVelX2[sprite] = 0;
                    }
                } else
                if(-84 < deltaX)
                {
                    spriteVelX2[sprite] = -2;
                } else
                if(-84 > deltaX)
                {
                    spriteVelX2[sprite] = 1;
                } else
                {
                    spriteVelX2[sprite] = 0;
                }
                // Vertically it closes in at speed 2 until within 4 rows of slot 0.
                if(deltaY > 4)
                {
                    spriteVelY[sprite] = -2;
                } else
                if(deltaY < -4)
                {
                    spriteVelY[sprite] = 2;
                } else
                {
                    spriteVelY[sprite] = 0;
                }
            } else
            {
                // Wander mode alternates a move leg (charCodes 1) with a pause leg (charCodes 0),
                // each lasting glyphXs ticks. A new leg is drawn only when that count reaches 0.
                if(glyphXs[sprite] <= 0)
                {
                    if(charCodes[sprite] <= 0)
                    {
                        charCodes[sprite] = 1;
                        glyphXs[sprite] = randomInt(8) + 8;
                        // hitboxOffsets is read as six x,y pairs, so it needs at least 12 entries.
                        int zoneDir = (state[39] % 6) * 2;
                        // Speeds point toward the chosen offset from slot 0. charWidths and
                        // attackPower keep the absolute x and y speeds for the frame choice below.
                        if(hitboxOffsets[zoneDir] - deltaX > 0)
                        {
                            spriteVelX2[sprite] = charWidths[sprite] = randomInt(3);
                        } else
                        if(hitboxOffsets[zoneDir] - deltaX < 0)
                        {
                            spriteVelX2[sprite] = -(charWidths[sprite] = randomInt(3));
                        } else
                        {
                            spriteVelX2[sprite] = randomInt(5) - 2;
                            if(spriteVelX2[sprite] < 0)
                            {
                                charWidths[sprite] = -spriteVelX2[sprite];
                            } else
                            {
                                charWidths[sprite] = spriteVelX2[sprite];
                            }
                        }
                        // Within 16 of either end of the 0..240 range, a leg heading outward is
                        // turned back at speed 1.
                        if(spriteVelX2[sprite] > 0 && spriteX[sprite] > 240 - 16 || spriteVelX2[sprite] < 0 && spriteX[sprite] < 16)
                        {
                            spriteVelX2[sprite] = spriteVelX2[sprite] <= 0 ? 1 : -1;
                        }
                        if(hitboxOffsets[zoneDir + 1] - deltaY > 0)
                        {
                            spriteVelY[sprite] = attackPower[sprite] = randomInt(3);
                        } else
                        if(hitboxOffsets[zoneDir + 1] - deltaY < 0)
                        {
                            spriteVelY[sprite] = -(attackPower[sprite] = randomInt(3));
                        } else
                        {
                            spriteVelY[sprite] = randomInt(5) - 1;
                            if(spriteVelY[sprite] < 0)
                            {
                                attackPower[sprite] = -spriteVelY[sprite];
                            } else
                            {
                                attackPower[sprite] = spriteVelY[sprite];
                            }
                        }
                    } else
                    {
                        // Pauses last 8 plus randomInt(16) while within 64 rows of slot 0, and 16
                        // plus randomInt(32) when farther.
                        if(deltaY > -64 && deltaY < 64)
                        {
                            glyphXs[sprite] = randomInt(16) + 8;
                        } else
                        {
                            glyphXs[sprite] = randomInt(32) + 16;
                        }
                        charCodes[sprite] = 0;
                        spriteVelX2[sprite] = 0;
                        spriteVelY[sprite] = 0;
                    }
                   if(spriteVelX2[sprite] == 0 && spriteVelY[sprite] == 0)
                    {
                        initSprite(sprite, 94 + poseOffset);
                    } else
                    if(charWidths[sprite] + attackPower[sprite] < 3)
                    {
                        initSprite(sprite, 94 + poseOffset);
                    } else
                    {
                        initSprite(sprite, 95 + poseOffset);
                    }
                    if(randomInt(100) < 90 && (spriteX[0] < spriteX[sprite] && !facingLeft[sprite] || spriteX[0] >= spriteX[sprite] && facingLeft[sprite]))
                    {
                        spriteState[sprite] = actionTable[spriteType[sprite] - 2][randomInt(actionTable[spriteType[sprite] - 2].length)];
                    } else
                    if(state[40] == 2)
                    {
                        if(state[42] == 0)
                        {
                            state[40] = 0;
                            glyphWidths[sprite] = 1;
                        } else
                        {
                            state[42]--;
                        }
                    }
                }
                if(glyphXs[sprite] > 0)
                {
                    glyphXs[sprite]--;
                }
            }
            playWalkAnim(sprite, poseOffset);
            moveIfClear(sprite, spriteVelX2[sprite], spriteVelY[sprite], collisionMap2);
            int relX = spriteX[sprite] - spriteX[0];
            int relY = spriteY[sprite] - spriteY[0];
            if(facingLeft[sprite])
            {
                relX = -relX;
            }
            // Attacks start with 80% odds when slot 0 is within 90 horizontally and 6 vertically.
            // In follow mode they also start with 50% odds whenever the low six bits of state[7]
            // are zero, once every 64 values.
            if(randomInt(100) < 80 && (spriteX[0] < spriteX[sprite] && !facingLeft[sprite] || spriteX[0] >= spriteX[sprite] && facingLeft[sprite]) && -90 < relX && relX < 90 && -6 < relY && relY < 6 || glyphWidths[sprite] != 0 && (state[7] & 0x3f) == 0 && randomInt(100) < 50)
            {
                // Type 14 never draws from actionTable; it always starts state 71.
                if(spriteType[sprite] != 14)
                {
                    spriteState[sprite] = actionTable[spriteType[sprite] - 2][randomInt(actionTable[spriteType[sprite] - 2].length)];
                } else
                {
                    spriteState[sprite] = 71;
                }
            }
            // Type 10 swaps a chosen state 15 within 110, or a chosen state 48 within 95 or more
            // than 8 rows off, for state 4.
            if(spriteType[sprite] == 10 && (-110 < relX && relX < 110 && spriteState[sprite] == 15 || (-95 < relX && relX < 95 || relY > 8 || relY < -8) && spriteState[sprite] == 48))
            {
                spriteState[sprite] = 4;
            }
            break;

        case 4: // '\004'
            initSprite(sprite, 96 + randomInt(2) + poseOffset);
            spriteState[sprite] = 2;
            // 0xfffffeff clears only flag 0x100, which the type 13 branch of case 2 tests.
            spriteFlags[sprite] &= 0xfffffeff;
            // ammo keeps the frame chosen just above, and case 2 is reached by falling through.
            // The hit is tried only while the animation sits on that frame.
            attackType[sprite] = animFrame[sprite];
            
        case 2: // '\002'
            if(animFrame[sprite] == attackType[sprite] && frameTicks[sprite] >= 0)
            {
                // tryPunch takes its inputs from state[50], state[52] and state[53], so they must
                // be written right before each call. state[52] is 8, or 12 for types 11 and 12.
                state[50] = deltaY; state[52] = 8;
                if(spriteType[sprite] == 11 || spriteType[sprite] == 12)
                {
                    state[52] = 12;
                }
                state[53] = impactPower[sprite]; tryPunch(sprite);
            } else
            if(spriteType[sprite] == 13 && animFrame[sprite] == 96 + poseOffset && (spriteFlags[sprite] & 0x100) != 0)
            {
                playerAttack(32, sprite);
                setPlayerPose(14);
                state[25] = 32;
                state[24] = 0;
                spriteCountdown[0] = 0;
                offsetY[0] += frameDelays[0];
                spriteVelX[0] = 0;
                spriteVelX2[0] = facingLeft[sprite] ? -6 : 6;
                animState[0] = 42;
            } else
            {
                spriteState[sprite] = 3;
                spriteCountdown[sprite] = 3;
            }
            break;

        case 48: // '0'
            // spriteZ counts 256 per unit, with negative values above the ground. -8192 lifts the
            // sprite 32 units for the 10-tick dash.
            spriteZ[sprite] = -8192;
            spriteVelX2[sprite] = facingLeft[sprite] ? 12 : -12;
            spriteState[sprite] = 49;
            spriteCountdown[sprite] = 10;
            initSprite(sprite, 98 + poseOffset);

        // Entered straight from case 48 on the same tick, so the first dash step happens at once.
        case 49: // '1'
            moveIfClear(sprite, spriteVelX2[sprite], 0, collisionMap2);
            // Precedence makes this (spriteVelX + 1) & 3, cycling 0, 1, 2, 3, 0.
            spriteVelX[sprite] = spriteVelX[sprite] + 1 & 3;
            spriteCountdown[sprite]--;
            if(spriteCountdown[sprite] <= 0)
            {
                spriteState[sprite] = 0;
                spriteZ[sprite] = 0;
                spriteVelX2[sprite] = spriteVelX[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
            } else
            {
                state[50] = deltaY; state[52] = 8;
                state[53] = impactPower[sprite]; tryPunch(sprite);
            }
            break;
            
        // State 3 must be entered with a positive countdown, because the equality test does not
        // fire for a value already at or below 0.
        case 3: // '\003'
            spriteVelX[sprite] = 0;
            if(--spriteCountdown[sprite] == 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
            }
            break;

        case 31: // '\037'
            if(state[25] != 35 && state[25] != 38)
            {
                spriteState[sprite] = 34;
                spriteCountdown[sprite] = 6;
                // 0xffffff9f clears flags 0x20 and 0x40.
                spriteFlags[sprite] &= 0xffffff9f;
            }
            break;

        // Because the test is < 0, a countdown of 6 keeps the sprite here for 7 ticks.
        case 34: // '"'
            spriteCountdown[sprite]--;
            if(spriteCountdown[sprite] < 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
            }
            break;

        case 67: // 'C'
            spriteZ[sprite] -= spriteAccel[sprite];
            moveIfClear(sprite, spriteVelX2[sprite], 0, collisionMap2);
            if(spriteZ[sprite] >= 0)
            {
                spriteState[sprite] = 0;
                spriteZ[sprite] = 0;
                spriteVelX2[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
            } else
            {
                state[50] = deltaY; state[52] = 8;
                state[53] = 14;
                extraA[sprite] = 16;
                tryPunch(sprite);
            }
            break;

        case 64: // '@'
            spriteAccel[sprite] = 4096;
            spriteVelX2[sprite] = facingLeft[sprite] ? 4 : -4;
            initSprite(sprite, 278);
            spriteState[sprite] = 65;

        case 65: // 'A'
            moveIfClear(sprite, spriteVelX2[sprite], 0, collisionMap2);
            // spriteZ drops by spriteAccel while spriteAccel loses 512 per tick. From 4096 the
            // sprite climbs for 8 ticks to -18432 and lands on tick 17.
            spriteZ[sprite] -= spriteAccel[sprite];
            spriteAccel[sprite] -= 512;
            spriteVelX[sprite] = spriteVelX[sprite] + 1 & 3;
            if(spriteZ[sprite] >= 0)
            {
                spriteState[sprite] = 0;
                spriteZ[sprite] = 0;
                spriteVelX2[sprite] = spriteVelX[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
            } else
            if(spriteAccel[sprite] > -256 && spriteAccel[sprite] <= 256 && randomInt(3) == 0)
            {
                knockbackSprite(sprite);
                damageBonus[sprite] = 20;
            }
            break;

        case 52: // '4'
            initSprite(sprite, 103 + poseOffset);
            // spawnObject returns the new slot, whose height is -2560 for type 13 and 0 otherwise.
            int spawned = spawnObject(256, 65, 24, 413, spriteX[sprite], spriteY[sprite]+1, 0);
            spriteZ[spawned] = (spriteType[sprite] != 13 ? 0 : -10) * 256;
            facingLeft[spawned] = facingLeft[sprite];
            // Moves to state 53 and falls through, so the first tryDash runs on the spawn tick.
            spriteState[sprite]++;
            animState[sprite] = 16;
            
        case 53: // '5'
            if(frameTicks[sprite] < 0)
            {
                spriteState[sprite] = 3;
                spriteCountdown[sprite] = 3;
                animState[sprite] = 0;
            } else
            {
                // tryDash reads state[49] to state[53], which are set here just before the call.
                // state[51] is 80 for type 13 and 64 otherwise.
                state[49] = deltaX; state[50] = deltaY; state[51] = spriteType[sprite] == 13 ? 80 : 64; state[52] = 16;
                state[53] = 10;
                damageBonus[sprite] = 20;
                tryDash(sprite, true);
            }
            break;

        case 29: // '\035'
            launchSpecial(sprite);
            moveIfClear(sprite, spriteVelX2[sprite], 0, collisionMap2);
            if(--spriteCountdown[sprite] == 0)
            {
                initSprite(sprite, 93 + poseOffset);
                spriteState[sprite] = 0;
                spriteVelX2[sprite] = spriteVelY[sprite] = 0;
            }
            break;

        case 28: // '\034'
        case 33: // '!'
            updateEnemy(sprite);
            break;

        case 30: // '\036'
            moveIfClear(sprite, spriteVelX2[sprite], 0, collisionMap2);
            // spriteAccel grows by 512 each tick. The sprite lands once spriteZ turns positive,
            // taking the damage stored in spriteFrame.
            spriteZ[sprite] += spriteAccel[sprite];
            spriteAccel[sprite] += 512;
            if(spriteZ[sprite] > 0)
            {
                spriteVelX2[sprite] = spriteVelY[sprite] = spriteZ[sprite] = spriteVelX[sprite] = 0;
                spriteState[sprite] = 3;
                spriteCountdown[sprite] = 2;
                damageSprite(sprite, spriteFrame[sprite]);
                monsterTakeHit(sprite, true, 3);
                playEffect(24);
            }
            break;

        case 1: // '\001'
            if(spriteZ[sprite] < 0)
            {
                // Eases height toward the ground by removing 1/(15 - countdown) of it each tick.
                // Countdown 10 turns -2560 into -2048, and countdown 14 sets it to 0. The 1..14
                // guard keeps the divisor from ever being zero.
                if(spriteCountdown[sprite] > 0 && spriteCountdown[sprite] < 15)
                {
                    spriteZ[sprite] -= spriteZ[sprite] / (15 - spriteCountdown[sprite]);
                }
            } else
            {
                spriteZ[sprite] = 0;
            }
            tickFallAnim(sprite);
            launchSpecial(sprite);
            break;

        case 5: // '\005'
            if(spriteZ[sprite] < 0)
            {
                if(spriteCountdown[sprite] > 0 && spriteCountdown[sprite] < 15)
                {
                    spriteZ[sprite] -= spriteZ[sprite] / (15 - spriteCountdown[sprite]);
                }
            } else
            {
                spriteZ[sprite] = 0;
            }
            tickBossDeath(sprite);
            // Every other occupied slot from 1 to 32 that is not already in state 5 and has flag 1
            // is killed too.
            for(int i = 1; i < 33; i++)
            {
                if(i != sprite && spriteType[i] != 0 && spriteState[i] != 5 && (spriteFlags[i] & 1) != 0)
                {
                    killMonster(i);
                    damageSprite(i, spriteEnergy[i]);
                }
            }

            // Flag 0x400 ends the sequence. Slot 0 is grounded, the menu target follows the low
            // bit of state[65], and the stage is reset and reloaded.
            if((spriteFlags[sprite] & 0x400) != 0)
            {
                spriteZ[0] = 0;
                offsetY[0] = 0;
                state[84] = 0;
                if((state[65] & 1) == 0)
                {
                    setPlayerPose(21);
                } else
                {
                    setPlayerPose(29);
                }
                // state[91] holds a slot index; a type-16 sprite there in state 2 drops to state
                // 1.
                if(state[91] > 0 && spriteType[state[91]] == 16 && spriteState[state[91]] == 2)
                {
                    spriteState[state[91]] = 1;
                    initSprite(state[91], 423);
                    state[97] = 1024;
                }
                resetGame(true);
                focusState = 0;
                releaseDynamicImages();
                computeRewards();
                state[23] = 120;
                resetState(16 + state[43], 38);
            }
            break;

        case 6: // '\006'
            // aiEnabled makes this block run once. state[46] is 99, or 15 when state[43] is 5.
            if(!aiEnabled)
            {
                aiEnabled = true;
                state[60] = 90;
                state[47] = 0;
                state[106] = -1;
                if(state[43] != 5) state[46] = 99; else state[46] = 15;
                if(state[43] == 3 || state[43] == 4)
                {
                    clearSummons();
                    clearTransients();
                    resetState(10 + state[43], 38);
                }
                if(state[43] == 0)
                {
                    facingLeft[sprite] = false;
                    initSprite(sprite, 93 + poseOffset);
                }
                if(state[43] != 5)
                {
                    System.gc();
                    refreshSlot(6);
                    // While hitCount or state[4] is 1, the sound id is stored in state[143]
                    // instead of being played now.
                    if(hitCount == 1 || state[4] == 1)
                    {
                        state[143] = 6;
                    } else
                    {
                        playSound(6);
                    }
                }
            }
            // The sprite stays in state 6 until x drops below 260, or leaves at once when
            // state[43] is 3 or 4.
            if(spriteX[sprite] < 260 || state[43] == 3 || state[43] == 4)
            {
                spriteState[sprite] = 0;
                glyphWidths[sprite] = 0;
            }
            break;

        case 10: // '\n'
            // Nothing happens while state[25] is 10, so the sprite waits in this state.
            if(state[25] == 10)
            {
                break;
            }
            spriteFlags[sprite] &= 0xffffff9f;
            // A sprite standing on a blocked spot is put back at lastSafeX.
            if(!moveIfClear(sprite, 0, 0, collisionMap2))
            {
                spriteX[sprite] = lastSafeX[sprite];
            }
            if(spriteEnergy[sprite] > 0)
            {
                if(state[25] == 20)
                {
                    setMonsterHurt(sprite, 93 + poseOffset);
                } else
                {
                    resetMonsterState(sprite, 93 + poseOffset);
                }
            } else
            {
                killMonster(sprite);
            }
            break;

        case 17: // '\021'
            if(frameTicks[sprite] < 0)
            {
                spriteFlags[sprite] &= 0xffffff9f;
                // For type 13, a randomInt(100) of 50 or more moves slot 0 onto this sprite, 96
                // units up (-24576 / 256).
                if(spriteType[sprite] == 13 && randomInt(100) >= 50)
                {
                    spriteState[sprite] = 70;
                    initSprite(sprite, 380);
                    setPlayerPose(14);
                    spriteX[0] = spriteX[sprite];
                    spriteZ[0] = -24576;
                } else
                {
                    animState[0] = 0;
                    spriteState[sprite] = 18;
                    initSprite(sprite, 104 + poseOffset);
                    damageBonus[sprite] = 20;
                    playerAttack(14, sprite);
                }
            }
            break;

        case 18: // '\022'
            if(frameTicks[sprite] < 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
            }
            break;

        case 13: // '\r'
        case 15: // '\017'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
            // No break here, so after advanceSpriteState the same tick continues into
            // updateFalling.
            advanceSpriteState(sprite, poseOffset);

        case 14: // '\016'
        case 16: // '\020'
        case 22: // '\026'
            updateFalling(sprite, poseOffset, deltaX, deltaY);
            break;

        case 37: // '%'
            tickDeathAnim(sprite, poseOffset);
            break;

        case 38: // '&'
            // State 38 moves without a collision test. Past x -96 the sprite is parked at y 192 in
            // state 33.
            spriteX[sprite] += spriteVelX2[sprite];
            if(spriteX[sprite] < -96)
            {
                spriteY[sprite] = 192;
                spriteState[sprite] = 33;
            }
            break;

        case 25: // '\031'
            // Falls through into case 26 on the same tick.
            startHurt(sprite, 101 + poseOffset);
            playEffect(29);

        case 26: // '\032'
            updateStunned(sprite, poseOffset, deltaX, deltaY);
            break;

        case 11: // '\013'
            // Waits until slot 0's frameTicks is exactly 0, then scores 100 and respawns this
            // slot.
            if(frameTicks[0] == 0)
            {
                addScore(100, true);
                respawnSprite(sprite, 0, 16);
            }
            break;

        case 12: // '\f'
            launchSpecial(sprite);
            updateCompanion(sprite);
            break;

        case 32: // ' '
            tickSpawner(sprite, poseOffset);
            break;

        case 35: // '#'
            updateWalker(sprite, deltaX, deltaY);
            playWalkAnim(sprite, poseOffset);
            if(!moveIfClear(sprite, 0, spriteVelY[sprite], collisionMap2))
            {
                // If the vertical step is blocked, a sidestep of charWidths * 3 / 2 is tried (2
                // gives 3, 1 gives 1). If that fails too, the sprite returns to state 0.
                if(!moveIfClear(sprite, (charWidths[sprite] * 3) / 2, 0, collisionMap2))
                {
                    spriteState[sprite] = 0;
                }
            } else
            {
                moveIfClear(sprite, spriteVelX2[sprite], 0, collisionMap2);
            }
            break;

        case 50: // '2'
            // Falls through into case 51 on the same tick.
            startWalk(sprite, poseOffset);

        case 51: // '3'
            moveSpriteHit(sprite, poseOffset, deltaX, deltaY);
            break;

        case 68: // 'D'
            // State 68 is dropped left of x 180; otherwise it sets frame 284 and falls into state
            // 69.
            if(spriteX[sprite] < 180)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
                break;
            }
            
            initSprite(sprite, 284);
            spriteState[sprite] = 69;

        case 69: // 'E'
            if(frameTicks[sprite] < 0)
            {
                spriteZ[sprite] = -4096;
                knockbackSprite(sprite);
                damageBonus[sprite] = 0;
            }
            break;

        case 70: // 'F'
            if(frameTicks[sprite] < 0)
            {
                // Slot 0 lands 32 units right of this sprite when it faces left, left of it
                // otherwise.
                spriteX[0] = spriteX[sprite] + (facingLeft[sprite] ? 32 : -32);
                spriteY[0] = spriteY[sprite];
                damageBonus[sprite] = 20;
                playerAttack(27, sprite);
                initSprite(sprite, 376);
                spriteState[sprite] = 18;
            }
            break;

        case 71: // 'G'
            initSprite(sprite, 404);
            spriteState[sprite]++;
            // The projectile starts 14 units to the side, 1 row up and 63 units high (-16128 /
            // 256).
            spawned = spawnObject(64, 1, 32, 405, spriteX[sprite] + (facingLeft[sprite] ? -14 : 14), spriteY[sprite] - 1, 0);
            // The thrower and its projectile keep references to each other
            charWidths2[sprite] = spawned;
            spriteState[spawned] = 1;
            spriteZ[spawned] = -16128;
            spriteVelX2[spawned] = facingLeft[sprite] ? 6 : -6;
            spriteAccel[spawned] = -1536;
            // Falls through into case 72 on the same tick.
            charWidths2[spawned] = sprite;
                                    
        case 72: // 'H'
            if(frameTicks[sprite] < 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
            } else
            if(animPos[sprite] == 2 && frameTicks[sprite] == 0)
            {
                spriteState[charWidths2[sprite]] = 0;
                if(!moveIfClear(charWidths2[sprite], 0, 0, collisionMap2))
                {
                    spriteFlags[charWidths2[sprite]] |= 0x8000;
                }
            }
            break;

        case 84: // 'T'
            initSprite(sprite, 355);
            // Moves to state 85 and falls through.
            spriteState[sprite]++;
           
        case 85: // 'U'
            if(frameTicks[sprite] < 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + poseOffset);
            } else
            if(animPos[sprite] == 2 && frameTicks[sprite] == 0)
            {
                spawned = spawnObject(67, 1, 32, 422, spriteX[sprite] + (facingLeft[sprite] ? 69 : -69), spriteY[sprite], 0);
                spriteVelX2[spawned] = facingLeft[sprite] ? 6 : -6;
                spriteZ[spawned] = -8192;
                facingLeft[spawned] = facingLeft[sprite];
                frameRate[spawned] = 19;
            }
            break;
        }
        // The wander code reads this counter modulo 6.
        state[39]++;
    }

    /**
     * Runs one tick for enemy slot i and dispatches on spriteState. Several entry states
     * deliberately fall through into their follow-up state, so the setup runs once and the same
     * tick continues. state[39] is bumped after every call, so the next sprite picks a different
     * target offset.
     */
    public void updateSprite2(int slot) {
        // Each enemy type owns a block of 24 animation frames starting at type 2. For example,
        // type 2 gives offset 0 and idle frame 93, while type 4 gives offset 48 and idle frame
        // 141.
        int charOffset = ((spriteType[slot] - 2) * 24);
        int xDiff = spriteX[slot] - spriteX[0];
        int yDiff = spriteY[slot] - spriteY[0];

        // state[86] counts non-type-2 enemies facing left this round. It is raised here for ones
        // already facing left and at line 95 for newly turned ones, which limits how many can turn
        // at line 92.
        if ((spriteType[slot] != 2) && facingLeft[slot]) {
            state[86]++;
        }

        switch (spriteState[slot]) {
            case 0:
                if (!((spriteX[slot] < -32) ||
                      ((spriteX[slot] >= 240) && (spriteState[slot] != 33)))) {
                    if (spriteX[slot] > spriteX[0]) {
                        facingLeft[slot] = false;
                    } else if ((spriteType[slot] == 2) || (state[86] < (aiEnabled ? 1 : 2))) {
                        facingLeft[slot] = true;
                        if (spriteType[slot] != 2) {
                            state[86]++;
                        }
                    }

                    if (glyphWidths[slot] == 0) {
                        if (glyphXs[slot] <= 0) {
                            if (spriteX[slot] < 240) {
                                if (charCodes[slot] <= 0) {
                                    // charCodes alternates between a moving phase (1) and a pause
                                    // phase (0). glyphXs is the tick count left in the current
                                    // phase.
                                    charCodes[slot] = 1;
                                    glyphXs[slot] = (randomInt(8) + 8);
                                    // pick one of six target offsets around the player
                                    int offsetIndex = (((state)[39]) % 6) * 2;
                                    // offsetIndex is always even, from 0 to 10, and hitboxOffsets
                                    // is read as (x, y) pairs. It therefore needs at least 12
                                    // entries.
                                    int targetX = hitboxOffsets[offsetIndex];
                                    // A right-facing sprite on the player's left mirrors a
                                    // negative target x, so it aims for the side it already faces.
                                    if ((spriteType[slot] != 2) && !facingLeft[slot] && (xDiff < 0) && (targetX < 0)) {
                                        targetX = -targetX;
                                    }

                                    // charWidths keeps the magnitude of the x speed and
                                    // spriteVelX2 its signed value. Their sum with attackPower
                                    // later picks the walk frame.
                                    if ((targetX - xDiff) > 0) {
                                        charWidths[slot] = randomInt(3);
                                        spriteVelX2[slot] = charWidths[slot];
                                    } else if ((targetX - xDiff) < 0) {
                                        charWidths[slot] = randomInt(3);
                                        spriteVelX2[slot] = -charWidths[slot];
                                    } else {
                                        spriteVelX2[slot] = randomInt(5) - 2;
                                        if (spriteVelX2[slot] < 0) {
                                            charWidths[slot] = -spriteVelX2[slot];
                                        } else {
                                            charWidths[slot] = spriteVelX2[slot];
                                        }
                                    }

                                    // Reverses the x speed near the edges of the 240-wide area,
                                    // keeping the sprite between 16 and 224.
                                    if (((spriteVelX2[slot] > 0) && (spriteX[slot] > 224)) ||
                                        ((spriteVelX2[slot] < 0) && (spriteX[slot] < 16))) {
                                        spriteVelX2[slot] = -spriteVelX2[slot];
                                    }

                                    if ((spriteType[slot] == 2) && (xDiff > 0) && (hitboxOffsets[offsetIndex] < 0) && (spriteVelX2[slot] < 0)) {
                                        spriteVelX2[slot] += -2;
                                        // Doubling glyphXs doubles how long this faster run lasts.
                                        glyphXs[slot] = glyphXs[slot] << 1;
                                    } else if ((spriteType[slot] != 2) && (xDiff < 0) && !facingLeft[slot]) {
                                        spriteVelX2[slot] = 2 + randomInt(2);
                                        glyphXs[slot] = glyphXs[slot] << 1;
                                    }

                                    if ((hitboxOffsets[offsetIndex + 1] - yDiff) > 0) {
                                        attackPower[slot] = randomInt(3);
                                        spriteVelY[slot] = attackPower[slot];
                                    } else if ((hitboxOffsets[offsetIndex + 1] - yDiff) < 0) {
                                        attackPower[slot] = randomInt(3);
                                        spriteVelY[slot] = -attackPower[slot];
                                    } else {
                                        // Unlike x, which uses an offset of 2, this range is
                                        // offset by 1, so the aligned vertical drift leans
                                        // downward.
                                        spriteVelY[slot] = randomInt(5) - 1;
                                        if (spriteVelY[slot] < 0) {
                                            attackPower[slot] = -spriteVelY[slot];
                                        } else {
                                            attackPower[slot] = spriteVelY[slot];
                                        }
                                    }
                                } else {
                                    // The pause is shorter when within 64 vertically. state[43]
                                    // shortens it, twice as much when far away. A result of 0 or
                                    // less ends the pause on the next decision.
                                    if ((yDiff > -64) && (yDiff < 64)) {
                                        glyphXs[slot] = randomInt(16) + 8 - (state)[43];
                                    } else {
                                        glyphXs[slot] = randomInt(32) + 16 - ((state)[43] * 2);
                                    }
                                    charCodes[slot] = 0;
                                    spriteVelX2[slot] = spriteVelY[slot] = 0;
                                }
                            } else {
                                // Beyond x 240 the sprite walks left at 4 per tick until it is
                                // back in the area.
                                spriteVelX2[slot] = -4;
                                spriteVelY[slot] = 0;
                            }

                            // The sprite attacks only when it faces the player: 80% of the time
                            // for non-type-2 enemies and 10% for type 2. The move is a random
                            // entry from its actionTable row.
                            if ((randomInt(100) < (spriteType[slot] != 2 ? 80 : 10)) &&
                                (((spriteX[0] < spriteX[slot]) && !facingLeft[slot]) ||
                                ((spriteX[0] >= spriteX[slot]) && facingLeft[slot]))) {
                                spriteState[slot] = actionTable[spriteType[slot] - 2][randomInt((actionTable[(spriteType[slot] - 2)]).length)];
                            } else if (randomInt(100) > bossChance[spriteType[slot] - 2]) {
                                spriteState[slot] = 35;
                                spriteCountdown[slot] = 120;
                                charWidths[slot] = (spriteX[0] > spriteX[slot]) ? 4 : -4;
                            } else {
                                // While state[40] is 2, state[42] counts down over decisions. The
                                // sprite that finds it at 0 switches to follow mode (glyphWidths
                                // 1) and clears state[40], so only one sprite is picked.
                                if ((state)[40] == 2) {
                                    if ((state)[42] == 0) {
                                        (state)[40] = 0;
                                        glyphWidths[slot] = 1;
                                    } else {
                                        (state)[42]--;
                                    }
                                }
                            }
                        }
                        if (glyphXs[slot] > 0) {
                            glyphXs[slot]--;
                        }
                    } else {
                        // In follow mode the idle frame is swapped for the slow walk frame.
                        if (animFrame[slot] == (93 + charOffset)) {
                            initSprite(slot, (94 + charOffset));
                        }

                        // keep a horizontal distance of 84 from the player
                        if (xDiff >= 0) {
                            // The sprite closes in at speed 2 but backs off at only 1, so it
                            // settles at distance 84 from the near side.
                            if (84 > xDiff) {
                                spriteVelX2[slot] = 2;
                            } else if (84 < xDiff) {
                                spriteVelX2[slot] = -1;
                            } else {
                                spriteVelX2[slot] = 0;
                            }
                        } else {
                            if (-84 < xDiff) {
                                spriteVelX2[slot] = -2;
                            } else if (-84 > xDiff) {
                                spriteVelX2[slot] = 1;
                            } else {
                                spriteVelX2[slot] = 0;
                            }
                        }

                        // There is a vertical dead zone of ±4 pixels, so the sprite does not
                        // jitter when it is nearly level.
                        if (yDiff > 4) {
                            spriteVelY[slot] = -2;
                        } else if (yDiff < -4) {
                            spriteVelY[slot] = 2;
                        } else {
                            spriteVelY[slot] = 0;
                        }
                    }

                    // collision avoidance
                    for (int k = 0; k < 33; k++) {
                        // Only the first 33 slots are checked. The player always counts, and other
                        // slots only count when bit 0 of spriteFlags is set. The first overlap
                        // found wins.
                        if ((k != slot) && (spriteType[k] != 0) && ((k == 0) || ((spriteFlags[k] & 1) != 0))) {
                            int dx = spriteX[k] - spriteX[slot];
                            int dy = spriteY[k] - spriteY[slot];
                            if (((-16 < dx) && (dx < 16)) && ((-8 < dy) && (dy < 8))) {
                                // When dx is exactly 0 the sprite is pushed right, and when dy
                                // is 0 it is pushed down.
                                if (dx <= 0) {
                                    spriteVelX2[slot] = 2;
                                } else if (dx > 0) {
                                    spriteVelX2[slot] = -2;
                                }

                                if (dy <= 0) {
                                    spriteVelY[slot] = 2;
                                } else if (dy > 0) {
                                    spriteVelY[slot] = -2;
                                }
                                break;
                            }
                        }
                    }

                    if ((spriteVelX2[slot] == 0) && (spriteVelY[slot] == 0)) {
                        if (animFrame[slot] != (93 + charOffset)) { // idle
                            initSprite(slot, (93 + charOffset));
                        }
                    } else if ((animFrame[slot] != (94 + charOffset)) && (animFrame[slot] != (95 + charOffset))) { // walk
                        // A combined speed of 0 to 2 uses the slow walk frame (94). A speed of 3
                        // or more uses the fast one (95).
                        if ((attackPower[slot] + charWidths[slot]) < 3) {
                            initSprite(slot, (94 + charOffset));
                        } else {
                            initSprite(slot, (95 + charOffset));
                        }
                    }

                    playWalkAnim(slot, charOffset);

                    if (!moveIfClear(slot, spriteVelX2[slot], spriteVelY[slot], collisionMap2)) { // move
                        spriteVelY[slot] = -spriteVelY[slot]; // bounce
                        // The arithmetic shift rounds toward minus infinity: 2 >> 2 is 0, but -1
                        // >> 2 and -2 >> 2 are both -1. A blocked leftward move therefore keeps
                        // creeping left.
                        spriteVelX2[slot] = (spriteVelX2[slot] >> 2); // slow
                    }
                } else { // sprite is off-screen
                    initSprite(slot, (94 + charOffset));
                    if (!moveIfClear(slot, 0, 0, collisionMap2)) { // check collision
                        // x below -32 moves another 128 left (-40 becomes -168), and anything else
                        // moves 64 right (250 becomes 314). Either way the sprite is pushed
                        // further off-screen before being parked in state 33.
                        spriteX[slot] -= spriteX[slot] < -32 ? 128 : -64; // move
                        spriteY[slot] = 192;
                        spriteState[slot] = 33;
                        break;
                    }
                    spriteState[slot] = 28;
                    break;
                }

                // Recomputed because the move above changed the position.
                int relX = spriteX[slot] - spriteX[0]; // re-evaluate
                int relY = spriteY[slot] - spriteY[0];

                // The sign is flipped for facingLeft so the one-sided relX checks below measure the
                // same side for both orientations.
                if (facingLeft[slot]) {
                    relX = -relX;
                }

                if ((randomInt(100) < (spriteType[slot] != 2 ? 80 : 10)) &&
                    (((spriteX[0] < spriteX[slot]) && !facingLeft[slot]) ||
                    ((spriteX[0] >= spriteX[slot]) && facingLeft[slot]))) {
                    // The attack is only chosen inside a box 60 wide and 6 high around the player.
                    if (((-60 < relX) && (relX < 60)) && ((-6 < relY) && (relY < 6))) {
                        spriteState[slot] = actionTable[spriteType[slot] - 2][randomInt((actionTable[spriteType[slot] - 2]).length)];
                    }
                }
                // Long-range moves are swapped for the close attack (state 4) when the player is
                // already nearer than their range. State 20 of type 7 is swapped when the player
                // is out of its reach.
                if ((spriteType[slot] == 6) && (spriteState[slot] == 15) && (relX < 70)) {
                    spriteState[slot] = 4;
                } else if (((spriteType[slot] == 5) && (spriteState[slot] == 75) && (relX < 40)) ||
                    ((spriteState[slot] == 25) && (relX < 70)) ||
                    ((spriteState[slot] == 50) && (relX < 100))) {
                    spriteState[slot] = 4;
                } else if ((spriteType[slot] == 7) && (spriteState[slot] == 20) && ((relX > 48) || (relY > 12) || (relY < -12))) {
                    spriteState[slot] = 4;
                }
                break;

            case 1:
                if (spriteZ[slot] < 0) {
                    if ((spriteCountdown[slot] > 0) && (spriteCountdown[slot] < 15)) {
                        // A negative spriteZ means in the air. Each tick removes z / (15 -
                        // countdown). For example, z -1000 with countdown 10 becomes -800, and
                        // countdown 14 brings it to 0 at once.
                        spriteZ[slot] -= spriteZ[slot] / (15 - spriteCountdown[slot]);
                    }
                } else {
                    spriteZ[slot] = 0;
                }
                tickFallAnim(slot);
                launchSpecial(slot);
                break;

            case 4:
            case 86:
                // One of two attack frames is chosen at random. ammo remembers which one, so state
                // 2 can tell when that animation has ended.
                initSprite(slot, (96 + randomInt(2) + charOffset));
                spriteState[slot] = 2;
                attackType[slot] = animFrame[slot];
            case 2:
                // The attack lasts only while the started frame is still playing and frameTicks
                // is not negative. After that, state 3 waits 3 ticks.
                if (!(animFrame[slot] == attackType[slot] && frameTicks[slot] >= 0)) {
                    spriteState[slot] = 3;
                    spriteCountdown[slot] = 3;
                    break;
                }

                (state)[50] = yDiff;
                (state)[52] = 8;
                (state)[53] = impactPower[slot];

                tryPunch(slot);
                break;

            case 3:
                spriteCountdown[slot]--;
                // Exits only when the count reaches exactly 0, so it must start positive.
                if (spriteCountdown[slot] == 0) {
                    spriteState[slot] = 0;
                }
                break;
            case 5:
                launchSpecial(slot);
                if (spriteZ[slot] < 0) {
                    if ((spriteCountdown[slot] > 0) && (spriteCountdown[slot] < 15)) {
                        spriteZ[slot] -= spriteZ[slot] / (15 - spriteCountdown[slot]);
                    }
                } else {
                    spriteZ[slot] = 0;
                }
                tickBossDeath(slot);
                // A type of 0 after tickBossDeath means the slot was freed. If aiEnabled, a slot
                // state[76] held in state 6 is then released.
                if (spriteType[slot] == 0) {
                    addScore(itemCosts2[enemyStyles[slot]], true);
                    if (aiEnabled && (spriteState[(state)[76]] == 6)) {
                        spriteState[(state)[76]] = 0;
                        glyphWidths[(state)[76]] = 0;
                    }
                }
                break;
            case 6:
                // The sprite waits while x is at least 272, -state[14] is below state[16] and,
                // when aiEnabled, slot state[76] is still in state 6. Failing any of these
                // releases it.
                if (!((spriteX[slot] < 272) || (-state[14] >= state[16]) || (aiEnabled && (spriteState[(state)[76]] != 6)))) {
                    break;
                }
                spriteState[slot] = 0;
                glyphWidths[slot] = 0;
                break;
            case 10:
                if (state[25] != 10) {
                    // -97 is ~0x60, so this clears flag bits 0x20 and 0x40 and keeps the rest.
                    spriteFlags[slot] &= -97;
                    if (!moveIfClear(slot, 0, 0, collisionMap2)) {
                        spriteX[slot] = lastSafeX[slot];
                    }

                    if (spriteEnergy[slot] > 0) {
                        if (state[25] == 20) {
                            setMonsterHurt(slot, 93 + charOffset);
                        } else {
                            resetMonsterState(slot, 93 + charOffset);
                        }
                    } else {
                        killMonster(slot);
                    }
                }
                break;

            case 11:
                if (frameTicks[0] == 0) {
                    addScore(100, true);
                    respawnSprite(slot, 0, 16);
                }
                break;

            case 12:
                launchSpecial(slot);
                updateCompanion(slot);
                break;

            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 27:
                advanceSpriteState(slot, charOffset);
            case 14:
            case 16:
            case 22:
                updateFalling(slot, charOffset, xDiff, yDiff);
                break;

            case 17:
                if (spriteType[slot] == 2) {
                    // Holds while state[25] is 12 and frameTicks is not negative. Otherwise the
                    // sprite resets to idle, and if its health went negative, state[25] is cleared
                    // too.
                    if (!((state)[25] != 12 || (frameTicks[slot] < 0))) {
                        if (spriteIds[slot] == 521) {
                            if (frameTicks[slot] == 0) {
                                playEffect(16);
                                drainPlayerEnergy(7);
                                if (spriteEnergy[0] <= 0) {
                                    playerBounceBack(spriteX[0] > spriteX[slot] ? 4 : -4);
                                }
                                spawnSparkAt(spriteX[0] + (randomInt(8) - 4), (spriteY[0] - 40) + (randomInt(8) - 4));
                            }
                        }
                    } else {
                        spriteState[slot] = 0;
                        animState[slot] = 3;
                        initSprite(slot, (93 + charOffset));
                        spriteFlags[slot] &= -97;
                        spriteZ[slot] = 0;
                        if (frameTicks[slot] < 0) {
                            (state)[25] = 0;
                            setPlayerPose(2);
                        }
                    }
                    break;
                }
                if (spriteType[slot] == 6) {
                    if (frameTicks[slot] >= 0 && ((state)[25] == 12)) {
                        if ((animPos[slot] == 2) && (frameTicks[slot] == 0)) {
                            moveSprite(slot, 0, spriteX[slot] - spriteX[0], 0);
                            spriteZ[0] = -18432;
                            setPlayerPose(14);
                            break;
                        }
                        if ((animPos[slot] == 4) && (frameTicks[slot] == 0)) {
                            moveSprite(slot, 0, -86, 0);
                            damageBonus[slot] = 20;
                            playerAttack(20, slot);
                            break;
                        }
                    } else {
                        spriteFlags[slot] &= -97;
                        spriteState[slot] = 0;
                        initSprite(slot, (93 + charOffset));
                    }
                }
                break;

            case 18:
                if (frameTicks[slot] < 0) {
                    spriteState[slot] = 0;
                    initSprite(slot, (93 + charOffset));
                }
                break;

            case 23:
                if (!((((-48 < xDiff) && (xDiff < 48)) && ((-32 < yDiff) && (yDiff < 32))) ||
                    (spriteX[slot] < 0) || (-state[14] >= state[16]))) {
                    break;
                }
                spriteState[slot] = 0;
                break;
            case 24:
                initSprite(slot, (103 + charOffset));
                spriteState[slot] = 2;
                attackType[slot] = animFrame[slot];
                damageBonus[slot] = 3;
                break;
            case 25:
                startHurt(slot, 101 + charOffset);
            case 26:
                updateStunned(slot, charOffset, xDiff, yDiff);
                break;

            case 28:
            case 33:
                updateEnemy(slot);
                break;

            case 29:
                launchSpecial(slot);
                moveIfClear(slot, spriteVelX2[slot], 0, collisionMap2);
                // Because of the pre-decrement, a countdown of n ends after n ticks. -8193 is
                // ~0x2000 and clears that one flag bit.
                if (--spriteCountdown[slot] == 0) { // finished
                    initSprite(slot, 93 + charOffset);
                    spriteState[slot] = 0;
                    spriteVelX2[slot] = spriteVelY[slot] = 0;
                    spriteFlags[slot] &= -8193;
                }
                break;

            case 30:
                moveIfClear(slot, spriteVelX2[slot], 0, collisionMap2);
                spriteZ[slot] += spriteAccel[slot];
                // Gravity adds 512 to the fall speed each tick. Ground is z 0, with negative
                // values above it.
                spriteAccel[slot] += 512;
                if (spriteZ[slot] > 0) { // landed
                    spriteVelX2[slot] = spriteVelY[slot] = 0;
                    spriteZ[slot] = 0;
                    spriteVelX[slot] = 0;
                    spriteState[slot] = 3;
                    spriteCountdown[slot] = 2;
                    damageSprite(slot, spriteFrame[slot]);
                    monsterTakeHit(slot, true, 3);
                    playEffect(24);
                }
                break;

            case 31:
                if (!((state)[25] == 35 || (state)[25] == 38)) {
                    spriteState[slot] = 34;
                    spriteCountdown[slot] = 6;
                    spriteFlags[slot] &= -97;
                    break;
                }
                break;

            case 32:
                tickSpawner(slot, charOffset);
                break;

            case 34:
                spriteCountdown[slot]--;
                // Exits when the count goes below 0, so a countdown of 6 lasts 7 ticks.
                if (spriteCountdown[slot] < 0) {
                    spriteState[slot] = 0;
                    initSprite(slot, 93 + charOffset);
                }
                break;

            case 35:
                updateWalker(slot, xDiff, yDiff);
                playWalkAnim(slot, charOffset);
                if (!moveIfClear(slot, 0, spriteVelY[slot], collisionMap2)) { // move vertically
                    // If the vertical move is blocked, the sprite tries a horizontal step of 1.5
                    // times charWidths (±4 becomes ±6). If that is blocked too, it gives up and
                    // returns to state 0.
                    if (!moveIfClear(slot, charWidths[slot] * 3 / 2, 0, collisionMap2)) {
                        spriteState[slot] = 0;
                    }
                } else {
                    moveIfClear(slot, spriteVelX2[slot], 0, collisionMap2); // move horizontally
                }
                break;

            case 36:
                startHurt(slot, 100 + charOffset);
                break;

            case 37:
                tickDeathAnim(slot, charOffset);
                break;

            case 38:
                spriteX[slot] += spriteVelX2[slot];
                // The sprite slides until x is below -96, then parks in state 33 like other
                // off-screen sprites.
                if (spriteX[slot] < -96) {
                    spriteY[slot] = 192;
                    spriteState[slot] = 33;
                }
                break;

            case 50:
                startWalk(slot, charOffset);
            case 51:
                moveSpriteHit(slot, charOffset, xDiff, yDiff);
                break;

            case 73:
                initSprite(slot, 164);
                spriteState[slot]++;
            case 74:
                if (frameTicks[slot] < 0) {
                    spriteState[slot] = 0;
                    initSprite(slot, 93 + charOffset);
                    break;
                }
                if ((spriteIds[slot] == 540) && (frameTicks[slot] == 0)) {
                    int spawned = spawnObject(65, 1, 32, 415, spriteX[slot] + (facingLeft[slot] ? 69 : -69), spriteY[slot], 0);
                    spriteZ[spawned] = -12032;
                    spriteVelX2[spawned] = facingLeft[slot] ? 6 : -6;
                    spriteAccel[spawned] = 0;
                    spriteDrag[spawned] = 64;
                    frameRate[spawned] = 20;
                    facingLeft[spawned] = facingLeft[slot];
                }
                break;

            case 75:
                initSprite(slot, 188);
                spriteState[slot]++;
            case 76:
                if (frameTicks[slot] < 0) {
                    spriteState[slot] = 0;
                    initSprite(slot, 93 + charOffset);
                    break;
                }
                if ((spriteIds[slot] == 549) && (frameTicks[slot] == 0)) {
                    int spawned = spawnObject(66, 1, 32, 421, spriteX[slot] + (facingLeft[slot] ? 61 : -61), spriteY[slot], 0);
                    spriteZ[spawned] = -12032;
                    // The throw speed scales with the distance: xDiff -200 gives -(-200 >> 5) = 7.
                    // It is then clamped to at least 4 in the facing direction.
                    spriteVelX2[spawned] = -(xDiff >> 5);
                    if (facingLeft[slot] && (spriteVelX2[spawned] < 4)) {
                        spriteVelX2[spawned] = 4;
                    } else if (!facingLeft[slot] && (spriteVelX2[spawned] > -4)) {
                        spriteVelX2[spawned] = -4;
                    }
                    spriteAccel[spawned] = -1024;
                    spriteDrag[spawned] = 192;
                    facingLeft[spawned] = facingLeft[slot];
                }
                break;

            case 77:
                initSprite(slot, 187);
                spriteState[slot]++;
            case 78:
                if ((spriteIds[slot] == 554) && (frameTicks[slot] == 0)) {
                    int spawned = spawnObject(64, 1, 32, 405, spriteX[slot] + (facingLeft[slot] ? 61 : -61), spriteY[slot], 0);
                    spriteZ[spawned] = -12032;
                    spriteVelX2[spawned] = -(xDiff >> 6);
                    if (facingLeft[slot] && (spriteVelX2[spawned] < 4)) {
                        spriteVelX2[spawned] = 4;
                    } else if (!facingLeft[slot] && (spriteVelX2[spawned] > -4)) {
                        spriteVelX2[spawned] = -4;
                    }
                    spriteAccel[spawned] = -1024;
                    break;
                }
                if (frameTicks[slot] < 0) {
                    spriteState[slot] = 0;
                    initSprite(slot, 93 + charOffset);
                    break;
                }
                break;

            case 79:
                spriteZ[slot] = -3072;
                spriteVelX2[slot] = facingLeft[slot] ? 8 : -8;
                spriteState[slot] = 80;
                spriteCountdown[slot] = 10;
                initSprite(slot, 230);

            case 80:
                moveIfClear(slot, spriteVelX2[slot], 0, collisionMap2); // move horizontally
                // Cycles 0 to 3 each tick.
                spriteVelX[slot] = (spriteVelX[slot] + 1) & 3;
                spriteCountdown[slot]--;

                if (spriteCountdown[slot] <= 0) { // landed
                    spriteZ[slot] = 0;
                    spriteVelX2[slot] = 0;
                    spriteVelX[slot] = 0;
                    // The dash ends after 10 ticks. Half the time it goes straight into an attack
                    // (state 86).
                    if (randomInt(100) < 50) {
                        spriteState[slot] = 0;
                        initSprite(slot, 93 + charOffset);
                    } else {
                        spriteState[slot] = 86;
                    }
                }
                break;

            case 81:
                initSprite(slot, 260);
                spriteState[slot]++;
            case 82:
                if (frameTicks[slot] < 0) {
                    spriteState[slot] = 0;
                    initSprite(slot, 93 + charOffset);
                    break;
                }
                // Fires once on animation step 2 and once on step 4.
                if (((animPos[slot] == 2) && (frameTicks[slot] == 0)) ||
                    ((animPos[slot] == 4) && (frameTicks[slot] == 0))) {
                    int spawned = spawnObject(67, 1, 32, 422, spriteX[slot] + (facingLeft[slot] ? 20 : -20), spriteY[slot], 0);
                    spriteVelX2[spawned] = facingLeft[slot] ? 6 : -6;
                    spriteZ[spawned] = -8192;
                    facingLeft[spawned] = facingLeft[slot];
                    frameRate[spawned] = 19;
                }
                break;

            case 83:
                initSprite(slot, 259);
                spriteVelX2[slot] = 0;
                spriteState[slot] = 16;
        }

        (state)[39]++;
    }

    public void selectTarget(int index) {
        // state[30] is tested as exactly 0. In that case, while state[84] is at least 28, a new
        // type below 9 cannot displace the current target, and neither can anything when the
        // current target is type 9 or above.
        if (((state)[30] >= 0) && ((state)[30] <= 0) &&
            ((state)[84] >= 28 && (spriteType[index] < 9 || spriteType[state[34]] >= 9))) {
            return;
        }
        state[34] = index;
        state[30] = spriteEnergy[index];
        state[31] = maxEnergy[index];
        state[84] = 30;
        state[32] = spriteType[index] - 2;
        state[33] = enemyStyles[index];
    }

    public void addEnergy(int energy, int fullScore) {
        // Energy is capped at 100 * bonusLevel2. Once it is exactly full, further pickups turn
        // into fullScore points instead.
        if (spriteEnergy[0] == (bonusLevel2 * 100)) {
            addScore(fullScore, true);
        } else {
            spriteEnergy[0] += energy;
            if (spriteEnergy[0] > (100 * bonusLevel2)) {
                spriteEnergy[0] = 100 * bonusLevel2;
            }
        }
    }

    public void addScore(int score, boolean applyModifiers) {
        if (applyModifiers) {
            if (playerStats[5] == 0) {
                // The level 0 setting scales score to 80% and level 2 to 120%, with a further +20%
                // when both bonus bits are set. For example, 150 at level 2 gives 180, and the
                // bonus raises it to 216.
                score = (score * 4) / 5;
            } else if (playerStats[5] == 2) {
                score = (score * 6) / 5;
            }
            if (((state[65] & 1) != 0) && ((spriteFlags[state[91]] & 4096) != 0)) {
                score += score / 5;
            }
        }

        // Score is kept in multiples of 10, so 216 adds 210. Negative values truncate toward zero.
        int newScore = (score / 10);
        state[67] += newScore * 10;
        if (state[67] > 9999999) {
            state[67] = 9999999;
        }

        // advanceStage runs after every score change, including zero-point calls.
        advanceStage();
    }

    public void collectItem(int itemId)
    {
        // Maps the item id into state[33]: 32 becomes 64 and 53 becomes 85.
        state[33] = (itemId - 32) + 64;
        state[84] = 30;
        state[30] = -1;
        state[31] = -1;
        state[32] = -1;
        if(itemId == 32 || itemId == 53)
        {
            // While bit 0 of state[65] is set, items 32 and 53 do nothing beyond the state resets
            // above.
            if((state[65] & 1) != 0)
                return;
            // Group 6's references are dropped before System.gc() and the reload, so the old and
            // new frames are never held in memory together.
            for(int j = 0; j < 5; j++)
            {
                images[745 + j] = null;
                animFrames[6][j] = null;
            }

            System.gc();
            readSegments(groupIds[6], animFrames[6]);
            if(itemId == 32)
                cameraMode = 0;
            else
                cameraMode = 1;
            // The spawned object's slot is kept in state[91]. The writes below index through it,
            // so it must be set first.
            state[91] = spawnObject(16, 65, 24, 427, -64, 157, 0);
            spriteZ[state[91]] = 0;
            spriteState[state[91]] = 3;
            state[98] = 0;
            if(itemId == 53)
            {
                spriteFlags[state[91]] |= 0x1000;
                spriteFrame[state[91]] = 0;
                frameIndexes[state[91]] = 1;
            } else
            {
                frameIndexes[state[91]] = 0;
            }
            facingLeft[state[91]] = false;
            return;
        }
        if(itemId == 33)
            addScore(10000, true);
        else if(itemId == 42)
            addScore(15000, true);
        else if(itemId == 34)
            addScore(10000, true);
        else if(itemId == 35)
            addScore(5000, true);
        else if(itemId == 40)
            addEnergy(90, 30000);
        else if(itemId == 37)
            addEnergy(15, 300);
        else if(itemId == 36)
            addEnergy(50, 8000);
        else if(itemId == 38)
            addEnergy(20, 500);
        else if(itemId == 39)
            addEnergy(30, 800);
        else if(itemId == 41)
        {
            if(state[43] == 0)
                spawnObject(70, 65, 24, 414, spriteX[0], spriteY[0], 0);
            else
            if(state[43] == 1)
                spawnObject(71, 65, 24, 414, spriteX[0], spriteY[0], 0);
        } else
        if(itemId == 51)
            state[27] = 450;
        else
        if(itemId == 52)
            state[28] = 450;
        else
        if((state[65] & 1) == 0)
        {
            // All of groups 7..11 are released before the one group for the new item is loaded.
            // Item 45 loads no group.
            for(int j = 7; j <= 11; j++)
            {
                for(int frame = 0; frame < groupIds[j].length; frame++)
                {
                    images[groupIds[j][frame]] = null;
                    animFrames[j][frame] = null;
                }

            }

            System.gc();
            int heldType = 0;
            if(itemId == 43)
            {
                heldType = 5;
                readSegments(groupIds[7], animFrames[7]);
            } else
            if(itemId == 44)
            {
                heldType = 4;
                readSegments(groupIds[8], animFrames[8]);
            } else
            if(itemId == 45)
                heldType = 2;
            else
            if(itemId == 46)
            {
                heldType = 3;
                readSegments(groupIds[9], animFrames[9]);
            } else
            if(itemId == 50)
            {
                heldType = 7;
                readSegments(groupIds[10], animFrames[10]);
            } else
            if(itemId == 47 || itemId == 49)
            {
                heldType = 6;
                readSegments(groupIds[10], animFrames[10]);
            } else
            if(itemId == 48)
            {
                heldType = 1;
                readSegments(groupIds[11], animFrames[11]);
            }
            if(heldType != 0)
            {
                // A previously held item (id in state[64]) is dropped as a pickup at the player's
                // position before it is replaced.
                if(state[63] != 0)
                    spawnPickup(state[64], spriteX[0], spriteY[0]);
                state[63] = heldType;
                state[105] = cellScores[heldType];
                state[64] = itemId;
            }
        }
    }

    public void respawnSprite(int i, int countdown, int damage) {
        // The countdown is visible only to the calls below. spriteCountdown is zeroed again before
        // returning.
        spriteCountdown[i] = countdown;
        animState[i] = -1;
        moveIfClear(i, facingLeft[i] ? -12 : 12, 0, collisionMap2);
        applyDamage(i, damage);
        selectTarget(i);
        spriteVelX[i] = 0;
        // Each sprite type owns a block of 24 frames, and type 2's block starts at frame 93. This
        // frame is 15 into that block.
        initSprite(i, 108 + (spriteType[i] - 2) * 24);
        offsetY[i] += frameDelays[0];
        spriteCountdown[i] = 0;
        // -97 is ~0x60, which clears flag bits 0x20 and 0x40.
        spriteFlags[i] &= -97;
        if(spriteEnergy[i] <= 0)
        {
            spriteState[i] = 5;
            dropMonsterItem(i);
        } else
        {
            spriteState[i] = 1;
        }
    }

    public boolean checkPlayerHit(int range) {
        boolean hit = false;
        // Only slots 1..32 are tested. The box is 64 * range wide and 32 * range high on each
        // side: range 2 gives |dx| < 128 and |dy| < 64.
        for(int i = 1; i < 33; i++)
            if(spriteType[i] != 0 && spriteState[i] != 5 && spriteState[i] != 1 && (spriteFlags[i] & 1) != 0 && spriteEnergy[0] > 6)
            {
                int dx = spriteX[i] - spriteX[0];
                int dy = spriteY[i] - spriteY[0];
                if(-64 * range < dx && dx < 64 * range && -32 * range < dy && dy < 32 * range)
                {
                    // The 6-energy cost is charged only once while bit 1 of state[65] is set,
                    // however many sprites are hit. Energy must exceed 6, so this cost never takes
                    // it to 0.
                    if((state[65] & 2) == 0)
                    {
                        state[65] |= 2;
                        spriteEnergy[0] -= 6;
                        playStageMusic();
                    }
                    addScore(500, true);
                    damageSprite(i, 8);
                    monsterTakeHit(i, true, 16);
                }
            } else
            {
                updateNearbySprite(i, 64 * range);
            }
        return hit;
    }

    public void setViewRange(int range) {
        // state[81] and state[82] are the horizontal and vertical half-extents later used by
        // wakeSprite and updateAllSprites.
        state[81] = 64 * range;
        state[82] = 32;
        for(int i = 33; i < 65; i++)
            if(24 <= spriteType[i] && spriteType[i] < 32 && spriteType[i] != 28)
                if(spriteType[i] == 30 && spriteActive[i] && spriteState[i] != 8)
                    fireProjectile(i, spriteX[i] - spriteX[0], spriteY[i] - spriteY[0]);
                else
                    wakeSprite(i, spriteX[i] - spriteX[0], spriteY[i] - spriteY[0]);
    }

    public void killSprite(int i)
    {
        if(spriteType[i] == 26)
            playEffect(26);
        else
            playEffect(25);
        spriteState[i] = 8;
        spriteAccel[i] = -2048;
        spriteVelX2[i] = facingLeft[0] ? 1 : -1;
        spriteZ[i] = 0;
        int effect = lifetime[i];
        // Drop 32 becomes 33 when any type-16 sprite exists in slots 65..88. Otherwise it becomes
        // 53 when bit 0 of playerStats[7] is set, and otherwise it stays 32.
        if(effect == 32)
        {
            // look for a sprite of type 16 among the item slots
            int slot;
            // The loop ends at 89 when no match is found, which the next test relies on.
            for(slot = 65; slot < 89 && spriteType[slot] != 16; slot++);

            if(slot != 89)
                effect = 33;
            else
            if((playerStats[7] & 1) != 0)
                effect = 53;
        }
        if(effect != 0)
            spawnEffect(effect, spriteX[i], spriteY[i]);
    }

    public boolean wasKeyTapped()
    {
        // This is double-tap detection. The first press arms a 5-call window and records in
        // state[80] which key started it. Only a second press of that same key while state[79] is
        // still positive returns true.
        if((keyStates[5] & (keyMasks[6] | keyMasks[5])) != 0 && keyStates[0] == 0 && state[79] > -3)
        {
            if(state[79] <= 0)
            {
                state[79] = 5;
                state[80] = keyStates[5] & (keyMasks[6] | keyMasks[5]);
            } else
            if((state[80] & keyStates[5]) != 0)
            {
                state[79] = 0;
                return true;
            }
        }
        // The counter keeps dropping after the window ends and stops re-arming at -3 or below. It
        // is put back to 0 only once neither key is held in keyStates[0].
        state[79]--;
        if((keyStates[0] & (keyMasks[6] | keyMasks[5])) == 0 && state[79] < 0)
            state[79] = 0;
        return false;
    }

    public void updateChaser(int i, int range)
    {
        if(spriteType[i] == 64 && spriteState[i] == 0 && spriteZ[i] < 0 && canHitSprite(0, i, range))
        {
            spawnSparkAt(spriteX[i], spriteY[i] + (spriteZ[i] >> 8));
            animState[i] = 5;
            if((spriteFlags[i] & 0x8000) == 0)
                spriteVelX2[i] = spriteX[0] > spriteX[i] ? -3 : 3;
        } else
        if((spriteType[i] == 65 || spriteType[i] == 66) && spriteState[i] == 0 && canHitSprite(0, i, range))
            jumpSprite(i);
    }

    public void updateNearbySprite(int i, int range)
    {
        int dx = spriteX[i] - spriteX[0];
        int dy = spriteY[i] - spriteY[0];
        // The vertical half-range is half the horizontal one: range 128 gives |dy| < 64.
        if(-range < dx && dx < range && -(range >> 1) < dy && dy < range >> 1)
            if(spriteType[i] == 64 && spriteState[i] == 0 && animState[i] == 0 && spriteZ[i] < 0)
            {
                spawnSparkAt(spriteX[i], spriteY[i] + (spriteZ[i] >> 8));
                animState[i] = 5;
                if((spriteFlags[i] & 0x8000) == 0)
                    spriteVelX2[i] = spriteX[0] > spriteX[i] ? -3 : 3;
            } else
            if((spriteType[i] == 65 || spriteType[i] == 66) && spriteState[i] == 0)
                jumpSprite(i);
    }

    public void updateAllSprites() {
        if(state[20] >= 7)
        {
            for(int index = 1; index < 65; index++)
                if(spriteType[index] != 0 && (spriteFlags[index] & 1) != 0 && animState[index] == 0)
                {
                    int dx = spriteX[index] - spriteX[0];
                    int dy = spriteY[index] - spriteY[0];
                    // Only slots above 33 halve dy, which doubles their vertical reach. Slot 33
                    // uses the full distance.
                    if(index > 33)
                        dy >>= 1;
                    if(spriteType[index] == 30 && spriteActive[index] && spriteState[index] != 8)
                        fireProjectile(index, dx, dy);
                    else
                    if(24 <= spriteType[index] && spriteType[index] < 32)
                        wakeSprite(index, dx, dy);
                    else
                    if(-state[82] < dy && dy < state[82] && collidesHitbox(0, index))
                    {
                        state[75] = 5;
                        attackType[index] = 0;
                        spriteFlags[index] &= 0xfffff7ff;
                        if(state[25] == 20)
                            ammo[index] = 0;
                        hitMonster(index, false, extraA[0], true);
                        selectTarget(index);
                        playEffect(frameRate[0]);
                    }
                } else
                {
                    // Empty or inactive slots also reach updateChaser, which acts only on types
                    // 64..66.
                    updateChaser(index, 12);
                }
        }
    }

    public boolean triggerAttack()
    {
        int weapon = playerStats[6];
        if(isKeyHeld(1 << keyCodes[12]))
        {
            // State 10 holds another sprite (index in state[26]). Its height is zeroed so it drops
            // before the attack state replaces it.
            if(state[25] == 10)
                spriteZ[state[26]] = 0;
            state[25] = 20;
            state[20] = 14;
            setPlayerPose(39);
            state[81] = 54;
            animState[0] = 128;
            if(weapon == 0)
            {
                state[82] = 10;
                spriteVelX2[0] = facingLeft[0] ? 6 : -6;
                spriteAccel[0] = 3328;
                spriteZ[0] = -1;
                playEffect(13);
            } else
            if(weapon == 1)
            {
                state[82] = 10;
                spriteVelX2[0] = facingLeft[0] ? 5 : -5;
                spriteCountdown[0] = 4;
                playEffect(13);
            } else
            if(weapon == 2)
            {
                state[82] = 16;
                spriteVelX2[0] = facingLeft[0] ? 2 : -2;
                spriteAccel[0] = 4096;
                playEffect(14);
            } else
            if(weapon == 3)
            {
                state[82] = 10;
                // Weapon 3 is the only weapon that moves against the facing direction.
                spriteVelX2[0] = facingLeft[0] ? -4 : 4;
                spriteAccel[0] = 2048;
                spriteZ[0] = -1;
                playEffect(13);
            } else
            if(weapon == 4)
            {
                state[82] = 10;
                spriteVelX2[0] = facingLeft[0] ? 4 : -4;
                spriteZ[0] = -8192;
                spriteAccel[0] = 2560;
                playEffect(14);
            }
            return true;
        }
        // This uses the same double-tap scheme as wasKeyTapped, with an 8-call window in
        // state[103] and the starting key in state[104]. It has the same outcome as the held-key
        // path above, so both blocks must be edited together.
        if((keyStates[5] & keyMasks[3]) != 0 && keyStates[0] == 0)
        {
            if(state[103] <= 0)
            {
                state[103] = 8;
                state[104] = keyStates[5] & keyMasks[3];
            } else
            if((state[104] & keyStates[5]) != 0)
            {
                if(state[25] == 10)
                    spriteZ[state[26]] = 0;
                state[25] = 20;
                state[20] = 14;
                setPlayerPose(39);
                state[81] = 54;
                animState[0] = 128;
                if(weapon == 0)
                {
                    state[82] = 10;
                    spriteVelX2[0] = facingLeft[0] ? 6 : -6;
                    spriteAccel[0] = 3328;
                    spriteZ[0] = -1;
                    playEffect(13);
                } else
                if(weapon == 1)
                {
                    state[82] = 10;
                    spriteVelX2[0] = facingLeft[0] ? 5 : -5;
                    spriteCountdown[0] = 4;
                    playEffect(13);
                } else
                if(weapon == 2)
                {
                    state[82] = 16;
                    spriteVelX2[0] = facingLeft[0] ? 2 : -2;
                    spriteAccel[0] = 4096;
                    playEffect(14);
                } else
                if(weapon == 3)
                {
                    state[82] = 10;
                    spriteVelX2[0] = facingLeft[0] ? -4 : 4;
                    spriteAccel[0] = 2048;
                    spriteZ[0] = -1;
                    playEffect(13);
                } else
                if(weapon == 4)
                {
                    state[82] = 10;
                    spriteVelX2[0] = facingLeft[0] ? 4 : -4;
                    spriteZ[0] = -8192;
                    spriteAccel[0] = 2560;
                    playEffect(14);
                }
                return true;
            }
        }
        if(state[103] > 0)
            state[103]--;
        return false;
    }

    public boolean moveSprite(int src, int dst, int dist, int speed)
    {
        int oldX = spriteX[src];
        int oldDstX = spriteX[dst];
        if(!facingLeft[src])
            dist = -dist;
        spriteX[dst] = spriteX[src];
        // dst is first placed at src's x and then shifted by dist toward src's facing direction.
        // For the player (dst 0) the move is also refused outside x 14..240.
        if(dst == 0 && (spriteX[dst] + dist < 14 || spriteX[dst] + dist > 240 || !moveIfClear(dst, dist, 0, collisionMap2)) || dst != 0 && !moveIfClear(dst, dist, 0, collisionMap2))
        {
            // If dst cannot move, src is pushed back by dist instead. For a non-player src that
            // also fails, both x values are restored and nothing moves.
            if(src != 0)
            {
                if(!moveIfClear(src, -dist, 0, collisionMap2))
                {
                    spriteX[src] = oldX;
                    spriteX[dst] = oldDstX;
                }
                return false;
            }
            // If the player source cannot be pushed back, dst is placed at oldX + dist without a
            // collision check.
            if(spriteX[src] - dist < 14 || spriteX[src] - dist > 240 || !moveIfClear(src, -dist, 0, collisionMap2))
            {
                spriteX[src] = oldX;
                spriteX[dst] = oldX + dist;
                // Height is 8.8 fixed point, so speed 2 raises dst by 512, or 2 pixels, relative
                // to src.
                spriteZ[dst] = spriteZ[src] + (speed << 8);
            }
            return false;
        }
        // Returns true only when dst moved clear on the first try.
        spriteZ[dst] = spriteZ[src] + (speed << 8);
        return true;
    }

    public void playWalkAnim(int index, int variant) {
        if(spriteVelX2[index] == 0 && spriteVelY[index] == 0)
        {
            if(animFrame[index] != 93 + variant)
                initSprite(index, 93 + variant);
        } else
        if(animFrame[index] != 94 + variant && animFrame[index] != 95 + variant)
        {
            // A combined speed of 3 or more picks the fast walk frame.
            if(charWidths[index] + attackPower[index] < 3)
                initSprite(index, 94 + variant);
            else
                initSprite(index, 95 + variant);
        }
    }

    public void updateWalker(int index, int vx, int vy)
    {
        // Sprites beyond x -32 or at or past 240 are pulled back. Action 33 exempts the right edge
        // so a sprite that was just moved is not handled again.
        if(spriteType[index] != 14 && (spriteX[index] < -32 || spriteX[index] >= 240 && spriteState[index] != 33))
        {
            initSprite(index, 94 + (spriteType[index] - 2) * 24);
            // If the current spot is blocked, the sprite jumps 128 pixels toward the screen to y
            // 192.
            if(!moveIfClear(index, 0, 0, collisionMap2))
            {
                spriteX[index] -= spriteX[index] < -32 ? 128 : -128;
                spriteY[index] = 192;
                spriteState[index] = 33;
            } else
            {
                spriteState[index] = 28;
            }
            spriteVelX2[index] = 0;
            spriteVelY[index] = 0;
            return;
        }
        facingLeft[index] = vx < 0;
        // The timer is decremented first, so a value of 0 ends walking on this call.
        if(--spriteCountdown[index] < 0)
        {
            spriteState[index] = 0;
            return;
        }
        if(vy < 24 && vy > -24)
        {
            spriteVelX2[index] = 0;
            if(charWidths[index] > 0 && vx > 0 || charWidths[index] < 0 && vx <= 0)
            {
                if(vx <= 48 && vx >= -48)
                {
                    spriteVelX2[index] = vx > 0 ? 3 : -3;
                    spriteVelY[index] = vy > 0 ? -1 : 1;
                } else
                {
                    spriteVelY[index] = vy > 0 ? -3 : 3;
                }
            } else
            {
                spriteVelY[index] = vy > 0 ? 4 : -4;
            }
            if(vy < 12 && vy > -12 && (charWidths[index] > 0 && vx > 0 || charWidths[index] < 0 && vx <= 0))
                if(randomInt(100) < 80)
                {
                    // There is an 80% chance of a random action from this type's row in
                    // actionTable. The row for type t is t - 2.
                    spriteState[index] = actionTable[spriteType[index] - 2][randomInt(actionTable[spriteType[index] - 2].length)];
                } else
                {
                    spriteState[index] = 3;
                    spriteCountdown[index] = 3;
                }
        } else
        {
            spriteVelX2[index] = charWidths[index];
            if(vy < 48 && vy > -48 || charWidths[index] > 0 && vx > 32 || charWidths[index] < 0 && vx <= 32)
            {
                spriteVelY[index] = vy > 0 ? 1 : -1;
                if(charWidths[index] > 0 && vx > 0 || charWidths[index] < 0 && vx <= 0)
                    spriteVelY[index] = -spriteVelY[index];
            } else
            {
                spriteVelY[index] = 0;
            }
        }
    }

    public void updateFalling(int index, int variant, int extra, int value)
    {
        boolean falling = spriteState[index] == 22 && spriteAccel[index] < 0;
        moveIfClear(index, spriteVelX2[index], spriteVelY[index], collisionMap2);
        // Height is negative above the ground and in 1/256 pixel units. With spriteAccel 2048 and
        // gravity 512 per call, the sprite rises 8, then 6, then 4 pixels, and so on.
        spriteZ[index] -= spriteAccel[index];
        spriteAccel[index] -= 512;
        if(falling && animFrame[index] == 111 + variant)
            if(spriteType[index] == 7 && randomInt(100) >= 50)
            {
                initSprite(index, 236);
                spriteVelX2[index] = 0;
            } else
            {
                initSprite(index, 99 + variant);
            }
        // Landing clamps height to exactly 0, so later checks of height < 0 treat the sprite as
        // grounded.
        if(spriteZ[index] >= 0)
        {
            spriteZ[index] = 0;
            spriteVelX2[index] = 0;
            spriteVelX[index] = 0;
            if(spriteType[index] == 12 && randomInt(100) >= 50)
            {
                initSprite(index, 356);
                attackType[index] = 356;
                spriteState[index] = 2;
            } else
            {
                spriteState[index] = 0;
                initSprite(index, 93 + variant);
            }
        } else
        if(spriteState[index] == 16 || falling)
        {
            state[50] = value;
            state[52] = 8;
            state[53] = impactPower[index];
            tryPunch(index);
        }
    }

    public void updateStunned(int index, int variant, int extra, int value)
    {
        spriteCountdown[index]--;
        if(spriteCountdown[index] < 0)
        {
            spriteState[index] = 0;
            spriteVelX2[index] = 0;
            initSprite(index, 93 + variant);
        } else
        {
            moveIfClear(index, spriteVelX2[index], 0, collisionMap2);
            state[50] = value;
            state[52] = 8;
            state[53] = impactPower[index];
            tryPunch(index);
        }
    }

    public void fireProjectile(int index, int dx, int dy)
    {
        // A new shot is allowed only once animState has counted back to 0. Each shot sets it to 12
        // and costs the shooter one energy.
        if(animState[index] == 0 && inRange(dx - state[81], dy, 24, 64, true))
        {
            spawnSparkAt(spriteX[index] - dy, spriteY[0] - 32 + randomInt(11) - 5);
            animState[index] = 12;
            spriteEnergy[index]--;
            if(spriteEnergy[index] <= 0)
                killSprite(index);
            else
                playStageMusic();
        }
    }

    public void wakeSprite(int index, int dx, int dy)
    {
        // The sprite must be within x -24..264 and inside the state[81] / state[82] box.
        if((animSpeed[0] != 0 || state[25] == 33) && spriteX[index] > -24 && spriteX[index] < 264 && -state[81] < dx && dx < state[81] && -state[82] < dy && dy < state[82])
        {
            // A sprite in action 2 is woken into action 9 for 5 ticks rather than killed. Sprites
            // already in action 8 or 9 are left alone.
            if(spriteState[index] == 2)
            {
                spriteState[index] = 9;
                spriteCountdown[index] = 5;
                spriteActive[index] = true;
            } else
            if(spriteState[index] != 8 && spriteState[index] != 9)
                killSprite(index);
        }
    }

    public void jumpSprite(int i)
    {
        spawnSparkAt(spriteX[i], spriteY[i] + (spriteZ[i] >> 8));
        if(spriteType[i] == 65)
            initSprite(i, 420);
        spriteCountdown[i] = 8;
        spriteState[i] = 1;
        spriteVelX2[i] = 0;
        spriteAccel[i] = 256;
        spriteDrag[i] = 0;
    }

    public void knockbackSprite(int index) {
        // The sprite is pushed away from the way it faces, with a downward jump velocity.
        spriteVelX2[index] = facingLeft[index] ? 8 : -8;
        spriteAccel[index] = -1024;
        initSprite(index, 279);
        spriteVelX[index] = 0;
        spriteState[index] = 67;
    }

    public void advanceStage() {
        // Only one stage is advanced per call, so a large jump in state[67] needs several calls to
        // catch up.
        if(state[67] > scoreThresholds[state[68]])
        {
            state[68]++;
            state[94]++;
            dirtyFlag = true;
        }
    }

    public void computeRewards() {
        // The multiplier (1 + playerStats[5]) / 2 uses integer division and is applied after the
        // product, so playerStats[5] = 0 halves a reward (1000 becomes 500), 1 keeps it, and 3 doubles
        // it.
        state[69] = stageRewards[state[43]] * (1 + playerStats[5]) / 2;
        // A full 100 energy gives 10000, which the next step doubles to 20000.
        state[72] = spriteEnergy[0] * 100;
        if(state[72] == 10000)
            state[72] = 20000;
        state[72] = state[72] * (1 + playerStats[5]) / 2;
        if(!bonusMode && (state[65] & 1) == 0)
            state[73] = 1000 * (1 + playerStats[5]) / 2;
        else
            state[73] = 5000 * (1 + playerStats[5]) / 2;
        state[71] = state[46] * 100 * (1 + playerStats[5]) / 2;
        state[70] = state[69] + state[72] + state[73] + state[71];
        // The value is truncated to a short for storage.
        itemCounts[state[43]] = (short)state[46];
    }

    public void spendGold() {
        // Gold is moved in steps of 1000 per call. The last remainder below 1000 moves at once and
        // leaves state[70] at 0.
        if(state[70] >= 1000)
        {
            state[70] -= 1000;
            addScore(1000, false);
        } else
        {
            addScore(state[70], false);
            state[70] = 0;
        }
    }

    public void initHud()
    {
        state[14] = 120;
        state[74] = 0;
        state[111] = spawnObject(255, 1, 32, 28, 120, 156, 0);
        state[112] = spawnObject(255, 1, 32, 444, 120, 156, 0);
        state[113] = spawnObject(255, 1, 32, 441, 120, 156, 0);
        startScene(43, 7);
        state[77] = 13;
        spriteIds[0] = -1;
        state[114] = 5;
        state[115] = 30;
        state[116] = 10;
        int i;
        for(i = 0; i < 5; i++)
        {
            // Offsets are read as x, y pairs around (120, 182), so angleOffsets needs at least 20
            // entries.
            hudX[i] = (short)(angleOffsets[i * 2] + 120);
            hudY[i] = (short)((angleOffsets[i * 2 + 1] + 240) - 58);
        }

        for(; i < 10; i++)
        {
            hudX[i] = (short)(angleOffsets[i * 2] + 120);
            hudY[i] = (short)((angleOffsets[i * 2 + 1] + 240) - 58);
        }

        paused2 = true;
    }

    public void restartLevel()
    {
        // Without save data only the shop state is reset, and the level counters stay as they are.
        if(!hasSaveData)
        {
            setShopState((byte)0);
            return;
        }
        battleActive2 = false;
        state[43]++;
        state[44]++;
        state[23] = 0;
        state[3] = 9;
        state[27] = 0;
        state[28] = 0;
        setMessages(labels[0], " ");
        // playerStats[4] keeps the highest level reached and is saved only when it grows.
        if(playerStats[4] < state[43])
        {
            playerStats[4] = state[43];
            saveSlots(4);
        }
        // The level reset runs only for levels 0, 1 and 3.
        if(state[43] < 4 && state[43] != 2)
            resetState(state[43], 38);
        updateStat(playerStats[6]);
    }

    public void renderScreen(Graphics g)
    {
        if(state[123] == 9)
        {
            // The clip and fill reach borderOffset * 2 above and below the 240-pixel square. For
            // example, a borderOffset of 10 covers y -20 to 260.
            g.setClip(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2 * 2);
            g.setColor(0);
            g.fillRect(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2 * 2);
            if((state[7] & 1) == 0)
                drawColoredText(g, getText(0, 1), 10, 255, 255, 0, 192, 192, 0);
            g.setColor(255);
            g.drawRect(10, 43, 220, 154);
            int yPos;
            // Entry 0 sits 20 pixels higher than the others, and the label, icon and text all move
            // with it.
            if(state[125] == 0)
                yPos = 43;
            else
                yPos = 63;
            drawLabel(g, getText(57, state[125]), yPos + 4);
            drawImage(g, imageIds[iconIds2[state[125]]], (240 - getImageWidth(imageIds[iconIds2[state[125]]])) / 2, (38 - getImageHeight(imageIds[iconIds2[state[125]]])) / 2 + (yPos + state[11] + 8));
            drawMultiLineText(g, getText(66, state[125]), yPos + state[11] + 50);
            drawColoredText(g, getText(0, 2), 207, 255, 255, 0, 192, 192, 0);
        } else
        {
            if(runFlag)
            {
                g.setColor(0);
                g.setClip(0, 0 - borderOffset * 2, 240, getHeight() + borderOffset * 2);
                g.fillRect(0, 0 - borderOffset * 2, 240, getHeight() + borderOffset * 2);
                if(state[133] != -1)
                {
                    drawImage(g, itemTable[0][113], 43, 16);
                    int textY;
                    if(state[133] == 0)
                        textY = 40;
                    else
                    if(state[133] == 1)
                        textY = 82;
                    else
                        textY = 82;
                    drawMultiLineText(g, getText(54, state[133]), textY);
                }
            }
            if(actionPending)
            {
                drawConversationBox(g, state[125], state[121], 95);
                // This marker is 8 pixels wide and centred on state[134]. It is skipped only when
                // it lies fully off screen. Otherwise it is clamped into 0..232, so a centre of 2
                // gives x -2, which becomes 0.
                int x = state[134] - 4;
                if(x + 8 >= 0 && x < 240)
                {
                    if(x < 0)
                        x = 0;
                    else
                    if(x + 8 >= 240)
                        x = 240 - 8;
                    drawImage(g, imageIds[128], x, 95);
                }
                if(state[123] == 6)
                {
                    g.setColor(0);
                    g.fillRect(66, 131, 108, 61);
                    g.setColor(0xffffff);
                    g.drawRect(66, 131, 108, 61);
                    // Rows start so the two-row menu is centred in the 57-pixel inner height. The
                    // cursor row follows state[128].
                    int menuTop = 135 + (57 - state[11] * 2) / 2;
                    int rowOffset = (state[11] - state[9]) / 2;
                    // Both lines share the left edge of the wider one's centred position. For
                    // example, widths 100 and 60 give 70 and 90, and both lines start at 70.
                    int firstX = (240 - smallFont.stringWidth(getText(0, 3))) / 2;
                    int secondX = (240 - smallFont.stringWidth(getText(0, 4))) / 2;
                    if(firstX > secondX)
                        firstX = secondX;
                    drawLeftText(g, getText(0, 3), firstX, menuTop + rowOffset);
                    drawLeftText(g, getText(0, 4), firstX, menuTop + state[11] + rowOffset);
                    drawImage(g, iconIds[0], 70, menuTop + state[128] * state[11] + (state[11] - 16) / 2);
                }
                if(flagB)
                    drawConversationBox(g, state[137], state[138], 191);
            }
        }
    }

    public void drawConversationBox(Graphics g, int portraitId, int textIndex, int bottomY)
    {
        // A negative text index means no box is drawn at all.
        if(textIndex < 0)
            return;
        String message;
        if(state[140] != -1)
        {
            String prefix = getText(82, state[140]);
            prefix = (new StringBuffer(String.valueOf(prefix))).append("\u3001%").toString();
            message = (new StringBuffer(String.valueOf(prefix))).append(getText(0, textIndex)).toString();
        } else
        {
            message = getText(0, textIndex);
        }
        String textLines[] = splitByPercent(message);
        int lineCount = textLines.length;
        // The box height is the line count times state[11], plus 10. For example, 3 lines at a
        // height of 12 give 46. The box is drawn upward from bottomY.
        int boxHeight = state[11] * lineCount + 4;
        boxHeight += 6;
        // textOffset is clamped so text never starts above the box top.
        int textOffset = 2 + (state[11] - state[9]);
        if(textOffset < 0)
            textOffset = 0;
        g.setColor(0);
        // A nonzero portraitId picks a 1-based portrait, imageIds[64 + portraitId - 1], framed in a
        // 0x1f-wide cell at the left. With portraitId of 0 there is no portrait, and the box starts
        // at x 32.
        if(portraitId != 0)
        {
            // A single line with a portrait is padded to a two-line box, with the text pushed down
            // half a line. boxHeight is recomputed here without the extra 6.
            if(lineCount == 1)
            {
                textOffset += state[11] / 2;
                lineCount = 2;
                boxHeight = state[11] * lineCount + 4;
            }
            g.fillRect(0, bottomY - boxHeight, 239, boxHeight);
            g.setColor(0xffffff);
            g.drawRect(0, bottomY - boxHeight, 239, boxHeight);
            g.drawRect(0, bottomY - boxHeight, 0x1f, boxHeight);
            drawImage(g, imageIds[64 + portraitId - 1], 0, bottomY - state[11] * lineCount + (state[11] * lineCount - 32) / 2);
        } else
        {
            g.fillRect(32, bottomY - boxHeight, 207, boxHeight);
            g.setColor(0xffffff);
            g.drawRect(32, bottomY - boxHeight, 207, boxHeight);
        }
        for(int lineIndex = 0; lineIndex < textLines.length; lineIndex++)
        {
            // The first line is split around an inline icon: its first two characters, the icon
            // chosen by state[127] (1-based from imageIds[122]), then characters 6 to 8. The first
            // line must therefore hold at least 9 characters. Since lineIndex is 0 here,
            // lineIndex * 9 adds nothing.
            if(lineIndex == 0 && state[127] != 0)
            {
                drawLeftText(g, textLines[lineIndex].substring(lineIndex * 9, lineIndex * 9 + 2), 34, (bottomY - boxHeight) + state[11] * lineIndex + textOffset);
                drawImage(g, imageIds[122 + state[127] - 1], 34 + g.getFont().stringWidth("\u654c\u5c06") + 6, ((bottomY - boxHeight) + state[11] * lineIndex + textOffset + state[9]) - getImageHeight(imageIds[122 + state[127] - 1]) - 1);
                drawLeftText(g, textLines[lineIndex].substring(lineIndex * 9 + 6, lineIndex * 9 + 6 + 3), 34 + g.getFont().stringWidth("\u654c\u5c06") + 6 + getImageWidth(imageIds[122 + state[127] - 1]) + 6, (bottomY - boxHeight) + state[11] * lineIndex + textOffset);
            } else
            {
                drawLeftText(g, textLines[lineIndex], 34, (bottomY - boxHeight) + state[11] * lineIndex + textOffset);
            }
            if(lineIndex == 0 && cursorMode == 1 && textIndex == 16)
                drawCursorDot(g, 34 + state[10] * 4 - 4, ((bottomY - boxHeight) + state[11] * lineIndex + textOffset) + 2);
        }

    }

    public void drawScreenMode(Graphics g)
    {
        try
        {
            g.setColor(0);
            // The clip and fill cover the whole device screen, assuming the 240x240 area is
            // centred. For example, a 240x320 screen gives a y of -40 and a height of 360.
            g.setClip(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2, getWidth(), getHeight() + (getHeight() - 240) / 2);
            g.fillRect(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2, getWidth(), getHeight() + (getHeight() - 240) / 2);
            if(countdown == 4 || countdown == 6 || countdown == 9)
            {
                int firstX = (240 - smallFont.stringWidth(getText(169, 0))) / 2;
                int secondX = (240 - smallFont.stringWidth(getText(169, 1))) / 2;
                if(firstX > secondX)
                    firstX = secondX;
                drawLeftText(g, getText(169, 0), firstX, 160 + state[11] * 0);
                drawLeftText(g, getText(169, 1), firstX, 160 + state[11] * 1);
                // The cursor sits 20 pixels left of the shared text edge, on the row picked by
                // state[61].
                drawImage(g, 203, firstX - 20, (160 + state[61] * state[11]) - 2);
            }
            if(countdown == 12 || countdown == 11)
                drawLabel(g, getText(254, 16), 200);
            switch(countdown)
            {
            case 2: // '\002'
                String loadingText = "启动中";
                g.setColor(0xffffff);
                drawAlignedText(g, loadingText, 0, 102, 2);
                break;

            case 4: // '\004'
                drawLabel(g, getText(254, 0), 40 + g.getFont().getHeight() * 0);
                drawLabel(g, getText(254, 1), 40 + g.getFont().getHeight() * 1);
                drawLabel(g, getText(254, 2), 40 + g.getFont().getHeight() * 2);
                break;

            case 11: // '\013'
            case 12: // '\f'
                if(countdown == 12)
                {
                    drawLabel(g, getText(254, 3), 40);
                    drawLabel(g, getText(254, 4), 62);
                    drawLabel(g, getText(254, 5), 84);
                } else
                if(countdown == 11)
                {
                    drawLabel(g, "\u30CD\u30C3\u30C8\u30EF\u30FC\u30AF\u63A5\u7D9A", 40);
                    drawLabel(g, "\u3057\u3066\u3044\u308B\u304B\u3001\u3000\u3000", 62);
                    drawLabel(g, "\u304A\u78BA\u304B\u3081\u4E0B\u3055\u3044\u3000", 84);
                    drawLabel(g, getText(254, 5), 106);
                }
                break;

            case 999: // '\u03E7'
                drawSplash(g);
                break;
            }
        }
        catch(Exception exception) { }
    }    

    public void handleInput()
    {
        try
        {
            boolean confirmPressed = isKeyHeld(1 << keyCodes[0]);
            // up/down toggles the selection of the two-item menu
            if((countdown == 4 || countdown == 6 || countdown == 9) && (isKeyHeld(1 << keyCodes[1]) || isKeyHeld(1 << keyCodes[2])))
            {
                state[61]++;
                if(state[61] > 1)
                    state[61] = 0;
            }
            switch(countdown)
            {
            case 4: // '\004'
                if(confirmPressed)
                {
                    // Row 0 quits the MIDlet. Row 1 returns to state 0 with the default soft-key
                    // labels.
                    if(state[61] == 0)
                        engine.notifyDestroyed();
                    else
                    {
                        countdown = 0;
                        state[48] = 0;
                        setMessages("\u786E\u5B9A", "\u9000\u51FA");
                    }
                }
                break;

            case 11: // '\013'
            case 12: // '\f'
                if(confirmPressed)
                    engine.exit();
                break;

            case 999: // '\u03E7'
                if(isKeyHeld(keyCodes[17]))
                    startLoadThread();
                else
                if(isKeyHeld(keyCodes[18]))
                    engine.exit();
                break;

            // Start-up runs in two passes, state 1 and then state 2. Each pass pauses after
            // garbage collection before loading, so memory is freed first.
            case 1: // '\001'
                try
                {
                    System.gc();
                    Thread.sleep(500L);
                }
                catch(Exception exception) { }
                initResources();
                countdown = 2;
                break;

            case 2: // '\002'
                try
                {
                    System.gc();
                    Thread.sleep(500L);
                }
                catch(Exception exception1) { }
                RecordStore recordstore = RecordStore.openRecordStore("tenchi", true);
                // Only an empty store is seeded, with the 17 default stats. Existing saves are
                // left untouched.
                if(recordstore.getNumRecords() == 0)
                {
                    for(int k = 0; k < 17; k++)
                        addRecordValue(recordstore, playerStats[k]);

                }
                recordstore.closeRecordStore();
                resetTables();
                loadSlots();
                countdown = 0;
                break;
            }
        }
        catch(Exception exception2)
        {
            countdown = 12;
        }
    }

    /**
     * Paints one frame for the screen in state[3] inside a centred 240x240 area. HUD parts are
     * cached and repainted only when their values change.
     */
    public void paintScreen(Graphics g) {
  		try {
  			int i = 0;
  			int alignTop = 0;

  			if (state[3] >= 95 && state[3] != 97) {
  				g.setColor(0);
  				// The origin sits at the corner of a centred 240x240 area, so the fill starts at
  				// negative coordinates to cover the whole canvas. A 320-wide canvas starts at x =
  				// -40.
  				g.fillRect(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2,
  						getWidth(), getHeight() + (getHeight() - 240) / 2);
  				g.setColor(0xffffff);
  			} else if (state[3] >= 60 && state[3] <= 61) {
  				g.setColor(0);
  				g.fillRect(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2
  						* 2);
  			}

  			// This mode draws only the menu and returns, so the overlays at the end are skipped.
  			if (state[4] == 2) {
  				paintMenu(g);
  				return;
  			}

  			// This screen also returns before the main switch and the overlays.
  			if (state[4] == 4) {
  				clipToScreen();
  				g.setColor(255);
  				g.drawLine(0, 2, 240, 2);
  				g.drawLine(0, 21, 240, 21);
  				g.setFont(largeFont);
  				titleMode = true;
  				String text = getText(169, 49);
  				i = 19;

  				// The title is offset by half of what state[13] leaves of the 19-pixel band
  				// between the lines at y = 2 and y = 21.
  				drawLabel(g, text, 2 + (i - state[13]) / 2);

  				g.setFont(smallFont);
  				titleMode = false;
  				i = state[3];

  				drawImage(g, iconIds[1], 32, 36);
  				drawImage(g, iconIds[0], 192, 36);

  				text = new StringBuffer(String.valueOf("操作模式"))
  						.append(getText(69, playerStats[8] + 1)).toString();
  				drawOutlinedLabel(g, text, 36);
  				paintSettings(g, 66);
  				return;
  			}

  			switch (state[3]) {
  			case 2:
  			case 35:
  				g.setColor(0);
  				g.setClip(-(getWidth() - 240) / 2,
  						-(getHeight() - 240) / 2, getWidth(), getHeight()
  								+ (getHeight() - 240) / 2);
  				g.fillRect(-(getWidth() - 240) / 2,
  						-(getHeight() - 240) / 2, getWidth(), getHeight()
  								+ (getHeight() - 240) / 2);
  				g.setColor(0xffffff);
  				if (state[3] == 2) {
  					drawAlignedText(g, "启动中", 0, 102, 2);
  				} else if (state[3] == 35) {
  					drawAlignedText(g, "载入人物数据", 0, 102, 2);
  				}

  				g.setColor(0xffffff);
  				g.drawRect(19, 141, 201, 11);

  				if (state[56] > 0) {
  					g.setColor(1965953);
  					// The +1 keeps state[57] = 0 from dividing by zero. With state[56] = 5 and
  					// state[57] = 9, the bar is 5*200/10 = 100 pixels; it reaches the full 200
  					// only when state[56] is state[57] + 1.
  					g.fillRect(20, 142, state[56] * 200 / (state[57] + 1), 10);
  				}
  				break;
  			case 10:
  			case 25:
  				clipToScreen();
  				if (state[59] == 7) {
  					break;
  				}

  				g.setColor(0xffffff);
  				g.drawRect(19, 141, 201, 11);

  				if (state[56] > 0) {
  					g.setColor(1965953);
  					g.fillRect(20, 142, state[56] * 200 / (state[57] + 1), 10);
  				}

  				if (state[59] == 6) {
  					g.setColor(0xffffff);
  					drawAlignedText(g, "载入地图数据", 0, 102, 2);
  				} else {
  					int labelY = 42;
  					g.setColor(0xffffff);
  					String text = getText(169, 5);
  					text = new StringBuffer(String.valueOf(text)).append(getText(69, state[43] + 1)).toString();
  					drawLabel(g, text, labelY + 30);

  					if (state[43] != 5) {
  						text = getText(60, state[43]);
  						i = 42;
  						drawLabel(g, text, i + 60);

  						if (cursorMode == 1 && state[43] == 1) {
  							i = 120
  									+ state[10] * 3 / 2
  									- 4;
  							alignTop = i + 60 + 2;
  							drawCursorDot(g, i, alignTop);
  						}
  					}
  				}
  				break;
  			case 9:
  				clipToScreen();
  				break;
  			case 12:
  			case 13:
  			case 14:
  			case 15:
  			case 16:
  			case 17:
  			case 21:
  			case 22:
  			case 23:
  			case 24:
  			case 28:
  			case 32:
  			case 38:
  			case 39:
  			case 40:
  			case 41:
  			case 44:
  				// Subtracting the current translation first makes this an absolute move: the
  				// 240x240 area is centred on the canvas. On a 320x240 canvas the origin ends at
  				// (40, 0).
  				g.translate(-g.getTranslateX() + (getWidth() - 240) / 2, -g
  						.getTranslateY()
  						+ (getHeight() - 240) / 2);
  				// This flag collects whether anything drawn this frame reached above y = 42, into
  				// the HUD strip.
  				clipped = false;

  				if (state[123] != 9 && !dialogDone) {
  					// This is a one-shot full clear. dirtyFlag and the -1 markers below make every
  					// HUD part repaint afterwards.
  					if (active2) {
  						active2 = false;
  						dirtyFlag = true;
  						g.setColor(0);
  						g.setClip(0, 0 - borderOffset * 2
  								- 20, 240, getHeight()
  								+ borderOffset * 2 + 20);
  						g.fillRect(0, 0 - borderOffset
  								* 2 - 20, 240, getHeight() + borderOffset
  								* 2 + 20);
  						// The value -1 never equals a live cached value, so every HUD part that
  						// compares against state[29], state[35] to state[38] or state[66] redraws
  						// on the following pass.
  						state[66] = -1;
  						state[29] = -1;
  						state[35] = -1;
  						state[36] = -1;
  						state[37] = -1;
  						state[38] = -1;
  						battleTick = 0;

  						if (busy2) {
  							busy2 = false;
  							i = state[43]
  									+ 0;
  							playSound(i);
  							setMessages("暂停", labels[1]);
  						}
  					}

  					// The tile layer is drawn only when the loaded tiles belong to the level in
  					// state[77].
  					if (currentLevel == state[77]
  							&& currentTiles != null) {
  						if (battleActive2) {
  							drawObjectLayer(g,
  									currentTiles, 42);
  						} else {
  							g.setClip(0, 42, 240,
  									198);

  							int drawPos = 0;
  							try {
  								// pendingDraws holds triples of image index, x and y, and
  								// state[74] counts shorts, not triples. An entry that throws stops
  								// the rest of this layer but not the frame.
  								for (; drawPos < state[74]; drawPos += 3) {
  									clipped |= pendingDraws[drawPos + 2] < 42;
  									drawImage(g, imageIds[pendingDraws[drawPos]], pendingDraws[drawPos + 1]
  											, pendingDraws[drawPos + 2]);
  								}
  							} catch (Exception e) {
  								// a bad entry only ends this tile layer
  							}
  						}
  					}

  				 	// World drawing is kept below the 42-pixel HUD strip.
  				 	g.setClip(0, 42, 240, 198);

  					int bound;

  					// Screen 38 with state[85] at 2 or less draws no actors.
  					if (state[3] == 38 && state[85] <= 2) {
  						bound = 0;
  					} else {
  						bound = state[85];
  					}

  					// Shadows for actor types 1 to 15 are drawn in a pass of their own, so that no
  					// shadow covers an actor drawn earlier.
  					for (int orderIndex = 0; orderIndex < bound; orderIndex++) {
  						int idx = actorOrder[orderIndex];
  						if (idx != -1 && spriteType[idx] != 0
  								&& spriteType[idx] < 16
  								&& spriteActive2[idx]) {
  							clipped |= spriteY[idx]
  									- 8 < 42;

  							drawImage(g, imageIds[142], spriteX[idx]
  									- 24, spriteY[idx]
  									- 8);
  						}
  					}

  					for (int orderIndex = 0; orderIndex < bound; orderIndex++) {
  						int slot = actorOrder[orderIndex];
  						if (spriteActive[slot]
  								&& !collided[slot]
  								&& spriteIds[slot] != -1) {
  							// An animFrame of 8192 or more marks a static image: the low 13 bits
  							// of spriteIds pick it from imageIds. spriteZ adds in 1/256-pixel
  							// steps, so a spriteZ of 768 draws the actor 3 pixels lower.
  							if (animFrame[slot] < 8192) {
  								drawObject(g, spriteIds[slot], spriteX[slot]
  										+ offsetX[slot],
  										spriteY[slot]
  												+ offsetY[slot]
  												+ (spriteZ[slot] >> 8),
  										facingLeft[slot], spriteVelX[slot], frameIndexes[slot]
  												);

  							} else {
  								i = spriteY[slot]
  										+ offsetY[slot]
  										+ (spriteZ[slot] >> 8);

  								clipped |= i < 42;
  								drawImage(g,
  										imageIds[spriteIds[slot] & 0x1fff],spriteX[slot]
  												+ offsetX[slot], i);
  								}
  						}
  					}

  					if (battleActive2) {
  						for (int drawPos = 0; drawPos < state[74]; drawPos += 3) {
  							// In battle, entries with an index from 512 to 1023 are drawn again
  							// over the actors. The low 9 bits pick the image, so 600 draws
  							// imageIds[88].
  							if (pendingDraws[drawPos] >= 512 && pendingDraws[drawPos] < 1024 ) {
  								clipped |= pendingDraws[drawPos + 2] < 42;
  								drawImage(g,imageIds[pendingDraws[drawPos] & 0x1ff], pendingDraws[drawPos + 1],
  										pendingDraws[drawPos + 2]);

  							}
  						}

  						// In battle, four markers are drawn at effectX/posY. The first two use image
  						// 143 and the last two use 144.
  						if (state[102] != 0) {
  							drawImage(g,imageIds[143], effectX[0],
  									posY[0]);
  							drawImage(g,imageIds[143], effectX[1],
  									posY[1]);
  							drawImage(g,imageIds[144], effectX[2],
  									posY[2]);
  							drawImage(g,imageIds[144], effectX[3],
  									posY[3]);
  						}
  					}

  					// The clip is widened upward again so the HUD strip above y = 42 can be
  					// painted.
  					g.setClip(0, -40, 240, 240 + borderOffset
  							* 2 + 20);
  				}

  				if (state[3] != 38) {
  					graphics.setFont(largeFont);
  					titleMode = true;
  					// When battleTick is 0, the whole top strip is repainted. The later HUD parts
  					// are then forced to redraw too.
  					if (battleTick == 0) {
  						battleTick = 1;
  						g.setColor(0);
  						g.fillRect(0, -40, 240, 82);
  						drawImage(g, imageIds[69 + playerStats[6]], 0, 1 - borderOffset
  								* 2);
  						drawImage(g,imageIds[75], 36, 1
  								- borderOffset * 2);
  						String name = getText(82,
  								playerStats[6]);
  						drawLeftText(g, name, 36, 14 - borderOffset * 2);
  						dirtyFlag = true;
  						state[29] = -1;
  						state[66] = -1;
  					}

  					if (dirtyFlag) {
  						dirtyFlag = false;

  						drawImage(g,imageIds[86], 210, 1 - borderOffset
  								* 2);
  						drawImage(g,imageIds[76 + state[94]],228, 1 - borderOffset
  								* 2);
  						clipped = true;
  					}

  					// The score area is repainted only when state[67] changes. state[66] holds the
  					// last value drawn.
  					if (state[66] != state[67]) {
  						state[66] = state[67];
  						g.setColor(0);
  						g.fillRect(108, 1 - borderOffset * 2, 84, 12);
  						drawNumber(g, 108, 1 - borderOffset * 2, 12, state[67], 1000000,76);
  						clipped = true;
  					}

  					if (state[29] != spriteEnergy[0]) {
  						state[29] = spriteEnergy[0];

  						String text = "名字";
  						i = largeFont.stringWidth(text) + 4;
  						drawImage(g,imageIds[87], 36 + i, 15 - borderOffset
  								* 2);
  						if (spriteEnergy[0] > 0) {
  							// The hundreds of the energy value pick a colour pair from colorTable.
  							// At 250, colorIndex is 2: the full bar is colorTable[2] and 50*102/100 =
  							// 51 pixels of colorTable[3] go on top. colorTable needs at least
  							// colorIndex + 2 entries.
  							int colorIndex = state[29] / 100;

  							g.setColor(colorTable[colorIndex]);
  							g.fillRect(36 + i + 2, 17 - borderOffset
  									* 2, 102, 8);
  							if (state[29] > 0) {
  								g.setColor(colorTable[colorIndex + 1]);
  								g.fillRect(36 + i + 2, 17
  										- borderOffset * 2,
  										state[29] % 100 * 102 / 100, 8);
  							}
  						}

  						clipped = true;
  					}

  					if (state[84] > 0) {
  						if (state[33] < 64) {

  							// The enemy bar is cleared and redrawn only when one of state[30] to
  							// state[33] differs from its copy in state[35] to state[38]. Drawing
  							// it on every frame would flicker.
  							if (state[30] >= 0 && state[31] >= 0 && (state[30] != state[35] || state[31] != state[36] || state[33] != state[37] || state[32] != state[38])) {
  								g.setColor(0);
  								g.fillRect(32, 26 - borderOffset, 208, 16 + borderOffset);
  								g.fillRect(224, 24 - borderOffset, 16, 16);

  								state[35] = state[30];
  								state[36] = state[31];
  								state[37] = state[33];
  								state[38] = state[32];
  								g.setColor(0xffffff);

  								// Up to 100, the frame and fill grow with the value, one pixel per
  								// point. Above that, the frame stays 100 wide and uses the same
  								// layered colour scheme as the player's bar.
  								if (state[31] <= 100) {
  									int barWidth = state[31];
  									g.drawLine(119, 29 - borderOffset, 120 + barWidth, 29 - borderOffset);
  									g.drawLine(119, 39 - borderOffset, 120 + barWidth, 39 - borderOffset);
  									g.drawLine(118, 30 - borderOffset, 118, 38 - borderOffset);
  									g.drawLine(121 + barWidth, 30 - borderOffset, 121 + barWidth, 38 - borderOffset);
  									g.setColor(16711680);
  									i = state[31];

  									g.fillRect(120, 31 - borderOffset, i, 7);

  									if (state[30] > 0) {
  										g.setColor(16776960);
  										i = state[30];

  										g.fillRect(120, 31 - borderOffset, i, 7);
  									}
  								} else {
  									int colorIndex;

  									g.drawLine(119, 29 - borderOffset, 220, 29 - borderOffset);
  									g.drawLine(119, 29 - borderOffset + 10, 220, 29 - borderOffset + 10);
  									g.drawLine(118, 30 - borderOffset, 118, 30 - borderOffset + 10 - 2);
  									g.drawLine(221, 30 - borderOffset, 221, 30 - borderOffset + 10 - 2);

  									colorIndex = state[30] / 100;
  									g.setColor(colorTable[colorIndex]);
  									g.fillRect(120, 31 - borderOffset, 100, 7);

  									if (state[30] > 0) {
  										g.setColor(colorTable[colorIndex + 1]);
  										g.fillRect(120, 31 - borderOffset, state[30] % 100, 7);
  									}
  								}

  								if (state[33] >= 0) {
  									String text;

  									// Values of 31 and above come from table 191, shifted down by
  									// 31. Lower values come from table 302.
  									if (state[33] >= 31) {
  										text = getText(191, state[33] - 31);
  									} else {
  										text = getText(302, state[33]);
  									}

  									int textWidth = largeFont.stringWidth(text) + 4;

  									// Value 32 shows the bonusLevel image in place of text.
  									if (state[33] == 32) {
  										drawImage(g, bonusLevel, 118 - 39, 27 - borderOffset);
  									} else {
  										drawLeftText(g, text, 118
  																		- textWidth,
  												27
  														- borderOffset);
  									}

  									clipped = true;
  								}

  								if (state[32] >= 0) {
  									int imgIndex = 129 + state[32];

  									drawImage(g, imageIds[imgIndex],224, 24
  																	- borderOffset);

  									clipped = true;
  								}
  							}
  						} else if (state[33] != state[37]) {
  							g.setColor(0);
  							g.fillRect(32, 26 - borderOffset, 208, 16 + borderOffset);
  							g.fillRect(224, 24 - borderOffset, 16, 16);

  							state[37] = state[33];

  							if (state[33] >= 0) {
  								drawLeftText(
  										g,
  										getText(280,
  												state[33] & 0x3f), 65,
  										27 - borderOffset);
  							}

  							clipped = true;
  						}

  					} else if (state[37] == -1) {
  						state[37] = -2;
  						g.setColor(0);
  						g.fillRect(32, 26 - borderOffset, 208, 16 + borderOffset);
  						g.fillRect(224, 24 - borderOffset, 16, 16);

  						clipped = true;
  						battleTick = 0;
  					}

  					graphics.setFont(smallFont);
  					titleMode = false;

  					if (state[3] == 24) {

  						drawImage(g, iconIds[6], 32, 92);
  						drawImage(g,imageIds[92], 51, 128);
  						drawImage(g,imageIds[89], 38, 164);
  						drawImage(g,imageIds[90], 76, 198);

  						drawNumber(g, 72, 56, 16, state[70],100000,94);
  						drawNumber(g, 116, 92, 16, state[69],100000,94);
  						drawNumber(g, 132, 128, 16, state[71],10000,94);
  						drawNumber(g, 132, 164, 16, state[72],10000,94);
  						drawNumber(g, 148, 198, 16, state[73],1000,94);

  					} else if (state[3] == 41) {

  						g.setClip(0, 40, 240, 200);
  						drawImage(g, iconIds[6], 92, 44);
  						for (int row = 0; row < 6; row++) {
  							drawImage(g,imageIds[row+74+48],1, 72 + row * 24 + (16 - state[11]) + 1);

  							String text;
  							text = "";
  							// A space is added after single-digit counts so the text lines up with
  							// two-digit ones.
  							if (itemCounts[row] < 10) {
  								text = new StringBuffer(String.valueOf(itemCounts[row])).toString();
  								text = new StringBuffer(String.valueOf(text)).append(" ").toString();
  							} else {
  								text = new StringBuffer(String.valueOf(itemCounts[row])).toString();
  							}

  							text = new StringBuffer(String.valueOf(text)).append(getText( 169, 3)).toString();
  							// The cost is scaled by (1 + playerStats[5]) / 2 in integer maths. A
  							// base cost of 30 gives 15, 30, 45 or 60 for stats 0 to 3.
  							text = new StringBuffer(String.valueOf(text)).append(itemCosts2[row] * (1 + playerStats[5]) / 2).toString();

  							if (row < 4) {
  								drawLeftText(g, text, 62, 72 + row * 24 + (16 - state[11]) + 1);
  							} else {
  								drawLeftText(g, text, 42, 72 + row * 24 + (16 - state[11]) + 1);
  							}
  							drawLeftText(g, getText(169, 4),132, 72 + row * 24 + (16 - state[11]) + 1);
  							int numberX =142;
  							int numberY =70 + row * 24 + (16 - state[11]) + 1;
  							// The product is formed before the division, so odd totals round down
  							// only once.
  							drawNumber(g, numberX, numberY, 16, itemCounts[row] * itemCosts2[row] * (1 + playerStats[5]) / 2,100000,94);
  						}

  						drawImage(g, iconIds[5], 30, 222 + (16 - state[11]) + 1);
  						drawNumber(g, 126, 222	+ (16 - state[11]) + 1, 16, state[70],1000000,94);

  					} else if (state[3] != 17 && state[3] != 32) {
  						if (state[60] != 0 || state[46] <= 30) {
  							if (state[46] <= 30 && state[43] != 5) {
  								if (state[46] != 0) {
  									drawImage(g, iconIds[4], 64,44);
  								}
  							} else {
  								drawImage(g, imageIds[92], 91, 44);
  							}

  							int minutes;
  							int digitX;

  							if (!aiEnabled && state[43] != 5) {

  								// Minutes use a single digit image, so the value must stay below
  								// 600 seconds. With no minutes shown, it must stay below 100.
  								minutes = state[46] / 60;

  								drawImage(g, imageIds[94
  										+ minutes], 96, 60);
  								drawImage(g,imageIds[93], 106, 60);
  								digitX = 116;
  							} else {
  								// Without minutes, the seconds move left to take their place.
  								minutes = 0;
  								digitX = 104;
  							}

  							int seconds = state[46] - minutes * 60;

  							drawImage(g,imageIds[94 + seconds / 10], digitX, 60);
  							drawImage(g,imageIds[94 + seconds % 10], digitX + 16, 60);
  						}

  						if (battleActive && (state[7] & 8) == 0
  								&& state[46] != 0) {

  							// The arrow goes on the right unless state[77] is 2. Then it sits on
  							// the left and is drawn with drawImageRegion.
  							if (state[77] != 2) {
  								drawImage(g,imageIds[88], 184, 100);
  								drawImage(g, iconIds[0], 220, 100);
  							} else {
  								drawImage(g,imageIds[88], 16, 100);
  								drawImageRegion(g, iconIds[0],0, 100, 2);
  							}
  						}
  					}

  					if (state[3] == 32) {

  						g.setColor(0);
  						g.fillRect(0, 0 - borderOffset * 2, 240, 42
  								+ borderOffset * 2);

  						for (int slot = 0; slot < 5; slot++) {
  							drawImage(g,imageIds[69 + slot], 16 + 44 * slot, 5);
  						}
  						if ((state[7] & 1) == 0) {
  							drawImage(g, iconIds[0], 4 + 44 * state[61], 13);
  						}

  						drawImage(g, iconIds[2], 62, 96);

  						if (comboCounter == 0) {
  							g.setColor(0);
  							g.fillRect(66, 161, 108, 58);
  							g.setColor(0xffffff);
  							g.drawRect(66, 161, 108, 58);

  							String text;

  							if (playerStats[5] == 2) {
  								g.setColor(0);
  								g.fillRect(22, 64, 196, 28);
  								g.setColor(0xffffff);
  								g.drawRect(22, 64, 196, 28);

  								text = getText(254, 15);
  								text = new StringBuffer(String.valueOf(text)).append(getText(69, state[95] + 1)).toString();
  								drawLabel(g, text, 68 + (24 - state[9]) / 2);
  							}

  							// The two rows are centred vertically in the 50-pixel box. state[88]
  							// picks the row the cursor sits on.
  							int top = 165
  									+ (50 - state[11] * 2) / 2;
  							int offset = (state[11] - state[9]) / 2;

  							int firstX = (240 - smallFont.stringWidth(getText(169, 0))) / 2;
  							int secondX = (240 - smallFont.stringWidth(getText(169, 1))) / 2;
  							// Both lines start at the smaller of the two centred x values, so
  							// their left edges line up.
  							if (firstX > secondX) {
  								firstX = secondX;
  							}

  							drawLeftText(g, getText(169, 0), firstX, top + offset);
  							drawLeftText(g, getText(169, 1), firstX, top + state[11] + offset);
  							drawImage(g, iconIds[0], 70, top + state[88] * state[11] + (state[11] - 16) / 2);
  						} else if (comboCounter == 1) {
  							int textWidth = smallFont.stringWidth(getText(169, 29));
  							int padding=state[10];
  							i = textWidth + padding;

  							g.setColor(0);
  							g.fillRect((240 - i) / 2, 165, i, 50);
  							g.setColor(0xffffff);
  							g.drawRect((240 - i) / 2, 165, i, 50);
  							drawLabel(g, getText(169, 29), 165 + (50 - state[9]) / 2);
  						
  						}
  	
  					} else if (state[3] == 17) {

  						g.setColor(0);
  						g.fillRect(0, 0 - borderOffset * 2, 240, 42
  								+ borderOffset * 2);

  						drawImage(g, iconIds[3], 52, 84);
  					}
  				} else {

  					g.setColor(0);
  					g.fillRect(0, 0 - borderOffset * 2, 240, 42
  							+ borderOffset * 2);

  					renderScreen(g);
  				}

  				if (state[3] == 13) {
  					drawTutorialHint(g);
  				}
  				break;
  			case 26: {
  				g.setColor(0);
  				g.setClip(0, 0 - borderOffset * 2, 240, getHeight() + borderOffset * 2);
  				g.fillRect(0, 0 - borderOffset * 2, 240, getHeight() + borderOffset * 2);

  				drawLabel(g, getText(169, 10), 4);
  				for (int slot = 0; slot < 5; slot++) {
  					drawImage(g, imageIds[69 + slot], 16 + 44 * slot, 30);
  				}
  				drawImage(g, iconIds[0], 4 + 44 * state[61], 38);

  				String text = getText(169, 12);
  				text = new StringBuffer(String.valueOf(text)).append(getText(82, state[61])).toString();
  				drawLabel(g, new StringBuffer(String.valueOf(text)).append(getText(169, 13)).toString(), 98 - state[11]);
  				drawMultiLineText(g, getText(87, state[61]), 98);
  				break;
  			}
  			case 27: {
  				g.setColor(0);
  				g.fillRect(0, 0 - borderOffset * 2, 240, 240 + borderOffset
  						* 2 * 2);

  				int labelY = 50 + 30;

  				drawLabel(g, getText(169, 6), labelY);
  				drawImage(g, iconIds[1], 13, labelY + 30
  						+ (32 + state[9] + comboTimer - 16) / 2);
  				drawImage(g, iconIds[0], 211, labelY + 30
  						+ (32 + state[9] + comboTimer - 16) / 2);

  				labelY = 80;
  				g.setColor(0xffffff);
  				String text = getText(169, 5);

  				text = new StringBuffer(String.valueOf(text)).append(
  						getText(69, state[43] + 1)).toString();
  				drawLabel(g, text, labelY + 30);

  				drawLabel(g, getText(60, state[43]), labelY + 60);

  				if (cursorMode == 1 && state[43] == 1) {
  					i = 120
  							+ state[10] * 3 / 2 - 4;
  					alignTop = labelY + 60 + 2;

  					drawCursorDot(g, i, alignTop);
  				}
  				break;
  			}
  			case 45:
  				g.setColor(0);
  				g.setClip(-(getWidth() - 240) / 2,
  						-(getHeight() - 240) / 2, getWidth(), getHeight()
  								+ (getHeight() - 240) / 2);
  				g.fillRect(-(getWidth() - 240) / 2,
  						-(getHeight() - 240) / 2, getWidth(), getHeight()
  								+ (getHeight() - 240) / 2);

  				drawImage(g, iconIds[3], 52, 84);
  				break;
  			case 31:
  			case 33:
  			case 37:
  				g.setColor(0);
  				g.setClip(0, 0, 240, getHeight());
  				g.fillRect(0, 0 - borderOffset * 2, 240, getHeight());

  				g.setColor(255);
  				g.drawLine(0, 2, 240, 2);
  				g.drawLine(0, 21, 240, 21);

  				g.setFont(largeFont);
  				titleMode = true;
  				drawLabel(g, getText(169, 15), 2 + (19 - state[13]) / 2);

  				g.setFont(smallFont);
  				titleMode = false;
  				for (int row = 0; row < 5; row++) {
  					drawImage(g, imageIds[69 + row], 14, 20 + 44 * row + 6);

  					String text = getText(82, row);
  					text = new StringBuffer(String.valueOf(text)).append("：").toString();
  					drawLeftText(g, text, 54, 20 + 44 * row + (44 - state[9]) / 2);

  					text = "";
  					int scoreValue = playerStats[10 + row];
  					// pad the score to right-align it
  					for (int exponent = 6; exponent >= 1; exponent--) {
  						// This builds 10 to the power exponent and adds one space for each power
  						// above the score. 345 gets four spaces, making seven characters; 0 gets six.
  						int limit = 1;
  						for (int k = 0; k < exponent; k++) {
  							limit *= 10;
  						}

  						if (scoreValue >= limit) {
  							break;
  						}

  						text = new StringBuffer(String.valueOf(text)).append(" ").toString();
  					}

  					text = new StringBuffer(String.valueOf(text)).append(scoreValue).toString();
  					drawLeftText(g, text, 124, 20 + 44 * row + (44 - state[9]) / 2);
  				}
  				break;
  			case 29:
  				clipToScreen();
  				g.setColor(255);
  				g.drawLine(0, 2, 240, 2);
  				g.drawLine(0, 21, 240, 21);

  				drawOptionsMenu(g, false);
  				break;
  			case 43:

  				g.setColor(0);
  				g.fillRect(0, 80, 240, 160);

  				if (state[114] == 5) {
  					break;
  				}
  				for (int n = 0; n < state[74]; n += 3) {
  					drawImage(g, imageIds[pendingDraws[n]], pendingDraws[n + 1],pendingDraws[n + 2] + 116);

  				}
  				g.setColor(0);
  				g.fillRect(0, 0, 240, 80);

  				drawObject(g, spriteIds[state[112]],spriteX[state[112]] + offsetX[state[112]], spriteY[state[112]] + offsetY[state[112]] + (spriteZ[state[112]] >> 8), facingLeft[state[112]], spriteVelX[state[112]],frameIndexes[state[112]]);

  				drawObject(g, spriteIds[state[111]],spriteX[state[111]] + offsetX[state[111]], spriteY[state[111]] + offsetY[state[111]] + (spriteZ[state[111]] >> 8), facingLeft[state[111]], spriteVelX[state[111]],frameIndexes[state[111]]);

  				if (spriteActive[state[113]]) {
  					drawObject(g, spriteIds[state[113]], spriteX[state[113]] + offsetX[state[113]], spriteY[state[113]] + offsetY[state[113]] + (spriteZ[state[113]] >> 8), facingLeft[state[113]], spriteVelX[state[113]], frameIndexes[state[113]]);
  				}

  				// The strip is built from image 338, repeated every 14 pixels across the 240-pixel
  				// width.
  				for (int n = 0; n < 240; n += 14) {
  					drawImage(g, imageIds[338], n, 156);
  				}

  				drawImage(g, imageIds[337], 72, 164);
  				drawImageRegion(g, imageIds[337],120, 164, 2);

  				for (int n = 0; n < state[116]; n++) {
  					// The first five entries use image 113 and the rest use 112.
  					if (n < 5) {
  						drawImage(g, imageIds[113],hudX[n], hudY[n]);
  					} else {
  						drawImage(g, imageIds[112],hudX[n], hudY[n]);
  					}
  				}

  				if (state[114] == 0) {

  					drawImage(g, iconIds[6], 38, 24);
  					drawImage(g,imageIds[91], 123, 24);

  					if ((state[7] & 1) == 0) {
  						i = 45;
  						drawLabel(g, getText(169, 8), i);
  					}
  				} else if (state[114] == 1 || (state[114] == 4  && (state[7] & 1) == 0)) {
  				
  					drawImage(g,imageIds[92], 70, 50);

  					drawNumber(g, 122, 50, 16, state[115] / divisor,100,94);
  				} else if (state[114] == 2) {
  					drawImage(g, imageIds[112], 55, 37);
  					drawImage(g,imageIds[113], 51, 53);

  					if ((state[7] & 1) == 0 || state[118] < 0) {
  						 
  						drawImage(g, iconIds[5], 29, 13);
  						drawNumber(g, 124, 13, 16, state[70],10000,94);
  					}

  					int centreOffset = (18 - smallFont.stringWidth(getText(169, 9))) / 2;

  					drawLeftText(g, getText(169, 9), 73 + centreOffset, 33 + (16 - state[9])+ 1);
  					drawLeftText(g, getText(169, 9), 73 + centreOffset, 53 + (16 - state[9])+ 1);

  					drawNumber(g, 75, 33, 16,  state[119],10,94);
  					drawNumber(g, 75, 53, 16, state[120],10,94);

  					drawNumber(g, 124, 33, 16, state[69],10000,94);
  					drawNumber(g, 124, 53, 16, state[71],10000,94);

  				} else if (state[114] == 3) {

  					if ((state[7] & 1) == 0 || state[118] < 0) {
  						drawImage(g, iconIds[5], 34, 13);
  						drawNumber(g, 120, 13, 16, state[70],10000,94);
  					}

  					drawImage(g, iconIds[6], 36, 33);
  					drawImage(g,imageIds[92], 55, 53);

  					drawNumber(g, 120, 33, 16, state[69],10000,94);
  					drawNumber(g, 120, 53, 16, state[71],10000,94);

  				}
  				break;
  			case 96:
  			case 97:
  				if (state[3] == 97) {
  					// Nothing is drawn until images[220] is loaded. Until then, the countdown is
  					// rearmed at 12 and the selection is reset.
  					if (images[220] == null) {
  						countdown = 12;
  						state[61] = -1;
  						break;
  					}
  					g.setColor(0);
  					g.setClip(-(getWidth() - 240) / 2,
  							-(getHeight() - 240) / 2, getWidth(), getHeight()
  									+ (getHeight() - 240) / 2);
  					g.fillRect(-(getWidth() - 240) / 2,
  							-(getHeight() - 240) / 2, getWidth(), getHeight()
  									+ (getHeight() - 240) / 2);

  					drawImage(g, bannerImage, 32, 32);
  					drawImage(g, iconIds[1], 27, 145 + state[12]);
  					drawImage(g, iconIds[0], 197, 145 + state[12]);
  					drawLabel(g, getText(332, state[48]), 145);
  					g.setFont(largeFont);
  					g.setFont(smallFont);
  					break;
  				}
  				paintMenu(g);
  				break;
  			case 997:
  				menuController.paintAbout(g);
  				break;
  			default:
  				break;
  			}

  			// Overlays are drawn after the switch, so they sit on top of the current screen.
  			if (state[4] == 1) {
  				drawOptionsMenu(g, true);
  			} else if (state[4] == 3) {
  				drawConfirmDialog(g);
  			}
  		} catch (Exception exception) {
  			// An exception ends this frame's drawing. The clip is reset so that later drawing is
  			// not left with a partial clip.
  			g.setClip(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2);
  		}
  	}

	public void startLoadThread() {
		new PlatformRequestThread(this).start();
	}

//---------------------------------------------------------------------
// Per-frame logic, dispatched on the current screen in state[3]
//---------------------------------------------------------------------
	public synchronized void update() {
		flashTimer = 0;
		// Until confirmPending is set, every call only sets flashTimer to 1 and re-arms the token
		// below.
		if (!confirmPending)
		{
			flashTimer = 1;
			cancelPending = true;
			return;
		}
		// Consumes the token that every later exit sets again; if a step ends without setting it,
		// all later calls return here.
		if (cancelPending)
			cancelPending = false;
		else if (!cancelPending)
			return;
		// A step runs only when loadSlot trails paintCount by exactly one; loadSlot then catches
		// up, so the next step waits for paintCount to move again.
		if (loadSlot == paintCount - 1)
		{
			// Past 256 both counters restart at 0, and the next step waits for paintCount to reach
			// 1.
			if (++loadSlot > 256)
			{
				paintCount = 0;
				loadSlot = 0;
			}
			if (busy)
			{
				cancelPending = true;
				return;
			}
			// A nonzero countdown sends every frame to handleInput() and skips the screen logic.
			if (countdown != 0)
			{
				handleInput();
				cancelPending = true;
				return;
			}
			handleKeys();
			// While a dialog is open the screen switch below is skipped entirely.
			if (state[4] != 0)
			{
				if (state[4] == 1)
				{
					if (isKeyHeld(1 << keyCodes[1]))
					{
						state[5] = --state[5] < 0 ? 3 : state[5];
					} else if (isKeyHeld(1 << keyCodes[2]))
					{
						state[5] = ++state[5] > 3 ? 0 : state[5];
					} else if (isKeyHeld(1 << keyCodes[3] | 1 << keyCodes[4] | 1 << keyCodes[0]))
					{
						if (state[5] == 0)
						{
							// Option 0 accepts only the confirm key, not left or right.
							if (!isKeyHeld(1 << keyCodes[3] | 1 << keyCodes[4]))
							{
								state[4] = 2;
								state[45] = 0;
								setMessages(getText(92, 0), " ");
							}
						} else if (state[5] == 1)
						{
							playerStats[2] = (playerStats[2] + 1) % 2;
							// saveSlots is passed the index of the playerStats entry that just
							// changed.
							saveSlots(2);
						} else if (state[5] == 2)
						{
							if (isKeyHeld(1 << keyCodes[3]))
							{
								if (--playerStats[1] < 0)
									playerStats[1] = 1;
							} else if (++playerStats[1] > 1)
								playerStats[1] = 0;
							// playerStats[1] is 0 or 1, so the timer gets 0 or 20.
							checkTimer(playerStats[1] * 20);
						} else if (state[5] == 3)
						{
							state[4] = 0;
							showMainMenu();
						}
					}
				} else if (state[4] == 2)
				{
					if (isKeyHeld(1 << keyCodes[4]))
						state[45] = state[45] < 9 ? state[45] + 1 : 0;
					else if (isKeyHeld(1 << keyCodes[3]))
						state[45] = state[45] > 0 ? state[45] - 1 : 9;
				} else if (state[4] == 3)
				{
					if (isKeyHeld(1 << keyCodes[1] | 1 << keyCodes[2]))
						state[54] = state[54] ^ 1;
					else if (isKeyHeld(1 << keyCodes[0]))
					{
						state[4] = 0;
						if (state[54] == 0)
						{
							updateStat(playerStats[6]);
							clearTables();
							showMainMenu();
						} else
						{
							// paused is held true only while resumeMusic() and the soft-key labels
							// run.
							paused = true;
							resumeMusic();
							if (state[3] != 13 && state[3] != 23)
								setMessages(getText(92, 1), " ");
							else
								setMessages("暂停", "商城");
							paused = false;
						}
					}
				} else if (state[4] == 4)
				{
					if (isKeyHeld(1 << keyCodes[4] | 1 << keyCodes[0]))
					{
						playerStats[8] = playerStats[8] != 2 ? playerStats[8] + 1 : 0;
						// Key masks are rebuilt whenever playerStats[8] changes.
						buildKeyMasks();
						saveSlots(8);
					} else if (isKeyHeld(1 << keyCodes[3]))
					{
						playerStats[8] = playerStats[8] != 0 ? playerStats[8] - 1 : 2;
						buildKeyMasks();
						saveSlots(8);
					}
				}
				cancelPending = true;
				return;
			}
			switch (state[3])
			{
			case 0:
				resourcePrefix = "/";
				state[56] = 0;
				state[3] = 2;
				break;
			case 1:
				break;
			case 2:
				if (state[56] == 0)
				{
					// Twelve loader steps, one per frame, then the main menu.
					state[57] = 12;
					checkTimer(playerStats[1] * 20);
					state[56]++;
				} else if (state[56] <= state[57])
				{
					runStageLoader();
					state[56]++;
					if (loadError != 0)
					{
						countdown = 12;
						state[61] = -1;
					}
				} else
					state[3] = 4;
				break;
			case 3:
				break;
			case 4:
				frameCounter = 2;
				graphics = null;
				showMainMenu();
				break;
			case 7:
				resetCounters();
				break;
			case 8:
				state[3] = 11;
				state[23] = 110;
				unloadBanner();
				resetSprites();
				paused2 = true;
				bossLoaded = false;
				break;
			case 11:
				battleActive2 = false;
				if (playerStats[4] != 0 && hasSaveData)
				{
					enterScene(27);
					setMessages(getText(92, 1), labels[1]);
				} else
				{
					enterScene(9);
					resetState(0, 38);
					active2 = true;
				}
				state[23] = 0;
				state[67] = 0;
				break;
			case 25:
				if (state[56] == 0)
				{
					state[57] = 7;
					loadIndex = 0;
					int entryCount = levelData[state[59]].length;
					// The step limit is 7 plus one step per ten entries, rounded up; 23 entries
					// give 7 + 2 + 1 = 10.
					state[57] += entryCount / 10;
					if (entryCount % 10 != 0)
						state[57]++;
					resetGame(true);
					onResume();
					System.gc();
					state[56]++;
				} else if (state[56] <= state[57])
				{
					// A step counts only when runScriptStep() returns true, so one step may span
					// several frames.
					if (runScriptStep())
						state[56]++;
				} else
				{
					int levelIndex;
					if ((levelIndex = state[59]) <= 5)
					{
						refreshSlot(levelIndex);
						refreshSlot(7);
						refreshSlot(11);
						onTouchDown(0, 0);
						onTouchMove(1, 0);
						onTouchMove(2, 1 + playerStats[6]);
						System.gc();
					} else if (levelIndex == 6)
					{
						refreshSlot(9);
						refreshSlot(10);
						refreshSlot(12);
						refreshSlot(11);
						loadMapScripts();
						for (int k = 0; k < 3; k++)
						{
							// The three images just before frameCounts[playerStats[6]]; for
							// playerStats[6] = 0 that is imageIds[36..38].
							images[imageIds[frameCounts[playerStats[6]] - 3 + k]] = null;
						}
					} else if (levelIndex == 7)
					{
						refreshSlot(8);
						loadMapScripts();
						for (int k = 0; k < 3; k++)
						{
							short imageId;
							// Reloads only the images that are null, from the byte span
							// imageOffsets[imageId] to imageOffsets[imageId + 1].
							if (images[imageId = imageIds[frameCounts[playerStats[6]] - 3 + k]] == null)
								if (!running)
									images[imageId] = Image.createImage(readChunkBytes(imageId), 0, imageOffsets[imageId + 1] - imageOffsets[imageId]);
								else
									images[imageId] = createImageByIndex(imageId);
						}
					}
					if (state[59] >= 6)
						setMessages("确定", "");
					// Returns to the screen stored in state[2] once loading ends.
					state[3] = state[2];
					active2 = false;
				}
				break;
			case 26:
				if (isKeyHeld(1 << keyCodes[4]))
					state[61] = (state[61] + 1) % 5;
				else if (isKeyHeld(1 << keyCodes[3]))
					state[61] = state[61] > 0 ? state[61] - 1 : 4;
				else if (isKeyHeld(1 << keyCodes[0]) || isKeyHeld(keyCodes[17]))
				{
					state[56] = 0;
					state[3] = 35;
				}
				break;
			case 27:
				int maxLevel;
				// Selection is capped at 4 even when playerStats[4] is higher.
				if ((maxLevel = playerStats[4]) > 4)
					maxLevel = 4;
				if (isKeyHeld(1 << keyCodes[4]))
					state[43] = state[43] >= maxLevel ? 0 : state[43] + 1;
				else if (isKeyHeld(1 << keyCodes[3]))
					state[43] = state[43] <= 0 ? maxLevel : state[43] - 1;
				else if (isKeyHeld(1 << keyCodes[0]) && state[43] <= playerStats[4])
				{
					state[3] = 9;
					canAdvance = state[43] == 0;
					state[44] = 0;
					// skip past one 64-terminated section per selected entry
					for (int k = 0; k < state[43]; k++)
					{
						for (; mapLayer3[state[44]][0] != 64; state[44]++)
							;
						// state[44] ends on the first row of the chosen section; choosing 0 leaves
						// it at 0.
						state[44]++;
					}
					if (state[43] < 4 && state[43] != 2)
					{
						resetState(state[43], 38);
						setMessages(" ", " ");
					}
				}
				break;
			case 29:
				if (isKeyHeld(1 << keyCodes[1]))
					state[5] = --state[5] < 0 ? 2 : state[5];
				else if (isKeyHeld(1 << keyCodes[2]))
					state[5] = ++state[5] > 2 ? 0 : state[5];
				else if (isKeyHeld(1 << keyCodes[3] | 1 << keyCodes[4] | 1 << keyCodes[0]))
					if (state[5] == 0)
					{
						if (isKeyHeld(1 << keyCodes[3]))
							playerStats[5] = playerStats[5] != 0 ? playerStats[5] - 1 : 2;
						else
							playerStats[5] = playerStats[5] != 2 ? playerStats[5] + 1 : 0;
						saveSlots(5);
					} else if (state[5] == 1)
					{
						playerStats[2] = (playerStats[2] + 1) % 2;
						saveSlots(2);
					} else if (state[5] == 2)
					{
						if (isKeyHeld(1 << keyCodes[3]))
						{
							if (--playerStats[1] < 0)
								playerStats[1] = 1;
						} else if (++playerStats[1] > 1)
							playerStats[1] = 0;
						checkTimer(playerStats[1] * 20);
					} else if (state[5] == 3)
					{
						state[4] = 4;
						setMessages(getText(92, 0), labels[1]);
					}
				break;
			case 30:
				break;
			case 31:
				break;
			case 33:
				break;
			case 34:
				break;
			case 35:
				if (state[56] == 0)
				{
					state[57] = 11;
					setMessages(" ", " ");
					if (state[61] != playerStats[6])
					{
						playerStats[6] = state[61];
						saveSlots(6);
					}
					state[56]++;
				} else if (state[56] <= state[57])
				{
					if (loadStage())
						state[56]++;
				} else
					state[3] = 7;
				break;
			case 36:
				break;
			case 37:
				break;
			case 46:
				break;
			case 47:
				break;
			case 95:
				enterScene(97);
				setMessages(" ", labels[1]);
				break;
			case 96:
				if (isKeyHeld(1 << keyCodes[4]))
					state[45] = state[45] < 9 ? state[45] + 1 : 0;
				else if (isKeyHeld(1 << keyCodes[3]))
					state[45] = state[45] > 0 ? state[45] - 1 : 9;
				else if (isKeyHeld(1 << keyCodes[0]))
					showMainMenu();
				break;
			case 97:
				if (isKeyHeld(1 << keyCodes[0]) || isKeyHeld(keyCodes[17]))
					switch (state[48])
					{
					case 0:
						setMessages("确定", "返回");
						if (playerStats[6] != -1)
							state[61] = playerStats[6];
						else
							state[61] = 0;
						state[3] = 26;
						// With no save data the selection screen is skipped and loading starts
						// with entry 0.
						if (!hasSaveData)
						{
							state[61] = 0;
							state[56] = 0;
							state[3] = 35;
						}
						state[94] = 0;
						dirtyFlag = true;
						state[68] = 0;
						state[95] = 3;
						state[65] = 0;
						state[102] = 0;
						canAdvance = true;
						state[28] = 0;
						state[27] = 0;
						state[63] = 0;
						state[64] = 0;
						buildKeyMasks();
						clearStatus();
						break;
					case 1:
						startLoadThread();
						setMessages("确定", "退出");
						break;
					case 2:
						state[3] = 31;
						setMessages(getText(92, 1), " ");
						break;
					case 3:
						state[3] = 29;
						setMessages(getText(92, 1), " ");
						break;
					case 4:
						state[45] = 0;
						state[3] = 96;
						setMessages(getText(92, 1), " ");
						break;
					case 5:
						state[3] = 997;
						setMessages("", "返回");
						break;
					case 6:
						countdown = 4;
						state[61] = -1;
						break;
					default:
						break;
					}
				else if (isKeyHeld(1 << keyCodes[4]))
					state[48] = ++state[48] > 6 ? 0 : state[48];
				else if (isKeyHeld(1 << keyCodes[3]))
					state[48] = --state[48] < 0 ? 6 : state[48];
				break;
			case 997:
				if (isKeyHeld(keyCodes[18]))
					returnToMenu();
				if (isKeyHeld(1 << keyCodes[1]))
					menuController.scrollOffset = --menuController.scrollOffset < 0 ? 0 : menuController.scrollOffset;
				if (isKeyHeld(1 << keyCodes[2]))
				{
					menuController.scrollOffset++;
					if (menuController.scrollOffset > menuController.pageCount)
						menuController.scrollOffset = menuController.pageCount;
				}
				break;
			case 1000:
				audioPlayer.processInput();
				break;
			case 1001:
				handleShopInput();
				break;
			default:
				// flashTimer is 1 for a plain frame and 2 when any visible sprite collides.
				flashTimer = 1;
				updateScene();
				if (!introShown && canSpawn && !aiEnabled)
				{
					introShown = true;
					releaseDynamicImages();
				}
				for (int layer = 0; layer < dirtyLayers.length; layer++)
					if (dirtyLayers[layer] == 1)
					{
						dirtyLayers[layer] = 0;
						loadPacArrays(0, layer, animFrames[layer]);
					}
				for (int group = 0; group < dirtyTiles.length; group++)
					if (dirtyTiles[group] == 1)
					{
						dirtyTiles[group] = 0;
						if (group != 2 && group != 5)
							loadPacArrays(1, group, extraGroupData[group]);
						else
							readSegments(groupIds2[group], extraGroupData[group]);
					}
				int screen;
				if (((screen = state[3]) >= 12 && screen <= 17) || screen >= 21 && screen <= 24 || screen == 28 || screen == 32 || screen == 38 || screen == 39 || screen == 40 || screen == 41 || screen == 44)
				{
					// Only the first state[85] entries of actorOrder are checked, and only frames
					// below 8192.
					for (int orderIndex = 0; orderIndex < state[85]; orderIndex++)
					{
						int slot = actorOrder[orderIndex];
						if (spriteActive[slot] && !collided[slot] && spriteIds[slot] != -1 && animFrame[slot] < 8192 && collides(spriteIds[slot], spriteX[slot] + offsetX[slot], frameIndexes[slot]))
							flashTimer = 2;
					}
					// two-clip sequence, one step per frame; step 2 waits while the first clip is in state 400
					if (lastSlot >= 0)
						if (playerStats[1] == 0)
							lastSlot = -1;
						else if (!busy)
						{
							int clipStep = lastSlot;
							int playerState;
							if (renderer.getState() == 400)
								playerState = 0;
							else
								playerState = 1;
							switch (clipStep)
							{
							case 1:
								playClip(9);
								break;
							case 2:
								if (playerState == 0)
									lastSlot--;
								else
									playClip(10 + playerStats[6]);
								break;
							default:
								if (clipStep >= 3)
									lastSlot = -1;
							}
							if (lastSlot >= 0)
								lastSlot++;
						}
				}
				if (fadeAlpha == 1)
				{
					fadeAlpha = 0;
					// Slot 0 is kept; slots 1..93 are cleared and released before the game is
					// reset.
					for (int slot = 1; slot < 94; slot++)
						spriteType[slot] = 0;
					for (int slot = 1; slot < 94; slot++)
						releaseSprite(slot);
					resetGame(true);
					clearTables();
					updateStat(playerStats[6]);
					countdown = 5;
					state[61] = -1;
				}
				break;
			}
			// Case 4 sets frameCounter to 2 and clears graphics, so fonts are rebuilt on up to two
			// later frames, and only once graphics is set.
			if (frameCounter > 0 && graphics != null)
			{
				frameCounter--;
				initFonts();
				active2 = true;
			}
			cancelPending = true;
			return;
		}
		// If paintCount fell behind loadSlot or ran more than one ahead, they are made equal, and
		// the next step waits for paintCount to advance once.
		if (paintCount < loadSlot || loadSlot < paintCount - 1)
			paintCount = loadSlot;
		flashTimer = 1;
		cancelPending = true;
	}

    /**
     * Advances the scene by one frame. It reads the current scene from state[3] and may change it
     * for the next frame. Per-frame input work runs first, then the branch for the current scene,
     * then sortSprites(). The only exception is the half-rate early return in scene 13, which
     * skips sortSprites().
     */
    public void updateScene() {
      // These four flags are recomputed from key taps every frame before the scene switch, so each
      // branch sees only this frame's taps.
      directionTaps[0] = isKeyTapped(keyMasks[5]);
      directionTaps[1] = isKeyTapped(keyMasks[3]);
      directionTaps[2] = isKeyTapped(keyMasks[6]);
      directionTaps[3] = isKeyTapped(keyMasks[4]);
      // The bits covered by keyMasks[0..2] in keyStates[0] are replaced by the same bits from
      // keyStates[1], and all other bits of keyStates[0] are kept. For example, with those masks
      // covering 0b0111, keyStates[0] = 0b1010 and keyStates[1] = 0b0101 give 0b1000 | 0b0101 =
      // 0b1101.
      if (playerStats[2] == 0) {
        int otherKeys = keyStates[0] & ~(keyMasks[2] | keyMasks[1] | keyMasks[0]);
        int heldKeys =
            keyStates[1] & (keyMasks[2] | keyMasks[1] | keyMasks[0]);
        keyStates[0] = otherKeys | heldKeys;
      }
      state[15] = state[14];
      // The four effect points are re-scattered only while state[102] is non-zero, and only on odd
      // frames. Each point starts 50 pixels left of randomInt(240). Rows 0 and 2 sit at state[102]
      // - 50 plus randomInt(24), and rows 1 and 3 sit 8 pixels higher at state[102] - 58. With
      // state[102] = 320, that gives bases of 270 and 262.
      if (state[102] != 0 && ((state[7] & 1) != 0)) {
        effectX[0] = (short) (randomInt(240) - 50);
        effectX[1] = (short) (randomInt(240) - 50);
        effectX[2] = (short) (randomInt(240) - 50);
        effectX[3] = (short) (randomInt(240) - 50);
        posY[0] = (short) (state[102] - 66 + 16 + randomInt(24));
        posY[1] = (short) (state[102] - 74 + 16 + randomInt(24));
        posY[2] = (short) (state[102] - 66 + 16 + randomInt(24));
        posY[3] = (short) (state[102] - 74 + 16 + randomInt(24));
      }
      switch (state[3]) {
          case 9:
            state[23] = 0;
            startStage();
            startScene(10, state[43]);
            if (state[43] == 1 || state[43] == 3) {
              imageIds[143] = (short) loadImage(289);
              imageIds[144] = (short) loadImage(290);
              // These points are parked at x = 240. The scatter above overwrites them on the first
              // odd frame that has state[102] non-zero.
              effectX[0] = 240;
              effectX[1] = 240;
              effectX[2] = 240;
              effectX[3] = 240;
            }
            loadCommonImages();
            introShown = true;

            for (int i = 0; i < cellScores.length; i++) {
              cellScores[i] = 0;
            }

      focusState = -2;
      scrollSpeed = 0;
      break;

    case 10:
      runScriptStep(state[43] != 4 ? 80 : 120);
      state[23] = 30;
      state[75] = 0;
      active2 = true;
      // The eight state slots 30..38 (34 excluded) are cleared to -1 together. The same set is
      // cleared when the state[84] timer runs out in scene 13.
      state[30] = -1;
      state[35] = -1;
      state[31] = -1;
      state[36] = -1;
      state[33] = -1;
      state[37] = -1;
      state[32] = -1;
      state[38] = -1;
      // For stage 2, every occupied slot from 1 to 32 starts 32 pixels further left and faces
      // left.
      if (state[43] == 2) {
        for (int slot = 1; slot < 33; slot++) {
          if (spriteType[slot] != 0) {
            spriteX[slot] -= 32;
            facingLeft[slot] = true;
          }
        }
      }
      updateTileFlags();
      resetState(4 + state[43], 38);
      busy2 = true;
      battleActive2 = true;
      break;

    case 12:
      buildVisibleSprites(currentTiles);
      // This waits until the state[23] countdown reaches zero. Then play begins, with the player
      // placed at x = 192 on stage 2 and at x = 40 on other stages, and y = 200 in both cases.
      if ((--state[23]) != 0) {
        break;
      }
      state[3] = 13;
      setMessages(labels[0], "商城");
      if (state[43] != 2) {
        spriteX[0] = 40;
      } else {
        spriteX[0] = 192;
      }
      spriteY[0] = 200;
      break;

    case 15:
      // The player walks right at 4 pixels per frame. Past x = 260, every slot except 0 has its
      // type zeroed first and is then released, so slot 0 survives.
      spriteX[0] += 4;
      if (spriteX[0] > 260) {
        for (int slot = 1; slot < 94; slot++) {
          spriteType[slot] = 0;
        }
        for (int slot = 1; slot < 94; slot++) {
          releaseSprite(slot);
        }
      }
      break;

    case 13:
      if (state[75] > 0) {
        state[75]--;
      }
      if (state[60] != 0) {
        state[60]--;
      }
      // This ticks only while the conditions hold, and the short-circuit also stops ++state[47]
      // from running otherwise. On every 31st counted frame, state[46] loses one and never goes
      // below 0.
      if ((!aiEnabled || (spriteEnergy[state[76]] > 0)) &&
          (spriteEnergy[0] > 0) && (state[25] != 36) && (++state[47] > 30)) {
        state[47] = 0;
        if ((--state[46]) < 0) {
          state[46] = 0;
        }
      }
      if (state[84] > 0) {
        state[84]--;
        if (state[84] <= 0) {
          state[30] = -1;
          state[35] = -1;
          state[31] = -1;
          state[36] = -1;
          state[33] = -1;
          state[37] = -1;
          state[32] = -1;
          state[38] = -1;
        }
      }
      // While state[18] is non-zero it increments every frame, and odd results return at once.
      // This makes the rest of scene 13 run on alternate frames only. The early return also skips
      // sortSprites().
      if ((state[18] != 0) && ((++state[18] & 1) != 0)) {
        return;
      }
      if (state[25] != 9) {
        state[97]--;
      }
      // canSpawn starts true each frame, and any live sprite of type 2 to 8 clears it during the
      // loop below.
      canSpawn = true;
      gameOver = false;
      // When the state[41] countdown reaches 0, it is re-armed to 80 plus randomInt(30) and
      // state[40] is set to 1. The code after the sprite loop consumes that 1 in the same frame.
      if (state[41] == 0) {
        state[41] = 80 + randomInt(30);
        state[40] = 1;
      }
      state[41]--;
      state[39] = 0;
      // state[22] counts the entries this frame writes into hitSprites. It starts at zero every
      // frame, and a non-zero count after the loop sends the scene into hit-stop (23).
      state[22] = 0;
      state[86] = 0;
      // Slot 0 is the player and is always handled by type 1. Cases that end in continue skip the
      // shared handling after the switch, and cases that end in break fall through to it.
      for (int slot = 0; slot < 94; slot++) {
        if (spriteType[slot] != 0) {
          if (animState[slot] != 0) {
            animState[slot]--;
          }
          // Types that leave the switch with break go on to the shared
          // visibility and knock-back handling below it.
          switch (spriteType[slot]) {
              case 1:
                // While bossLoaded is set, the player update runs with keys 5, 0 and 1 cleared.
                // The saved values go back into keyStates after the update.
                if (bossLoaded) {
                  state[108] = keyStates[5];
                  state[109] = keyStates[0];
                  state[110] = keyStates[1];
                  clearKeys();
                }
                if (state[46] <= 0) {
                  // On stage 5 this stops the whole sprite loop: setting slot to 94 plus the loop's
                  // increment ends it. The continue also bypasses the key restore at the end of
                  // this case, so the keys stay cleared for the rest of the frame.
                  if (state[43] == 5) {
                    state[25] = 0;
                    spriteVelX[0] = 0;
                    spriteZ[0] = 0;
                    offsetY[0] = 0;
                    setPlayerPose(0);
                    spriteZ[state[76]] = 0;
                    offsetY[state[76]] = 0;
                    spriteVelX[state[76]] = 0;
                    clearTransients();
                    resetState(29, 38);
                    // leave the sprite loop
                    slot = 94;
                    state[84] = 0;
                    continue;
                  }
                  if (state[25] != 5) {
                    playerBounceBack((!facingLeft[0]) ? 4 : -4);
                  }
                }
                // state[27] and state[28] are independent blink timers. While either is running
                // and the player has energy, the player is shown on odd frames only. If both run,
                // state[28] decides, because it is evaluated last.
                if (state[27] > 0) {
                  state[27]--;
                  if ((state[27] > 0) && (spriteEnergy[0] > 0)) {
                    spriteActive[0] = ((state[7] & 1) != 0);
                  } else {
                    spriteActive[0] = true;
                  }
                }
                if (state[28] > 0) {
                  state[28]--;
                  if ((state[28] > 0) && (spriteEnergy[0] > 0)) {
                    spriteActive[0] = ((state[7] & 1) != 0);
                  } else {
                    spriteActive[0] = true;
                  }
                }
                if ((state[65] & 1) == 0) {
                  updateGame(slot);
                } else {
                  updatePlayerState(slot);
                }
                if (bossLoaded) {
                  keyStates[5] = state[108];
                  keyStates[0] = state[109];
                  keyStates[1] = state[110];
                }
                continue;

              case 9:
              case 10:
              case 11:
              case 12:
              case 13:
              case 14:
                tickStun(slot);
                updateSprite(slot);
                continue;

              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
              case 8:
                canSpawn = false;
                introShown = false;
                // state[40] is 1 only on the frame the state[41] countdown rearmed, so pending AI
                // decisions are reset on that frame alone.
                if (state[40] == 1) {
                  glyphWidths[slot] = 0;
                }
                tickStun(slot);
                updateSprite2(slot);
                continue;

              case 29:
                if (spriteActive[slot] && (spriteState[slot] != 8)) {
                  spriteX[slot] -= 4;
                  if (spriteX[slot] < -32) {
                    releaseSprite(slot);
                    spriteType[slot] = 0;
                    continue;
                  }
                }
                break;

              case 24:
              case 25:
              case 26:
              case 27:
              case 30:
              case 33:
              case 34:
              case 35:
              case 36:
              case 37:
              case 38:
              case 39:
              case 40:
              case 41:
              case 42:
              case 43:
              case 44:
              case 45:
              case 46:
              case 47:
              case 48:
              case 49:
              case 50:
              case 51:
              case 52:
              case 53:
                break;

              case 32:
                break;

              case 71: {
                if (frameTicks[slot] < 0) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                } else {
                  int target;
                  if ((target = findAllyNear(slot, 32, 32)) != 0) {
                    spawnShadow(target);
                    playEffect(18);
                    damageSprite(target, 32);
                    monsterTakeHit(target, true, 10);
                    if (spriteType[target] >= 9 && spriteEnergy[target] <= 0) {
                      bonusMode = true;
                    }
                  }
                  // A chain step spawns its successor only while this sprite has animPos 2 and
                  // health 0. Type 71 adds another 71 32 pixels lower until y reaches 240. After
                  // that it spawns a 72 at a random spot and sets state[102] to 320, which starts
                  // the effect scatter.
                  if (animPos[slot] == 2) {
                    if (frameTicks[slot] == 0) {
                      if (spriteY[slot] < 240) {
                        spawnObject(71, 65, 24, 414, spriteX[slot], spriteY[slot] + 32,
                            0);
                        playEffect(22);
                      } else {
                        state[102] = 320;
                        int spawned = spawnObject(72, 65, 24, 414, 0, 0, 0);
                        randomizeSpawnPos(spawned);
                        spriteFrame[spawned] = 0;
                        playEffect(22);
                      }
                    }
                  }
                }
                continue;
              }

              case 70:
              case 72: {
                if (frameTicks[slot] < 0) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                } else {
                  int target;
                  if ((target = findAllyNear(slot, 32, 32)) != 0) {
                    spawnShadow(target);
                    playEffect(18);
                    damageSprite(target, 32);
                    monsterTakeHit(target, true, 10);
                    if (spriteType[target] >= 9 && spriteEnergy[target] <= 0) {
                      bonusMode = true;
                    }
                  }
                  if (animPos[slot] == 2) {
                    if (frameTicks[slot] == 0) {
                      // Type 70 steps right 32 pixels at a time until x reaches 304, then hands
                      // off to a 72. A 72 spawns the next 72 with spriteFrame one higher, stopping
                      // at 16, so a chain of 72s has frames 0 to 16.
                      if (spriteType[slot] == 70) {
                        if (spriteX[slot] < 304) {
                          spawnObject(70, 65, 24, 414, spriteX[slot] + 32, spriteY[slot],
                              0);
                          playEffect(22);
                        } else {
                          int spawned = spawnObject(72, 65, 24, 414, 0, 0, 0);
                          randomizeSpawnPos(spawned);
                          spriteFrame[spawned] = 0;
                          playEffect(22);
                        }
                      } else if (spriteFrame[slot] < 16) {
                        int spawned = spawnObject(72, 65, 24, 414, 0, 0, 0);
                        randomizeSpawnPos(spawned);
                        spriteFrame[spawned] = spriteFrame[slot] + 1;
                        playEffect(22);
                      }
                    }
                  }
                }
                continue;
              }

              case 192: {
                int count = 0;
                // This counts occupied slots 1 to 32 and stops as soon as the count exceeds
                // spriteFrame[slot], since only that comparison matters.
                for (int other = 1; other < 33; other++) {
                  if (spriteType[other] != 0) {
                    count++;
                    if (count > spriteFrame[slot]) {
                      break;
                    }
                  }
                }
                if (count <= spriteFrame[slot]) {
                  // The frame table is loaded in blocks of 8 entries, rounding up. A table of 20
                  // entries loads (20 + 7) / 8 = 3 blocks.
                  for (int block = 0; block < (spawnTables[enemyStyles[slot]].length + 8 - 1) / 8;
                       block++) {
                    executeCommand(240, spawnTables[enemyStyles[slot]], block);
                  }
                  spriteType[slot] = 0;
                }
                continue;
              }

              case 254:
                // spriteZ has 8 fractional bits (see spriteZ >> 8 below), and negative values are
                // above the ground. Adding 256 each frame accelerates the fall by one pixel per
                // frame per frame, and the sprite goes once it passes the ground.
                spriteZ[slot] += spriteAccel[slot];
                spriteAccel[slot] += 256;
                spriteX[slot] += spriteVelX2[slot];
                if (spriteZ[slot] > 0) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                }
                continue;

              case 73: {
                spriteCountdown[slot]--;
                if (spriteCountdown[slot] < 0) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                  continue;
                }
                // This sprite follows the slot stored in spriteFrame. It is one row below that
                // slot in y, 256 Z units (one pixel) higher, and 12 higher in offsetY. It blinks
                // on even frames until its countdown runs out.
                int leader = spriteFrame[slot];
                spriteX[slot] = spriteX[leader];
                spriteY[slot] = spriteY[leader] + 1;
                spriteZ[slot] = spriteZ[leader] - 256;
                offsetY[slot] = offsetY[leader] + 12;
                spriteActive[slot] = ((state[7] & 1) == 0);
                continue;
              }

              case 75:
                if ((animFrame[0] != 40) ||
                    (frameTicks[slot] < 0)) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                }
                continue;

              case 74:
                // spriteFrame holds the slot being watched. The sprite lives only while that slot
                // stays in state 32.
                if ((spriteState[spriteFrame[slot]] != 32) ||
                    (frameTicks[slot] < 0)) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                }
                continue;

              case 64:
                if (animFrame[slot] == 405) {
                  if (spriteState[slot] == 1) {
                    if (spriteState[charWidths2[slot]] != 72) {
                      spriteState[slot] = 0;
                      // If the sprite cannot even move by (0, 0) when it starts, bit 0x8000 is
                      // set. While that bit is set, blocked moves push through instead of
                      // reversing. The bit is cleared on the first successful move.
                      if (!moveIfClear(slot, 0, 0, collisionMap2)) {
                        spriteFlags[slot] |= 0x8000;
                      }
                    }
                  } else {
                    if (!moveIfClear(slot, spriteVelX2[slot], 0,
                                      collisionMap2)) {
                      if ((spriteFlags[slot] & 0x8000) == 0) {
                        spriteVelX2[slot] = -spriteVelX2[slot];
                      } else {
                        spriteX[slot] += spriteVelX2[slot];
                      }
                    } else {
                      spriteFlags[slot] &= 0xFFFF7FFF;
                    }
                    spriteZ[slot] += spriteAccel[slot];
                    spriteAccel[slot] += 512;
                    if (spriteZ[slot] > 0) {
                      spriteZ[slot] = 0;
                      spriteCountdown[slot] = 10;
                      initSprite(slot, 408);
                    }
                    // state[49..53] and damageBonus are filled in before every tryDash call in
                    // this loop. They are the offset from the player plus three size values, and
                    // each caller must set them first.
                    state[49] = spriteX[slot] - spriteX[0];
                    state[50] = spriteY[slot] - spriteY[0];
                    state[51] = 8;
                    state[52] = 8;
                    state[53] = 6;
                    damageBonus[slot] = 7;
                    extraA[slot] = 10;
                    if (tryDash(slot, true)) {
                      // After a successful tryDash, the horizontal speed points away from the
                      // player: -3 when the player is to the right, +3 otherwise.
                      spriteVelX2[slot] =
                          ((spriteX[0] > spriteX[slot]) ? -3 : 3);
                    }
                  }
                } else if (animFrame[slot] == 409) {
                  if (frameTicks[slot] < 0) {
                    releaseSprite(slot);
                    spriteType[slot] = 0;
                  } else {
                    state[49] = spriteX[slot] - spriteX[0];
                    state[50] = spriteY[slot] - spriteY[0];
                    state[51] = 32;
                    state[52] = 12;
                    state[53] = 16;
                    damageBonus[slot] = 20;
                    if (tryDash(slot, true)) {
                      if ((state[25] == 32) || (state[25] == 5)) {
                        spawnShadow(0);
                      }
                    }
                    int target;
                    if ((target = findAllyNear(slot, 32, 32)) != 0) {
                      spawnShadow(target);
                      playEffect(18);
                      damageSprite(target, 16);
                      monsterTakeHit(target, true, 10);
                      if (spriteType[target] >= 9 && spriteEnergy[target] <= 0) {
                        bonusMode = true;
                      }
                    }
                  }
                } else {
                  // Each 10-frame step passes an id one lower to initSprite. When the id is 406,
                  // it switches to 409 with effect 22 instead.
                  spriteCountdown[slot]--;
                  if (spriteCountdown[slot] <= 0) {
                    if (animFrame[slot] == 406) {
                      initSprite(slot, 409);
                      playEffect(22);
                    } else {
                      initSprite(slot, animFrame[slot] - 1);
                      spriteCountdown[slot] = 10;
                    }
                  }
                }
                continue;

              case 66:
              case 65:
                spriteX[slot] += spriteVelX2[slot];
                spriteZ[slot] += spriteAccel[slot];
                spriteAccel[slot] += spriteDrag[slot];
                if (spriteState[slot] == 1) {
                  spriteCountdown[slot]--;
                  if (spriteType[slot] == 66) {
                    spriteActive[slot] = ((spriteCountdown[slot] & 1) == 0);
                  }
                  if (spriteCountdown[slot] < 0) {
                    releaseSprite(slot);
                    spriteType[slot] = 0;
                  }
                } else {
                  state[49] = spriteX[slot] - spriteX[0];
                  state[50] = spriteY[slot] - spriteY[0];
                  state[51] = 16;
                  state[52] = 10;
                  state[53] = 8;
                  damageBonus[slot] = 7;
                  if (tryDash(slot, false) || (spriteZ[slot] > 0)) {
                    releaseSprite(slot);
                    spriteType[slot] = 0;
                  }
                }
                continue;

              case 128:
                copyPlayerState(slot);
                continue;

              case 68:
              case 69:
                spriteX[slot] += spriteVelX2[slot];
                spriteZ[slot] += spriteAccel[slot];
                // The projectile is live only inside x = -6 to 272 and at least 8 pixels up (Z of
                // -2048 or less). Outside that window, it is released.
                if ((spriteX[slot] >= -6) && (spriteX[slot] <= 272) &&
                    (spriteZ[slot] <= -2048)) {
                  int target;
                  if ((target = findAllyNear(slot, 32, 16)) != 0) {
                    playEffect(20);
                    damageSprite(target, spriteFrame[slot]);
                    // offsetX of 3 is the shake amount. The hit-stop scene flips its sign each
                    // frame and zeroes it at the end.
                    hitSprites[state[22]++] = target;
                    offsetX[target] = 3;
                    // Anim 419 and type 68 add 6, which knocks down at once. Other hits add 2, so
                    // three such hits reach 6, knock down and reset the count.
                    comboCount2[target] += ((animFrame[slot] == 419) ||
                                           (spriteType[slot] == 68))
                                          ? 6
                                          : 2;
                    boolean knockDown = false;
                    if (comboCount2[target] >= 6) {
                      knockDown = true;
                      comboCount2[target] = 0;
                    }
                    monsterTakeHit(target, knockDown, 3);
                    if (animFrame[slot] == 419) {
                      spawnShadow(target);
                      // bonusMode is assigned here rather than or-ed, so a later hit this frame
                      // can clear it.
                      bonusMode =
                          spriteType[target] >= 9 && spriteEnergy[target] <= 0;
                    } else {
                      bonusMode = ((spriteType[slot] == 68) &&
                                       (spriteType[target] >= 9) &&
                                       (spriteEnergy[target] <= 0));
                    }
                    if (spriteType[slot] == 69) {
                      addScore(lifetime[slot], true);
                    } else {
                      addScore(100, true);
                    }
                    releaseSprite(slot);
                    spriteType[slot] = 0;
                  } else {
                    if ((target = findEnemyNear(slot, 16, 16)) != 0) {
                      if (spriteType[target] == 30) {
                        // animState counts down once per frame at the top of the loop. Setting it
                        // to 4 makes this target ignore further projectiles for 4 frames.
                        if (animState[target] == 0) {
                          spawnSparkAt(spriteX[slot] + spriteVelX2[slot],
                                        spriteY[slot] + (spriteZ[slot] >> 8));
                          releaseSprite(slot);
                          spriteType[slot] = 0;
                          animState[target] = 4;
                          spriteEnergy[target]--;
                          if (spriteEnergy[target] <= 0) {
                            killSprite(target);
                          } else {
                            playEffect(20);
                          }
                        }
                      } else if (24 <= spriteType[target] &&
                                 spriteType[target] < 32) {
                        // A target in state 2 is sent into state 9 with a 5-frame countdown, and
                        // the projectile keeps flying. A target in any state other than 8 or 9 is
                        // killed, and the projectile goes with it.
                        if (spriteState[target] == 2) {
                          spriteState[target] = 9;
                          spriteCountdown[target] = 5;
                          spriteActive[target] = true;
                        } else if ((spriteState[target] != 8) &&
                                   (spriteState[target] != 9)) {
                          killSprite(target);
                          releaseSprite(slot);
                          spriteType[slot] = 0;
                        }
                      }
                    }
                  }
                } else {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                }
                continue;

              case 16:
                updateSprite3(slot);
                continue;

              case 67:
                spriteX[slot] += spriteVelX2[slot];
                if ((spriteX[slot] < -6) || (spriteX[slot] > 240)) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                }
                state[49] = spriteX[slot] - spriteX[0];
                state[50] = spriteY[slot] - spriteY[0];
                state[51] = 16;
                state[52] = 6;
                state[53] = 7;
                damageBonus[slot] = 20;
                if (tryDash(slot, false)) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                }
                continue;

              case 28:
                if (spriteState[slot] == 0) {
                  int dx = spriteX[slot] - spriteX[0];
                  if ((-8 < dx) && (dx < 8)) {
                    // groupMembers holds three slots per group, starting at spriteFrame * 3.
                    // Members in a higher slot than this one get state 10. The loop reaches them later
                    // this frame and only turns them into 9, so all three start falling together
                    // on the next frame.
                    int base = spriteFrame[slot] * 3;
                    spriteActive[groupMembers[base]] = true;
                    spriteActive[groupMembers[base + 1]] = true;
                    spriteActive[groupMembers[base + 2]] = true;
                    for (int member = 0; member < 3; member++) {
                      if (groupMembers[base + member] <= slot) {
                        spriteState[groupMembers[base + member]] = 9;
                      } else {
                        spriteState[groupMembers[base + member]] = 10;
                      }
                    }
                  }
                } else if (spriteState[slot] == 10) {
                  spriteState[slot] = 9;
                } else if (spriteState[slot] == 9) {
                  spriteZ[slot] += spriteAccel[slot];
                  spriteX[slot] += spriteVelX2[slot];
                  if ((spriteZ[slot] > 0) && (spriteVelX2[slot] != 0)) {
                    releaseSprite(slot);
                    spriteType[slot] = 0;
                  } else {
                    // The fall speeds up by 256 every fourth frame, capped once it reaches 3072.
                    if (((state[7] & 3) == 0) &&
                        (spriteAccel[slot] < 3072)) {
                      spriteAccel[slot] += 256;
                    }
                    // This only deals damage while less than 48 pixels up (Z above -12288).
                    if (spriteZ[slot] > -12288) {
                      state[49] = spriteX[slot] - spriteX[0];
                      state[50] = spriteY[slot] - spriteY[0];
                      state[51] = 16;
                      state[52] = 16;
                      state[53] = 20;
                      damageBonus[slot] = 20;
                      if (tryDash(slot, true)) {
                        playEffect(18);
                      }
                    }
                    // The first landing bounces at a quarter of the speed; 3072 becomes -768. It
                    // also starts a leftward drift of 3, and the next landing with that drift
                    // releases the sprite.
                    if ((spriteZ[slot] > 0) && (spriteVelX2[slot] == 0)) {
                      spriteZ[slot] = 0;
                      spriteAccel[slot] = -(spriteAccel[slot] >> 2);
                      spriteVelX2[slot] = -3;
                    }
                  }
                }
                continue;

              case 256:
                if (frameTicks[slot] < 0) {
                  releaseSprite(slot);
                  spriteType[slot] = 0;
                }
                continue;

              default:
                continue;
          }
          if (spriteState[slot] == 0) {
            if ((spriteX[slot] > -32) && (spriteX[slot] < 304)) {
              // Shared handling for cases that ended in break. In state 0, sprites between x = -32
              // and 304 are shown. Type 30 shows anywhere in that range, and other types only
              // below x = 272.
              if ((spriteState[slot] == 0)) {
                if (spriteType[slot] == 29) {
                  int base = spriteFrame[slot] * 3;
                  if (spriteState[groupMembers[base]] != 8) {
                    spriteActive[groupMembers[base]] = true;
                  }
                  if (spriteState[groupMembers[base + 1]] != 8) {
                    spriteActive[groupMembers[base + 1]] = true;
                  }
                  if (spriteState[groupMembers[base + 2]] != 8) {
                    spriteActive[groupMembers[base + 2]] = true;
                  }
                } else {
                  spriteActive[slot] =
                      (spriteType[slot] == 30) || (spriteX[slot] < 272);
                }
                // While state[65] bit 0 is set, pickups of type 32 and up (43 to 46 excluded)
                // within 16 pixels of the player on both axes are removed.
                if ((state[65] & 1) != 0) {
                  if ((spriteType[slot] >= 32) &&
                      ((spriteType[slot] < 43) || (spriteType[slot] > 46))) {
                    int dx = spriteX[slot] - spriteX[0];
                    int dy = spriteY[slot] - spriteY[0];
                    if (-16 < dx && dx < 16 && -16 < dy && dy < 16) {
                      removeSprite(slot);
                    }
                  }
                }
              }
            } else if (spriteType[slot] != 29) {
              spriteActive[slot] = false;
            }
          } else if ((spriteState[slot] != 8) && (spriteState[slot] != 10)) {
            if (spriteState[slot] == 1) {
              if (aiEnabled) {
                spriteActive[slot] = true;
                spriteState[slot] = 0;
              }
            } else if (spriteState[slot] == 9) {
              spriteCountdown[slot]--;
              if (spriteCountdown[slot] < 0) {
                spriteState[slot] = 0;
              }
            }
          } else {
            // States 8 and 10 fly ballistically. State 8 blinks every frame and is released on
            // landing, while state 10 simply lands back in state 0.
            spriteX[slot] += spriteVelX2[slot];
            spriteZ[slot] += spriteAccel[slot];
            spriteAccel[slot] += 256;
            if (spriteState[slot] == 8) {
              spriteActive[slot] = (!spriteActive[slot]);
              if (spriteZ[slot] > 0) {
                releaseSprite(slot);
                spriteType[slot] = 0;
              }
            } else if (spriteZ[slot] > 0) {
              spriteState[slot] = 0;
            }
          }
        }
      }
      if (state[40] == 1) {
        if (!aiEnabled) {
          state[40] = 2;
          state[42] = randomInt(4);
        } else {
          state[41] = 80 + randomInt(30);
          // The AI picks 1 only if it did not pick 1 last time, so a 1 is always followed by a 0.
          // randomInt(100) has to beat 90 minus ten times the stage; on stage 3 that threshold is
          // 60.
          if ((glyphWidths[state[76]] == 0) &&
              (randomInt(100) > 90 - state[43] * 10)) {
            glyphWidths[state[76]] = 1;
            state[40] = 0;
          } else {
            glyphWidths[state[76]] = 0;
            state[40] = 2;
            state[42] = randomInt(4);
            charCodes[state[76]] = -1;
          }
        }
      }
      // Any hit recorded this frame enters hit-stop for 1 frame, or 3 frames when the player's
      // anim is 6.
      if ((state[22] != 0) && (state[3] == 13)) {
        state[3] = 23;
        if (animFrame[0] != 6) {
          state[23] = 1;
        } else {
          state[23] = 3;
        }
      }
      // state[102] decays by one per frame and stops at 248. From the 320 set above, this takes 72
      // frames.
      if (state[102] > 248) {
        state[102]--;
      }
      // With AI on, once no other sprite of type 1 to 8 remains in slots 1 to 32, the next frame
      // set for the stage is loaded. The index wraps to 0 past the end.
      if (aiEnabled && (spriteState[state[76]] != 5) &&
          (animFrameSets[state[43]].length != 0)) {
        int slot;
        for (slot = 1; slot < 33; slot++) {
          if ((spriteType[slot] != 0) && (spriteType[slot] < 9) && (slot != state[76])) {
            break;
          }
        }
        if (slot == 33) {
          state[106]++;
          if (state[106] >= animFrameSets[state[43]].length) {
            state[106] = 0;
          }
          for (int block = 0; block < (spawnTables[animFrameSets[state[43]][state[106]]].length + 8 - 1) / 8; block++) {
            executeCommand(240, spawnTables[animFrameSets[state[43]][state[106]]], block);
          }
          releaseDynamicImages();
        }
      }
      // Bit 0 of state[96] arms the stage exit. It fires once slots 1 to 32 are all empty, clears
      // itself and starts the exit walk (28).
      if ((state[96] & 1) != 0) {
        int slot;
        for (slot = 1; slot < 33; slot++) {
          if ((spriteType[slot] != 0)) {
            break;
          }
        }
        if (slot == 33) {
          state[96] &= 0xFFFFFFFE;
          setPlayerPose(1);
          facingLeft[0] = true;
          spriteVelX[0] = 0;
          spriteZ[0] = 0;
          state[3] = 28;
        }
      }
      // battleActive is cleared before the camera update each frame. Effect 27 plays only on the
      // frame it turns on, and canAdvance records that it has already played.
      battleActive = false;
      if (state[77] != 2) {
        updateCamera();
      } else {
        scrollCamera();
      }
      if (battleActive) {
        if (!canAdvance) {
          canAdvance = true;
          playEffect(27);
        }
      } else {
        canAdvance = false;
      }
      if (!battleActive2) {
        buildVisibleSprites(currentTiles);
      } else {
        buildVisibleSprites(rankedSprites);
      }
      if ((state[3] == 39) || (state[3] == 28) || (state[3] == 40) ||
          (state[3] == 44)) {
        setMessages(" ", " ");
      }
      bossMode = true;
      updateTutorial();
      break;

    case 17:
    case 45:
      state[87]--;
      // This leaves once the timer goes negative or the confirm mask or key is held.
      if (!isKeyHeld(keyMasks[0] | 1 << keyCodes[0]) && (state[87] >= 0)) {
        break;
      }
      showMainMenu();

      break;

    case 40:
    case 28:
    case 44:
      // The exit walk moves 3 pixels per frame, leftward only in scene 44. Once the player is
      // outside x = -32 to 278, the next section is built.
      spriteX[0] += (state[3] != 44) ? 3 : -3;
      if (state[63] != 0) {
        copyPlayerState(93);
      }
      if ((spriteX[0] <= 278) && (spriteX[0] >= -32)) {
        break;
      }
      // Only slots 1 to 88 are cleared. Slots 89 to 93 are kept, including 93, which
      // copyPlayerState fills.
      for (int slot = 1; slot < 89; slot++) {
        spriteType[slot] = 0;
        spriteIds[slot] = -1;
      }
      spriteX[0] = 40;
      spriteY[0] = 200;
      spriteZ[0] = 0;
      spriteVelX[0] = 0;
      facingLeft[0] = true;
      state[25] = 0;
      state[20] = 0;
      state[14] = 0;
      state[74] = 0;
      // state[77] counts sections. Section 2 scrolls the camera instead of following, and section
      // 8 shows a different message.
      state[77]++;
      loadMapScripts();
      computeStageWidth();
      spawnStageObjects();
      collectLayerTiles();
      buildCollisionMap();
      updateTileFlags();
      scrollSpeed = 0;
      battleActive2 = true;
      runScriptStep(80);
      if (state[3] == 40) {
        resetState(23, 38);
        setMessages("暂停", labels[1]);
      } else {
        state[3] = 13;
        if (state[77] == 8) {
          setMessages(getText(92, 1), " ");
        } else {
          setMessages("暂停", "商城");
        }
      }
      setPlayerPose(0);
      break;

    case 38:
      updateGame();
      if ((state[65] & 1) != 0) {
        updateSprite3(state[91]);
      }
      if (state[63] != 0) {
        copyPlayerState(93);
      }
      // While the dialog is up, the falling pickups in slots 33 to 64 (types 43 to 50, state 10)
      // are still allowed to land.
      for (int slot = 33; slot < 65; slot++) {
        if ((spriteType[slot] >= 43) && (spriteType[slot] <= 50) &&
            (spriteState[slot] == 10)) {
          spriteX[slot] += spriteVelX2[slot];
          spriteZ[slot] += spriteAccel[slot];
          spriteAccel[slot] += 256;
          if (spriteZ[slot] > 0) {
            spriteState[slot] = 0;
          }
        }
      }
      if (!battleActive2) {
        buildVisibleSprites(currentTiles);
      } else {
        buildVisibleSprites(rankedSprites);
      }
      break;

    case 42:
      // state[89] counts key-free frames and is not reset when a key is pressed. It must reach 4
      // before the selection screen opens.
      if (((keyStates[1] | keyStates[0]) == 0) &&
          ((++state[89]) > 3)) {
        state[3] = 32;
        state[88] = 0;
        setMessages(" ", " ");
        state[61] = playerStats[6];
        bossMode = false;
        comboCounter = 0;
      }
      break;

    case 14:
      resetGame(true);
      setPlayerPose(1);
      state[3] = 15;
      playEffect(7);
      break;

    case 39:
      spriteY[0] += 3;
      if (spriteY[0] > 210) {
        state[3] = 28;
      }
      if (state[63] != 0) {
        copyPlayerState(93);
      }
      break;

    case 19:
      if ((--state[23]) == 0) {
        state[3] = 95;
      }
      break;

    case 18:
      if ((--state[23]) == 0) {
        state[3] = 19;
        state[23] = 60;
      }
      break;

    case 23:
      if ((state[25] <= 3) && (state[25] >= 2)) {
        triggerNextWave();
      }
      bossMode = false;
      state[23]--;
      if (state[23] != 0) {
        // This list was filled on the frame that entered hit-stop. Scene 23 never resets
        // state[22], so the same targets shake every frame until the timer ends.
        for (int i = 0; i < state[22]; i++) {
          int hit = hitSprites[i];
          offsetX[hit] = -offsetX[hit];
          if (hit == 0) {
            // The player is pushed back 8 pixels per hit-stop frame, but only when it is not in
            // state 32 or 5 and x is strictly between 8 and 232.
            if ((state[25] != 32) && (state[25] != 5)) {
              if ((8 < spriteX[0]) && (spriteX[0] < 240 - 8)) {
                moveIfClear(0, facesRight[0] ? 8 : -8, 0, collisionMap2);
              }
            }
          }
        }
      } else {
        state[3] = 13;
        for (int i = 0; i < state[22]; i++) {
          int hit = hitSprites[i];
          offsetX[hit] = 0;
        }
      }
      break;

    case 24:
      // Above 90, the timer always counts down. Below 90, it holds while state[70] is still being
      // spent.
      if ((state[23] >= 90) || (state[70] == 0)) {
        state[23]--;
      }
      if ((state[23] >= 0) && ((state[23] >= 90) || !isKeyHeld(keyMasks[0] | 1 << keyCodes[0]))) {
        if (state[23] < 90) {
          if (state[70] != 0) {
            spendGold();
          }
        }
      } else

      {
        // Confirming or timing out while state[70] is left adds the rest at once and restarts the
        // timer at 120. The scene only moves on when this branch is reached with nothing left.
        if (state[70] != 0) {
          addScore(state[70], false);
          state[70] = 0;
          state[23] = 120;
          break;
        }
        for (int slot = 1; slot < 94; slot++) {
          spriteType[slot] = 0;
        }
        for (int slot = 1; slot < 94; slot++) {
          releaseSprite(slot);
        }
        if (state[43] == 1) {
          updateStat(playerStats[6]);

          initHud();
        } else if (state[43] != 5) {
          restartLevel();
        } else {
          resetState(25, 38);
        }
        if ((state[65] & 1) != 0) {
          state[65] &= 0xFFFFFFFE;
          spriteActive2[0] = true;
          spriteFlags[state[91]] &= 0xFFFFFFDF;
        }
      }
      break;

    case 43:
      // The sub-phase is in state[114]: 5 sets up, 0 counts in, 1 plays, 4 pauses for 13 frames,
      // and 2 or 3 tallies the bonus. The image index is playerStats[6] + 19, so a value of 2
      // gives 21.
      if (state[114] == 5) {
        itemTable[0][102] = (short) addImage(itemTable[0][102], 290 + playerStats[6] - 271, 0);
        itemTable[0][94] = (short) addImage(itemTable[0][94], 290 + playerStats[6] - 271, 0);
        itemTable[0][95] = (short) addImage(itemTable[0][95], 290 + playerStats[6] - 271, 0);
        itemTable[0][97] = (short) addImage(itemTable[0][97], 290 + playerStats[6] - 271, 0);
        
        state[114] = 0;
      } else if (state[114] == 0) {
        if (state[115] == 30) {
          playSound(8);
        }
        state[115]--;
        if (state[115] < 0) {
          state[114] = 1;
          // Play lasts 20 * divisor frames, which is 200 while divisor is 10.
          state[115] = 20 * divisor;
          initSprite(state[111], 26);
          initSprite(state[112], 445);
          initSprite(state[113], 442);
          state[116]--;
        }
      } else if (state[114] == 1) {
        int btnClicked = 0;
        state[115]--;
        if (state[115] < 0) {
          state[118] = 13;
          state[114] = 4;
        }
        if ((state[116] == 0) && (!spriteActive[state[113]])) {
          state[116]--;

          state[118] = 13;
          state[114] = 4;
        } else if (frameTicks[state[111]] < 0) {
          state[116]--;
          if (state[116] > 4) {
            initSprite(state[111], 26);
            initSprite(state[112], 445);
            initSprite(state[113], 442);
          } else {
            initSprite(state[111], 27);
            initSprite(state[112], 446);
            initSprite(state[113], 443);
          }
        } else if ((state[117] & 1) == 0 &&
                        ((isKeyHeld(keyMasks[6] | 1 << keyCodes[4]))) &&
                        !((isKeyTapped(keyMasks[5] | 1 << keyCodes[3])))) {
          btnClicked = 1;
        } else if ((state[117] & 1) != 0 &&
                        ((isKeyHeld(keyMasks[5] | 1 << keyCodes[3]))) &&
                        !((isKeyTapped(keyMasks[6] | 1 << keyCodes[4])))) {
          btnClicked = 1;
        }
        if (btnClicked == 1) {
          // Effect 30 sounds on the 1st, 5th, 9th and so on of the accepted presses.
          if ((state[117] & 3) == 0) {
            playEffect(30);
          }
          state[117]++;
          frameTicks[state[111]] = 0;
          frameTicks[state[112]] = 0;
          frameTicks[state[113]] = 0;
        }
      } else if (state[114] == 4) {
        state[118]--;
        if (state[118] < 0) {
          state[70] = 0;
          // If time remains, the bonus is 27000 plus 1000 per whole divisor frames left; with 150
          // frames left that is 27000 + 15000. Otherwise, with state[116] above 4, the bonus is
          // 2000 times (9 - state[116]). At 4 or below, it is 10000 plus 3000 per step below 4.
          if (state[115] >= 0) {
            state[69] = 27000;
            state[71] = state[115] / divisor;
            state[71] *= 1000;
            state[114] = 3;
          } else {
            if (state[116] > 4) {
              state[119] = 9 - state[116];
              state[69] = state[119] * 2000;
              state[120] = 0;
              state[71] = 0;
            } else {
              state[119] = 5;
              state[69] = 10000;
              state[120] = 4 - state[116];
              state[71] = state[120] * 3000;
            }
            state[114] = 2;
          }
          state[118] = 39;
          state[70] = state[69] + state[71];
        }
      } else if (state[114] == 2 || state[114] == 3) {
        state[118]--;
        // The score is added once, when the timer hits 0 or on confirm. Setting the timer to -1
        // blocks both tests, and the timer then runs 36 more frames before the slots are cleared.
        if ((state[118] == 0) ||
            ((isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) && (state[118] > 0))) {
          addScore(state[70], false);
          state[118] = -1;
        }
        if (state[118] < -36) {
          spriteIds[state[112]] = -1;
          spriteIds[state[113]] = -1;
          spriteIds[state[111]] = -1;
          spriteType[state[113]] = 0;
          spriteType[state[112]] = 0;
          spriteType[state[111]] = 0;
          resetGame(true);
          restartLevel();
        }
      }
      buildVisibleSprites(currentTiles);
      break;

    case 41:
      state[23]--;
      // Confirm first pays out any remaining state[70] and restarts the 120-frame timer. A second
      // confirm with nothing left picks the ending.
      if (isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) {
        if (state[70] != 0) {
          addScore(state[70], false);
          state[70] = 0;
          state[23] = 120;
          break;
        }
        updateStat(playerStats[6]);

        if (state[128] != 0) {
          resetState(26, 38);
        } else if (actionPending) {
          playSound(5);
          resetState(27, 38);
        } else {
          resetState(28, 38);
        }
        setMessages("暂停", labels[1]);
      } else if ((state[23] < 115) && (state[70] != 0)) {
        spendGold();
      }
      break;

    case 32:
      if (comboCounter == 0) {
        if ((isKeyHeld((1 << keyCodes[1] | keyMasks[3]))
                         ) ||
            isKeyHeld((1 << keyCodes[2] | keyMasks[4]))) {
          // Either vertical key toggles state[88] between the two rows. The horizontal keys cycle
          // state[61] through 0 to 4 with wraparound.
          state[88] ^= 1;
        } else if (((isKeyHeld(keyMasks[0] | 1 << keyCodes[0])))) {
          if (state[88] != 0) {
            startLevel(17);
          } else {
            // A changed choice takes two frames: one to save and reload (comboCounter 1), then one
            // to start play (2). An unchanged choice goes straight to 2.
            if (playerStats[6] != state[61]) {
              comboCounter = 1;
            } else {
              comboCounter = 2;
            }
          }
        } else if ((isKeyHeld((1 << keyCodes[3] | keyMasks[5])))) {
          if ((--state[61]) < 0) {
            state[61] = 4;
          }
        } else if ((isKeyHeld((1 << keyCodes[4] | keyMasks[6])))) {
          if ((++state[61]) > 4) {
            state[61] = 0;
          }
        }
      } else if (comboCounter == 1) {
        spriteActive[0] = false;
        playerStats[6] = state[61];
        saveSlots(6);
        loadPlayerData();
        onTouchMove(2, 1 + playerStats[6]);
        busy = true;
        comboCounter++;
      } else {
        active2 = true;
        bossMode = true;
        spriteActive[0] = true;
        state[67] = 0;
        state[94] = 2;
        state[68] = 0;
        dirtyFlag = true;
        initPlayer();
        resumeMusic();
        state[3] = 13;
        pendingTimer = 10;
        setMessages("暂停", "商城");
      }
      break;

    default:
      break;
    }
    sortSprites();
  }

	public void drawObjectLayer(Graphics g, short[] array, int clipTop) // 绘制场景
	{
		
		g.setColor(0x000000);
		// Coordinates are relative to a 240x240 area, and the margin is half the excess. A
		// 320-wide screen gives 40, so the clip starts at -40.
		g.setClip(-(getWidth() - 240) / 2, -(getHeight() - 240) / 2,
				getWidth(), getHeight());
		g.fillRect(-(getWidth() - 240) / 2,
				-(getHeight() - 240) / 2,
				(getWidth() - 240) / 2,
				(getHeight() - 240) / 2);
		g.fillRect(240, -(getHeight() - 240) / 2,
				(getWidth() - 240) / 2,
				(getHeight() - 240) / 2);

		g.setClip(0, clipTop, 240, 240 - clipTop);

		if (state[77] >= 4 && state[77] <= 8) {
			g.setColor(0x4D3C0A);
			g.drawLine(0, 239, 239, 239);
		} else if (state[77] == 10) {
			g.setColor(0x000000);
			g.drawLine(0, clipTop, 239, clipTop);
		}

		// The array holds (id, x, y) triples walked from last to first, so earlier triples are
		// painted over later ones. Its length must be a multiple of 3.
		for (int i = array.length - 3; i >= 0; i -= 3) {
			int imgId = array[i];
			int x = array[i + 1];
			int y = array[i + 2];

			// Ids 512..1023 are skipped. Ids from 1024 index animTable by their low 10 bits and
			// use x as the right edge. Lower ids index imageIds and use x as the left edge.
			if (imgId < 512 || imgId >= 1024) {
				int width;

				if (imgId >= 1024) {
					width = getImageWidth(animTable[imgId & 0x3FF]);
					x -= width;
				} else {
					width = getImageWidth(imageIds[imgId]);

					// When state[77] is 9, the triple at index 357 is drawn twice, the second copy
					// 13 pixels further right, so its width grows by 13 for the visibility test.
					if (state[77] == 9 && i == 357) {
						width += 13;
					}
				}

				// state[14] is added to every x. An object is drawn only if part of its width
				// falls inside the 240-pixel row.
				if ((x + state[14]) > -width && (x + state[14]) < 240) {
					if (imgId < 512) {
						if (state[77] == 9 && i == 357) {
							drawImage(g, imageIds[imgId], x + state[14], y + clipTop);
							x += 13;
						}

						if (state[77] == 1) {
							if (i == 6) {
								g.setColor(0x382112);

								g.fillRect(x + state[14] + width - 2, y + clipTop + 30, 2, 18);
							} else if (i == 9) {
								g.setColor(0x546687);
								g.fillRect(x + state[14] + width - 2, y + clipTop + 4, 2, 5);
							}
						}

						if (state[77] == 6 && imageIds[imgId] >= 0x1CF
								&& imageIds[imgId] <= 0x1D2) {
							y += 1;
						}

						drawImage(g, imageIds[imgId], x + state[14], y + clipTop);
					} else if (imgId >= 0x400) {
						drawImageRegion(g, animTable[imgId & 0x3FF], x + state[14], y + clipTop, 2);
					}
				}
			}
		} // next image

		// Restores the clip to the whole area plus 2*borderOffset rows above it.
		g.setClip(0, 0 - borderOffset*2, 240, 240+borderOffset*2);
	}

	/**
	 * Draw line of text in the canvas with an FS shadow
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param y
	 *            The y position of the text
	 */
	public void drawLabel(Graphics g, String text, int y) {
		// comboTimer shifts text down except in titleMode, the same in every text helper.
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0x6060FF);
		g.drawString(text, 121, y + 1 + yOff,
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFFFFFF);

		if (state[3] == 97
				&& text.equals("QQ\u6e38\u620f\u4e2d\u5fc3")) {
			g.setColor(0xFF0000);
		}

		g.drawString(text, 120, y + yOff, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Draw line of text in the canvas with an outline around it
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param y
	 *            The y position of the text
	 */
	public void drawOutlinedLabel(Graphics g, String text, int y) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0x6060FF);
		g.drawString(text, 121, y + yOff, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString(text, 119, y + yOff, Graphics.TOP
				| Graphics.HCENTER);

		g.drawString(text, 120, y + 1 + yOff, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString(text, 120, y - 1 + yOff, Graphics.TOP
				| Graphics.HCENTER);

		g.setColor(0xFFFFFF);
		g.drawString(text, 120, y + yOff, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Draw line of text in the canvas with text color, shadow color
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param y
	 *            The y position of the text
	 * @param tr
	 *            The red intensity of the text
	 * @param tg
	 *            The green intensity of the text
	 * @param tb
	 *            The blue intensity of the text
	 * @param sr
	 *            The red intensity of the shadow
	 * @param sg
	 *            The green intensity of the shadow
	 * @param sb
	 *            The blue intensity of the shadow
	 */
	public void drawColoredText(Graphics g, String text, int y, int tr, int tg,
			int tb, int sr, int sg, int sb) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(sr, sg, sb);
		g.drawString(text, 121, y + 1 + yOff,
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(tr, tg, tb);
		g.drawString(text, 120, y + yOff, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draw line of text in the canvas aligned to the left with a FS shadow
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param x
	 *            The x position of the text
	 * @param y
	 *            The y position of the text
	 */
	public void drawLeftText(Graphics g, String text, int x, int y) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0x6060FF);
		g.drawString(text, x + 1, y + 1 + yOff,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y + yOff, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw line of text in the canvas aligned to the right with a FS shadow
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param x
	 *            The x position of the text
	 * @param y
	 *            The y position of the text
	 */
	public void drawRightText(Graphics g, String text, int x, int y) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0x6060FF);
		g.drawString(text, x + 1, y + 1 + yOff,
				Graphics.TOP | Graphics.RIGHT);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y + yOff, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draw line of text in the canvas in the current color, aligned by the
	 * given mode
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param x
	 *            The x position of the text
	 * @param y
	 *            The y position of the text
	 * @param align
	 *            1:right 2:center 0:left
	 */
	public int drawAlignedText(Graphics g, String text, int x, int y, int align) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		// Centered text ignores x and uses 120. The returned x is unchanged. The current color is
		// used.
		if (align == 2) // Center
		{
			g.drawString(text, 120, y + yOff, Graphics.TOP
					| Graphics.HCENTER);
		} else if (align == 1) // Right
		{
			g.drawString(text, x, y + yOff, Graphics.TOP
					| Graphics.RIGHT);
		} else // Default: Left
		{
			g.drawString(text, x, y + yOff, Graphics.TOP
					| Graphics.LEFT);
		}

		return x;
	}

	/**
	 * Draw multi-line text in the canvas with an FS shadow
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param text
	 *            A text line to draw in the canvas
	 * @param y
	 *            The y position of the text
	 */
	public int drawMultiLineText(Graphics g, String text, int y) {
		int numLines = 0;
		int pos;

		// Each '%' moves down one font height even when the piece before it is empty. Returns the
		// '%' count plus one; "A%B" gives 2.
		while ((pos = text.indexOf("%")) != -1) {
			if (pos != 0) {
				drawLabel(g, text.substring(0, pos), y);
			}

			text = text.substring(pos + 1);
			y += g.getFont().getHeight();
			++numLines;
		}

		drawLabel(g, text, y);

		return numLines + 1;
	}

	/**
	 * Return a split array where a % token was encountered
	 * 
	 * @param text
	 *            A text line containing a % token
	 */
	public String[] splitByPercent(String text) {
		String[] parts = null;
		int pos = 0;
		int count = 0;

		// Counting starts at index 1, so a leading '%' is not counted, just as the second loop
		// stores no empty piece. "ab%cd" gives {"ab","cd"}. With "%%" inside, the skipped empty
		// pieces leave null entries at the end.
		while ((pos = text.indexOf("%", pos + 1)) != -1) {
			++count;
		}

		parts = new String[count + 1];
		count = 0;

		while ((pos = text.indexOf("%")) != -1) {
			if (pos != 0) {
				parts[count++] = text.substring(0, pos);
			}

			text = text.substring(pos + 1);
		}

		parts[count] = text;

		return parts;
	}

	/**
	 * Draw a dot graphically in the canvas
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param x
	 *            The x position of the dot
	 * @param y
	 *            The y position of the dot
	 */
	public void drawCursorDot(Graphics g, int x, int y) {
		int yOff = comboTimer;

		if (titleMode) {
			yOff = 0;
		}

		g.setColor(0xFFFFFF);
		g.drawLine(x, y + yOff, x, y + yOff);
		g.drawLine(x + 1, y + 1 + yOff, x + 1, y + 1 + yOff);
		g.setColor(0x6060FF);
		g.drawLine(x + 2, y + 2 + yOff, x + 2, y + 2 + yOff);
	}

	/**
	 * Return a random number between 0 and limit
	 * 
	 * @param limit
	 *            The upper bound of the return value
	 */
	public int randomInt(int limit) {
		// Linear congruential step on the seed in state[8]. The multiply may wrap, but only the
		// low 15 bits are kept, so the seed always stays in 0..32767.
		state[8] = state[8] * 0x41C64E6D + 0x3039;
		state[8] &= 0x7FFF;

		// Scales the seed to 0..limit-1 for a positive limit; seed 16384 with limit 10 gives 5.
		// The product must fit in an int, which holds for limit up to 65538.
		return state[8] * limit / 32768;
	}

	/**
	 * Draw a number in the canvas as an image
	 * 
	 * @param g
	 *            The MIDP graphics context
	 * @param x
	 *            The x position of the number
	 * @param y
	 *            The y position of the number
	 * @param stepX
	 *            The horizontal step between digits
	 * @param num
	 *            The number
	 * @param power
	 *            The place value of the highest digit
	 * @param imgOffset
	 *            The offset for the start of the font
	 */
	public void drawNumber(Graphics g, int x, int y, int stepX, int num,
			int power, int imgOffset) {
		// Places advance even when leading zeros are skipped, so the number ends at a fixed
		// position. num 42, power 1000, step 8 draws 4 at x+16 and 2 at x+24. power must be a
		// power of ten, with num below 10*power.
		int digitValue;
		int val = num;
		int digitX = x;

		do {
			// leading zeros are skipped, zeros after the first digit are drawn
			if (num >= power || power == 1) {
				digitValue = val / power;
				drawImage(g, imageIds[imgOffset + digitValue], digitX, y);
				val -= digitValue * power;
			}

			digitX += stepX;
			power /= 10;
		} while (power != 0);
	}

	/**
	 * Store player values
	 * 
	 * @param type
	 *            The value to store; 17 or more stores all of them
	 */
	public void saveSlots(int type) {
		// Record ids 1..17 hold playerStats 0..16. type must not be negative.
		if (type >= 17) {
			for (int i = 0; i < 17; ++i) {
				writeRecordValue(i + 1, playerStats[i]);
			}
		} else {
			writeRecordValue(type + 1, playerStats[type]);
		}
	}

	/**
	 * Load the stored player values
	 */
	public void loadSlots() {
		for (int i = 0; i < 17; ++i)
			playerStats[i] = readRecordValue(i + 1);
	}

	/**
	 * Reset the scripted scene state
	 * 
	 * @param sequenceId
	 *            The sequence to run
	 * @param sceneId
	 *            The value stored as the current scene
	 */
	public void resetState(int sequenceId, int sceneId) {
		if (sequenceId == 0) {
			tutorialStep = 0;
		}

		// A state[123] of 3 sends the next updateGame straight into script stepping.
		state[124] = sequenceId;
		state[123] = 3;
		state[122] = 0;
		state[126] = 0;
		runFlag = false;
		state[121] = -1;
		state[125] = 0;
		actionPending = false;
		state[134] = 0x200;
		state[140] = -1;
		titleDismissed = false;
		spriteVelX[0] = 0;

		if ((state[65] & 1) == 0) {
			spriteZ[0] = 0;
			offsetY[0] = 0;
		}

		state[129] = -1;
		state[131] = state[135] = 0;

		for (int i = 0; i < 6; i++) {
			actorFlagA[i] = actorFlagB[i] = actorFlagC[i] = actorFlagD[i] = actorFlagE[i] = actorFlagF[i] = false;
		}

		// Only slots 65..88 holding these four types are released and emptied.
		for (int i = 65; i < 89; i++) {
			if (spriteType[i] == 69 || spriteType[i] == 68
					|| spriteType[i] == 256 || spriteType[i] == 75) {
				releaseSprite(i);
				spriteType[i] = 0;
			}
		}

		state[132] = 0;
		flagB = false;
		state[137] = 0;
		state[138] = -1;
		active2 = true;
		bossLoaded = false;
		state[25] = 0;
		state[20] = 0;
		state[3] = sceneId;
		setMessages(labels[0], " ");
	}

	/**
	 * Update the scripted scene
	 */
	public void updateGame() {
		int keepRunning = 1;

		if (state[123] == 0) {
			return;
		}

		if (state[129] >= 0) {
			// Moves 4 per frame toward the target in state[129], then corrects by the remaining
			// difference so the view lands exactly on it. A value of -1 means no target.
			if ((-state[14]) > state[129]) {
				scrollView(-4);

				if ((-state[14]) <= state[129]) {
					scrollView(state[129] + state[14]);
					state[129] = -1;
				}
			} else {
				scrollView(4);

				if (-state[14] >= state[129]) {
					scrollView(state[129] + state[14]);
					state[129] = -1;
				}
			}
		}

		// state[135] counts the frames left in which every used slot 1..32 is shifted by
		// state[136].
		if (state[135] > 0) {
			state[135] -= 1;

			for (int i = 1; i < 33; i++) {
				if (spriteType[i] != 0) {
					spriteX[i] += state[136];

					if (state[135] != 0) {
						// Frame 94+(type-2)*24 is set only when not already showing, so it is not
						// restarted each frame. The last frame switches to 93+(type-2)*24; type 3
						// gives 118, then 117.
						if (animFrame[i] != 94 + (spriteType[i] - 2) * 24)
							initSprite(i, 94 + (spriteType[i] - 2) * 24);
					} else {
						initSprite(i, 93 + (spriteType[i] - 2) * 24);
					}
				}
			}

		}

		if (state[131] > 0) {
			state[131] -= 1;
			scrollView(state[130]);
		}

		for (int i = 0; i < 6; i++) {
			if (actorFlagA[i]) {
				// Moves x toward charWidths by the magnitude spriteVelX2, snapping to the target
				// on overshoot. The y motion below does the same toward attackPower.
				if (spriteX[actorRefs[i]] > charWidths[actorRefs[i]]) {
					spriteX[actorRefs[i]] -= spriteVelX2[actorRefs[i]];

					if (spriteX[actorRefs[i]] <= charWidths[actorRefs[i]]) {
						spriteX[actorRefs[i]] = charWidths[actorRefs[i]];
						actorFlagA[i] = false;
					}
				} else {
					spriteX[actorRefs[i]] += spriteVelX2[actorRefs[i]];

					if (spriteX[actorRefs[i]] >= charWidths[actorRefs[i]]) {
						spriteX[actorRefs[i]] = charWidths[actorRefs[i]];
						actorFlagA[i] = false;
					}
				}
			}

			if (actorFlagB[i]) {
				if (spriteY[actorRefs[i]] > attackPower[actorRefs[i]]) {
					spriteY[actorRefs[i]] -= spriteVelY[actorRefs[i]];

					if (spriteY[actorRefs[i]] <= attackPower[actorRefs[i]]) {
						spriteY[actorRefs[i]] = attackPower[actorRefs[i]];
						actorFlagB[i] = false;
					}
				} else {
					spriteY[actorRefs[i]] += spriteVelY[actorRefs[i]];

					if (spriteY[actorRefs[i]] >= attackPower[actorRefs[i]]) {
						spriteY[actorRefs[i]] = attackPower[actorRefs[i]];
						actorFlagB[i] = false;
					}
				}
			}

			if (actorFlagC[i]) {
				// Here spriteVelY is signed, and only reaching attackPower in its direction ends
				// the motion. A zero velocity never ends it.
				if (((spriteVelY[actorRefs[i]] > 0) && (spriteY[actorRefs[i]] >= attackPower[actorRefs[i]]))
						|| ((spriteVelY[actorRefs[i]] < 0) && (spriteY[actorRefs[i]] <= attackPower[actorRefs[i]]))) {
					actorFlagC[i] = false;
				} else {
					spriteY[actorRefs[i]] += spriteVelY[actorRefs[i]];
				}
			}

			if (actorFlagD[i]) {
				// The decrement comes first, so a count of 3 moves for 2 frames and clears on the
				// third.
				spriteCountdown[actorRefs[i]] -= 1;

				if (spriteCountdown[actorRefs[i]] > 0) {
					spriteX[actorRefs[i]] += spriteVelX2[actorRefs[i]];
				} else {
					actorFlagD[i] = false;
				}
			}

			if (actorFlagE[i]) {
				// Acceleration grows by 256 a frame and z stops clamped at defense2. An upward
				// start only ends once z passes defense2.
				spriteZ[actorRefs[i]] += spriteAccel[actorRefs[i]];
				spriteAccel[actorRefs[i]] += 256;

				if (spriteZ[actorRefs[i]] > defense2[actorRefs[i]]) {
					spriteZ[actorRefs[i]] = defense2[actorRefs[i]];
					actorFlagE[i] = false;
				}
			}
		}

		// Steps run in a loop within one frame. Case 1 repeats while executeScriptStep returns
		// true, cases 3 and 4 go on to the next pass, and every waiting case sets keepRunning to 0
		// so it resumes next frame. A state[123] outside 1 to 10 reached here with keepRunning
		// still 1 keeps the loop spinning.
		while (keepRunning != 0 && state[124] != -1) {
			switch (state[123]) {
			case 1: { // 某些方法之后会跳转到此case执行剧本中各个指令
				keepRunning = executeScriptStep() ? 1 : 0;
				break;
			}
			case 2: {
				// A state[133] of -1 turns this off. Otherwise state[139] counts down every frame
				// and only the values 10 and 0 act.
				if (state[133] != -1) {
					state[139] -= 1;

					if (state[139] == 10 || state[139] == 0) {
						if (state[133] == 0) {
							itemTable[0][113] = (short) addImage(
									itemTable[0][113], 0x0F, 0);
						} else if (state[133] == 1) {
							// When state[139] is 10 this adds image 0x11, and when it is 0 it adds
							// 0x12. Below 0 nothing more is added.
							itemTable[0][113] = (short) addImage(
									itemTable[0][113], 0x121
											- (state[139] / 10) - 0x10F, 0);
						} else if (state[133] == 2) {
							itemTable[0][113] = (short) addImage(
									itemTable[0][113], 0x10, 0);
						}
					}
				}

				if (state[126] > 0) {
					scrollView(6);
					state[126] -= 4;

					if (state[126] <= 0 && animFrame[0] != 0
							&& (state[65] & 1) == 0) {
						setPlayerPose(0);
					}

					movePlayer(2, 0);

					if (spriteX[0] < 60) {
						if (state[126] <= 0) {
							spriteX[0] = 60;
						} else {
							spriteX[0] += 8;

							if (spriteX[0] > 60) {
								spriteX[0] = 60;
							}
						}
					}
				} else {
					if (state[121] == 0) {
						// Starting from -2, focusState counts up through -1 to 0 before this
						// one-time setup runs.
						if (focusState == 0) {
							focusState = 1;
							onTouchDown(0, 1);
							onTouchDown(1, 3 + state[43]);
							onTouchDown(2, 2);
						} else {
							// getState is called on every frame this branch runs, whatever the
							// value of focusState.
							int focusStep = focusState;

							// while the player reports 400 the sequence holds its step
							boolean waiting = (renderer.getState() == 400);

							if (focusStep == 1) {
								playClip(1);
							} else if (focusStep == 2) {
								if (waiting) {
									--focusState;
								} else {
									playClip(3 + state[43]);
								}
							} else if (focusStep == 3) {
								if (waiting) {
									--focusState;
								}
							} else if (focusStep == 14) {
								playClip(2);
							} else if (focusStep == 15) {
								if (waiting) {
									--focusState;
								}
							} else if (focusStep == 16) {
								// Jumping from 16 to 35, the increment below makes it 36, so nine
								// more frames pass before 45 allows dismissal.
								focusState = 35;
							}

							++focusState;

							if (focusState > 100) {
								focusState = 100;
							}
						}
					}

					if (isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) {
						// Dismissal needs a nonzero action or, for action 0, the sequence reaching
						// 45.
						if (state[121] != 0 || focusState >= 45) {
							state[123] = 1;
							titleDismissed = true;
						}
					} else if (isKeyHeld(keyCodes[17])) {
						counter = 0;

						if (state[121] != 0 || focusState >= 45) {
							state[123] = 1;
							titleDismissed = true;
						}
					}
				}

				keepRunning = 0;
				break;
			}
			case 3: {
				state[123] = 1;
				break;
			}
			case 4: {
				if (state[3] == 13 || state[3] == 23) {
					setMessages(labels[0], "\u5546\u57ce");
				}

				state[124] = -1;
				spriteVelY[0] = 0;
				break;
			}
			case 5: { // 人物登场
				state[126] -= 8;
				spriteX[0] += 8;
				scrollView(8);

				if (state[126] == 16) {
					// The hop starts at exactly 16 remaining, so state[126] must be a multiple of
					// 8 above 16. With 192 added each frame, the upward speed of -2688 is used up
					// after 14 frames. The 8-pixel move and scroll go on during the hop.
					spriteAccel[0] = -2688;
					setPlayerPose(8);
				} else if (state[126] < 16) {
					spriteZ[0] += spriteAccel[0];
					spriteAccel[0] += 192;

					if (spriteAccel[0] > 0 && spriteZ[0] > 0) {
						spriteZ[0] = 0;
						state[123] = 1;
						setPlayerPose(0);
						state[25] = 0;

						if (state[124] == 23) {
							state[102] = 320;
						}
					}
				}

				keepRunning = 0;
				break;
			}
			case 6: {
				if (isKeyHeld((1 << keyCodes[1]) | (1 << keyCodes[2]))
						|| isKeyHeld(keyMasks[3] | keyMasks[4])) {
					state[128] ^= 1;
				} else if (isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) {
					state[123] = 1;
					state[127] = 0;
				}

				keepRunning = 0;
				break;
			}
			case 7: {
				spriteX[state[76]] -= 4;

				if (spriteX[state[76]] < -32) {
					state[123] = 1;
					state[127] = 0;
				}

				keepRunning = 0;
				break;
			}
			case 8: {
				spriteX[0] += spriteVelX2[0];

				if ((spriteVelX2[0] < 0 && spriteX[0] < charWidths[0])
						|| (spriteVelX2[0] > 0 && spriteX[0] > charWidths[0])) {
					spriteX[0] = charWidths[0];
					state[123] = 1;
				}

				keepRunning = 0;
				break;
			}
			case 9: {
				if (isKeyHeld(1 << keyCodes[0])) {
					actionPending = false;
					runFlag = false;
					state[123] = 1;
					state[127] = 0;
					// This break leaves keepRunning at 1, so the script continues in the same frame.
					break;
				}

				keepRunning = 0;
				break;
			}
			case 10: { // wait until the motion selected by state[132] has finished
				int actor;

				// Only the first bit found, in the order 1, 2, 64, 128, 4, 8, 16, 32, is waited
				// on. With none of them set, the step never advances.
				if ((state[132] & 1) != 0) {
					if (state[129] < 0) {
						state[123] = 1;
					} else if (isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) {
						scrollView(state[129] + state[14]);
						state[123] = 1;
					}
				} else if ((state[132] & 2) != 0) {
					for (actor = 0; actor < 6 && !actorFlagA[actor]; actor++) {
						;
					}

					if (actor == 6) {
						state[123] = 1;
					}
				} else if ((state[132] & 64) != 0) {
					for (actor = 0; actor < 6 && !actorFlagB[actor]; actor++) {
						;
					}

					if (actor == 6) {
						state[123] = 1;
					}
				} else if ((state[132] & 128) != 0) {
					for (actor = 0; actor < 6 && !actorFlagC[actor]; actor++) {
						;
					}

					if (actor == 6) {
						state[123] = 1;
					}
				} else if ((state[132] & 4) != 0) {
					if (state[131] <= 0) {
						state[123] = 1;
					}
				} else if ((state[132] & 8) != 0) {
					for (actor = 0; actor < 6 && !actorFlagE[actor]; actor++) {
						;
					}

					if (actor == 6) {
						state[123] = 1;
					}
				} else if ((state[132] & 16) != 0) {
					if (spriteX[0] < charWidths[0]) {
						state[123] = 1;
					}
				} else if ((state[132] & 32) != 0) {
					// Breaks at the first actor not yet at its screen target (spriteX minus
					// state[14]), which leaves actor below 6 so the wait goes on. A finished actor
					// stores its current screen x in charWidths.
					for (actor = 0; actor < 6; actor++) {
						if (actorFlagF[actor]) {
							if (spriteX[actorRefs[actor]] - state[14] < charWidths[actorRefs[actor]]) {
								break;
							}

							charWidths[actorRefs[actor]] = spriteX[actorRefs[actor]]
									- state[14];
							actorFlagF[actor] = false;
						}
					}

					if (actor == 6) {
						state[123] = 1;
					}
				}

				if (state[123] == 1) {
					state[132] = 0;
				}

				keepRunning = 0;
				break;
			}
			}
		}
	}

	/**
	 * Set the current game action
	 * 
	 * @param actionId
	 *            The game action
	 */
	public void startAction(int actionId) {
		state[121] = actionId;
		actionPending = true;
		// A state[123] of 2 makes updateGame wait in its action case. Action 0 runs the focusState
		// sequence.
		state[123] = 2;
	}

    // Runs one command of the current script; returns true when the next command may follow at once.
    public boolean executeScriptStep() {
        // The commands that never assign this value return false, so the caller waits before
        // reading the next command.
        boolean advance = false;
        short cmd;
        // Reads the command at the script cursor: state[124] picks the script row and state[122]
        // is the position in that row. Commands with operands step state[122] onto each operand
        // before reading it, and the increment after the switch then moves past the last operand.
        // Any change to how many values a command reads must keep this cursor arithmetic in step.
        switch (cmd = scriptCommands[state[124]][state[122]]) {
            case 128:
                actionPending = true;
                state[121] = -1;
                state[127] = 0;
                advance = true;
                break;
            case 129:
                showMainMenu();
                actionPending = false;
                active2 = false;
                break;
            case 130:
                advance = true;
                break;
            case 131:
                advance = true;
                break;
            case 132:
                state[3] = 12;
                dialogDone = false;
                state[123] = 4;
                actionPending = false;
                active2 = false;
                advance = true;
                lastSlot = 0;
                pendingTimer = -1;
                if (state[43] == 1) {
                    // Clearing these slots drops the references, so the images for the stage
                    // picked by state[43] can be reclaimed. Other values of state[43] keep every
                    // image.
                    images[543] = null;
                    images[544] = null;
                    images[545] = null;
                    images[638] = null;
                    images[648] = null;
                    break;
                }
                if (state[43] == 2) {
                    images[614] = null;
                    images[615] = null;
                    images[616] = null;
                    images[617] = null;
                    images[620] = null;
                    break;
                }
                break;
            case 133:
                state[3] = 24;
                state[123] = 4;
                actionPending = false;
                active2 = false;
                playEffect(7);
                setMessages(" ", " ");
                advance = true;
                break;
            case 134:
                state[122]++;
                startAction(scriptCommands[state[124]][state[122]]);
                // Clears the result flag that command 135 tests later, so a branch only sees a
                // value set after this action started.
                state[128] = 0;
                state[123] = 6;
                advance = false;
                break;
            case 135:
                // The row operand is skipped even when the jump is not taken, so the cursor never
                // treats it as a command.
                state[122]++;
                if (state[128] != 0) {
                    state[124] = scriptCommands[state[124]][state[122]];
                    // This is set to -1, not 0, because the increment after the switch always runs
                    // and lands the cursor on position 0 of the new row.
                    state[122] = -1;
                }
                advance = true;
                break;
            case 136:
                state[122]++;
                startAction(scriptCommands[state[124]][state[122]]);
                initSprite(state[76], 382);
                state[123] = 7;
                break;
            case 137:
                state[122]++;
                state[124] = scriptCommands[state[124]][state[122]];
                state[122] = -1;
                advance = true;
                break;
            case 138:
                setPlayerPose(1);
                spriteVelX2[0] = -4;
                charWidths[0] = 180;
                state[123] = 8;
                advance = false;
                break;
            case 139:
                state[122]++;
                setPlayerPose(scriptCommands[state[124]][state[122]]);
                advance = false;
                break;
            case 140:
                // Item 5 is zeroed before the sum, so it adds nothing to state[70] when state[128]
                // is set.
                if (state[128] != 0) {
                    itemCounts[5] = 0;
                }
                state[70] = 0;
                for (int idx = 0; idx < 6; idx++) {
                    // Each term is multiplied before the halving and is truncated on its own. For
                    // example, a count of 3 and a cost of 5 with playerStats[5] == 0 gives 3*5*1/2
                    // = 7. With playerStats[5] == 1 it gives 15, and with playerStats[5] == 2 it
                    // gives 22.
                    state[70] += itemCounts[idx] * itemCosts2[idx] * (1 + playerStats[5]) / 2;
                }
                state[3] = 41;
                state[23] = 120;
                setMessages(" ", labels[1]);
                state[123] = 4;
                actionPending = false;
                active2 = false;
                advance = true;
                break;
            case 141:
                refreshItem();
                advance = true;
                break;
            case 142:
                runFlag = true;
                state[133] = -1;
                advance = true;
                break;
            case 143:
                state[122]++;
                state[133] = scriptCommands[state[124]][state[122]];
                // An operand of -1 means there is nothing to wait on, so the script goes on at
                // once and state[123] is left alone.
                if (state[133] == -1) {
                    advance = true;
                    break;
                }
                advance = false;
                state[123] = 2;
                state[139] = 20;
                break;
            case 144:
                enterScene(9);
                resetGame(true);
                state[123] = 4;
                actionPending = false;
                active2 = false;
                advance = true;
                break;
            case 145:
                state[122]++;
                playSound(scriptCommands[state[124]][state[122]]);
                advance = true;
                break;
            case 146:
                advance = false;
                // When canAdvance is false, no branch sets a bit and the script continues.
                if (!canAdvance) {
                    advance = true;
                } else if ((playerStats[7] & 1) == 0 && playerStats[5] == 2 && state[95] == 3) {
                    playerStats[7] |= 1;
                    state[125] = 0;
                    state[123] = 9;
                } else if ((playerStats[7] & 2) == 0 && playerStats[5] == 2) {
                    playerStats[7] |= 2;
                    state[125] = 1;
                    state[123] = 9;
                } else if ((playerStats[7] & 4) == 0 && playerStats[5] >= 1) {
                    playerStats[7] |= 4;
                    state[125] = 2;
                    state[123] = 9;
                } else {
                    advance = true;
                }
                // This runs on every path through this command, including the ones that changed
                // nothing.
                saveSlots(7);
                break;
            case 147:
                state[3] = 9;
                resetSprites();
                resetGame(true);
                state[123] = 4;
                actionPending = false;
                active2 = false;
                advance = true;
                break;
            case 148:
                state[122]++;
                state[129] = scriptCommands[state[124]][state[122]];
                advance = true;
                break;
            case 149:
                state[132] |= 1;
                state[123] = 10;
                advance = false;
                break;
            case 150:
                state[122]++;
                scrollView(scriptCommands[state[124]][state[122]] + state[14]);
                advance = false;
                break;
            case 151:
                // Frees every occupied sprite in slots 65 to 88. The type is zeroed after release
                // so that later passes treat the slot as empty.
                for (int idx = 65; idx < 89; idx++) {
                    if (spriteType[idx] != 0) {
                        releaseSprite(idx);
                        spriteType[idx] = 0;
                    }
                }
                break;
            case 152:
                actorRefs[0] = (short) spawnObject(15, 65, 24, 381, 48, 189, 0);
                facingLeft[actorRefs[0]] = true;
                actorRefs[2] = 0;
                facingLeft[0] = false;
                advance = true;
                break;
            case 153: {
                    state[122]++;
                    // The operand is an index into actorRefs, which holds 6 entries. The sprite
                    // arrays are then indexed through actorRefs[slot], not through slot itself.
                    short slot = scriptCommands[state[124]][state[122]++];
                    actorFlagA[slot] = true;
                    charWidths[actorRefs[slot]] = scriptCommands[state[124]][state[122]++];
                    spriteVelX2[actorRefs[slot]] = scriptCommands[state[124]][state[122]];
                    advance = true;
                    break;
                }
            case 154:
                state[132] |= 2;
                state[123] = 10;
                advance = false;
                break;
            case 155:
                actionPending = false;
                state[121] = -1;
                state[127] = 0;
                state[125] = 0;
                state[140] = -1;
                titleDismissed = false;
                advance = true;
                break;
            case 156: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]];
                    facingLeft[actorRefs[slot]] = !facingLeft[actorRefs[slot]];
                    advance = true;
                    break;
                }
            case 157: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]++];
                    initSprite(actorRefs[slot], scriptCommands[state[124]][state[122]]);
                    advance = true;
                    break;
                }
            case 158:
                state[122]++;
                state[130] = scriptCommands[state[124]][state[122]++];
                state[131] = scriptCommands[state[124]][state[122]];
                advance = true;
                break;
            case 159:
                state[132] |= 4;
                state[123] = 10;
                advance = false;
                break;
            case 160: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]];
                    defense2[actorRefs[slot]] = 0;
                    actorFlagE[slot] = true;
                    advance = true;
                    break;
                }
            case 161:
                state[132] |= 8;
                state[123] = 10;
                advance = false;
                break;
            case 162: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]++];
                    actorFlagD[slot] = true;
                    spriteCountdown[actorRefs[slot]] = scriptCommands[state[124]][state[122]++];
                    spriteVelX2[actorRefs[slot]] = scriptCommands[state[124]][state[122]];
                    advance = true;
                    break;
                }
            case 163:
                state[122]++;
                charWidths[0] = scriptCommands[state[124]][state[122]];
                state[132] |= 0x10;
                state[123] = 10;
                advance = false;
                break;
            case 164:
                state[129] = -1;
                state[131] = 0;
                advance = true;
                break;
            case 165: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]++];
                    charWidths[actorRefs[slot]] = scriptCommands[state[124]][state[122]];
                    state[132] |= 0x20;
                    state[123] = 10;
                    actorFlagF[slot] = true;
                    advance = false;
                    break;
                }
            case 166: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]++];
                    spriteVelX2[actorRefs[slot]] = scriptCommands[state[124]][state[122]++];
                    spriteAccel[actorRefs[slot]] = scriptCommands[state[124]][state[122]++];
                    defense2[actorRefs[slot]] = scriptCommands[state[124]][state[122]];
                    actorFlagE[slot] = true;
                    advance = true;
                    break;
                }
            case 167: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]];
                    facingLeft[actorRefs[slot]] = true;
                    advance = true;
                    break;
                }
            case 168: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]];
                    spriteActive2[actorRefs[slot]] = false;
                    advance = true;
                    break;
                }
            case 169: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]++];
                    actorFlagB[slot] = true;
                    attackPower[actorRefs[slot]] = scriptCommands[state[124]][state[122]++];
                    spriteVelY[actorRefs[slot]] = scriptCommands[state[124]][state[122]];
                    advance = true;
                    break;
                }
            case 170:
                state[132] |= 0x40;
                state[123] = 10;
                advance = false;
                break;
            case 171:
                actorRefs[0] = (short) state[76];
                break;
            case 172:
                actorRefs[0] = (short) spawnObject(15, 65, 24, 382, -24, 180, 0);
                facingLeft[actorRefs[0]] = true;
                actorRefs[1] = 0;
                break;
            case 173: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]];
                    // An operand of -1 means no actor, and 512 is used as the position. An actor
                    // whose animFrame is 435 is offset by 32.
                    if (slot != -1) {
                        state[134] = spriteX[actorRefs[slot]];
                        if (animFrame[actorRefs[slot]] == 435) {
                            state[134] += 32;
                        }
                    } else {
                        state[134] = 512;
                    }
                    advance = true;
                    break;
                }
            case 174:
                state[134] = spriteX[state[76]];
                advance = true;
                break;
            case 175:
                state[134] = spriteX[0];
                advance = true;
                break;
            case 176:
                state[122]++;
                state[135] = scriptCommands[state[124]][state[122]++];
                state[136] = scriptCommands[state[124]][state[122]];
                break;
            case 177:
                state[122]++;
                state[17] = scriptCommands[state[124]][state[122]];
                advance = true;
                break;
            case 178:
                if ((state[65] & 1) == 0) {
                    setPlayerPose(0);
                }
                advance = true;
                break;
            case 179:
                state[122]++;
                state[138] = scriptCommands[state[124]][state[122]];
                flagB = true;
                state[123] = 2;
                advance = true;
                break;
            case 180:
                flagB = true;
                advance = true;
                break;
            case 181:
                state[122]++;
                // The operand uses the same 201 base as commands 201 to 211, so 201 maps to 0.
                state[137] = scriptCommands[state[124]][state[122]] - 201;
                advance = true;
                break;
            case 182:
                // Frees every occupied sprite in slots 1 to 32. The type is cleared here in the
                // same way as in command 151.
                for (int idx = 1; idx < 33; idx++) {
                    if (spriteType[idx] != 0) {
                        releaseSprite(idx);
                        spriteType[idx] = 0;
                    }
                }
                break;
            case 183:
                state[122]++;
                initSprite(state[76], scriptCommands[state[124]][state[122]]);
                advance = false;
                break;
            case 184:
                state[122]++;
                actorRefs[scriptCommands[state[124]][state[122]]] = 0;
                advance = true;
                break;
            case 185: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]++];
                    actorFlagC[slot] = true;
                    attackPower[actorRefs[slot]] = scriptCommands[state[124]][state[122]++];
                    spriteVelY[actorRefs[slot]] = scriptCommands[state[124]][state[122]];
                    advance = true;
                    break;
                }
            case 186:
                state[132] |= 0x80;
                state[123] = 10;
                advance = false;
                break;
            case 187:
                state[140] = playerStats[6];
                advance = false;
                break;
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
                // Commands 201 to 211 map to state[125] values 0 to 10. Command 212 continues the
                // range from 6 upward, using playerStats[6].
                state[125] = cmd - 201;
                advance = true;
                break;
            case 212:
                state[125] = 6 + playerStats[6];
                advance = true;
                break;
            case 224:
                battleActive2 = false;
                startScene(38, 6);
                state[77] = 11;
                state[14] = 0;
                break;
            case 225:
                battleActive2 = false;
                startScene(38, 6);
                state[77] = 12;
                state[14] = 0;
                break;
            case 226:
                spriteY[0] = -100;
                actorRefs[0] = (short) spawnObject(255, 65, 24, 435, 39, 189, 0);
                actorRefs[1] = (short) spawnObject(255, 65, 24, 437, 99, 167, 0);
                actorRefs[2] = (short) spawnObject(255, 65, 24, 438, 130, 201, 0);
                facingLeft[actorRefs[2]] = true;
                advance = true;
                break;
            case 227: {
                    actorRefs[0] = (short) spawnObject(255, 65, 24, 435, 39, 189, 0);
                    spawnObject(255, 65, 24, 437, 99, 167, 0);
                    resetPlayer2();
                    spriteX[0] = 288;
                    spriteY[0] = 200;
                    spriteActive[0] = true;
                    facingLeft[0] = false;
                    advance = true;
                    break;
                }
            case 229:
                if ((state[65] & 1) == 0) {
                    setPlayerPose(1);
                } else {
                    facingLeft[state[91]] = false;
                }
                facingLeft[0] = true;
                state[122]++;
                state[126] = scriptCommands[state[124]][state[122]];
                advance = true;
                break;
            case 230:
                setPlayerPose(1);
                state[123] = 5;
                state[126] = 136;
                break;
            case 231:
                actorRefs[0] = (short) spawnObject(255, 65, 24, 435, 39, 189, 0);
                actorRefs[1] = (short) spawnObject(255, 65, 24, 437, 99, 167, 0);
                resetPlayer2();
                spriteX[0] = 180;
                spriteY[0] = 200;
                spriteActive[0] = true;
                facingLeft[0] = false;
                advance = true;
                break;
            case 232:
                actorRefs[0] = (short) spawnObject(15, 65, 24, 285, 603, 189, 0);
                actorRefs[1] = (short) spawnObject(15, 65, 24, 93, 500, 167, 0);
                frameTicks[actorRefs[1]]++;
                actorRefs[2] = (short) spawnObject(15, 65, 24, 93, 548, 226, 0);
                frameTicks[actorRefs[2]] += 2;
                actorRefs[3] = (short) spawnObject(15, 65, 24, 93, 687, 187, 0);
                frameTicks[actorRefs[3]] += 3;
                actorRefs[4] = (short) spawnObject(15, 65, 24, 93, 693, 246, 0);
                frameTicks[actorRefs[4]] += 4;
                advance = true;
                break;
            case 233:
                initSprite(actorRefs[0], 285);
                initSprite(actorRefs[1], 93);
                initSprite(actorRefs[2], 93);
                initSprite(actorRefs[3], 93);
                initSprite(actorRefs[4], 93);
                advance = true;
                break;
            case 234: {
                    actorRefs[1] = (short) spawnObject(255, 65, 24, 439, 39, 189, 0);
                    actorRefs[2] = (short) spawnObject(255, 65, 24, 440, 99, 167, 0);
                    actorRefs[0] = (short) spawnObject(255, 65, 24, 436, 136, 200, 0);
                    short slot = actorRefs[0];
                    facingLeft[slot] = true;
                    int spawned = spawnObject(255, 65, 24, 437, 153, 175, 0);
                    facingLeft[spawned] = true;
                    resetPlayer2();
                    spriteX[0] = 195;
                    spriteY[0] = 226;
                    spriteActive[0] = true;
                    facingLeft[0] = false;
                    advance = true;
                    break;
                }
            case 235:
                actorRefs[0] = (short) spawnObject(15, 65, 24, 382, -24, 180, 0);
                facingLeft[actorRefs[0]] = true;
                actorRefs[1] = 0;
                spriteX[0] = -72;
                spriteY[0] = 200;
                actorRefs[2] = (short) state[76];
                advance = true;
                break;
            case 236:
                actorRefs[0] = (short) spawnObject(15, 65, 24, 381, spriteX[0] + 240 - 64, 180, 0);
                facingLeft[actorRefs[0]] = true;
                actorRefs[1] = 0;
                spriteVelX[0] = 0;
                spriteZ[0] = 0;
                actorRefs[2] = (short) state[76];
                spriteX[state[76]] = spriteX[0] + 88;
                spriteZ[state[76]] = -51200;
                spriteAccel[state[76]] = 0;
                spriteActive2[state[76]] = false;
                spriteAccel[state[76]] = 0;
                for (int idx = 1; idx < 33; idx++) {
                    // The actor in state[76] is skipped, because it was placed just above at
                    // spriteX[0] + 88. Every other occupied slot from 1 to 32 is lined up 40 to
                    // the left of the new spawn.
                    if (idx != state[76] && spriteType[idx] != 0) {
                        spriteX[idx] = spriteX[actorRefs[0]] - 40;
                        initSprite(idx, 117);
                    }
                }
                advance = true;
                break;
            case 237:
                actorRefs[0] = (short) state[76];
                actorRefs[1] = 0;
                // The two comparisons are exact complements, so the pair always ends up facing
                // each other. If both X values are equal, the actor faces right and sprite 0 faces
                // left.
                facingLeft[state[76]] = spriteX[state[76]] < spriteX[0];
                facingLeft[0] = spriteX[state[76]] >= spriteX[0];
                dialogDone = true;
                advance = true;
                break;
            case 238: {
                    state[122]++;
                    short slot = scriptCommands[state[124]][state[122]];
                    spriteActive2[actorRefs[slot]] = true;
                    break;
                }
            case 239:
                startLevel(45);
                actionPending = false;
                active2 = false;
                advance = false;
                break;
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
                // Commands 240 to 245 set state[127] to 1 to 6. The value 0 is left for commands
                // 128 and 155, which clear it.
                state[127] = cmd - 240 + 1;
                advance = true;
                break;
            case 255:
                state[3] = 13;
                state[123] = 4;
                actionPending = false;
                active2 = true;
                advance = true;
                break;
            default:
                // Any value not handled above is taken as an action id. A pending titleDismissed is cleared
                // first, so state[140] does not carry over into the new action.
                if (titleDismissed) {
                    titleDismissed = false;
                    state[140] = -1;
                }
                startAction(scriptCommands[state[124]][state[122]]);
                break;
        }
        // This always runs, including after a jump, which is why jumps leave the cursor at -1.
        state[122]++;
        return advance;
    }

    public void onSceneStart() {
    }

    public void onTileUpdate(int hitX) {
    }

    public void refreshSlot(int index) {
    }

    public void tickCooldown() {
        // The counter floors at 0. playEffect allows effects in mode 2 only once it has run out.
        if (state[142] > 0) {
            state[142]--;
        }
    }

    public void resetGame(boolean requireItem) {
        try {
            // Forgetting the track in state[143] stops resumeMusic from restarting it later.
            if (requireItem) {
                state[143] = -1;
            }
            if (playerStats[1] == 1) {
                renderer.stop();
            }
            // The prompt is raised in every state except 803.
            if (state[3] != 803) {
                promptVisible = true;
            }
            stopAllSound();
            lastSlot = -1;
        } catch (Exception ex) {
        }
    }

    public void stopMusic(int buttonIndex) {
        try {
            // Both button indices currently stop the renderer in the same way. Any other index
            // does nothing.
            if (buttonIndex == 0) {
                renderer.stop();
            } else if (buttonIndex == 1) {
                renderer.stop();
            }
        } catch (Exception exception) {
        }
    }

    public void playSound(int soundId) {
        try {
            // The requested track is recorded in state[143] even when it is not started, either
            // because playerStats[1] is not 1 or because hitCount is 1. This lets resumeMusic
            // start it later. A failure clears the record to -1, so the track is not retried.
            if (playerStats[1] == 1 && hitCount != 1) {
                stopMusic(0);
                promptVisible = false;
                promptButtons = soundId;
                // Music is passed -1 as its count, while effects and clips pass 1.
                renderer.play(soundId, -1);
            }
            state[143] = soundId;
        } catch (Exception ex) {
            state[143] = -1;
        }
    }

    public void playEffect(int menuId) {
        try {
            // A nonzero hitCount silences all effects.
            if (hitCount != 0) {
                return;
            }
            // && binds tighter than ||. In mode 2 any effect plays once the cooldown in state[142]
            // has run out. In mode 1 only effects 7 and 11 play, whatever the cooldown.
            if (playerStats[1] == 2 && state[142] <= 0 || playerStats[1] == 1 && (menuId == 7 || menuId == 11)) {
                stopMusic(1);
                renderer.play(menuId, 1);
            }
        } catch (Exception exception) {
        }
    }

    public void resumeMusic() {
        // Only a recorded track is replayed, and only while state[4] is 0.
        if (state[143] != -1 && state[4] == 0) {
            playSound(state[143]);
        }
    }

    public void checkTimer(int itemId) {
        try {
            if (itemId == 20) {
                int playTime = 30;
            }
        } catch (Exception ex) {
        }
    }

    public void onResume() {
    }

    public void onTouchDown(int x, int y) {
    }

    public void onTouchMove(int x, int y) {
    }

    public void playClip(int clipIndex) {
        // Clips are skipped when playerStats[1] is 0 or hitCount is nonzero. Everything else is
        // stopped first, so a clip never overlaps music.
        if (playerStats[1] == 0) {
            return;
        }
        try {
            if (hitCount != 0) {
                return;
            }
            stopAllSound();
            // Clip ids start at 31, so clipIndex 0 plays id 31 and clipIndex 2 plays id 33.
            renderer.play(31 + clipIndex, 1);
        } catch (Exception ex) {
        }
    }

    public void stopAllSound() {
        try {
            renderer.stopAll();
        } catch (Exception exception) {
        }
    }

    public void runStageLoader() {
        // A collection is requested before each loading stage, so memory freed by earlier stages
        // is available to the next one.
        System.gc();
        // Each call runs one stage, chosen by state[56]. Values without a case load nothing.
        switch (state[56]) {
            case 1: {
                loadIndexData();
                break;
            }
            case 2: {
                loadStrings(0);
                break;
            }
            case 7: {
                loadPalettes();
                break;
            }
            case 8: {
                loadTileTables();
                break;
            }
            case 9: {
                for (int idx = 0; idx < 7; ++idx) {
                    // Icons 0 to 6 come from resources 203 to 209.
                    iconIds[idx] = (short) loadImage(203 + idx);
                }
                break;
            }
            case 10: {
                // The loaded id is narrowed to short before it is stored.
                bonusLevel = (short) loadImage(380);
                break;
            }
            case 11: {
                for (int idx = 0; idx < 32; ++idx) {
                    // Only slots 13 to 30 are refreshed, and slot 23 is skipped. Slot 31 is
                    // excluded explicitly.
                    if (idx < 13 || idx == 23 || idx == 31) continue;
                    refreshSlot(idx);
                }
                break;
            }
            case 12: {
                for (int idx = 0; idx < 10; ++idx) {
                    // Resources 210 to 219 fill imageIds[64] to imageIds[73].
                    imageIds[64 + idx] = (short) loadImage(210 + idx);
                }
                break;
            }
        }
    }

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
                    imageIds[74 + i] = (short) (220 + i);
                    ids[i - 1] = (short) (220 + i);
                }

                ok = loadImages(ids);
                break;
            case 3:
                ids = new short[24];
                for (int i = 30; i <= 53; i++) {
                    imageIds[74 + i] = (short) (220 + i);
                    ids[i - 30] = (short) (220 + i);
                }

                ok = loadImages(ids);
                break;
            case 4:
                imageIds[128] = (short) loadImage(274);
                break;
            case 5:
                ids = new short[14];
                for (int i = 55; i <= 68; i++) {
                    imageIds[74 + i] = (short) (220 + i);
                    ids[i - 55] = (short) (220 + i);
                }

                ok = loadImages(ids);
                break;
            case 6:
                ids = new short[30];
                for (int i = 0; i <= 29; i++) {
                    imageIds[145 + i] = (short) (291 + i);
                    ids[i - 0] = (short) (291 + i);
                }

                ok = loadImages(ids);
                break;
            case 7:
                ids = new short[27];
                for (int i = 30; i <= 56; i++) {
                    imageIds[145 + i] = (short) (291 + i);
                    ids[i - 30] = (short) (291 + i);
                }

                ok = loadImages(ids);
                break;
            case 8:
                // groupIds must hold at least 12 groups. Clearing drops only the images; the
                // ids stay.
                for (int i = 7; i <= 11; i++)
                    for (int j = 0; j < groupIds[i].length; j++) {
                        if (images[groupIds[i][j]] != null) {
                            images[groupIds[i][j]] = null;
                        }
                    }

                if (images[318] != null) {
                    images[318] = null;
                }

                System.gc();
                break;
            case 9:
                animFrames = new byte[groupIds.length][][];
                for (int i = 0; i < animFrames.length; i++) {
                    animFrames[i] = new byte[groupIds[i].length][];
                }

                extraGroupData = new byte[groupIds2.length][][];
                for (int i = 0; i < extraGroupData.length; i++) {
                    extraGroupData[i] = new byte[groupIds2[i].length][];
                }

                // twinRoutes must have no more entries than groupIds, each with at least
                // three rows. Every row gets one byte per image of its group.
                for (int i = 0; i < twinRoutes.length; i++) {
                    twinRoutes[i][0] = new byte[groupIds[i].length];
                    twinRoutes[i][1] = new byte[groupIds[i].length];
                    twinRoutes[i][2] = new byte[groupIds[i].length];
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
            iconIds[i] = -1;

        // -1 marks an empty slot; releaseImage ignores negative ids.
        bannerImage = -1;
        bonusLevel = -1;
        for (int i = 0; i < 449; i++)
            imageIds[i] = -1;

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 114; j++)
                itemTable[i][j] = -1;

        for (int i = 0; i < 12; i++)
            animTable[i] = -1;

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
                releaseImage(imageIds[i]);
                imageIds[i] = -1;
            }

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 114; j++) {
                releaseImage(itemTable[i][j]);
                itemTable[i][j] = -1;
            }

        for (int i = 0; i < 12; i++) {
            releaseImage(animTable[i]);
            animTable[i] = -1;
        }

        dynamicImageCount = 0;
        for (int i = 0; i < 25; i++)
            paletteRefs[i] = -1;

        for (int i = 0; i < 110; i++) {
            dynamicImageIds[i] = -1;
            dynamicPaletteIds[i] = -1;
        }

        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; i++)
                for (int j = 0; j < animFrames[i].length; j++) {
                    animFrames[i][j] = (byte[]) null;
                }

        }

        if (extraGroupData != null) {
            for (int i = 0; i < extraGroupData.length; i++)
                for (int j = 0; j < extraGroupData[i].length; j++) {
                    extraGroupData[i][j] = (byte[]) null;
                }

        }

        for (int i = 0; i < dirtyLayers.length; i++) {
            dirtyLayers[i] = 0;
            if (twinRoutes[i][0] != null) {
                for (int j = 0; j < twinRoutes[i][0].length; j++) {
                    twinRoutes[i][0][j] = 0;
                    twinRoutes[i][1][j] = 0;
                    twinRoutes[i][2][j] = 0;
                }

            }
        }

        for (int i = 0; i < dirtyTiles.length; i++)
            dirtyTiles[i] = 0;

        System.gc();
    }

    public int getImageWidth(int id) {
        if (images[id] == null) {
            return 0;
        }
        return images[id].getWidth();
    }

    public int getImageHeight(int id) {
        if (images[id] == null) {
            return 0;
        }
        return images[id].getHeight();
    }

    // Walks the parts of a skeleton frame (id, x, y triples) and loads the missing images that fall on screen
    public boolean collides(int packed, int x, int layer) {
        int group = 0;
        boolean ok = false;
        // packed holds the skeleton set above bit 9 and the frame in the low 9 bits: 1030 is set
        // 2, frame 6. Parts are walked from the last triple down.
        int i = levelData2[packed >> 9][packed & 0x1ff].length - 3;
        for (; i >= 0; i -= 3) {
            short id = 0;
            // Part ids below 449 index imageIds. From 449 up they index the given layer's table,
            // so 449 maps to itemTable[layer][0].
            if (levelData2[packed >> 9][packed & 0x1ff][i] < 449) {
                id = imageIds[levelData2[packed >> 9][packed & 0x1ff][i]];
            } else {
                id = itemTable[layer][levelData2[packed >> 9][packed & 0x1ff][i] - 449];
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

                    int screenX = x + levelData2[packed >> 9][packed & 0x1ff][i + 1];
                    // The screen is taken as 240 wide, so an image loads only if it overlaps x
                    // 0–239. At screenX -30 with a group width of 40 the right edge is at 10, so
                    // it still loads.
                    if (screenX < 240 && screenX + armorTable[group] > 0) {
                        ok = loadBubbleImage(id);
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

                        int screenX = x + levelData2[packed >> 9][packed & 0x1ff][i + 1];
                        if (screenX < 240 && screenX + sizeTableB[group] > 0) {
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
                            // The chunk for id spans imageOffsets[id] to imageOffsets[id + 1], so
                            // imageOffsets needs one entry past the highest id read.
                            images[id] = Image.createImage(readChunkBytes(id), 0, imageOffsets[id + 1] - imageOffsets[id]);
                        } else {
                            images[id] = createImageByIndex(id);
                        }
                    }
                } else if (id >= 0 && id < 203) {
                    if (!running) {
                        images[id] = Image.createImage(readChunkBytes(id), 0, imageOffsets[id + 1] - imageOffsets[id]);
                    } else {
                        images[id] = createImageByIndex(id);
                    }
                } else if (id != 316 && id != 317 && id != 318 && id != 324 && id != 330 && id != 312 && id != 314 && id != 323 && id != 329 && id != 309 && id != 311 && id != 322 && id != 326 && id != 319 && id != 331 && id != 332 && id != 333 && id != 304 && id != 305 && id != 320 && id != 328) {
                    if (!running) {
                        images[id] = Image.createImage(readChunkBytes(id), 0, imageOffsets[id + 1] - imageOffsets[id]);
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
            g.drawRegion(images[id], 0, 0, images[id].getWidth(), images[id].getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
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
                images[751 + dynamicImageCount] = createImageByIndex(id);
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
            if (focusState < 0 || (i != 652 && i != 663 && i != 674 && i != 693 && i != 705 && i != 717)) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }

        for (int i = 0; i < 110; i++) {
            if (focusState >= 0 && (dynamicImageIds[i] == 652 || dynamicImageIds[i] == 663 || dynamicImageIds[i] == 674 || dynamicImageIds[i] == 693 || dynamicImageIds[i] == 705 || dynamicImageIds[i] == 717)) {
                continue;
            }
            if (images[751 + i] != null && dynamicImageIds[i] >= 637 && dynamicImageIds[i] <= 717) {
                images[751 + i] = null;
            }
        }

        for (int i = 0; i <= 5; i++)
            for (int j = 0; j < animFrames[i].length; j++) {
                animFrames[i][j] = (byte[]) null;
            }

        // A group in state 2 drops to 1 and keeps its routes. Any other state resets to 0 with its
        // routes zeroed. Stage 9 must have allocated twinRoutes first.
        for (int i = 0; i < dirtyLayers.length; i++)
            if (dirtyLayers[i] != 2) {
                dirtyLayers[i] = 0;
                for (int j = 0; j < twinRoutes[i][0].length; j++) {
                    twinRoutes[i][0][j] = 0;
                    twinRoutes[i][1][j] = 0;
                    twinRoutes[i][2][j] = 0;
                }

            } else {
                dirtyLayers[i] = 1;
            }

        for (int i = 0; i < dirtyTiles.length; i++)
            if (dirtyTiles[i] == 2) {
                dirtyTiles[i] = 1;
            } else {
                dirtyTiles[i] = 0;
            }

        System.gc();
    }

    void loadPlayerData() {
        InputStream is = null;
        try {
            levelData2[0] = (short[][]) null;
            hitBoxes = (short[][]) null;
            for (int i = 0; i < 93; i++) {
                animScripts[i] = (short[]) null;
            }

            System.gc();
            is = getClass().getResourceAsStream("/p_skle.bin");
            // Each file holds five records, one per playerStats[6] value. Earlier records are
            // skipped by reading their counts and two bytes per value. Counts and values are
            // big-endian 16-bit, and 0xFFFF becomes -1 as a short.
            for (int i = 0; i < 5; i++)
                if (i == playerStats[6]) {
                    levelData2[0] = new short[(is.read() << 8) + is.read()][];
                    for (int j = 0; j < levelData2[0].length; j++) {
                        levelData2[0][j] = new short[(is.read() << 8) + is.read()];
                        for (int k = 0; k < levelData2[0][j].length; k++) {
                            levelData2[0][j][k] = (short) ((is.read() << 8) + is.read());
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
                        animScripts[0 + j] = new short[(is.read() << 8) + is.read()];
                        for (int k = 0; k < animScripts[0 + j].length; k++) {
                            animScripts[0 + j][k] = (short) ((is.read() << 8) + is.read());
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
            int firstId = damageNumbers[playerStats[6]];
            for (int i = 0; i < frameCounts[playerStats[6]]; i++) {
                imageIds[i] = (short) (firstId + i);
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
                releaseImage(imageIds[0 + i]);
                imageIds[0 + i] = -1;
            }

            bankTiles = (byte[][]) null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public static void initFonts() {
        smallFont = null;
        largeFont = null;
        System.gc();
        smallFont = Font.getDefaultFont();
        state[9] = smallFont.getHeight();
        state[11] = smallFont.getHeight() - 2;
        // A default font taller than 20 pixels is replaced by the small proportional plain font.
        // If that is still too tall, text is shifted up 3 pixels. state[11] keeps the default
        // font's height minus 2.
        if (state[9] > 20) {
            smallFont = Font.getFont(32, 0, 8);
            state[9] = smallFont.getHeight();
            if (state[9] > 20) {
                state[9] = smallFont.getHeight();
                comboTimer = -3;
            }

        }
        state[10] = smallFont.stringWidth("AA");
        // Offset to centre text in a 16-pixel row: a 20-pixel font gives 2. With a 16-pixel second
        // font, borderOffset is 4.
        state[12] = (state[9] - 0x10) / 2;
        largeFont = Font.getFont(32, 0, 8);
        state[13] = largeFont.getHeight();
        borderOffset = (state[13] - 14) + 2;
    }

    public void loadPalettes() {
        InputStream is = null;
        byte[] body = (byte[]) null;
        int index = 0;
        try {
            is = getClass().getResourceAsStream(new StringBuffer(String.valueOf(resourcePrefix)).append(8).append(".dat").toString());
            // The palette block lies between pendingAmounts[0] and pendingAmounts[1] of resourcePrefix +
            // "8.dat". Any failure in this method sets loadError to 1.
            is.read(new byte[pendingAmounts[0]]);
            body = (byte[]) null;
            System.gc();
            body = new byte[pendingAmounts[1] - pendingAmounts[0]];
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
    
    /**
     * Needs loadIndexData to run first: the tile tables occupy bytes pendingAmounts[2] up to
     * pendingAmounts[3] of the "8.dat" file.
     */
    public void loadTileTables() {
        byte buffer[] = null;
        int data[] = null;
        int pos = 0;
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
            data = new int[buffer.length];
            // Java bytes are signed, so each one is widened to 0..255 before being combined; byte
            // -1 becomes 255.
            for(int i = 0; i < buffer.length; i++)
            {
                int value = buffer[i];
                if(value < 0)
                    value += 256;
                data[i] = value;
            }

            buffer = null;
            System.gc();
            // Every value is two bytes, high byte first, and Java evaluates the left data[pos++]
            // first, so bytes 1 and 44 give 300. Each table is a row count followed by rows, and
            // each row is a length followed by its values. The tables must be read in exactly this
            // file order.
            levelData2[1] = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < levelData2[1].length; i++)
            {
                levelData2[1][i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < levelData2[1][i].length; j++)
                    levelData2[1][i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            levelData2[2] = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < levelData2[2].length; i++)
            {
                levelData2[2][i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < levelData2[2][i].length; j++)
                    levelData2[2][i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            levelData2[3] = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < levelData2[3].length; i++)
            {
                levelData2[3][i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < levelData2[3][i].length; j++)
                    levelData2[3][i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            levelData2[4] = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < levelData2[4].length; i++)
            {
                levelData2[4][i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < levelData2[4][i].length; j++)
                    levelData2[4][i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            levelData = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < levelData.length; i++)
            {
                levelData[i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < levelData[i].length; j++)
                    levelData[i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            actionTable = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < actionTable.length; i++)
            {
                actionTable[i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < actionTable[i].length; j++)
                    actionTable[i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            mapLayer3 = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < mapLayer3.length; i++)
            {
                mapLayer3[i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < mapLayer3[i].length; j++)
                    mapLayer3[i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            mapLayer4 = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < mapLayer4.length; i++)
            {
                mapLayer4[i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < mapLayer4[i].length; j++)
                    mapLayer4[i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            mapLayer5 = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < mapLayer5.length; i++)
            {
                mapLayer5[i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < mapLayer5[i].length; j++)
                    mapLayer5[i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            scriptCommands = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < scriptCommands.length; i++)
            {
                scriptCommands[i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < scriptCommands[i].length; j++)
                    scriptCommands[i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            spawnTables = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < spawnTables.length; i++)
            {
                spawnTables[i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < spawnTables[i].length; j++)
                    spawnTables[i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            attackDamage = new short[(data[pos++] << 8) + data[pos++]][];
            for(int i = 0; i < attackDamage.length; i++)
            {
                attackDamage[i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < attackDamage[i].length; j++)
                    attackDamage[i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            // These three tables are flat: a count followed directly by its values.
            collisionMap = new short[(data[pos++] << 8) + data[pos++]];
            for(int i = 0; i < collisionMap.length; i++)
                collisionMap[i] = (short)((data[pos++] << 8) + data[pos++]);

            hitSounds = new short[(data[pos++] << 8) + data[pos++]];
            for(int i = 0; i < hitSounds.length; i++)
                hitSounds[i] = (short)((data[pos++] << 8) + data[pos++]);

            effectDefs = new short[(data[pos++] << 8) + data[pos++]];
            for(int i = 0; i < effectDefs.length; i++)
                effectDefs[i] = (short)((data[pos++] << 8) + data[pos++]);

            // The first 93 entries are filled elsewhere
            animScripts = new short[93 + ((data[pos++] << 8) + data[pos++])][];
            for(int i = 0; i < animScripts.length - 93; i++)
            {
                animScripts[93 + i] = new short[(data[pos++] << 8) + data[pos++]];
                for(int j = 0; j < animScripts[93 + i].length; j++)
                    animScripts[93 + i][j] = (short)((data[pos++] << 8) + data[pos++]);

            }

            data = null;
            System.gc();
        }
        catch(Exception e)
        {
            // Any failure, including a table running past the buffer, keeps the tables already
            // assigned and reports the load through loadError.
            loadError = 1;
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
            int eventSections = (is.read() << 8) + is.read();
            for(int i = 0; i < eventSections; i++)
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
            int hitSections = (is.read() << 8) + is.read();
            for(int i = 0; i < hitSections; i++)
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
            int tileSections = (is.read() << 8) + is.read();
            for(int i = 0; i < tileSections; i++)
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
                            // indexOfDialogTarget of the original, and the second is mirrored about 418,
                            // so 400 becomes 436.
                            currentTiles[j + 0 + currentTiles.length / 2] = (short)(1024 + indexOfDialogTarget(currentTiles[j + 0]));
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
                // dialogTargets value of 205 gives 393.
                for(i = 0; i < state[141]; i++)
                    animTable[i] = (short)(390 + (dialogTargets[i] - 202));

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
        try
        {
            String text = Integer.toString(value);
            byte record[] = new byte[text.length()];
            record = text.getBytes();
            recordStore.addRecord(record, 0, record.length);
        }
        catch(Exception e) { }
    }

    private void writeRecordValue(int id, int value)
    {
        try
        {
            // Opening with false fails when the "tenchi" store does not exist, and that failure is
            // silently ignored.
            RecordStore rs = RecordStore.openRecordStore("tenchi", false);
            String text = Integer.toString(value);
            byte buf[] = new byte[text.length()];
            buf = text.getBytes();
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
        int storedValue = 0;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("tenchi", false);
            byte result[] = new byte[3];
            result = rs.getRecord(id);
            String text = new String(result);
            storedValue = Integer.parseInt(text);
            rs.closeRecordStore();
        }
        catch(Exception e) {
	return 0;
	}
        return storedValue;
    }

    public void loadIndexData() {
        byte headerBytes[] = null;
        int iBuffer[] = null;
        int pos = 0;
        try
        {
            // Header layout: two 16-bit start values, 6 skipped bytes, three 16-bit counts, 14
            // skipped bytes, then four-byte offsets.
            InputStream is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append("0.dat").toString());
            headerBytes = new byte[3166];
            is.read(headerBytes);
            is.close();
            is = null;
            iBuffer = new int[headerBytes.length];
            for(int i = 0; i < iBuffer.length; i++)
            {
                int value = headerBytes[i];
                if(value < 0)
                    value += 256;
                iBuffer[i] = value;
            }

            headerBytes = null;
            System.gc();
            int startAddress = (iBuffer[pos++] << 8) + iBuffer[pos++];
            int startAddress1 = (iBuffer[pos++] << 8) + iBuffer[pos++];
            for(int i = 0; i < 6; i++)
                pos++;

            int endAddress = (iBuffer[pos++] << 8) + iBuffer[pos++];
            int endAddress1 = (iBuffer[pos++] << 8) + iBuffer[pos++];
            int endAddress2 = (iBuffer[pos++] << 8) + iBuffer[pos++];
            for(int i = 0; i < 14; i++)
                pos++;

            // This holds one slot more than the two groups: the last offset marks the end of the
            // final entry, so entry i spans imageOffsets[i] to imageOffsets[i+1]. Stored offsets
            // are relative to startAddress.
            imageOffsets = new int[endAddress + endAddress1 + 1];
            chunkCount = endAddress;
            for(int i = 0; i < endAddress; i++)
                imageOffsets[i] = (iBuffer[pos++] << 32) + (iBuffer[pos++] << 16) + (iBuffer[pos++] << 8) + iBuffer[pos++] + startAddress;

            // The second group continues right after the first, starting at index chunkCount.
            for(int i = 0; i < endAddress1; i++)
                imageOffsets[chunkCount + i] = (iBuffer[pos++] << 32) + (iBuffer[pos++] << 16) + (iBuffer[pos++] << 8) + iBuffer[pos++] + startAddress;

            imageOffsets[endAddress + endAddress1] = (iBuffer[pos++] << 32) + (iBuffer[pos++] << 16) + (iBuffer[pos++] << 8) + iBuffer[pos++] + startAddress;
            iBuffer = null;
            System.gc();
            // "8.dat" begins with a 22-byte table: a 16-bit count n, then n+1 four-byte offsets.
            // Adding 22 makes those offsets count from the start of the file. With 22 bytes, n can
            // be at most 4, because 2 + 4*5 = 22; a larger count throws and sets loadError.
            byte offsetBytes[] = new byte[22];
            int offsetData[] = new int[22];
            pos = 0;
            is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(8).append(".dat").toString());
            is.read(offsetBytes);
            is.close();
            is = null;
            for(int i = 0; i < offsetData.length; i++)
            {
                int value = offsetBytes[i];
                if(value < 0)
                    value += 256;
                offsetData[i] = value;
            }

            offsetBytes = null;
            System.gc();
            pendingAmounts = new int[((offsetData[pos++] << 8) + offsetData[pos++]) + 1];
            for(int i = 0; i < pendingAmounts.length; i++)
                pendingAmounts[i] = (offsetData[pos++] << 32) + (offsetData[pos++] << 16) + (offsetData[pos++] << 8) + offsetData[pos++] + offsetData.length;

            offsetData = null;
            System.gc();
        }
        catch(Exception e)
        {
            loadError = 1;
        }
    }

    // Resource data is split into files of 51200 bytes; an entry may continue in the next file
    public byte[] readChunkBytes(int index)
    {
        byte result[] = null;
        try
        {
            System.gc();
            // Offset 107000 lies in file 2 at position 4600, since 107000 = 2*51200 + 4600.
            int startChunk = imageOffsets[index] / 51200;
            int endChunk = imageOffsets[index + 1] / 51200;
            int overflowLength = 0;
            // An entry may span at most two files, and the part past the boundary is read from the
            // start of the next file. A start of 51000 and an end of 51500 give 200 bytes from
            // file 0 and 300 from file 1.
            if(startChunk != endChunk)
                overflowLength = imageOffsets[index + 1] % 51200;
            int firstPartLength = imageOffsets[index + 1] - imageOffsets[index] - overflowLength;
            result = new byte[firstPartLength + overflowLength];
            InputStream is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(startChunk).append(".dat").toString());
            int skipBytes = imageOffsets[index] % 51200;
            byte skipBuffer[] = new byte[5120];
            // Skipping in 5120-byte blocks avoids allocating a buffer as large as the skip
            // distance.
            for(int i = 0; i < skipBytes / 5120; i++)
                is.read(skipBuffer);

            is.read(new byte[skipBytes % 5120]);
            skipBuffer = null;
            System.gc();
            is.read(result, 0, firstPartLength);
            is.close();
            is = null;
            if(overflowLength > 0)
            {
                is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(endChunk).append(".dat").toString());
                is.read(result, firstPartLength, overflowLength);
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
     * imageIndexes must be non-empty and in ascending order. The stream is reused and only moves
     * forward, skipping the entries between consecutive indices. If any step fails, every listed
     * image is cleared and the method returns false.
     */
    public boolean loadImages(short[] imageIndexes) {
        InputStream is = null;
        byte imageData[] = null;
        boolean loadFailed = false;
        try
        {
            int chunkNum = imageOffsets[imageIndexes[0]] / 51200;
            is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(chunkNum).append(".dat").toString());
            for(int i = 0; i < imageIndexes.length; i++)
            {
                if(i == 0)
                {
                    int skipBytes = imageOffsets[imageIndexes[0]] % 51200;
                    byte skipBuffer[] = new byte[5120];
                    for(int y = 0; y < skipBytes / 5120; y++)
                        is.read(skipBuffer);

                    is.read(new byte[skipBytes % 5120]);
                } else
                if(imageOffsets[imageIndexes[i - 1]] / 51200 != imageOffsets[imageIndexes[i]] / 51200)
                {
                    // The current entry starts in a different file from the previous one, so that
                    // file is opened and skipped to the entry's offset.
                    int chunk = imageOffsets[imageIndexes[i]] / 51200;
                    is.close();
                    is = null;
                    is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(chunk).append(".dat").toString());
                    byte skipBuffer[] = new byte[5120];
                    for(int y = 0; y < imageOffsets[imageIndexes[i]] % 51200 / 5120; y++)
                        is.read(skipBuffer);

                    is.read(new byte[imageOffsets[imageIndexes[i]] % 51200 % 5120]);
                } else
                {
                    // Skip the entries between the previous and the current one
                    int skipLength = 0;
                    for(int s = imageIndexes[i - 1] + 1; s < imageIndexes[i]; s++)
                        skipLength += imageOffsets[s + 1] - imageOffsets[s];

                    if(skipLength > 0)
                        is.read(new byte[skipLength]);
                }
                short imageIndex = imageIndexes[i];
                int startChunk = imageOffsets[imageIndex] / 51200;
                int endChunk = imageOffsets[imageIndex + 1] / 51200;
                int overflowLength = 0;
                if(startChunk != endChunk)
                    overflowLength = imageOffsets[imageIndex + 1] % 51200;
                int firstPartLength = imageOffsets[imageIndex + 1] - imageOffsets[imageIndex] - overflowLength;
                imageData = new byte[firstPartLength + overflowLength];
                is.read(imageData, 0, firstPartLength);
                if(overflowLength > 0)
                {
                    is.close();
                    is = null;
                    is = getClass().getResourceAsStream((new StringBuffer(String.valueOf(resourcePrefix))).append(endChunk).append(".dat").toString());
                    is.read(imageData, firstPartLength, overflowLength);
                }
                // Images already loaded are still read so the stream stays in step. An entry of
                // one byte or less creates no image. While running, the image comes from a
                // separate PNG instead of these bytes.
                if(images[imageIndexes[i]] == null && imageData.length > 1)
                {
                    if(!running)
                        images[imageIndexes[i]] = Image.createImage(imageData, 0, imageData.length);
                    else
                        images[imageIndexes[i]] = createImageByIndex(imageIndexes[i]);
                }
            }
            is.close();
            is = null;
        }
        catch(Exception e)
        {
            loadFailed = true;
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
            loadFailed = true;
        }
        imageData = null;
        System.gc();
        if(loadFailed)
        {
            for(int i = 0; i < imageIndexes.length; i++)
                images[imageIndexes[i]] = null;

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

    public void drawSoftKeys(Graphics g)
    {
        int offX = -g.getTranslateY();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int boxH = g.getFont().getHeight() + 2;

        //компенсируем смещение текущих координат
        g.setClip(-g.getTranslateX(),
                offX + getHeight() - boxH,
                getWidth(),
                boxH + 1);

        //заливка подложки черным цветом
        g.setColor(0x000000);
        g.fillRect(- g.getTranslateX(),
                offX + getHeight() - boxH,
                getWidth(),
                boxH + 1);
        g.setColor(0xFFFFFF);
        //отрисовка
        g.drawString(labels[0], 1 - g.getTranslateX(), offX + getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(labels[1], getWidth() - 1 - g.getTranslateX(), offX + getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        //востанавливаем текущие значения
        g.setClip(clipX, clipY, clipW, clipH);
    }

	public void onThird() {
		onSecond();
	}

	public void onSecond() {
		switch (paymentChannel) {
            case 0:
            case 1:
                showMainMenu();
                break;
            case 2:
            case 3:
            case 4:
                state[3] = 1001;
                break;
        }
	}

	
	private void setShopState(byte channel) {
        retryCount = state[3];
        state[3] = 1000;
        paymentChannel = channel;
        switch (paymentChannel) {
			case 0:
				audioPlayer.setOfferLines(fullPackOfferLines);
				audioPlayer.setReceiptLines(fullPackReceiptLines);
				audioPlayer.setSelection(0);
				audioPlayer.setChargeType(0);
				return;
            case 1:
                if (hasSaveData) {
                    audioPlayer.setOfferLines(smallOfferLines);
                    audioPlayer.setReceiptLines(characterRecoverReceiptLines);
                    audioPlayer.setSelection(0);
                    audioPlayer.setChargeType(1);
                    return;
                }
                audioPlayer.clear();
                return;
			case 2:
                if (hasSaveData) {
                    audioPlayer.setOfferLines(attackBoostOfferLines);
                    audioPlayer.setReceiptLines(attackBoostReceiptLines);
                    audioPlayer.setSelection(0);
                    audioPlayer.setChargeType(2);
                    return;
				}
                audioPlayer.clear();
                return;
			case 3:
                if (hasSaveData) {
                    audioPlayer.setOfferLines(hpBoostOfferLines);
                    audioPlayer.setReceiptLines(hpBoostReceiptLines);
                    audioPlayer.setSelection(0);
                    audioPlayer.setChargeType(2);
                    return;
				}
                audioPlayer.clear();
                return;
			case 4:
                if (hasSaveData) {
                    audioPlayer.setOfferLines(hiddenWeaponOfferLines);
                    audioPlayer.setReceiptLines(hiddenWeaponReceiptLines);
                    audioPlayer.setSelection(0);
                    audioPlayer.setChargeType(3);
                    return;
				}
                audioPlayer.clear();
				return;
			default:
				return;
		}
	}

    public void onFirst() {
        switch (paymentChannel) {
            case 0:
                hasSaveData = true;
                state[3] = retryCount;
                restartLevel();
                break;
            case 1:
                battleActive2 = true;
                battleTick = 0;
                active2 = true;
                state[3] = retryCount;
                exitRequested = true;
                break;
            case 2:
                attackMultiplier = 2;
                bonusLevel2 = 2;
                spriteEnergy[0] = 100 * bonusLevel2;
                state[3] = 1001;
                break;
            case 3:
                bonusLevel2 = 2;
                state[3] = 1001;
                break;
            case 4:
                hiddenWeaponUnlocked = true;
                state[3] = 1001;
                break;
            default:
                break;
        }
        saveSettings();
    }
    private void saveSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SMS", true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeBoolean(hasSaveData);
            dataOut.writeInt(attackMultiplier);
            dataOut.writeInt(bonusLevel2);
            dataOut.writeBoolean(hiddenWeaponUnlocked);
            byte[] data = byteOut.toByteArray();

            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            byteOut.close();
            dataOut.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private void loadSettings()
    {
		RecordStore rs = null;
        try
        {
			rs = RecordStore.openRecordStore("SMS", true);
			if(rs.getNumRecords() == 0)
			{
				rs.closeRecordStore();
                hasSaveData = false;
                exitRequested = false;
                attackMultiplier = 1;
                bonusLevel2 = 1;
                hiddenWeaponUnlocked = false;
                return;
			}
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
            hasSaveData = dis.readBoolean();
            attackMultiplier = dis.readInt();
            bonusLevel2 = dis.readInt();
            hiddenWeaponUnlocked = dis.readBoolean();
            bais.close();
            dis.close();
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
	private void showConfirmDialog()
    {
        state[ 3] = 1001;
		cursorIndex = 0;
		setMessages("确定","返回");
	}
	
	private void openPauseMenu()
    {
        state[ 3] = 13;
		clearKeys();
		active2 = true;
		setMessages("暂停","商城");
	}
	
	private void drawShop(Graphics g)
    {
		clipToScreen();
		g.setFont(largeFont);
		titleMode = true;
		drawLabel(g, "商城", 2 + (19 - state[13])/2);
		g.setFont(smallFont);
		titleMode = false;
		if(attackMultiplier > 1)
			drawLeftText(g ,"攻击力、HP加倍(已开启)", 38, 56 + g.getFont().getHeight() * 0);
		else
			drawLeftText(g, "攻击力、HP加倍", 38, 56 + g.getFont().getHeight() * 0);
		if(hiddenWeaponUnlocked)
        {
			drawLeftText(g, "购买隐藏武器(已开启)", 38, 56 + g.getFont().getHeight() * 1);
			drawLeftText(g, "在马下按0键使用绝招，", 38, 56 + g.getFont().getHeight() * 2);
			drawLeftText(g, "即可得到隐藏武器。", 38, 56 + g.getFont().getHeight() * 3);
        }
        else
        {
			drawLeftText(g, "购买隐藏武器", 38, 56 + g.getFont().getHeight() * 1);
		}
		drawImage(g, iconIds[0], 16, 56 + g.getFont().getHeight() * cursorIndex);
	}
	
	private void handleShopInput()
    {
		if(isKeyHeld(keyMasks[0]) || isKeyHeld(keyCodes[17]))
		{
				counter = 0;
				switch(cursorIndex)
				{
				case 0:
						if(attackMultiplier <= 1)  setShopState((byte)2);
						break;
				case 1:
						if(!hiddenWeaponUnlocked)
                            setShopState((byte) 4);
						break;
				}
		}
		else if(isKeyHeld(keyCodes[18]))
		{
				cursorIndex2 = 0;
				openPauseMenu();
		} else if(isKeyHeld(keyMasks[3]))
		{
				cursorIndex--;
				if(cursorIndex < 0) cursorIndex = 1;
		} else if(isKeyHeld(keyMasks[4]))
		{
				cursorIndex++;
				if(cursorIndex > 1) cursorIndex = 0;
		}
	}
	
///////////////////////hint//////////////////////////////////////////
	private void drawTutorialHint(Graphics g)
    {
		g.setColor(0xFFFF00);
		switch(tutorialStep) {
			case 0:
			case 1:
			case 2:
			case 3:
				g.drawString("马上对应按键发招", 120, 185, 17);
				break;
			case 4:
				g.drawString("对应按键下马", 120, 185, 17);
				break;
			case 5:
				g.drawString("马下对应按键发招", 120, 185, 17);
				break;
			case 7:
				g.drawString("抓住敌人时对应按键发招", 120, 185, 17);
				break;
				case 6:
				default:
					return;
			}
		if(hintBlink % 6 < 3) return;
		
		if(tutorialStep == 5)
			g.drawImage(buttonImages[4], 120, 160, 3);
		else if(tutorialStep == 7)
			g.drawImage(buttonImages[5], 120, 160, 3);
		else
			g.drawImage(buttonImages[tutorialStep], 120, 160, 3);
	}
	
	private void updateTutorial()
    {
		switch(tutorialStep)
		{
			case 0:
				if(isKeyHeld(1<<keyCodes[6]))		tutorialStep = 1;
				break;
			case 1:
				if(isKeyHeld(1<<keyCodes[8]))			tutorialStep = 2;
				break;
			case 2:
				if(isKeyHeld(1<<keyCodes[14]))		tutorialStep = 3;
				break;
			case 3:
				if(isKeyHeld(1<<keyCodes[15]))		tutorialStep = 4;
				break;
			case 4:
				if(isKeyHeld(1<<keyCodes[12]))		tutorialStep = 5;
				break;
			case 5:
				if(isKeyHeld(1<<keyCodes[12]))		tutorialStep = 6;
				break;
			case 7:
				if(isKeyHeld(1<<keyCodes[16]))		tutorialStep = 8;
				break;
			case 6:
			default:
				return;
		}
		hintBlink++;
		if(hintBlink > 1200)			hintBlink = 0;
	}

	/**
	 * Fills row lang with the fixed strings below; the text is the same whatever lang is. An
	 * out-of-range lang throws on the first row access and ends in the catch below.
	 */
	public void loadStrings(int lang) {
		// Must have the same length as a textTable row (339); the copy loop below relies on that.
		String[] str = new String[339];

		try {
			for (int i = 0; i < textTable.length; i++)
				textTable[lang][i] = null;

			str[0] = "敌将　　　 、讨伐成功！";
			str[1] = "特殊道具 取得";
			str[2] = "从下次开始出现";
			str[3] = "杀了他";
			str[4] = "放走他";
			str[5] = "a";
			str[6] = "刘备大人、%曹军约百万人攻过%来了。";
			str[7] = "什 什么。";
			str[8] = "请您放心。%作战计划已经拟定%好了。";
			str[9] = "敌将　李典在博望%坡扎兵休息中。趁%这机会将他讨伐。";
			str[10] = "先行后退引诱敌人%至布阵之处、再使%用火把引燃火计。";
			str[11] = "竟敢前来偷袭、别%放过他。";
			str[12] = "这场战斗是我军大%大获全胜。";
			str[13] = "可是、%百万大军的威势不%是我们能抵挡的。";
			str[14] = "暂时退兵依附吴国%从长计议、以得再%起之势。";
			str[15] = "嗯...%就这么办吧。";
			str[16] = "只是平白让出城来%未免可惜。";
			str[17] = "再一次、使用火计%毁灭敌军吧。";
			str[18] = "无人驻守?%害怕了不成?";
			str[19] = "上呀、%全军前进！";
			str[20] = "孙权大人、曹操来%进犯贵国只是迟早%的事。";
			str[21] = "合我等之力并肩作%战吧。";
			str[22] = "为了与曹操一战、%最好还是与刘备缔%结同盟吧…。";
			str[23] = "嗯%你说的没错。";
			str[24] = "就这么办。%缔结同盟吧。";
			str[25] = "鲁肃！%整备战舰！%迎接全面抗争！";
			str[26] = "让在下来呼唤东南%风、使我军的火箭%乘风而上。";
			str[27] = "烧他个片甲不留。";
			str[28] = "别跑　曹操！";
			str[29] = "快逃！曹操大人、%这里就交给我了。";
			str[30] = "哼%别来碍事！";
			str[31] = "曹操从华容道逃走%快去追杀他。别让%他给逃了。";
			str[32] = "曹操！%你跑不掉了！";
			str[33] = "你、你是吕布。%你不是已经死了?";
			str[34] = "又见面了！%刘备的兄弟们！";
			// Entries 69 to 78 hold the full-width digits 0 to 9 in order, so digit d sits at 69 +
			// d; for example, 7 is at 76.
			str[35] = "我并不是来帮助曹%操的、只是我们之%间还有点帐要算。";
			str[36] = "看招！";
			str[37] = "感恩！%再会了%刘备兄弟！";
			str[38] = "呜...我的霸业%到此为止了...。";
			str[39] = "遗憾！%我也想再次活跃！%若我也能得如此猛%将相助该有多好。";
			str[40] = "没错！%真是活跃！%真令人羡慕。";
			str[41] = "你、你给我记住。%你无法打败我的。";
			str[42] = "\u5567%摔死了吗...。";
			str[43] = "希望如此...。";
			str[44] = "可恨！";
			str[45] = "那时候若能亲手杀%了他的话...。";
			str[46] = "......可恶！";
			str[47] = "事到如今、%后悔莫及。";
			str[48] = "再一次%重新挑战吧。";
			str[49] = "曹操该如何处置？";
			str[50] = "你辛苦了。";
			str[51] = "在你活跃的表现下%我们成功的取回了%荆州。";
			str[52] = "这些赏赐%你收下吧。";
			str[53] = "呜哇哇哇哇…";
			str[54] = "归国后的曹操无法%在与刘备的战斗取%胜、魏、吴、蜀三%国呈现鼎立之势…%形成了一种微妙的%和平局面。%然而、这种和平终%究无法长存…";
			str[55] = "刘备成功的复兴汉%室、重建汉王朝。%人民取回了得来不%易的和平生活、安%居乐业、后世对他%的功绩歌颂千古。";
			str[56] = "返国后曹操提高了%对于刘备的防备。%积极恢复国力后即%挥军攻下荆州。自%此展开他乱世奸雄%的鸿图霸业。";
			str[57] = "赤兔马牌";
			str[58] = "天帝之璧";
			str[59] = "黄帝之璧";
			str[60] = "博望坡之战";
			str[61] = "新野城";
			str[62] = "长坂坡之战";
			str[63] = "赤壁之战";
			str[64] = "华容道";
			str[65] = "a";
			str[66] = "乘坐赤免马时比起%普通马有较高的攻%击力、且击倒敌人%可获较高的分数。";
			str[67] = "取得后一定时间%呈无敌状态。";
			str[68] = "取得后一定时间%攻击力提升。";
			// Same text as 114 but a separate slot; each id is read by its position, so duplicates
			// must not be merged.
			str[69] = "０";
			// Full-width and trailing spaces are part of the text, so trimming would change the
			// string.
			str[70] = "１";
			str[71] = "２";
			str[72] = "３";
			str[73] = "４";
			str[74] = "５";
			str[75] = "６";
			str[76] = "７";
			str[77] = "８";
			str[78] = "９";
			str[79] = "简单";
			str[80] = "普通";
			str[81] = "困难";
			str[82] = "关羽";
			str[83] = "张飞";
			str[84] = "赵云";
			str[85] = "黄忠";
			str[86] = "魏延";
			str[87] = "字云长。%刘备的义弟、文武%兼备的武人。%速度较慢、%但攻击力强。%得意技：双脚踢击%　　　折腰技";
			str[88] = "字翼德。%刘备的义弟。%好酒好战。%攻击力强、%但范围较短。%得意技：倒头坐击%　　　　　飞天后仰摔";
			str[89] = "字子龙。%胆大且冷静沉着。%速度快、%攻击范围广、%但攻击力较低。%得意技：跳跃踢击%　　　快刀斩";
			str[90] = "字汉升。%万夫莫敌之勇的%老将。%使用弓的达人、%但接近战较弱。%得意技：弓射　　%　　　　回转抛摔";
			str[91] = "字文长。%斩杀不义的太守、%转而投身刘备军。%能力均衡、%易使出连续技。%得意技：乱刀刺　%　　　　跳跃抛摔";
			str[92] = "返回";
			str[93] = "主菜单";
			str[94] = "暂停";
			str[95] = "继续";
			str[96] = "a";
			str[97] = "a";
			str[98] = "终了";
			str[99] = "说明";
			str[100] = "＜人物操作:模式";
			str[101] = "＞";
			str[102] = "页";
			str[103] = "方向键　　　移动";
			str[104] = "7,9,确认键　 攻击";
			str[105] = "*,#　　　　  跳跃";
			str[106] = "0　　　　　  绝招";
			str[107] = "1,2　　　　　  上";
			str[108] = "7,8　　　　　  下";
			str[109] = "4　　　　　　 左";
			str[110] = "5　　　　　　 右";
			str[111] = "9,确认键　　攻击";
			str[112] = "#　　　　 　跳跃";
			str[113] = "0,6　　 　　 绝招";
			str[114] = "方向键　　　移动";
			str[115] = "确认键　　　攻击";
			str[116] = "1,3　　　　  跳跃";
			str[117] = "2　　　　　  绝招";
			str[118] = "＜游戏中的基本攻击＞";
			str[119] = "攻击键　　　普通攻击";
			str[120] = "攻击键连按　　连续技";
			str[121] = "跳跃键　　　　　　";
			str[122] = "跳跃键+左右键 　　";
			str[123] = "绝招键　　　　　　";
			str[124] = "距敌人一定距离处　　";
			str[125] = "右键连按或左键连按　　";
			str[126] = "＜特殊行动＞";
			str[127] = "在道具上按攻击键　　　";
			str[128] = "　　　　　　拾取道具";
			str[129] = "　(骑马时重迭即拾取)";
			str[130] = "(人物面向右方时)";
			str[131] = "／１０";
			str[132] = "＜抓住时的技：";
			str[133] = "攻击键　　　　　头锤";
			str[134] = "攻击键+左右键　 抛摔";
			str[135] = "跳跃键+上键　 折腰技";
			str[136] = "跳跃键　　　　折腰技";
			str[137] = "攻击键　　　　　　　　";
			str[138] = "攻击键+右键　　 抛摔";
			str[139] = "攻击键+左键 后仰翻摔";
			str[140] = "跳跃键+上键 　　　　";
			str[141] = "跳跃键　　　　　　　";
			str[142] = "攻击键　　　　　刀刺";
			str[143] = "攻击键+左右键　抛摔";
			str[144] = "未使用";
			str[145] = "跳跃键　　　跳跃踢击";
			str[146] = "攻击键　　　　短刀刺";
			str[147] = "攻击键+左右键 　抛摔";
			str[148] = "跳跃键　　　回转抛摔";
			str[149] = "跳跃键+左键　　 回转";
			str[150] = "未使用";
			str[151] = "攻击键　　　　　刀\u524c";
			str[152] = "攻击键+左右键 　抛摔";
			str[153] = "未使用";
			str[154] = "跳跃键　　　跳跃抛摔";
			str[155] = "＜必杀技：";
			str[156] = "上键连按　　　断铠击";
			str[157] = "上键连按　　　粉碎拳";
			str[158] = "上键连按　　　飞翔剑";
			str[159] = "上键连按　　　斩断弓";
			str[160] = "上键连按　　斩马踢击";
			str[161] = "a";
			str[162] = "这里是您选择要";
			str[163] = "进行游戏的角色";
			str[164] = "之操作说明";
			str[165] = "页３／５";
			str[166] = "＜连续技抛摔：";
			str[167] = "攻击键连按＋下键　　　";
			str[168] = "攻击键连按＋上键　　　";
			str[169] = "是";
			str[170] = "否";
			str[171] = "ＴＯＴＡＬ";
			str[172] = "X";
			str[173] = " ";
			str[174] = "关卡　";
			str[175] = "选择关卡";
			str[176] = "此关卡无法选择";
			str[177] = "左右键交替互按!!";
			str[178] = "??";
			str[179] = "选择角色";
			str[180] = "a";
			str[181] = "[";
			str[182] = "]";
			str[183] = "模式";
			str[184] = "最高分资料";
			str[185] = "GAME START";
			str[186] = "HI SCORE";
			str[187] = "设置";
			str[188] = "(C)Taro Sample";
			str[189] = "(C)SAMPLE WORKS     ";
			str[190] = "  (C)EXAMPLE GAMES 2011";
			str[191] = "李典";
			str[192] = "许禇";
			str[193] = "淳于导";
			str[194] = "张辽";
			str[195] = "吕布";
			str[196] = "曹操";
			str[197] = "启动中";
			str[198] = "展开中";
			str[199] = "读取中";
			str[200] = "暂停中";
			str[201] = "[操作说明]";
			str[202] = "设置";
			str[203] = "[难易度] ";
			str[204] = "接关限制";
			str[205] = "无";
			str[206] = "有";
			str[207] = "[连发]";
			str[208] = "[音效]";
			str[209] = "[振动]";
			str[210] = "开";
			str[211] = "关";
			str[212] = "回主菜单";
			str[213] = "结束游戏";
			str[214] = "返回主菜单?";
			str[215] = "回主菜单　";
			str[216] = "返回游戏";
			str[217] = "(C)EXAMPLE GAMES 2008";
			str[218] = "操作设定";
			str[219] = "　　　　正上跳跃攻击";
			str[220] = "　　　　斜向跳跃攻击";
			str[221] = "　　　　　　　　绝招";
			str[222] = "　　　　　　　　抓住";
			str[223] = "　　　　　　　　冲撞";
			str[224] = "移动键连按　　　　　　";
			str[225] = "　　　　　　挣脱敌人";
			str[226] = "　　　　　背部粉碎技";
			str[227] = "　　　　　　倒头坐击";
			str[228] = "　　　　　飞天后仰摔";
			str[229] = "　　连续技→前向抛摔";
			str[230] = "　　连续技→后向抛摔";
			str[231] = "攻击键　　　普通攻击";
			str[232] = "攻击键连按　　流星弓";
			str[233] = "攻击键连按　　流星剑";
			str[234] = "跳跃键　　　　大攻击";
			str[235] = "攻击键＋左键　后攻击";
			str[236] = "绝招键　　　　　绝招";
			str[237] = "＜马上技：";
			str[238] = "左键押住不放　　　";
			str[239] = "　　　　　马反转调头";
			str[240] = "下键＋跳跃键　　　　";
			str[241] = "　　　　　　　　下马";
			str[242] = "右连按　　　　　冲锋";
			str[243] = "左连按 反转+普通攻击";
			str[244] = "右连按+攻击键　　　　 ";
			str[245] = "　　　　冲锋前方重击";
			str[246] = "右连按+跳跃键　　　 ";
			str[247] = "　　　　　冲锋旋风斩";
			str[248] = "攻击键＋下键　　　　";
			str[249] = "　　　　　　　真空弓";
			str[250] = "攻击键＋上键　　　　";
			str[251] = "　　　　　赤焰真空弓";
			str[252] = "　　　　　　　真空剑";
			str[253] = "　　　　　赤焰真空剑";
			str[254] = "本应用程序";
			str[255] = "即将结束。";
			str[256] = "您确定吗？";
			str[257] = "错误　　　　";
			str[258] = "发生　　　　";
			str[259] = "应用程序结束";
			str[260] = "SOUND MODE";
			str[261] = "BGM";
			str[262] = "SE";
			str[263] = "语言模式";
			str[264] = "英语";
			// Same names as 57 to 59 but in reverse order; both ranges are kept because each is
			// read by id.
			str[265] = "意大利语";
			str[266] = "德语";
			str[267] = "法语";
			str[268] = "西班牙语";
			str[269] = "ＣＲＥＤＩＴ　";
			str[270] = "PRESS CENTER KEY";
			str[271] = "无法执行、%已装有正式版。";
			str[272] = "体验版";
			str[273] = "无法使用。";
			str[274] = "体验版%还有";
			str[275] = "次%可以使用";
			str[276] = "体验版%";
			str[277] = "次可使用";
			str[278] = "接下来%请下载%正式版";
			str[279] = "CREDIT ";
			str[280] = "马牌";
			str[281] = "珠宝";
			str[282] = "金币";
			str[283] = "书";
			str[284] = "肉包拼盘";
			str[285] = "肉包";
			str[286] = "烤鸡";
			str[287] = "烤肉";
			str[288] = "烤全猪";
			str[289] = "火把";
			str[290] = "财宝";
			str[291] = "金槌";
			str[292] = "菊一文字";
			str[293] = "小刀";
			str[294] = "青龙刀";
			str[295] = "圣剑";
			str[296] = "战斧";
			str[297] = "草薙";
			str[298] = "剑";
			str[299] = "黄帝之璧";
			str[300] = "天帝之璧";
			str[301] = "赤兔马牌";
			str[302] = "杨";
			str[303] = "张";
			str[304] = "马";
			str[305] = "李";
			str[306] = "于";
			str[307] = "晏";
			str[308] = "季";
			str[309] = "陈";
			str[310] = "锤";
			str[311] = "尚";
			str[312] = "拳";
			str[313] = "黄";
			str[314] = "徐";
			str[315] = "林";
			str[316] = "吕";
			str[317] = "赵熊";
			str[318] = "赵明";
			str[319] = "赵触";
			str[320] = "肥肥";
			str[321] = "宋";
			str[322] = "铁针";
			str[323] = "孟";
			str[324] = "焦";
			str[325] = "许";
			str[326] = "虎";
			str[327] = "忍";
			str[328] = "童";
			str[329] = "龙";
			str[330] = "体验版";
			str[331] = "到此结束装";
			// The seven main-menu labels, in state[48] order.
			str[332] = "开始";
			str[333] = "QQ游戏中心";
			str[334] = "高分榜";
			str[335] = "设置";
			str[336] = "帮助";
			str[337] = "关于";
			str[338] = "退出";

			// Copies all 339 ids, overwriting whatever row lang held before.
			for (int i = 0; i < 339; i++)
				textTable[lang][i] = str[i];
			
			// "a" marks an unused slot
			for (int i = 0; i < 339; i++) {
				// Every id from 0 to 338 is assigned above, so equals is never called on null. A
				// gap would throw NullPointerException mid-pass and leave the row only partly
				// cleaned. After this pass, ids 5, 65, 96, 97, 161 and 180 are null.
				if(textTable[lang][i].equals("a")){
					textTable[lang][i] = null;
				}
			}

		} catch (Exception e) {
			loadError = 1;
		}
	}
}
