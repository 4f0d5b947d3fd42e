/*
 * Runs the per-frame gameplay of a side-scrolling fighter. All state lives in static parallel
 * arrays indexed by sprite slot, plus the shared integer array gameVars. Every hit test measures
 * distance from slot 0 and then changes an AI state code in spriteAi, which the per-state updaters
 * (updateAi, updateKnockback, updateStun) read on later frames. Vertical motion is kept as an 8.8
 * fixed-point offset in spriteSubY, driven by spriteGravity. Item pickups become score, energy,
 * spawned sprites, timers or weapon resource loads, and the end-of-stage totals are drained into
 * the score 1000 at a time.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Listener;

/**
 * Every 94-entry array below is indexed by the same sprite slot number, so one index names one
 * actor across all of them.
 */
final class MenuScreen extends Canvas implements Listener, Runnable {

	int screenWidth = 176;
	int screenHeight = 208;
	boolean paused = false;
	static tenchi2 game;

	static Graphics graphics = null;

	static Font smallFont;
	static Font largeFont;
	static int frameCount = 0;
	static int selectedIndex;
	static int frameCount2;
	static String[] messages = { "", "" };
	/**
	 * Entries 0 and 5 are read as key bit masks and tested against the masks in actionKeys; a
	 * press is only counted while entry 0 is zero.
	 */
	static int[] keyHeld2 = new int[8];
	static int[] actionKeys = new int[7];
	static int[] keyCodes = new int[21];
	/**
	 * Shared game state addressed by fixed indices, for example 79/80 for the confirm double-press
	 * window, 103/104 for the special double-tap window and 81/82 for the horizontal and vertical
	 * hit reach.
	 */
	static int[] gameVars = new int[144];
	static int frameFlags;
	static boolean soundEnabled;
	static boolean levelReady;
	static boolean loaded;
	static boolean[] flags = new boolean[20];

	static int[] spriteX2 = new int[94];
	static int[] actorMaxHp = new int[94];
	static int[] actorTimer2 = new int[94];
	static int[] actorAnim = new int[94];
	static boolean[] spriteActive = new boolean[94];
	static boolean[] actorFlagF = new boolean[94];
	static boolean[] spriteFacingLeft = new boolean[94];
	static int[] actorStun = new int[94];
	static int[] actorGroup = new int[94];
	static int[] actorLayer = new int[94];
	static int[] actorSlot = new int[94];
	static boolean fightingFlag;
	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteY = new int[94];
	/**
	 * Vertical offset in 8.8 fixed point: it is shifted right by 8 to get pixels, and a value of
	 * zero or more counts as landed.
	 */
	static int[] spriteSubY = new int[94];
	static int[] actorScore = new int[94];
	static int[] spriteVelX = new int[94];
	static int[] spriteVelY = new int[94];
	/**
	 * Subtracted from spriteSubY each frame by updateKnockback, which then lowers it by 512, so it
	 * acts as a vertical speed.
	 */
	static int[] spriteGravity = new int[94];
	static int[] spriteOffsetX = new int[94];
	static int[] actorWait = new int[94];
	static int[] actorSpriteId = new int[94];
	static int[] spriteCounter = new int[94];
	static int[] spriteCooldown = new int[94];
	static int[] spriteHp = new int[94];
	static int[] actorTargetId = new int[94];
	static int[] actorSkill = new int[94];
	static int[] actorHitTimer = new int[94];
	static int[] spriteFlags = new int[94];
	static int[] spriteAi = new int[94];
	static int[] actorPhase2 = new int[94];
	static int[] actorDrop = new int[94];
	static int[] actorSound = new int[94];
	static int[] actorImage = new int[94];
	static int[] actorActive = new int[94];
	static boolean dialogOpen;
	static int[] playerStats = new int[17];
	static short[] auxValues = new short[6];
	static boolean bossDefeated;
	static boolean stageFlag;
	static short[] collisionMap;
	static short[] buttonX = new short[10];
	static short[] buttonY = new short[10];
	static Image[] imageCache = new Image[861];
	static short[][] animTable;

	static int hpCur = 0;
	static int[] slotCounts;
	static int[] levelThresholds;
	static int[] stageScores;
	static short[] buttonOffsets;
	static short[] cameraOffsets;
	/**
	 * Per resource category, the image ids it owns; animData[category] is indexed in step with
	 * this list, so both are cleared together before a reload.
	 */
	static short[][] categoryIds;
	static byte[][][] animData;
	private boolean attackBoostBought = false;

