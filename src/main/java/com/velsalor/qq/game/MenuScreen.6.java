/*
 * Runs melee combat over parallel arrays in which every length-94 array is indexed by the same
 * sprite slot. Slot 0 is the player: it is the attacker in hitEnemy, and slots 33–64 are scanned
 * as item slots. A hit on an enemy goes from hitEnemy through damageSprite into applyHitReaction,
 * which makes the enemy flinch, knocks it down, or calls killSprite, which then drops an item
 * through dropItem and spawnItem. A hit on the player goes from tryHitPlayer or tryHitPlayerFacing
 * into hurtPlayer, which can end in knockOutPlayer. Shared state lives in gameVars: index 25 is
 * the player's state code, 63 the held weapon, and bit 0 of 65 is a mode that cancelRide clears
 * and that ties slot 0 to slot gameVars[91].
 */
package com.velsalor.qq.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Game canvas: sprite combat, damage, knockback, spawning of items and projectiles,
// and enemy and player state changes.
final class MenuScreen extends Canvas implements unnamed.GameHandler, Runnable {

	int screenWidth = 176;
	int screenHeight = 208;
	boolean running = false;

	static Graphics graphics = null;
	static Font smallFont;
	static Font largeFont;
	static int frameCount = 0;
	static int gameState;
	static int nextState;
	static int menuIndex;
	static String[] messages = {"", ""};
	static Random random = new Random();
	static long lastTime;
	static int[] savedProgress = new int[8];
	static int[] actionKeys = new int[7];
	static int[] gameVars = new int[144];
	static int selectedItem;
	static boolean soundEnabled;
	static boolean vibrationEnabled;
	static boolean paused;
	static boolean[] flags = new boolean[20];

	static int[] spriteLayer = new int[94];
	static int[] actorSpriteId = new int[94];
	static int[] spriteZ = new int[94];
	static int[] attackId = new int[94];
	static int[] effectTimer = new int[94];
	static int[] effectMode = new int[94];
	static boolean[] spriteVisible = new boolean[94];
	static boolean[] spriteEnabled = new boolean[94];
	static boolean[] spriteShadow = new boolean[94];
	static int[] spriteColor = new int[94];
	static int[] spritePriority = new int[94];
	static boolean[] spriteFacingLeft = new boolean[94];
	static int[] actorStun = new int[94];
	static int[] animDelay = new int[94];
	static int[] animCounter = new int[94];
	static boolean stageCleared;
	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteY = new int[94];
	// Height above ground in 8.8 fixed point
	static int[] spriteHeight = new int[94];
	static int[] spriteAccelZ = new int[94];
	static int[] spriteVelX = new int[94];
	static int[] spriteVelY = new int[94];
	static int[] spriteVelZ = new int[94];
	static int[] spriteOffsetX = new int[94];
	static int[] spriteOffsetZ = new int[94];
	static int[] savedX = new int[94];

	// AI / status
	static int[] spriteTimer = new int[94];
	static int[] spriteSkill = new int[94];
	static int[] spriteScore = new int[94];

	// Combat
	static int[] spriteHitPoints = new int[94];
	static int[] maxHitPoints = new int[94];
	static int[] actorTargetId = new int[94];
	static int[] actorSkill = new int[94];
	static int[] currentAction = new int[94];
	static boolean[] active = new boolean[94];
	static int[] spriteFlags = new int[94];
	static int[] spriteStatus = new int[94];
	static int[] charStyles = new int[94];
	static int[] ownerSprite = new int[94];
	static int[] hitSound = new int[94];
	static int[] actorSound = new int[94];
	static int[] charSrcW = new int[94];
	static int[] charSrcH = new int[94];
	static int[] damageValue = new int[94];
	static int[] bodyType = new int[94];
	static boolean[] hitFromLeft = new boolean[94];
	static int[] hitboxOffsetX = new int[94];
	static int[] hitboxOffsetY = new int[94];
	static int[] hitboxX = new int[94];
	static int[] hitboxY = new int[94];
	/**
	 * hitEnemy and hurtPlayer append the hit slot here at index gameVars[22] and then increment
	 * it, so gameVars[22] works as the entry count.
	 */
	static int[] actorGroup = new int[94];
	static boolean gameOver;
	static int[] playerStats = new int[17];
	static boolean autoPlayFlag;
	static boolean statsSaved;
	static short[] collisionMap;
	static short[] spriteDefs = new short[449];
	static short[][] animTable;
	static short[] animIndexB;
	static short[] animIndexC;

	/**
	 * Starts at -2; updateDefeat moves it to -1 when a type 9+ sprite blinks, and while it is in
	 * -1..1 the blinking of lower types is held back.
	 */
	static int activeSprite = -2;
	static int activeScript = -1;

	static short[] goldTable;
	static short[] glyphIds;
	static short[] catchChance;
	static short[][] comboScores;
	static short[] cameraOffsets;

