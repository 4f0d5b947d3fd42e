/*
 * Advances one frame of the game as a state machine keyed on gameVars[3]. Each call refreshes four
 * direction flags and the key masks, jitters the four effect positions, runs the branch for the
 * current state, and ends with updateEffects unless the half-speed check skips the frame. State 13
 * is the play loop: it walks all 94 entity slots and dispatches on entityType to player, enemy,
 * projectile, explosion, object and script handlers, then handles AI timing, hit freeze, boss
 * waves, camera and layer scroll before sorting. Each entity is one index across the static
 * parallel arrays; slot 0 is read as the player and slots 1 to 32 are scanned as the enemy range.
 * Other states cover stage loading, intro scroll, exits between areas, dialogs, score tallies,
 * character selection, scripted events and a key-mashing sequence, and most of them pass control
 * on by writing gameVars[3] directly.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import unnamed.Listener;

/**
 * Canvas that also acts as the Listener and Runnable; nearly all of its state is static, so every
 * instance and every static helper works on the same arrays.
 */
final class MenuScreen extends Canvas implements Listener, Runnable {
    /**
     * Default canvas size of 176 by 208. updateGame never reads these fields; its screen limits
     * are literal values such as 240, 272 and 304.
     */
    int width = 176;
    int height = 208;
    boolean ready = false;
    static tenchi2 midlet;
    static Font mainFont;
    static Font altFont;
    static int stateCounter = 0;
    static int selectedIndex;
    static int secondaryIndex;
    static int scrollOffset;
    static String[] softKeyLabels = {"", ""};
    static long lastFrameTime;
    /**
     * Key bitmasks. Index 0 is read as keys newly pressed this frame and index 1 as keys held.
     * Index 5 is saved and restored along with 0 and 1 around automatic control.
     */
    static int[] keyState = new int[8];
    /**
     * Seven extra key bitmasks, each OR-ed with a shifted keyMapping bit. Indexes 0 to 2 are the
     * action buttons covered by the held-key rule, and indexes 3 to 6 feed the four direction
     * flags and menu navigation.
     */
    static int[] actionKeys = new int[7];
    /**
     * Bit positions. 1 << keyMapping[i] builds a mask that is OR-ed with an actionKeys entry, so
     * either source triggers the same input.
     */
    static int[] keyMapping = new int[21];
    /**
     * Shared numeric state at fixed indexes: [3] is the current state, [23] a general countdown,
     * [43] the stage number, [76] the boss's entity slot and [77] the area counter. The low bits
     * of [7] select alternate frames for blinking and jitter.
     */
    static int[] gameVars = new int[144];
    static int lastButtonMask;
    static boolean firstSwitch;
    static boolean secondSwitch;
    static boolean thirdSwitch;
    /**
     * Only the first four entries are written here, each set every frame to whether one direction
     * key is held.
     */
    static boolean[] cooldownFlags = new boolean[20];
    /**
     * Every per-slot array is sized 94, one entry per entity slot. spriteX2 is set to -1 when
     * slots are cleared between areas and when the mash sequence ends.
     */
    static int[] spriteX2 = new int[94];
    /**
     * Shake offset. It is set to 3 when an entity takes a projectile hit, negated on each freeze
     * frame of state 23, and zeroed when the freeze ends.
     */
    static int[] spriteSubX = new int[94];
    static int[] spriteShadow = new int[94];
    /**
     * Current animation id as passed to setAnimation. Several handlers pick their phase by
     * comparing it with fixed ids such as 405, 406, 409 and 419.
     */
    static int[] spriteBaseFrame = new int[94];
    /**
     * Animation frame. Handlers treat a negative value as a finished animation and free the slot.
     */
    static int[] spriteFrame = new int[94];
    static int[] spriteTimer2 = new int[94];
    /**
     * Per-slot visibility, flipped for blinking and set when objects enter the view range.
     */
    static boolean[] spriteShown = new boolean[94];
    static boolean[] spriteVisible = new boolean[94];
    static boolean[] spriteMarked = new boolean[94];
    static int[] spriteTimer3 = new int[94];
    static int[] spriteDelay = new int[94];
    static boolean[] spriteFacing = new boolean[94];
    /**
     * Zeroed for the player and the boss when a match ends, and for the player when an area exit
     * resets it.
     */
    static int[] stunTimers = new int[94];
    static boolean updateDone;
    /**
     * Zero marks a free slot. The play loop skips free slots, and handlers delete an entity by
     * calling removeEntity and then writing 0 here.
     */
    static int[] entityType = new int[94];
    static int[] entityX = new int[94];
    static int[] entityY = new int[94];
    static int[] entityZ = new int[94];
    static int[] entityAccelZ = new int[94];
    static int[] entityVelX = new int[94];
    static int[] entityVelY = new int[94];
    static int[] entityVelZ = new int[94];
    static int[] entityTargetX = new int[94];
    static int[] entityTargetY = new int[94];
    static int[] entityTargetZ = new int[94];
    static int[] entityTimer = new int[94];
    /**
     * Decremented by one on each play frame while nonzero. A type-30 obstacle ignores projectiles
     * until this is back to 0.
     */
    static int[] entityHitCooldown = new int[94];
    static int[] entityAiMode = new int[94];
    static int[] entityDefense = new int[94];
    static int[] entityTarget = new int[94];
    static int[] entityHealth = new int[94];
    static int[] entityScore = new int[94];
    static int[] entityAttack = new int[94];
    static int[] entityLink = new int[94];
    static boolean[] entityEnabled = new boolean[94];
    static int[] entityFlags = new int[94];
    /**
     * Small state codes used by the object handlers. After the switch, 8 blinks while falling and
     * is removed on landing, 9 waits on entityTimer, and 10 arcs until landing and then returns to
     * 0.
     */
    static int[] entityState = new int[94];
    static int[] entityScript = new int[94];
    /**
     * Per-type parameter: the group number for types 28 and 29, damage for types 68 and 69, chain
     * depth for type 72, the parent slot for types 73 and 74, and the enemy threshold for type
     * 192.
     */
    static int[] entityParam = new int[94];
    static int[] entityRange = new int[94];
    static int[] entityHitStun = new int[94];
    static int[] entityHitPower = new int[94];
    static int[] entityStagger = new int[94];
    /**
     * True pushes the player +8 in x on each freeze frame, false pushes -8.
     */
    static boolean[] entityHitFromLeft = new boolean[94];
    static int[] entityOrder = new int[94];
    /**
     * Slots hit during the current play frame, filled from index 0 with gameVars[22] as the count.
     * A nonzero count starts the hit freeze.
     */
    static int[] hitEntities = new int[94];
    /**
     * Four jittered effect positions, refreshed on alternate frames only while gameVars[102] is
     * nonzero.
     */
    static short[] effectX = new short[4];
    static short[] effectY = new short[4];
    static boolean actionTaken;
    /**
     * Set true at the start of each play frame; it stays true only if no entity of types 2 to 8 is
     * processed that frame.
     */
    static boolean areaClear;
    static boolean redrawAll;
    static boolean hudDirty;
    static int[] saveData = new int[17];
    static boolean bossActive;
    static boolean alertRaised;
    static boolean alertPlayed;
    static boolean enemyKilled;
    static boolean autoControl;
    static boolean useAltLayer;
    /**
     * Two groups of three slot numbers. A type 28 or 29 entity finds its group at entityParam * 3.
     */
    static short[] groupMembers = new short[6];
    static short[] altLayer;
    static short[] collisionMap;
    static boolean bonusUnlocked;
    static boolean settingsChanged = false;
    static short[] spriteDefs = new short[449];
    static short[][] stageTiles = new short[3][114];
    /**
     * Reset to 0 whenever a stage or area is loaded here.
     */
    static int spawnCursor = 0;
    /**
     * Script table. Scripts are run through runScriptChunk in chunks of 8 entries.
     */
    static short[][] scripts;
    static short[] mainLayer = null;
    static boolean peaceful;
    static int lastChoice = -2;
    static int resumeDelay = -1;
    /**
     * Frames per time unit in the mash sequence. Its limit is 20 * tickRate frames, and the frames
     * left over are divided by tickRate for the time bonus.
     */
    static int tickRate = 10;
    static int menuStep = 0;
    static boolean stageLoaded = false;
    /**
     * Must be allocated before state 9 runs, because that branch zeroes every entry.
     */
    static int[] counters;
    /**
     * For each stage, a list of indexes into scripts that the boss fight cycles through.
     */
    static short[][] waveScripts;

