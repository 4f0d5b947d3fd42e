package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameListener;

// Game canvas: item pickups and level items, sprite movement and combat updates,
// stage rewards and HUD setup.
final class GameCanvas extends Canvas implements GameListener, Runnable {

    boolean running = false;

    public SpriteSet renderer = new SpriteSet(6, soundFileNames);

    static tenchi2 engine;

    static Graphics graphics = null;

    static Font smallFont;

    static Font largeFont;

    static int frameCounter = 0, counter,
            cursorIndex2, frameCounter2;

    static String[] labels = {
            "",
            ""
    };

    static int[] keyStates = new int[8];

    static int[] keyMasks = new int[7];

    static int[] keyCodes = new int[21];

    static int state[] = new int[144];

    static boolean paused, paused2;

    static boolean gameOver3;

    static boolean achievementFlags[] = new boolean[20];

    static int spriteLinks[] = new int[94],
            offsetY[] = new int[94],
            currentFrame[] = new int[94],
            spriteParams[] = new int[94];

    static boolean spriteAwake[] = new boolean[94], spriteMarked[] = new boolean[94];

    static boolean facingLeft[] = new boolean[94];

    static int hitCount[] = new int[94],
            spriteMode[] = new int[94],
            spriteReserve[] = new int[94],
            spriteSpare[] = new int[94];

    static boolean levelFlag;

    static int spriteType[] = new int[94],
            spriteX[] = new int[94],
            spriteY[] = new int[94],
            spriteHeight[] = new int[94],
            spriteTimer[] = new int[94],
            velocityX[] = new int[94],
            velocityY[] = new int[94],
            jumpVelocity[] = new int[94],
            walkSpeed[] = new int[94],
            speedBonus[] = new int[94],
            spriteAttr[] = new int[94],
            stateTimer[] = new int[94],
            animState[] = new int[94],
            spriteEnergy[] = new int[94],
            spriteCharge[] = new int[94],
            dropItem[] = new int[94],
            ammo[] = new int[94],
            spriteFlags[] = new int[94],
            spriteAction[] = new int[94],
            spritePhase[] = new int[94],
            frameRate[] = new int[94],
            extraA[] = new int[94],
            spriteDamage[] = new int[94],
            animSpeed[] = new int[94];

    static boolean dirtyFlag;

    static int profile[] = new int[17];

    static short stageRecords[] = new short[6];

    static boolean bonusMode;

    static boolean battleActive2;

    static short collisionMap2[];

    static short hudX[] = new short[10], hudY[] = new short[10];

    static Image images[] = new Image[861];

    static short actionTable[][];

    static int cameraMode = 0;

    static int cellScores[];

    static int effectTimers[];

    static int animDurations[];

    static short angleOffsets[];

    static short frameDelays[];

    static short groupIds[][];

    static byte animFrames[][][];

    private boolean hasSaveData = false;