	/**
	 * Multiplies every damage value at the end of damageSprite.
	 */
	private int attackMultiplier = 1;
	/**
	 * respawnPlayer restores the player's hit points to 100 times this value.
	 */
	private int difficulty = 1;

	// Checks whether offset j lies within l and offset i - j lies in the reach k (doubled backwards when flag is set)
	public boolean isInRange(int i, int j, int k, int l, boolean flag) {
		if(!spriteFacingLeft[0] && flag)
			return false;
		if(j < -l || j > l)
			return false;
		int i1 = i - j;
		int j1 = flag ? k * 2 : k;
		if(i1 < -j1 || i1 > k)
			return false;
		else
			return true;
	}

	/**
	 * Only sprites marked 0x2000 (grabSprite sets this mark) look for a target in a 16 by 16 area.
	 * A result of 0 means no target was found, and a found target is hit and forced into a
	 * knockdown.
	 */
	public void checkThrownHit(int i) {
		if((spriteFlags[i] & 0x2000) == 0)
			return;
		int j = findHitTarget(i, 16, 16);
		if(j == 0) {
			return;
		} else {
			playSound(16);
			hitSprite(j, 2);
			applyHitReaction(j, true, 3);
			return;
		}
	}

	/**
	 * Removes sprites in item slots 33–64 whose status is 8 or 10. Types 43–50 with status 10 are
	 * kept unless gameVars[43] is 3. The type is cleared before removeSprite is called.
	 */
	public void clearItems() {
		for(int i = 33; i < 65; i++) {
			if(spriteType[i] == 0)
				continue;
			if(spriteStatus[i] != 8 && spriteStatus[i] != 10)
				continue;
			if(gameVars[43] != 3 && spriteType[i] >= 43 && spriteType[i] <= 50 && spriteStatus[i] == 10)
				continue;
			spriteType[i] = 0;
			removeSprite(i);
		}

	}

	/**
	 * The player in slot 0 is the attacker. The enemy is turned to face the player, and when
	 * gameVars[20] is 5 it is also nudged 1 pixel through the collision map.
	 */
	public void hitEnemy(int i, boolean flag, int j, boolean flag1) {
		hitFromLeft[i] = spriteX[0] < spriteX[i];
		spriteFacingLeft[i] = spriteX[0] > spriteX[i];
		if(gameVars[20] == 5)
			moveSprite(i, 1, 0, collisionMap);
		if(flag1) {
			// Graphic 430 is used 24 pixels above the enemy when the weapon is 1, 3, 4, 6 or 7
			// with attack 3, or when gameVars[65] bit 0 is set with any attack but 34. Otherwise a
			// spark is drawn between the hitboxes.
			if((gameVars[63] != 3 && gameVars[63] != 6 && gameVars[63] != 7 && gameVars[63] != 1 && gameVars[63] != 4 || attackId[0] != 3)
					&& ((gameVars[65] & 1) == 0 || attackId[0] == 34)) {
				spawnHitSpark(0, i);
			} else {
				int k = spawnSprite(256, 65, 24, 430, spriteX[i], spriteY[i] - 24, 0);
				spriteFlags[k] |= 0x10;
			}
		}
		damageSprite(i, damageValue[0]);
		onSpriteDamaged(i);
		if(actorTargetId[i] == 0)
			actorTargetId[i] = 15;
		// No score is awarded while the player state is 36, the value respawnPlayer sets.
		if(gameVars[25] != 36) {
			if(attackId[0] <= 38)
				addScore(animIndexB[attackId[0]], true);
			else
			if(attackId[0] == 39) {
				// The column is charSrcH/2 capped at 2: charSrcH 3 gives 1 and charSrcH 5 gives 2.
				// It is read before this hit is added at the next step.
				int l = charSrcH[i] <= 4 ? charSrcH[i] / 2 : 2;
				addScore(comboScores[playerStats[6]][l], true);
			} else
			if(attackId[0] == 40)
				addScore(500 + (charSrcH[i] >= 4 ? 100 : 0), true);
		}
		// Each hit adds the attacker's charSrcW, and a total of 6 forces a knockdown that resets
		// it to 0. With charSrcW 2 the totals are 2, 4, 6, so the third hit knocks the enemy down.
		charSrcH[i] += charSrcW[0];
		if(charSrcH[i] < 0)
			charSrcH[i] = 0;
		else
		if(charSrcH[i] >= 6)
			flag = true;
		if(flag)
			charSrcH[i] = 0;
		spriteStatus[i] = 3;
		spriteTimer[i] = 2;
		actorGroup[gameVars[22]++] = i;
		actorSpriteId[i] = 3;
		applyHitReaction(i, flag, j);
	}