    /**
     * Intended to be called once per frame. It reads keyState as already filled for this frame and
     * writes results only into the shared static arrays.
     */
    public void updateGame() {
        // Entries 0 to 3 follow actionKeys 5, 3, 6 and 4 in that order, and are refreshed whatever
        // the current state is.
        cooldownFlags[0] = isKeyDown(actionKeys[5]);
        cooldownFlags[1] = isKeyDown(actionKeys[3]);
        cooldownFlags[2] = isKeyDown(actionKeys[6]);
        cooldownFlags[3] = isKeyDown(actionKeys[4]);
        // With saveData[2] at 0, the bits of the three action buttons in keyState[0] are replaced
        // by their held bits from keyState[1]. A button kept down then counts as pressed on every
        // frame instead of only the first. Other bits of keyState[0] are left unchanged.
        if (saveData[2] == 0) {
            // action keys report their held state instead of new presses
            int otherKeys = keyState[0] & ~(actionKeys[2] | actionKeys[1] | actionKeys[0]);
            int actionHeld = keyState[1] & (actionKeys[2] | actionKeys[1] | actionKeys[0]);
            keyState[0] = otherKeys | actionHeld;
        }
        // Copies gameVars[14] before any branch below can change it, so gameVars[15] holds the
        // value from before this frame.
        gameVars[15] = gameVars[14];
        // On frames where the low bit of gameVars[7] is set, and only while gameVars[102] is
        // nonzero, all four effects get new positions. x is randomInt(240) minus 50. y is based on
        // gameVars[102]: with 320, entries 0 and 2 get 270 plus randomInt(24) and entries 1 and 3
        // get 262 plus randomInt(24).
        if (gameVars[102] != 0 && (gameVars[7] & 1) != 0) {
            effectX[0] = (short) (randomInt(240) - 50);
            effectX[1] = (short) (randomInt(240) - 50);
            effectX[2] = (short) (randomInt(240) - 50);
            effectX[3] = (short) (randomInt(240) - 50);
            effectY[0] = (short) (gameVars[102] - 66 + 16 + randomInt(24));
            effectY[1] = (short) (gameVars[102] - 74 + 16 + randomInt(24));
            effectY[2] = (short) (gameVars[102] - 66 + 16 + randomInt(24));
            effectY[3] = (short) (gameVars[102] - 74 + 16 + randomInt(24));
        }
        // Each case handles one state. Cases that only count down wait for another case or a
        // called helper to change gameVars[3].
        switch (gameVars[3]) {
            // Loads the stage given by gameVars[43] and spawns its entities. This branch does not
            // change gameVars[3] itself. Stages 1 and 3 also replace spriteDefs 143 and 144 and
            // park all four effects at x = 240.
            case 9:
                gameVars[23] = 0;
                resetStageState();
                loadStage(10, gameVars[43]);
                if (gameVars[43] == 1 || gameVars[43] == 3) {
                    spriteDefs[143] = (short) frameIndexOf(289);
                    spriteDefs[144] = (short) frameIndexOf(290);
                    effectX[0] = 240;
                    effectX[1] = 240;
                    effectX[2] = 240;
                    effectX[3] = 240;
                }
                spawnEntities();
                peaceful = true;
                // Clears the per-stage counters, the spawn cursor and lastChoice, so a reloaded
                // stage starts from the same values as a new one.
                for (int n = 0; n < counters.length; n++) {
                    counters[n] = 0;
                }
                spawnCursor = 0;
                lastChoice = -2;
                break;
            // Sets the stage timer (120 for stage 4, 80 otherwise) and a 30-frame countdown in
            // gameVars[23]. It clears the four pairs of gameVars 30 to 38 to -1 and starts event 4
            // + stage, handing 38 to startEvent.
            case 10:
                {
                    setTimer(gameVars[43] != 4 ? 80 : 120);
                    gameVars[23] = 30;
                    gameVars[75] = 0;
                    redrawAll = true;
                    gameVars[30] = -1;
                    gameVars[35] = -1;
                    gameVars[31] = -1;
                    gameVars[36] = -1;
                    gameVars[33] = -1;
                    gameVars[37] = -1;
                    gameVars[32] = -1;
                    gameVars[38] = -1;
                    // On stage 2 every occupied enemy slot from 1 to 32 moves 32 pixels left and
                    // has its facing flag set, matching the player's start at x = 192 on that
                    // stage.
                    if (gameVars[43] == 2) {
                        for (int e = 1; e < 33; e++) {
                            if (entityType[e] != 0) {
                                entityX[e] -= 32;
                                spriteFacing[e] = true;
                            }
                        }
                    }
                    resetCamera();
                    startEvent(4 + gameVars[43], 38);
                    stageLoaded = true;
                    useAltLayer = true;
                    break;
                }
            // Intro scroll. Because gameVars[23] is decremented before the test, a countdown of 30
            // gives 30 frames before play state 13 starts.
            case 12:
                scrollLayer(mainLayer);
                if (--gameVars[23] == 0) {
                    gameVars[3] = 13;
                    // Keeps the current left soft-key label and sets a new right one.
                    setSoftKeys(softKeyLabels[0], "\u5546\u57ce");
                    // The player starts at x = 40, or at x = 192 on stage 2, with y = 200 in both
                    // cases.
                    if (gameVars[43] != 2) {
                        entityX[0] = 40;
                    } else {
                        entityX[0] = 192;
                    }
                    entityY[0] = 200;
                }
                break;
            case 13:
                // Two countdowns that fall by one per play frame and stop at 0.
                if (gameVars[75] > 0) {
                    gameVars[75]--;
                }
                if (gameVars[60] != 0) {
                    gameVars[60]--;
                }
                if ((!bossActive || entityHealth[gameVars[76]] > 0) && entityHealth[0] > 0 && gameVars[25] != 36 && ++gameVars[47] > 30) {
                    gameVars[47] = 0;
                    if (--gameVars[46] < 0) {
                        gameVars[46] = 0;
                    }
                }
                // When gameVars[84] counts down to 0, the same eight gameVars entries cleared at
                // stage start are set back to -1.
                if (gameVars[84] > 0) {
                    gameVars[84]--;
                    if (gameVars[84] <= 0) {
                        gameVars[30] = -1;
                        gameVars[35] = -1;
                        gameVars[31] = -1;
                        gameVars[36] = -1;
                        gameVars[33] = -1;
                        gameVars[37] = -1;
                        gameVars[32] = -1;
                        gameVars[38] = -1;
                    }
                }
                // While gameVars[18] is nonzero it is incremented every frame, and any frame where
                // the new value is odd returns at once, skipping the loop and updateEffects. For
                // example, 1 becomes 2 and the frame runs; then 3 returns. The play loop therefore
                // runs every other frame.
                if (gameVars[18] != 0 && (++gameVars[18] & 1) != 0) {
                    return;
                }
                // gameVars[97] counts down on every play frame that gets this far, except while
                // gameVars[25] is 9.
                if (gameVars[25] != 9) {
                    gameVars[97]--;
                }
                areaClear = true;
                actionTaken = false;
                if (gameVars[41] == 0) {
                    gameVars[41] = 80 + randomInt(30);
                    gameVars[40] = 1;
                }
                gameVars[41]--;
                // Per-frame totals. gameVars[22] counts hits written into hitEntities, and a
                // nonzero count moves play into the freeze state 23 after the loop.
                gameVars[39] = 0;
                gameVars[22] = 0;
                gameVars[86] = 0;
                // Slots are visited in increasing order. A slot deleted during the loop is skipped
                // if it comes later, and a handler may set e to stop the walk early.
                for (int e = 0; e < 94; e++) {
                    if (entityType[e] != 0) {
                        if (entityHitCooldown[e] != 0) {
                            entityHitCooldown[e]--;
                        }
                        switch (entityType[e]) {
                            case 1:
                                if (autoControl) {
                                    gameVars[108] = keyState[5];
                                    gameVars[109] = keyState[0];
                                    gameVars[110] = keyState[1];
                                    runAutoControl();
                                }
                                // When the gameVars[46] countdown is used up, stage 5 ends the
                                // match instead of starting the fall. It grounds the player and
                                // the boss, ends their stun, and starts event 29. Setting e to 94
                                // and continuing ends the entity walk, but the code after the loop
                                // still runs.
                                if (gameVars[46] <= 0) {
                                    if (gameVars[43] == 5) {
                                        gameVars[25] = 0;
                                        stunTimers[0] = 0;
                                        entityZ[0] = 0;
                                        spriteShadow[0] = 0;
                                        setPlayerPose(0);
                                        entityZ[gameVars[76]] = 0;
                                        spriteShadow[gameVars[76]] = 0;
                                        stunTimers[gameVars[76]] = 0;
                                        endMatch();
                                        startEvent(29, 38);
                                        e = 94;
                                        gameVars[84] = 0;
                                        continue;
                                    }
                                    // Elsewhere, the player starts falling at speed 4 or -4,
                                    // chosen by spriteFacing[0], unless gameVars[25] is already 5.
                                    if (gameVars[25] != 5) {
                                        startPlayerFall(!spriteFacing[0] ? 4 : -4);
                                    }
                                }
                                // Two blink timers. While a timer is above 0 and the player is
                                // alive, the player shows only on frames where gameVars[7] is odd.
                                // On the frame a timer reaches 0, or if health is gone, the player
                                // is shown again.
                                if (gameVars[27] > 0) {
                                    gameVars[27]--;
                                    if (gameVars[27] > 0 && entityHealth[0] > 0) {
                                        spriteShown[0] = (gameVars[7] & 1) != 0;
                                    } else {
                                        spriteShown[0] = true;
                                    }
                                }
                                if (gameVars[28] > 0) {
                                    gameVars[28]--;
                                    if (gameVars[28] > 0 && entityHealth[0] > 0) {
                                        spriteShown[0] = (gameVars[7] & 1) != 0;
                                    } else {
                                        spriteShown[0] = true;
                                    }
                                }
                                if ((gameVars[65] & 1) == 0) {
                                    updatePlayer(e);
                                } else {
                                    updateMountedPlayer(e);
                                }
                                if (autoControl) {
                                    keyState[5] = gameVars[108];
                                    keyState[0] = gameVars[109];
                                    keyState[1] = gameVars[110];
                                }
                                continue;
                            // Types 2 to 8 are the enemies that keep the area from counting as
                            // clear. On a decision frame their AI mode is reset before physics and
                            // their own update run.
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                areaClear = false;
                                peaceful = false;
                                if (gameVars[40] == 1) {
                                    entityAiMode[e] = 0;
                                }
                                updateEntityPhysics(e);
                                updateEnemy(e);
                                continue;
                            // Types 9 to 14 run physics and updateHeavyEnemy but do not affect
                            // areaClear or peaceful. Elsewhere in this method, types of 9 and up
                            // are the ones whose death sets enemyKilled.
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                updateEntityPhysics(e);
                                updateHeavyEnemy(e);
                                continue;
                            case 16:
                                updateMount(e);
                                continue;
                            // These object types skip per-type code and fall through to the shared
                            // object handling after the switch. Type 29 also reaches it through
                            // its own break.
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 30:
                            case 32:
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
                            case 28:
                                if (entityState[e] == 0) {
                                    int dx = entityX[e] - entityX[0];
                                    if (-8 < dx && dx < 8) {
                                        int base = entityParam[e] * 3;
                                        spriteShown[groupMembers[base]] = true;
                                        spriteShown[groupMembers[base + 1]] = true;
                                        spriteShown[groupMembers[base + 2]] = true;
                                        for (int k = 0; k < 3; k++) {
                                            if (groupMembers[base + k] <= e) {
                                                entityState[groupMembers[base + k]] = 9;
                                            } else {
                                                entityState[groupMembers[base + k]] = 10;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                if (entityState[e] == 10) {
                                    entityState[e] = 9;
                                    continue;
                                }
                                // A falling piece. It lands once z goes above 0. On its first
                                // landing it has no x speed, so it bounces: z resets, vertical
                                // speed becomes minus a quarter (3072 gives -768), and x speed
                                // becomes -3. Landing again with x speed removes it.
                                if (entityState[e] == 9) {
                                    entityZ[e] += entityVelZ[e];
                                    entityX[e] += entityVelX[e];
                                    if (entityZ[e] > 0 && entityVelX[e] != 0) {
                                        removeEntity(e);
                                        entityType[e] = 0;
                                        continue;
                                    }
                                    // Gravity is applied only on frames where the two low bits of
                                    // gameVars[7] are 0, adding 256 each time up to 3072.
                                    if ((gameVars[7] & 3) == 0 && entityVelZ[e] < 3072) {
                                        entityVelZ[e] += 256;
                                    }
                                    // The player is checked only while the piece is less than 48
                                    // pixels (12288 / 256) above the ground. Before each
                                    // checkPlayerHit call in this method, gameVars 49 and 50 get
                                    // the offset from the player and 51 to 53 get three size
                                    // values.
                                    if (entityZ[e] > -12288) {
                                        gameVars[49] = entityX[e] - entityX[0];
                                        gameVars[50] = entityY[e] - entityY[0];
                                        gameVars[51] = 16;
                                        gameVars[52] = 16;
                                        gameVars[53] = 20;
                                        entityHitPower[e] = 20;
                                        if (checkPlayerHit(e, true)) {
                                            playSound(18);
                                        }
                                    }
                                    if (entityZ[e] > 0 && entityVelX[e] == 0) {
                                        entityZ[e] = 0;
                                        entityVelZ[e] = -(entityVelZ[e] >> 2);
                                        entityVelX[e] = -3;
                                    }
                                }
                                continue;
                            // Once shown, and unless in state 8, it slides 4 pixels left per frame
                            // and is deleted past x = -32. It then continues into the shared
                            // object handling, where state 0 reveals its group.
                            case 29:
                                if (spriteShown[e] && entityState[e] != 8) {
                                    entityX[e] -= 4;
                                    if (entityX[e] < -32) {
                                        removeEntity(e);
                                        entityType[e] = 0;
                                        continue;
                                    }
                                }
                                break;
                            // Multi-phase projectile selected by its animation id. At 405 it flies
                            // or bounces, then counts down through 408, 407 and 406, and at 409 it
                            // hurts everything within range until its animation ends.
                            case 64:
                                {
                                    if (spriteBaseFrame[e] == 405) {
                                        // State 1 holds it while the linked entity is in state 72.
                                        // When released, a failed zero-length tryMove sets flag
                                        // 0x8000, and flagged movement ignores walls until a move
                                        // succeeds and clears the flag.
                                        if (entityState[e] == 1) {
                                            if (entityState[entityLink[e]] != 72) {
                                                entityState[e] = 0;
                                                if (!tryMove(e, 0, 0, collisionMap)) {
                                                    entityFlags[e] |= 0x8000;
                                                }
                                            }
                                            continue;
                                        }
                                        // A blocked move reverses x speed, unless the 0x8000 flag
                                        // is set, in which case the position is forced forward.
                                        if (!tryMove(e, entityVelX[e], 0, collisionMap)) {
                                            if ((entityFlags[e] & 0x8000) == 0) {
                                                entityVelX[e] = -entityVelX[e];
                                            } else {
                                                entityX[e] += entityVelX[e];
                                            }
                                        } else {
                                            entityFlags[e] &= ~0x8000;
                                        }
                                        // Gravity of 512 per frame. On landing it switches to id
                                        // 408 with a 10-frame step timer.
                                        entityZ[e] += entityVelZ[e];
                                        entityVelZ[e] += 512;
                                        if (entityZ[e] > 0) {
                                            entityZ[e] = 0;
                                            entityTimer[e] = 10;
                                            setAnimation(e, 408);
                                        }
                                        gameVars[49] = entityX[e] - entityX[0];
                                        gameVars[50] = entityY[e] - entityY[0];
                                        gameVars[51] = 8;
                                        gameVars[52] = 8;
                                        gameVars[53] = 6;
                                        entityHitPower[e] = 7;
                                        entityHitStun[e] = 10;
                                        // Touch box 8, 8, 6 with power 7 and stun 10. On a hit it
                                        // bounces away from the player at speed 3.
                                        if (checkPlayerHit(e, true)) {
                                            entityVelX[e] = entityX[0] > entityX[e] ? -3 : 3;
                                        }
                                        continue;
                                    }
                                    // Each 10-frame step lowers the animation id by one, so 408
                                    // becomes 407 and then 406. When the 406 step runs out it
                                    // becomes 409 with sound 22, about 30 frames after landing.
                                    if (spriteBaseFrame[e] != 409) {
                                        entityTimer[e]--;
                                        if (entityTimer[e] <= 0) {
                                            if (spriteBaseFrame[e] == 406) {
                                                setAnimation(e, 409);
                                                playSound(22);
                                                continue;
                                            }
                                            setAnimation(e, spriteBaseFrame[e] - 1);
                                            entityTimer[e] = 10;
                                        }
                                        continue;
                                    }
                                    if (spriteFrame[e] < 0) {
                                        removeEntity(e);
                                        entityType[e] = 0;
                                        continue;
                                    }
                                    gameVars[49] = entityX[e] - entityX[0];
                                    gameVars[50] = entityY[e] - entityY[0];
                                    gameVars[51] = 32;
                                    gameVars[52] = 12;
                                    gameVars[53] = 16;
                                    entityHitPower[e] = 20;
                                    // The player is knocked down only if the hit leaves
                                    // gameVars[25] at 32 or 5.
                                    if (checkPlayerHit(e, true) && (gameVars[25] == 32 || gameVars[25] == 5)) {
                                        knockDown(0);
                                    }
                                    int target;
                                    // findHitTarget returns 0 when nothing is hit, so slot 0 is
                                    // never treated as a target here. A target takes 16 damage, is
                                    // knocked down and gets a heavy hit with value 10.
                                    if ((target = findHitTarget(e, 32, 32)) != 0) {
                                        knockDown(target);
                                        playSound(18);
                                        damageEntity(target, 16);
                                        applyHit(target, true, 10);
                                        if (entityType[target] >= 9 && entityHealth[target] <= 0) {
                                            enemyKilled = true;
                                        }
                                    }
                                    continue;
                                }
                            // Projectiles moved with their own vertical acceleration. State 1 is a
                            // fade-out lasting entityTimer frames, during which type 66 shows only
                            // when the timer is even. Otherwise the projectile is removed when it
                            // hits the player (box 16, 10, 8, power 7) or reaches the ground.
                            case 65:
                            case 66:
                                entityX[e] += entityVelX[e];
                                entityZ[e] += entityVelZ[e];
                                entityVelZ[e] += entityAccelZ[e];
                                if (entityState[e] == 1) {
                                    entityTimer[e]--;
                                    if (entityType[e] == 66) {
                                        spriteShown[e] = (entityTimer[e] & 1) == 0;
                                    }
                                    if (entityTimer[e] < 0) {
                                        removeEntity(e);
                                        entityType[e] = 0;
                                    }
                                    continue;
                                }
                                gameVars[49] = entityX[e] - entityX[0];
                                gameVars[50] = entityY[e] - entityY[0];
                                gameVars[51] = 16;
                                gameVars[52] = 10;
                                gameVars[53] = 8;
                                entityHitPower[e] = 7;
                                if (!checkPlayerHit(e, false) && entityZ[e] <= 0) {
                                    continue;
                                }
                                removeEntity(e);
                                entityType[e] = 0;
                                continue;
                            // Horizontal shot removed outside x = -6 to 240 or on touching the
                            // player (box 16, 6, 7, power 20).
                            case 67:
                                entityX[e] += entityVelX[e];
                                if (entityX[e] < -6 || entityX[e] > 240) {
                                    removeEntity(e);
                                    entityType[e] = 0;
                                }
                                gameVars[49] = entityX[e] - entityX[0];
                                gameVars[50] = entityY[e] - entityY[0];
                                gameVars[51] = 16;
                                gameVars[52] = 6;
                                gameVars[53] = 7;
                                entityHitPower[e] = 20;
                                if (checkPlayerHit(e, false)) {
                                    removeEntity(e);
                                    entityType[e] = 0;
                                }
                                continue;
                            case 68:
                            case 69:
                                entityX[e] += entityVelX[e];
                                entityZ[e] += entityVelZ[e];
                                if (entityX[e] >= -6 && entityX[e] <= 272 && entityZ[e] <= -2048) {
                                    int target;
                                    if ((target = findHitTarget(e, 32, 16)) != 0) {
                                        playSound(20);
                                        damageEntity(target, entityParam[e]);
                                        // The target is added to the hit list, which triggers the
                                        // freeze, and gets a shake offset of 3. Stagger grows by 6
                                        // if the shot has id 419 or type 68, otherwise by 2.
                                        // Reaching 6 makes the hit heavy and resets stagger, so a
                                        // target takes three plain type-69 hits before a heavy
                                        // one.
                                        hitEntities[gameVars[22]++] = target;
                                        spriteSubX[target] = 3;
                                        entityStagger[target] += spriteBaseFrame[e] != 419 && entityType[e] != 68 ? 2 : 6;
                                        boolean heavy = false;
                                        if (entityStagger[target] >= 6) {
                                            heavy = true;
                                            entityStagger[target] = 0;
                                        }
                                        applyHit(target, heavy, 3);
                                        if (spriteBaseFrame[e] == 419) {
                                            knockDown(target);
                                            enemyKilled = entityType[target] >= 9 && entityHealth[target] <= 0;
                                        } else {
                                            enemyKilled = entityType[e] == 68 && entityType[target] >= 9 && entityHealth[target] <= 0;
                                        }
                                        // Type 69 adds its own entityScore and type 68 adds a flat
                                        // 100.
                                        if (entityType[e] == 69) {
                                            addScore(entityScore[e], true);
                                        } else {
                                            addScore(100, true);
                                        }
                                        removeEntity(e);
                                        entityType[e] = 0;
                                        continue;
                                    }
                                    int obstacle;
                                    // With no entity target, it checks obstacles. A type-30
                                    // obstacle with its 4-frame cooldown still running lets the
                                    // shot pass. Otherwise the obstacle loses one health, spawns a
                                    // spark and is destroyed at 0, and the shot is removed either
                                    // way.
                                    if ((obstacle = findObstacle(e, 16, 16)) != 0) {
                                        if (entityType[obstacle] == 30) {
                                            if (entityHitCooldown[obstacle] == 0) {
                                                spawnHitSpark(entityX[e] + entityVelX[e], entityY[e] + (entityZ[e] >> 8));
                                                removeEntity(e);
                                                entityType[e] = 0;
                                                entityHitCooldown[obstacle] = 4;
                                                entityHealth[obstacle]--;
                                                if (entityHealth[obstacle] <= 0) {
                                                    destroyObstacle(obstacle);
                                                    continue;
                                                }
                                                playSound(20);
                                            }
                                            continue;
                                        }
                                        // For types 24 to 31, state 2 is knocked into a 5-frame
                                        // wait (state 9) without using up the shot. Any state
                                        // other than 8 or 9 destroys the obstacle and removes the
                                        // shot.
                                        if (24 <= entityType[obstacle] && entityType[obstacle] < 32) {
                                            if (entityState[obstacle] == 2) {
                                                entityState[obstacle] = 9;
                                                entityTimer[obstacle] = 5;
                                                spriteShown[obstacle] = true;
                                                continue;
                                            }
                                            if (entityState[obstacle] != 8 && entityState[obstacle] != 9) {
                                                destroyObstacle(obstacle);
                                                removeEntity(e);
                                                entityType[e] = 0;
                                            }
                                        }
                                    }
                                    continue;
                                }
                                removeEntity(e);
                                entityType[e] = 0;
                                continue;
                            // Chain blasts. Each deals 32 damage with a heavy hit and knockdown.
                            // When spriteTimer2 is 2 and spriteFrame is 0, type 70 spawns another
                            // type 70 32 pixels to the right until x reaches 304, then starts a
                            // type-72 chain placed by placeEntity. Each type 72 spawns the next
                            // with a param one higher up to 16, so one chain is 17 blasts (params
                            // 0 to 16).
                            case 70:
                            case 72:
                                {
                                    if (spriteFrame[e] < 0) {
                                        removeEntity(e);
                                        entityType[e] = 0;
                                        continue;
                                    }
                                    int target;
                                    if ((target = findHitTarget(e, 32, 32)) != 0) {
                                        knockDown(target);
                                        playSound(18);
                                        damageEntity(target, 32);
                                        applyHit(target, true, 10);
                                        if (entityType[target] >= 9 && entityHealth[target] <= 0) {
                                            enemyKilled = true;
                                        }
                                    }
                                    if (spriteTimer2[e] == 2 && spriteFrame[e] == 0) {
                                        if (entityType[e] == 70) {
                                            if (entityX[e] < 304) {
                                                spawnEntity(70, 65, 24, 414, entityX[e] + 32, entityY[e], 0);
                                                playSound(22);
                                                continue;
                                            }
                                            int spawned = spawnEntity(72, 65, 24, 414, 0, 0, 0);
                                            placeEntity(spawned);
                                            entityParam[spawned] = 0;
                                            playSound(22);
                                            continue;
                                        }
                                        if (entityParam[e] < 16) {
                                            int spawned = spawnEntity(72, 65, 24, 414, 0, 0, 0);
                                            placeEntity(spawned);
                                            entityParam[spawned] = entityParam[e] + 1;
                                            playSound(22);
                                        }
                                    }
                                    continue;
                                }
                            // Vertical version of the chain: each blast spawns the next 32 pixels
                            // lower until y reaches 240. It then sets gameVars[102] to 320, which
                            // starts the effect jitter, and begins a type-72 chain.
                            case 71:
                                {
                                    if (spriteFrame[e] < 0) {
                                        removeEntity(e);
                                        entityType[e] = 0;
                                        continue;
                                    }
                                    int target;
                                    if ((target = findHitTarget(e, 32, 32)) != 0) {
                                        knockDown(target);
                                        playSound(18);
                                        damageEntity(target, 32);
                                        applyHit(target, true, 10);
                                        if (entityType[target] >= 9 && entityHealth[target] <= 0) {
                                            enemyKilled = true;
                                        }
                                    }
                                    if (spriteTimer2[e] == 2 && spriteFrame[e] == 0) {
                                        if (entityY[e] < 240) {
                                            spawnEntity(71, 65, 24, 414, entityX[e], entityY[e] + 32, 0);
                                            playSound(22);
                                            continue;
                                        }
                                        gameVars[102] = 320;
                                        int spawned = spawnEntity(72, 65, 24, 414, 0, 0, 0);
                                        placeEntity(spawned);
                                        entityParam[spawned] = 0;
                                        playSound(22);
                                    }
                                    continue;
                                }
                            // Follower of the slot in entityParam for entityTimer frames. It
                            // copies the parent's x, sits one unit lower in y, one pixel (256)
                            // higher in z and 12 further in shadow, and shows only on even values
                            // of gameVars[7].
                            case 73:
                                {
                                    entityTimer[e]--;
                                    if (entityTimer[e] < 0) {
                                        removeEntity(e);
                                        entityType[e] = 0;
                                        continue;
                                    }
                                    int parent = entityParam[e];
                                    entityX[e] = entityX[parent];
                                    entityY[e] = entityY[parent] + 1;
                                    entityZ[e] = entityZ[parent] - 256;
                                    spriteShadow[e] = spriteShadow[parent] + 12;
                                    spriteShown[e] = (gameVars[7] & 1) == 0;
                                    continue;
                                }
                            // Lives only while its linked entity is in state 32 and its own
                            // animation is running. Type 75 below does the same while the player's
                            // animation id is 40.
                            case 74:
                                if (entityState[entityParam[e]] == 32 && spriteFrame[e] >= 0) {
                                    continue;
                                }
                                removeEntity(e);
                                entityType[e] = 0;
                                continue;
                            case 75:
                                if (spriteBaseFrame[0] == 40 && spriteFrame[e] >= 0) {
                                    continue;
                                }
                                removeEntity(e);
                                entityType[e] = 0;
                                continue;
                            case 128:
                                updateItem(e);
                                continue;
                            // Delayed script. It counts occupied slots 1 to 32 and stops counting
                            // once the count passes the threshold in entityParam. At or under the
                            // threshold it runs the whole script in chunks of 8, which is
                            // ceil(length / 8) chunks, so 20 entries take 3 chunks. It then frees
                            // its slot by type only. A threshold of 0 waits until those slots are
                            // empty.
                            case 192:
                                {
                                    // run the queued script once few enough enemies remain
                                    int alive = 0;
                                    for (int slot = 1; slot < 33; slot++) {
                                        if (entityType[slot] != 0) {
                                            alive++;
                                            if (alive > entityParam[e]) {
                                                break;
                                            }
                                        }
                                    }
                                    if (alive <= entityParam[e]) {
                                        for (int chunk = 0; chunk < (scripts[entityScript[e]].length + 8 - 1) / 8; chunk++) {
                                            runScriptChunk(240, scripts[entityScript[e]], chunk);
                                        }
                                        entityType[e] = 0;
                                    }
                                    continue;
                                }
                            // Debris under gravity 256, removed on landing. Type 256 below is
                            // removed when its animation ends.
                            case 254:
                                entityZ[e] += entityVelZ[e];
                                entityVelZ[e] += 256;
                                entityX[e] += entityVelX[e];
                                if (entityZ[e] > 0) {
                                    removeEntity(e);
                                    entityType[e] = 0;
                                }
                                continue;
                            case 256:
                                if (spriteFrame[e] < 0) {
                                    removeEntity(e);
                                    entityType[e] = 0;
                                }
                                continue;
                            // Types without a case are left untouched this frame.
                            default:
                                continue;
                        }
                        // Shared object handling. State 0 objects are active only between x = -32
                        // and 304. Type 29 reveals its three group members unless they are in
                        // state 8. Other types show when type 30 or left of x = 272.
                        if (entityState[e] == 0) {
                            if (entityX[e] > -32 && entityX[e] < 304 && entityState[e] == 0) {
                                if (entityType[e] == 29) {
                                    int base = entityParam[e] * 3;
                                    if (entityState[groupMembers[base]] != 8) {
                                        spriteShown[groupMembers[base]] = true;
                                    }
                                    if (entityState[groupMembers[base + 1]] != 8) {
                                        spriteShown[groupMembers[base + 1]] = true;
                                    }
                                    if (entityState[groupMembers[base + 2]] != 8) {
                                        spriteShown[groupMembers[base + 2]] = true;
                                    }
                                } else {
                                    spriteShown[e] = entityType[e] == 30 || entityX[e] < 272;
                                }
                                // While mounted, touching any object of type 32 or above, except
                                // 43 to 46, within 15 pixels on both axes calls touchObject.
                                if ((gameVars[65] & 1) != 0 && entityType[e] >= 32 && (entityType[e] < 43 || entityType[e] > 46)) {
                                    int dx = entityX[e] - entityX[0];
                                    int dy = entityY[e] - entityY[0];
                                    if (-16 < dx && dx < 16 && -16 < dy && dy < 16) {
                                        touchObject(e);
                                    }
                                }
                            } else if (entityType[e] != 29) {
                                spriteShown[e] = false;
                            }
                        } else if (entityState[e] != 8 && entityState[e] != 10) {
                            if (entityState[e] == 1) {
                                if (bossActive) {
                                    spriteShown[e] = true;
                                    entityState[e] = 0;
                                }
                            } else if (entityState[e] == 9) {
                                entityTimer[e]--;
                                if (entityTimer[e] < 0) {
                                    entityState[e] = 0;
                                }
                            }
                        } else {
                            entityX[e] += entityVelX[e];
                            entityZ[e] += entityVelZ[e];
                            entityVelZ[e] += 256;
                            if (entityState[e] == 8) {
                                spriteShown[e] = !spriteShown[e];
                                if (entityZ[e] > 0) {
                                    removeEntity(e);
                                    entityType[e] = 0;
                                }
                            } else if (entityZ[e] > 0) {
                                entityState[e] = 0;
                            }
                        }
                    }
                }
                if (gameVars[40] == 1) {
                    if (!bossActive) {
                        gameVars[40] = 2;
                        gameVars[42] = randomInt(4);
                    } else {
                        gameVars[41] = 80 + randomInt(30);
                        if (entityAiMode[gameVars[76]] == 0 && randomInt(100) > 90 - gameVars[43] * 10) {
                            entityAiMode[gameVars[76]] = 1;
                            gameVars[40] = 0;
                        } else {
                            entityAiMode[gameVars[76]] = 0;
                            gameVars[40] = 2;
                            gameVars[42] = randomInt(4);
                            entityTarget[gameVars[76]] = -1;
                        }
                    }
                }
                // Any hit this frame moves play into freeze state 23. A count of 1 ends on the
                // next frame without shaking. A count of 3, used when the player's animation id is
                // 6, gives two shaking frames first.
                if (gameVars[22] != 0 && gameVars[3] == 13) {
                    gameVars[3] = 23;
                    if (spriteBaseFrame[0] != 6) {
                        gameVars[23] = 1;
                    } else {
                        gameVars[23] = 3;
                    }
                }
                // gameVars[102] falls by one per frame until 248, so the 320 set by the vertical
                // chain takes 72 frames to settle.
                if (gameVars[102] > 248) {
                    gameVars[102]--;
                }
                // During a boss fight, once no slot from 1 to 32 holds a type below 9 other than
                // the boss, the next wave script runs. gameVars[106] is advanced before use and
                // wraps at the list length, so with three entries and a start of 0 the order is 1,
                // 2, 0, 1 and so on. The boss must not be in state 5, and the stage's list must be
                // non-empty.
                if (bossActive && entityState[gameVars[76]] != 5 && waveScripts[gameVars[43]].length != 0) {
                    int slot;
                    for (slot = 1; slot < 33 && (entityType[slot] == 0 || entityType[slot] >= 9 || slot == gameVars[76]); slot++) {}
                    if (slot == 33) {
                        gameVars[106]++;
                        if (gameVars[106] >= waveScripts[gameVars[43]].length) {
                            gameVars[106] = 0;
                        }
                        for (int chunk = 0; chunk < (scripts[waveScripts[gameVars[43]][gameVars[106]]].length + 8 - 1) / 8; chunk++) {
                            runScriptChunk(240, scripts[waveScripts[gameVars[43]][gameVars[106]]], chunk);
                        }
                        nextWave();
                    }
                }
                // With bit 0 of gameVars[96] set, once slots 1 to 32 are all empty the bit is
                // cleared, the player is grounded and turned, and state 28 walks them out of the
                // area.
                if ((gameVars[96] & 1) != 0) {
                    int slot;
                    for (slot = 1; slot < 33 && entityType[slot] == 0; slot++) {}
                    if (slot == 33) {
                        gameVars[96] &= ~1;
                        setPlayerPose(1);
                        spriteFacing[0] = true;
                        stunTimers[0] = 0;
                        entityZ[0] = 0;
                        gameVars[3] = 28;
                    }
                }
                // Cleared before the camera update. If it is true afterwards, sound 27 plays once,
                // and it can play again only after a frame where it stayed false.
                alertRaised = false;
                // On area 2 (gameVars[77]) the camera scrolls with scrollCamera; every other area
                // uses followCamera.
                if (gameVars[77] != 2) {
                    followCamera();
                } else {
                    scrollCamera();
                }
                if (alertRaised) {
                    if (!alertPlayed) {
                        alertPlayed = true;
                        playSound(27);
                    }
                } else {
                    alertPlayed = false;
                }
                if (!useAltLayer) {
                    scrollLayer(mainLayer);
                } else {
                    scrollLayer(altLayer);
                }
                // If this frame's handlers moved the game into an exit or walk state, both
                // soft-key labels are blanked.
                if (gameVars[3] == 39 || gameVars[3] == 28 || gameVars[3] == 40 || gameVars[3] == 44) {
                    setSoftKeys(" ", " ");
                }
                updateDone = true;
                sortEntities();
                break;
            // Runs for one frame: finishes the stage, sets the walking pose and moves to state 15
            // with sound 7.
            case 14:
                finishStage(true);
                setPlayerPose(1);
                gameVars[3] = 15;
                playSound(7);
                break;
            case 15:
                // The player walks right 4 pixels per frame. Once past x = 260, every slot from 1
                // to 93 has its type zeroed before any of them goes through removeEntity. This
                // branch does not change gameVars[3].
                if ((entityX[0] += 4) > 260) {
                    for (int slot = 1; slot < 94; slot++) {
                        entityType[slot] = 0;
                    }
                    for (int slot = 1; slot < 94; slot++) {
                        removeEntity(slot);
                    }
                }
                break;
            // Dialog wait. It closes when the first action key (actionKeys[0] or bit
            // keyMapping[0]) is pressed, or when gameVars[87] drops below 0, so 60 closes it on
            // the 61st frame.
            case 17:
            case 45:
                gameVars[87]--;
                if (!isKeyPressed(actionKeys[0] | 1 << keyMapping[0]) && gameVars[87] >= 0) {
                    break;
                }
                closeDialog();
                break;
            // Two timed steps: the first lasts as long as gameVars[23] already holds, the second
            // 60 frames, then state 95.
            case 18:
                if (--gameVars[23] == 0) {
                    gameVars[3] = 19;
                    gameVars[23] = 60;
                }
                break;
            case 19:
                if (--gameVars[23] == 0) {
                    gameVars[3] = 95;
                }
                break;
            // Hit freeze. The player's hurt update runs while gameVars[25] is 2 or 3, and
            // updateDone stays false. On each frame before the last, every hit entity's shake
            // offset flips sign. A hit player not in state 32 or 5 and between x = 8 and 232 is
            // pushed 8 pixels away through tryMove.
            case 23:
                if (gameVars[25] <= 3 && gameVars[25] >= 2) {
                    updatePlayerHurt();
                }
                updateDone = false;
                if (--gameVars[23] != 0) {
                    // shake every entity hit this frame
                    for (int n = 0; n < gameVars[22]; n++) {
                        int hit = hitEntities[n];
                        spriteSubX[hit] = -spriteSubX[hit];
                        if (hit == 0 && gameVars[25] != 32 && gameVars[25] != 5 && 8 < entityX[0] && entityX[0] < 232) {
                            tryMove(0, entityHitFromLeft[0] ? 8 : -8, 0, collisionMap);
                        }
                    }
                    break;
                }
                // On the last frame play returns to state 13 and every shake offset recorded this
                // frame is cleared.
                gameVars[3] = 13;
                for (int n = 0; n < gameVars[22]; n++) {
                    int hit = hitEntities[n];
                    spriteSubX[hit] = 0;
                }
                break;
            // Stage-clear tally. gameVars[23] counts down through 90 first. Below 90 it holds
            // while points remain in gameVars[70], and tallyScore moves them over. A press of the
            // first action key is only read below 90. It then either adds all remaining points at
            // once and restarts at 120, giving another 30 frames that cannot be skipped, or ends
            // the tally.
            case 24:
                if (gameVars[23] >= 90 || gameVars[70] == 0) {
                    gameVars[23]--;
                }
                if (gameVars[23] >= 0 && (gameVars[23] >= 90 || !isKeyPressed(actionKeys[0] | 1 << keyMapping[0]))) {
                    if (gameVars[23] < 90 && gameVars[70] != 0) {
                        tallyScore();
                    }
                    break;
                }
                if (gameVars[70] != 0) {
                    addScore(gameVars[70], false);
                    gameVars[70] = 0;
                    gameVars[23] = 120;
                    break;
                }
                // Empties slots 1 to 93 the same way as state 15. Stage 1 then saves a record and
                // advances the story, stage 5 starts event 25, and any other stage returns to the
                // map.
                for (int slot = 1; slot < 94; slot++) {
                    entityType[slot] = 0;
                }
                for (int slot = 1; slot < 94; slot++) {
                    removeEntity(slot);
                }
                if (gameVars[43] == 1) {
                    saveRecord(saveData[6]);
                    advanceStory();
                } else if (gameVars[43] != 5) {
                    returnToMap();
                } else {
                    startEvent(25, 38);
                }
                // A mounted player is dismounted: bit 0 of gameVars[65] is cleared, slot 0 is
                // enabled again, and flag 0x20 is removed from the mount in gameVars[91].
                if ((gameVars[65] & 1) != 0) {
                    gameVars[65] &= ~1;
                    entityEnabled[0] = true;
                    entityFlags[gameVars[91]] &= ~0x20;
                }
                break;
            // Area exit walk: states 28 and 40 move right 3 pixels per frame, and 44 moves left.
            // Once x leaves -32 to 278, slots 1 to 88 are cleared while 89 to 93 are kept. The
            // player is reset to (40, 200), the area counter advances and every subsystem reloads.
            case 28:
            case 40:
            case 44:
                {
                    entityX[0] += gameVars[3] != 44 ? 3 : -3;
                    if (gameVars[63] != 0) {
                        updateItem(93);
                    }
                    if (entityX[0] <= 278 && entityX[0] >= -32) {
                        break;
                    }
                    for (int slot = 1; slot < 89; slot++) {
                        entityType[slot] = 0;
                        spriteX2[slot] = -1;
                    }
                    entityX[0] = 40;
                    entityY[0] = 200;
                    entityZ[0] = 0;
                    stunTimers[0] = 0;
                    spriteFacing[0] = true;
                    gameVars[25] = 0;
                    gameVars[20] = 0;
                    gameVars[14] = 0;
                    gameVars[74] = 0;
                    gameVars[77]++;
                    loadArea();
                    resetItems();
                    resetEnemies();
                    resetEffects();
                    resetTriggers();
                    resetCamera();
                    spawnCursor = 0;
                    useAltLayer = true;
                    setTimer(80);
                    // State 40 continues into event 23. The others resume play, and area 8 gets a
                    // different left soft-key label taken from getText.
                    if (gameVars[3] == 40) {
                        startEvent(23, 38);
                        setSoftKeys("\u6682\u505c", softKeyLabels[1]);
                    } else {
                        gameVars[3] = 13;
                        if (gameVars[77] == 8) {
                            setSoftKeys(getText(92, 1), " ");
                        } else {
                            setSoftKeys("\u6682\u505c", "\u5546\u57ce");
                        }
                    }
                    setPlayerPose(0);
                    break;
                }
            // Character selection in three steps. menuStep is set to 0 when state 42 enters this
            // state.
            case 32:
                if (menuStep == 0) {
                    // Either of the keys at keyMapping 1 and 2 (with actionKeys 3 and 4) toggles
                    // gameVars[88]. On confirm, a set gameVars[88] opens dialog state 17.
                    // Otherwise a choice that differs from saveData[6] goes to the reload step 1,
                    // and an unchanged choice skips to step 2.
                    if (!isKeyPressed(1 << keyMapping[1] | actionKeys[3]) && !isKeyPressed(1 << keyMapping[2] | actionKeys[4])) {
                        if (isKeyPressed(actionKeys[0] | 1 << keyMapping[0])) {
                            if (gameVars[88] != 0) {
                                setState(17);
                                break;
                            }
                            if (saveData[6] != gameVars[61]) {
                                menuStep = 1;
                                break;
                            }
                            menuStep = 2;
                            break;
                        }
                        // Moving down cycles 0, 3, 2, 0 and moving up cycles 0, 2, 3, 0, so values
                        // 1 and 4 are never left in gameVars[61]. Tracing down from 0: -1 wraps to
                        // 4, which becomes 3.
                        if (isKeyPressed(1 << keyMapping[3] | actionKeys[5])) {
                            if (--gameVars[61] < 0) {
                                gameVars[61] = 4;
                            }
                            if (gameVars[61] == 1) {
                                gameVars[61] = 0;
                                break;
                            }
                            if (gameVars[61] == 4) {
                                gameVars[61] = 3;
                            }
                            break;
                        }
                        if (isKeyPressed(1 << keyMapping[4] | actionKeys[6])) {
                            if (++gameVars[61] > 4) {
                                gameVars[61] = 0;
                            }
                            if (gameVars[61] == 1) {
                                gameVars[61] = 2;
                                break;
                            }
                            if (gameVars[61] == 4) {
                                gameVars[61] = 0;
                            }
                        }
                        break;
                    }
                    gameVars[88] ^= 1;
                    break;
                }
                // Hides the player, stores the choice, saves setting 6 and reloads character data
                // for 1 + choice. Resuming is left to the next frame.
                if (menuStep == 1) {
                    spriteShown[0] = false;
                    saveData[6] = gameVars[61];
                    saveSetting(6);
                    reloadPlayer();
                    loadCharacter(2, 1 + saveData[6]);
                    settingsChanged = true;
                    menuStep++;
                    break;
                }
                // Step 2 restores the HUD and player, restarts music and returns to play with a
                // 10-frame resumeDelay.
                redrawAll = true;
                updateDone = true;
                spriteShown[0] = true;
                gameVars[67] = 0;
                gameVars[94] = 2;
                gameVars[68] = 0;
                hudDirty = true;
                resetPlayer();
                startMusic();
                gameVars[3] = 13;
                resumeDelay = 10;
                setSoftKeys("\u6682\u505c", "\u5546\u57ce");
                break;
            // Scripted event. The play loop does not run here, so objects in slots 33 to 64 of
            // types 43 to 50 in state 10 are moved along the same gravity arc until they land and
            // return to state 0.
            case 38:
                updateEvent();
                if ((gameVars[65] & 1) != 0) {
                    updateMount(gameVars[91]);
                }
                if (gameVars[63] != 0) {
                    updateItem(93);
                }
                for (int slot = 33; slot < 65; slot++) {
                    if (entityType[slot] >= 43 && entityType[slot] <= 50 && entityState[slot] == 10) {
                        entityX[slot] += entityVelX[slot];
                        entityZ[slot] += entityVelZ[slot];
                        entityVelZ[slot] += 256;
                        if (entityZ[slot] > 0) {
                            entityState[slot] = 0;
                        }
                    }
                }
                if (!useAltLayer) {
                    scrollLayer(mainLayer);
                    break;
                }
                scrollLayer(altLayer);
                break;
            // The player walks down 3 pixels per frame, and once past y = 210 the area exit state
            // 28 takes over.
            case 39:
                entityY[0] += 3;
                if (entityY[0] > 210) {
                    gameVars[3] = 28;
                }
                if (gameVars[63] != 0) {
                    updateItem(93);
                }
                break;
            // Final tally. The countdown does not end this state; only a press of the first action
            // key does. While points remain, a press adds them all and restarts the countdown at
            // 120. Otherwise it saves the record and picks event 26 if gameVars[128] is set, 27
            // with effect 5 if the bonus is unlocked, or 28.
            case 41:
                gameVars[23]--;
                if (isKeyPressed(actionKeys[0] | 1 << keyMapping[0])) {
                    if (gameVars[70] != 0) {
                        addScore(gameVars[70], false);
                        gameVars[70] = 0;
                        gameVars[23] = 120;
                        break;
                    }
                    saveRecord(saveData[6]);
                    if (gameVars[128] != 0) {
                        startEvent(26, 38);
                    } else if (bonusUnlocked) {
                        triggerEffect(5);
                        startEvent(27, 38);
                    } else {
                        startEvent(28, 38);
                    }
                    setSoftKeys("\u6682\u505c", softKeyLabels[1]);
                    break;
                }
                // Gradual transfer starts once the countdown is below 115, 5 frames after it is
                // set to 120.
                if (gameVars[23] < 115 && gameVars[70] != 0) {
                    tallyScore();
                }
                break;
            // Counts frames where both key masks are 0 and opens character selection on the fourth
            // one, with the current saved choice preselected.
            case 42:
                if ((keyState[1] | keyState[0]) == 0) {
                    gameVars[89]++;
                    if (gameVars[89] > 3) {
                        gameVars[3] = 32;
                        gameVars[88] = 0;
                        setSoftKeys(" ", " ");
                        gameVars[61] = saveData[6];
                        updateDone = false;
                        menuStep = 0;
                    }
                }
                break;
            // Key-mashing sequence with its phase in gameVars[114]. Phase 5 prepares tiles, 0 is a
            // lead-in, 1 is mashing, 4 is a short pause before scoring, and 2 and 3 show and pay
            // the result.
            case 43:
                // Rewrites four entries of the first stageTiles row through replaceTile, using a
                // value that follows saveData[6]: choice 2 gives 290 + 2 - 271 = 21.
                if (gameVars[114] == 5) {
                    stageTiles[0][102] = (short) replaceTile(stageTiles[0][102], 290 + saveData[6] - 271, 0);
                    stageTiles[0][94] = (short) replaceTile(stageTiles[0][94], 290 + saveData[6] - 271, 0);
                    stageTiles[0][95] = (short) replaceTile(stageTiles[0][95], 290 + saveData[6] - 271, 0);
                    stageTiles[0][97] = (short) replaceTile(stageTiles[0][97], 290 + saveData[6] - 271, 0);
                    gameVars[114] = 0;
                } else if (gameVars[114] == 0) {
                    // The lead-in counts gameVars[115] down, firing effect 8 at 30. Below 0 it
                    // starts mashing with a 20 * tickRate limit (200 frames at tickRate 10),
                    // starts the three animations and lowers gameVars[116].
                    if (gameVars[115] == 30) {
                        triggerEffect(8);
                    }
                    gameVars[115]--;
                    if (gameVars[115] < 0) {
                        gameVars[114] = 1;
                        gameVars[115] = 20 * tickRate;
                        setAnimation(gameVars[111], 26);
                        setAnimation(gameVars[112], 445);
                        setAnimation(gameVars[113], 442);
                        gameVars[116]--;
                    }
                } else if (gameVars[114] == 1) {
                    // set when the left/right keys are mashed alternately
                    int mashed = 0;
                    // The phase ends when time runs out, or when gameVars[116] reaches 0 while
                    // slot gameVars[113] is hidden. Otherwise each finished animation lowers
                    // gameVars[116] and restarts the animations, using the second set of ids from
                    // 4 down.
                    gameVars[115]--;
                    if (gameVars[115] < 0) {
                        gameVars[118] = 13;
                        gameVars[114] = 4;
                    }
                    if (gameVars[116] == 0 && !spriteShown[gameVars[113]]) {
                        gameVars[116]--;
                        gameVars[118] = 13;
                        gameVars[114] = 4;
                    } else if (spriteFrame[gameVars[111]] < 0) {
                        gameVars[116]--;
                        if (gameVars[116] > 4) {
                            setAnimation(gameVars[111], 26);
                            setAnimation(gameVars[112], 445);
                            setAnimation(gameVars[113], 442);
                        } else {
                            setAnimation(gameVars[111], 27);
                            setAnimation(gameVars[112], 446);
                            setAnimation(gameVars[113], 443);
                        }
                    } else if ((gameVars[117] & 1) == 0 && isKeyPressed(1 << keyMapping[4] | actionKeys[6]) && !isKeyDown(1 << keyMapping[3] | actionKeys[5])) {
                        mashed = 1;
                    } else if ((gameVars[117] & 1) != 0 && isKeyPressed(1 << keyMapping[3] | actionKeys[5]) && !isKeyDown(1 << keyMapping[4] | actionKeys[6])) {
                        mashed = 1;
                    }
                    // Each mash advances the count, plays sound 30 on every fourth, and rewinds
                    // all three animations to frame 0. This delays the finished-animation check
                    // that lowers gameVars[116].
                    if (mashed == 1) {
                        if ((gameVars[117] & 3) == 0) {
                            playSound(30);
                        }
                        gameVars[117]++;
                        spriteFrame[gameVars[111]] = 0;
                        spriteFrame[gameVars[112]] = 0;
                        spriteFrame[gameVars[113]] = 0;
                    }
                } else if (gameVars[114] == 4) {
                    // After a 14-frame pause the result is scored. With time left, 27000 plus 1000
                    // per whole unit remains: 85 frames at tickRate 10 gives 35000. Otherwise, if
                    // gameVars[116] is above 4, 2000 per step below 9 (6 gives 6000). If not,
                    // 10000 plus 3000 per step below 4 (-1 gives 25000).
                    gameVars[118]--;
                    if (gameVars[118] < 0) {
                        gameVars[70] = 0;
                        if (gameVars[115] >= 0) {
                            gameVars[69] = 27000;
                            gameVars[71] = gameVars[115] / tickRate;
                            gameVars[71] *= 1000;
                            gameVars[114] = 3;
                        } else {
                            if (gameVars[116] > 4) {
                                gameVars[119] = 9 - gameVars[116];
                                gameVars[69] = gameVars[119] * 2000;
                                gameVars[120] = 0;
                                gameVars[71] = 0;
                            } else {
                                gameVars[119] = 5;
                                gameVars[69] = 10000;
                                gameVars[120] = 4 - gameVars[116];
                                gameVars[71] = gameVars[120] * 3000;
                            }
                            gameVars[114] = 2;
                        }
                        gameVars[118] = 39;
                        gameVars[70] = gameVars[69] + gameVars[71];
                    }
                } else if (gameVars[114] == 2 || gameVars[114] == 3) {
                    gameVars[118]--;
                    if (gameVars[118] == 0 || isKeyPressed(actionKeys[0] | 1 << keyMapping[0]) && gameVars[118] > 0) {
                        addScore(gameVars[70], false);
                        gameVars[118] = -1;
                    }
                    if (gameVars[118] < -36) {
                        spriteX2[gameVars[112]] = -1;
                        spriteX2[gameVars[113]] = -1;
                        spriteX2[gameVars[111]] = -1;
                        entityType[gameVars[113]] = 0;
                        entityType[gameVars[112]] = 0;
                        entityType[gameVars[111]] = 0;
                        finishStage(true);
                        returnToMap();
                    }
                }
                scrollLayer(mainLayer);
                break;
            default:
                break;
        }
        updateEffects();
    }
}
