package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import unnamed.GameListener;

final class GameCanvas extends Canvas implements GameListener, Runnable {
    boolean running = false;
    public SpriteSet renderer = new SpriteSet(6, soundFileNames);
    static tenchi2 engine;
    static int cursorIndex2;
    static int frameCounter2;
    static String[] labels = {"", ""};
    static Random random = new Random();
    static long lastTickTime;
    static int[] keyMasks = new int[7];
    static int[] keyCodes = new int[21];
    static int[] state = new int[144];
    static int[] offsetX = new int[94];
    static int[] offsetY = new int[94];
    static int[] animFrame = new int[94];
    static int[] spriteHealth = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static boolean[] facingLeft = new boolean[94];
    static int[] spriteVelX = new int[94];
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteZ = new int[94];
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
    static int[] glyphHeights = new int[94];
    static int[] glyphXs = new int[94];
    static int[] charCodes = new int[94];
    static int[] spriteEnergy = new int[94];
    static int[] glyphWidths2 = new int[94];
    static int[] glyphHeights2 = new int[94];
    static boolean[] spriteActive2 = new boolean[94];
    static int[] damageBonus = new int[94];
    static int[] comboCount = new int[94];
    static int[] glyphIds = new int[94];
    static boolean active2;
    static int[] playerStats = new int[17];
    static short[] itemCounts = new short[6];
    static boolean canAdvance;
    static boolean battleActive2;
    static boolean actionPending;
    static short[] actorRefs = new short[6];
    static boolean[] actorFlagA = new boolean[6];
    static boolean[] actorFlagB = new boolean[6];
    static boolean[] actorFlagC = new boolean[6];
    static boolean[] actorFlagD = new boolean[6];
    static boolean[] actorFlagE = new boolean[6];
    static boolean[] actorFlagF = new boolean[6];
    static boolean flagA;
    static boolean flagB;
    static boolean flagC;
    static boolean dialogDone;
    static Image[] images = new Image[861];
    static short[] imageIds = new short[449];
    static short[] iconIds = new short[7];
    static int bonusLevel;
    static short[][] mapLayer6;
    /**
     * A value of -1 means no slot is selected. resetGame returns this field to -1, and command 132
     * sets it to 0.
     */
    static int lastSlot = -1;
    static int pendingTimer = -1;
    static int hitCount = 0;
    static short[] itemCosts2;
    private int promptButtons;
    private boolean promptVisible = false;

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
        switch (cmd = mapLayer6[state[124]][state[122]]) {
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
                startAction(mapLayer6[state[124]][state[122]]);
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
                    state[124] = mapLayer6[state[124]][state[122]];
                    // This is set to -1, not 0, because the increment after the switch always runs
                    // and lands the cursor on position 0 of the new row.
                    state[122] = -1;
                }
                advance = true;
                break;
            case 136:
                state[122]++;
                startAction(mapLayer6[state[124]][state[122]]);
                initSprite(state[76], 382);
                state[123] = 7;
                break;
            case 137:
                state[122]++;
                state[124] = mapLayer6[state[124]][state[122]];
                state[122] = -1;
                advance = true;
                break;
            case 138:
                updateCursor(1);
                spriteVelX2[0] = -4;
                charWidths[0] = 180;
                state[123] = 8;
                advance = false;
                break;
            case 139:
                state[122]++;
                updateCursor(mapLayer6[state[124]][state[122]]);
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
                flagA = true;
                state[133] = -1;
                advance = true;
                break;
            case 143:
                state[122]++;
                state[133] = mapLayer6[state[124]][state[122]];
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
                playSound(mapLayer6[state[124]][state[122]]);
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
                state[129] = mapLayer6[state[124]][state[122]];
                advance = true;
                break;
            case 149:
                state[132] |= 1;
                state[123] = 10;
                advance = false;
                break;
            case 150:
                state[122]++;
                scrollView(mapLayer6[state[124]][state[122]] + state[14]);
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
                    short slot = mapLayer6[state[124]][state[122]++];
                    actorFlagA[slot] = true;
                    charWidths[actorRefs[slot]] = mapLayer6[state[124]][state[122]++];
                    spriteVelX2[actorRefs[slot]] = mapLayer6[state[124]][state[122]];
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
                flagC = false;
                advance = true;
                break;
            case 156: {
                    state[122]++;
                    short slot = mapLayer6[state[124]][state[122]];
                    facingLeft[actorRefs[slot]] = !facingLeft[actorRefs[slot]];
                    advance = true;
                    break;
                }
            case 157: {
                    state[122]++;
                    short slot = mapLayer6[state[124]][state[122]++];
                    initSprite(actorRefs[slot], mapLayer6[state[124]][state[122]]);
                    advance = true;
                    break;
                }
            case 158:
                state[122]++;
                state[130] = mapLayer6[state[124]][state[122]++];
                state[131] = mapLayer6[state[124]][state[122]];
                advance = true;
                break;
            case 159:
                state[132] |= 4;
                state[123] = 10;
                advance = false;
                break;
            case 160: {
                    state[122]++;
                    short slot = mapLayer6[state[124]][state[122]];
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
                    short slot = mapLayer6[state[124]][state[122]++];
                    actorFlagD[slot] = true;
                    spriteCountdown[actorRefs[slot]] = mapLayer6[state[124]][state[122]++];
                    spriteVelX2[actorRefs[slot]] = mapLayer6[state[124]][state[122]];
                    advance = true;
                    break;
                }
            case 163:
                state[122]++;
                charWidths[0] = mapLayer6[state[124]][state[122]];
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
                    short slot = mapLayer6[state[124]][state[122]++];
                    charWidths[actorRefs[slot]] = mapLayer6[state[124]][state[122]];
                    state[132] |= 0x20;
                    state[123] = 10;
                    actorFlagF[slot] = true;
                    advance = false;
                    break;
                }
            case 166: {
                    state[122]++;
                    short slot = mapLayer6[state[124]][state[122]++];
                    spriteVelX2[actorRefs[slot]] = mapLayer6[state[124]][state[122]++];
                    spriteAccel[actorRefs[slot]] = mapLayer6[state[124]][state[122]++];
                    defense2[actorRefs[slot]] = mapLayer6[state[124]][state[122]];
                    actorFlagE[slot] = true;
                    advance = true;
                    break;
                }
            case 167: {
                    state[122]++;
                    short slot = mapLayer6[state[124]][state[122]];
                    facingLeft[actorRefs[slot]] = true;
                    advance = true;
                    break;
                }
            case 168: {
                    state[122]++;
                    short slot = mapLayer6[state[124]][state[122]];
                    spriteActive2[actorRefs[slot]] = false;
                    advance = true;
                    break;
                }
            case 169: {
                    state[122]++;
                    short slot = mapLayer6[state[124]][state[122]++];
                    actorFlagB[slot] = true;
                    attackPower[actorRefs[slot]] = mapLayer6[state[124]][state[122]++];
                    spriteVelY[actorRefs[slot]] = mapLayer6[state[124]][state[122]];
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
                    short slot = mapLayer6[state[124]][state[122]];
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
                state[135] = mapLayer6[state[124]][state[122]++];
                state[136] = mapLayer6[state[124]][state[122]];
                break;
            case 177:
                state[122]++;
                state[17] = mapLayer6[state[124]][state[122]];
                advance = true;
                break;
            case 178:
                if ((state[65] & 1) == 0) {
                    updateCursor(0);
                }
                advance = true;
                break;
            case 179:
                state[122]++;
                state[138] = mapLayer6[state[124]][state[122]];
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
                state[137] = mapLayer6[state[124]][state[122]] - 201;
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
                initSprite(state[76], mapLayer6[state[124]][state[122]]);
                advance = false;
                break;
            case 184:
                state[122]++;
                actorRefs[mapLayer6[state[124]][state[122]]] = 0;
                advance = true;
                break;
            case 185: {
                    state[122]++;
                    short slot = mapLayer6[state[124]][state[122]++];
                    actorFlagC[slot] = true;
                    attackPower[actorRefs[slot]] = mapLayer6[state[124]][state[122]++];
                    spriteVelY[actorRefs[slot]] = mapLayer6[state[124]][state[122]];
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
                    updateCursor(1);
                } else {
                    facingLeft[state[91]] = false;
                }
                facingLeft[0] = true;
                state[122]++;
                state[126] = mapLayer6[state[124]][state[122]];
                advance = true;
                break;
            case 230:
                updateCursor(1);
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
                spriteHealth[actorRefs[1]]++;
                actorRefs[2] = (short) spawnObject(15, 65, 24, 93, 548, 226, 0);
                spriteHealth[actorRefs[2]] += 2;
                actorRefs[3] = (short) spawnObject(15, 65, 24, 93, 687, 187, 0);
                spriteHealth[actorRefs[3]] += 3;
                actorRefs[4] = (short) spawnObject(15, 65, 24, 93, 693, 246, 0);
                spriteHealth[actorRefs[4]] += 4;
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
                    short slot = mapLayer6[state[124]][state[122]];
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
                // Any value not handled above is taken as an action id. A pending flagC is cleared
                // first, so state[140] does not carry over into the new action.
                if (flagC) {
                    flagC = false;
                    state[140] = -1;
                }
                startAction(mapLayer6[state[124]][state[122]]);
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
}