	/**
	 * Places the spark at the midpoint of the two hitbox positions, the first from hitboxX/Y and
	 * the second from hitboxOffsetX/Y, moved by a random jitter on each axis.
	 */
	public void spawnHitSpark(int i, int j) {
		spawnSprite(256, 65, 24, 429, (hitboxX[i] + spriteX[i] + (hitboxOffsetX[j] + spriteX[j])) / 2 + (nextRandom(9) - 4), (hitboxY[i] + spriteY[i] + (hitboxOffsetY[j] + spriteY[j])) / 2 + (nextRandom(9) - 4), 16);
	}

	/**
	 * Chooses graphic 430 when weapon 1, 3, 4, 6 or 7 is used with attack 3, or when gameVars[65]
	 * bit 0 is set with an attack other than 34. Otherwise it uses 429. Every spawn gets flag
	 * 0x10.
	 */
	public void spawnHitSparkAt(int i, int j) {
		if(gameVars[63] == 3 || gameVars[63] == 1 || gameVars[63] == 6 || gameVars[63] == 7 || gameVars[63] == 4) {
			if(attackId[0] != 3) {
				if((gameVars[65] & 1) == 0 || attackId[0] == 34) {
					int k = spawnSprite(256, 65, 24, 429, i, j, 0);
					spriteFlags[k] |= 0x10;
				} else {
					int l = spawnSprite(256, 65, 24, 430, i, j, 0);
					spriteFlags[l] |= 0x10;
				}
			} else {
				int i1 = spawnSprite(256, 65, 24, 430, i, j, 0);
				spriteFlags[i1] |= 0x10;
			}
		} else if((gameVars[65] & 1) == 0 || attackId[0] == 34) {
			int j1 = spawnSprite(256, 65, 24, 429, i, j, 0);
			spriteFlags[j1] |= 0x10;
		} else {
			int k1 = spawnSprite(256, 65, 24, 430, i, j, 0);
			spriteFlags[k1] |= 0x10;
		}
	}

	/**
	 * The order matters because of integer rounding. For 7 damage, the gameVars[27] bonus makes it
	 * 7+3=10, the 0x1000 bonus makes it 10+2=12, and then the multiplier applies. Hit points never
	 * go below 0.
	 */
	public void damageSprite(int i, int j) {
		if(gameVars[27] > 0)
			j += j >> 1;
		if((gameVars[65] & 1) != 0 && (spriteFlags[gameVars[91]] & 0x1000) != 0)
			j += j / 5;
		j *= attackMultiplier;
		spriteHitPoints[i] -= j;
		if(spriteHitPoints[i] < 0)
			spriteHitPoints[i] = 0;
	}

	public void applyHitReaction(int i, boolean flag, int j) {
		if(spriteHitPoints[i] > 0) {
			// -97 is ~0x60, which clears flags 0x20 and 0x40.
			spriteFlags[i] &= -97;
			// A knockdown happens when it is forced, when gameVars[20] is 6, or when the enemy is
			// airborne and its status is not 10. Each enemy type owns a 24-entry animation block
			// that starts at type 2.
			if(flag || gameVars[20] == 6 || spriteHeight[i] != 0 && spriteStatus[i] != 10) {
				actorStun[i] = 0;
				setAnimation(i, 108 + (spriteType[i] - 2) * 24);
				spriteStatus[i] = 1;
				spriteTimer[i] = 0;
				spriteSkill[i] = -1;
				charSrcH[i] = 0;
				// Applies the first step of the cameraOffsets fall curve, which updateFall then
				// continues.
				spriteZ[i] += cameraOffsets[0];
				spriteTimer[i] = 0;
			} else {
				setAnimation(i, 105 + (spriteType[i] - 2) * 24);
				spriteSkill[i] = j;
				spriteStatus[i] = 37;
				// The push speed comes from the attacker's charSrcW: up to 2 gives 2, 3–4 gives 4,
				// and 5 or more gives 8. The push is directed away from the player.
				int k = 0;
				if(charSrcW[0] <= 2)
					k = 2;
				else
				if(charSrcW[0] >= 5)
					k = 8;
				else
					k = 4;
				spriteVelX[i] = spriteX[0] <= spriteX[i] ? k : -k;
				// updateKnockback decrements before testing, so a timer of 3 gives three moves and
				// the enemy returns to idle on the fourth call.
				spriteTimer[i] = 3;
			}
		} else {
			killSprite(i);
		}
	}

	public void killSprite(int i) {
		// Status 5 or 1 means a fall is already running, so the timer and the first z offset are
		// not applied again.
		if(spriteStatus[i] != 5 && spriteStatus[i] != 1) {
			spriteTimer[i] = 0;
			spriteZ[i] += cameraOffsets[0];
		}
		spriteFlags[i] &= -97;
		spriteSkill[i] = -1;
		spriteStatus[i] = 5;
		dropItem(i);
		setAnimation(i, 107 + (spriteType[i] - 2) * 24);
		actorStun[i] = 0;
	}

