/*
 * Declares the state of a game canvas that also serves as the main menu and the text-message
 * purchase screens, with no methods of its own in view. Most fields are static, so every instance
 * shares them for the life of the class: entity tables, image, palette and text caches, map and
 * animation tables, and progress counters. Instance fields hold the menu cursor, the five
 * main-menu labels and the shop pages. The shop text comes in pairs, an introduction page followed
 * by a confirmation page for the same item.
 */
package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Listener;
import unnamed.SmsPurchaseView;

/**
 * As a Canvas it is the display surface that receives key events and paints. Listener and Runnable
 * add callbacks that any instance's owner can invoke.
 */
final class MenuScreen extends Canvas implements Listener, Runnable {
    /**
     * These start at 176 by 208 but are plain instance fields, so code can overwrite them with the
     * real display size.
     */
    int screenWidth = 176;             // 屏幕宽度
    int screenHeight = 208;            // 屏幕高度
    boolean paused = false;
    /**
     * Static, so one reference is shared by every MenuScreen instance. It stays null until
     * something assigns it.
     */
    static tenchi2 game;
    /**
     * Starts as null. Drawing code must not use it before a Graphics object has been stored here.
     */
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    static int frameCount = 0;
    static int selectedIndex;
    static int frameCount2;
    static int cameraY;
    static String[] messages = {"", ""};
    static Random random = new Random();
    static long lastTickTime;
    /**
     * The three key arrays have different lengths (8, 7 and 21), so an index valid for one is not
     * valid for the others.
     */
    static int[] keyHeld2 = new int[8];
    static int[] actionKeys = new int[7];
    static int[] keyCodes = new int[21];
    /**
     * Holds 144 integer slots, so valid indexes run 0 to 143.
     */
    static int[] gameVars = new int[144];
    static int frameFlags;
    static boolean soundEnabled;
    static boolean stateFlag;
    static boolean loaded;
    /**
     * All twenty entries start false, the Java default for a new boolean array.
     */
    static boolean[] flags = new boolean[20];
    /**
     * This array and every per-entity array below it through activeList is allocated with 94
     * slots. One index from 0 to 93 is therefore in range for all of them. Raising the capacity
     * means changing each allocation together.
     */
    static int[] spriteX2 = new int[94];
    static int[] actorMaxHp = new int[94];
    static int[] actorTimer2 = new int[94];
    static int[] actorAnim = new int[94];
    static int[] actorTimer = new int[94];
    static int[] actorPhase = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static boolean[] spriteVisible = new boolean[94];
    static boolean[] actorMarked = new boolean[94];
    static int[] hitPoints = new int[94];
    static int[] spriteTimer = new int[94];
    static boolean[] spriteFacingLeft = new boolean[94];
    static int[] actorStun = new int[94];
    static int[] actorGroup = new int[94];
    static int[] actorLayer = new int[94];
    static int[] actorSlot = new int[94];
    static boolean fightingFlag;
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] actorRange = new int[94];
    static int[] actorScore = new int[94];
    static int[] spriteVelX = new int[94];
    static int[] spriteVelY = new int[94];
    static int[] spriteGravity = new int[94];
    static int[] spriteOffsetX = new int[94];
    static int[] actorWait = new int[94];
    static int[] actorSpriteId = new int[94];
    static int[] baseY = new int[94];
    static int[] spriteCounter = new int[94];
    static int[] spriteCooldown = new int[94];
    static int[] charAdvance = new int[94];
    static int[] charOffsetX = new int[94];
    static int[] spriteWaitTimer = new int[94];
    static int[] charAdvance2 = new int[94];
    static int[] spriteHp = new int[94];
    static int[] charIndex = new int[94];
    static int[] actorTargetId = new int[94];
    static int[] actorSkill = new int[94];
    static int[] actorHitTimer = new int[94];
    static int[] spriteOwner = new int[94];
    static boolean[] active = new boolean[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteAi = new int[94];
    static int[] charStyles = new int[94];
    static int[] actorPhase2 = new int[94];
    static int[] actorDrop = new int[94];
    static int[] actorSound = new int[94];
    static int[] charSrcW = new int[94];
    static int[] charSrcH = new int[94];
    static int[] actorImage = new int[94];
    static int[] bodyType = new int[94];
    static boolean[] spriteMarked = new boolean[94];
    static int[] hitboxOffsetX = new int[94];
    static int[] hitboxOffsetY = new int[94];
    static int[] frameIndexes = new int[94];
    static int[] entityTimer = new int[94];
    static int[] hitboxX = new int[94];
    static int[] hitboxY = new int[94];
    static int[] actorActive = new int[94];
    static int[] activeSpriteIds = new int[94];
    static int[] activeList = new int[94];
    /**
     * The A and B key code tables both hold four shorts. Code that walks them with one index stays
     * within 0 to 3.
     */
    static short[] keyCodesA = new short[4];
    static short[] keyCodesB = new short[4];
    static boolean gameOver;
    static boolean collisionDirty;
    static boolean canScroll;
    static boolean firstFrame;
    static boolean sceneFlag;
    static boolean dangerNear;
    static boolean dialogOpen;
    static int[] playerStats = new int[17];
    static short[] drawBuffer = new short[192];
    static boolean autoPlayFlag;
    static boolean holdFlag;
    static short[] auxValues = new short[6];
    static boolean eventLatched;
    static boolean bossDefeated;
    static boolean eventFlag;
    static boolean stageFlag;
    static boolean doneFlag;
    static short[] paletteValues = new short[6];
    static short[] backdropImage;
    static short[] collisionMap;
    /**
     * buttonX and buttonY both have ten entries, so a pair of coordinates can share one index from
     * 0 to 9.
     */
    static short[] buttonX = new short[10];
    static short[] buttonY = new short[10];
    static boolean blinkFlag;
    /**
     * comboSlots and the six boolean slot arrays that follow all hold six entries. One slot index
     * from 0 to 5 fits each of them.
     */
    static short[] comboSlots = new short[6];
    static boolean[] slotUsed = new boolean[6];
    static boolean[] slotLocked = new boolean[6];
    static boolean[] slotReady = new boolean[6];
    static boolean[] slotShown = new boolean[6];
    static boolean[] slotDone = new boolean[6];
    static boolean[] slotNew = new boolean[6];
    static boolean battleRequested;
    static boolean cutsceneRequested;
    static boolean resumeRequested;
    static boolean saveRequested;
    /**
     * Allocates 861 null references and loads no images. Each slot stays null until it is filled,
     * so readers must test for null.
     */
    static Image[] imageCache = new Image[861];
    static int dynamicImageCount;
    static boolean busy = false;
    static int loadProgress = 0;
    /**
     * Fixed at 449 shorts. An index past 448 throws ArrayIndexOutOfBoundsException.
     */
    static short[] spriteDefs = new short[449];
    /**
     * Three rows of 114 shorts each, all allocated up front and zero-filled.
     */
    static short[][] itemGrid = new short[3][114];
    static short[] bonusData = new short[12];
    static short[] iconIds = new short[7];
    static int mapWidth;
    static int arrowIconId;
    static int dialogIndex = 0;
    static int drawPhase;
    static int currentLevel = -1;
    /**
     * paletteData has 26 rows that each start null, while paletteFlags has 26 zero entries. An
     * index from 0 to 25 addresses both.
     */
    static byte[][] paletteData = new byte[26][];
    static short[] paletteFlags = new short[26];
    static byte[] flagTable = new byte[137];
    static short[] idTable = new short[64];
    /**
     * dynamicIds and dynamicPalettes are both sized 110, so one index covers an id and its palette
     * byte.
     */
    static short[] dynamicIds = new short[110];
    static byte[] dynamicPalettes = new byte[110];
    /**
     * Only the outer array of seven exists. Each inner byte array is null until it is assigned.
     */
    static byte[][] bankBlobs = new byte[7][];
    /**
     * Five rows of 332 string references, all null at first.
     */
    static String[][] textTable = new String[5][332];
    /**
     * The animation tables from here through extraTables have no initializer. Any access before
     * they are assigned throws NullPointerException.
     */
    static short[][] animFramesA;
    static short[][] animTable;
    static short[][] animFramesC;
    static short[][] animFramesD;
    static short[][] animFramesE;
    static short[][] animFramesF;
    static short[][] animFramesG;
    static short[][] animFramesH;
    static short[] animIndexA;
    static short[] animIndexB;
    static short[] animIndexC;
    static short[] mapEvents = null;
    static short[] blockList = null;
    static short[] currentTiles = null;
    /**
     * Five outer slots are allocated, but each two-dimensional table inside is null until it is
     * set.
     */
    static short[][][] layerTables = new short[5][][];
    static short[][] animTable2;
    static short[] currentLayout;
    static short[][] extraTables;
    static boolean menuLocked = false;
    static boolean cutsceneDone;
    static int menuIndex = 0;
    static int subMenuIndex = 0;
    static int activeSprite = -2;
    static int activeScript = -1;
    static int lastScript = -1;
    static int cursorRow = 0;
    static boolean keyDownLatch = false;
    static boolean centerText = false;
    static String resourcePrefix;
    static int[] chunkOffsets;
    static int chunkSplit;
    static int[] dataOffsets;
    static int abortCode;
    static int errorCode;
    static int hpCur = 0;
    static int hpMax = 0;
    static int blockEvents = 0;
    static int playerLevel = 10;
    static int exp = 0;
    static int fontFallback = 0;
    static boolean compactText = false;
    static boolean backdropDrawn = false;
    static int reloadFlag = 0;
    static int idleTimer = 0;
    static int actionCode = 0;
    static int stepCounter = 0;
    static int waitCounter = 0;
    static int maxLevel = 10;
    static long saveStamp = 0L;
    static int tickCounter = 0;
    static int comboCounter = 0;
    /**
     * Five entries, so any index used with this table must stay in the range 0 to 4.
     */
    static short[] attackCosts = {39, 38, 46, 40, 40};
    static int[] itemIdsA;
    static short[][] buttonY2;
    static short[] attackPower;
    static short[] spriteSheetIds;
    static short[] respawnTimes;
    static int[] slotCounts;
    static short[] sheetStarts;
    static short[] sheetSizes;
    static short[] levelType;
    static short[] goldTable;
    static short[] glyphIds;
    static int[] itemIdsC;
    static short[] costTable;
    static short[] catchChance;
    static short[][] frameSets;
    static short[] attackOffsetTable;
    static short[] attackYTable;
    static short[][] sheetTables;
    static int[] indexTable;
    static short[] buttonOffsets;
    static short[] iconTable;
    static short[] damageTable;
    static short[] knockbackTable;
    static short[] accelTable;
    static short[] cycleLength;
    static int[] barColors;
    static short[] rangeTable;
    static short[] accelTable2;
    static short[] cameraOffsets;
    static short[] boxTable;
    static short[] idTable2;
    static short[][] categoryIds;
    static byte[][][] animData;
    static short[][] pendingShortTables2;
    static byte[][][] animDataB;
    static byte[][][] blobFlags;
    static byte[] bytesA;
    static byte[] bytesB;
    static short[] hitRangesA;
    static short[] heightsA;
    static short[][] eventData;
    static byte[][] byteRows;
    /**
     * Instance fields start here. Unlike the static fields above, each MenuScreen holds its own
     * copy.
     */
    private Image[] keyImages;
    private int lastKey = -1;
    private int menuScroll = 0;
    private Image menuBackground = null;
    private boolean initialized = false;
    // 主菜单项
    private final String[] mainMenuItems = {"开始", "QQ游戏中心", "高分榜", "帮助", "关于"};
    /**
     * Derived from the array length: five labels give a last index of 4. Java runs field
     * initializers in textual order, so mainMenuItems is already set here. Moving this line above
     * it would throw NullPointerException.
     */
    private final int mainMenuLast = mainMenuItems.length - 1; // 末项索引
    /**
     * Passes the literals 176 and 208 rather than screenWidth and screenHeight. The panel size and
     * those fields must therefore be edited together.
     */
    private InfoPanel cursor = new InfoPanel(176, 208);
    private Image cursorImage = null;
    private int cursorIndex;
    private String savedLeftText = "";
    private String savedRightText = "";
    // 关卡开启：介绍说明
    private final String[] shopDescriptions = {
        "开启全部关卡，体验紧张刺激的打斗过程，享受原汁原味的游戏乐趣。",
        "只需支付4元", "发送1条短信", "4元/条（不含通信费）"};
    // 关卡开启：购买确认
    private final String[] shopPurchaseA = {"尊敬的客户，您即将购买：",
        "游戏名称：吞食天地2-赤壁之战(EXAMPLE正版)", "计费内容：关卡开启",
        "服务提供商：EXAMPLE GAMES CO., LTD.", "", "资费说明：4元人民币。", "",
        "点击“确认”按钮确认购买。", "", ""};
    // 角色复活：介绍说明
    private final String[] shopPurchaseB = {
        "刚刚到这里就过挂了是不是有点说不过去呢？", "购买原地复活能使你的英雄继续征战沙场",
        "只需支付2元", "发送1条短信", "2元/条（不含通信费）"};
    // 角色复活：购买确认
    private final String[] shopPurchaseC = {"尊敬的客户，您即将购买：",
        "游戏名称：吞食天地2-赤壁之战(EXAMPLE正版)", "计费内容：角色复活",
        "服务提供商：EXAMPLE GAMES CO., LTD.", "", "资费说明：2元人民币。", "",
        "点击“确认”按钮确认购买。", "", ""};
    // 攻击力、HP加倍：介绍说明
    private final String[] shopPurchaseD = {
        "行走江湖必备良药，使角色普通攻击力、HP加倍，", "让游戏过程更加轻松。",
        "只需支付2元", "发送1条短信", "2元/条（不含通信费）"};
    // 攻击力、HP加倍：购买确认
    private final String[] shopPurchaseE = {"尊敬的客户，您即将购买：",
        "游戏名称：吞食天地2-赤壁之战(EXAMPLE正版)", "计费内容：攻击力、HP加倍",
        "服务提供商：EXAMPLE GAMES CO., LTD.", "", "资费说明：2元人民币。", "",
        "点击“确认”按钮确认购买。", "", ""};
    // HP加倍：介绍说明
    private final String[] shopPurchaseF = {
        "行走江湖必备良药，使角色HP加倍，", "让游戏过程更加轻松。", "只需支付1元",
        "发送1条短信", "1元/条（不含通信费）"};
    // HP加倍：购买确认
    private final String[] shopPurchaseG = {"尊敬的客户，您即将购买：",
        "游戏名称：吞食天地2-赤壁之战(EXAMPLE正版)", "计费内容：HP加倍",
        "服务提供商：EXAMPLE GAMES CO., LTD.", "", "资费说明：1元人民币。", "",
        "点击“确认”按钮确认购买。", "", ""};
    // 隐藏武器：介绍说明
    private final String[] shopPurchaseH = {
        "逆天神器立即在手，成就三国大业就在眼前。", "隐藏武器一触既得，客官来一把吧！",
        "只需支付2元", "发送1条短信", "2元/条（不含通信费）"};
    // 隐藏武器：购买确认
    private final String[] shopPurchaseI = {"尊敬的客户，您即将购买：",
        "游戏名称：吞食天地2-赤壁之战(EXAMPLE正版)", "计费内容：隐藏武器",
        "服务提供商：EXAMPLE GAMES CO., LTD.", "", "资费说明：2元人民币。", "",
        "点击“确认”按钮确认购买。", "", ""};
    /**
     * Holds no purchase view until one is assigned. Code must check for null before using it.
     */
    private SmsPurchaseView controller = null;
    private boolean exitRequested = false;
    private boolean attackBoostBought = false;
    /**
     * Starts at 1, the neutral factor, so any multiplication by it leaves values unchanged until
     * it is raised.
     */
    private int attackMultiplier = 1;
    private int difficulty = 1;
    private boolean detailShown = false;
    private byte mode = -1;
    /**
     * These key fields are final without an initializer. Java therefore requires every constructor
     * to assign each of them exactly once, and they cannot change afterward.
     */
    private final byte keyUp;
    private final byte keyDown;
    private final byte keyLeft;
    private final byte keyRight;
    private final byte keyFire;
    private final int keyRepeatDelay;
    /**
     * keyHeld and keyLast are the only non-final fields in this key group, so they are the ones
     * that can change as keys are pressed.
     */
    private int keyHeld;
    private final int keyMask;
    private int keyLast;
}
