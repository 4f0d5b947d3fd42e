package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import unnamed.GameListener;

final class GameCanvas extends Canvas implements GameListener, Runnable {

	boolean running = false;

	public SpriteSet renderer = new SpriteSet(6, soundFileNames);

	static tenchi2 engine;

	static Font smallFont;

	static Font largeFont;

	static int frameCounter = 0;

	static int counter;

	static int cursorIndex2;

	static int frameCounter2;

	static int[] keyStates = new int[8];

	static int[] keyMasks = new int[7];

	static int[] keyCodes = new int[21];

	static int[] state = new int[144];

	static boolean paused2;

	static boolean[] achievementFlags = new boolean[20];

	static int[] spriteIds = new int[94];

	static int[] offsetY = new int[94];

	static int[] animFrame = new int[94];

	static int[] spriteHealth = new int[94];

	static int[] animPos = new int[94];

	static boolean[] spriteActive = new boolean[94];

	static boolean[] collided = new boolean[94];

	static int[] spriteFrame = new int[94];

	static int[] defense = new int[94];

	static boolean[] facingLeft = new boolean[94];

	static int[] spriteVelX = new int[94];

	static int[] actorOrder = new int[94];

	static boolean bossMode;

	static int[] spriteType = new int[94];

	static int[] spriteX = new int[94];

	static int[] spriteY = new int[94];

	static int[] spriteZ = new int[94];

	static int[] spriteDrag = new int[94];

	static int[] spriteVelX2 = new int[94];

	static int[] spriteVelY = new int[94];

	static int[] spriteAccel = new int[94];

	static int[] charWidths = new int[94];

	static int[] defense2 = new int[94];

	static int[] lastSafeX = new int[94];

	static int[] spriteCountdown = new int[94];

	static int[] animState = new int[94];

	static int[] spriteEnergy = new int[94];

	static int[] glyphWidths2 = new int[94];

	static int[] charIndices = new int[94];

	static int[] ammo = new int[94];

	static int[] spriteFlags = new int[94];

	static int[] spriteState = new int[94];

	static int[] glyphOffsets = new int[94];

	static int[] glyphSizes = new int[94];

	static int[] animSpeed = new int[94];

	static boolean gameOver2;

	static boolean dirtyFlag;

	static int[] playerStats = new int[17];

	static short[] collisionMap2;

	static int lastSlot = -1;

	static int pendingTimer = -1;

	static short[] animLengths;

	static short[] animFlags;

	static short[] bossDamage;

	static short[] baseLayerCodes;

	static short[] frameDelays;

	private int lastDirection = -1;

	private boolean exitRequested = false;

	private boolean hasSaveData = false;