	/**
	 * Stores itemId + 32 in gameVars[33] (item 40 gives 72) and resets entries 30 to 32 before
	 * dispatching on the item id.
	 */
	public void openMenu(int itemId) {
		gameVars[33] = ((itemId - 32) + 64);
		gameVars[84] = 30;
		gameVars[30] = -1;
		gameVars[31] = -1;
		gameVars[32] = -1;
		// Items 32 and 53 spawn a companion sprite, but do nothing further while bit 0 of
		// gameVars[65] is set.
		if ((itemId == 32) || (itemId == 53)) {
			if ((gameVars[65] & 1) != 0) {
				return;
			}
			// Drops image slots 745 to 749 and category 6 animation data before System.gc() so the
			// reload does not hold two copies in memory.
			for (int i = 0; i < 5; i++) {
				imageCache[(745 + i)] = null;
				animData[6][i] = null;
			}
			System.gc();
			loadResourceChunks(categoryIds[6], animData[6]);
			if (itemId == 32) {
				hpCur = 0;
			} else {
				hpCur = 1;
			}
			// allocSprite returns the new slot index, and the rest of this branch configures that
			// slot through gameVars[91].
			gameVars[91] = allocSprite(16, 65, 24, 427, -64, 157, 0);
			spriteSubY[gameVars[91]] = 0;
			spriteAi[gameVars[91]] = 3;
			gameVars[98] = 0;
			// Item 53 marks the companion with flag 4096 and group 1, while item 32 leaves it in
			// group 0.
			if (itemId == 53) {
				spriteFlags[gameVars[91]] |= 4096;
				actorPhase2[gameVars[91]] = 0;
				actorGroup[gameVars[91]] = 1;
			} else {
				actorGroup[gameVars[91]] = 0;
			}
			spriteFacingLeft[gameVars[91]] = false;
			return;
		}
		if (itemId == 33) {
			addScore(10000, true);
		} else if (itemId == 42) {
			addScore(15000, true);
		} else if (itemId == 34) {
			addScore(10000, true);
		} else if (itemId == 35) {
			addScore(5000, true);
		} else if (itemId == 40) {
			addEnergy(90, 30000);
		} else if (itemId == 37) {
			addEnergy(15, 300);
		} else if (itemId == 36) {
			addEnergy(50, 8000);
		} else if (itemId == 38) {
			addEnergy(20, 500);
		} else if (itemId == 39) {
			addEnergy(30, 800);
		} else if (itemId == 41) {
			if (gameVars[43] == 0) {
				allocSprite(70, 65, 24, 414, spriteX[0], spriteY[0], 0);
			} else if (gameVars[43] == 1) {
				allocSprite(71, 65, 24, 414, spriteX[0], spriteY[0], 0);
			}
		} else if (itemId == 51) {
			// Items 51 and 52 each set a 450-count timer, and nextStage zeroes both of them.
			gameVars[27] = 450;
		} else if (itemId == 52) {
			gameVars[28] = 450;
		} else if ((gameVars[65] & 1) == 0) {
			// Weapon pickup: free the previously loaded weapon resources before loading the new set
			for (int i = 7; i <= 11; i++) {
				for (int j = 0; j < categoryIds[i].length; j++) {
					imageCache[categoryIds[i][j]] = null;
					animData[i][j] = null;
				}
			}
			System.gc();
			// Maps the weapon item to a slot: 43→5, 44→4, 45→2 (no load), 46→3, 50→7, 47 or 49→6
			// and 48→1; any other id gives 0 and leaves the weapon state as it is.
			int slot;
			if (itemId == 43) {
				slot = 5;
				loadResourceChunks(categoryIds[7], animData[7]);
			} else if (itemId == 44) {
				slot = 4;
				loadResourceChunks(categoryIds[8], animData[8]);
			} else if (itemId == 45) {
				slot = 2;
			} else if (itemId == 46) {
				slot = 3;
				loadResourceChunks(categoryIds[9], animData[9]);
			} else if (itemId == 50) {
				slot = 7;
				loadResourceChunks(categoryIds[10], animData[10]);
			} else if ((itemId == 47) || (itemId == 49)) {
				slot = 6;
				loadResourceChunks(categoryIds[10], animData[10]);
			} else if (itemId == 48) {
				slot = 1;
				loadResourceChunks(categoryIds[11], animData[11]);
			} else {
				slot = 0;
			}
			// A weapon already held is dropped as a chest at slot 0's position before the new
			// slot, its count from slotCounts and the item id replace it.
			if (slot != 0) {
				if (gameVars[63] != 0) {
					spawnChest(gameVars[64], spriteX[0], spriteY[0]);
				}
				gameVars[63] = slot;
				gameVars[105] = slotCounts[slot];
				gameVars[64] = itemId;
			}
			return;
		}
	}