	public void updateKnockback(int i, int j) {
		spriteTimer[i]--;
		if(spriteTimer[i] < 0) {
			spriteStatus[i] = 0;
			setAnimation(i, 93 + j);
		} else {
			moveSprite(i, spriteVelX[i], 0, collisionMap);
		}
	}

	/**
	 * A negative effectTimer ends the effect, restores the idle animation 93+j and clears flag
	 * 0x800.
	 */
	public void updateEffectState(int i, int j) {
		if(effectTimer[i] < 0) {
			spriteStatus[i] = 0;
			setAnimation(i, 93 + j);
			spriteFlags[i] &= 0xfffff7ff;
		} else
		if(effectMode[i] == 2) {
			moveSprite(i, spriteX[0] <= spriteX[i] ? 8 : -8, 0, collisionMap);
			if(effectTimer[i] == 0 && gameVars[63] != 5) {
				spriteStatus[i] = 0;
				setAnimation(i, 93 + j);
				spriteFlags[i] &= 0xfffff7ff;
			}
		} else {
			// On every fourth call, two type 74 particles spawn at random horizontal offsets.
			// Shifting binds looser than subtraction, so (-48 - r) becomes a pixel height in 8.8
			// format.
			if((spriteTimer[i] & 3) == 0) {
				int k = spawnSprite(74, 65, 24, 412, spriteX[i] + (nextRandom(48) - 24), spriteY[i] + 1, 0);
				spriteHeight[k] = -48 - nextRandom(24) << 8;
				ownerSprite[k] = i;
				k = spawnSprite(74, 65, 24, 412, spriteX[i] + (nextRandom(48) - 24), spriteY[i] + 1, 0);
				spriteHeight[k] = -48 - nextRandom(24) << 8;
				ownerSprite[k] = i;
			}
			spriteTimer[i]++;
		}
	}

	public void updateHeldSprite(int i) {
		// In state 34, which startGrab sets, the held sprite follows the player using its offsets.
		// For example, an offsetZ of -32 places it 32 pixels above the player. savedX keeps the
		// player's last x.
		if(gameVars[25] == 34) {
			savedX[i] = spriteX[0];
			spriteHeight[i] = spriteHeight[0] + (spriteOffsetZ[i] << 8);
			spriteX[i] = spriteX[0] + spriteOffsetX[i];
		} else {
			if(playerStats[6] == 1 && currentAction[0] == 31) {
				moveSprite(i, spriteX[0] + (spriteFacingLeft[0] ? -36 : 36) - spriteX[i], 0, collisionMap);
				spriteFacingLeft[i] = spriteFacingLeft[0];
			} else
				spriteFacingLeft[i] = spriteFacingLeft[0] ? false : true;
			// If the zero-distance move fails the collision test, the sprite goes back to the last
			// position recorded in state 34.
			if(!moveSprite(i, 0, 0, collisionMap))
				spriteX[i] = savedX[i];
			spriteHeight[i] = 0;
			spriteY[i] = spriteY[0];
			linkSprite(i, 0, ownerSprite[i]);
			addScore(gameVars[93], true);
		}
	}

	/**
	 * i is the horizontal speed in the facing direction, j the vertical velocity and k the
	 * vertical acceleration. The target slot is gameVars[26], placed 4 pixels ahead and 32 pixels
	 * up with status 12.
	 */
	public void startGrab(int i, int j, int k, int l) {
		gameVars[25] = 34;
		spriteVelX[0] = spriteFacingLeft[0] ? -i : i;
		spriteVelY[0] = 0;
		spriteVelZ[0] = j;
		spriteAccelZ[0] = k;
		setPlayerAction(31);
		spriteX[gameVars[26]] = spriteX[0];
		spriteHeight[gameVars[26]] = spriteHeight[0];
		spriteOffsetX[gameVars[26]] = spriteFacingLeft[0] ? -4 : 4;
		spriteOffsetZ[gameVars[26]] = -32;
		actorStun[gameVars[26]] = 1;
		setAnimation(gameVars[26], 105 + (spriteType[gameVars[26]] - 2) * 24);
		ownerSprite[gameVars[26]] = l;
		spriteStatus[gameVars[26]] = 12;
		spriteY[gameVars[26]] = spriteY[0];
	}

	public void resetPlayerState() {
		spriteHeight[0] = 0;
		spriteVelX[0] = 0;
		gameVars[20] = 0;
		gameVars[25] = 0;
		setPlayerAction(2);
	}

	public void startPlayerFall() {
		gameVars[25] = 33;
		setPlayerAction(5);
		// When flag 1 is set, the timer is started at -128 instead.
		if(isFlagSet(1))
			spriteTimer[0] = -128;
		clearState(0);
		activeScript = -1;
		gameVars[142] = 12;
		// A held weapon is dropped at the player's position and the weapon slot is cleared.
		if(gameVars[63] != 0)
			dropHeldItem(gameVars[64], spriteX[0], spriteY[0]);
		triggerEvent(1);
	}

