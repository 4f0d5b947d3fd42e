package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameListener;
import unnamed.PayManager;

/**
 * Nearly all game state lives in static fields. It is shared by every instance and is not reset
 * when a new canvas is created. Only the prompt, billing and mode fields near the end are per
 * instance.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {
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
	static tenchi2 midlet;
	static Graphics screenGraphics = null;
	static Font smallFont;
	static Font largeFont;
	static int gameState = 0;
	static int screenWidth;
	static int screenHeight;
	static int frameCount;
	/**
	 * Starts as two empty strings rather than nulls, so both lines can be read before any message
	 * is set.
	 */
	static String[] messageLines = {"", ""};
	static Random random = new Random();
	static long lastTickTime;
	static int[] keyStates = new int[8];
	static int[] stageFlags = new int[7];
	static int[] playerStats = new int[21];
	static int[] mapTiles = new int[144];
	static int cameraX;
	static boolean paused;
	static boolean soundEnabled;
	static boolean vibrationEnabled;
	static boolean[] eventFlags = new boolean[20];
	// Per-actor attribute tables, one slot per actor
	static int[] actorX = new int[94];
	/**
	 * The same index in every actor array, from actorX down to actorPriority, refers to one actor.
	 * All of these arrays must keep length 94, or an index that is valid in one table overflows
	 * another.
	 */
	static int[] actorY = new int[94];
	static int[] actorDx = new int[94];
	static int[] actorDy = new int[94];
	static int[] actorType = new int[94];
	static int[] actorState = new int[94];
	static boolean[] actorAlive = new boolean[94];
	static boolean[] actorVisible = new boolean[94];
	static boolean[] actorFacingLeft = new boolean[94];
	static int[] actorHp = new int[94];
	static int[] actorMaxHp = new int[94];
	static boolean[] actorHit = new boolean[94];
	static int[] actorAnim = new int[94];
	static int[] actorFrame = new int[94];
	static int[] actorTimer = new int[94];
	static int[] actorTarget = new int[94];
	static boolean actorsDirty;
	static int[] actorAttack = new int[94];
	static int[] actorDefense = new int[94];
	static int[] actorSpeed = new int[94];
	static int[] actorWidth = new int[94];
	static int[] actorHeight = new int[94];
	static int[] actorOffsetX = new int[94];
	static int[] actorOffsetY = new int[94];
	static int[] actorZ = new int[94];
	static int[] actorJump = new int[94];
	static int[] actorKnockback = new int[94];
	static int[] actorInvincible = new int[94];
	static int[] actorCombo = new int[94];
	static int[] actorAiState = new int[94];
	static int[] actorAiTimer = new int[94];
	static int[] actorHomeX = new int[94];
	static int[] actorHomeY = new int[94];
	static int[] actorWeapon = new int[94];
	static int[] actorItem = new int[94];
	static int[] actorScore = new int[94];
	static int[] actorGroup = new int[94];
	static int[] actorLayer = new int[94];
	static int[] actorShadowY = new int[94];
	static int[] actorDamage = new int[94];
	static int[] actorStun = new int[94];
	static boolean[] actorGrabbed = new boolean[94];
	static int[] actorGrabTarget = new int[94];
	static int[] actorThrowTimer = new int[94];
	static int[] actorDeathTimer = new int[94];
	static int[] actorFlash = new int[94];
	static int[] actorPalette = new int[94];
	static int[] actorSprite = new int[94];
	static int[] actorSpriteFrame = new int[94];
	static int[] actorSoundId = new int[94];
	static int[] actorEffect = new int[94];
	static int[] actorEffectTimer = new int[94];
	static boolean[] actorBoss = new boolean[94];
	static int[] actorBossPhase = new int[94];
	static int[] actorSpawnTimer = new int[94];
	static int[] actorSpawnX = new int[94];
	static int[] actorSpawnY = new int[94];
	static int[] actorParent = new int[94];
	static int[] actorChild = new int[94];
	static int[] actorLinkX = new int[94];
	static int[] actorLinkY = new int[94];
	static int[] actorPriority = new int[94];
	static short[] cameraBounds = new short[4];
	static short[] scrollLimits = new short[4];
	static boolean stageClear;
	static boolean gameOver;
	static boolean bossActive;
	static boolean scrollLocked;
	static boolean eventRunning;
	static boolean dialogShowing;
	static boolean bonusStage;
	static int[] stageParams = new int[17];
	static short[] tileLayer = new short[192];
	static boolean fadeIn;
	static boolean fadeOut;
	static short[] fadeParams = new short[6];
	static boolean menuOpen;
	static boolean itemMenuOpen;
	static boolean saveRequested;
	static boolean loadRequested;
	static boolean demoMode;
	static short[] menuCursor = new short[6];
	static short[] menuItems;
	static short[] menuValues;
	static short[] effectX = new short[10];
	static short[] effectY = new short[10];
	static boolean effectsActive;
	static short[] partyHp = new short[6];
	static boolean[] partyAlive = new boolean[6];
	static boolean[] partySelected = new boolean[6];
	static boolean[] partyPoisoned = new boolean[6];
	static boolean[] partyConfused = new boolean[6];
	static boolean[] partyGuarding = new boolean[6];
	static boolean[] partyBoosted = new boolean[6];
	static boolean battleActive;
	static boolean bonusMode;
	static boolean inMenu;
	static boolean actionPending;
	/**
	 * Capacity is fixed at 861. Storing past the last slot throws ArrayIndexOutOfBoundsException
	 * instead of growing the array.
	 */
	static Image[] images = new Image[861];
	static int imageLoadIndex;
	static boolean busy = false;
	static int loadIndex = 0;
	static short[] spriteOffsets = new short[449];
	static short[][] animTables = new short[3][114];
	static short[] itemCounts = new short[12];
	static short[] itemCosts = new short[7];
	static int scrollX;
	static int scrollY;
	static int scrollSpeed = 0;
	static int stageIndex;
	static int currentMusic = -1;
	/**
	 * Only the outer array exists here. Each of the 26 entries stays null until it is loaded, and
	 * resourceSizes keeps the same 26 slots.
	 */
	static byte[][] resourceData = new byte[26][];
	static short[] resourceSizes = new short[26];
	static byte[] stageData = new byte[137];
	static short[] palette = new short[64];
	static short[] textOffsets = new short[110];
	static byte[] textLengths = new byte[110];
	static byte[][] mapData = new byte[7][];
	/**
	 * 5 by 339 string references, all null until they are filled.
	 */
	static String[][] texts = new String[5][339];
	static short[][] frameRects;
	static short[][] frameOffsets;
	static short[][] animFrames;
	static short[][] animDurations;
	static short[][] hitBoxes;
	static short[][] attackBoxes;
	static short[][] spawnTables;
	static short[][] eventScripts;
	static short[] eventParams;
	static short[] shopItems;
	static short[] shopPrices;
	static short[] dialogQueue = null;
	static short[] dialogSpeakers = null;
	static short[] dialogFaces = null;
	static short[][][] stageLayers = new short[5][][];
	static short[][] layerOffsets;
	static short[] layerSpeeds;
	static short[][] triggerZones;
	static boolean dirtyFlag = false;
	static boolean aiEnabled;
	static int counter = 0;
	static int menuIndex = 0;
	/**
	 * pendingState starts at -2 and nextState at -1, so the two compare unequal until one of them
	 * changes.
	 */
	static int pendingState = -2;
	static int nextState = -1;
	static int previousState = -1;
	static int stateTimer = 0;
	static boolean textScrolling;
	static boolean textFinished;
	static String currentText;
	static int[] textLineStarts;
	static int textLineCount;
	static int[] choiceValues;
	static int choiceCount;
	static int choiceIndex;
	static int gold = 0;
	static int experience = 0;
	static int level = 0;
	static int continues = 10;
	static int killCount = 0;
	static int comboCount = 0;
	static boolean timeAttack = false;
	static boolean recordBroken = false;
	static int elapsedSeconds = 0;
	static int elapsedMinutes = 0;
	static int bonusScore = 0;
	static int hitCount = 0;
	static int damageTaken = 0;
	static int bonusTime = 10;
	static long playTimeMillis = 0L;
	static int savedStage = 0;
	static int savedScore = 0;
	static short[] characterFrameCounts = {39, 38, 46, 40, 40};
	static int[] characterIds;
	static short[][] characterStats;
	static short[] characterHp;
	static short[] characterAttack;
	static short[] characterDefense;
	static int[] characterExp;
	static short[] weaponIds;
	static short[] weaponPower;
	static short[] armorIds;
	static short[] armorPower;
	static short[] accessoryIds;
	static int[] itemFlags;
	static short[] tacticIds;
	static short[] tacticCosts;
	static short[][] enemyStats;
	static short[] enemyHp;
	static short[] enemyAttack;
	static short[][] enemyPatterns;
	static int[] enemyScores;
	static short[] bossIds;
	static short[] bossHp;
	static short[] bossPhases;
	static short[] projectileIds;
	static short[] projectileSpeeds;
	static short[] projectileDamage;
	static int[] projectileFlags;
	static short[] effectIds;
	static short[] effectFrames;
	static short[] effectDurations;
	static short[] soundIds;
	static short[] musicIds;
	static short[][] animationSets;
	static byte[][][] collisionMaps;
	static short[][] mapSizes;
	static byte[][][] foregroundMaps;
	static byte[][][] backgroundMaps;
	static byte[] scriptData;
	static byte[] scriptFlags;
	static short[] scriptOffsets;
	static short[] scriptLengths;
	static short[][] dialogScripts;
	static byte[][] fontData;
	private SubScreen menuController = null;
	private int promptType;
	private String promptTitle = "";
	private String promptBody = "";
	private int promptButtons;
	private boolean promptVisible = false;
	private Image[] buttonImages;
	private int lastDirection = -1;
	private int promptScroll = 0;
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
	private PayManager payManager = null;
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
}