	/**
	 * Pushes the sprite 12 pixels toward the side it faces, applies damage and resets its
	 * animation to 108 + (type − 2) × 24 (type 3 gives 132). It then chooses AI 5 plus loot if HP
	 * is gone, or AI 1 otherwise.
	 */
	public void takeHit(int sprite, int counter, int damage) {
		spriteCounter[sprite] = counter;
		spriteCooldown[sprite] = -1;
		tryMoveSprite(sprite, spriteFacingLeft[sprite] ? -12 : 12, 0, collisionMap);
		damageEntity(sprite, damage);
		setPendingPickup(sprite);

		actorStun[sprite] = 0;
		initSprite(sprite, (108 + (spriteType[sprite] - 2) * 24));
		actorTimer2[sprite] += cameraOffsets[0];
		spriteCounter[sprite] = 0;
		// Masking with -97 clears bits 5 and 6 (0x60) and keeps all other flags.
		spriteFlags[sprite] &= -97;
		if (spriteHp[sprite] <= 0) {
			spriteAi[sprite] = 5;
			dropLoot(sprite);
		} else {
			spriteAi[sprite] = 1;
		}
	}

	/**
	 * Checks enemy slots 1 to 32 against a box of ±64×range horizontally and ±32×range vertically
	 * around slot 0; range 2 gives ±128 by ±64.
	 */
	public boolean hitPlayerArea(int range) {
		boolean bool = false;
		for (int i = 1; i < 33; i++) {
			// Empty, dying (AI 5) or stunned (AI 1) sprites, sprites with flag bit 0 clear, or a
			// slot 0 HP of 6 or less fall through to the object-only check instead.
			if ((spriteType[i] == 0) || (spriteAi[i] == 5) || (spriteAi[i] == 1) || ((spriteFlags[i] & 0x1) == 0)
					|| (spriteHp[0] <= 6)) {
				updateNearbyObject(i, (64 * range));
				continue;
			}
			int j = spriteX[i] - spriteX[0];
			int k = spriteY[i] - spriteY[0];
			if (((-64 * range < j) && (j < 64 * range)) && ((-32 * range < k) && (k < 32 * range))) {
				// Bit 1 of gameVars[65] makes the 6 HP cost apply once, even when several enemies
				// fall inside the box.
				if ((gameVars[65] & 0x2) == 0) {
					gameVars[65] |= 2;
					spriteHp[0] -= 6;
					playerAttackSound();
				}
				addScore(500, true);
				activateEntity(i, 8);

				killEntity(i, true, 16);
			}
		}
		return bool;
	}

	/**
	 * Sets the horizontal reach to 64×range and the vertical reach to 32 in gameVars[81] and
	 * gameVars[82], which checkHit reads, then tests types 24 to 31 (except 28) in slots 33 to 64.
	 */
	public void updateNpcs(int range) {
		gameVars[81] = (64 * range);
		gameVars[82] = 32;
		for (int i = 33; i < 65; i++) {
			if ((spriteType[i] < 24) || (spriteType[i] >= 32) || (spriteType[i] == 28)) {
				continue;
			}
			if ((spriteType[i] == 30) && spriteActive[i] && (spriteAi[i] != 8))
				updateShoot(i, spriteX[i] - spriteX[0], spriteY[i] - spriteY[0]);
			else {
				checkHit(i, spriteX[i] - spriteX[0], spriteY[i] - spriteY[0]);
			}
		}
	}

	/**
	 * Puts the sprite in AI 8 with an initial vertical speed of -2048, drifting 1 pixel away from
	 * the side slot 0 faces, and spawns its drop item if it has one.
	 */
	public void killSprite(int sprite) {
		if (spriteType[sprite] == 26)
			checkSaveEvent(26);
		else {
			checkSaveEvent(25);
		}
		spriteAi[sprite] = 8;
		spriteGravity[sprite] = -2048;

		spriteVelX[sprite] = (spriteFacingLeft[0] ? 1 : -1);
		spriteSubY[sprite] = 0;

		int i = actorSkill[sprite];

		// Drop id 32 becomes 33 when any of slots 65 to 88 holds type 16; otherwise it becomes 53
		// when bit 0 of playerStats[7] is set, and else stays 32.
		if (i == 32) {
			int j;
			for (j = 65; (j < 89) && (spriteType[j] != 16); j++) {
			}
			if (j != 89) {
				i = 33;
			} else if ((playerStats[7] & 0x1) != 0)
				i = 53;
		}
		if (i != 0)
			spawnItem(i, spriteX[sprite], spriteY[sprite]);
	}

	/**
	 * Detects two presses of the same action key (mask actionKeys[5] or actionKeys[6]). The first
	 * press sets gameVars[79] to 5 and remembers the mask, and the shared decrement then leaves 4.
	 * A matching press while the counter is still positive returns true.
	 */
	public boolean wasConfirmPressed() {
		if (((keyHeld2[5] & (actionKeys[6] | actionKeys[5])) != 0) && (keyHeld2[0] == 0) && (gameVars[79] > -3)) {
			if (gameVars[79] <= 0) {
				gameVars[79] = 5;
				gameVars[80] = (keyHeld2[5] & (actionKeys[6] | actionKeys[5]));
			} else {
				if ((gameVars[80] & keyHeld2[5]) != 0) {
					gameVars[79] = 0;
					return true;
				}
			}
		}
		// The counter keeps falling while the keys stay held, down to -3 where new presses stop
		// arming it; releasing both keys snaps a negative counter back to 0.
		gameVars[79] -= 1;
		if (((keyHeld2[0] & (actionKeys[6] | actionKeys[5])) == 0) && (gameVars[79] < 0))
			gameVars[79] = 0;
		return false;
	}

