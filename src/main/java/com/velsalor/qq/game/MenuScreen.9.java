/*
 * Runs one tick of the state machine for the actor in slot i. The actor's state number is kept in
 * spriteHp[i], not its health. Every per-actor value lives in parallel static arrays indexed by
 * slot, and all distances are measured against slot 0. Most states stage values in gameVars before
 * calling canAttack or canDash. Several setup states change the state number and then fall
 * through, so the follow-on state also runs in the same tick.
 */
package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuScreen extends Canvas implements unnamed.Listener, Runnable {
	int screenWidth = 176;
	int screenHeight = 208;
	boolean paused = false;
	static tenchi2 game;
	static Graphics graphics = null;
	static Font smallFont;
	static Font largeFont;
	static int frameCount = 0;
	static int camX;
	static int camY;
	static String[] messages = {"", ""};
	static Random random = new Random();
	static long lastTickTime;
	static int[] keyStates = new int[8];
	static int[] stageInfo = new int[7];
	static int[] itemCounts = new int[21];
	static int[] gameVars = new int[144];
	static int tickCount;
	static boolean loading;
	static boolean musicEnabled;
	static boolean soundEnabled;
	static boolean[] eventFlags = new boolean[20];
	/**
	 * Parallel per-slot arrays: index k in each array describes the same actor, and slot 0 is the
	 * reference actor that updateBoss measures against.
	 */
	static int[] spriteZ = new int[94];
	static int[] actorAnim = new int[94];
	static int[] actorTimer = new int[94];
	static int[] actorPhase = new int[94];
	static int[] spriteDepth = new int[94];
	static boolean[] spriteFacingRight = new boolean[94];
	static int[] spriteAi = new int[94];
	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteY = new int[94];
	static int[] spriteVelZ = new int[94];
	static int[] spriteVelX = new int[94];
	static int[] spriteVelY = new int[94];
	static int[] spriteGravity = new int[94];
	static int[] spriteSpeedX = new int[94];
	static int[] spriteSpeedY = new int[94];
	static int[] spriteParam = new int[94];
	static int[] baseX = new int[94];
	static int[] spriteCounter = new int[94];
	static int[] spriteCooldown = new int[94];
	static int[] spriteWaitTimer = new int[94];
	static int[] moveTimer = new int[94];
	static int[] movePhase = new int[94];
	static int[] hitPoints = new int[94];
	static int[] actorHitTimer = new int[94];
	static int[] spriteOwner = new int[94];
	static int[] spriteFlags = new int[94];
	/**
	 * State number that updateBoss switches on. Setup cases write the next state here, either
	 * directly or with ++.
	 */
	static int[] spriteHp = new int[94];
	static int[] actorDrop = new int[94];
	static int[] spritePower = new int[94];
	static int[] actorSound = new int[94];
	static int[] actionTimer = new int[94];
	static int[] actorImage = new int[94];
	/**
	 * updateBoss clears this at the start of every call.
	 */
	static boolean collisionDirty;
	/**
	 * When false, state 6 runs its one-time setup and sets this to true, so the setup does not
	 * repeat on later ticks.
	 */
	static boolean clearStarted;
	static short[] collisionMap;
	/**
	 * Rows are indexed by spriteType - 2. A random entry from the row becomes the next state
	 * number when the actor picks an action.
	 */
	static short[][] animTable;
	static int activeActor = -2;
	static int gameMode = 0;
	/**
	 * Holds x,y pairs. updateBoss reads pair gameVars[39] % 6. For example, gameVars[39] = 7 gives
	 * index 2, so targetOffsets[2] and [3] are used.
	 */
	static short[] targetOffsets;
	static short[] cameraOffsets;

	public void updateBoss(int i) {
		// Each spriteType owns a block of 24 animation ids. For example, type 2 gives 0 and type
		// 13 gives 264, so 93 + animBase is 357 for type 13.
		int animBase = (spriteType[i] - 2) * 24;
		collisionDirty = false;
		// While gameVars[40] is 1, the wait timer is forced to 0 each tick, which keeps the actor
		// in the wandering branch rather than the distance-keeping branch.
		if (gameVars[40] == 1) {
			spriteWaitTimer[i] = 0;
		}
		int dist = spriteX[i] - spriteX[0];
		int distY = spriteY[i] - spriteY[0];
		switch (spriteHp[i]) {
			case 0: {
				spriteAi[i] = 0;
				if (spriteType[i] != 14
						&& (spriteX[i] < -32 || spriteX[i] > 272)
						&& spriteHp[i] != 33) {
					setAnimation(i, 94 + animBase);
					if (!tryMoveSprite(i, 0, 0, collisionMap)) {
						// Pushes the actor further out past the edge it left by. For example, x =
						// -40 becomes -168 and x = 280 becomes 344. State 33 is then handled by
						// updateEnemy.
						spriteX[i] -= spriteX[i] < -32 ? 128 : -64;
						spriteY[i] = 192;
						spriteHp[i] = 33;
						break;
					}
					spriteHp[i] = 28;
					break;
				}
				spriteFacingRight[i] = dist < 0;
				if (spriteWaitTimer[i] == 0) {
					if (moveTimer[i] <= 0) {
						if (movePhase[i] <= 0) {
							// pick a random step toward one of the target offsets
							movePhase[i] = 1;
							// The pause before the next phase flip is eight plus randomInt(8)
							// ticks.
							moveTimer[i] = randomInt(8) + 8;
							int offsetIndex = gameVars[39] % 6 * 2;
							if (targetOffsets[offsetIndex] - dist > 0) {
								spriteVelX[i] = spriteSpeedX[i] = randomInt(3);
							} else if (targetOffsets[offsetIndex] - dist < 0) {
								spriteVelX[i] = -(spriteSpeedX[i] = randomInt(3));
							} else {
								spriteVelX[i] = randomInt(5) - 2;
								if (spriteVelX[i] < 0)
									spriteSpeedX[i] = -spriteVelX[i];
								else
									spriteSpeedX[i] = spriteVelX[i];
							}
							// Near the arena edges (right of 224 or left of 16) a step outward is
							// replaced by a one-pixel step back inward.
							if (spriteVelX[i] > 0 && spriteX[i] > 224
									|| spriteVelX[i] < 0 && spriteX[i] < 16)
								spriteVelX[i] = spriteVelX[i] > 0 ? -1 : 1;
							if (targetOffsets[offsetIndex + 1] - distY > 0) {
								spriteVelY[i] = spriteSpeedY[i] = randomInt(3);
							} else if (targetOffsets[offsetIndex + 1] - distY < 0) {
								spriteVelY[i] = -(spriteSpeedY[i] = randomInt(3));
							} else {
								spriteVelY[i] = randomInt(5) - 1;
								if (spriteVelY[i] < 0)
									spriteSpeedY[i] = -spriteVelY[i];
								else
									spriteSpeedY[i] = spriteVelY[i];
							}
						} else {
							// The rest phase is shorter while the actor is within 64 vertically of
							// slot 0.
							if (distY > -64 && distY < 64)
								moveTimer[i] = randomInt(16) + 8;
							else
								moveTimer[i] = randomInt(32) + 16;
							movePhase[i] = 0;
							spriteVelX[i] = 0;
							spriteVelY[i] = 0;
						}
						// Speed magnitudes 1 and 1 (sum 2) give animation 94. Magnitudes 2 and 1
						// (sum 3) give 95.
						if (spriteVelX[i] == 0 && spriteVelY[i] == 0)
							setAnimation(i, 94 + animBase);
						else if (spriteSpeedX[i] + spriteSpeedY[i] < 3)
							setAnimation(i, 94 + animBase);
						else
							setAnimation(i, 95 + animBase);
						// The facing test is true only when the actor faces slot 0. If that test
						// fails or the roll is 90 or more, a gameVars[40] value of 2 counts
						// gameVars[42] down. At zero, it switches the actor to the
						// distance-keeping branch by setting the wait timer.
						if (randomInt(100) < 90
								&& (spriteX[0] < spriteX[i] && !spriteFacingRight[i]
								|| spriteX[0] >= spriteX[i] && spriteFacingRight[i]))
							spriteHp[i] = animTable[spriteType[i] - 2][randomInt(animTable[spriteType[i] - 2].length)];
						else if (gameVars[40] == 2) {
							if (gameVars[42] == 0) {
								gameVars[40] = 0;
								spriteWaitTimer[i] = 1;
							} else {
								gameVars[42]--;
							}
						}
					}
					if (moveTimer[i] > 0)
						moveTimer[i]--;
				} else {
					// chase mode: keep a fixed horizontal distance from the player
					if (actorAnim[i] == 93 + animBase)
						setAnimation(i, 94 + animBase);
					// dist >= 0 means the actor is right of slot 0. For example, dist = 50 gives
					// +2, backing away to 84, and dist = 100 gives -1, closing in.
					if (dist >= 0) {
						if (84 > dist)
							spriteVelX[i] = 2;
						else if (84 < dist)
							spriteVelX[i] = -1;
						else
							spriteVelX[i] = 0;
					} else if (-84 < dist) {
						spriteVelX[i] = -2;
					} else if (-84 > dist) {
						spriteVelX[i] = 1;
					} else {
						spriteVelX[i] = 0;
					}
					// Vertical distance is closed at 2 per tick until it is within ±4.
					if (distY > 4)
						spriteVelY[i] = -2;
					else if (distY < -4)
						spriteVelY[i] = 2;
					else
						spriteVelY[i] = 0;
				}
				updateWalkAnimation(i, animBase);
				tryMoveSprite(i, spriteVelX[i], spriteVelY[i], collisionMap);
				// Distances are recomputed after the move. Flipping the sign when facing right
				// makes positive dist mean slot 0 is ahead.
				dist = spriteX[i] - spriteX[0];
				distY = spriteY[i] - spriteY[0];
				if (spriteFacingRight[i])
					dist = -dist;
				// The attack choice fires either on an aligned, facing, in-range roll or, in the
				// distance-keeping branch, on a 50% roll once every 64 values of gameVars[7]. Type
				// 14 always picks state 71 instead of a table entry.
				if (randomInt(100) < 80
						&& (spriteX[0] < spriteX[i] && !spriteFacingRight[i]
						|| spriteX[0] >= spriteX[i] && spriteFacingRight[i])
						&& -90 < dist && dist < 90 && -6 < distY && distY < 6
						|| spriteWaitTimer[i] != 0
						&& (gameVars[7] & 0x3f) == 0
						&& randomInt(100) < 50) {
					if (spriteType[i] != 14)
						spriteHp[i] = animTable[spriteType[i] - 2][randomInt(animTable[spriteType[i] - 2].length)];
					else
						spriteHp[i] = 71;
				}
				// For type 10, states 15 and 48 are replaced by state 4 when slot 0 is too close
				// horizontally or, for 48, off-line by more than 8 vertically.
				if (spriteType[i] == 10
						&& (-110 < dist && dist < 110 && spriteHp[i] == 15
						|| (-95 < dist && dist < 95 || distY > 8 || distY < -8)
						&& spriteHp[i] == 48))
					spriteHp[i] = 4;
				break;
			}

			case 1:
				if (spriteVelZ[i] < 0) {
					// Shrinks an upward Z velocity by a fraction tied to the counter. For example,
					// velZ -4096 with counter 7 loses -4096 / 8 = -512 and becomes -3584.
					if (spriteCounter[i] > 0 && spriteCounter[i] < 15)
						spriteVelZ[i] -= spriteVelZ[i] / (15 - spriteCounter[i]);
				} else {
					spriteVelZ[i] = 0;
				}
				updateAttack(i);
				useSkill(i);
				break;

			case 4:
				setAnimation(i, 96 + randomInt(2) + animBase);
				spriteHp[i] = 2;
				spriteFlags[i] &= ~0x100;
				// Records the animation just chosen so that case 2 can tell when it has changed.
				actorHitTimer[i] = actorAnim[i];
				// fall through

			case 2:
				// While the recorded animation still plays, hit values go in gameVars[50], [52]
				// and [53] before canAttack. Types 11 and 12 use reach 12 and the others use 8.
				if (actorAnim[i] == actorHitTimer[i] && actorTimer[i] >= 0) {
					gameVars[50] = distY;
					if (spriteType[i] != 11 && spriteType[i] != 12)
						gameVars[52] = 8;
					else
						gameVars[52] = 12;
					gameVars[53] = actorImage[i];
					canAttack(i);
				} else if (spriteType[i] == 13
						&& actorAnim[i] == 96 + animBase
						&& (spriteFlags[i] & 0x100) != 0) {
					playerAttack(32, i);
					setContextMenu(14);
					gameVars[25] = 32;
					gameVars[24] = 0;
					spriteCounter[0] = 0;
					spriteZ[0] += cameraOffsets[0];
					spriteAi[0] = 0;
					spriteVelX[0] = spriteFacingRight[i] ? -6 : 6;
					spriteCooldown[0] = 42;
				} else {
					// Counter 3 means case 3 returns the actor to state 0 on the third tick
					// (3→2→1→0).
					spriteHp[i] = 3;
					spriteCounter[i] = 3;
				}
				break;

			case 3:
				spriteAi[i] = 0;
				if (--spriteCounter[i] == 0) {
					spriteHp[i] = 0;
					setAnimation(i, 93 + animBase);
				}
				break;

			case 5:
				if (spriteVelZ[i] < 0) {
					if (spriteCounter[i] > 0 && spriteCounter[i] < 15)
						spriteVelZ[i] -= spriteVelZ[i] / (15 - spriteCounter[i]);
				} else {
					spriteVelZ[i] = 0;
				}
				updateAttackAnim(i);
				// Slots 1 to 32 other than i are swept. Each one with a nonzero type, not itself
				// in state 5 and with flag bit 1 set is killed and then damaged.
				for (int j = 1; j < 33; j++)
					if (j != i && spriteType[j] != 0 && spriteHp[j] != 5
							&& (spriteFlags[j] & 1) != 0) {
						killSprite(j);
						damageSprite(j, hitPoints[j]);
					}
				// Flag 0x400 ends the fight. It grounds slot 0, picks menu 21 or 29 from bit 0 of
				// gameVars[65], and queues state 16 + gameVars[43].
				if ((spriteFlags[i] & 0x400) != 0) {
					spriteVelZ[0] = 0;
					spriteZ[0] = 0;
					gameVars[84] = 0;
					if ((gameVars[65] & 1) == 0)
						setContextMenu(21);
					else
						setContextMenu(29);
					if (gameVars[91] > 0
							&& spriteType[gameVars[91]] == 16
							&& spriteHp[gameVars[91]] == 2) {
						spriteHp[gameVars[91]] = 1;
						setAnimation(gameVars[91], 423);
						gameVars[97] = 1024;
					}
					setStageCleared(true);
					activeActor = 0;
					resetSkillState();
					resetEventState();
					gameVars[23] = 120;
					setPendingState(16 + gameVars[43], 38);
				}
				break;

			case 6:
				if (!clearStarted) {
					clearStarted = true;
					gameVars[60] = 90;
					gameVars[47] = 0;
					gameVars[106] = -1;
					if (gameVars[43] != 5)
						gameVars[46] = 99;
					else
						gameVars[46] = 15;
					if (gameVars[43] == 3 || gameVars[43] == 4) {
						stopAllSprites();
						clearProjectiles();
						setPendingState(10 + gameVars[43], 38);
					}
					if (gameVars[43] == 0) {
						spriteFacingRight[i] = false;
						setAnimation(i, 93 + animBase);
					}
					if (gameVars[43] != 5) {
						System.gc();
						loadMusic(6);
						if (gameMode != 1 && gameVars[4] != 1)
							playMusic(6);
						else
							gameVars[143] = 6;
					}
				}
				// The actor stays in state 6 while x is 260 or more, unless gameVars[43] is 3 or
				// 4.
				if (spriteX[i] >= 260 && gameVars[43] != 3 && gameVars[43] != 4)
					break;
				spriteHp[i] = 0;
				spriteWaitTimer[i] = 0;
				break;

			case 10:
				// The actor waits until gameVars[25] leaves 10. It then snaps back to baseX if
				// tryMoveSprite at zero offset returns false.
				if (gameVars[25] != 10) {
					spriteFlags[i] &= ~0x60;
					if (!tryMoveSprite(i, 0, 0, collisionMap))
						spriteX[i] = baseX[i];
					if (hitPoints[i] > 0) {
						if (gameVars[25] == 20) {
							setHurt(i, 93 + animBase);
							break;
						}
						setIdle(i, 93 + animBase);
						break;
					}
					killSprite(i);
				}
				break;

			case 11:
				if (actorTimer[0] == 0) {
					addScore(100, true);
					initSprite(i, 0, 16);
				}
				break;

			case 12:
				useSkill(i);
				updateThrown(i);
				break;

			case 13:
			case 15:
			case 19:
			case 20:
			case 21:
				beginSpecialMove(i, animBase);
				// fall through

			case 14:
			case 16:
			case 22:
				updateSpecialKnockback(i, animBase, dist, distY);
				break;

			case 17:
				if (actorTimer[i] < 0) {
					spriteFlags[i] &= ~0x60;
					// Type 13 takes the state 70 branch on a roll of 50 or more, lifting slot 0 to
					// the actor's x.
					if (spriteType[i] == 13 && randomInt(100) >= 50) {
						spriteHp[i] = 70;
						setAnimation(i, 380);
						setContextMenu(14);
						spriteX[0] = spriteX[i];
						spriteVelZ[0] = -24576;
						break;
					}
					spriteCooldown[0] = 0;
					spriteHp[i] = 18;
					setAnimation(i, 104 + animBase);
					actionTimer[i] = 20;
					playerAttack(14, i);
				}
				break;

			case 18:
				if (actorTimer[i] < 0) {
					spriteHp[i] = 0;
					setAnimation(i, 93 + animBase);
				}
				break;

			case 25:
				startSwing(i, 101 + animBase);
				unlockCombatAnim(29);
				// fall through

			case 26:
				updateStun(i, animBase, dist, distY);
				break;

			case 28:
			case 33:
				updateEnemy(i);
				break;

			case 29:
				useSkill(i);
				tryMoveSprite(i, spriteVelX[i], 0, collisionMap);
				if (--spriteCounter[i] == 0) {
					setAnimation(i, 93 + animBase);
					spriteHp[i] = 0;
					spriteVelX[i] = 0;
					spriteVelY[i] = 0;
				}
				break;

			case 30:
				tryMoveSprite(i, spriteVelX[i], 0, collisionMap);
				// Gravity grows by 512 each tick, so velZ rises and then turns positive, which
				// ends the arc.
				spriteVelZ[i] += spriteGravity[i];
				spriteGravity[i] += 512;
				if (spriteVelZ[i] > 0) {
					// landed
					spriteVelX[i] = 0;
					spriteVelY[i] = 0;
					spriteVelZ[i] = 0;
					spriteAi[i] = 0;
					spriteHp[i] = 3;
					// Counter 2 returns the actor to state 0 after two ticks of state 3.
					spriteCounter[i] = 2;
					damageSprite(i, actorDrop[i]);
					activateSkill(i, true, 3);
					unlockCombatAnim(24);
				}
				break;

			case 31:
				// While gameVars[25] is 35 or 38 the actor holds. Afterwards it rests in state 34
				// with counter 6, which returns to state 0 on the seventh tick (6 down to -1).
				if (gameVars[25] != 35 && gameVars[25] != 38) {
					spriteHp[i] = 34;
					spriteCounter[i] = 6;
					spriteFlags[i] &= ~0x60;
				}
				break;

			case 32:
				updateFalling(i, animBase);
				break;

			case 34:
				spriteCounter[i]--;
				if (spriteCounter[i] < 0) {
					spriteHp[i] = 0;
					setAnimation(i, 93 + animBase);
				}
				break;

			case 35:
				aimAtPlayer(i, dist, distY);
				updateWalkAnimation(i, animBase);
				// The vertical step is tried first. If tryMoveSprite returns false, a sideways
				// step of speed × 3 / 2 is tried instead (speed 2 gives 3, speed 1 gives 1), and
				// state 0 follows if that also returns false.
				if (!tryMoveSprite(i, 0, spriteVelY[i], collisionMap)) {
					if (!tryMoveSprite(i, spriteSpeedX[i] * 3 / 2, 0, collisionMap))
						spriteHp[i] = 0;
					break;
				}
				tryMoveSprite(i, spriteVelX[i], 0, collisionMap);
				break;

			case 37:
				updateLeap(i, animBase);
				break;

			case 38:
				spriteX[i] += spriteVelX[i];
				if (spriteX[i] < -96) {
					spriteY[i] = 192;
					spriteHp[i] = 33;
				}
				break;

			case 48:
				spriteVelZ[i] = -8192;
				spriteVelX[i] = spriteFacingRight[i] ? 12 : -12;
				spriteHp[i] = 49;
				spriteCounter[i] = 10;
				setAnimation(i, 98 + animBase);
				// fall through

			case 49:
				tryMoveSprite(i, spriteVelX[i], 0, collisionMap);
				// Parses as (spriteAi + 1) & 3, cycling 0, 1, 2, 3, 0.
				spriteAi[i] = spriteAi[i] + 1 & 3;
				spriteCounter[i]--;
				// Counter 10 lasts ten ticks: canAttack runs on the first nine and the reset
				// happens on the tenth.
				if (spriteCounter[i] <= 0) {
					spriteHp[i] = 0;
					spriteVelZ[i] = 0;
					spriteVelX[i] = 0;
					spriteAi[i] = 0;
					setAnimation(i, 93 + animBase);
					break;
				}
				gameVars[50] = distY;
				gameVars[52] = 8;
				gameVars[53] = actorImage[i];
				canAttack(i);
				break;

			case 50:
				startDashAttack(i, animBase);
				// fall through

			case 51:
				applyHitKnockback(i, animBase, dist, distY);
				break;

			case 52: {
				setAnimation(i, 103 + animBase);
				int spawned = allocSprite(256, 65, 24, 413, spriteX[i],
						spriteY[i] + 1, 0);
				// The spawned sprite's Z velocity is -2560 for type 13 and 0 otherwise.
				spriteVelZ[spawned] = (spriteType[i] != 13 ? 0 : -10) * 256;
				spriteFacingRight[spawned] = spriteFacingRight[i];
				spriteHp[i]++;
				spriteCooldown[i] = 16;
			}
				// fall through

			case 53:
				if (actorTimer[i] < 0) {
					spriteHp[i] = 3;
					spriteCounter[i] = 3;
					spriteCooldown[i] = 0;
					break;
				}
				gameVars[49] = dist;
				gameVars[50] = distY;
				// Type 13 uses reach 80 and the others use 64, staged in gameVars[49] to [53] for
				// canDash.
				gameVars[51] = spriteType[i] == 13 ? 80 : 64;
				gameVars[52] = 16;
				gameVars[53] = 10;
				actionTimer[i] = 20;
				canDash(i, true);
				break;

			case 64:
				spriteGravity[i] = 4096;
				spriteVelX[i] = spriteFacingRight[i] ? 4 : -4;
				setAnimation(i, 278);
				spriteHp[i] = 65;
				// fall through

			case 65:
				tryMoveSprite(i, spriteVelX[i], 0, collisionMap);
				// Gravity starts at 4096 and drops by 512 per tick, so velZ falls by 4096, 3584, …
				// 512, then rises again. Starting from velZ 0, it reaches 0 again on the
				// seventeenth tick.
				spriteVelZ[i] -= spriteGravity[i];
				spriteGravity[i] -= 512;
				spriteAi[i] = spriteAi[i] + 1 & 3;
				if (spriteVelZ[i] >= 0) {
					spriteHp[i] = 0;
					spriteVelZ[i] = 0;
					spriteVelX[i] = 0;
					spriteAi[i] = 0;
					setAnimation(i, 93 + animBase);
					break;
				}
				// near the top of the jump
				if (spriteGravity[i] > -256 && spriteGravity[i] <= 256
						&& randomInt(3) == 0) {
					knockUp(i);
					actionTimer[i] = 20;
				}
				break;

			case 67:
				// Gravity is not changed here, so the gravity value already on the actor controls
				// how long this state lasts.
				spriteVelZ[i] -= spriteGravity[i];
				tryMoveSprite(i, spriteVelX[i], 0, collisionMap);
				if (spriteVelZ[i] >= 0) {
					spriteHp[i] = 0;
					spriteVelZ[i] = 0;
					spriteVelX[i] = 0;
					setAnimation(i, 93 + animBase);
					break;
				}
				gameVars[50] = distY;
				gameVars[52] = 8;
				gameVars[53] = 14;
				actorSound[i] = 16;
				canAttack(i);
				break;

			case 68:
				// Below x = 180 the move is dropped and the actor goes straight back to state 0.
				if (spriteX[i] < 180) {
					spriteHp[i] = 0;
					setAnimation(i, 93 + animBase);
					break;
				}
				setAnimation(i, 284);
				spriteHp[i] = 69;
				// fall through

			case 69:
				if (actorTimer[i] < 0) {
					spriteVelZ[i] = -4096;
					knockUp(i);
					actionTimer[i] = 0;
				}
				break;

			case 70:
				if (actorTimer[i] < 0) {
					spriteX[0] = spriteX[i] + (spriteFacingRight[i] ? 32 : -32);
					spriteY[0] = spriteY[i];
					actionTimer[i] = 20;
					playerAttack(27, i);
					setAnimation(i, 376);
					spriteHp[i] = 18;
				}
				break;

			case 71: {
				setAnimation(i, 404);
				spriteHp[i]++;
				int spawned = allocSprite(64, 1, 32, 405,
						spriteX[i] + (spriteFacingRight[i] ? -14 : 14),
						spriteY[i] - 1, 0);
				// The owner links run both ways, so that case 72 can reach the spawned sprite
				// through spriteOwner[i].
				spriteOwner[i] = spawned;
				spriteHp[spawned] = 1;
				spriteVelZ[spawned] = -16128;
				spriteVelX[spawned] = spriteFacingRight[i] ? 6 : -6;
				spriteGravity[spawned] = -1536;
				spriteOwner[spawned] = i;
			}
				// fall through

			case 72:
				if (actorTimer[i] < 0) {
					spriteHp[i] = 0;
					setAnimation(i, 93 + animBase);
					break;
				}
				// On phase 2, tick 0, the linked sprite is set to state 0. It also gets flag
				// 0x8000 if tryMoveSprite at zero offset returns false.
				if (actorPhase[i] == 2 && actorTimer[i] == 0) {
					spriteHp[spriteOwner[i]] = 0;
					if (!tryMoveSprite(spriteOwner[i], 0, 0, collisionMap))
						spriteFlags[spriteOwner[i]] |= 0x8000;
				}
				break;

			case 84:
				setAnimation(i, 355);
				spriteHp[i]++;
				// fall through

			case 85:
				if (actorTimer[i] < 0) {
					spriteHp[i] = 0;
					setAnimation(i, 93 + animBase);
					break;
				}
				// The spawn fires once, on phase 2, tick 0, 69 pixels ahead of the actor.
				if (actorPhase[i] == 2 && actorTimer[i] == 0) {
					int spawned = allocSprite(67, 1, 32, 422,
							spriteX[i] + (spriteFacingRight[i] ? 69 : -69),
							spriteY[i], 0);
					spriteVelX[spawned] = spriteFacingRight[i] ? 6 : -6;
					spriteVelZ[spawned] = -8192;
					spriteFacingRight[spawned] = spriteFacingRight[i];
					spritePower[spawned] = 19;
				}
				break;

			default:
				break;
		}
		gameVars[39]++;
	}

}