	public void startSpecialMove(int i) {
		// playerStats[6] value 3 takes a separate path that skips the sound and the state 9 setup.
		if(playerStats[6] == 3) {
			gameVars[99] = 0;
			gameVars[100] = 0;
			gameVars[25] = 14;
			setPlayerAction(31);
		} else {
			gameVars[20] = 9;
			gameVars[75] = 0;
			setPlayerAction(i);
			gameVars[25] = 2;
			gameVars[19] = 12;
			playSound(14);
			hitSound[0] = 19;
			gameVars[99] = 0;
		}
	}

	public void spawnTrail(int i) {
		// A source with status 10 during player state 10 returns the player to idle action 2
		// before the trail spawns.
		if(spriteStatus[i] == 10 && gameVars[25] == 10) {
			gameVars[25] = 0;
			setPlayerAction(2);
		}
		// The trail copies the source's height and facing, is drawn 12 further in z and lasts 10
		// ticks.
		int j = spawnSprite(73, 65, 24, 410, spriteX[i], spriteY[i] + 1, 0);
		ownerSprite[j] = i;
		spriteHeight[j] = spriteHeight[i];
		spriteTimer[j] = 10;
		spriteFacingLeft[j] = spriteFacingLeft[i];
		spriteZ[j] = spriteZ[i] + 12;
	}

	public void randomizePosition(int i) {
		// When gameVars[43] is 0, the y band is narrower: 162 plus 0–41 instead of 122 plus 0–109.
		if(gameVars[43] == 0) {
			spriteX[i] = nextRandom(240);
			spriteY[i] = 162 + nextRandom(42);
		} else {
			spriteX[i] = nextRandom(240);
			spriteY[i] = 122 + nextRandom(110);
		}
	}

	public void resetToIdle(int i, int j) {
		spriteStatus[i] = 0;
		spriteSkill[i] = 3;
		spriteHeight[i] = 0;
		actorStun[i] = 0;
		setAnimation(i, j);
	}

	public void startGuard(int i, int j) {
		spriteStatus[i] = 34;
		spriteSkill[i] = 2;
		spriteTimer[i] = 4;
		spriteHeight[i] = 0;
		actorStun[i] = 0;
		setAnimation(i, j);
	}

	public void playAttackSound() {
		// Weapon attack 3 takes priority over the attacker's own hit sound, and a hitSound of 0
		// plays nothing.
		if(attackId[0] == 3 && (gameVars[63] == 3 || gameVars[63] == 6 || gameVars[63] == 7 || gameVars[63] == 4 || gameVars[63] == 1))
			playSound(19);
		else
		if(attackId[0] == 3 && gameVars[63] == 5)
			playSound(18);
		else
		if(hitSound[0] != 0)
			playSound(hitSound[0]);
	}

	public void dropItem(int i) {
		int j;
		// Finds the first free item slot. When all 32 slots are used, no item drops.
		for(j = 33; j < 65; j++) {
			if(spriteType[j] == 0)
				break;
		}

		if(j == 65)
			return;
		if(bodyType[i] == 0)
			return;
		// Bodies 51–53 drop only when bit 1, 2 or 4 of playerStats[7] is set. Those bodies drop
		// whenever allowed, and all others drop on a 50 in 100 roll.
		if(bodyType[i] == 53 && (playerStats[7] & 1) == 0)
			return;
		if(bodyType[i] == 52 && (playerStats[7] & 2) == 0)
			return;
		if(bodyType[i] == 51 && (playerStats[7] & 4) == 0)
			return;
		if(bodyType[i] >= 51 || nextRandom(100) < 50)
			spawnItem(bodyType[i], spriteX[i], spriteY[i]);
	}

	public void spawnItem(int i, int j, int k) {
		// The table is indexed by type minus 24, so i must be at least 24.
		int l = spawnSprite(i, 33, 32, animIndexC[i - 24], j, k, 0);
		// Values of 8192 and above carry an image index in their low 13 bits. The image is centred
		// horizontally and raised by its height minus 4.
		if(animIndexC[i - 24] >= 8192) {
			actorSpriteId[l] = -getImageWidth(spriteDefs[animIndexC[i - 24] & 0x1fff]) / 2;
			spriteZ[l] = -getImageHeight(spriteDefs[animIndexC[i - 24] & 0x1fff]) + 4;
		}
		spriteFlags[l] |= 8;
		actorSkill[l] = 0;
		spriteStatus[l] = 0;
	}