	/**
	 * Per-frame update of the player, who is sprite slot 0, driven by the state code in state[25].
	 * Held or grabbed sprites are addressed through state[26] and state[92]. A break ends the
	 * frame early but still reaches updateAllSprites.
	 */
	public void updateGame(int direction) {
		int charType = playerStats[6];
		// deltaX and deltaY are set once, before the loop. A repeated pass that does not assign
		// them hands the previous pass's values to movePlayer again.
		int deltaX = 0;
		int deltaY = 0;
		boolean loop;

		// The update runs again when one action chains directly into another.
		do {
			loop = false;
			// States 0 and 1 are standing and walking, the only states that accept a new action
			// here.
			if (state[25] < 2) {
				if (state[75] <= 0) {
					state[20] = 0;
				}

				if (triggerAttack()) {
					break;
				}

				if (wasKeyTapped()) {
					if ((keyStates[5] & keyMasks[6]) != 0) {
						// facingLeft true goes with positive X speed here and everywhere in this
						// method, as in the "right" branch below.
						facingLeft[0] = true;
						spriteVelX2[0] = 12;
					} else if ((keyStates[5] & keyMasks[5]) != 0) {
						facingLeft[0] = false;
						spriteVelX2[0] = -12;
					}
					state[25] = 8;
					state[20] = 7;
					updateCursor(7);
					if (playerStats[6] == 3) {
						spriteZ[0] = -2048;
					}
					state[81] = 54;
					state[82] = 4;
					break;
				}

				int spriteIdx;
				// findAllyNear returns 0 for no match. Slot 0 is the player, so it can never be a
				// target.
				if ((spriteIdx = findAllyNear(0, 32, 8)) != 0
						&& (spriteState[spriteIdx] == 0 || spriteState[spriteIdx] == 32) && spriteEnergy[0] > 0) {
					boolean handled = false;
					if (spriteType[spriteIdx] != 2 && spriteType[spriteIdx] != 6 && spriteType[spriteIdx] != 10
							|| isKeyTapped(keyMasks[3]) || isKeyTapped(keyMasks[4]) || isKeyTapped(keyMasks[5])
							|| isKeyTapped(keyMasks[6]) || state[28] != 0) {
						if (isKeyTapped(keyMasks[3]) || isKeyTapped(keyMasks[4]) || isKeyTapped(keyMasks[5])
								|| isKeyTapped(keyMasks[6])) {
							handled = true;
							// lastSafeX keeps the held sprite's X from the moment of the grab.
							// Later moveIfClear checks fall back to it when the held sprite is
							// blocked.
							lastSafeX[spriteIdx] = spriteX[spriteIdx];
							spriteY[spriteIdx] = spriteY[0];
							moveSprite(0, spriteIdx, animLengths[charType], animFlags[charType]);
							spriteFlags[spriteIdx] &= ~0x800;
							spriteCountdown[0] = 40;
							state[25] = 10;
							state[26] = spriteIdx;
							updateCursor(20);
							state[83] = 0;
							spriteState[spriteIdx] = 10;
							spriteVelX2[spriteIdx] = 0;
							spriteVelY[spriteIdx] = 0;
							spriteAccel[spriteIdx] = 0;
							spriteFlags[spriteIdx] |= 0x20;
							// Animation ids come in blocks of 24 per sprite type, starting at type
							// 2 with base 93. Offset 16 gives 109 for type 2 and 205 for type 6.
							initSprite(spriteIdx, 93 + 24 * (spriteType[spriteIdx] - 2) + 16);
							facingLeft[spriteIdx] = !facingLeft[0];
						}
					} else if (animState[0] == 0 && spriteState[spriteIdx] != 32) {
						handled = true;
						boolean removed = true;

						if (spriteType[spriteIdx] == 2) {
							spriteX[spriteIdx] = spriteX[0] + (facingLeft[spriteIdx] ? -8 : 8);
							spriteY[spriteIdx] = spriteY[0];
							spriteZ[spriteIdx] = -5888;
							spriteFlags[spriteIdx] |= 64;
						} else if (spriteType[spriteIdx] == 10) {
							animState[spriteIdx] = 20;
							// The assignment makes the type 10 grab depend on moveSprite's result;
							// types 2 and 6 keep removed true and always proceed.
							if (removed = moveSprite(spriteIdx, 0, 32, -16)) {
								animState[0] = 36;
							}
						} else if (spriteType[spriteIdx] == 6) {
							animState[spriteIdx] = 20;
						}

						if (removed) {
							state[92] = spriteIdx;
							state[25] = 12;
							spriteCountdown[0] = 14;
							updateCursor(23);
							spriteY[spriteIdx] = spriteY[0];
							spriteState[spriteIdx] = 17;
							initSprite(spriteIdx, 93 + 24 * (spriteType[spriteIdx] - 2) + 19);
							facingLeft[0] = !facingLeft[spriteIdx];
						}
					}

					// Values of the held sprite are copied into state[30] to state[33], with its
					// type stored relative to 2.
					if (handled) {
						state[30] = spriteEnergy[spriteIdx];
						state[31] = glyphWidths2[spriteIdx];
						state[32] = spriteType[spriteIdx] - 2;
						state[33] = glyphOffsets[spriteIdx];
						state[84] = 30;
						break;
					}

					// Touching a sprite without grabbing it stops the player against it.
					spriteVelX2[0] = 0;
					spriteVelY[0] = 0;
				}

				if (state[25] == 10) {
					break;
				}

				if (isKeyTapped(keyMasks[0])) {
					int i = 33;
					// Pickup slots are 33 to 64, and only sprites of type 32 or higher in state 0
					// qualify. Ending at 65 means nothing was collected.
					while (i < 65) {
						if (spriteType[i] < 32 || spriteState[i] != 0) {
							i++;
							continue;
						}
						int deltaSpriteX = spriteX[i] - spriteX[0];
						int deltaSpriteY = spriteY[i] - spriteY[0];

						// A pickup must be strictly inside 32 units across and 16 units deep.
						if (-32 < deltaSpriteX && deltaSpriteX < 32 && -16 < deltaSpriteY && deltaSpriteY < 16) {
							removeSprite(i);
							updateCursor(19);
							state[25] = 11;
							break;
						}
						i++;
					}

					boolean thrown = false;
					// The projectile needs state[63] == 2 and resets it to 0, so each charge fires
					// once.
					if (i == 65 && state[63] == 2) {
						state[63] = 0;
						int fireball = spawnObject(68, 65, 24, 422, spriteX[0] + (facingLeft[0] ? 40 : -40),
								spriteY[0], 0);
						spriteVelX2[fireball] = facingLeft[0] ? 12 : -12;
						spriteAccel[fireball] = 0;
						spriteZ[fireball] = -10240;
						glyphSizes[fireball] = 8;
						facingLeft[fireball] = facingLeft[0];

						if (charType == 3) {
							updateCursor(3);
							state[25] = 11;
							updateAllSprites();
							// This returns after updating sprites itself, skipping the follow-up
							// check and movePlayer for this frame.
							return;
						}

						thrown = true;
					}

					if (checkFollowUp()) {
						loop = true;
					} else if (state[25] != 11) {
						state[99] = 0;
						state[100] = 0;

						if (playerStats[6] == 3 && state[63] == 0) {
							updateCursor(24);
							state[25] = 14;
						} else {
							state[20] = 3;
							state[75] = 0;
							updateCursor(3);
							state[25] = 2;
							state[19] = 12;

							if (playerStats[6] != 4 && state[63] != 3 && state[63] != 6
									&& state[63] != 7 && state[63] != 1 && state[63] != 4) {
								playEffect(13);
							} else {
								playEffect(14);
							}
						}

						if (thrown) {
							animSpeed[0] = 0;
						}
					}
				} else if (isKeyHeld(keyMasks[1])) {
					state[25] = 9;
					spriteVelX2[0] = 0;
					spriteVelY[0] = 0;
					spriteAccel[0] = 3328;
					state[20] = 8;
					state[81] = 52;
					state[82] = 12;
					updateCursor(8);
					if (charType != 3 && charType != 4) {
						playEffect(13);
					} else {
						playEffect(14);
					}
					// Looping takes the first state 9 step within the same frame.
					loop = true;
				} else if (isKeyHeld(keyMasks[2]) && spriteEnergy[0] > 6) {
					startBattleIntro();
					loop = true;
				} else {
					if (state[25] != 8) {
						if (achievementFlags[1]) {
							deltaY = -3;
						} else if (achievementFlags[3]) {
							deltaY = 3;
						}

						if (achievementFlags[2]) {
							// right
							facingLeft[0] = true;
							deltaX = 5;
						} else {
							gameOver2 = false;

							// left
							if (achievementFlags[0]) {
								facingLeft[0] = false;
								// Walking left needs X above 19. From 20 a step reaches 15, the
								// lowest X that walking can produce.
								if (spriteX[0] > 19) {
									deltaX = -5;
								}
							}
						}

						// idle
						if (state[25] != 0) {
							if (!achievementFlags[0] && !achievementFlags[1] && !achievementFlags[2]
									&& !achievementFlags[3]) {
								state[25] = 0;
								updateCursor(2);
							}
						}
						// moving
						else if (achievementFlags[0] || achievementFlags[1] || achievementFlags[2]
								|| achievementFlags[3]) {
							state[25] = 1;
							updateCursor(1);
						}
					}

					if (animFrame[0] == 23 && spriteHealth[0] < 0) {
						updateCursor(0);
					}
				}

				// This repeats the state 9 setup and also takes the first airborne step now. The
				// jump drifts 3 units per frame, negative for keyCodes[6] and positive for
				// keyCodes[8].
				if (isKeyHeld(1 << keyCodes[6])) {
					state[25] = 9;
					spriteVelX2[0] = 0;
					spriteVelY[0] = 0;
					spriteAccel[0] = 3328;
					state[20] = 8;
					state[81] = 52;
					state[82] = 12;
					updateCursor(8);
					if (charType != 3 && charType != 4) {
						playEffect(13);
					} else {
						playEffect(14);
					}
					loop = true;
					spriteZ[0] -= spriteAccel[0];
					spriteAccel[0] -= 512;

					if (spriteVelX2[0] == 0 && spriteAccel[0] > 0) {
						spriteVelX2[0] = -3;
					}
					if (spriteZ[0] >= 0) {
						resetPlayerState();
					}
					deltaX = spriteVelX2[0];
					deltaY = spriteVelY[0];
				} else if (isKeyHeld(1 << keyCodes[8])) {
					state[25] = 9;
					spriteVelX2[0] = 0;
					spriteVelY[0] = 0;
					spriteAccel[0] = 3328;
					state[20] = 8;
					state[81] = 52;
					state[82] = 12;
					updateCursor(8);
					if (charType != 3 && charType != 4) {
						playEffect(13);
					} else {
						playEffect(14);
					}
					loop = true;
					spriteZ[0] -= spriteAccel[0];
					spriteAccel[0] -= 512;

					if (spriteVelX2[0] == 0 && spriteAccel[0] > 0) {
						spriteVelX2[0] = 3;
					}
					if (spriteZ[0] >= 0) {
						resetPlayerState();
					}
					deltaX = spriteVelX2[0];
					deltaY = spriteVelY[0];
				}
			} else if (state[25] <= 3) {
				if (charType == 3 && state[63] == 0 && isKeyTapped(keyMasks[0])) {
					state[99]++;
					if (state[99] >= 1) {
						state[25] = 14;
						updateCursor(25);
						state[100] = 0;
						break;
					}
				}

				if (animFrame[0] != 3 && animFrame[0] != 4 && animFrame[0] != 6) {
					if (state[25] == 2) {
						state[25] = 0;
						if (state[63] != 0) {
							updateCursor(2);
							// State 19 counts down until below 0, so a value of n lasts n+1
							// frames. That is 2 frames normally, and 3 when state[63] is 5 or 1.
							spriteCountdown[0] = state[63] != 5 && state[63] != 1 ? 1 : 2;
							state[25] = 19;
						}
					} else {
						int target;
						if (state[21] == 6
								&& (charType != 1 && isKeyTapped(keyMasks[3]) | isKeyTapped(keyMasks[4])
										|| charType == 1 && isKeyTapped(keyMasks[4]))
								&& (target = findThrowTarget(0, 88, 16)) != 0) {
							updateCursor(22);
							state[25] = 11;
							spriteX[target] = spriteX[0];
							spriteY[target] = spriteY[0];
							spriteZ[target] = -14080;
							spriteVelX[target] = 0;
							initSprite(target, 108 + (spriteType[target] - 2) * 24);
							spriteState[target] = 11;
							spriteFlags[target] |= 8192;
							if (isKeyTapped(keyMasks[3])) {
								facingLeft[0] = !facingLeft[0];
							}
							facingLeft[target] = !facingLeft[0];
						} else {
							// The queued attack in state[21] becomes the current one in state[20]
							// before the animation starts.
							updateCursor(state[20] = state[21]);
							state[25] = 2;
							state[19] = 10;
							if (playerStats[6] == 2 && state[20] == 4 || playerStats[6] == 4) {
								playEffect(14);
							} else {
								playEffect(13);
							}
						}
					}
				}

				updateAttackState();
				if (state[25] == 2) {
					checkFollowUp();
				}
			} else if (state[25] == 8) {
				if (spriteHealth[0] < 0) {
					state[25] = 0;
					state[20] = 0;
					updateCursor(2);
					spriteVelX[0] = 0;
					spriteZ[0] = 0;
				} else if (charType == 0 && spriteIds[0] != 12 || charType == 1 && spriteIds[0] != 11
						|| charType == 3 && spriteIds[0] != 31 || charType == 4 && spriteIds[0] != 12) {
					if (charType == 3 && animPos[0] != 31) {
						// The shift halves speed, rounding toward negative infinity: 7 becomes 3
						// and -7 becomes -4.
						deltaX = spriteVelX2[0] >> 1;
						deltaY = spriteVelY[0] >> 1;
					}
				} else {
					if (playerStats[6] == 3) {
						if (spriteHealth[0] == 0) {
							spriteVelX[0] = 0;
							spriteZ[0] = 0;
						} else {
							// + binds before &, so the mask wraps the step within 0 to 3 in both
							// directions. Stepping back from 0 gives 3; stepping forward from 3
							// gives 0.
							spriteVelX[0] = spriteVelX[0] + (facingLeft[0] ? 1 : -1) & 3;
						}
					}

					deltaX = spriteVelX2[0];
					deltaY = spriteVelY[0];
				}
			} else if (state[25] == 9) {
				// Z is height, with negative values above the ground. Each frame Z drops by
				// spriteAccel and spriteAccel falls by 512. Starting from 3328, the player peaks
				// after 7 frames near -12544 and is back at 0 on the 14th frame.
				spriteZ[0] -= spriteAccel[0];
				spriteAccel[0] -= 512;

				if (spriteVelX2[0] == 0 && spriteAccel[0] > 0) {
					if (isKeyTapped(keyMasks[6])) {
						spriteVelX2[0] = 3;
					} else if (isKeyTapped(keyMasks[5])) {
						spriteVelX2[0] = -3;
					}
				}
				if (spriteZ[0] >= 0) {
					resetPlayerState();
				}

				deltaX = spriteVelX2[0];
				deltaY = spriteVelY[0];
			} else if (state[25] == 33) {
				spriteCountdown[0]++;
				if (checkTimer(1)) {
					spriteCountdown[0] = -128;
					if (playerStats[6] != 2 && playerStats[6] != 3) {
						playEffect(18);
					} else {
						playEffect(19);
					}
				}
				if (spriteHealth[0] < 0) {
					state[25] = 0;
					updateCursor(2);
					spriteZ[0] = 0;
					// -3 has every bit set except the value 2, so only that bit is cleared.
					state[65] &= -3;
				}
			} else if (state[25] == 11) {
				if (spriteHealth[0] < 0 || animFrame[0] == 2) {
					state[25] = 0;
					updateCursor(2);
					spriteZ[0] = 0;
				}
			} else if (state[25] == 19) {
				spriteCountdown[0]--;
				if (spriteCountdown[0] < 0) {
					updateCursor(2);
					state[25] = 0;
					spriteZ[0] = 0;
				}
			} else if (state[25] == 20) {
				if (charType == 0) {
					// Only while airborne does spriteAccel shrink. Landing with horizontal speed
					// zeroes the motion and sets spriteHealth to 0; standing returns once
					// spriteHealth is below 0.
					spriteZ[0] -= spriteAccel[0];

					if (spriteZ[0] < 0) {
						spriteAccel[0] -= 512;
					} else if (spriteVelX2[0] != 0) {
						spriteZ[0] = 0;
						spriteVelX2[0] = 0;
						spriteAccel[0] = 0;
						spriteHealth[0] = 0;
						animState[0] = 0;
					} else if (spriteHealth[0] < 0) {
						state[20] = 0;
						state[25] = 0;
						updateCursor(2);
					}

					deltaX = spriteVelX2[0];
				} else if (charType == 1) {
					if (spriteIds[0] == 9) {
						if (spriteHealth[0] < 0) {
							// Halving each frame brakes the slide: 12, 6, 3, 1, 0.
							spriteVelX2[0] >>= 1;
							spriteCountdown[0]--;
							if (spriteCountdown[0] < 0) {
								state[20] = 0;
								state[25] = 19;
								spriteCountdown[0] = 2;
								updateCursor(2);
								animState[0] = 0;
							}
						}
						deltaX = spriteVelX2[0];
					} else {
						deltaX = 0;
					}
				} else if (charType == 2) {
					if (spriteIds[0] == 34) {
						spriteZ[0] -= spriteAccel[0];
						spriteAccel[0] -= 512;

						if (spriteZ[0] >= 0) {
							resetPlayerState();
							animState[0] = 0;
							facingLeft[0] = !facingLeft[0];
						} else if (spriteAccel[0] <= 0 && animSpeed[0] != 0) {
							defense[0] |= 2;
							animSpeed[0] = 0;
							facingLeft[0] = !facingLeft[0];
						}
						deltaX = spriteVelX2[0];
					} else {
						deltaX = 0;
					}
				} else if (charType == 4) {
					spriteZ[0] -= spriteAccel[0];
					spriteAccel[0] -= 448;

					// This type counts as landed at -8192, still above the ground, and Z is
					// snapped to 0.
					if (spriteZ[0] >= -8192) {
						spriteZ[0] = 0;
						spriteVelX2[0] = 0;
						state[20] = 0;
						state[25] = 19;
						spriteCountdown[0] = 2;
						updateCursor(2);
						animState[0] = 0;
					}
					deltaX = spriteVelX2[0];
				} else if (charType == 3) {
					spriteZ[0] -= spriteAccel[0];
					spriteAccel[0] -= 384;

					if (spriteIds[0] == 33 && spriteAccel[0] < 0) {
						state[82] = 5;
						spriteHealth[0] = 0;
					}

					if (spriteZ[0] >= 0) {
						spriteZ[0] = 0;
						spriteVelX2[0] = 0;
						state[20] = 0;
						state[25] = 19;
						spriteCountdown[0] = 2;
						updateCursor(2);
						animState[0] = 0;
					}
					deltaX = spriteVelX2[0];
				}
			} else if (state[25] == 10) {
				if ((charType != 1 || animFrame[0] != 16) && triggerAttack()) {
					// With zero offsets, moveIfClear tests the held sprite where it stands. If it
					// is blocked, the sprite goes back to the X saved at grab time.
					if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
						spriteX[state[26]] = lastSafeX[state[26]];
					}
					break;
				}

				if (isKeyHeld(keyMasks[2]) && spriteEnergy[0] > 6) {
					startBattleIntro();
					if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
						spriteX[state[26]] = lastSafeX[state[26]];
					}
					break;
				}

				state[84] = 30;
				spriteCountdown[0]--;
				// The hold lasts while the countdown set at grab time (40) stays positive and the
				// held sprite is still in state 10.
				if (spriteCountdown[0] > 0 && spriteState[state[26]] == 10) {
					if (lastDirection == 6) {
						lastDirection = 7;
					}

					if (charType == 0) {
						if (animFrame[0] == 20) {
							if (isKeyTapped(keyMasks[0])) {
								if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
									tickPlayerBlock(8);
									playEffect(16);
									int offset = animLengths[playerStats[6]] + (randomBelow(4) - 2);
									spawnSparkAt(spriteX[0] + (facingLeft[0] ? offset - 4 : 4 - offset),
											spriteY[0] + animFlags[playerStats[6]] - 40 + (randomBelow(4) - 2));
								} else {
									startSpecialMove(true, 20);
									spriteX[state[26]] = spriteX[0];
									spriteY[state[26]] = spriteY[0];
									spriteZ[state[26]] = -10240;
								}
							} else if (isKeyTapped(keyMasks[1])) {
								state[25] = 34;

								if (isKeyTapped(keyMasks[6])) {
									spriteVelX2[0] = 4;
								} else if (isKeyTapped(keyMasks[5])) {
									spriteVelX2[0] = -4;
								} else {
									spriteVelX2[0] = 0;
								}
								spriteVelY[0] = 0;
								spriteAccel[0] = 7168;
								spriteDrag[0] = 1024;
								updateCursor(18);
								spriteState[state[26]] = 12;
								glyphSizes[state[26]] = 20;
								state[93] = 300;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = spriteZ[0];
								charWidths[state[26]] = 0;
								defense2[state[26]] = -60;
								spriteVelX[state[26]] = 0;
								initSprite(state[26], 108 + (spriteType[state[26]] - 2) * 24);
							} else if (isKeyHeld(1 << keyCodes[15])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								updateCursor(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							} else if (isKeyHeld(1 << keyCodes[14])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								updateCursor(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							}
						}
					} else if (charType == 1) {
						if (spriteHealth[0] < 0) {
							if (isKeyTapped(keyMasks[0])) {
								if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
									if (animFrame[0] == 20) {
										spriteX[state[26]] = spriteX[0];
										spriteY[state[26]] = spriteY[0];
										spriteZ[state[26]] = -13312;
										facingLeft[state[26]] = facingLeft[0];
										initSprite(state[26], 107 + (spriteType[state[26]] - 2) * 24);
										state[83] = 0;
									}

									addScore(100, true);
									damageSprite(state[26], 8);
									updateCursor(16);
									spriteCountdown[0] += 3;
									playEffect(18);
								} else if (animFrame[0] != 16) {
									if (isKeyTapped(keyMasks[6]) && facingLeft[0]
											|| isKeyTapped(keyMasks[5]) && !facingLeft[0]) {
										startSpecialMove(true, 20);
										if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
											spriteX[state[26]] = lastSafeX[state[26]];
										}
									} else {
										startSpecialAttack(0, 0, 0, 16);
										state[93] = 150;
									}
								} else {
									if (isKeyTapped(keyMasks[6]) && facingLeft[0]
											|| isKeyTapped(keyMasks[5]) && !facingLeft[0]) {
										facingLeft[0] = !facingLeft[0];
									}

									startSpecialAttack(0, 0, 0, 16);
									state[93] = 150;
								}
							} else if (isKeyTapped(keyMasks[1])) {
								if (isKeyTapped(keyMasks[3])) {
									state[25] = 34;
									spriteVelX2[0] = 0;
									spriteVelY[0] = 0;
									spriteAccel[0] = 6144;
									spriteDrag[0] = 1024;
									updateCursor(18);
									spriteX[state[26]] = spriteX[0];
									spriteY[state[26]] = spriteY[0];
									spriteZ[state[26]] = spriteZ[0];
									charWidths[state[26]] = 0;
									defense2[state[26]] = -54;
									spriteState[state[26]] = 12;
									glyphSizes[state[26]] = 24;
									state[93] = 200;
									initSprite(state[26], 108 + (spriteType[state[26]] - 2) * 24);
									playEffect(13);
								} else {
									if (isKeyTapped(keyMasks[6])) {
										facingLeft[0] = false;
									} else if (isKeyTapped(keyMasks[5])) {
										facingLeft[0] = true;
									}

									startSpecialAttack(2, 5632, 1024, 20);
									state[93] = 200;
									playEffect(13);
								}
							} else if (isKeyHeld(1 << keyCodes[15])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								updateCursor(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							} else if (isKeyHeld(1 << keyCodes[14])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								updateCursor(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							}
						} else if (animFrame[0] == 16 && spriteHealth[0] == 0) {
							if (animPos[0] == 2) {
								spriteZ[state[26]] = -11264;
								spriteX[state[26]] = spriteX[0] + (facingLeft[0] ? -8 : 8);
							} else {
								spriteZ[state[26]] = -13312;
								spriteX[state[26]] = spriteX[0];

								// The && keeps state[83] from rising except on animPos 4. The hold
								// ends on the third such frame, or when the target's energy runs
								// out.
								if (animPos[0] == 4 && (++state[83] > 2 || spriteEnergy[state[26]] <= 0)) {
									spriteCountdown[0] = -1;
									if (spriteEnergy[state[26]] > 0) {
										monsterTakeHit(state[26], true, 3);
									} else {
										killMonster(state[26]);
									}
								}
							}
						}
					} else if (charType == 2) {
						if (animFrame[0] == 20) {
							if (isKeyTapped(keyMasks[0])) {
								if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
									tickPlayerBlock(6);
									playEffect(19);
								} else {
									startSpecialMove(true, 16);
									if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
										spriteX[state[26]] = lastSafeX[state[26]];
									}
								}
							} else if (isKeyHeld(keyMasks[1])) {
								if (facingLeft[0]) {
									facingLeft[state[26]] = false;
								} else {
									facingLeft[state[26]] = true;
								}
								state[25] = 11;
								spriteZ[0] = -6144;
								updateCursor(18);
								applyDamage(state[26], 16);
								selectTarget(state[26]);
								addScore(300, true);
								if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
									spriteX[state[26]] = lastSafeX[state[26]];
								}
								monsterTakeHit(state[26], false, 3);

								if (spriteState[state[26]] != 5 && spriteState[state[26]] != 1) {
									spriteState[state[26]] = 29;
									spriteVelX2[state[26]] = facingLeft[0] ? 16 : -16;
									spriteCountdown[state[26]] = 4;
									spriteZ[state[26]] = 0;
									spriteFlags[state[26]] |= 8192;
								}

								playEffect(18);
							} else if (isKeyHeld(1 << keyCodes[15])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								updateCursor(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							} else if (isKeyHeld(1 << keyCodes[14])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								updateCursor(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							}
						}
					} else if (charType == 3) {
						if (animFrame[0] == 20) {
							if (isKeyTapped(keyMasks[0])) {
								if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
									tickPlayerBlock(8);
									playEffect(19);
								} else {
									startSpecialMove(true, 16);
									if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
										spriteX[state[26]] = lastSafeX[state[26]];
									}
								}
							} else if (isKeyHeld(keyMasks[1])) {
								state[25] = 35;

								if (isKeyTapped(keyMasks[6]) && !facingLeft[0]
										|| isKeyTapped(keyMasks[5]) && facingLeft[0]) {
									state[25] = 38;
								}
								spriteVelX2[0] = facingLeft[0] ? 6 : -6;
								spriteVelY[0] = 0;
								spriteAccel[0] = 5120;
								updateCursor(18);
								if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
									spriteX[state[26]] = lastSafeX[state[26]];
								}
								spriteZ[state[26]] = 0;
								spriteState[state[26]] = 31;
								spriteFlags[state[26]] |= 8192;
								playEffect(13);
							} else if (isKeyHeld(1 << keyCodes[15])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								updateCursor(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							} else if (isKeyHeld(1 << keyCodes[14])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								updateCursor(17);
								playEffect(13);
								addScore(100, true);
								respawnSprite(state[26], 0, 20);
								state[25] = 11;
								spriteFlags[state[26]] |= 8192;
								spriteX[state[26]] = spriteX[0];
								spriteY[state[26]] = spriteY[0];
								spriteZ[state[26]] = -10240;
							}
						}
					} else if (charType == 4 && animFrame[0] == 20) {
						if (isKeyTapped(keyMasks[0])) {
							if (!isKeyTapped(keyMasks[6]) && !isKeyTapped(keyMasks[5])) {
								tickPlayerBlock(8);
								playEffect(19);
							} else {
								startSpecialMove(true, 16);
								if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
									spriteX[state[26]] = lastSafeX[state[26]];
								}
							}
						} else if (isKeyHeld(keyMasks[1])) {
							if (isKeyTapped(keyMasks[6])) {
								facingLeft[0] = true;
								facingLeft[state[26]] = false;
								spriteVelX2[0] = 3;
							} else if (isKeyTapped(keyMasks[5])) {
								facingLeft[0] = false;
								facingLeft[state[26]] = true;
								spriteVelX2[0] = -3;
							} else {
								spriteVelX2[0] = 0;
							}

							if (spriteVelX2[0] != 0) {
								// The offset passed moves the held sprite to animLengths[charType]
								// ahead of the player in the facing direction.
								moveIfClear(state[26],
										spriteX[0] + (facingLeft[0] ? animLengths[charType] : -animLengths[charType])
												- spriteX[state[26]],
										0, collisionMap2);
							}

							state[25] = 34;
							spriteVelY[0] = 0;
							spriteAccel[0] = 4608;
							spriteDrag[0] = 1024;
							updateCursor(18);
							spriteState[state[26]] = 12;
							glyphSizes[state[26]] = 21;
							state[93] = 300;
							// The held sprite sits 16 units ahead of the player in the facing
							// direction.
							charWidths[state[26]] = facingLeft[0] ? 16 : -16;
							spriteX[state[26]] = spriteX[0] + charWidths[state[26]];
							spriteY[state[26]] = spriteY[0];
							spriteZ[state[26]] = spriteZ[0];
							defense2[state[26]] = animFlags[charType];
							addScore(300, true);
						} else if (isKeyHeld(1 << keyCodes[15])) {
							facingLeft[0] = false;
							facingLeft[state[26]] = true;
							updateCursor(17);
							playEffect(13);
							addScore(100, true);
							respawnSprite(state[26], 0, 20);
							state[25] = 11;
							spriteFlags[state[26]] |= 8192;
							spriteX[state[26]] = spriteX[0];
							spriteY[state[26]] = spriteY[0];
							spriteZ[state[26]] = -10240;
						} else if (isKeyHeld(1 << keyCodes[14])) {
							facingLeft[0] = true;
							facingLeft[state[26]] = false;
							updateCursor(17);
							playEffect(13);
							addScore(100, true);
							respawnSprite(state[26], 0, 20);
							state[25] = 11;
							spriteFlags[state[26]] |= 8192;
							spriteX[state[26]] = spriteX[0];
							spriteY[state[26]] = spriteY[0];
							spriteZ[state[26]] = -10240;
						}
					}
				} else if (animFrame[0] == 16 && spriteState[state[26]] == 10) {
					state[25] = 11;
				} else {
					state[25] = 0;
					updateCursor(2);
				}
			} else if (state[25] == 21) {
				spriteCountdown[0]--;
				if (spriteCountdown[0] < 0) {
					state[25] = 0;
					updateCursor(2);
					spriteZ[0] = 0;
				} else {
					deltaX = spriteVelX2[0];
				}
			} else if (state[25] == 32) {
				// Frames 1 to 23 add the frameDelays entries to offsetY. Past the table, offsetY
				// is zeroed and the sound plays once, at the frame equal to the table length.
				// Frames 24 to 33 hold still, and recovery comes at frame 34.
				if (++spriteCountdown[0] < 24) {
					gameOver2 = false;

					if (spriteCountdown[0] < frameDelays.length) {
						offsetY[0] += frameDelays[spriteCountdown[0]];
						if (frameDelays[spriteCountdown[0]] == 18) {
							playEffect(24);
						}
					} else {
						offsetY[0] = 0;
						if (spriteCountdown[0] == frameDelays.length) {
							playEffect(24);
						}
					}

					deltaX = spriteVelX2[0];
				} else if (spriteCountdown[0] > 33) {
					offsetY[0] = 0;
					spriteVelX[0] = 0;
					animState[0] = 8;
					state[25] = 11;
					updateCursor(41);
				}
			} else if (state[25] == 34) {
				spriteZ[0] -= spriteAccel[0];
				spriteAccel[0] -= spriteDrag[0];

				// Landing happens when Z returns to 0, or early when spriteDrag is 0 and
				// spriteHealth is under 126.
				if (spriteZ[0] >= 0 || spriteDrag[0] == 0 && spriteHealth[0] < 126) {
					int hitIdx;
					// The loop ends only when findAllyNear returns 0, so the hits taken here must
					// leave each sprite outside what that search matches, or it never stops.
					while ((hitIdx = findAllyNear(state[26], 32, 32)) != 0) {
						damageSprite(hitIdx, 2);
						monsterTakeHit(hitIdx, true, 3);
					}

					spriteZ[0] = 0;
					spriteVelX2[0] = 0;
					ammo[0] = animFrame[0];

					if (charType == 4) {
						spriteVelX[state[26]] = 0;
						initSprite(state[26], 108 + (spriteType[state[26]] - 2) * 24);
						spriteY[state[26]] = spriteY[0];
						spriteState[state[26]] = 30;
						spriteVelX2[state[26]] = facingLeft[0] ? 4 : -4;
						spriteAccel[state[26]] = 5120;
						animState[state[26]] = 20;

						if (!moveIfClear(state[26], 0, 0, collisionMap2)) {
							spriteX[state[26]] = lastSafeX[state[26]];
						}
						state[25] = 11;
						updateCursor(41);
					} else if (playerStats[6] == 1 && animFrame[0] == 31) {
						state[25] = 11;
						spriteHealth[0] = 0;
					} else {
						state[25] = 0;
						updateCursor(2);
					}

					updateSpriteAt(12);
					playEffect(16);
				} else {
					if (playerStats[6] == 1) {
						if (animFrame[0] == 31) {
							movePlayer(spriteVelX2[0], 0);
							spriteX[state[26]] = spriteX[0];
							charWidths[state[26]] = 0;
						} else if (spriteAccel[0] < 0 && animPos[0] == 2) {
							spriteHealth[0] = 0;
							spriteVelX[state[26]] = 2;
							charWidths[state[26]] = facingLeft[0] ? 8 : -8;
							spriteX[state[26]] = spriteX[0] + charWidths[state[26]];
							spriteY[state[26]] = spriteY[0];
							defense2[state[26]] = 0;
							initSprite(state[26], 105 + (spriteType[state[26]] - 2) * 24);
						}
					} else if (playerStats[6] == 4) {
						movePlayer(spriteVelX2[0], 0);

						if (spriteAccel[0] < 0 && animPos[0] == 2) {
							spriteHealth[0] = 0;
							charWidths[state[26]] = facingLeft[0] ? 32 : -32;
							defense2[state[26]] = 8;
							spriteVelX[state[26]] = 0;
							initSprite(state[26], 108 + (spriteType[state[26]] - 2) * 24);
						}
					}

					deltaX = spriteVelX2[0];
				}
			} else if (state[25] != 35 && state[25] != 38) {
				if (state[25] == 12) {
					if (spriteType[state[92]] != 2 && spriteType[state[92]] != 6) {
						if (spriteState[state[92]] != 17 && spriteState[state[92]] != 70) {
							state[25] = 0;
							spriteZ[0] = 0;
							offsetY[0] = 0;
						}
					} else {
						// Each frame with a direction bit set in keyStates[1] takes 5 off the
						// countdown, so pressing directions ends the hold sooner.
						if ((spriteType[state[92]] == 2 || animPos[state[92]] == 2 && spriteHealth[state[92]] > 0)
								&& (keyStates[1] & (keyMasks[3] | keyMasks[4] | keyMasks[5] | keyMasks[6])) != 0) {
							spriteCountdown[0] -= 5;
						}

						if (spriteCountdown[0] < 0 || spriteState[state[92]] != 17) {
							state[25] = 0;
							spriteZ[0] = 0;
							offsetY[0] = 0;
						}
					}
				} else if (state[25] == 14) {
					if (triggerAttack()) {
						break;
					}

					if (isKeyTapped(keyMasks[0])) {
						state[99]++;
					}

					if (spriteHealth[0] < 0) {
						if (animFrame[0] == 24 && state[99] >= 3) {
							updateCursor(25);
							state[100] = 0;
						} else {
							state[25] = 0;
							updateCursor(0);
						}
					} else if (spriteIds[0] == 6 && spriteHealth[0] == 0) {
						playEffect(15);

						int level;
						if (animFrame[0] == 25) {
							level = state[100];
						} else {
							level = 2;
						}
						// level is 0 to 2, because state[100] stops rising at 2 and the other
						// branch uses 2. So bossDamage and baseLayerCodes need at least three
						// entries, and the object id runs from 418 down to 416.
						int spawned = spawnObject(69, 65, 24, 418 - level, spriteX[0] + (facingLeft[0] ? 40 : -40),
								spriteY[0], 0);
						spriteVelX2[spawned] = facingLeft[0] ? 10 : -10;
						spriteAccel[spawned] = bossDamage[level];
						spriteZ[spawned] = baseLayerCodes[level];
						charIndices[spawned] = animFrame[0] == 25 ? 500 : 100;
						glyphSizes[spawned] = 8;
						facingLeft[spawned] = facingLeft[0];

						if (state[100] < 2) {
							state[100]++;
						}
					}
				} else if (state[25] == 5) {
					if (++spriteCountdown[0] < 24) {
						gameOver2 = false;

						if (spriteZ[0] < 0) {
							if (spriteCountdown[0] > 0 && spriteCountdown[0] < 15) {
								// This eases the height to 0 by frame 14, dividing the remaining
								// height by the frames left. Z of -1400 at frame 1 becomes -1300,
								// and at frame 14 the divisor is 1, so Z reaches 0.
								spriteZ[0] -= spriteZ[0] / (15 - spriteCountdown[0]);
							}
						} else {
							spriteZ[0] = 0;
						}

						if (spriteCountdown[0] < frameDelays.length) {
							offsetY[0] += frameDelays[spriteCountdown[0]];
							if (frameDelays[spriteCountdown[0]] == 18) {
								playEffect(24);
							}
						} else {
							offsetY[0] = 0;
							if (spriteCountdown[0] == frameDelays.length) {
								playEffect(24);
							}
						}

						deltaX = !facingLeft[0] ? 4 : -4;
					} else if (spriteCountdown[0] > 32) {
						state[18] = 0;

						if (state[94] <= 0) {
							updateStat(playerStats[6]);
							if (playerStats[5] >= 2 && --state[95] < 0) {
								startLevel(17);
							} else {
								if (!exitRequested && hasSaveData) {
									showMainMenu((byte) 1);
									// This returns without calling movePlayer or updateAllSprites
									// for this frame.
									return;
								}
								state[89] = 0;
								state[3] = 42;
								exitRequested = false;
							}
						} else {
							state[94]--;
							dirtyFlag = true;
							initPlayer();
						}
					}
				} else if (state[25] == 36) {
					// Here Z grows by spriteAccel and spriteAccel grows by 256, the reverse sign
					// of the other airborne states. The state ends once Z passes 0.
					spriteZ[0] += spriteAccel[0];
					spriteAccel[0] += 256;

					// A pendingTimer of -1 means idle. When it counts down to 0, lastSlot goes
					// back to 0 and the timer returns to idle.
					if (pendingTimer >= 0 && --pendingTimer <= 0) {
						lastSlot = 0;
						pendingTimer = -1;
					}

					if (spriteZ[0] > 0) {
						spriteZ[0] = 0;
						offsetY[0] = 0;
						state[25] = 0;
					}
				}
			} else {
				// States 35 and 38 fall under a stronger pull of 1024 per frame and move sideways
				// while falling. Only state 35 ends in a special move on landing.
				spriteZ[0] -= spriteAccel[0];
				spriteAccel[0] -= 1024;
				movePlayer(spriteVelX2[0], 0);

				if (spriteZ[0] > 0) {
					if (state[25] == 35) {
						startSpecialMove(false, 24);
						spriteHealth[0] = 0;
						state[25] = 11;
					} else {
						state[25] = 0;
						updateCursor(2);
					}
					spriteZ[0] = 0;
				} else if (spriteAccel[0] < 0 && animPos[0] == 2) {
					spriteHealth[0] = 0;
				}
			}

			// This runs on every pass of the loop, so a chained action can move the player twice
			// in one frame.
			movePlayer(deltaX, deltaY);
		} while (loop);

		updateAllSprites();
	}

}