	/**
	 * An airborne type 64 (spriteSubY < 0) in AI 0 sprays a hit effect at its drawn height and
	 * bounces away from slot 0 unless flag 0x8000 is set. Types 65 and 66 in AI 0 explode instead.
	 */
	public void updateSpecial(int sprite, int range) {
		if ((spriteType[sprite] == 64) && (spriteAi[sprite] == 0) && (spriteSubY[sprite] < 0)
				&& (inAttackRange(0, sprite, range))) {
			spawnHitEffect(spriteX[sprite], spriteY[sprite] + (spriteSubY[sprite] >> 8));
			spriteCooldown[sprite] = 5;
			if ((spriteFlags[sprite] & 0x8000) == 0)
				spriteVelX[sprite] = (spriteX[0] > spriteX[sprite] ? -3 : 3);
		} else if (((spriteType[sprite] == 65) || (spriteType[sprite] == 66)) && (spriteAi[sprite] == 0)
				&& (inAttackRange(0, sprite, range))) {
			explode(sprite);
		}
	}

	/**
	 * Uses its own box of ±range by ±range/2 around slot 0 (range 128 gives ±128 by ±64), and for
	 * type 64 it also requires a zero cooldown.
	 */
	public void updateNearbyObject(int sprite, int range) {
		int i = spriteX[sprite] - spriteX[0];
		int j = spriteY[sprite] - spriteY[0];
		if (((-range < i) && (i < range)) && ((-(range >> 1) < j) && (j < range >> 1)))
			if ((spriteType[sprite] == 64) && (spriteAi[sprite] == 0) && (spriteCooldown[sprite] == 0)
					&& (spriteSubY[sprite] < 0)) {
				spawnHitEffect(spriteX[sprite], spriteY[sprite] + (spriteSubY[sprite] >> 8));
				spriteCooldown[sprite] = 5;
				if ((spriteFlags[sprite] & 0x8000) == 0)
					spriteVelX[sprite] = (spriteX[0] > spriteX[sprite] ? -3 : 3);
			} else if (((spriteType[sprite] == 65) || (spriteType[sprite] == 66)) && (spriteAi[sprite] == 0))
				explode(sprite);
	}

	/**
	 * Runs only once gameVars[20] reaches 7, and scans slots 1 to 64; inactive or cooling sprites
	 * get only the special-object check with range 12.
	 */
	public void updateSprites() {
		if (gameVars[20] < 7)
			return;
		for (int i = 1; i < 65; i++)
			if ((spriteType[i] == 0) ||

					((spriteFlags[i] & 0x1) == 0) || (spriteCooldown[i] != 0)) {
				updateSpecial(i, 12);
			} else {
				int j = spriteX[i] - spriteX[0];
				int k = spriteY[i] - spriteY[0];
				// For slots 34 and above the vertical gap is halved, so they register over twice
				// the vertical distance.
				if (i > 33) {
					k >>= 1;
				}
				if ((spriteType[i] == 30) && spriteActive[i] && (spriteAi[i] != 8))
					updateShoot(i, j, k);
				else if ((spriteType[i] >= 24) && (spriteType[i] < 32))
					checkHit(i, j, k);
				else if ((-gameVars[82] < k) && (k < gameVars[82]) && (hitboxOverlaps(0, i))) {
					// On contact, masking with -2049 clears flag bit 11 (0x800) before the attack
					// and the event are triggered.
					gameVars[75] = 5;
					actorHitTimer[i] = 0;
					spriteFlags[i] &= -2049;

					if (gameVars[25] == 20)
						actorTargetId[i] = 0;
					attackEntity(i, false, actorSound[0], true);
					setPendingPickup(i);
					checkSaveEvent(actorDrop[0]);
				}
			}
	}