    public void selectLevel(int i)
    {
        // Maps the item id into state[33]: 32 becomes 64 and 53 becomes 85.
        state[33] = (i - 32) + 64;
        state[84] = 30;
        state[30] = -1;
        state[31] = -1;
        state[32] = -1;
        if(i == 32 || i == 53)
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
            if(i == 32)
                cameraMode = 0;
            else
                cameraMode = 1;
            // The spawned object's slot is kept in state[91]. The writes below index through it,
            // so it must be set first.
            state[91] = spawnObject(16, 65, 24, 427, -64, 157, 0);
            spriteHeight[state[91]] = 0;
            spriteAction[state[91]] = 3;
            state[98] = 0;
            if(i == 53)
            {
                spriteFlags[state[91]] |= 0x1000;
                spritePhase[state[91]] = 0;
                spriteMode[state[91]] = 1;
            } else
            {
                spriteMode[state[91]] = 0;
            }
            facingLeft[state[91]] = false;
            return;
        }
        if(i == 33)
            addScore(10000, true);
        else if(i == 42)
            addScore(15000, true);
        else if(i == 34)
            addScore(10000, true);
        else if(i == 35)
            addScore(5000, true);
        else if(i == 40)
            addEnergy(90, 30000);
        else if(i == 37)
            addEnergy(15, 300);
        else if(i == 36)
            addEnergy(50, 8000);
        else if(i == 38)
            addEnergy(20, 500);
        else if(i == 39)
            addEnergy(30, 800);
        else if(i == 41)
        {
            if(state[43] == 0)
                spawnObject(70, 65, 24, 414, spriteX[0], spriteY[0], 0);
            else
            if(state[43] == 1)
                spawnObject(71, 65, 24, 414, spriteX[0], spriteY[0], 0);
        } else
        if(i == 51)
            state[27] = 450;
        else
        if(i == 52)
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
            int k = 0;
            if(i == 43)
            {
                k = 5;
                readSegments(groupIds[7], animFrames[7]);
            } else
            if(i == 44)
            {
                k = 4;
                readSegments(groupIds[8], animFrames[8]);
            } else
            if(i == 45)
                k = 2;
            else
            if(i == 46)
            {
                k = 3;
                readSegments(groupIds[9], animFrames[9]);
            } else
            if(i == 50)
            {
                k = 7;
                readSegments(groupIds[10], animFrames[10]);
            } else
            if(i == 47 || i == 49)
            {
                k = 6;
                readSegments(groupIds[10], animFrames[10]);
            } else
            if(i == 48)
            {
                k = 1;
                readSegments(groupIds[11], animFrames[11]);
            }
            if(k != 0)
            {
                // A previously held item (id in state[64]) is dropped as a pickup at the player's
                // position before it is replaced.
                if(state[63] != 0)
                    spawnPickup(state[64], spriteX[0], spriteY[0]);
                state[63] = k;
                state[105] = cellScores[k];
                state[64] = i;
            }
        }
    }

    public void respawnSprite(int i, int countdown, int damage) {
        // The countdown is visible only to the calls below. stateTimer is zeroed again before
        // returning.
        stateTimer[i] = countdown;
        animState[i] = -1;
        moveIfClear(i, facingLeft[i] ? -12 : 12, 0, collisionMap2);
        applyDamage(i, damage);
        selectTarget(i);
        hitCount[i] = 0;
        // Each sprite type owns a block of 24 frames, and type 2's block starts at frame 93. This
        // frame is 15 into that block.
        initSprite(i, 108 + (spriteType[i] - 2) * 24);
        offsetY[i] += frameDelays[0];
        stateTimer[i] = 0;
        // -97 is ~0x60, which clears flag bits 0x20 and 0x40.
        spriteFlags[i] &= -97;
        if(spriteEnergy[i] <= 0)
        {
            spriteAction[i] = 5;
            dropMonsterItem(i);
        } else
        {
            spriteAction[i] = 1;
        }
    }

    public boolean checkPlayerHit(int range) {
        boolean hit = false;
        // Only slots 1..32 are tested. The box is 64 * range wide and 32 * range high on each
        // side: range 2 gives |dx| < 128 and |dy| < 64.
        for(int i = 1; i < 33; i++)
            if(spriteType[i] != 0 && spriteAction[i] != 5 && spriteAction[i] != 1 && (spriteFlags[i] & 1) != 0 && spriteEnergy[0] > 6)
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
                if(spriteType[i] == 30 && spriteAwake[i] && spriteAction[i] != 8)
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
        spriteAction[i] = 8;
        jumpVelocity[i] = -2048;
        velocityX[i] = facingLeft[0] ? 1 : -1;
        spriteHeight[i] = 0;
        int effect = dropItem[i];
        // Drop 32 becomes 33 when any type-16 sprite exists in slots 65..88. Otherwise it becomes
        // 53 when bit 0 of profile[7] is set, and otherwise it stays 32.
        if(effect == 32)
        {
            // look for a sprite of type 16 among the item slots
            int slot;
            // The loop ends at 89 when no match is found, which the next test relies on.
            for(slot = 65; slot < 89 && spriteType[slot] != 16; slot++);

            if(slot != 89)
                effect = 33;
            else
            if((profile[7] & 1) != 0)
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
        if(spriteType[i] == 64 && spriteAction[i] == 0 && spriteHeight[i] < 0 && canHitSprite(0, i, range))
        {
            spawnSparkAt(spriteX[i], spriteY[i] + (spriteHeight[i] >> 8));
            animState[i] = 5;
            if((spriteFlags[i] & 0x8000) == 0)
                velocityX[i] = spriteX[0] > spriteX[i] ? -3 : 3;
        } else
        if((spriteType[i] == 65 || spriteType[i] == 66) && spriteAction[i] == 0 && canHitSprite(0, i, range))
            jumpSprite(i);
    }

    public void updateNearbySprite(int i, int range)
    {
        int dx = spriteX[i] - spriteX[0];
        int dy = spriteY[i] - spriteY[0];
        // The vertical half-range is half the horizontal one: range 128 gives |dy| < 64.
        if(-range < dx && dx < range && -(range >> 1) < dy && dy < range >> 1)
            if(spriteType[i] == 64 && spriteAction[i] == 0 && animState[i] == 0 && spriteHeight[i] < 0)
            {
                spawnSparkAt(spriteX[i], spriteY[i] + (spriteHeight[i] >> 8));
                animState[i] = 5;
                if((spriteFlags[i] & 0x8000) == 0)
                    velocityX[i] = spriteX[0] > spriteX[i] ? -3 : 3;
            } else
            if((spriteType[i] == 65 || spriteType[i] == 66) && spriteAction[i] == 0)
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
                    if(spriteType[index] == 30 && spriteAwake[index] && spriteAction[index] != 8)
                        fireProjectile(index, dx, dy);
                    else
                    if(24 <= spriteType[index] && spriteType[index] < 32)
                        wakeSprite(index, dx, dy);
                    else
                    if(-state[82] < dy && dy < state[82] && collidesHitbox(0, index))
                    {
                        state[75] = 5;
                        ammo[index] = 0;
                        spriteFlags[index] &= 0xfffff7ff;
                        if(state[25] == 20)
                            spriteCharge[index] = 0;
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
        int weapon = profile[6];
        if(isKeyHeld(1 << keyCodes[12]))
        {
            // State 10 holds another sprite (index in state[26]). Its height is zeroed so it drops
            // before the attack state replaces it.
            if(state[25] == 10)
                spriteHeight[state[26]] = 0;
            state[25] = 20;
            state[20] = 14;
            updateCursor(39);
            state[81] = 54;
            animState[0] = 128;
            if(weapon == 0)
            {
                state[82] = 10;
                velocityX[0] = facingLeft[0] ? 6 : -6;
                jumpVelocity[0] = 3328;
                spriteHeight[0] = -1;
                playEffect(13);
            } else
            if(weapon == 1)
            {
                state[82] = 10;
                velocityX[0] = facingLeft[0] ? 5 : -5;
                stateTimer[0] = 4;
                playEffect(13);
            } else
            if(weapon == 2)
            {
                state[82] = 16;
                velocityX[0] = facingLeft[0] ? 2 : -2;
                jumpVelocity[0] = 4096;
                playEffect(14);
            } else
            if(weapon == 3)
            {
                state[82] = 10;
                // Weapon 3 is the only weapon that moves against the facing direction.
                velocityX[0] = facingLeft[0] ? -4 : 4;
                jumpVelocity[0] = 2048;
                spriteHeight[0] = -1;
                playEffect(13);
            } else
            if(weapon == 4)
            {
                state[82] = 10;
                velocityX[0] = facingLeft[0] ? 4 : -4;
                spriteHeight[0] = -8192;
                jumpVelocity[0] = 2560;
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
                    spriteHeight[state[26]] = 0;
                state[25] = 20;
                state[20] = 14;
                updateCursor(39);
                state[81] = 54;
                animState[0] = 128;
                if(weapon == 0)
                {
                    state[82] = 10;
                    velocityX[0] = facingLeft[0] ? 6 : -6;
                    jumpVelocity[0] = 3328;
                    spriteHeight[0] = -1;
                    playEffect(13);
                } else
                if(weapon == 1)
                {
                    state[82] = 10;
                    velocityX[0] = facingLeft[0] ? 5 : -5;
                    stateTimer[0] = 4;
                    playEffect(13);
                } else
                if(weapon == 2)
                {
                    state[82] = 16;
                    velocityX[0] = facingLeft[0] ? 2 : -2;
                    jumpVelocity[0] = 4096;
                    playEffect(14);
                } else
                if(weapon == 3)
                {
                    state[82] = 10;
                    velocityX[0] = facingLeft[0] ? -4 : 4;
                    jumpVelocity[0] = 2048;
                    spriteHeight[0] = -1;
                    playEffect(13);
                } else
                if(weapon == 4)
                {
                    state[82] = 10;
                    velocityX[0] = facingLeft[0] ? 4 : -4;
                    spriteHeight[0] = -8192;
                    jumpVelocity[0] = 2560;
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
                spriteHeight[dst] = spriteHeight[src] + (speed << 8);
            }
            return false;
        }
        // Returns true only when dst moved clear on the first try.
        spriteHeight[dst] = spriteHeight[src] + (speed << 8);
        return true;
    }

    public void playWalkAnim(int index, int variant) {
        if(velocityX[index] == 0 && velocityY[index] == 0)
        {
            if(currentFrame[index] != 93 + variant)
                initSprite(index, 93 + variant);
        } else
        if(currentFrame[index] != 94 + variant && currentFrame[index] != 95 + variant)
        {
            // A combined speed of 3 or more picks the fast walk frame.
            if(walkSpeed[index] + speedBonus[index] < 3)
                initSprite(index, 94 + variant);
            else
                initSprite(index, 95 + variant);
        }
    }

    public void updateWalker(int index, int vx, int vy)
    {
        // Sprites beyond x -32 or at or past 240 are pulled back. Action 33 exempts the right edge
        // so a sprite that was just moved is not handled again.
        if(spriteType[index] != 14 && (spriteX[index] < -32 || spriteX[index] >= 240 && spriteAction[index] != 33))
        {
            initSprite(index, 94 + (spriteType[index] - 2) * 24);
            // If the current spot is blocked, the sprite jumps 128 pixels toward the screen to y
            // 192.
            if(!moveIfClear(index, 0, 0, collisionMap2))
            {
                spriteX[index] -= spriteX[index] < -32 ? 128 : -128;
                spriteY[index] = 192;
                spriteAction[index] = 33;
            } else
            {
                spriteAction[index] = 28;
            }
            velocityX[index] = 0;
            velocityY[index] = 0;
            return;
        }
        facingLeft[index] = vx < 0;
        // The timer is decremented first, so a value of 0 ends walking on this call.
        if(--stateTimer[index] < 0)
        {
            spriteAction[index] = 0;
            return;
        }
        if(vy < 24 && vy > -24)
        {
            velocityX[index] = 0;
            if(walkSpeed[index] > 0 && vx > 0 || walkSpeed[index] < 0 && vx <= 0)
            {
                if(vx <= 48 && vx >= -48)
                {
                    velocityX[index] = vx > 0 ? 3 : -3;
                    velocityY[index] = vy > 0 ? -1 : 1;
                } else
                {
                    velocityY[index] = vy > 0 ? -3 : 3;
                }
            } else
            {
                velocityY[index] = vy > 0 ? 4 : -4;
            }
            if(vy < 12 && vy > -12 && (walkSpeed[index] > 0 && vx > 0 || walkSpeed[index] < 0 && vx <= 0))
                if(randomInt(100) < 80)
                {
                    // There is an 80% chance of a random action from this type's row in
                    // actionTable. The row for type t is t - 2.
                    spriteAction[index] = actionTable[spriteType[index] - 2][randomInt(actionTable[spriteType[index] - 2].length)];
                } else
                {
                    spriteAction[index] = 3;
                    stateTimer[index] = 3;
                }
        } else
        {
            velocityX[index] = walkSpeed[index];
            if(vy < 48 && vy > -48 || walkSpeed[index] > 0 && vx > 32 || walkSpeed[index] < 0 && vx <= 32)
            {
                velocityY[index] = vy > 0 ? 1 : -1;
                if(walkSpeed[index] > 0 && vx > 0 || walkSpeed[index] < 0 && vx <= 0)
                    velocityY[index] = -velocityY[index];
            } else
            {
                velocityY[index] = 0;
            }
        }
    }

    public void updateFalling(int index, int variant, int extra, int value)
    {
        boolean falling = spriteAction[index] == 22 && jumpVelocity[index] < 0;
        moveIfClear(index, velocityX[index], velocityY[index], collisionMap2);
        // Height is negative above the ground and in 1/256 pixel units. With jumpVelocity 2048 and
        // gravity 512 per call, the sprite rises 8, then 6, then 4 pixels, and so on.
        spriteHeight[index] -= jumpVelocity[index];
        jumpVelocity[index] -= 512;
        if(falling && currentFrame[index] == 111 + variant)
            if(spriteType[index] == 7 && randomInt(100) >= 50)
            {
                initSprite(index, 236);
                velocityX[index] = 0;
            } else
            {
                initSprite(index, 99 + variant);
            }
        // Landing clamps height to exactly 0, so later checks of height < 0 treat the sprite as
        // grounded.
        if(spriteHeight[index] >= 0)
        {
            spriteHeight[index] = 0;
            velocityX[index] = 0;
            hitCount[index] = 0;
            if(spriteType[index] == 12 && randomInt(100) >= 50)
            {
                initSprite(index, 356);
                ammo[index] = 356;
                spriteAction[index] = 2;
            } else
            {
                spriteAction[index] = 0;
                initSprite(index, 93 + variant);
            }
        } else
        if(spriteAction[index] == 16 || falling)
        {
            state[50] = value;
            state[52] = 8;
            state[53] = spriteDamage[index];
            tryPunch(index);
        }
    }

    public void updateStunned(int index, int variant, int extra, int value)
    {
        stateTimer[index]--;
        if(stateTimer[index] < 0)
        {
            spriteAction[index] = 0;
            velocityX[index] = 0;
            initSprite(index, 93 + variant);
        } else
        {
            moveIfClear(index, velocityX[index], 0, collisionMap2);
            state[50] = value;
            state[52] = 8;
            state[53] = spriteDamage[index];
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
            if(spriteAction[index] == 2)
            {
                spriteAction[index] = 9;
                stateTimer[index] = 5;
                spriteAwake[index] = true;
            } else
            if(spriteAction[index] != 8 && spriteAction[index] != 9)
                killSprite(index);
        }
    }

    public void jumpSprite(int i)
    {
        spawnSparkAt(spriteX[i], spriteY[i] + (spriteHeight[i] >> 8));
        if(spriteType[i] == 65)
            initSprite(i, 420);
        stateTimer[i] = 8;
        spriteAction[i] = 1;
        velocityX[i] = 0;
        jumpVelocity[i] = 256;
        spriteTimer[i] = 0;
    }

    public void knockbackSprite(int index) {
        // The sprite is pushed away from the way it faces, with a downward jump velocity.
        velocityX[index] = facingLeft[index] ? 8 : -8;
        jumpVelocity[index] = -1024;
        initSprite(index, 279);
        hitCount[index] = 0;
        spriteAction[index] = 67;
    }

    public void advanceStage() {
        // Only one stage is advanced per call, so a large jump in state[67] needs several calls to
        // catch up.
        if(state[67] > effectTimers[state[68]])
        {
            state[68]++;
            state[94]++;
            dirtyFlag = true;
        }
    }

    public void computeRewards() {
        // The multiplier (1 + profile[5]) / 2 uses integer division and is applied after the
        // product, so profile[5] = 0 halves a reward (1000 becomes 500), 1 keeps it, and 3 doubles
        // it.
        state[69] = animDurations[state[43]] * (1 + profile[5]) / 2;
        // Multiplying by 100 and then dividing by 100 leaves the energy unchanged, so this is
        // energy * 100. A full 100 energy gives 10000, which the next step doubles to 20000.
        state[72] = spriteEnergy[0] * 100 / 100 * 100;
        if(state[72] == 10000)
            state[72] = 20000;
        state[72] = state[72] * (1 + profile[5]) / 2;
        if(!bonusMode && (state[65] & 1) == 0)
            state[73] = 1000 * (1 + profile[5]) / 2;
        else
            state[73] = 5000 * (1 + profile[5]) / 2;
        state[71] = state[46] * 100 * (1 + profile[5]) / 2;
        state[70] = state[69] + state[72] + state[73] + state[71];
        // The value is truncated to a short for storage.
        stageRecords[state[43]] = (short)state[46];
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
        spriteLinks[0] = -1;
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
        // profile[4] keeps the highest level reached and is saved only when it grows.
        if(profile[4] < state[43])
        {
            profile[4] = state[43];
            saveSlots(4);
        }
        // The level reset runs only for levels 0, 1 and 3.
        if(state[43] < 4 && state[43] != 2)
            resetState(0 + state[43], 38);
        updateStat(profile[6]);
    }
}
