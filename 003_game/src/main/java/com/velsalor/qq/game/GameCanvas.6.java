package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.GameListener;

/**
 * Per-actor data lives in parallel arrays of 94 slots. Slot 0 is the player, slots 1..32 are
 * scanned as allies and slots 33..64 as enemies. spriteZ holds height in 8.8 fixed point, so >> 8
 * gives pixels.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {
    boolean running = false;
    public SpriteSet renderer = new SpriteSet(6, soundFileNames);
    static tenchi2 engine;
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    static int frameCounter = 0;
    static int frameCounter2;
    static String[] labels = {
        "", ""
    };
    static Random random = new Random();
    static long lastTickTime;
    static int[] keyStates = new int[8];
    static int[] keyMasks = new int[7];
    static int[] keyCodes = new int[21];
    static int[] state = new int[144];
    static int borderOffset;
    static int[] spriteIds = new int[94];
    static int[] offsetY = new int[94];
    static int[] animFrame = new int[94];
    static int[] spriteHealth = new int[94];
    static int[] animPos = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static int[] spriteFrame = new int[94];
    static int[] defense = new int[94];
    static boolean[] facingLeft = new boolean[94];
    static int[] spriteVelX = new int[94];
    static int[] frameIndexes = new int[94];
    static int[] actorOrder = new int[94];
    static boolean bossMode;
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteZ = new int[94];
    static int[] spriteVelX2 = new int[94];
    static int[] spriteVelY = new int[94];
    static int[] charWidths = new int[94];
    static int[] attackPower = new int[94];
    static int[] lastSafeX = new int[94];
    static int[] spriteCountdown = new int[94];
    static int[] animState = new int[94];
    static int[] glyphWidths = new int[94];
    static int[] spriteEnergy = new int[94];
    static int[] glyphWidths2 = new int[94];
    static int[] glyphHeights2 = new int[94];
    static int[] ammo = new int[94];
    static int[] lastAnimFrame = new int[94];
    static boolean[] spriteActive2 = new boolean[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteState = new int[94];
    static int[] glyphOffsets = new int[94];
    static int[] glyphSizes = new int[94];
    static int[] comboCount = new int[94];
    static int[] dropItem = new int[94];
    static int[] glyphIds = new int[94];
    static int[] charYTable = new int[94];
    static int[] charSrcWidthTable = new int[94];
    static int[] charSrcHeightTable = new int[94];
    static int[] baseX = new int[94];
    static int[] baseY = new int[94];
    static int[] animSpeed = new int[94];
    static int[] bonusC = new int[94];
    static boolean canSpawn;
    static boolean gameOver2;
    static int[] playerStats = new int[17];
    static short[] pendingDraws = new short[192];
    static boolean aiEnabled;
    static boolean battleActive;
    static short[] collisionMap2;
    static short[] imageIds = new short[449];
    static short[] animTable = new short[12];
    static int currentLevel = -1;
    static short[][] mapLayer3;
    static short[][] attackDamage;
    static short[][][] levelData2 = new short[5][][];
    static boolean introShown;
    static short[] cellSpacing;
    static int[] cellScores;
    static short[] itemCosts;
    static short[] bossChance;
    static short[] boxCoords;
    static short[] counts;
    static short[] doorPositions;
    static byte[][][] eventScripts;
    static byte[] dirtyLayers;
    static byte[] dirtyTiles;
    private int bonusLevel2 = 1;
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
                animState[id] = 120;
                attackPower[id] = spriteX[0] > spriteX[id] ? 4 : -4;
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
                        spriteVelY[id] = 0xfffffff8;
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
        glyphWidths2[0] = 100 * bonusLevel2;
        glyphSizes[0] = playerStats[6];
        ammo[0] = 0;
        glyphWidths[0] = 0;
        spriteActive2[0] = true;
        spriteX[0] = 40;
        spriteY[0] = 200;
        spriteZ[0] = 0;
        spriteVelY[0] = 0;
        charWidths[0] = 0;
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
                            // Type 29 strikes only a player who is not already hit (glyphWidths[0]
                            // == 0) and is on the ground (offsetY[0] == 0).
                            if (glyphWidths[0] == 0 && offsetY[0] == 0 && -16 < ex && ex < 16 && -16 < ey && ey < 8) {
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

     
    public void copyPlayerState(int t) {
        spriteX[t] = spriteX[0];
        spriteY[t] = spriteY[0] + 1;
        // 256 in 8.8 fixed point is one pixel, so the copy sits one pixel above the player and
        // faces the other way.
        spriteZ[t] = spriteZ[0] - 256;
        facingLeft[t] = !facingLeft[0];
        spriteVelX[t] = spriteVelX[0];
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
            // attackPower and lastSafeX keep the last screen x and y. If neither changed, a moving
            // frame (424, 427 or 428) is swapped for the idle frame 423.
            if (spriteX[id] - state[14] == attackPower[id] && spriteY[id] == lastSafeX[id]) {
                if (animFrame[id] == 424 || animFrame[id] == 427 || animFrame[id] == 428) {
                    initSprite(id, 423);
                }
            } else {
                attackPower[id] = spriteX[id] - state[14];
                lastSafeX[id] = spriteY[id];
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
                    updateCursor(32);
                    spriteX[0] = spriteX[id];
                    spriteY[0] = spriteY[id];
                    spriteZ[0] = 0;
                    facingLeft[0] = !facingLeft[state[91]];
                    spriteState[id] = 0;
                    if (state[63] != 0) {
                        spawnPickup(state[64], spriteX[0], spriteY[0]);
                    }
                } else {
                    animState[id]++;
                    // The wait ends after 120 ticks, or sooner once state[98] goes above 33.
                    if (animState[id] <= 120 && state[98] <= 33) {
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
                            if (animFrame[state[91]] != 426 || spriteHealth[state[91]] < 0 || lastAnimFrame[0] != animFrame[0]) {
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
            int h = executeCommand(anchor, mapLayer3[state[44]], i);
            // Result 10 means a scene change that has already advanced state[44]. Every other path
            // advances it here.
            if (h == 10) {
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
        int lengths = 0;
        int k = 0;
        short op;
        switch (op = cmds[idx * 8]) {
        case 0x41:
            clearSummons();
            clearTransients();
            updateCursor(1);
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
            updateCursor(1);
            facingLeft[0] = true;
            spriteVelX[0] = 0;
            spriteZ[0] = 0;
            state[3] = 39;
            state[44]++;
            return 10;

        case 0x43:
            clearSummons();
            clearTransients();
            updateCursor(1);
            facingLeft[0] = true;
            spriteVelX[0] = 0;
            spriteZ[0] = 0;
            state[3] = 40;
            state[44]++;
            return 10;

        case 0x44:
            clearSummons();
            clearTransients();
            updateCursor(1);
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
                updateCursor(animFrame[0]);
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
            glyphOffsets[target] = cmds[idx * 8 + 1];
            glyphSizes[target] = cmds[idx * 8 + 2];
            break;
        }

        default: {
            // The low 5 bits of op give the kind. Bit 0x20 marks the spawn with flag 0x200.
            int kind = op & 0x1f;
            int sz = spawnObject(kind, 1, 32, 93 + (kind - 2) * 24, 0, 0, 1);
            glyphOffsets[sz] = cmds[idx * 8 + 1];
            dropItem[sz] = cmds[idx * 8 + 4];
            int lvl_idx = cmds[idx * 8 + 2] - 1;
            // An index past the end of the strength table uses the last entry.
            if (lvl_idx >= attackDamage[glyphOffsets[sz]].length) {
                lvl_idx = attackDamage[glyphOffsets[sz]].length - 1;
            }
            // Scaling example: base 100 with playerStats[5] at 1 gives 100 * 5 / 5 = 100. With
            // playerStats[5] at 6 it gives 200.
            glyphWidths2[sz] = attackDamage[glyphOffsets[sz]][lvl_idx] * (4 + playerStats[5]) / 5;
            glyphHeights2[sz] = glyphWidths2[sz];
            if (cmds[idx * 8 + 7] == 2) {
                initSprite(sz, 115 + (kind - 2) * 24);
                spriteState[sz] = 23;
            }
            if (cmds[idx * 8 + 7] == 3) {
                spriteX[sz] = 256;
                // Mode 3 enters off-screen at x 256, with y spread evenly over centre ± range from
                // the stage's boxCoords pair.
                spriteY[sz] = 42 + boxCoords[state[43] * 2] + randomInt(boxCoords[state[43] * 2 + 1] * 2) - boxCoords[state[43] * 2 + 1];
            } else {
                if (cmds[idx * 8 + 5] == 0) {
                    spriteX[sz] = doorPositions[idx * 2] + anchor + randomInt(20) - 10;
                    spriteY[sz] = doorPositions[idx * 2 + 1] + randomInt(30) - 15;
                } else {
                    spriteX[sz] = cmds[idx * 8 + 5] + state[14];
                    spriteY[sz] = cmds[idx * 8 + 6] + 42;
                }
            }
            // The spawn y is kept within 51..239.
            if (spriteY[sz] >= 240) {
                spriteY[sz] = 239;
            } else {
                if (spriteY[sz] <= 50) {
                    spriteY[sz] = 51;
                }
            }
            int ty = spriteY[sz];
            // The spawn steps 8 px toward the middle (y 141) until the spot is clear. If it
            // reaches a y limit, y is restored and the search moves left, but only while x is
            // beyond 240.
            int dir = spriteY[sz] > 141 ? -8 : 8;
            while (!moveIfClear(sz, 0, 0, collisionMap2)) {
                if (spriteY[sz] >= 240 || spriteY[sz] <= 50) {
                    break;
                }
                spriteY[sz] += dir;
            }
            if (spriteY[sz] >= 240 || spriteY[sz] <= 50) {
                spriteY[sz] = ty;
                int tx = spriteX[sz];
                while (!moveIfClear(sz, 0, 0, collisionMap2)) {
                    if (spriteX[sz] <= 240) {
                        break;
                    }
                    spriteX[sz] -= 8;
                }
                if (spriteX[sz] <= 240) {
                    spriteX[sz] = tx;
                    if (cmds[idx * 8 + 7] == 3) {
                        spriteY[sz] = 192;
                        if (!moveIfClear(sz, 0, 0, collisionMap2)) {
                            spriteState[sz] = 33;
                        }
                    }
                }
            }
            // Commands from index 3 on, and every kind 9 and above, start in state 6. Kinds 9 and
            // above are also recorded in state[76].
            if (idx > 2 || kind >= 9) {
                spriteState[sz] = 6;
                if (kind >= 9) {
                    state[76] = sz;
                }
                if (kind == 9) {
                    clearTransients();
                    if ((state[65] & 1) == 0) {
                        updateCursor(0);
                    } else {
                        updateCursor(32);
                    }
                    resetState(22, 38);
                    initSprite(sz, 283);
                    facingLeft[sz] = false;
                    // Kind 9 shifts the other occupied slots 1..32 16 px left to make room.
                    for (int i = 1; i < 0x21; i++) {
                        if (i != sz && spriteType[i] != 0) {
                            spriteX[i] -= 16;
                        }
                    }
                } else {
                    if (kind == 12) {
                        spriteX[0] = 40;
                        // Kind 12 lifts the player off-screen and moves the other actors one
                        // screen (240 px) right, then saves a checkpoint.
                        spriteY[0] = -32;
                        spriteX[sz] = 304;
                        spriteY[sz] = 200;
                        for (int i = 1; i < 0x21; i++) {
                            if (i != sz && spriteType[i] != 0) {
                                spriteX[i] += 240;
                            }
                        }
                        updateCursor(0);
                        storeCheckpoint();
                    } else {
                        if (kind == 13) {
                            spriteX[sz] = spriteX[0] + 240 + 24;
                            spriteY[sz] = 200;
                            // The spawn starts 200 px up in 8.8 fixed point and one screen plus 24
                            // px ahead of the player.
                            spriteZ[sz] = -200 * 256;
                        } else {
                            if (kind == 14) {
                                spriteX[sz] = 196;
                                spriteY[sz] = 200;
                            }
                        }
                    }
                }
            }
            if ((op & 0x20) != 0) {
                spriteFlags[sz] |= 0x200;
            }
            // The frame index is reduced modulo counts[kind], so it stays inside that kind's frame
            // range.
            frameIndexes[sz] = cmds[idx * 8 + 3] % counts[kind];
            int level = -1;
            int n = levelData2[(spriteIds[sz] >> 9)][(spriteIds[sz] & 511)][0] - 202 + 390;
            if (n >= 637 && n <= 652) {
                level = 0;
            } else {
                if (n >= 653 && n <= 663) {
                    level = 1;
                } else {
                    if (n >= 664 && n <= 674) {
                        level = 2;
                    } else {
                        if (n >= 675 && n <= 693) {
                            level = 3;
                        } else {
                            if (n >= 694 && n <= 705) {
                                level = 4;
                            } else {
                                if (n >= 706 && n <= 717) {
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
                if (frameIndexes[sz] == 0) {
                    for (int i = 0; i < eventScripts[level][0].length; i++) {
                        eventScripts[level][0][i] = 1;
                    }
                } else {
                    for (int i = 0; i < eventScripts[level][0].length; i++) {
                        eventScripts[level][frameIndexes[sz]][i] = 1;
                    }
                }
            } else if (n >= 527 && n <= 622) {
                if (n >= 527 && n <= 541) {
                    level = 0;
                } else {
                    if (n >= 542 && n <= 558) {
                        level = 1;
                    } else {
                        if (n >= 559 && n <= 571) {
                            level = 2;
                        } else {
                            if (n >= 572 && n <= 593) {
                                level = 3;
                            } else {
                                if (n >= 594 && n <= 612) {
                                    level = 4;
                                } else {
                                    if (n >= 613 && n <= 622) {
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

     
    public void drainPlayerEnergy(int p) {
        // Damage uses the same (4 + playerStats[5]) / 5 scale as spawn strength, and energy is
        // kept at 0 or above.
        glyphWidths2[0] -= p * (4 + playerStats[5]) / 5;
        if (glyphWidths2[0] < 0) {
            glyphWidths2[0] = 0;
        }
        if (state[63] != 0) {
            // state[105] accumulates damage while an item is held. Reaching cellSpacing for that
            // item, or holding item 49, clears its score and calls swingItem.
            state[105] += p;
            cellScores[state[63]] = state[105];
            if (state[64] == 49 || state[105] >= cellSpacing[state[63]]) {
                cellScores[state[63]] = 0;
                swingItem();
            }
        }
    }

     
    public boolean damageSprite(int id, int p) {
        applyDamage(id, p);
        selectTarget(id);
        // The 15-tick timer starts only if it is not already running, so repeated hits do not
        // extend it.
        if (ammo[id] == 0) {
            ammo[id] = 15;
        }
        if (glyphWidths2[id] <= 0) {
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
                if ((spriteFlags[i] & 1) != 0 && glyphWidths[i] == 0 && spriteState[i] != 1 && spriteState[i] != 10 && spriteState[i] != 31 && spriteState[i] != 12 && spriteState[i] != 11) {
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
                // comboCount must be at least 3 here, and states 11 and 12 are not excluded.
                if ((spriteFlags[i] & 1) != 0 && glyphWidths[i] == 0 && comboCount[i] >= 3 && spriteState[i] != 1 && spriteState[i] != 10 && spriteState[i] != 31) {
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
            int w = baseX[attacker] + spriteX[attacker] - (glyphIds[target] + spriteX[target]);
            int sx = animSpeed[attacker] + charSrcWidthTable[target];
            if (-sx < w && w < sx) {
                w = baseY[attacker] + (spriteZ[attacker] >> 8) - (charYTable[target] + (spriteZ[target] >> 8));
                sx = bonusC[attacker] + charSrcHeightTable[target];
                if (-sx < w && w < sx) {
                    return true;
                }
            }
        }
        return false;
    }

     
    public boolean canHitSprite(int attacker, int target, int reach) {
        if (glyphWidths[target] != 0) {
            return false;
        }
        // The attacker and target must be within 16 px on y (the same lane) before the hitbox is
        // compared, with reach added to both half sizes.
        int w = spriteY[attacker] - spriteY[target];
        if (-16 <= w && w <= 16) {
            if (animSpeed[attacker] != 0) {
                w = baseX[attacker] + spriteX[attacker] - spriteX[target];
                int sx = animSpeed[attacker] + reach;
                if (-sx < w && w < sx) {
                    w = baseY[attacker] + (spriteZ[attacker] >> 8) - (spriteZ[target] >> 8);
                    sx = bonusC[attacker] + reach;
                    if (-sx < w && w < sx) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

     
    /**
     * The zone is sheared: dy must be within ±w1, and dx - dy must lie in [-back, w]. Example: w
     * 48, dy 20, dx 50 gives 30, which is inside. With checkFacing the back side doubles to 2w,
     * and the test also requires facingLeft[0].
     */
    public boolean inRange(int dx, int dy, int w, int w1, boolean checkFacing) {
        if (!facingLeft[0] && checkFacing) {
            return false;
        }
        if (dy < -w1 || dy > w1) {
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

}