	public void dropHeldItem(int i, int j, int k) {
		int l = spawnSprite(i, 33, 32, animIndexC[i - 24], j, k, 0);
		if(animIndexC[i - 24] >= 8192) {
			actorSpriteId[l] = -getImageWidth(spriteDefs[animIndexC[i - 24] & 0x1fff]) / 2;
			spriteZ[l] = -getImageHeight(spriteDefs[animIndexC[i - 24] & 0x1fff]) + 4;
		}
		// Clears the held weapon. The item gets status 10 without flag 8 and is tossed up from 48
		// pixels high (-12288/256) with a vertical speed of -10 pixels (-2560/256).
		gameVars[63] = 0;
		spriteFlags[l] &= 0xfffffff7;
		actorSkill[l] = 0;
		spriteStatus[l] = 10;
		spriteHeight[l] = -12288;
		spriteVelZ[l] = -2560;
		spriteVelX[l] = 3;
	}

	public void clearProjectiles() {
		// Scans slots 1–88 and clears sparks (256), trails (73) and the other listed types.
		for(int i = 1; i < 89; i++)
			if(spriteType[i] == 64 || spriteType[i] == 256 || spriteType[i] == 75 || spriteType[i] == 73 || spriteType[i] == 69) {
				spriteType[i] = 0;
				removeSprite(i);
			}

	}

	public void throwWeapon() {
		// Spawns at the player's y plus its height in whole pixels (8.8 shifted by 8). The throw
		// starts with a vertical velocity of -3328, which is -13 pixels in 8.8.
		int i = spawnSprite(254, 65, 24, glyphIds[gameVars[63]], spriteX[0], spriteY[0] + (spriteHeight[0] >> 8), 0);
		if(glyphIds[gameVars[63]] >= 8192) {
			actorSpriteId[i] = -getImageWidth(spriteDefs[glyphIds[gameVars[63]] - 8192]) / 2;
			spriteZ[i] = -getImageHeight(spriteDefs[glyphIds[gameVars[63]] - 8192]) + 4;
		}
		spriteFlags[i] |= 0x10;
		spriteVelX[i] = spriteFacingLeft[0] ? -3 : 3;
		spriteVelZ[i] = -3328;
		gameVars[63] = 0;
	}

	public void saveStats() {
		statsSaved = true;
		gameVars[108] = savedProgress[5];
		gameVars[109] = savedProgress[0];
		gameVars[110] = savedProgress[1];
	}

	public void respawnPlayer() {
		spriteHitPoints[0] = 100 * difficulty;
		spriteX[0] = 120;
		spriteY[0] = 194;
		// -49664 is -194 pixels in 8.8, so the player drops in from above.
		spriteHeight[0] = -49664;
		spriteVelZ[0] = 0;
		actorStun[0] = 0;
		spriteZ[0] = 0;
		spriteSkill[0] = 10;
		gameVars[63] = 0;
		setPlayerAction(0);
		// State 36 suppresses scoring in hitEnemy while the respawn knockdowns below run.
		gameVars[25] = 36;
		// Knocks down every enabled enemy in slots 1–32 whose spriteSkill is 0. The base damage is
		// 8, or hit points minus 1 for weaker enemies, before the damageSprite bonuses apply.
		for(int i = 1; i < 33; i++)
			if(spriteType[i] != 0 && (spriteFlags[i] & 1) != 0 && spriteSkill[i] == 0) {
				currentAction[i] = 0;
				spriteFlags[i] &= 0xfffff7ff;
				if(spriteHitPoints[i] > 8)
					damageValue[0] = 8;
				else
					damageValue[0] = spriteHitPoints[i] - 1;
				hitEnemy(i, true, 3, false);
				onSpriteDamaged(i);
			}

		gameVars[60] = 90;
		gameVars[47] = 0;
		gameVars[27] = 0;
		// tryHitPlayer and tryHitPlayerFacing refuse hits while gameVars[28] is above 0.
		gameVars[28] = 60;
		if(autoPlayFlag) {
			if(gameVars[43] != 5)
				gameVars[46] = 99;
		} else {
			gameVars[46] = goldTable[gameVars[43]];
		}
	}

