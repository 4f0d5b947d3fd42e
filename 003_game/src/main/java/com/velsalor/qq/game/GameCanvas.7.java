package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import unnamed.GameListener;

/**
 * Sprite data lives in parallel arrays of 94 entries indexed by sprite id; id 0 is the player
 * throughout. Z values are stored scaled by 256, so z >> 8 gives pixels and negative Z is above
 * the ground.
 */
final class GameCanvas extends Canvas implements GameListener, Runnable {

    boolean running = false;
    public Renderer renderer = new Renderer(6, soundFileNames);
    static tenchi2 engine;
    static Font smallFont;
    static Font largeFont;
    static int frameCounter = 0;
    static int counter;
    static int cursorIndex2;
    static int frameCounter2;
    static String[] labels = {"", ""};
    static Random random = new Random();
    static long lastTickTime;
    static int[] keyMasks = new int[8];
    static int[] keyStates = new int[7];
    static int[] state = new int[144];
    static int borderOffset;
    static boolean paused;
    static boolean paused2;
    static boolean gameOver3;
    static boolean[] achievementFlags = new boolean[20];
    static int[] spriteIds = new int[94];
    static int[] offsetX2 = new int[94];
    static int[] offsetY2 = new int[94];
    static int[] attackType = new int[94];
    static int[] spriteLife = new int[94];
    static int[] spriteHealth2 = new int[94];
    static boolean[] collided2 = new boolean[94];
    static boolean[] spriteActive = new boolean[94];
    static boolean[] active = new boolean[94];
    static int[] spritePointer = new int[94];
    static int[] animPos2 = new int[94];
    static boolean[] facingLeft = new boolean[94];
    static int[] spriteVelX2 = new int[94];
    static int[] charWidths2 = new int[94];
    static int[] glyphWidths2 = new int[94];
    static boolean sceneFlag;
    static int[] spriteType2 = new int[94];
    static int[] spriteX2 = new int[94];
    static int[] spriteY2 = new int[94];
    static int[] spriteZ2 = new int[94];
    static int[] spriteHeight2 = new int[94];
    static int[] spriteVelX3 = new int[94];
    static int[] spriteVelY2 = new int[94];
    static int[] spriteAccel2 = new int[94];
    static int[] driftX = new int[94];
    static int[] defense2 = new int[94];
    static int[] lastSafeX = new int[94];
    static int[] spriteCountdown2 = new int[94];
    static int[] animFrame2 = new int[94];
    static int[] glyphHeights2 = new int[94];
    static int[] charIndices2 = new int[94];
    static int[] spriteEnergy2 = new int[94];
    static int[] glyphWidths22 = new int[94];
    static int[] animState2 = new int[94];
    static int[] lifetime = new int[94];
    static int[] ammo2 = new int[94];
    static boolean[] spriteActive2 = new boolean[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteState2 = new int[94];
    static int[] glyphOffsets = new int[94];
    static int[] spriteFrame = new int[94];
    static int[] frameRate = new int[94];
    static int[] extraA2 = new int[94];
    static int[] damageBonus2 = new int[94];
    static int[] comboCount2 = new int[94];
    static int[] defense = new int[94];
    static int[] dropItem2 = new int[94];
    static boolean[] facesRight = new boolean[94];
    static int[] bodyX = new int[94];
    static int[] bodyY = new int[94];
    static int[] baseX2 = new int[94];
    static int[] baseY2 = new int[94];
    static int[] activeIndices = new int[94];
    static boolean gameOver;
    static int[] playerStats = new int[17];
    static boolean aiEnabled;
    static boolean bossLoaded;
    static short[] collisionMap2;
    static short[] imageIds = new short[449];
    static short[][] actionTable;
    static short[] hitSounds;
    static short[] effectDefs;
    static int focusState = -2;
    static int lastSlot = -1;
    static short[] currencyCodes;
    static short[] itemImages;
    static short[] bossChance;
    static short[][] animSequences;
    static short[] bossDamage;
    static short[] menuLabels;
    static short[] frameDelays;
    private int attackMultiplier = 1;
    private int bonusLevel2 = 1;

    // A sprite flying with flag 8192 damages the first sprite it touches.
    public void checkFlyingHit(int n) {
        int i;
        // A result of 0 counts as no target, so sprite 0 is never hit this way.
        if ((spriteFlags[n] & 8192) != 0 && (i = findAllyNear(n, 16, 16)) != 0) {
            playEffect(16);
            damageSprite(i, 2);
            monsterTakeHit(i, true, 3);
        }
    }

    public void clearSummons() {
        for (int i = 33; i < 65; ++i) {
            // Clears slots 33..64 in state 8 or 10, except that types 43..50 in state 10 survive
            // unless state[43] is 3.
            if (spriteType2[i] != 0 && (spriteState2[i] == 8 || spriteState2[i] == 10) && (state[43] == 3 || spriteType2[i] < 43 || spriteType2[i] > 50 || spriteState2[i] != 10)) {
                spriteType2[i] = 0;
                releaseSprite(i);
            }
        }
    }

    public void hitMonster(int id, boolean fatal, int killDepth, boolean isPlayerAttack) {
        // Both flags stay false when the two sprites share an X.
        facesRight[id] = (spriteX2[0] < spriteX2[id]);
        facingLeft[id] = (spriteX2[0] > spriteX2[id]);

        if (state[20] == 5)
            moveIfClear(id, 1, 0, collisionMap2);

        if (isPlayerAttack) {
            // Same splash rule as in spawnSparkAt; change both together.
            if (((state[63] == 3 || state[63] == 6 || state[63] == 7 || state[63] == 1 || state[63] == 4)
                    && attackType[0] == 3)
                    || ((state[65] & 1) != 0 && attackType[0] != 34)) {
                int splash = spawnObject(256, 65, 24, 430,
                        spriteX2[id], spriteY2[id] - 24, 0);
                spriteFlags[splash] |= 16;
            } else {
                spawnHitEffect(0, id);
            }
        }

        // Damage is applied before monsterTakeHit, which then sees the clamped energy and decides
        // on a kill.
        applyDamage(id, defense[0]);
        selectTarget(id);

        if (animState2[id] == 0)
            animState2[id] = 15;

        if (state[25] != 36) {
            if (attackType[0] <= 38) {
                addScore(hitSounds[attackType[0]], true);
            } else if (attackType[0] == 39) {
                // Tier is comboCount / 2 up to 4 hits and 2 beyond: counts 0..5 give tiers 0, 0,
                // 1, 1, 2, 2.
                int tier = (comboCount2[id] > 4) ? 2 : comboCount2[id] / 2;
                addScore(animSequences[playerStats[6]][tier], true);
            } else if (attackType[0] == 40) {
                // 500 points, or 600 once the combo count is 4 or more.
                addScore(500 + ((comboCount2[id] >= 4) ? 100 : 0), true);
            }
        }

        // combo counter; six hits in a row end the combo with a knock-up
        comboCount2[id] += damageBonus2[0];
        if (comboCount2[id] < 0) {
            comboCount2[id] = 0;
        } else if (fatal |= (comboCount2[id] >= 6)) {
            comboCount2[id] = 0;
        }

        spriteState2[id] = 3;
        spriteCountdown2[id] = 2;
        // state[22] counts the entries in activeIndices; this appends and advances it.
        activeIndices[state[22]++] = id;
        offsetX2[id] = 3;

        monsterTakeHit(id, fatal, killDepth);
    }

    public void spawnHitEffect(int sub, int target) {
        spawnObject(256, 65, 24, 429,
                (baseX2[sub] + spriteX2[sub] + bodyX[target] + spriteX2[target]) / 2 + (randomInt(9) - 4),
                (baseY2[sub] + spriteY2[sub] + bodyY[target] + spriteY2[target]) / 2 + (randomInt(9) - 4),
                16);
    }

    public void spawnSparkAt(int x, int y) {
        if (((state[63] == 3 || state[63] == 1 || state[63] == 6 || state[63] == 7 || state[63] == 4)
                && attackType[0] == 3)
                || ((state[65] & 1) != 0 && attackType[0] != 34)) {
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
        spriteEnergy2[id] -= amount;
        // Clamped so monsterTakeHit's energy <= 0 test catches every kill.
        if (spriteEnergy2[id] < 0)
            spriteEnergy2[id] = 0;
    }

    public void monsterTakeHit(int id, boolean fatal, int killDepth) {
        if (spriteEnergy2[id] <= 0) {
            killMonster(id);
            return;
        }

        spriteFlags[id] &= ~0x60;

        if (!fatal
                && state[20] != 6
                && (spriteZ2[id] == 0 || spriteState2[id] == 10)) {
            // Each type owns 24 animation slots starting at type 2: type 2 uses 105 here, type 3
            // uses 129.
            initSprite(id, 105 + (spriteType2[id] - 2) * 24);
            animFrame2[id] = killDepth;
            spriteState2[id] = 37;
            // Knockback speed is 2 for a bonus of 2 or less, 8 for 5 or more, else 4.
            int dir = (damageBonus2[0] <= 2) ? 2 : ((damageBonus2[0] >= 5) ? 8 : 4);
            spriteVelX3[id] = (spriteX2[0] > spriteX2[id]) ? -dir : dir;
            spriteCountdown2[id] = 3;
        } else {
            spriteVelX2[id] = 0;

            initSprite(id, 108 + (spriteType2[id] - 2) * 24);
            spriteState2[id] = 1;
            spriteCountdown2[id] = 0;
            animFrame2[id] = -1;
            comboCount2[id] = 0;

            // frameDelays[0] is applied here because tickFallAnim pre-increments the countdown and
            // reads the table from index 1 on.
            offsetY2[id] += frameDelays[0];

            spriteCountdown2[id] = 0;
        }
    }

    public void killMonster(int id) {
        // Monsters already falling (state 1 or 5) have had the first fall offset applied, so it is
        // not added twice.
        if (spriteState2[id] != 5 && spriteState2[id] != 1) {
            spriteCountdown2[id] = 0;
            offsetY2[id] += frameDelays[0];
        }
        spriteFlags[id] &= ~0x60;
        animFrame2[id] = -1;
        spriteState2[id] = 5;
        dropMonsterItem(id);

        initSprite(id, 107 + (spriteType2[id] - 2) * 24);
        spriteVelX2[id] = 0;

    }

    public void tickDeathAnim(int id, int deathFrame) {
        spriteCountdown2[id]--;
        if (spriteCountdown2[id] < 0) {
            spriteState2[id] = 0;
            initSprite(id, 93 + deathFrame);
        } else {
            moveIfClear(id, spriteVelX3[id], 0, collisionMap2);
        }
    }

    public void tickSpawner(int id, int deathFrame) {

        if (spriteLife[id] < 0) {
            spriteState2[id] = 0;
            initSprite(id, 93 + deathFrame);
            spriteFlags[id] &= ~0x800;

        } else if (spriteHealth2[id] == 2) {
            moveIfClear(id, spriteX2[0] > spriteX2[id] ? -8 : 8, 0, collisionMap2);
            if (spriteLife[id] == 0 && state[63] != 5) {
                spriteState2[id] = 0;
                initSprite(id, 93 + deathFrame);
                spriteFlags[id] &= ~0x800;
            }
        } else {
            // spawn two minions every fourth tick
            if ((spriteCountdown2[id] & 3) == 0) {
                int minion = spawnObject(74, 65, 24, 412,
                        spriteX2[id] + (randomInt(48) - 24),
                        spriteY2[id] + 1, 0);
                // Starts each minion (48 + randomInt(24)) px above the ground, scaled by 256.
                spriteZ2[minion] = -(48 + randomInt(24)) << 8;
                // Records the spawner as the minion's owner.
                spriteFrame[minion] = id;

                minion = spawnObject(74, 65, 24, 412,
                        spriteX2[id] + (randomInt(48) - 24),
                        spriteY2[id] + 1, 0);
                spriteZ2[minion] = -(48 + randomInt(24)) << 8;
                spriteFrame[minion] = id;
            }
            spriteCountdown2[id]++;
        }
    }

    public void updateCompanion(int id) {
        if (state[25] == 34) {
            lastSafeX[id] = spriteX2[0];
            // defense2 is -32 during the throw (set in startSpecialAttack), so the companion rides
            // 32 px above the player.
            spriteZ2[id] = spriteZ2[0] + (defense2[id] << 8);
            spriteX2[id] = spriteX2[0] + driftX[id];
        } else {
            if (playerStats[6] == 1 && ammo2[0] == 31) {
                moveIfClear(id, spriteX2[0] + (facingLeft[0] ? -36 : 36) - spriteX2[id], 0, collisionMap2);
                facingLeft[id] = facingLeft[0];
            } else {
                facingLeft[id] = !facingLeft[0];
            }
            // A zero move only tests the current spot; if blocked the companion snaps back to the
            // player X saved during the throw.
            if (!moveIfClear(id, 0, 0, collisionMap2)) {
                spriteX2[id] = lastSafeX[id];
            }
            spriteZ2[id] = 0;
            spriteY2[id] = spriteY2[0];
            respawnSprite(id, 0, spriteFrame[id]);
            addScore(state[93], true);
        }
    }

    public void startSpecialAttack(int throwSpeed, int arcHeight, int fallSpeed, int animSlot) {
        state[25] = 34;
        spriteVelX3[0] = facingLeft[0] ? -throwSpeed : throwSpeed;
        spriteVelY2[0] = 0;
        spriteAccel2[0] = arcHeight;
        spriteHeight2[0] = fallSpeed;
        setPlayerAction(31);
        spriteX2[state[26]] = spriteX2[0];
        spriteZ2[state[26]] = spriteZ2[0];
        driftX[state[26]] = facingLeft[0] ? -4 : 4;
        defense2[state[26]] = -32;
        spriteVelX2[state[26]] = 1;
        initSprite(state[26], 105 + (spriteType2[state[26]] - 2) * 24);
        spriteFrame[state[26]] = animSlot;
        spriteState2[state[26]] = 12;
        spriteY2[state[26]] = spriteY2[0];
    }

    public void resetPlayerState() {
        spriteZ2[0] = 0;
        spriteVelX3[0] = 0;
        state[20] = 0;
        state[25] = 0;
        setPlayerAction(2);
    }

    public void startBattleIntro() {
        state[25] = 33;
        setPlayerAction(5);
        // A hit here delays the player's countdown by 128 ticks.
        if (checkPlayerHit(1)) {
            spriteCountdown2[0] = -128;
        }
        playClip(0);
        lastSlot = -1;
        state[142] = 12;
        if (state[63] != 0) {
            spawnPickup(state[64], spriteX2[0], spriteY2[0]);
        }
        setViewRange(1);
    }

    public void enterRetreat(int action) {
        if (playerStats[6] == 3) {
            state[99] = 0;
            state[100] = 0;
            state[25] = 14;
            setPlayerAction(31);
        } else {
            state[20] = 9;
            state[75] = 0;
            setPlayerAction(action);
            state[25] = 2;
            state[19] = 12;
            playEffect(14);
            frameRate[0] = 19;
            state[99] = 0;
        }
    }

    public void spawnShadow(int id) {
        if (spriteState2[id] == 10 && state[25] == 10) {
            state[25] = 0;
            setPlayerAction(2);
        }
        int shadow = spawnObject(73, 65, 24, 410,
                spriteX2[id], spriteY2[id] + 1, 0);
        spriteFrame[shadow] = id;
        spriteZ2[shadow] = spriteZ2[id];
        spriteCountdown2[shadow] = 10;
        facingLeft[shadow] = facingLeft[id];
        offsetY2[shadow] = offsetY2[id] + 12;
    }

    /**
     * Spawn band depends on state[43]: Y from 162 upward by randomInt(42) when it is 0, else from
     * 122 upward by randomInt(110).
     */
    public void randomizeSpawnPos(int id) {
        if (state[43] == 0) {
            spriteX2[id] = randomInt(240);
            spriteY2[id] = 162 + randomInt(42);
        } else {
            spriteX2[id] = randomInt(240);
            spriteY2[id] = 122 + randomInt(110);
        }
    }

    public void resetMonsterState(int id, int animSlot) {
        spriteState2[id] = 0;
        animFrame2[id] = 3;
        spriteZ2[id] = 0;
        spriteVelX2[id] = 0;
        initSprite(id, animSlot);
    }

    public void setMonsterHurt(int id, int animSlot) {
        spriteState2[id] = 34;
        animFrame2[id] = 2;
        spriteCountdown2[id] = 4;
        spriteZ2[id] = 0;
        spriteVelX2[id] = 0;
        initSprite(id, animSlot);
    }

    public void playStageMusic() {
        if (attackType[0] == 3
                && (state[63] == 3 || state[63] == 6 || state[63] == 7
                || state[63] == 4 || state[63] == 1)) {
            playEffect(19);
        } else if (attackType[0] == 3 && state[63] == 5) {
            playEffect(18);
        } else if (frameRate[0] != 0) {
            playEffect(frameRate[0]);
        }
    }

    public void dropMonsterItem(int id) {
        // no drop while every item slot (33..64) is taken
        int slot;
        for (slot = 33; slot < 65 && spriteType2[slot] != 0; slot++) ;
        if (slot == 65) return;
        // Items 51..53 need bit 4, 2 or 1 of playerStats[7]; items below 51 drop half the time;
        // higher items always drop.
        if (dropItem2[id] == 0
                || (dropItem2[id] == 53 && (playerStats[7] & 1) == 0)
                || (dropItem2[id] == 52 && (playerStats[7] & 2) == 0)
                || (dropItem2[id] == 51 && (playerStats[7] & 4) == 0)
                || (dropItem2[id] < 51 && randomInt(100) >= 50))
            return;
        spawnEffect(dropItem2[id], spriteX2[id], spriteY2[id]);
    }

    public void spawnEffect(int type, int x, int y) {
        // effectDefs is indexed from type 24. Entries of 8192 or more name an image in the low 13
        // bits, which is anchored at bottom centre, 4 px down.
        int drop = spawnObject(type, 33, 32, effectDefs[type - 24], x, y, 0);
        if (effectDefs[type - 24] >= 8192) {
            offsetX2[drop] = -getImageWidth(imageIds[effectDefs[type - 24] & 8191]) / 2;
            offsetY2[drop] = -getImageHeight(imageIds[effectDefs[type - 24] & 8191]) + 4;
        }
        spriteFlags[drop] |= 8;
        lifetime[drop] = 0;
        spriteState2[drop] = 0;
    }

    public void spawnPickup(int type, int x, int y) {
        int drop = spawnObject(type, 33, 32, effectDefs[type - 24], x, y, 0);
        if (effectDefs[type - 24] >= 8192) {
            offsetX2[drop] = -getImageWidth(imageIds[effectDefs[type - 24] & 8191]) / 2;
            offsetY2[drop] = -getImageHeight(imageIds[effectDefs[type - 24] & 8191]) + 4;
        }
        state[63] = 0;
        // Clears flag 8, which spawnEffect sets.
        spriteFlags[drop] &= -9;
        lifetime[drop] = 0;
        spriteState2[drop] = 10;
        // -12288 is -48 * 256, so the pickup starts 48 px up; -2560 is -10 * 256.
        spriteZ2[drop] = -12288;
        spriteAccel2[drop] = -2560;
        spriteVelX3[drop] = 3;
    }

    public void clearTransients() {
        // Slots 1..88 only; the player and slots 89..93 are kept.
        for (int i = 1; i < 89; ++i) {
            if (spriteType2[i] == 64
                    || spriteType2[i] == 256
                    || spriteType2[i] == 75
                    || spriteType2[i] == 73
                    || spriteType2[i] == 69) {
                spriteType2[i] = 0;
                releaseSprite(i);
            }
        }
    }

    public void swingItem() {
        int proj = spawnObject(254, 65, 24, itemImages[state[63]],
                spriteX2[0], spriteY2[0] + (spriteZ2[0] >> 8), 0);
        if (itemImages[state[63]] >= 8192) {
            offsetX2[proj] = -getImageWidth(imageIds[itemImages[state[63]] - 8192]) / 2;
            offsetY2[proj] = -getImageHeight(imageIds[itemImages[state[63]] - 8192]) + 4;
        }
        spriteFlags[proj] |= 16;
        spriteVelX3[proj] = facingLeft[0] ? -3 : 3;
        // -3328 is -13 * 256.
        spriteAccel2[proj] = -3328;
        state[63] = 0;
    }

    public void storeCheckpoint() {
        bossLoaded = true;
        state[108] = keyMasks[5];
        state[109] = keyMasks[0];
        state[110] = keyMasks[1];
    }

    public void initPlayer() {
        spriteEnergy2[0] = 100 * bonusLevel2;
        spriteX2[0] = 120;
        spriteY2[0] = 194;
        spriteZ2[0] = -49664;  // -194 * 256
        spriteAccel2[0] = 0;
        spriteVelX2[0] = 0;
        offsetY2[0] = 0;
        animFrame2[0] = 10;
        state[63] = 0;
        setPlayerAction(0);
        // Set before the loop below: hitMonster skips scoring while state[25] is 36, so these
        // forced hits award no score.
        state[25] = 36;

        for (int i = 1; i < 33; ++i) {
            if (spriteType2[i] != 0 && (spriteFlags[i] & 1) != 0 && animFrame2[i] == 0) {
                ammo2[i] = 0;
                spriteFlags[i] &= ~2048;
                // defense[0] is the base damage hitMonster hands to applyDamage: 8, or one less
                // than the monster's energy when that is 8 or less, before any bonus or
                // multiplier.
                if (spriteEnergy2[i] > 8) {
                    defense[0] = 8;
                } else {
                    defense[0] = spriteEnergy2[i] - 1;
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
            state[46] = currencyCodes[state[43]];
        }
    }

    public void playerAttack(int damage, int monsterIdx) {
        activeIndices[state[22]++] = 0;
        offsetX2[0] = 2;
        spriteZ2[0] = 0;

        // While the grab bit (state[65] bit 0) is set the player does not turn toward the
        // attacker.
        if ((state[65] & 1) == 0) {
            facesRight[0] = spriteX2[monsterIdx] < spriteX2[0];
            facingLeft[0] = spriteX2[monsterIdx] > spriteX2[0];
        }

        drainPlayerEnergy(damage);

        if (spriteType2[monsterIdx] < 16) {
            state[30] = spriteEnergy2[monsterIdx];
            state[31] = glyphWidths22[monsterIdx];
            state[84] = 30;
            state[32] = spriteType2[monsterIdx] - 2;
            state[33] = glyphOffsets[monsterIdx];
        }

        state[24] += damageBonus2[monsterIdx];
        if ((state[65] & 1) != 0)
            state[98] += damage;

        animFrame2[0] = extraA2[monsterIdx];

        if (spriteType2[monsterIdx] != 64)
            spawnHitEffect(monsterIdx, 0);
        else
            spawnObject(256, 65, 24, 429,
                    spriteX2[monsterIdx],
                    spriteY2[monsterIdx] + (spriteZ2[monsterIdx] >> 8), 16);
        onTileUpdate(12);
        playEffect(frameRate[monsterIdx]);

        state[20] = 0;

        // state[24] accumulates hit bonuses: below 20 the player staggers, at 20 or more the
        // player is knocked down and the sum restarts.
        if (state[24] < 20 && spriteEnergy2[0] > 0) {
            if ((state[65] & 1) == 0) {
                setPlayerAction(23);
                state[25] = 21;
                spriteCountdown2[0] = 1;
                // Push speed is 4 for a bonus up to 7, 16 for 14 or more, else 8.
                int dir = (damageBonus2[monsterIdx] <= 7) ? 4
                        : ((damageBonus2[monsterIdx] >= 14) ? 16 : 8);
                // push player away from monster
                spriteVelX3[0] = (spriteX2[monsterIdx] > spriteX2[0]) ? -dir : dir;
            } else {
                facingLeft[0] = spriteX2[monsterIdx] > spriteX2[0];
                setPlayerAction(37);
                initSprite(state[91], 423);
                facingLeft[state[91]] = !facingLeft[0];
                state[25] = 0;
            }
            spriteVelX2[0] = 0;
            spriteFlags[monsterIdx] |= 256;
        } else {
            spriteCountdown2[0] = 0;
            releaseGrab();
            if (spriteEnergy2[0] > 0) {
                setPlayerAction(14);
                state[25] = 32;
                state[24] = 0;
                spriteVelX2[0] = 0;
                offsetY2[0] += frameDelays[0];
                spriteVelX3[0] = (spriteX2[0] > spriteX2[monsterIdx]) ? 6 : -6;
                animFrame2[0] = 42;
            } else {
                playerBounceBack((spriteX2[0] > spriteX2[monsterIdx]) ? 4 : -4);
            }
        }
    }

    public void playerBounceBack(int pushX) {
        releaseGrab();
        if (state[63] != 0) swingItem();
        setPlayerAction(15);
        spriteVelX2[0] = 0;
        state[25] = 5;
        state[18] = 1;
        spriteCountdown2[0] = 0;
        animFrame2[0] = 65535;
        spriteVelX3[0] = pushX;
        offsetY2[0] += frameDelays[0];
        lastSlot = -1;
    }

    public void releaseGrab() {
        if ((state[65] & 1) != 0) {
            // Clears bit 0 of state[65], which ends the grab.
            state[65] &= -2;
            spriteActive2[0] = true;
            spriteFlags[state[91]] &= -33;
            spriteState2[state[91]] = 1;
            initSprite(state[91], 423);
        }
    }

    public boolean tryPunch(int targetIdx) {
        // initPlayer sets state[28] to 60; while it is positive no attack lands.
        if (state[28] > 0) return false;
        if (spriteEnergy2[0] <= 0) return false;                // player already dead
        // Requires state[25] below 32 and state[50] strictly between -state[52] and state[52].
        if (state[25] >= 32
                || animFrame2[0] != 0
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
        if (spriteEnergy2[0] <= 0) return false;                // player dead

        if (state[3] == 38) return false;

        int hitDist = state[49];
        // Mirrored by the target's facing; the hit lands only when it lies strictly between
        // moveDist and state[51].
        if (facingLeft[targetIdx]) hitDist = -hitDist;

        int moveDist = bothSides ? -state[51] : 0;

        if (state[25] >= 32
                || animFrame2[0] != 0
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
        if (++spriteCountdown2[id] < 24) {
            if (spriteCountdown2[id] < frameDelays.length) {
                offsetY2[id] += frameDelays[spriteCountdown2[id]];
                if (frameDelays[spriteCountdown2[id]] == 18)
                    playEffect(24);
            } else {
                offsetY2[id] = 0;
                // Plays the landing effect once, on the tick where the table runs out, when the
                // table is shorter than 24.
                if (spriteCountdown2[id] == frameDelays.length) {
                    playEffect(24);
                }
            }
            moveIfClear(id, facingLeft[id] ? -6 : 6, 0, collisionMap2);
        } else if (spriteCountdown2[id] == 24) {
            offsetY2[id] = 0;
            spriteFlags[id] &= -8193;
            if (spriteType2[id] >= 9) {
                initSprite(id, 113 + (spriteType2[id] - 2) * 24);
                spriteVelX2[id] = 0;
            }
        } else if (spriteCountdown2[id] > 30) {
            spriteZ2[id] = 0;
            if (spriteCountdown2[id] == 31) {
                spriteVelX2[id] = 0;
            } else if (spriteCountdown2[id] > 39) {
                // pick next AI state
                animFrame2[id] = 18;
                spriteFlags[id] &= -8193;
                // bossChance holds a percentage per type; inside it, half the time the monster
                // idles and otherwise takes a random entry of its actionTable row, and outside it
                // it enters state 35 for 120 ticks.
                if (randomInt(100) < bossChance[spriteType2[id] - 2]) {
                    if (randomInt(100) < 50) {
                        spriteState2[id] = 0;
                    } else {
                        spriteState2[id] = actionTable[spriteType2[id] - 2][randomInt(actionTable[spriteType2[id] - 2].length)];
                    }
                } else {
                    spriteState2[id] = 35;
                    spriteCountdown2[id] = 120;
                    // Positive when the player is to the right, so the drift heads toward the
                    // player.
                    driftX[id] = (spriteX2[0] > spriteX2[id]) ? 4 : -4;
                }
            }
        }
    }

    public void tickBossDeath(int id) {
        if (++spriteCountdown2[id] < 24) {
            if (spriteCountdown2[id] < frameDelays.length) {
                offsetY2[id] += frameDelays[spriteCountdown2[id]];
                if (frameDelays[spriteCountdown2[id]] == 18) {
                    playEffect(24);
                    spriteFlags[id] &= -8193;
                    if (spriteType2[id] >= 9) {
                        initSprite(id, 113 + (spriteType2[id] - 2) * 24);
                        spriteVelX2[id] = 0;
                    }
                }
            } else {
                if (spriteCountdown2[id] == frameDelays.length) {
                    playEffect(24);
                }
                offsetY2[id] = 0;
            }
            moveIfClear(id, facingLeft[id] ? -6 : 6, 0, collisionMap2);
        } else if (spriteCountdown2[id] > 33) {
            if (spriteCountdown2[id] < 42) {
                // blink
                if (spriteType2[id] < 9) {
                    collided2[id] = !collided2[id];

                    if (focusState >= -1 && focusState <= 1) {
                        // Cancels the pre-increment, so the sprite stays lit and stuck in its
                        // blink phase while focusState is between -1 and 1.
                        spriteCountdown2[id]--;
                        collided2[id] = true;
                    }
                } else if (focusState == -2) {
                    focusState = -1;
                }
            } else if (spriteType2[id] < 9) {
                releaseSprite(id);
                spriteType2[id] = 0;
                gameOver = true;
                if ((spriteFlags[id] & 512) != 0) state[96] |= 1;
            } else {
                spriteFlags[id] |= 1024;
            }
        }
    }

    public void startSpecialMove(boolean returning, int companionState) {
        if (returning) {
            if (isKeyTapped(keyStates[6])) {
                facingLeft[0] = true;
                facingLeft[state[26]] = false;
            } else {
                facingLeft[0] = false;
                facingLeft[state[26]] = true;
            }
            setPlayerAction(17);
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
            spriteCountdown2[0] += 3;
        } else {
            spriteCountdown2[0] = 0;
            monsterTakeHit(state[26], state[83] > 2, 3);
            if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
                spriteX2[state[26]] = lastSafeX[state[26]];
            }
        }
        addScore(100, true);
        setPlayerAction(16);
    }

    public void spawnShotProjectile(boolean direction, int countdown) {
        int formType = (attackType[0] == 30) ? state[100] : 2;
        int shot = spawnObject(69, 65, 24, 418 - formType,
                spriteX2[0] + ((facingLeft[0] ^ direction) ? 40 : -40),
                spriteY2[0], 0);

        spriteVelX3[shot] = ((facingLeft[0] ^ direction) ? 10 : -10);
        spriteAccel2[shot] = bossDamage[formType];
        spriteZ2[shot] = menuLabels[formType];
        lifetime[shot] = countdown;
        spriteFrame[shot] = (attackType[0] == 31) ? 14 : 8;
        facingLeft[shot] = (facingLeft[0] ^ direction);

        // Caps at 2, so successive shots use forms 0, 1, 2, 2 and images 418, 417, 416, 416.
        if (state[100] < 2) ++state[100];
    }
}