	/**
	 * Starts one of five special moves chosen by playerStats[6], either when the key from
	 * keyCodes[12] is held or on a double tap. Variant 3 moves against the facing direction, and a
	 * value outside 0 to 4 sets the state without any movement.
	 */
	public boolean tryUseSpecial() {
		int i = playerStats[6];

		if (isActionHeld(1 << keyCodes[12])) {
			if (gameVars[25] == 10) {
				spriteSubY[gameVars[26]] = 0;
			}

			gameVars[25] = 20;

			gameVars[20] = 14;
			updateCursorSprite(39);
			gameVars[81] = 54;
			spriteCooldown[0] = 128;
			if (i == 0) {
				gameVars[82] = 10;
				spriteVelX[0] = (spriteFacingLeft[0] ? 6 : -6);
				spriteGravity[0] = 3328;
				spriteSubY[0] = -1;
				checkSaveEvent(13);
			} else if (i == 1) {
				gameVars[82] = 10;
				spriteVelX[0] = (spriteFacingLeft[0] ? 5 : -5);
				spriteCounter[0] = 4;
				checkSaveEvent(13);
			} else if (i == 2) {
				gameVars[82] = 16;
				spriteVelX[0] = (spriteFacingLeft[0] ? 2 : -2);
				spriteGravity[0] = 4096;
				checkSaveEvent(14);
			} else if (i == 3) {
				gameVars[82] = 10;
				spriteVelX[0] = (spriteFacingLeft[0] ? -4 : 4);
				spriteGravity[0] = 2048;
				spriteSubY[0] = -1;
				checkSaveEvent(13);
			} else if (i == 4) {
				gameVars[82] = 10;
				spriteVelX[0] = (spriteFacingLeft[0] ? 4 : -4);
				spriteSubY[0] = -8192;
				spriteGravity[0] = 2560;
				checkSaveEvent(14);
			}

			return true;
		}
		// Double tap of the special key also triggers the special move
		if (((keyHeld2[5] & actionKeys[3]) != 0) && (keyHeld2[0] == 0)) {
			// The double-tap window is 8 calls long and is counted down at the end of this method.
			if (gameVars[103] <= 0) {
				gameVars[103] = 8;
				gameVars[104] = (keyHeld2[5] & actionKeys[3]);
			} else {
				if ((gameVars[104] & keyHeld2[5]) != 0) {
					if (gameVars[25] == 10) {
						spriteSubY[gameVars[26]] = 0;
					}

					gameVars[25] = 20;

					gameVars[20] = 14;
					updateCursorSprite(39);
					gameVars[81] = 54;
					spriteCooldown[0] = 128;
					if (i == 0) {
						gameVars[82] = 10;
						spriteVelX[0] = (spriteFacingLeft[0] ? 6 : -6);
						spriteGravity[0] = 3328;
						spriteSubY[0] = -1;
						checkSaveEvent(13);
					} else if (i == 1) {
						gameVars[82] = 10;
						spriteVelX[0] = (spriteFacingLeft[0] ? 5 : -5);
						spriteCounter[0] = 4;
						checkSaveEvent(13);
					} else if (i == 2) {
						gameVars[82] = 16;
						spriteVelX[0] = (spriteFacingLeft[0] ? 2 : -2);
						spriteGravity[0] = 4096;
						checkSaveEvent(14);
					} else if (i == 3) {
						gameVars[82] = 10;
						spriteVelX[0] = (spriteFacingLeft[0] ? -4 : 4);
						spriteGravity[0] = 2048;
						spriteSubY[0] = -1;
						checkSaveEvent(13);
					} else if (i == 4) {
						gameVars[82] = 10;
						spriteVelX[0] = (spriteFacingLeft[0] ? 4 : -4);
						spriteSubY[0] = -8192;
						spriteGravity[0] = 2560;
						checkSaveEvent(14);
					}

					return true;
				}
			}
		}
		if (gameVars[103] > 0) {
			gameVars[103] -= 1;
		}
		return false;
	}

	/**
	 * Carries the held sprite at dx from the holder (negated when the holder faces right). Slot 0
	 * is kept within x 14 to 240. When the held sprite is blocked, the holder is pushed back, and
	 * both positions are restored if that also fails.
	 */
	public boolean moveSprite(int holder, int held, int dx, int lift) {
		int i = spriteX[holder];
		int j = spriteX[held];
		if (!spriteFacingLeft[holder]) {
			dx = -dx;
		}
		spriteX[held] = spriteX[holder];
		if (((held == 0) && ((spriteX[held] + dx < 14) || (spriteX[held] + dx > 240)
				|| (!tryMoveSprite(held, dx, 0, collisionMap)))) || (
				(held != 0) && (!tryMoveSprite(held, dx, 0, collisionMap)))) {
			if (holder != 0) {
				if (!tryMoveSprite(holder, -dx, 0, collisionMap)) {
					spriteX[holder] = i;
					spriteX[held] = j;
				}
				return false;
			}
			if ((spriteX[holder] - dx < 14) || (spriteX[holder] - dx > 240)
					|| (!tryMoveSprite(holder, -dx, 0, collisionMap))) {
				spriteX[holder] = i;
				spriteX[held] = (i + dx);
				spriteSubY[held] = (spriteSubY[holder] + (lift << 8));
			}
			return false;
		}
		// Lift is in pixels and is converted to 8.8 fixed point; lift 20 adds 5120 to the holder's
		// vertical offset.
		spriteSubY[held] = (spriteSubY[holder] + (lift << 8));
		return true;
	}