	public void hurtPlayer(int i, int j) {
		actorGroup[gameVars[22]++] = 0;
		actorSpriteId[0] = 2;
		spriteHeight[0] = 0;
		if((gameVars[65] & 1) == 0) {
			hitFromLeft[0] = spriteX[j] < spriteX[0];
			spriteFacingLeft[0] = spriteX[j] > spriteX[0];
		}
		applyPlayerDamage(i);
		// Attackers of type below 16 fill gameVars 30–33 with their hit points and style and set
		// gameVars[84] to 30.
		if(spriteType[j] < 16) {
			gameVars[30] = spriteHitPoints[j];
			gameVars[31] = maxHitPoints[j];
			gameVars[84] = 30;
			gameVars[32] = spriteType[j] - 2;
			gameVars[33] = charStyles[j];
		}
		// Each hit adds the attacker's charSrcW, and a total of 20 triggers a knockdown that
		// resets it to 0. With 7 per hit the totals are 7, 14, 21, so the third hit knocks the
		// player down.
		gameVars[24] += charSrcW[j];
		if((gameVars[65] & 1) != 0)
			gameVars[98] += i;
		spriteSkill[0] = actorSound[j];
		if(spriteType[j] != 64)
			spawnHitSpark(j, 0);
		else
			spawnSprite(256, 65, 24, 429, spriteX[j], spriteY[j] + (spriteHeight[j] >> 8), 16);
		onKeyPress(12);
		playSound(hitSound[j]);
		gameVars[20] = 0;
		if(gameVars[24] < 20 && spriteHitPoints[0] > 0) {
			if((gameVars[65] & 1) == 0) {
				setPlayerAction(23);
				gameVars[25] = 21;
				spriteTimer[0] = 1;
				int k2 = 0;
				// The stagger push is 4 for charSrcW up to 7, 8 for 8–13, and 16 for 14 or more,
				// directed away from the attacker.
				if(charSrcW[j] <= 7)
					k2 = 4;
				else
				if(charSrcW[j] >= 14)
					k2 = 16;
				else
					k2 = 8;
				spriteVelX[0] = spriteX[j] <= spriteX[0] ? k2 : -k2;
			} else {
				// With gameVars[65] bit 0 set, the sprite in gameVars[91] plays animation 423
				// instead, and the player does not stagger.
				spriteFacingLeft[0] = spriteX[j] > spriteX[0];
				setPlayerAction(37);
				setAnimation(gameVars[91], 423);
				spriteFacingLeft[gameVars[91]] = !spriteFacingLeft[0];
				gameVars[25] = 0;
			}
			actorStun[0] = 0;
			spriteFlags[j] |= 0x100;
		} else {
			spriteTimer[0] = 0;
			cancelRide();
			if(spriteHitPoints[0] > 0) {
				setPlayerAction(14);
				gameVars[25] = 32;
				gameVars[24] = 0;
				actorStun[0] = 0;
				spriteZ[0] += cameraOffsets[0];
				spriteVelX[0] = spriteX[0] <= spriteX[j] ? -6 : 6;
				spriteSkill[0] = 42;
			} else {
				knockOutPlayer(spriteX[0] > spriteX[j] ? 4 : -4);
			}
		}
	}

	/**
	 * i is the horizontal velocity of the knockout. A held weapon is thrown first so that it is
	 * not lost.
	 */
	public void knockOutPlayer(int i) {
		cancelRide();
		if(gameVars[63] != 0)
			throwWeapon();
		setPlayerAction(15);
		actorStun[0] = 0;
		gameVars[25] = 5;
		gameVars[18] = 1;
		spriteTimer[0] = 0;
		spriteSkill[0] = 65535;
		spriteVelX[0] = i;
		spriteZ[0] += cameraOffsets[0];
		activeScript = -1;
	}

	public void cancelRide() {
		// Clears bit 0 of gameVars[65], removes flag 0x20 from the sprite in gameVars[91], and
		// sets that sprite to status 1.
		if((gameVars[65] & 1) != 0) {
			gameVars[65] &= 0xfffffffe;
			active[0] = true;
			spriteFlags[gameVars[91]] &= 0xffffffdf;
			spriteStatus[gameVars[91]] = 1;
			setAnimation(gameVars[91], 423);
		}
	}

	public boolean tryHitPlayer(int i) {
		if(gameVars[28] > 0)
			return false;
		if(spriteHitPoints[0] <= 0)
			return false;
		// gameVars[50], [52] and [53] must be set before the call. The depth gap has to lie
		// strictly inside plus or minus gameVars[52].
		if(gameVars[25] < 32 && spriteSkill[0] == 0 && -gameVars[52] < gameVars[50] && gameVars[50] < gameVars[52] && hitboxOverlaps(i, 0)) {
			hurtPlayer(gameVars[53], i);
			return true;
		} else {
			return false;
		}
	}

	public boolean tryHitPlayerFacing(int i, boolean flag) {
		if(gameVars[28] > 0)
			return false;
		if(spriteHitPoints[0] <= 0)
			return false;
		if(gameVars[3] == 38)
			return false;
		// The distance is mirrored when the attacker faces left, so it must lie in (0, reach), or
		// in (-reach, reach) when flag is set. For example, 10 facing left becomes -10 and only
		// hits with flag set and a reach above 10.
		int j = gameVars[49];
		if(spriteFacingLeft[i])
			j = -j;
		int k = 0;
		if(flag)
			k = -gameVars[51];
		if(gameVars[25] < 32 && spriteSkill[0] == 0 && k < j && j < gameVars[51] && -gameVars[52] < gameVars[50] && gameVars[50] < gameVars[52]) {
			hurtPlayer(gameVars[53], i);
			return true;
		} else {
			return false;
		}
	}

