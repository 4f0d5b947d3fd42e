package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements unnamed.GameListener, Runnable {

    boolean running = false;
    public SpriteSet renderer = new SpriteSet(6, soundFileNames);
    static tenchi2 engine;
    static Graphics graphics = null;
    static Font smallFont;
    static Font largeFont;
    static int frameCounter = 0;
    static int counter;
    static int frameCounter2;
    static String[] labels = {"", ""};
    static Random random = new Random();
    static long lastTickTime;
    static int[] keyStates = new int[8];
    static int[] keyMasks = new int[7];
    static int[] keyCodes = new int[21];
    /**
     * Shared block of 144 entries; several calls here take their inputs through fixed entries
     * instead of parameters.
     */
    static int[] state = new int[144];
    static int borderOffset;
    static boolean paused;
    static boolean paused2;
    static boolean gameOver3;
    static boolean[] achievementFlags = new boolean[20];
    /**
     * Per-slot sprite data: every array has 94 entries indexed by slot, and slot 0 is the one all
     * others measure against.
     */
    static int[] spriteIds = new int[94];
    static int[] offsetY = new int[94];
    static int[] animFrame = new int[94];
    static int[] spriteHealth = new int[94];
    static int[] animPos = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static int[] spriteFrame = new int[94];
    static boolean[] facingLeft = new boolean[94];
    static int[] spriteVelX = new int[94];
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteZ = new int[94];
    static int[] spriteAttr = new int[94];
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
    static int[] glyphXs = new int[94];
    static int[] charCodes = new int[94];
    static int[] spriteEnergy = new int[94];
    static int[] ammo = new int[94];
    static int[] charWidths2 = new int[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteState = new int[94];
    static int[] glyphSizes = new int[94];
    static int[] frameRate = new int[94];
    static int[] extraA = new int[94];
    static int[] damageBonus = new int[94];
    static int[] spriteDamage = new int[94];
    static boolean canSpawn;
    static boolean aiEnabled;
    static short[] collisionMap2;
    static short[][] actionTable;
    static int focusState = -2;
    static int hitCount = 0;
    static short[] hitboxOffsets;
    static short[] frameDelays;

    /**
     * Runs one AI tick for a non-player slot. Distances are taken against slot 0. state[39] is
     * advanced once per call, so the wander pair chosen below rotates with every sprite updated.
     */
    public void updateSprite(int sprite) {
        // Each type from 2 up owns a bank of 24 animation ids, and actionTable is indexed the same
        // way. For type 10, gfx is 192, so 93 + gfx is 285. A type below 2 would give a negative
        // actionTable index.
        int gfx = (spriteType[sprite] - 2) * 24;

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
                initSprite(sprite, 94 + gfx);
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
                if(animFrame[sprite] == 93 + gfx)
                {
                    initSprite(sprite, 94 + gfx);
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
                        initSprite(sprite, 94 + gfx);
                    } else
                    if(charWidths[sprite] + attackPower[sprite] < 3)
                    {
                        initSprite(sprite, 94 + gfx);
                    } else
                    {
                        initSprite(sprite, 95 + gfx);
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
            playWalkAnim(sprite, gfx);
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
            initSprite(sprite, 96 + randomInt(2) + gfx);
            spriteState[sprite] = 2;
            // 0xfffffeff clears only flag 0x100, which the type 13 branch of case 2 tests.
            spriteFlags[sprite] &= 0xfffffeff;
            // ammo keeps the frame chosen just above, and case 2 is reached by falling through.
            // The hit is tried only while the animation sits on that frame.
            ammo[sprite] = animFrame[sprite];
            
        case 2: // '\002'
            if(animFrame[sprite] == ammo[sprite] && spriteHealth[sprite] >= 0)
            {
                // tryPunch takes its inputs from state[50], state[52] and state[53], so they must
                // be written right before each call. state[52] is 8, or 12 for types 11 and 12.
                state[50] = deltaY; state[52] = 8;
                if(spriteType[sprite] == 11 || spriteType[sprite] == 12)
                {
                    state[52] = 12;
                }
                state[53] = spriteDamage[sprite]; tryPunch(sprite);
            } else
            if(spriteType[sprite] == 13 && animFrame[sprite] == 96 + gfx && (spriteFlags[sprite] & 0x100) != 0)
            {
                playerAttack(32, sprite);
                returnToMenu(14);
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
            initSprite(sprite, 98 + gfx);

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
                initSprite(sprite, 93 + gfx);
            } else
            {
                state[50] = deltaY; state[52] = 8;
                state[53] = spriteDamage[sprite]; tryPunch(sprite);
            }
            break;
            
        // State 3 must be entered with a positive countdown, because the equality test does not
        // fire for a value already at or below 0.
        case 3: // '\003'
            spriteVelX[sprite] = 0;
            if(--spriteCountdown[sprite] == 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + gfx);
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
                initSprite(sprite, 93 + gfx);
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
                initSprite(sprite, 93 + gfx);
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
                initSprite(sprite, 93 + gfx);
            } else
            if(spriteAccel[sprite] > -256 && spriteAccel[sprite] <= 256 && randomInt(3) == 0)
            {
                knockbackSprite(sprite);
                damageBonus[sprite] = 20;
            }
            break;

        case 52: // '4'
            initSprite(sprite, 103 + gfx);
            // spawnObject returns the new slot, whose height is -2560 for type 13 and 0 otherwise.
            int spawned = spawnObject(256, 65, 24, 413, spriteX[sprite], spriteY[sprite]+1, 0);
            spriteZ[spawned] = (spriteType[sprite] != 13 ? 0 : -10) * 256;
            facingLeft[spawned] = facingLeft[sprite];
            // Moves to state 53 and falls through, so the first tryDash runs on the spawn tick.
            spriteState[sprite]++;
            animState[sprite] = 16;
            
        case 53: // '5'
            if(spriteHealth[sprite] < 0)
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
                initSprite(sprite, 93 + gfx);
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
            // taking the damage stored in glyphSizes.
            spriteZ[sprite] += spriteAccel[sprite];
            spriteAccel[sprite] += 512;
            if(spriteZ[sprite] > 0)
            {
                spriteVelX2[sprite] = spriteVelY[sprite] = spriteZ[sprite] = spriteVelX[sprite] = 0;
                spriteState[sprite] = 3;
                spriteCountdown[sprite] = 2;
                damageSprite(sprite, glyphSizes[sprite]);
                spawnHitEffect(sprite, true, 3);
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
                    returnToMenu(21);
                } else
                {
                    returnToMenu(29);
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
                reloadStage();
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
                    initSprite(sprite, 93 + gfx);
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
                    setMonsterHurt(sprite, 93 + gfx);
                } else
                {
                    resetMonsterState(sprite, 93 + gfx);
                }
            } else
            {
                killMonster(sprite);
            }
            break;

        case 17: // '\021'
            if(spriteHealth[sprite] < 0)
            {
                spriteFlags[sprite] &= 0xffffff9f;
                // For type 13, a randomInt(100) of 50 or more moves slot 0 onto this sprite, 96
                // units up (-24576 / 256).
                if(spriteType[sprite] == 13 && randomInt(100) >= 50)
                {
                    spriteState[sprite] = 70;
                    initSprite(sprite, 380);
                    returnToMenu(14);
                    spriteX[0] = spriteX[sprite];
                    spriteZ[0] = -24576;
                } else
                {
                    animState[0] = 0;
                    spriteState[sprite] = 18;
                    initSprite(sprite, 104 + gfx);
                    damageBonus[sprite] = 20;
                    playerAttack(14, sprite);
                }
            }
            break;

        case 18: // '\022'
            if(spriteHealth[sprite] < 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + gfx);
            }
            break;

        case 13: // '\r'
        case 15: // '\017'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
            // No break here, so after advanceSpriteState the same tick continues into
            // updateFalling.
            advanceSpriteState(sprite, gfx);

        case 14: // '\016'
        case 16: // '\020'
        case 22: // '\026'
            updateFalling(sprite, gfx, deltaX, deltaY);
            break;

        case 37: // '%'
            tickDeathAnim(sprite, gfx);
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
            startHurt(sprite, 101 + gfx);
            playEffect(29);

        case 26: // '\032'
            updateStunned(sprite, gfx, deltaX, deltaY);
            break;

        case 11: // '\013'
            // Waits until slot 0's spriteHealth is exactly 0, then scores 100 and respawns this
            // slot.
            if(spriteHealth[0] == 0)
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
            tickSpawner(sprite, gfx);
            break;

        case 35: // '#'
            updateWalker(sprite, deltaX, deltaY);
            playWalkAnim(sprite, gfx);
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
            startWalk(sprite, gfx);

        case 51: // '3'
            moveSpriteHit(sprite, gfx, deltaX, deltaY);
            break;

        case 68: // 'D'
            // State 68 is dropped left of x 180; otherwise it sets frame 284 and falls into state
            // 69.
            if(spriteX[sprite] < 180)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + gfx);
                break;
            }
            
            initSprite(sprite, 284);
            spriteState[sprite] = 69;

        case 69: // 'E'
            if(spriteHealth[sprite] < 0)
            {
                spriteZ[sprite] = -4096;
                knockbackSprite(sprite);
                damageBonus[sprite] = 0;
            }
            break;

        case 70: // 'F'
            if(spriteHealth[sprite] < 0)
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
            if(spriteHealth[sprite] < 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + gfx);
            } else
            if(animPos[sprite] == 2 && spriteHealth[sprite] == 0)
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
            if(spriteHealth[sprite] < 0)
            {
                spriteState[sprite] = 0;
                initSprite(sprite, 93 + gfx);
            } else
            if(animPos[sprite] == 2 && spriteHealth[sprite] == 0)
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
}