	/**
	 * A still sprite gets animation 93 + animBase. A moving one keeps 94 or 95 if it already has
	 * either, or else takes 94 when spriteOffsetX + actorWait is below 3.
	 */
	public void setWalkAnim(int sprite, int animBase) {
		if ((spriteVelX[sprite] == 0) && (spriteVelY[sprite] == 0)) {
			if (actorAnim[sprite] != 93 + animBase)
				initSprite(sprite, 93 + animBase);
		} else if ((actorAnim[sprite] != 94 + animBase) && (actorAnim[sprite] != 95 + animBase)) {
			if (spriteOffsetX[sprite] + actorWait[sprite] < 3)
				initSprite(sprite, 94 + animBase);
			else
				initSprite(sprite, 95 + animBase);
		}
	}

	/**
	 * Steers an approaching enemy toward slot 0 while it is on screen (type 14, or AI 33 past the
	 * right edge, are kept here too). Once its counter runs out it returns to AI 0.
	 */
	public void updateAi(int sprite, int dx, int dy) {
		if ((spriteType[sprite] == 14) || ((spriteX[sprite] >= -32)
				&& ((spriteX[sprite] < 240) || (spriteAi[sprite] == 33)))) {
			spriteFacingLeft[sprite] = (dx < 0);
			if (--spriteCounter[sprite] < 0) {
				spriteAi[sprite] = 0;
				return;
			}
			// With a vertical gap of 24 or more, the sprite moves sideways at spriteOffsetX and
			// closes vertically only when the gap is under 48 or it sits on the side that
			// spriteOffsetX points to.
			if ((dy >= 24) || (dy <= -24)) {
				spriteVelX[sprite] = spriteOffsetX[sprite];

				if (((dy < 48) && (dy > -48)) || ((spriteOffsetX[sprite] > 0) && (dx > 32))
						|| ((spriteOffsetX[sprite] < 0) && (dx <= 32))) {
					spriteVelY[sprite] = (dy > 0 ? 1 : -1);
					if ((spriteOffsetX[sprite] > 0) && (dx > 0)
							|| ((spriteOffsetX[sprite] < 0) && (dx <= 0))) {
						spriteVelY[sprite] = (-spriteVelY[sprite]);
					}
				} else {
					spriteVelY[sprite] = 0;
				}
			} else {
				spriteVelX[sprite] = 0;
				if (((spriteOffsetX[sprite] > 0) && (dx > 0))
						|| ((spriteOffsetX[sprite] < 0) && (dx <= 0))) {
					if ((dx <= 48) && (dx >= -48)) {
						spriteVelX[sprite] = (dx > 0 ? 3 : -3);
						spriteVelY[sprite] = (dy > 0 ? -1 : 1);
					} else {
						spriteVelY[sprite] = (dy > 0 ? -3 : 3);
					}
				} else {
					spriteVelY[sprite] = (dy > 0 ? 4 : -4);
				}
				// Level with slot 0 (under 12 apart) and on the right side, it picks a random AI
				// from animTable row (type − 2) when randomInt(100) is below 80, and otherwise
				// waits in AI 3 for 3 counts.
				if (((dy < 12) && (dy > -12))
						&& (((spriteOffsetX[sprite] > 0) && (dx > 0))
								|| ((spriteOffsetX[sprite] < 0) && (dx <= 0))))
					if (randomInt(100) < 80) {
						spriteAi[sprite] = animTable[(spriteType[sprite] - 2)][randomInt(
								animTable[(spriteType[sprite] - 2)].length)];
					} else {
						spriteAi[sprite] = 3;
						spriteCounter[sprite] = 3;
					}
			}
		} else {
			// Off screen, it takes AI 28 if its spot is free; otherwise it is shifted 128 pixels
			// toward the screen (x = -40 becomes 88) at y 192 and takes AI 33.
			initSprite(sprite, (94 + (spriteType[sprite] - 2) * 24));
			if (tryMoveSprite(sprite, 0, 0, collisionMap)) {
				spriteAi[sprite] = 28;
			} else {
				spriteX[sprite] -= (spriteX[sprite] < -32 ? 128 : -128);
				spriteY[sprite] = 192;

				spriteAi[sprite] = 33;
			}
			spriteVelX[sprite] = 0;
			spriteVelY[sprite] = 0;
		}
	}