	public void updateFall(int i) {
		spriteTimer[i]++;
		// For the first 23 ticks, the sprite follows the cameraOffsets curve and slides 6 pixels
		// per tick. The landing sound plays on an offset of 18 or when the curve runs out.
		if(spriteTimer[i] < 24) {
			if(spriteTimer[i] < cameraOffsets.length) {
				spriteZ[i] += cameraOffsets[spriteTimer[i]];
				if(cameraOffsets[spriteTimer[i]] == 18)
					playSound(24);
			} else {
				spriteZ[i] = 0;
				if(spriteTimer[i] == cameraOffsets.length)
					playSound(24);
			}
			moveSprite(i, spriteFacingLeft[i] ? -6 : 6, 0, collisionMap);
		} else
		if(spriteTimer[i] == 24) {
			spriteZ[i] = 0;
			spriteFlags[i] &= 0xffffdfff;
			if(spriteType[i] >= 9) {
				setAnimation(i, 113 + (spriteType[i] - 2) * 24);
				actorStun[i] = 0;
			}
		} else
		if(spriteTimer[i] > 30) {
			spriteHeight[i] = 0;
			if(spriteTimer[i] == 31)
				actorStun[i] = 0;
			else
			if(spriteTimer[i] > 39) {
				spriteSkill[i] = 18;
				spriteFlags[i] &= 0xffffdfff;
				// If the catch roll succeeds, the enemy goes idle or picks a random status from
				// its animTable row with even odds. If it fails, it enters status 35 for 120
				// ticks.
				if(nextRandom(100) < catchChance[spriteType[i] - 2]) {
					if(nextRandom(100) < 50)
						spriteStatus[i] = 0;
					else
						spriteStatus[i] = animTable[spriteType[i] - 2][nextRandom(animTable[spriteType[i] - 2].length)];
				} else {
					spriteStatus[i] = 35;
					spriteTimer[i] = 120;
					spriteOffsetX[i] = spriteX[0] <= spriteX[i] ? -4 : 4;
				}
			}
		}
	}

	public void updateDefeat(int i) {
		spriteTimer[i]++;
		if(spriteTimer[i] < 24) {
			if(spriteTimer[i] < cameraOffsets.length) {
				spriteZ[i] += cameraOffsets[spriteTimer[i]];
				if(cameraOffsets[spriteTimer[i]] == 18) {
					playSound(24);
					// Landing clears the thrown mark 0x2000 and switches types 9 and up to their
					// animation at offset 113.
					spriteFlags[i] &= 0xffffdfff;
					if(spriteType[i] >= 9) {
						setAnimation(i, 113 + (spriteType[i] - 2) * 24);
						actorStun[i] = 0;
					}
				}
			} else {
				if(spriteTimer[i] == cameraOffsets.length)
					playSound(24);
				spriteZ[i] = 0;
			}
			moveSprite(i, spriteFacingLeft[i] ? -6 : 6, 0, collisionMap);
		} else
		if(spriteTimer[i] > 33) {
			// From tick 34 to 41, types below 9 blink. While activeSprite is in -1..1 the timer is
			// held back and the sprite stays visible, so the blinking waits.
			if(spriteTimer[i] < 42) {
				// Blink before removal
				if(spriteType[i] < 9) {
					spriteVisible[i] = !spriteVisible[i];
					if(activeSprite >= -1 && activeSprite <= 1) {
						spriteTimer[i]--;
						spriteVisible[i] = true;
					}
				} else
				if(activeSprite == -2)
					activeSprite = -1;
			} else
			if(spriteType[i] < 9) {
				removeSprite(i);
				spriteType[i] = 0;
				gameOver = true;
				if((spriteFlags[i] & 0x200) != 0)
					gameVars[96] |= 1;
			} else {
				spriteFlags[i] |= 0x400;
			}
		}
	}

	public void grabSprite(boolean flag, int i) {
		// The key in actionKeys[6] sets the facing: when held, the player faces left and the
		// target right.
		if(flag) {
			if(isKeyDown(actionKeys[6])) {
				spriteFacingLeft[0] = true;
				spriteFacingLeft[gameVars[26]] = false;
			} else {
				spriteFacingLeft[0] = false;
				spriteFacingLeft[gameVars[26]] = true;
			}
			setPlayerAction(17);
			playSound(13);
		} else
		if(spriteFacingLeft[0])
			spriteFacingLeft[gameVars[26]] = false;
		else
			spriteFacingLeft[gameVars[26]] = true;
		addScore(100, true);
		linkSprite(gameVars[26], 0, i);
		gameVars[25] = 11;
		// Marks the target for checkThrownHit, and state 11 records the grab.
		spriteFlags[gameVars[26]] |= 0x2000;
	}
}
