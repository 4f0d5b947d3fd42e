package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All actor data lives in parallel static arrays of 94 slots indexed by actor. Slot 0 is the
 * player, whose position every enemy measures itself against.
 */
final class GameCanvas extends Canvas implements unnamed.GameListener, Runnable {
    boolean running = false;
    public SpriteSet renderer = new SpriteSet(6, soundFileNames);
    static tenchi2 engine;
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    static int frameCounter = 0;
    static int counter;
    static int cursorIndex2;
    static int frameCounter2;
    static String[] labels = {"", ""};
    static Random random = new Random();
    static long lastTickTime;
    static int[] keyStates = new int[8];
    static int[] keyMasks = new int[7];
    static int[] keyCodes = new int[21];
    /**
     * Shared scalar slots addressed by fixed index. Any of the 144 indices may be read or written
     * by any method.
     */
    static int[] state = new int[144];
    static int borderOffset;
    static boolean paused;
    static boolean paused2;
    static boolean gameOver3;
    static boolean[] achievementFlags = new boolean[20];
    static int[] spriteIds = new int[94];
    static int[] animFrame = new int[94];
    static int[] spriteHealth = new int[94];
    static int[] animPos = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static boolean[] facingLeft = new boolean[94];
    static int[] spriteVelX = new int[94];
    static int[] frameIndexes = new int[94];
    static int[] actorOrder = new int[94];
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteZ = new int[94];
    static int[] spriteLife = new int[94];
    static int[] spriteVelX2 = new int[94];
    static int[] spriteVelY = new int[94];
    static int[] spriteAccel = new int[94];
    static int[] charWidths = new int[94];
    static int[] attackPower = new int[94];
    static int[] lastSafeX = new int[94];
    static int[] spriteCountdown = new int[94];
    static int[] animState = new int[94];
    static int[] glyphWidths = new int[94];
    static int[] glyphXs = new int[94];
    static int[] charCodes = new int[94];
    static int[] spriteEnergy = new int[94];
    static int[] glyphWidths2 = new int[94];
    static int[] ammo = new int[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteState = new int[94];
    static int[] glyphOffsets = new int[94];
    static int[] glyphSizes = new int[94];
    static int[] frameRate = new int[94];
    static int[] damageBonus = new int[94];
    static int[] spriteDamage = new int[94];
    static int[] playerStats = new int[17];
    static boolean aiEnabled;
    static short[] collisionMap;
    static short[][] actionTable;
    static short[] killScores;
    static short[] bossChance;
    static short[] hitboxOffsets;

    private int bonusLevel2 = 1;

    /**
     * Runs one tick for enemy slot i and dispatches on spriteState. Several entry states
     * deliberately fall through into their follow-up state, so the setup runs once and the same
     * tick continues. state[39] is bumped after every call, so the next sprite picks a different
     * target offset.
     */
    public void updateSprite2(int i) {
        // Each enemy type owns a block of 24 animation frames starting at type 2. For example,
        // type 2 gives offset 0 and idle frame 93, while type 4 gives offset 48 and idle frame
        // 141.
        int charOffset = ((spriteType[i] - 2) * 24);
        int xDiff = spriteX[i] - spriteX[0];
        int yDiff = spriteY[i] - spriteY[0];

        // state[86] counts non-type-2 enemies facing left this round. It is raised here for ones
        // already facing left and at line 95 for newly turned ones, which limits how many can turn
        // at line 92.
        if ((spriteType[i] != 2) && facingLeft[i]) {
            state[86]++;
        }

        switch (spriteState[i]) {
            case 0:
                if (!((spriteX[i] < -32) ||
                      ((spriteX[i] >= 240) && (spriteState[i] != 33)))) {
                    if (spriteX[i] > spriteX[0]) {
                        facingLeft[i] = false;
                    } else if ((spriteType[i] == 2) || (state[86] < (aiEnabled ? 1 : 2))) {
                        facingLeft[i] = true;
                        if (spriteType[i] != 2) {
                            state[86]++;
                        }
                    }

                    if (glyphWidths[i] == 0) {
                        if (glyphXs[i] <= 0) {
                            if (spriteX[i] < 240) {
                                if (charCodes[i] <= 0) {
                                    // charCodes alternates between a moving phase (1) and a pause
                                    // phase (0). glyphXs is the tick count left in the current
                                    // phase.
                                    charCodes[i] = 1;
                                    glyphXs[i] = (randomInt(8) + 8);
                                    // pick one of six target offsets around the player
                                    int offsetIndex = (((state)[39]) % 6) * 2;
                                    // offsetIndex is always even, from 0 to 10, and hitboxOffsets
                                    // is read as (x, y) pairs. It therefore needs at least 12
                                    // entries.
                                    int targetX = hitboxOffsets[offsetIndex];
                                    // A right-facing sprite on the player's left mirrors a
                                    // negative target x, so it aims for the side it already faces.
                                    if ((spriteType[i] != 2) && !facingLeft[i] && (xDiff < 0) && (targetX < 0)) {
                                        targetX = -targetX;
                                    }

                                    // charWidths keeps the magnitude of the x speed and
                                    // spriteVelX2 its signed value. Their sum with attackPower
                                    // later picks the walk frame.
                                    if ((targetX - xDiff) > 0) {
                                        charWidths[i] = randomInt(3);
                                        spriteVelX2[i] = charWidths[i];
                                    } else if ((targetX - xDiff) < 0) {
                                        charWidths[i] = randomInt(3);
                                        spriteVelX2[i] = -charWidths[i];
                                    } else {
                                        spriteVelX2[i] = randomInt(5) - 2;
                                        if (spriteVelX2[i] < 0) {
                                            charWidths[i] = -spriteVelX2[i];
                                        } else {
                                            charWidths[i] = spriteVelX2[i];
                                        }
                                    }

                                    // Reverses the x speed near the edges of the 240-wide area,
                                    // keeping the sprite between 16 and 224.
                                    if (((spriteVelX2[i] > 0) && (spriteX[i] > 224)) ||
                                        ((spriteVelX2[i] < 0) && (spriteX[i] < 16))) {
                                        spriteVelX2[i] = -spriteVelX2[i];
                                    }

                                    if ((spriteType[i] == 2) && (xDiff > 0) && (hitboxOffsets[offsetIndex] < 0) && (spriteVelX2[i] < 0)) {
                                        spriteVelX2[i] += -2;
                                        // Doubling glyphXs doubles how long this faster run lasts.
                                        glyphXs[i] = glyphXs[i] << 1;
                                    } else if ((spriteType[i] != 2) && (xDiff < 0) && !facingLeft[i]) {
                                        spriteVelX2[i] = 2 + randomInt(2);
                                        glyphXs[i] = glyphXs[i] << 1;
                                    }

                                    if ((hitboxOffsets[offsetIndex + 1] - yDiff) > 0) {
                                        attackPower[i] = randomInt(3);
                                        spriteVelY[i] = attackPower[i];
                                    } else if ((hitboxOffsets[offsetIndex + 1] - yDiff) < 0) {
                                        attackPower[i] = randomInt(3);
                                        spriteVelY[i] = -attackPower[i];
                                    } else {
                                        // Unlike x, which uses an offset of 2, this range is
                                        // offset by 1, so the aligned vertical drift leans
                                        // downward.
                                        spriteVelY[i] = randomInt(5) - 1;
                                        if (spriteVelY[i] < 0) {
                                            attackPower[i] = -spriteVelY[i];
                                        } else {
                                            attackPower[i] = spriteVelY[i];
                                        }
                                    }
                                } else {
                                    // The pause is shorter when within 64 vertically. state[43]
                                    // shortens it, twice as much when far away. A result of 0 or
                                    // less ends the pause on the next decision.
                                    if ((yDiff > -64) && (yDiff < 64)) {
                                        glyphXs[i] = randomInt(16) + 8 - (state)[43];
                                    } else {
                                        glyphXs[i] = randomInt(32) + 16 - ((state)[43] * 2);
                                    }
                                    charCodes[i] = 0;
                                    spriteVelX2[i] = spriteVelY[i] = 0;
                                }
                            } else {
                                // Beyond x 240 the sprite walks left at 4 per tick until it is
                                // back in the area.
                                spriteVelX2[i] = -4;
                                spriteVelY[i] = 0;
                            }

                            // The sprite attacks only when it faces the player: 80% of the time
                            // for non-type-2 enemies and 10% for type 2. The move is a random
                            // entry from its actionTable row.
                            if ((randomInt(100) < (spriteType[i] != 2 ? 80 : 10)) &&
                                (((spriteX[0] < spriteX[i]) && !facingLeft[i]) ||
                                ((spriteX[0] >= spriteX[i]) && facingLeft[i]))) {
                                spriteState[i] = actionTable[spriteType[i] - 2][randomInt((actionTable[(spriteType[i] - 2)]).length)];
                            } else if (randomInt(100) > bossChance[spriteType[i] - 2]) {
                                spriteState[i] = 35;
                                spriteCountdown[i] = 120;
                                charWidths[i] = (spriteX[0] > spriteX[i]) ? 4 : -4;
                            } else {
                                // While state[40] is 2, state[42] counts down over decisions. The
                                // sprite that finds it at 0 switches to follow mode (glyphWidths
                                // 1) and clears state[40], so only one sprite is picked.
                                if ((state)[40] == 2) {
                                    if ((state)[42] == 0) {
                                        (state)[40] = 0;
                                        glyphWidths[i] = 1;
                                    } else {
                                        (state)[42]--;
                                    }
                                }
                            }
                        }
                        if (glyphXs[i] > 0) {
                            glyphXs[i]--;
                        }
                    } else {
                        // In follow mode the idle frame is swapped for the slow walk frame.
                        if (animFrame[i] == (93 + charOffset)) {
                            initSprite(i, (94 + charOffset));
                        }

                        // keep a horizontal distance of 84 from the player
                        if (xDiff >= 0) {
                            // The sprite closes in at speed 2 but backs off at only 1, so it
                            // settles at distance 84 from the near side.
                            if (84 > xDiff) {
                                spriteVelX2[i] = 2;
                            } else if (84 < xDiff) {
                                spriteVelX2[i] = -1;
                            } else {
                                spriteVelX2[i] = 0;
                            }
                        } else {
                            if (-84 < xDiff) {
                                spriteVelX2[i] = -2;
                            } else if (-84 > xDiff) {
                                spriteVelX2[i] = 1;
                            } else {
                                spriteVelX2[i] = 0;
                            }
                        }

                        // There is a vertical dead zone of ±4 pixels, so the sprite does not
                        // jitter when it is nearly level.
                        if (yDiff > 4) {
                            spriteVelY[i] = -2;
                        } else if (yDiff < -4) {
                            spriteVelY[i] = 2;
                        } else {
                            spriteVelY[i] = 0;
                        }
                    }

                    // collision avoidance
                    for (int k = 0; k < 33; k++) {
                        // Only the first 33 slots are checked. The player always counts, and other
                        // slots only count when bit 0 of spriteFlags is set. The first overlap
                        // found wins.
                        if ((k != i) && (spriteType[k] != 0) && ((k == 0) || ((spriteFlags[k] & 1) != 0))) {
                            int dxE = spriteX[k] - spriteX[i];
                            int dyE = spriteY[k] - spriteY[i];
                            if (((-16 < dxE) && (dxE < 16)) && ((-8 < dyE) && (dyE < 8))) {
                                // When dxE is exactly 0 the sprite is pushed right, and when dyE
                                // is 0 it is pushed down.
                                if (dxE <= 0) {
                                    spriteVelX2[i] = 2;
                                } else if (dxE > 0) {
                                    spriteVelX2[i] = -2;
                                }

                                if (dyE <= 0) {
                                    spriteVelY[i] = 2;
                                } else if (dyE > 0) {
                                    spriteVelY[i] = -2;
                                }
                                break;
                            }
                        }
                    }

                    if ((spriteVelX2[i] == 0) && (spriteVelY[i] == 0)) {
                        if (animFrame[i] != (93 + charOffset)) { // idle
                            initSprite(i, (93 + charOffset));
                        }
                    } else if ((animFrame[i] != (94 + charOffset)) && (animFrame[i] != (95 + charOffset))) { // walk
                        // A combined speed of 0 to 2 uses the slow walk frame (94). A speed of 3
                        // or more uses the fast one (95).
                        if ((attackPower[i] + charWidths[i]) < 3) {
                            initSprite(i, (94 + charOffset));
                        } else {
                            initSprite(i, (95 + charOffset));
                        }
                    }

                    playWalkAnim(i, charOffset);

                    if (!moveIfClear(i, spriteVelX2[i], spriteVelY[i], collisionMap)) { // move
                        spriteVelY[i] = -spriteVelY[i]; // bounce
                        // The arithmetic shift rounds toward minus infinity: 2 >> 2 is 0, but -1
                        // >> 2 and -2 >> 2 are both -1. A blocked leftward move therefore keeps
                        // creeping left.
                        spriteVelX2[i] = (spriteVelX2[i] >> 2); // slow
                    }
                } else { // sprite is off-screen
                    initSprite(i, (94 + charOffset));
                    if (!moveIfClear(i, 0, 0, collisionMap)) { // check collision
                        // x below -32 moves another 128 left (-40 becomes -168), and anything else
                        // moves 64 right (250 becomes 314). Either way the sprite is pushed
                        // further off-screen before being parked in state 33.
                        spriteX[i] -= spriteX[i] < -32 ? 128 : -64; // move
                        spriteY[i] = 192;
                        spriteState[i] = 33;
                        break;
                    }
                    spriteState[i] = 28;
                    break;
                }

                // Recomputed because the move above changed the position.
                int rx = spriteX[i] - spriteX[0]; // re-evaluate
                int ry = spriteY[i] - spriteY[0];

                // The sign is flipped for facingLeft so the one-sided rx checks below measure the
                // same side for both orientations.
                if (facingLeft[i]) {
                    rx = -rx;
                }

                if ((randomInt(100) < (spriteType[i] != 2 ? 80 : 10)) &&
                    (((spriteX[0] < spriteX[i]) && !facingLeft[i]) ||
                    ((spriteX[0] >= spriteX[i]) && facingLeft[i]))) {
                    // The attack is only chosen inside a box 60 wide and 6 high around the player.
                    if (((-60 < rx) && (rx < 60)) && ((-6 < ry) && (ry < 6))) {
                        spriteState[i] = actionTable[spriteType[i] - 2][randomInt((actionTable[spriteType[i] - 2]).length)];
                    }
                }
                // Long-range moves are swapped for the close attack (state 4) when the player is
                // already nearer than their range. State 20 of type 7 is swapped when the player
                // is out of its reach.
                if ((spriteType[i] == 6) && (spriteState[i] == 15) && (rx < 70)) {
                    spriteState[i] = 4;
                } else if (((spriteType[i] == 5) && (spriteState[i] == 75) && (rx < 40)) ||
                    ((spriteState[i] == 25) && (rx < 70)) ||
                    ((spriteState[i] == 50) && (rx < 100))) {
                    spriteState[i] = 4;
                } else if ((spriteType[i] == 7) && (spriteState[i] == 20) && ((rx > 48) || (ry > 12) || (ry < -12))) {
                    spriteState[i] = 4;
                }
                break;

            case 1:
                if (spriteZ[i] < 0) {
                    if ((spriteCountdown[i] > 0) && (spriteCountdown[i] < 15)) {
                        // A negative spriteZ means in the air. Each tick removes z / (15 -
                        // countdown). For example, z -1000 with countdown 10 becomes -800, and
                        // countdown 14 brings it to 0 at once.
                        spriteZ[i] -= spriteZ[i] / (15 - spriteCountdown[i]);
                    }
                } else {
                    spriteZ[i] = 0;
                }
                tickFallAnim(i);
                launchSpecial(i);
                break;

            case 4:
            case 86:
                // One of two attack frames is chosen at random. ammo remembers which one, so state
                // 2 can tell when that animation has ended.
                initSprite(i, (96 + randomInt(2) + charOffset));
                spriteState[i] = 2;
                ammo[i] = animFrame[i];
            case 2:
                // The attack lasts only while the started frame is still playing and spriteHealth
                // is not negative. After that, state 3 waits 3 ticks.
                if (!(animFrame[i] == ammo[i] && spriteHealth[i] >= 0)) {
                    spriteState[i] = 3;
                    spriteCountdown[i] = 3;
                    break;
                }

                (state)[50] = yDiff;
                (state)[52] = 8;
                (state)[53] = spriteDamage[i];

                tryPunch(i);
                break;

            case 3:
                spriteCountdown[i]--;
                // Exits only when the count reaches exactly 0, so it must start positive.
                if (spriteCountdown[i] == 0) {
                    spriteState[i] = 0;
                }
                break;
            case 5:
                launchSpecial(i);
                if (spriteZ[i] < 0) {
                    if ((spriteCountdown[i] > 0) && (spriteCountdown[i] < 15)) {
                        spriteZ[i] -= spriteZ[i] / (15 - spriteCountdown[i]);
                    }
                } else {
                    spriteZ[i] = 0;
                }
                tickBossDeath(i);
                // A type of 0 after tickBossDeath means the slot was freed. If aiEnabled, a slot
                // state[76] held in state 6 is then released.
                if (spriteType[i] == 0) {
                    addScore(killScores[glyphOffsets[i]], true);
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
                if (!((spriteX[i] < 272) || (-state[14] >= state[16]) || (aiEnabled && (spriteState[(state)[76]] != 6)))) {
                    break;
                }
                spriteState[i] = 0;
                glyphWidths[i] = 0;
                break;
            case 10:
                if (state[25] != 10) {
                    // -97 is ~0x60, so this clears flag bits 0x20 and 0x40 and keeps the rest.
                    spriteFlags[i] &= -97;
                    if (!moveIfClear(i, 0, 0, collisionMap)) {
                        spriteX[i] = lastSafeX[i];
                    }

                    if (spriteEnergy[i] > 0) {
                        if (state[25] == 20) {
                            setMonsterHurt(i, 93 + charOffset);
                        } else {
                            resetMonsterState(i, 93 + charOffset);
                        }
                    } else {
                        killMonster(i);
                    }
                }
                break;

            case 11:
                if (spriteHealth[0] == 0) {
                    addScore(100, true);
                    respawnSprite(i, 0, 16);
                }
                break;

            case 12:
                launchSpecial(i);
                updateCompanion(i);
                break;

            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 27:
                advanceSpriteState(i, charOffset);
            case 14:
            case 16:
            case 22:
                updateFalling(i, charOffset, xDiff, yDiff);
                break;

            case 17:
                if (spriteType[i] == 2) {
                    // Holds while state[25] is 12 and spriteHealth is not negative. Otherwise the
                    // sprite resets to idle, and if its health went negative, state[25] is cleared
                    // too.
                    if (!((state)[25] != 12 || (spriteHealth[i] < 0))) {
                        if (spriteIds[i] == 521) {
                            if (spriteHealth[i] == 0) {
                                playEffect(16);
                                drainPlayerEnergy(7);
                                if (spriteEnergy[0] <= 0) {
                                    playerBounceBack(spriteX[0] > spriteX[i] ? 4 : -4);
                                }
                                spawnSparkAt(spriteX[0] + (randomInt(8) - 4), (spriteY[0] - 40) + (randomInt(8) - 4));
                            }
                        }
                    } else {
                        spriteState[i] = 0;
                        animState[i] = 3;
                        initSprite(i, (93 + charOffset));
                        spriteFlags[i] &= -97;
                        spriteZ[i] = 0;
                        if (spriteHealth[i] < 0) {
                            (state)[25] = 0;
                            updateCursor(2);
                        }
                    }
                    break;
                }
                if (spriteType[i] == 6) {
                    if (spriteHealth[i] >= 0 && ((state)[25] == 12)) {
                        if ((animPos[i] == 2) && (spriteHealth[i] == 0)) {
                            moveSprite(i, 0, spriteX[i] - spriteX[0], 0);
                            spriteZ[0] = -18432;
                            updateCursor(14);
                            break;
                        }
                        if ((animPos[i] == 4) && (spriteHealth[i] == 0)) {
                            moveSprite(i, 0, -86, 0);
                            damageBonus[i] = 20;
                            playerAttack(20, i);
                            break;
                        }
                    } else {
                        spriteFlags[i] &= -97;
                        spriteState[i] = 0;
                        initSprite(i, (93 + charOffset));
                    }
                }
                break;

            case 18:
                if (spriteHealth[i] < 0) {
                    spriteState[i] = 0;
                    initSprite(i, (93 + charOffset));
                }
                break;

            case 23:
                if (!((((-48 < xDiff) && (xDiff < 48)) && ((-32 < yDiff) && (yDiff < 32))) ||
                    (spriteX[i] < 0) || (-state[14] >= state[16]))) {
                    break;
                }
                spriteState[i] = 0;
                break;
            case 24:
                initSprite(i, (103 + charOffset));
                spriteState[i] = 2;
                ammo[i] = animFrame[i];
                damageBonus[i] = 3;
                break;
            case 25:
                startHurt(i, 101 + charOffset);
            case 26:
                updateStunned(i, charOffset, xDiff, yDiff);
                break;

            case 28:
            case 33:
                updateEnemy(i);
                break;

            case 29:
                launchSpecial(i);
                moveIfClear(i, spriteVelX2[i], 0, collisionMap);
                // Because of the pre-decrement, a countdown of n ends after n ticks. -8193 is
                // ~0x2000 and clears that one flag bit.
                if (--spriteCountdown[i] == 0) { // finished
                    initSprite(i, 93 + charOffset);
                    spriteState[i] = 0;
                    spriteVelX2[i] = spriteVelY[i] = 0;
                    spriteFlags[i] &= -8193;
                }
                break;

            case 30:
                moveIfClear(i, spriteVelX2[i], 0, collisionMap);
                spriteZ[i] += spriteAccel[i];
                // Gravity adds 512 to the fall speed each tick. Ground is z 0, with negative
                // values above it.
                spriteAccel[i] += 512;
                if (spriteZ[i] > 0) { // landed
                    spriteVelX2[i] = spriteVelY[i] = 0;
                    spriteZ[i] = 0;
                    spriteVelX[i] = 0;
                    spriteState[i] = 3;
                    spriteCountdown[i] = 2;
                    damageSprite(i, glyphSizes[i]);
                    monsterTakeHit(i, true, 3);
                    playEffect(24);
                }
                break;

            case 31:
                if (!((state)[25] == 35 || (state)[25] == 38)) {
                    spriteState[i] = 34;
                    spriteCountdown[i] = 6;
                    spriteFlags[i] &= -97;
                    break;
                }
                break;

            case 32:
                tickSpawner(i, charOffset);
                break;

            case 34:
                spriteCountdown[i]--;
                // Exits when the count goes below 0, so a countdown of 6 lasts 7 ticks.
                if (spriteCountdown[i] < 0) {
                    spriteState[i] = 0;
                    initSprite(i, 93 + charOffset);
                }
                break;

            case 35:
                updateWalker(i, xDiff, yDiff);
                playWalkAnim(i, charOffset);
                if (!moveIfClear(i, 0, spriteVelY[i], collisionMap)) { // move vertically
                    // If the vertical move is blocked, the sprite tries a horizontal step of 1.5
                    // times charWidths (±4 becomes ±6). If that is blocked too, it gives up and
                    // returns to state 0.
                    if (!moveIfClear(i, charWidths[i] * 3 / 2, 0, collisionMap)) {
                        spriteState[i] = 0;
                    }
                } else {
                    moveIfClear(i, spriteVelX2[i], 0, collisionMap); // move horizontally
                }
                break;

            case 36:
                startHurt(i, 100 + charOffset);
                break;

            case 37:
                tickDeathAnim(i, charOffset);
                break;

            case 38:
                spriteX[i] += spriteVelX2[i];
                // The sprite slides until x is below -96, then parks in state 33 like other
                // off-screen sprites.
                if (spriteX[i] < -96) {
                    spriteY[i] = 192;
                    spriteState[i] = 33;
                }
                break;

            case 50:
                startWalk(i, charOffset);
            case 51:
                moveSpriteHit(i, charOffset, xDiff, yDiff);
                break;

            case 73:
                initSprite(i, 164);
                spriteState[i]++;
            case 74:
                if (spriteHealth[i] < 0) {
                    spriteState[i] = 0;
                    initSprite(i, 93 + charOffset);
                    break;
                }
                if ((spriteIds[i] == 540) && (spriteHealth[i] == 0)) {
                    int id = spawnObject(65, 1, 32, 415, spriteX[i] + (facingLeft[i] ? 69 : -69), spriteY[i], 0);
                    spriteZ[id] = -12032;
                    spriteVelX2[id] = facingLeft[i] ? 6 : -6;
                    spriteAccel[id] = 0;
                    spriteLife[id] = 64;
                    frameRate[id] = 20;
                    facingLeft[id] = facingLeft[i];
                }
                break;

            case 75:
                initSprite(i, 188);
                spriteState[i]++;
            case 76:
                if (spriteHealth[i] < 0) {
                    spriteState[i] = 0;
                    initSprite(i, 93 + charOffset);
                    break;
                }
                if ((spriteIds[i] == 549) && (spriteHealth[i] == 0)) {
                    int id = spawnObject(66, 1, 32, 421, spriteX[i] + (facingLeft[i] ? 61 : -61), spriteY[i], 0);
                    spriteZ[id] = -12032;
                    // The throw speed scales with the distance: xDiff -200 >> 5 gives -7. It is
                    // then clamped to at least 4 in the facing direction.
                    spriteVelX2[id] = xDiff >> 5;
                    if (facingLeft[i] && (spriteVelX2[id] < 4)) {
                        spriteVelX2[id] = 4;
                    } else if (!facingLeft[i] && (spriteVelX2[id] > -4)) {
                        spriteVelX2[id] = -4;
                    }
                    spriteAccel[id] = -1024;
                    spriteLife[id] = 192;
                    facingLeft[id] = facingLeft[i];
                }
                break;

            case 77:
                initSprite(i, 187);
                spriteState[i]++;
            case 78:
                if ((spriteIds[i] == 554) && (spriteHealth[i] == 0)) {
                    int id = spawnObject(64, 1, 32, 405, spriteX[i] + (facingLeft[i] ? 61 : -61), spriteY[i], 0);
                    spriteZ[id] = -12032;
                    spriteVelX2[id] = -(xDiff >> 6);
                    if (facingLeft[i] && (spriteVelX2[id] < 4)) {
                        spriteVelX2[id] = 4;
                    } else if (!facingLeft[i] && (spriteVelX2[id] > -4)) {
                        spriteVelX2[id] = -4;
                    }
                    spriteAccel[id] = -1024;
                    break;
                }
                if (spriteHealth[i] < 0) {
                    spriteState[i] = 0;
                    initSprite(i, 93 + charOffset);
                    break;
                }
                break;

            case 79:
                spriteZ[i] = -3072;
                spriteVelX2[i] = facingLeft[i] ? 8 : -8;
                spriteState[i] = 80;
                spriteCountdown[i] = 10;
                initSprite(i, 230);

            case 80:
                moveIfClear(i, spriteVelX2[i], 0, collisionMap); // move horizontally
                // Cycles 0 to 3 each tick.
                spriteVelX[i] = (spriteVelX[i] + 1) & 3;
                spriteCountdown[i]--;

                if (spriteCountdown[i] <= 0) { // landed
                    spriteZ[i] = 0;
                    spriteVelX2[i] = 0;
                    spriteVelX[i] = 0;
                    // The dash ends after 10 ticks. Half the time it goes straight into an attack
                    // (state 86).
                    if (randomInt(100) < 50) {
                        spriteState[i] = 0;
                        initSprite(i, 93 + charOffset);
                    } else {
                        spriteState[i] = 86;
                    }
                }
                break;

            case 81:
                initSprite(i, 260);
                spriteState[i]++;
            case 82:
                if (spriteHealth[i] < 0) {
                    spriteState[i] = 0;
                    initSprite(i, 93 + charOffset);
                    break;
                }
                // Fires once on animation step 2 and once on step 4.
                if (((animPos[i] == 2) && (spriteHealth[i] == 0)) ||
                    ((animPos[i] == 4) && (spriteHealth[i] == 0))) {
                    int id = spawnObject(67, 1, 32, 422, spriteX[i] + (facingLeft[i] ? 20 : -20), spriteY[i], 0);
                    spriteVelX2[id] = facingLeft[i] ? 6 : -6;
                    spriteZ[id] = -8192;
                    facingLeft[id] = facingLeft[i];
                    frameRate[id] = 19;
                }
                break;

            case 83:
                initSprite(i, 259);
                spriteVelX2[i] = 0;
                spriteState[i] = 16;
        }

        (state)[39]++;
    }

    public void selectTarget(int w) {
        // state[30] is tested as exactly 0. In that case, while state[84] is at least 28, a new
        // type below 9 cannot displace the current target, and neither can anything when the
        // current target is type 9 or above.
        if (((state)[30] >= 0) && ((state)[30] <= 0) &&
            ((state)[84] >= 28 && (spriteType[w] < 9 || spriteType[state[34]] >= 9))) {
            return;
        }
        state[34] = w;
        state[30] = spriteEnergy[w];
        state[31] = glyphWidths2[w];
        state[84] = 30;
        state[32] = spriteType[w] - 2;
        state[33] = glyphOffsets[w];
    }

    public void addEnergy(int g, int f) {
        // Energy is capped at 100 * bonusLevel2. Once it is exactly full, further pickups turn
        // into score f instead.
        if (spriteEnergy[0] == (bonusLevel2 * 100)) {
            addScore(f, true);
        } else {
            spriteEnergy[0] += (g * 100) / 100;
            if (spriteEnergy[0] > (100 * bonusLevel2)) {
                spriteEnergy[0] = 100 * bonusLevel2;
            }
        }
    }

    public void addScore(int score, boolean larger) {
        if (larger) {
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
}
