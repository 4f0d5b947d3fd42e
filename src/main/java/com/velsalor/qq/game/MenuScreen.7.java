/*
 * Keeps the state of every actor slot in static parallel arrays, plus a shared gameVars array of
 * numbered values, and updates that state for player input, attacks, projectiles and hits on
 * enemies. Slot 0 is the slot that updatePlayerInput reads, moves and animates each frame. That
 * method branches on the action state, may call updateEnemies, spawnEnemyShot or startPlayerCast,
 * and then calls movePlayer with the step it worked out. The smaller helpers set velocity,
 * gravity, AI code and animation for one slot and then pass it to initSprite. Because every field
 * except the screen size and pause flag is static, all instances and calls share the same arrays.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import unnamed.Listener;

final class MenuScreen extends Canvas implements Listener, Runnable {

	/**
	 * Default screen size in pixels, 176 wide by 208 high.
	 */
	int screenWidth = 176;
	int screenHeight = 208;
	boolean paused = false;
	static Graphics graphics = null;
	static Font smallFont;
	static Font largeFont;
	static int selectedIndex;
	static int frameCount2;
	static int cameraY;
	/**
	 * Entry 5 is masked against actionKeys[5] and actionKeys[6] to check whether a direction is
	 * held on a confirm press.
	 */
	static int[] keyHeld2 = new int[8];
	/**
	 * Seven key bitmasks passed to isActionPressed and isActionHeld. Entries 0 to 4 pick moves,
	 * and entries 5 and 6 are the two direction masks.
	 */
	static int[] actionKeys = new int[7];
	/**
	 * Entries are bit positions: the code builds masks with 1 << keyCodes[n] for n = 6, 8, 12, 14
	 * and 15.
	 */
	static int[] keyCodes = new int[21];
	/**
	 * Shared numbered state. For example, index 20 is the range index into rangeTable, 63 selects
	 * the hit mode in updateEnemies, 91 is the slot whose animation follows the player, and 100 is
	 * the shot skill, held at 2 or below.
	 */
	static int[] gameVars = new int[144];
	static boolean soundEnabled;
	static boolean loaded;
	static boolean[] flags = new boolean[20];
	/**
	 * Every per-slot array has 94 entries, indexed by slot number. updateEnemies scans only slots
	 * 1 to 64.
	 */
	static int[] spriteX2 = new int[94];
	static int[] actorAnim = new int[94];
	static int[] actorTimer = new int[94];
	static int[] actorPhase = new int[94];
	static boolean[] spriteActive = new boolean[94];
	static boolean[] spriteVisible = new boolean[94];
	static boolean[] actorFlagF = new boolean[94];
	static int[] hitPoints = new int[94];
	static int[] spriteTimer = new int[94];
	static boolean[] spriteFacingLeft = new boolean[94];
	static int[] actorStun = new int[94];
	static int[] actorGroup = new int[94];
	static int[] actorLayer = new int[94];
	static int[] actorSlot = new int[94];
	static boolean fightingFlag;
	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteY = new int[94];
	static int[] spriteAccel = new int[94];
	static int[] spriteVelX = new int[94];
	static int[] spriteVelY = new int[94];
	static int[] spriteGravity = new int[94];
	static int[] actorSpriteId = new int[94];
	static int[] baseY = new int[94];
	static int[] spriteCounter = new int[94];
	static int[] spriteCooldown = new int[94];
	static int[] spriteHp = new int[94];
	static int[] actorTargetId = new int[94];
	static int[] actorSkill = new int[94];
	static int[] actorHitTimer = new int[94];
	static boolean[] active = new boolean[94];
	static int[] spriteFlags = new int[94];
	static int[] spriteAi = new int[94];
	static int[] actorPhase2 = new int[94];
	static int[] actorDrop = new int[94];
	static int[] actorSound = new int[94];
	static int[] charSrcW = new int[94];
	static int[] charSrcH = new int[94];
	static int[] actorImage = new int[94];
	static int[] actorActive = new int[94];
	static boolean canScroll;
	static int[] playerStats = new int[17];
	static boolean bossDefeated;
	/**
	 * Passed to tryMoveSprite on every move made in this class.
	 */
	static short[] collisionMap;
	static short[] sheetOB;
	/**
	 * damageTable and accelTable are indexed by shot skill (0 to 2), and rangeTable by
	 * gameVars[20].
	 */
	static short[] damageTable;
	static short[] accelTable;
	static short[] rangeTable;

	/**
	 * The counter gameVars[83] is only incremented when activateEntity returns false, because of
	 * short-circuit evaluation. So the third failed try (counter 3 > 2) also takes the kill path,
	 * and killEntity is told whether the limit caused it. The counter is not reset here.
	 */
	public void fireShot(int sprite) {
		if (activateEntity(gameVars[26], sprite) || ++gameVars[83] > 2) {
			spriteCounter[0] = 0;
			killEntity(gameVars[26], gameVars[83] > 2, 3);
			// If the slot cannot be placed at a zero offset, its x is snapped back to its baseY
			// value.
			if (!tryMoveSprite(gameVars[26], 0, 0, collisionMap)) {
				spriteX[gameVars[26]] = baseY[gameVars[26]];
			}
		} else {
			spriteCounter[0] += 3;
		}
		// The score and the cursor animation 16 apply on both paths.
		addScore(100, true);
		updateCursorSprite(16);
	}

	public void spawnEnemyShot(boolean flag, int spriteId) {
		int skill;
		// Skill comes from gameVars[100] only while the player shows animation 30; otherwise it is
		// 2. The sprite code is 418 - skill, so skills 0, 1 and 2 give 418, 417 and 416.
		if (actorAnim[0] == 30) {
			skill = gameVars[100];
		} else {
			skill = 2;
		}
		// XOR with flag reverses the usual side. With facing-left false and flag false, the shot
		// starts 40 px to the left and moves at -10. Setting flag moves it 40 px to the right at
		// +10.
		int shotId = allocSprite(69, 65, 24, 418 - skill, spriteX[0]
				+ (spriteFacingLeft[0] ^ flag ? 40 : -40), spriteY[0], 0);
		spriteVelX[shotId] = spriteFacingLeft[0] ^ flag ? 10 : -10;
		spriteGravity[shotId] = damageTable[skill];
		spriteAccel[shotId] = accelTable[skill];
		actorSkill[shotId] = spriteId;
		actorPhase2[shotId] = actorAnim[0] != 31 ? 8 : 14;
		spriteFacingLeft[shotId] = spriteFacingLeft[0] ^ flag;
		// Successive shots raise the skill by one, up to 2. The state machine resets it to 0.
		if (gameVars[100] < 2) {
			gameVars[100]++;
		}
	}

	public void startDashAttack(int sprite, int parts) {
		// A true facing-left flag gives positive x velocity here, the same sign convention as the
		// other helpers.
		spriteVelX[sprite] = spriteFacingLeft[sprite] ? 8 : -8;
		initSprite(sprite, 100 + parts);
		spriteAi[sprite] = 51;
		checkSaveEvent(29);
	}

	/**
	 * The slot moves by its x velocity on every call. On odd spriteTimer values the velocity is
	 * halved with an arithmetic shift: 8 goes 8, 4, 2, 1, 0, but -1 stays -1. It keeps drifting
	 * until actorTimer goes negative and AI 0 is restored.
	 */
	public void applyHitKnockback(int sprite, int parts, int ammo, int flash) {
		tryMoveSprite(sprite, spriteVelX[sprite], 0, collisionMap);
		if (actorTimer[sprite] < 0) {
			spriteAi[sprite] = 0;
			initSprite(sprite, 93 + parts);
		} else if ((spriteTimer[sprite] & 1) != 0) {
			spriteVelX[sprite] >>= 1;
			gameVars[50] = flash;
			// Type 11 sets gameVars[52] to 12 instead of 8, next to the flash value and image
			// stored for canAttack.
			if (spriteType[sprite] != 11) {
				gameVars[52] = 8;
			} else {
				gameVars[52] = 12;
			}
			gameVars[53] = actorImage[sprite];
			canAttack(sprite);
		}
	}

	public void tickStun(int sprite) {
		// Counts down only while the value is positive. charSrcH is cleared once, on the call that
		// reaches exactly zero, and values of zero or below are left alone.
		if (actorTargetId[sprite] > 0) {
			actorTargetId[sprite]--;
			if (actorTargetId[sprite] == 0) {
				charSrcH[sprite] = 0;
			}
		}
	}

	public void resetPlayerState() {
		gameVars[25] = 0;
		actorStun[0] = 0;
		spriteAccel[0] = 0;
		// Bit 0 of gameVars[65] chooses the idle animation, 0 or 32.
		if ((gameVars[65] & 1) == 0) {
			updateCursorSprite(0);
		} else {
			updateCursorSprite(32);
		}
	}

	public void removeSprite(int spriteId) {
		// openMenu must read the type before it is zeroed two lines below.
		openMenu(spriteType[spriteId]);
		clearSprite(spriteId);
		spriteType[spriteId] = 0;
		checkSaveEvent(21);
	}

	public void updateEnemies() {
		// Acts only in action states 2 and 3, the two attack states.
		if (gameVars[25] <= 1 || gameVars[25] >= 4) {
			return;
		}
		// Slot 0 is skipped. Slots whose type is 0, whose cooldown is running, or whose flag bit 0
		// is clear go to updateSpecial instead.
		for (int c = 1; c < 65; c++) {
			if (spriteType[c] != 0 && spriteCooldown[c] == 0
					&& (spriteFlags[c] & 1) != 0) {
				int dx = spriteX[c] - spriteX[0];
				int dy = spriteY[c] - spriteY[0];

				// dx is negated when the player does not face left XOR the player shows animation
				// 13. This orients the distance relative to the attack direction before the range
				// checks.
				boolean facingTarget = ((spriteFacingLeft[0] ? 0 : 1)
						^ (actorAnim[0] != 13 ? 0 : 1)) != 0;
				if (facingTarget) {
					dx = -dx;
				}
				// In a nonzero hit mode the distance is halved, which doubles the reach of the
				// 24–31 check. The type-30 branch shifts it back, losing the low bit: 101 becomes
				// 50, then 100.
				if (gameVars[63] != 0) {
					dx >>= 1;
				}

				if (spriteType[c] == 30 && spriteActive[c]
						&& spriteAi[c] != 8) {
					int hitDir;
					if (gameVars[63] != 0) {
						hitDir = (dx << 1) - (rangeTable[gameVars[20]] + 40);
					} else {
						hitDir = dx - (rangeTable[gameVars[20]] + 16);
					}
					// actorActive[0] must be nonzero for the player to hit the type-30 and
					// type-24–31 targets.
					if (actorActive[0] != 0 && spriteCooldown[c] == 0
							&& canHit(hitDir, dy, 24, 64, true)) {
						int hx = spriteX[c] - dy - 10;
						int hy = spriteY[0] - 40 + randomInt(11) - 5;
						spawnHitEffect(hx, hy);
						spriteCooldown[c] = 4;
						spriteHp[c]--;
						if (spriteHp[c] <= 0) {
							killSprite(c);
						} else {
							playerAttackSound();
						}
					}
				} else if (24 <= spriteType[c] && spriteType[c] < 32) {
					// The window is 0 < dx < 16 + range, |dy| < 16, and the target's x lies
					// between -24 and 264.
					if (actorActive[0] != 0 && dx > 0 && dx < 16 + rangeTable[gameVars[20]]
							&& spriteX[c] > -24 && spriteX[c] < 264
							&& -16 < dy && dy < 16) {
						// AI 2 is moved to AI 9 with counter 5 instead of being killed. AI 8 and
						// AI 9 are left untouched.
						if (spriteAi[c] == 2) {
							spriteAi[c] = 9;
							spriteCounter[c] = 5;
							spriteActive[c] = true;
						} else if (spriteAi[c] != 8 && spriteAi[c] != 9) {
							killSprite(c);
						}
					}
				} else if (spriteCooldown[c] == 0 && -16 < dy && dy < 16
						&& hitboxOverlaps(0, c)) {
					gameVars[75] = 5;
					actorHitTimer[c] = 0;
					spriteFacingLeft[c] = spriteX[0] > spriteX[c];

					if (gameVars[63] != 0) {
						actorImage[0] = sheetOB[gameVars[63]];
					}
					// Mode 4 sets charSrcW to 3. Mode 6 during animation 3 picks image 55 or 30
					// from gameVars[64]. Every other nonzero mode sets charSrcW to 2.
					if (gameVars[63] == 4) {
						charSrcW[0] = 3;
					} else if (gameVars[63] == 6 && actorAnim[0] == 3) {
						if (gameVars[64] == 49) {
							actorImage[0] = 55;
						} else {
							actorImage[0] = 30;
						}
					} else if (gameVars[63] != 0) {
						charSrcW[0] = 2;
					}

					attackEntity(c,
							gameVars[63] == 3 || gameVars[63] == 6,
							actorSound[0], true);
					playerAttackSound();
					setPendingPickup(c);
					// -2049 is ~2048, so this clears bit 11. Mode 5 sets it again below when the
					// knockback path runs.
					spriteFlags[c] &= -2049;

					// Modes 1, 4, 5 and 7 knock a living target that is not in AI 1 8 px away from
					// the player. They set AI 32 and a cooldown of 4, or 1 in mode 4. The
					// animation is 114 + (type − 2) × 24, so type 9 uses 282.
					if ((gameVars[63] == 5 || gameVars[63] == 1
							|| gameVars[63] == 7 || gameVars[63] == 4)
							&& spriteAi[c] != 1 && spriteHp[c] > 0) {
						initSprite(c, 114 + (spriteType[c] - 2) * 24);
						tryMoveSprite(c, spriteX[0] > spriteX[c] ? -8 : 8,
								0, collisionMap);
						spriteAi[c] = 32;
						spriteCooldown[c] = gameVars[63] != 4 ? 4 : 1;
						if (gameVars[63] == 5) {
							spriteFlags[c] |= 2048;
						}
						spriteCounter[c] = 0;
					} else if (gameVars[63] == 6) {
						spawnSmoke(c);
					}

					// bossDefeated is set only when the finishing blow lands on a type 9 or higher
					// in a nonzero mode during animation 3.
					if (spriteType[c] >= 9 && spriteHp[c] <= 0
							&& gameVars[63] != 0 && actorAnim[0] == 3) {
						bossDefeated = true;
					}
				}
			} else {
				updateSpecial(c, 16);
			}
		}
	}

	public void beginSpecialMove(int spriteId, int animOffset) {
		spriteVelY[spriteId] = 0;
		int spawnDx;
		// Types 6 and 7 get their own gravity and step (4352 with 4, and 3328 with 5). Types 10
		// and 12 get 3840 with 3, and any other type gets 3328 with 3.
		if (spriteType[spriteId] == 6) {
			spriteGravity[spriteId] = 4352;
			spawnDx = 4;
		} else if (spriteType[spriteId] == 7) {
			spriteGravity[spriteId] = 3328;
			spawnDx = 5;
		} else if (spriteType[spriteId] != 10 && spriteType[spriteId] != 12) {
			spriteGravity[spriteId] = 3328;
			spawnDx = 3;
		} else {
			spriteGravity[spriteId] = 3840;
			spawnDx = 3;
		}
		// AI 19, 20 and 27 stop in place and change to 13, 21 and 15. Any other AI moves sideways
		// by the step, with a facing-left flag giving the positive sign.
		if (spriteAi[spriteId] == 19) {
			spriteVelX[spriteId] = 0;
			spriteAi[spriteId] = 13;
		} else if (spriteAi[spriteId] == 20) {
			spriteVelX[spriteId] = 0;
			spriteAi[spriteId] = 21;
		} else if (spriteAi[spriteId] == 27) {
			spriteVelX[spriteId] = 0;
			spriteAi[spriteId] = 15;
		} else {
			spriteVelX[spriteId] = spriteFacingLeft[spriteId] ? spawnDx : -spawnDx;
		}
		// Animation base 99 is used only when the AI is now 15, otherwise 111.
		int baseAnimId = 99;
		if (spriteAi[spriteId] != 15) {
			baseAnimId = 111;
		}
		initSprite(spriteId, baseAnimId + animOffset);
		// Only the AI-15 case aims or speeds up. When the AI came from 27, velocity is already 0,
		// so the shift for type 13 changes nothing. It only applies when the slot entered with AI
		// 15.
		if (spriteAi[spriteId] == 15) {
			if (spriteType[spriteId] == 13 && randomInt(100) < 50) {
				spriteVelX[spriteId] <<= 2;
			} else if (spriteType[spriteId] == 10) {
				// Division truncates toward zero but >> rounds down: a gap of -20 gives -2 for
				// type 10 and -3 for type 12. The subtraction binds tighter than >>.
				spriteVelY[spriteId] = (spriteY[0] - spriteY[spriteId]) / 10;
			} else if (spriteType[spriteId] == 12) {
				spriteVelY[spriteId] = spriteY[0] - spriteY[spriteId] >> 3;
			}
		}
		// The final increment turns 13 into 14, 21 into 22 and 15 into 16. Any other AI ends one
		// above its value on entry.
		spriteAi[spriteId]++;
	}

	public void startSwing(int sprite, int animId) {
		spriteCounter[sprite] = 10;
		spriteVelX[sprite] = spriteFacingLeft[sprite] ? 8 : -8;
		initSprite(sprite, animId);
		spriteAi[sprite] = 26;
	}

	// gameVars[25] holds the player's current action state
	public void updatePlayerInput(int key) {
		// A branch that sets repeat runs the whole body again after moving, so the new state
		// (often 2) is handled in the same frame. A break leaves the loop, skipping movePlayer but
		// not updateSprites.
		boolean repeat;
		do {
			int dx = 0;
			int dy = 0;
			repeat = false;

			// States 0 and 1 are free movement. The range index is cleared unless the gameVars[75]
			// timer is still running.
			if (gameVars[25] < 2) {
				if (gameVars[75] <= 0) {
					gameVars[20] = 0;
				}
				if (wasConfirmPressed()) {
					// On a confirm press, holding the direction mask that matches facing starts
					// dash state 8 at speed 12. Otherwise state 13 starts with gameVars[90] at 31,
					// which makes it end in cast 38.
					if (((keyHeld2[5] & actionKeys[6]) != 0 && spriteFacingLeft[0])
							|| ((keyHeld2[5] & actionKeys[5]) != 0 && !spriteFacingLeft[0])) {
						if (spriteFacingLeft[0]) {
							spriteVelX[0] = 12;
						} else {
							spriteVelX[0] = -12;
						}
						gameVars[25] = 8;
						gameVars[20] = 7;
						updateCursorSprite(34);
						gameVars[81] = 72;
						gameVars[82] = 8;
					} else {
						gameVars[25] = 13;
						gameVars[90] = 31;
						initSprite(gameVars[91], 425);
					}
					break;
				}

				// The step is 3 px on each axis. canScroll is cleared on any frame without
				// flags[2].
				if (flags[1]) {
					dy = -3;
				} else if (flags[3]) {
					dy = 3;
				}

				if (flags[2]) {
					dx = 3;
				} else {
					canScroll = false;
					if (flags[0]) {
						dx = -3;
					}
				}
				// Combos on actionKeys[0]: with key 3 or key 4, playerStats[6] == 3 chooses state
				// 17 or 16 and records the missile group in gameVars[101]. Other values fire an
				// immediate missile 80 px ahead that faces the other way.
				if (isActionPressed(actionKeys[0])) {
					gameVars[81] = 72;
					gameVars[82] = 8;
					if (isActionPressed(actionKeys[3])) {
						if (playerStats[6] == 3) {
							actorHitTimer[0] = 12;
							updateCursorSprite(12);
							initSprite(gameVars[91], 426);
							spriteAi[gameVars[91]] = 4;
							gameVars[25] = 17;
							gameVars[101] = 0;
						} else {
							gameVars[20] = 12;
							gameVars[25] = 2;
							actorHitTimer[0] = 40;
							updateCursorSprite(40);
							initSprite(gameVars[91], 426);
							spriteAi[gameVars[91]] = 4;
							int missileId = allocSprite(75, 65, 24, 411, spriteX[0]
									+ (spriteFacingLeft[0] ? 80 : -80), spriteY[0], 0);
							spriteAccel[missileId] = 1024;
							spriteFacingLeft[missileId] = !spriteFacingLeft[0];
							actorGroup[missileId] = 1;
							actorImage[0] = 10;
							checkSaveEvent(14);
						}
						dy = 0;
					} else if (isActionPressed(actionKeys[4])) {
						if (playerStats[6] == 3) {
							actorHitTimer[0] = 12;
							updateCursorSprite(12);
							initSprite(gameVars[91], 426);
							spriteAi[gameVars[91]] = 4;
							gameVars[25] = 16;
							gameVars[101] = 1;
						} else {
							gameVars[20] = 12;
							gameVars[25] = 2;
							actorHitTimer[0] = 40;
							updateCursorSprite(40);
							initSprite(gameVars[91], 426);
							spriteAi[gameVars[91]] = 4;
							int missileId = allocSprite(75, 65, 24, 411, spriteX[0]
									+ (spriteFacingLeft[0] ? 80 : -80), spriteY[0], 0);
							spriteFacingLeft[missileId] = !spriteFacingLeft[0];
							spriteAccel[missileId] = 1024;
							actorImage[0] = 8;
							checkSaveEvent(14);
						}
						dy = 0;
					} else if (dx != 0
							&& (!spriteFacingLeft[gameVars[91]] || dx >= 0)
							&& (spriteFacingLeft[gameVars[91]] || dx <= 0)) {
						gameVars[90] = 0;
						updateCursorSprite(13);
						if (playerStats[6] != 3) {
							gameVars[20] = 13;
							gameVars[25] = 2;
							checkSaveEvent(14);
							actorDrop[0] = 19;
						} else {
							gameVars[25] = 18;
						}
						dx = 0;
					} else {
						startPlayerCast(9);
					}
					repeat = true;
				} else if (isActionPressed(actionKeys[1])) {
					if (isActionPressed(actionKeys[4])) {
						gameVars[65] &= -2;
						active[0] = true;
						spriteFlags[gameVars[91]] &= -33;
						spriteAi[gameVars[91]] = 1;
						updateCursorSprite(0);
						initSprite(gameVars[91], 423);
						gameVars[25] = 0;
						gameVars[97] = 16;
						spriteCounter[0] = 0;
						break;
					}
					if (playerStats[6] != 3) {
						gameVars[81] = 72;
						gameVars[82] = 8;
						gameVars[20] = 12;
						actorHitTimer[0] = 12;
						updateCursorSprite(12);
						initSprite(gameVars[91], 426);
						spriteAi[gameVars[91]] = 4;
						gameVars[25] = 2;
						checkSaveEvent(14);
						actorDrop[0] = 19;
					} else {
						actorHitTimer[0] = 12;
						updateCursorSprite(12);
						initSprite(gameVars[91], 426);
						spriteAi[gameVars[91]] = 4;
						gameVars[25] = 15;
					}
					repeat = true;
				} else if (isActionHeld(actionKeys[2]) && spriteHp[0] > 6) {
					updateCursorSprite(33);
					gameVars[25] = 33;

					// Because && binds tighter than ||, this reads as playerStats[6] not being 0
					// or 1, or actorPhase[0] > 4, and hitPlayerArea(2) must hold in either case.
					if ((playerStats[6] != 0 && playerStats[6] != 1
							|| actorPhase[0] > 4) && hitPlayerArea(2)) {
						spriteCounter[0] = -128;
					} else {
						spriteCounter[0] = 0;
					}

					onMediaEnd(0);
					gameVars[142] = 12;
					updateNpcs(2);
					actorDrop[0] = 19;
					repeat = true;
				} else if (actorAnim[0] != 32) {
					updateCursorSprite(32);
				}

				// Holding a direction mask doubles a step that matches facing, so 3 becomes 6. A
				// step against facing zeroes movement and enters state 13.
				if (isActionPressed(actionKeys[6])
						|| isActionPressed(actionKeys[5])) {
					if ((spriteFacingLeft[gameVars[91]] && dx < 0)
							|| (!spriteFacingLeft[gameVars[91]] && dx > 0)) {
						dx <<= 1;
						gameVars[90] = 0;
					} else if (dx != 0) {
						gameVars[90] = 16;
						if (gameVars[90] > 15) {
							dx = 0;
							dy = 0;
							initSprite(gameVars[91], 425);
							gameVars[25] = 13;
						}
					}
				} else {
					gameVars[90] = 0;
				}

				// The held-key checks run even if an earlier branch changed state in this pass.
				// keyCodes[14] and keyCodes[15] mirror the key-4 and key-3 combos.
				if (isActionHeld(1 << keyCodes[12])) {
					gameVars[65] &= -2;
					active[0] = true;
					spriteFlags[gameVars[91]] &= -33;
					spriteAi[gameVars[91]] = 1;
					updateCursorSprite(0);
					initSprite(gameVars[91], 423);
					gameVars[25] = 0;
					gameVars[97] = 16;
					spriteCounter[0] = 0;
					break;
				} else if (isActionHeld(1 << keyCodes[14])) {
					gameVars[81] = 72;
					gameVars[82] = 8;
					if (playerStats[6] == 3) {
						actorHitTimer[0] = 12;
						updateCursorSprite(12);
						initSprite(gameVars[91], 426);
						spriteAi[gameVars[91]] = 4;
						gameVars[25] = 16;
						gameVars[101] = 1;
					} else {
						gameVars[20] = 12;
						gameVars[25] = 2;
						actorHitTimer[0] = 40;
						updateCursorSprite(40);
						initSprite(gameVars[91], 426);
						spriteAi[gameVars[91]] = 4;
						int missileId = allocSprite(75, 65, 24, 411, spriteX[0]
								+ (spriteFacingLeft[0] ? 80 : -80), spriteY[0], 0);
						spriteFacingLeft[missileId] = !spriteFacingLeft[0];
						spriteAccel[missileId] = 1024;
						actorImage[0] = 8;
						checkSaveEvent(14);
					}
					dy = 0;
					repeat = true;
				} else if (isActionHeld(1 << keyCodes[15])) {
					gameVars[81] = 72;
					gameVars[82] = 8;
					if (playerStats[6] == 3) {
						actorHitTimer[0] = 12;
						updateCursorSprite(12);
						initSprite(gameVars[91], 426);
						spriteAi[gameVars[91]] = 4;
						gameVars[25] = 17;
						gameVars[101] = 0;
					} else {
						gameVars[20] = 12;
						gameVars[25] = 2;
						actorHitTimer[0] = 40;
						updateCursorSprite(40);
						initSprite(gameVars[91], 426);
						spriteAi[gameVars[91]] = 4;
						int missileId = allocSprite(75, 65, 24, 411, spriteX[0]
								+ (spriteFacingLeft[0] ? 80 : -80), spriteY[0], 0);
						spriteAccel[missileId] = 1024;
						spriteFacingLeft[missileId] = !spriteFacingLeft[0];
						actorGroup[missileId] = 1;
						actorImage[0] = 10;
						checkSaveEvent(14);
					}
					dy = 0;
					repeat = true;
				} else if (isActionHeld(1 << keyCodes[6])) {
					if (spriteFacingLeft[0]) {
						spriteVelX[0] = 12;
					} else {
						spriteVelX[0] = -12;
					}
					gameVars[25] = 8;
					gameVars[20] = 7;
					updateCursorSprite(34);
					gameVars[81] = 72;
					gameVars[82] = 8;
					dx = spriteVelX[0];
					dy = spriteVelY[0];
					updateCursorSprite(36);
					gameVars[82] = 8;
					if (spriteVelX[0] > 0) {
						spriteVelX[0] = 6;
					} else {
						spriteVelX[0] = -6;
					}
				} else if (isActionHeld(1 << keyCodes[8])) {
					if (spriteFacingLeft[0]) {
						spriteVelX[0] = 12;
					} else {
						spriteVelX[0] = -12;
					}
					gameVars[25] = 8;
					gameVars[20] = 7;
					updateCursorSprite(34);
					gameVars[81] = 72;
					gameVars[82] = 8;
					dx = spriteVelX[0];
					dy = spriteVelY[0];
					updateCursorSprite(35);
					gameVars[82] = 16;
					if (spriteVelX[0] > 0) {
						spriteVelX[0] = 6;
					} else {
						spriteVelX[0] = -6;
					}
				}
			} else if (gameVars[25] <= 3) {
				// In states 2 and 3, each press during animation 9 counts up. The third press
				// starts finisher animation 11 in state 2.
				if (isActionPressed(actionKeys[0])) {
					if (actorAnim[0] == 9) {
						gameVars[99]++;
						if (gameVars[99] >= 3) {
							gameVars[20] = 11;
							gameVars[75] = 0;
							updateCursorSprite(11);
							gameVars[25] = 2;
							gameVars[19] = 12;
							checkSaveEvent(14);
							actorDrop[0] = 19;
						}
					}
				}
				gameVars[75] = 0;
				// When the animation ends, state 2 goes back to idle and state 3 continues as
				// state 2 with the animation stored in gameVars[21].
				if (actorTimer[0] < 0) {
					if (gameVars[25] == 2) {
						gameVars[25] = 0;
						updateCursorSprite(32);
					} else {
						gameVars[20] = gameVars[21];
						updateCursorSprite(gameVars[20]);
						gameVars[25] = 2;
						gameVars[19] = 7;
						checkSaveEvent(14);
					}
				}
				if (gameVars[25] == 2) {
					checkTrigger();
				}
				updateEnemies();
			} else if (gameVars[25] == 14) {
				// Five presses during animation 31 switch to animation 30 and reset the shot
				// skill. Shots fire at phases 2, 6 and 10, each when the timer is 0, with value
				// 500 for animation 30 and 450 otherwise.
				if (isActionPressed(actionKeys[0])) {
					if (actorAnim[0] == 31) {
						gameVars[99]++;
						if (gameVars[99] >= 5) {
							updateCursorSprite(30);
							gameVars[100] = 0;
						}
					}
				}
				if (actorTimer[0] < 0) {
					gameVars[25] = 0;
					updateCursorSprite(32);
				} else if ((actorPhase[0] == 2 || actorPhase[0] == 6
						|| actorPhase[0] == 10) && actorTimer[0] == 0) {
					checkSaveEvent(15);
					spawnEnemyShot(false, actorAnim[0] != 30 ? 450 : 500);
				}
			} else if (gameVars[25] != 15 && gameVars[25] != 16
					&& gameVars[25] != 17) {
				if (gameVars[25] == 18) {
					if (actorTimer[0] < 0) {
						gameVars[25] = 0;
						updateCursorSprite(32);
					} else if (spriteX2[0] == 20 && actorTimer[0] == 0) {
						checkSaveEvent(15);
						spawnEnemyShot(true, 450);
						gameVars[100] = 0;
					}
				} else if (gameVars[25] == 13) {
					// In state 13 the player turns around on frame 2065 of slot gameVars[91]. When
					// that animation ends, a gameVars[90] value of 31 or more casts 38, otherwise
					// the state goes idle.
					if (spriteX2[gameVars[91]] == 2065
							&& actorTimer[gameVars[91]] == 0) {
						spriteFacingLeft[0] = !spriteFacingLeft[0];
					} else if (actorTimer[gameVars[91]] < 0) {
						if (gameVars[90] >= 31) {
							startPlayerCast(38);
							gameVars[90] = 0;
						} else {
							gameVars[25] = 0;
						}
					}
				} else if (gameVars[25] == 8) {
					if (actorTimer[0] < 0) {
						gameVars[25] = 0;
						gameVars[20] = 0;
						updateCursorSprite(32);
					} else {
						dx = spriteVelX[0];
						dy = spriteVelY[0];
						// During dash animation 34, key 1 or key 0 switches to 35 or 36 at speed
						// 6. A velocity of 0 counts as not positive and gives -6.
						if (actorAnim[0] == 34) {
							if (isActionPressed(actionKeys[1])) {
								updateCursorSprite(35);
								gameVars[82] = 16;
								if (spriteVelX[0] > 0) {
									spriteVelX[0] = 6;
								} else {
									spriteVelX[0] = -6;
								}
							} else if (isActionPressed(actionKeys[0])) {
								updateCursorSprite(36);
								gameVars[82] = 8;
								if (spriteVelX[0] > 0) {
									spriteVelX[0] = 6;
								} else {
									spriteVelX[0] = -6;
								}
							}
						}
					}
				} else if (gameVars[25] == 33) {
					if ((playerStats[6] != 0 && playerStats[6] != 1
							|| actorPhase[0] > 4) && hitPlayerArea(2)) {
						spriteCounter[0] = -128;
						checkSaveEvent(19);
					}
					// spriteCounter keeps rising every frame of state 33, and restarts from -128
					// whenever the hit check passes again. At the end of the state, bit 1 of
					// gameVars[65] is cleared.
					spriteCounter[0]++;
					if (actorTimer[0] < 0) {
						gameVars[25] = 0;
						updateCursorSprite(32);
						gameVars[65] &= -3;
					}
				} else if (gameVars[25] == 11) {
					spriteCounter[0]++;
					if (actorTimer[0] < 0) {
						gameVars[25] = 0;
						updateCursorSprite(32);
					}
				}
			} else if (actorTimer[0] < 0) {
				gameVars[25] = 0;
				updateCursorSprite(32);
			} else if (actorPhase[0] == 4 && actorTimer[0] == 0) {
				int spriteCode;
				if (gameVars[25] == 15) {
					spriteCode = 416;
				} else {
					spriteCode = 419;
				}
				checkSaveEvent(15);
				int missileId = allocSprite(69, 65, 24, spriteCode, spriteX[0]
						+ (spriteFacingLeft[0] ? 40 : -40), spriteY[0], 0);

				spriteVelX[missileId] = spriteFacingLeft[0] ? 15 : -15;
				spriteGravity[missileId] = 1536;
				spriteAccel[missileId] = -16896;
				actorSkill[missileId] = gameVars[25] == 15 ? 500 : 600;
				actorGroup[missileId] = gameVars[101];
				if (gameVars[25] == 15) {
					actorPhase2[missileId] = 14;
					spriteFacingLeft[missileId] = spriteFacingLeft[0];
				} else if (gameVars[25] == 16) {
					actorPhase2[missileId] = 16;
					spriteFacingLeft[missileId] = !spriteFacingLeft[0];
				} else {
					actorPhase2[missileId] = 12;
					spriteFacingLeft[missileId] = !spriteFacingLeft[0];
				}
			}

			// Runs on every pass that does not break, so a repeated pass moves the player again
			// with that pass's step.
			movePlayer(dx, dy);
		} while (repeat);
		updateSprites();
	}

}