	/**
	 * Applies one frame of airborne knockback. The vertical speed drops by 512 each frame, so
	 * gravity 1024 moves spriteSubY by 1024, then 512, then 0, then -512. Landing (spriteSubY ≥ 0)
	 * ends the knockback.
	 */
	public void updateKnockback(int sprite, int animBase, int reserved, int hitValue) {
		int i = ((spriteAi[sprite] == 22) && (spriteGravity[sprite] < 0)) ? 1 : 0;
		tryMoveSprite(sprite, spriteVelX[sprite], spriteVelY[sprite], collisionMap);
		spriteSubY[sprite] -= spriteGravity[sprite];
		spriteGravity[sprite] -= 512;
		// A sprite rising in AI 22 that reaches animation 111 + animBase switches to a falling
		// pose; type 7 has a 50% chance of pose 236 and then stops moving sideways.
		if ((i != 0) && (actorAnim[sprite] == 111 + animBase)) {
			if ((spriteType[sprite] == 7) && (randomInt(100) >= 50)) {
				initSprite(sprite, 236);
				spriteVelX[sprite] = 0;
			} else {
				initSprite(sprite, 99 + animBase);
			}
		}

		if (spriteSubY[sprite] >= 0) {
			spriteSubY[sprite] = 0;
			spriteVelX[sprite] = 0;
			actorStun[sprite] = 0;
			// On landing, type 12 has a 50% chance of going into AI 2 with animation 356; all
			// other cases return to AI 0 and the idle animation.
			if ((spriteType[sprite] == 12) && (randomInt(100) >= 50)) {
				initSprite(sprite, 356);
				actorHitTimer[sprite] = 356;
				spriteAi[sprite] = 2;
			} else {
				spriteAi[sprite] = 0;
				initSprite(sprite, 93 + animBase);
			}
		} else if ((spriteAi[sprite] == 16) || (i != 0)) {
			// While the sprite is still airborne in AI 16 or rising in AI 22, it can hit, with the
			// damage value and image passed to canAttack through gameVars 50, 52 and 53.
			gameVars[50] = hitValue;
			gameVars[52] = 8;
			gameVars[53] = actorImage[sprite];
			canAttack(sprite);
		}
	}

	/**
	 * Slides the sprite horizontally for spriteCounter more frames, with the same attack setup as
	 * knockback, then returns it to AI 0 and the idle animation.
	 */
	public void updateStun(int sprite, int animBase, int reserved, int hitValue) {
		spriteCounter[sprite] -= 1;
		if (spriteCounter[sprite] < 0) {
			spriteAi[sprite] = 0;
			spriteVelX[sprite] = 0;
			initSprite(sprite, 93 + animBase);
		} else {
			tryMoveSprite(sprite, spriteVelX[sprite], 0, collisionMap);
			gameVars[50] = hitValue;
			gameVars[52] = 8;
			gameVars[53] = actorImage[sprite];
			canAttack(sprite);
		}
	}

	/**
	 * Reach is measured from gameVars[81]. Each hit costs 1 HP and starts a 12-frame cooldown, and
	 * the last HP calls killSprite instead of playing the sound.
	 */
	public void updateShoot(int sprite, int dx, int dy) {
		if ((spriteCooldown[sprite] == 0) && (canHit(dx - gameVars[81], dy, 24, 64, true))) {
			spawnHitEffect(spriteX[sprite] - dy, spriteY[0] - 32 + randomInt(11) - 5);

			spriteCooldown[sprite] = 12;
			spriteHp[sprite] -= 1;
			if (spriteHp[sprite] <= 0)
				killSprite(sprite);
			else
				playerAttackSound();
		}
	}

	/**
	 * Hits need actorActive[0] nonzero or gameVars[25] = 33, a sprite x between -24 and 264, and a
	 * gap within the reach in gameVars[81] and gameVars[82].
	 */
	public void checkHit(int sprite, int dx, int dy) {
		if (((actorActive[0] != 0) || (gameVars[25] == 33)) && (spriteX[sprite] > -24)
				&& (spriteX[sprite] < 264) && (-gameVars[81] < dx) && (dx < gameVars[81])
				&& (-gameVars[82] < dy) && (dy < gameVars[82]))

			if (spriteAi[sprite] == 2) {
				// A sprite in AI 2 is not killed on the first hit but moved to AI 9 for 5 counts;
				// sprites already in AI 8 or 9 are ignored.
				spriteAi[sprite] = 9;
				spriteCounter[sprite] = 5;
				spriteActive[sprite] = true;
			} else if ((spriteAi[sprite] != 8) && (spriteAi[sprite] != 9)) {
				killSprite(sprite);
			}
	}

	public void explode(int sprite) {
		spawnHitEffect(spriteX[sprite], spriteY[sprite] + (spriteSubY[sprite] >> 8));
		// Only type 65 changes animation; type 66 keeps its current one.
		if (spriteType[sprite] == 65) {
			initSprite(sprite, 420);
		}

		spriteCounter[sprite] = 8;
		spriteAi[sprite] = 1;
		spriteVelX[sprite] = 0;
		spriteGravity[sprite] = 256;
		actorScore[sprite] = 0;
	}

