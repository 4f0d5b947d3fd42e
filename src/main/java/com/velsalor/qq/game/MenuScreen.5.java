/*
 * A Canvas game screen that keeps every actor in parallel static arrays, where one index is one
 * actor across all of them. Slot 0 is the player, slots 1–32 are scanned as player-side units and
 * slots 33–64 as enemies and obstacles. Per-frame callers move the player and scroll the view,
 * step enemy and follower state machines, and test proximity and hitbox overlap, while script rows
 * from animFramesC spawn enemies or switch the stage. The methods share state through gameVars:
 * the negated value of index 14 is the scrolled distance, bounded by indices 16 and 17, and index
 * 25 is a mode that many branches test.
 */
package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Listener;

final class MenuScreen extends Canvas implements Listener, Runnable {

    int screenWidth = 176;
    int screenHeight = 208;
    boolean paused = false;
    static tenchi2 game;
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    static int frameCount2;
    static int cameraY;
    static String[] messages = {
        "", ""
    };
    static Random random = new Random();
    static long lastTickTime;
    static int[] keyHeld2 = new int[8];
    static int[] actionKeys = new int[7];
    static int[] keyCodes = new int[21];
    /**
     * General integer slots shared by all methods; those touched here include 3 (stage), 14
     * (scroll offset, added to world x to get screen x), 16/17 (right and left scroll limits), 25
     * (mode), 44 (current script block) and 74 (drawBuffer fill count).
     */
    static int[] gameVars = new int[144];
    static boolean[] flags = new boolean[20];
    /**
     * Each 94-entry array below is one column of the actor table, so the same index names the same
     * actor in every array.
     */
    static int[] spriteX2 = new int[94];
    static int[] actorState = new int[94];
    static int[] animId = new int[94];
    static int[] animTimer = new int[94];
    static int[] actorAnim = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static int[] actorTimer = new int[94];
    static int[] actorPhase = new int[94];
    static boolean[] spriteFacingLeft = new boolean[94];
    static int[] bodyType = new int[94];
    static int[] actorGroup = new int[94];
    static int[] actorLayer = new int[94];
    static boolean fightingFlag;
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteDepth = new int[94];
    static int[] spriteVelX = new int[94];
    static int[] spriteVelY = new int[94];
    static int[] spriteOffsetX = new int[94];
    static int[] actorWait = new int[94];
    static int[] actorSpriteId = new int[94];
    static int[] spriteCounter = new int[94];
    static int[] spriteCooldown = new int[94];
    static int[] hitPoints = new int[94];
    static int[] spriteHp = new int[94];
    static int[] spriteTimer = new int[94];
    static int[] charIndex = new int[94];
    static boolean[] active = new boolean[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteAi = new int[94];
    static int[] charStyles = new int[94];
    static int[] actorParam = new int[94];
    static int[] actorStun = new int[94];
    static int[] spawnArg = new int[94];
    static int[] hitboxOffsetX = new int[94];
    static int[] hitboxOffsetY = new int[94];
    static int[] bodyHalfWidth = new int[94];
    static int[] entityTimer = new int[94];
    static int[] hitboxX = new int[94];
    static int[] hitboxY = new int[94];
    static int[] actorPhase2 = new int[94];
    static int[] activeSpriteIds = new int[94];
    static boolean collisionDirty;
    static boolean canScroll;
    static int[] playerStats = new int[17];
    /**
     * Holds up to 64 triples of spawn id, screen x and screen y, filled by collectVisible; 192 is
     * the cap it checks.
     */
    static short[] drawBuffer = new short[192];
    static boolean autoPlayFlag;
    static boolean flagAT;
    static short[] collisionMap;
    /**
     * Indexed by the low 9 bits of a spawn id below 1024; an entry of -1 makes collectVisible stop
     * the whole scan.
     */
    static short[] spriteDefs = new short[449];
    /**
     * Indexed by the low 10 bits of a spawn id of 1024 or more; such entries are drawn
     * right-anchored.
     */
    static short[] bonusData = new short[12];
    /**
     * Starts at -1, so collectVisible does nothing until this equals gameVars[77].
     */
    static int currentLevel = -1;
    /**
     * Script blocks indexed by gameVars[44], each made of 8-short rows read by runScriptCommand;
     * animFramesH holds per-style hit point tables chosen by charStyles.
     */
    static short[][] animFramesC;
    static short[][] animFramesH;
    /**
     * Looked up by the high bits (value >> 9) and low 9 bits of spriteX2 to get a frame code in
     * runScriptCommand.
     */
    static short[][][] layerTables = new short[5][][];
    static boolean cutsceneDone;
    static short[] respawnTimes;
    static int[] slotCounts;
    static short[] sheetSA;
    static short[] catchChance;
    static short[] iconTable;
    static short[] cycleLength;
    static short[] boxTable;
    static byte[][][] blobFlags;
    static byte[] bytesA;
    static byte[] bytesB;
    private int difficulty = 1;

    /**
     * Scrolls the view to keep the player between screen x 100 and 160, moving at most 10 pixels
     * forward or 12 back per call.
     */
    public void scrollCamera() {
        // Forward scroll only while the total scrolled distance stays within gameVars[16]; a
        // player at x 175 gives dx 15, clipped to 10.
        int dx = spriteX[0] - 160;
        if (dx > 0
                && -gameVars[14] + dx <= gameVars[16]) {
            if (dx > 10) {
                dx = 10;
            }
            scrollView(dx);
        }
        // Backward case: a player at x 80 gives dx -20, clamped to -12.
        dx = spriteX[0] - 100;
        if (dx < 0) {
            if (-gameVars[14] + dx >= gameVars[17]) {
                if (dx <= -12) {
                    dx = -12;
                }
                scrollView(dx);
            } else if (collisionDirty
                    && gameVars[25] != 5
                    && gameVars[25] != 36) {
                runDialog(-128);
                if (dx <= -12) {
                    dx = -12;
                }
                scrollView(dx);
            } else {
                // Otherwise scroll only by the distance left to gameVars[17], so the view stops
                // exactly on the limit.
                scrollView(gameVars[17]
                        - -gameVars[14]);
            }
        }
        if (collisionDirty
                && !autoPlayFlag) {
            flagAT = true;
        }
    }

    /**
     * Steps one enemy per call: inside x 16..224 on a free spot it rolls against catchChance, and
     * outside that band it walks 8 pixels back toward the middle. catchChance is indexed by type
     * minus 2, so it needs a type of at least 2.
     */
    public void updateEnemy(int i) {
        if (spriteX[i] > 16
                && spriteX[i] < 224
                && tryMove(i, 0, 0, collisionMap)) {
            // A roll above the chance starts state 35 for 120 counts, drifting 4 pixels toward the
            // player's side; a roll at or below it sets state 0.
            if (randomInt(100) > catchChance[spriteType[i] - 2]) {
                spriteAi[i] = 35;
                spriteCounter[i] = 120;
                spriteOffsetX[i] = spriteX[0] <= spriteX[i] ? -4 : 4;
            } else {
                spriteAi[i] = 0;
            }
        } else if ((spriteFacingLeft[i] =
                spriteX[i] <= 120)) {
            // At y 192 the step right skips collision; elsewhere a blocked step turns the enemy
            // back with velocity -8 and state 38.
            if (spriteY[i] == 192) {
                spriteX[i] += 8;
            } else if (!tryMove(i, 8, 0, collisionMap)) {
                spriteVelX[i] = -8;
                spriteAi[i] = 38;
            }
        } else if (spriteAi[i] == 28
                && spriteX[i] - gameVars[14] < gameVars[78]) {
            tryMove(i, -8, 0, collisionMap);
        } else {
            spriteX[i] -= 8;
        }
    }

    /**
     * Puts the player back in slot 0 at (40, 200), standing still and facing left, with 100 hit
     * points per difficulty level (100 at the default of 1).
     */
    public void resetPlayer() {
        spriteType[0] = 1;
        actorParam[0] = playerStats[6];
        hitPoints[0] = 100 * difficulty;
        spriteTimer[0] = 0;
        spriteCooldown[0] = 0;
        active[0] = true;
        spriteX[0] = 40;
        spriteY[0] = 200;
        spriteDepth[0] = 0;
        spriteVelX[0] = 0;
        spriteVelY[0] = 0;
        initSprite2(0, 0);
        spriteFacingLeft[0] = true;
    }

    /**
     * Applies a requested step to the player after checking nearby units and obstacles, then
     * clamps x to 14..240 and scrolls forward by the same step when allowed.
     */
    public void movePlayer(int dx, int dy) {
        // In modes 0 and 1, a player-side unit within 8 by 4 pixels replaces the request with a
        // 2-pixel push away from it on both axes.
        if (gameVars[25] <= 1) {
            int i = findNearbyPlayerUnit(0, 8, 4);
            if (i != 0) {
                if (spriteX[0] >= spriteX[i]) {
                    dx = 2;
                } else {
                    dx = -2;
                }
                if (spriteY[0] >= spriteY[i]) {
                    dy = 2;
                } else {
                    dy = -2;
                }
            }
        }
        // Offsets are taken from the player's intended position, so blocking works before the move
        // happens.
        for (int i = 33; i < 65; i++) {
            if (24 <= spriteType[i]
                    && spriteType[i] <= 30
                    && spriteType[i] != 28
                    && spriteAi[i] != 8) {
                int dx2 = spriteX[i] - (spriteX[0] + dx);
                int dy2 = spriteY[i] - (spriteY[0] + dy);
                // With bit 0 of gameVars[65] set, the offsets shrink before testing, e.g. dx2 40
                // becomes 30 and dy2 10 becomes 5.
                if ((gameVars[65] & 1) != 0) {
                    dx2 = dx2 * 3 >> 2;
                    dy2 >>= 1;
                }
                // Type 30 blocks through canHit with a 48 by 96 area; other types except 29 block
                // within 45 by 8 pixels.
                if (spriteType[i] == 30) {
                    if (canHit(dx2, dy2, 48, 96, false)) {
                        // When the player is standing still inside the area, the player is pushed
                        // left 4 pixels at a time until clear. Only the horizontal offset is
                        // recomputed during the push, and the result is clamped at x 15.
                        if (dx == 0
                                && dy == 0) {
                            // push the player back until clear of the obstacle
                            for (; canHit(dx2, dy2, 48,
                                    96, false);) {
                                spriteX[0] -= 4;
                                dx2 = spriteX[i] - spriteX[0];
                            }

                            if (spriteX[0] < 15) {
                                spriteX[0] = 15;
                            }
                        }
                        dx = 0;
                        dy = 0;
                    }
                } else if (spriteType[i] != 29) {
                    if (-45 < dx2
                            && dx2 < 45
                            && -8 < dy2
                            && dy2 < 8) {
                        dx = 0;
                        dy = 0;
                    }
                } else if (spriteCooldown[0] == 0
                        && actorState[0] == 0
                        && -16 < dx2
                        && dx2 < 16
                        && -16 < dy2
                        && dy2 < 8) {
                    gameVars[24] = 20;
                    playerAttack(8, i);
                }
            }
        }

        if (spriteX[0] + dx < 14) {
            dx = 0;
            // Reaching an edge or failing a move in mode 8 ends that mode through
            // resetPlayerState.
            if (gameVars[25] == 8) {
                resetPlayerState();
            }
        }
        if (!tryMove(0, dx, dy, collisionMap)) {
            // A failed move close to the left edge also turns off forward scrolling until the
            // player passes x 160 again.
            if (spriteX[0] - dx < 14) {
                dx = 0;
                canScroll = false;
            }
            if (gameVars[25] == 8) {
                resetPlayerState();
            }
        }
        if (spriteX[0] > 160
                && -gameVars[14] <= gameVars[16]) {
            canScroll = true;
        }
        if (spriteX[0] > 240) {
            spriteX[0] = 240;
            if (gameVars[25] == 8) {
                resetPlayerState();
            }
        }
        if (canScroll
                && dx > 0) {
            scrollView(dx);
        }
    }

    /**
     * Opens a timed window while gameVars[63] is zero: each call counts gameVars[19] down, and an
     * action press within the window enters mode 3 with the code from sheetSA. The count drops
     * even when the other tests fail, so a value of 5 gives four chances.
     */
    public boolean checkTrigger() {
        if (gameVars[63] == 0) {
            gameVars[19]--;
            if (gameVars[19] > 0
                    && sheetSA[gameVars[20]] != 0
                    && isActionPressed(actionKeys[0])
                    && gameVars[75] != 0) {
                gameVars[19] = 0;
                // Clears both the window and the gameVars[75] enable, so one press is consumed
                // only once.
                gameVars[75] = 0;
                gameVars[25] = 3;
                gameVars[21] = sheetSA[gameVars[20]];
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds drawBuffer from spawn triples (id, x, y), reading them from last to first and
     * keeping only those that are at least partly on the 240-pixel-wide screen.
     */
    public void collectVisible(short[] spawnData) {
        if (currentLevel != gameVars[77]) {
            return;
        }
        if (spawnData == null) {
            return;
        }
        // The fill count lives in gameVars[74] and is reset on every rebuild.
        gameVars[74] = 0;
        for (int j = spawnData.length - 3; j >= 0; j -= 3) {
            int x = spawnData[j + 1] + gameVars[14];
            // A spawn id below 1024 whose spriteDefs entry is -1 ends the scan and keeps what was
            // gathered so far.
            if (spawnData[j] < 1024
                    && spriteDefs[spawnData[j] & 0x1ff] == -1) {
                return;
            }
            int width;
            if (spawnData[j] < 1024) {
                width = getImageWidth(spriteDefs[spawnData[j] & 0x1ff]);
            } else {
                // Ids of 1024 or more are anchored at their right edge, e.g. row x 100, offset -50
                // and width 20 give x 30.
                width = getImageWidth(bonusData[spawnData[j] & 0x3ff]);
                x -= width;
            }
            // Kept when any part is on screen; y is shifted down by 42, the same offset
            // runScriptCommand adds to explicit spawn y.
            if (x > -width && x < 240) {
                drawBuffer[gameVars[74]++] = spawnData[j];
                drawBuffer[gameVars[74]++] = (short) x;
                drawBuffer[gameVars[74]++] = (short) (42 + spawnData[j + 2]);
            }
            if (gameVars[74] >= 192) {
                break;
            }
        }
    }

    /**
     * Places actor id on the player: one pixel lower in y, 256 lower in depth (one unit after the
     * >> 8 used by the hit tests), facing the other way and with the same body type.
     */
    public void spawnClone(int id) {
        spriteX[id] = spriteX[0];
        spriteY[id] = spriteY[0] + 1;
        spriteDepth[id] = spriteDepth[0] + -256;
        spriteFacingLeft[id] = !spriteFacingLeft[0];
        bodyType[id] = bodyType[0];
    }

    /**
     * Runs the follower state machine on spriteAi. State 0 trails the player, 1 waits to be picked
     * up, 2 walks off left, 3 walks in from the left, and 4 waits for a paired animation to
     * finish.
     */
    public void updateAction(int id) {
        if (spriteAi[id] == 0) {
            if (animId[id] == 425
                    && gameVars[25] != 13) {
                initSprite(id, 423);
            }
            // spriteOffsetX and actorWait hold the follower's last screen position, so an
            // unchanged position switches the walk animations back to 423.
            spriteX[id] = spriteX[0];
            spriteY[id] = spriteY[0];
            int targetAnim;
            // The walk animation follows the player: 428 while the player shows animation 36, 427
            // in mode 8, otherwise 424.
            if (animId[0] == 36) {
                targetAnim = 428;
            } else if (gameVars[25] == 8) {
                targetAnim = 427;
            } else {
                targetAnim = 424;
            }
            if (spriteX[id] - gameVars[14] == spriteOffsetX[id]
                    && spriteY[id] == actorWait[id]) {
                if (animId[id] == 424
                        || animId[id] == 427
                        || animId[id] == 428) {
                    initSprite(id, 423);
                }
            } else {
                spriteOffsetX[id] = spriteX[id] - gameVars[14];
                actorWait[id] = spriteY[id];
                if (animId[id] != targetAnim) {
                    initSprite(id, targetAnim);
                }
            }
        } else if (spriteAi[id] == 1) {
            // State 1 waits while gameVars[97] is positive or the mode is 2 or higher.
            if (gameVars[97] > 0) {
                return;
            }
            if (gameVars[25] >= 2) {
                return;
            }
            int dx = spriteX[id] - spriteX[0];
            int dy = spriteY[id] - spriteY[0];
            // Within 16 by 8 pixels of the player and inside x 14..240, the pickup sets bit 0 of
            // gameVars[65], which movePlayer reads to shrink obstacle offsets. It also hides the
            // player and moves it onto the follower.
            if (-16 < dx && dx < 16 && -8 < dy && dy < 8
                    && spriteX[id] > 14
                    && spriteX[id] < 240) {
                gameVars[65] |= 1;
                spriteFlags[id] |= 0x20;
                active[0] = false;
                updateCursorSprite(32);
                spriteX[0] = spriteX[id];
                spriteY[0] = spriteY[id];
                spriteDepth[0] = 0;
                spriteFacingLeft[0] = !spriteFacingLeft[gameVars[91]];
                spriteAi[id] = 0;
                if (gameVars[63] != 0) {
                    spawnAt(gameVars[64], spriteX[0], spriteY[0]);
                }
            } else {
                // After more than 120 waiting calls, or once gameVars[98] exceeds 33, the follower
                // gives up and switches to state 2.
                spriteCounter[id]++;
                if (spriteCounter[id] > 120
                        || gameVars[98] > 33) {
                    spriteFacingLeft[gameVars[91]] = true;
                    spriteAi[id] = 2;
                    initSprite(gameVars[91], 427);
                }
            }
        } else if (spriteAi[id] == 2) {
            // When blocked, state 2 slides y toward 160 in steps of 8 without passing it, and only
            // at 160 does it step left through obstacles.
            if (!tryMove(id, -8, 0, collisionMap)) {
                if (spriteY[id] > 160) {
                    spriteY[id] -= 8;
                    if (spriteY[id] < 160) {
                        spriteY[id] = 160;
                    }
                } else if (spriteY[id] < 160) {
                    spriteY[id] += 8;
                    if (spriteY[id] > 160) {
                        spriteY[id] = 160;
                    }
                } else {
                    spriteX[id] -= 8;
                }
            }
            // Removed once fully off the left edge at x -64, and its type is cleared so the slot
            // reads as free.
            if (spriteX[id] < -64) {
                killSprite(id);
                spriteType[id] = 0;
            }
        } else if (spriteAi[id] == 3) {
            // State 3 moves right 8 per call and becomes the waiting state once past x 120.
            spriteX[id] += 8;
            if (spriteX[id] > 120) {
                initSprite(id, 423);
                spriteAi[id] = 1;
                gameVars[97] = 0;
            }
            // Fires save event 28 once every four counts of gameVars[7].
            if ((gameVars[7] & 3) == 0) {
                checkSaveEvent(28);
            }
        } else if (spriteAi[id] == 4) {
            // State 4 returns to trailing once the actor in gameVars[91] leaves animation 426, its
            // timer goes negative, or the player's charIndex no longer matches its animation.
            if (animId[gameVars[91]] != 426
                    || animTimer[gameVars[91]] < 0
                    || charIndex[0] != animId[0]) {
                spriteAi[id] = 0;
                spriteX[id] = spriteX[0];
                spriteY[id] = spriteY[0];
                spriteDepth[id] = 0;
            }
        }
    }

    /**
     * Resets the script and player combat state and stores the new stage in gameVars[3], along
     * with fixed starting values in gameVars[23] and gameVars[87].
     */
    public void startLevel(int newLevel) {
        resetScript(true);
        checkSaveEvent(11);
        actorState[0] = 0;
        gameVars[18] = 0;
        fightingFlag = false;
        gameVars[3] = newLevel;
        gameVars[23] = 45;
        gameVars[87] = 200;
        setMessages(" ", " ");
    }

    /**
     * Runs every 8-short row of the current script block; a length of 24 gives (24 + 7) / 8 = 3
     * rows.
     */
    public int runDialog(int textLine) {
        for (int rowIndex = 0; rowIndex < (animFramesC[gameVars[44]].length + 8 - 1) / 8; rowIndex++) {
            // A result of 10 means the row switched stage and already advanced gameVars[44], so
            // the loop stops and returns 1. A result of 9 does not stop it.
            if (runScriptCommand(textLine, animFramesC[gameVars[44]], rowIndex) == 10) {
                return 1;
            }

        }
        // After a full pass, the next call reads the following block.
        gameVars[44]++;
        return 0;
    }

    /**
     * Executes one 8-short script row: field 0 is the command and the remaining fields are its
     * arguments. action is added to the x of spawns placed from boxTable.
     */
    public int runScriptCommand(int action, short[] row, int rowIndex) {
        int offsetX = 0;
        int offsetY = 0;

        short cmd;
        switch (cmd = row[rowIndex * 8]) {
            case 0: // '\0'
            case 1: // '\001'
                break;

            case 64: // '@'
                return 9;

            // Commands 65 to 68 clear the field, reset the player sprite, store a stage value in
            // gameVars[3], move to the next block and return 10. Only 68 leaves the player facing
            // right.
            case 65: // 'A'
                cleanupDead();
                clearPickups();
                updateCursorSprite(1);
                spriteFacingLeft[0] = true;
                bodyType[0] = 0;
                spriteDepth[0] = 0;
                gameVars[3] = 28;
                gameVars[44]++;
                return 10;

            case 66: // 'B'
                cleanupDead();
                clearPickups();
                updateCursorSprite(1);
                spriteFacingLeft[0] = true;
                bodyType[0] = 0;
                spriteDepth[0] = 0;
                gameVars[3] = 39;
                gameVars[44]++;
                return 10;

            case 67: // 'C'
                cleanupDead();
                clearPickups();
                updateCursorSprite(1);
                spriteFacingLeft[0] = true;
                bodyType[0] = 0;
                spriteDepth[0] = 0;
                gameVars[3] = 40;
                gameVars[44]++;
                return 10;

            case 68: // 'D'
                cleanupDead();
                clearPickups();
                updateCursorSprite(1);
                spriteFacingLeft[0] = false;
                bodyType[0] = 0;
                spriteDepth[0] = 0;
                gameVars[3] = 44;
                gameVars[44]++;
                return 10;

            // Command 69 sets both scroll limits from field 5, while command 71 sets only the left
            // limit.
            case 69: // 'E'
                gameVars[16] = row[rowIndex * 8 + 5];
                gameVars[17] = gameVars[16];
                break;

            case 70: // 'F'
                // Command 70 first lets an active weapon slot fire, then removes enemies of types
                // 43..50 that lack flag bit 8.
                if (gameVars[63] != 0) {
                    fireWeapon();
                    updateCursorSprite(animId[0]);
                }
                for (int j2 = 33; j2 < 65; j2++) {
                    if (spriteType[j2] >= 43
                            && spriteType[j2] <= 50
                            && (spriteFlags[j2] & 8) == 0) {
                        spriteType[j2] = 0;
                        killSprite(j2);
                    }
                }

                break;

            case 71: // 'G'
                gameVars[17] = row[rowIndex * 8 + 5];
                break;

            case 72: { // 'H'
                int spriteId = allocSprite(192, 89, 4, -1, 0, 0, 0);
                charStyles[spriteId] = row[rowIndex * 8 + 1];
                actorParam[spriteId] = row[rowIndex * 8 + 2];
                break;
            }

            default: {
                // spawn an enemy described by this script row
                short cmdCopy = cmd;
                int animindex = cmd & 0x1f;
                int spriteId = allocSprite(animindex, 1, 32, 93
                        + 24 * (animindex - 2), 0, 0, 1);
                charStyles[spriteId] = row[rowIndex * 8 + 1];
                spawnArg[spriteId] = row[rowIndex * 8 + 4];
                // Field 2 picks a level in the style's hit point table, capped at the last entry,
                // then scaled by (4 + playerStats[5]) / 5. For example, 50 with a stat of 6 gives
                // 100.
                int hpLevel = row[rowIndex * 8 + 2] - 1;
                if (hpLevel >= animFramesH[charStyles[spriteId]].length) {
                    hpLevel = animFramesH[charStyles[spriteId]].length - 1;
                }

                hitPoints[spriteId] = animFramesH[charStyles[spriteId]][hpLevel] * (4 + playerStats[5]) / 5;
                spriteHp[spriteId] = hitPoints[spriteId];
                if (row[rowIndex * 8 + 7] == 2) {
                    initSprite(spriteId, 115 + 24 * (animindex - 2));
                    spriteAi[spriteId] = 23;
                }
                // Mode 3 in field 7 enters from x 256, with y taken from an iconTable pair for
                // gameVars[43] as center plus or minus spread.
                if (row[rowIndex * 8 + 7] == 3) {
                    spriteX[spriteId] = 256;
                    spriteY[spriteId] = 42 + iconTable[gameVars[43] * 2] + randomInt(iconTable[gameVars[43] * 2 + 1] * 2) - iconTable[gameVars[43] * 2 + 1];
                } else {
                    // A zero in field 5 places the spawn from this row's boxTable pair plus action
                    // and random jitter; otherwise fields 5 and 6 give explicit coordinates.
                    if (row[rowIndex * 8 + 5] == 0) {
                        spriteX[spriteId] = action + boxTable[rowIndex * 2] + randomInt(20) - 10;
                        spriteY[spriteId] = boxTable[rowIndex * 2 + 1] + randomInt(30) - 15;
                    } else {
                        spriteX[spriteId] = row[rowIndex * 8 + 5] + gameVars[14];
                        spriteY[spriteId] = row[rowIndex * 8 + 6] + 42;
                    }
                }
                // Spawn y is clamped to 51..239 before searching for a free spot.
                if (spriteY[spriteId] >= 240) {
                    spriteY[spriteId] = 239;
                } else if (spriteY[spriteId] <= 50) {
                    spriteY[spriteId] = 51;
                }
                int startY = spriteY[spriteId];
                int stepY;
                // Searches in steps of 8 toward the middle of the field (upward from below 141,
                // downward otherwise) until tryMove finds a free spot.
                if (spriteY[spriteId] > 141) {
                    stepY = -8;
                } else {
                    stepY = 8;
                }
                for (; !tryMove(spriteId, 0, 0, collisionMap)
                        && spriteY[spriteId] < 240
                        && spriteY[spriteId] > 50; spriteY[spriteId] += stepY) {
                }
                // If the vertical search leaves the range, y is restored and the spawn slides left
                // only while still right of x 240. Ending at or left of 240 restores x, and a
                // mode-3 spawn then drops to y 192, taking state 33 if still blocked.
                if (spriteY[spriteId] >= 240 || spriteY[spriteId] <= 50) {
                    spriteY[spriteId] = startY;
                    int startX = spriteX[spriteId];
                    for (; !tryMove(spriteId, 0, 0, collisionMap)
                            && spriteX[spriteId] > 240; spriteX[spriteId] -= 8) {
                    }
                    if (spriteX[spriteId] <= 240) {
                        spriteX[spriteId] = startX;
                        if (row[rowIndex * 8 + 7] == 3) {
                            spriteY[spriteId] = 192;
                            if (!tryMove(spriteId, 0, 0, collisionMap)) {
                                spriteAi[spriteId] = 33;
                            }
                        }
                    }
                }
                // Spawns from rows after the third, and kinds 9 and above, start in state 6; kinds
                // of 9 and above are also recorded in gameVars[76].
                if (rowIndex > 2
                        || animindex >= 9) {
                    spriteAi[spriteId] = 6;
                    if (animindex >= 9) {
                        gameVars[76] = spriteId;
                    }
                    // Kind 9 resets the stage state, shows animation 283 facing right and shifts
                    // the other occupied slots 1..32 left by 16.
                    if (animindex == 9) {
                        clearPickups();
                        if ((gameVars[65] & 1) == 0) {
                            updateCursorSprite(0);
                        } else {
                            updateCursorSprite(32);
                        }
                        resetState(22, 38);
                        initSprite(spriteId, 283);
                        spriteFacingLeft[spriteId] = false;
                        for (int other = 1; other < 33; other++) {
                            if (other != spriteId
                                    && spriteType[other] != 0) {
                                spriteX[other] -= 16;
                            }
                        }

                    } else if (animindex == 12) {
                        spriteX[0] = 40;
                        spriteY[0] = -32;
                        spriteX[spriteId] = 240 + 64;
                        spriteY[spriteId] = 200;
                        for (int other = 1; other < 33; other++) {
                            if (other != spriteId
                                    && spriteType[other] != 0) {
                                spriteX[other] += 240;
                            }
                        }

                        updateCursorSprite(0);
                        saveState();
                    } else if (animindex == 13) {
                        spriteX[spriteId] = 240 + spriteX[0] + 24;
                        spriteY[spriteId] = 200;
                        // A depth of -51200 is -200 after the >> 8 used by the hit tests.
                        spriteDepth[spriteId] = -51200;
                    } else if (animindex == 14) {
                        spriteX[spriteId] = 196;
                        spriteY[spriteId] = 200;
                    }
                }
                if ((cmdCopy & 0x20) != 0) {
                    spriteFlags[spriteId] |= 0x200;
                }
                // The group is field 3 reduced modulo the kind's cycle length, so it stays below
                // cycleLength[kind].
                actorGroup[spriteId] = row[rowIndex * 8 + 3] % cycleLength[animindex];
                int slot = -1;
                // The frame code is the table value plus 188; a table value of 460, for example,
                // gives 648, which falls in the first range of slot 0.
                int frameCode = layerTables[spriteX2[spriteId] >> 9][spriteX2[spriteId] & 0x1ff][0] - 202 + 390;
                if (frameCode >= 637
                        && frameCode <= 652) {
                    slot = 0;
                } else if (frameCode >= 653
                        && frameCode <= 663) {
                    slot = 1;
                } else if (frameCode >= 664
                        && frameCode <= 674) {
                    slot = 2;
                } else if (frameCode >= 675
                        && frameCode <= 693) {
                    slot = 3;
                } else if (frameCode >= 694
                        && frameCode <= 705) {
                    slot = 4;
                } else if (frameCode >= 706
                        && frameCode <= 717) {
                    slot = 5;
                }
                // Codes 637..717 mark bytesA for their slot with 1 after cutsceneDone, otherwise
                // 2, and set every entry of the group's blobFlags row, with row 0 used for group
                // 0.
                if (slot >= 0) {
                    if (cutsceneDone) {
                        bytesA[slot] = 1;
                    } else {
                        bytesA[slot] = 2;
                    }
                    if (actorGroup[spriteId] == 0) {
                        for (int k = 0; k < blobFlags[slot][0].length; k++) {
                            blobFlags[slot][0][k] = 1;
                        }

                    } else {
                        for (int k = 0; k < blobFlags[slot][0].length; k++) {
                            blobFlags[slot][actorGroup[spriteId]][k] = 1;
                        }

                    }
                } else if (frameCode >= 527
                        && frameCode <= 622) {
                    if (frameCode >= 527
                            && frameCode <= 541) {
                        slot = 0;
                    } else if (frameCode >= 542
                            && frameCode <= 558) {
                        slot = 1;
                    } else if (frameCode >= 559
                            && frameCode <= 571) {
                        slot = 2;
                    } else if (frameCode >= 572
                            && frameCode <= 593) {
                        slot = 3;
                    } else if (frameCode >= 594
                            && frameCode <= 612) {
                        slot = 4;
                    } else if (frameCode >= 613
                            && frameCode <= 622) {
                        slot = 5;
                    }
                    if (cutsceneDone) {
                        bytesB[slot] = 1;
                    } else {
                        bytesB[slot] = 2;
                    }
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Subtracts a scaled drain from the player's hit points without going below zero; amount 10
     * with a stat of 1 removes 10.
     */
    public void consumeEnergy(int amount) {
        hitPoints[0] -= amount * (4 + playerStats[5]) / 5;
        if (hitPoints[0] < 0) {
            hitPoints[0] = 0;
        }
        // With a weapon slot active, the unscaled amount accumulates in gameVars[105], mirrored in
        // slotCounts. Reaching that slot's respawnTimes value, or gameVars[64] being 49, clears
        // the count and fires.
        if (gameVars[63] != 0) {
            gameVars[105] += amount;
            slotCounts[gameVars[63]] = gameVars[105];
            if (gameVars[64] == 49
                    || gameVars[105] >= respawnTimes[gameVars[63]]) {
                slotCounts[gameVars[63]] = 0;
                fireWeapon();
            }
        }
    }

    /**
     * Applies a hit and queues a pickup for the actor, then starts a 15-count timer only if none
     * is running; it returns true once hit points reach zero or below.
     */
    public boolean activateEntity(int id, int x) {
        applyHit(id, x);
        setPendingPickup(id);
        if (spriteTimer[id] == 0) {
            spriteTimer[id] = 15;
        }
        if (hitPoints[id] <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first player-side slot from 1..32 within the open box around actor id, or 0 when
     * none, which is the player's own slot. A range of 8 accepts dx from -7 to 7.
     */
    public int findNearbyPlayerUnit(int id, int rangex, int rangey) {
        for (int i = 1; i < 33; i++) {
            if (i != id
                    && spriteType[i] != 0
                    && (spriteFlags[i] & 1) != 0
                    && spriteCooldown[i] == 0
                    && spriteAi[i] != 1
                    && spriteAi[i] != 10
                    && spriteAi[i] != 31
                    && spriteAi[i] != 12
                    && spriteAi[i] != 11) {
                int dx = spriteX[i] - spriteX[id];
                if (-rangex < dx && dx < rangex) {
                    int dy = spriteY[i] - spriteY[id];
                    if (-rangey < dy && dy < rangey) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Same scan as findNearbyPlayerUnit, but it also requires a stun value of 3 or more and,
     * unlike that method, accepts states 11 and 12.
     */
    public int findNearbyTarget(int id, int rangex, int rangey) {
        for (int i = 1; i < 33; i++) {
            if (i != id
                    && spriteType[i] != 0
                    && (spriteFlags[i] & 1) != 0
                    && spriteCooldown[i] == 0
                    && actorStun[i] >= 3
                    && spriteAi[i] != 1
                    && spriteAi[i] != 10
                    && spriteAi[i] != 31) {
                int dx = spriteX[i] - spriteX[id];
                if (-rangex < dx && dx < rangex) {
                    int dy = spriteY[i] - spriteY[id];
                    if (-rangey < dy && dy < rangey) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Scans enemy slots 33..64 for the first one that is active or in state 2 and not in state 8;
     * type 30 ignores the ranges and uses canHit with a fixed 24 by 64 area.
     */
    public int findEnemyAt(int id, int rangex, int rangey) {
        for (int i = 33; i < 65; i++) {
            if (i != id
                    && spriteType[i] != 0
                    && spriteAi[i] != 8
                    && (spriteActive[i]
                    || spriteAi[i] == 2)) {
                if (spriteType[i] == 30) {
                    if (canHit(spriteX[i] - spriteX[id],
                            spriteY[i] - spriteY[id], 24, 64, false)) {
                        return i;
                    }
                } else {
                    int dx = spriteX[i] - spriteX[id];
                    if (-rangex < dx && dx < rangex) {
                        int dy = spriteY[i] - spriteY[id];
                        if (-rangey < dy && dy < rangey) {
                            return i;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Compares centered boxes: half sizes of the attack box come from actorPhase2 and
     * activeSpriteIds, and those of the body box from bodyHalfWidth and entityTimer. For example,
     * half widths 10 and 6 overlap when the centers are less than 16 apart.
     */
    public boolean hitboxOverlaps(int bodyA, int bodyB) {
        // attack box of bodyA against the body box of bodyB
        if (actorPhase2[bodyA] != 0
                && bodyHalfWidth[bodyB] != 0) {
            int dx = (hitboxX[bodyA] + spriteX[bodyA])
                    - (hitboxOffsetX[bodyB] + spriteX[bodyB]);
            int ldx = actorPhase2[bodyA] + bodyHalfWidth[bodyB];
            if (-ldx < dx && dx < ldx) {
                // The vertical axis uses depth shifted right by 8, not y; y is not compared here
                // at all.
                int dy = (hitboxY[bodyA] + (spriteDepth[bodyA] >> 8))
                        - (hitboxOffsetY[bodyB] + (spriteDepth[bodyB] >> 8));
                int ldy = activeSpriteIds[bodyA] + entityTimer[bodyB];
                if (-ldy < dy && dy < ldy) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests whether the target's point falls inside the attacker's attack box grown by rangeY on
     * both axes, provided the two are within 16 of each other in y (inclusive) and the target has
     * no cooldown.
     */
    public boolean inAttackRange(int attacker, int target, int rangeY) {
        if (spriteCooldown[target] != 0) {
            return false;
        }
        int dy = spriteY[attacker] - spriteY[target];
        if (-16 <= dy && dy <= 16) {
            int dx;
            int dz;
            // A zero attack half-width means no active attack, so nothing is in range.
            if (actorPhase2[attacker] == 0) {
                return false;
            }
            dx = hitboxX[attacker] + spriteX[attacker] - spriteX[target];
            // With a half-width of 12 and rangeY 4, the target's x must be less than 16 from the
            // box center.
            dz = actorPhase2[attacker] + rangeY;
            if (-dz < dx && dx < dz) {
                dx = hitboxY[attacker] + (spriteDepth[attacker] >> 8) - (spriteDepth[target] >> 8);
                dz = activeSpriteIds[attacker] + rangeY;
                if (-dz < dx && dx < dz) {
                    return true;
                }
            }
        }
        return false;
    }
}