	/**
	 * Throws the sprite 8 pixels per frame away from the side it faces, with vertical speed -1024,
	 * in AI 67.
	 */
	public void knockUp(int sprite) {
		spriteVelX[sprite] = (spriteFacingLeft[sprite] ? 8 : -8);
		spriteGravity[sprite] = -1024;
		initSprite(sprite, 279);
		actorStun[sprite] = 0;
		spriteAi[sprite] = 67;
	}

	/**
	 * Advances at most one level per call, and only when gameVars[67] is strictly above the
	 * current threshold.
	 */
	public void checkLevelUp() {
		if (gameVars[67] > levelThresholds[gameVars[68]]) {
			gameVars[68] += 1;
			gameVars[94] += 1;
			dialogOpen = true;
		}
	}

	/**
	 * Every part is scaled by (1 + playerStats[5]) / 2 after multiplying; with playerStats[5] = 2,
	 * a stage score of 4000 gives 4000 × 3 / 2 = 6000.
	 */
	public void computeScoreTotals() {
		gameVars[69] = (stageScores[gameVars[43]] * (1 + playerStats[5]) / 2);
		gameVars[72] = (spriteHp[0] * 100 / 100 * 100);
		// The HP part is hp × 100, so an HP of exactly 100 gives 10000, which is doubled to 20000
		// before scaling.
		if (gameVars[72] == 10000) {
			gameVars[72] = 20000;
		}
		gameVars[72] = (gameVars[72] * (1 + playerStats[5]) / 2);
		if ((bossDefeated) || ((gameVars[65] & 0x1) != 0))
			gameVars[73] = (5000 * (1 + playerStats[5]) / 2);
		else
			gameVars[73] = (1000 * (1 + playerStats[5]) / 2);
		gameVars[71] = (gameVars[46] * 100 * (1 + playerStats[5]) / 2);
		gameVars[70] = (gameVars[69] + gameVars[72] + gameVars[73] + gameVars[71]);
		// Stores gameVars[46] for the current stage index as a short.
		auxValues[gameVars[43]] = (short) gameVars[46];
	}

	/**
	 * Moves at most 1000 per call from the total into the score, so 2500 takes three calls: 1500,
	 * then 500, then 0.
	 */
	public void spendScore() {
		if (gameVars[70] >= 1000) {
			gameVars[70] -= 1000;
			addScore(1000, false);
		} else {
			addScore(gameVars[70], false);
			gameVars[70] = 0;
		}
	}

	/**
	 * Creates three sprites at (120, 156) and loads the scene, then places ten buttons from
	 * interleaved x,y pairs in buttonOffsets, offset by 120 horizontally and 182 (240 − 58)
	 * vertically.
	 */
	public void initLevel() {
		gameVars[14] = 120;
		gameVars[74] = 0;
		gameVars[111] = allocSprite(255, 1, 32, 28, 120, 156, 0);
		gameVars[112] = allocSprite(255, 1, 32, 444, 120, 156, 0);
		gameVars[113] = allocSprite(255, 1, 32, 441, 120, 156, 0);
		loadScene(43, 7);
		gameVars[77] = 13;
		spriteX2[0] = -1;
		gameVars[114] = 5;
		gameVars[115] = 30;
		gameVars[116] = 10;
		int i;
		for (i = 0; i < 5; i++) {
			buttonX[i] = (short) (buttonOffsets[(i * 2)] + 120);
			buttonY[i] = (short) (buttonOffsets[(i * 2 + 1)] + 240 - 58);
		}
		for (; i < 10; i++) {
			buttonX[i] = (short) (buttonOffsets[(i * 2)] + 120);
			buttonY[i] = (short) (buttonOffsets[(i * 2 + 1)] + 240 - 58);
		}
		levelReady = true;
	}

	/**
	 * Without attackBoostBought it only calls setMode(0). Otherwise it advances the stage index
	 * and counter, clears both item timers and records a new best stage in playerStats[4].
	 */
	public void nextStage() {
		if (!attackBoostBought) {
			setMode((byte) 0);
			return;
		} else {
			stageFlag = false;
			gameVars[43] += 1;
			gameVars[44] += 1;
			gameVars[23] = 0;
			gameVars[3] = 9;
			gameVars[27] = 0;
			gameVars[28] = 0;
			setMessages(messages[0], " ");
			if (playerStats[4] < gameVars[43]) {
				playerStats[4] = gameVars[43];
				restoreSavedSlots(4);
			}
			// resetState runs only when the new stage index is below 4 and is not 2.
			if ((gameVars[43] < 4) && (gameVars[43] != 2)) {
				resetState(0 + gameVars[43], 38);
			}
			clampSlotMinimum(playerStats[6]);
		}
	}

}
