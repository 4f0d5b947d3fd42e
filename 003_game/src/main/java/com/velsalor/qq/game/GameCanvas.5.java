package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.GameListener;

final class GameCanvas extends Canvas implements GameListener, Runnable {

	boolean running = false;

	public SpriteSet renderer = new SpriteSet(6, soundFileNames);

	static Graphics graphics = null;

	static int frameCounter2;

	static String[] labels = { "", "" };


	static Random random = new Random();

	static int[] state = new int[40 + 104];

	static int borderOffset;
	static boolean paused;
	static boolean paused2;
	static boolean gameOver3;
	static boolean[] achievementFlags = new boolean[20];

	static int[] spriteIds = new int[94];
	static int[] offsetX = new int[94];
	static int[] offsetY = new int[94];
	static int[] animFrame = new int[94];
	static int[] spriteHealth = new int[94];
	static int[] animPos = new int[94];
	static boolean[] spriteActive = new boolean[94];
	static boolean[] collided = new boolean[94];
	static boolean[] active = new boolean[94];
	static int[] spriteFrame = new int[94];
	static int[] defense = new int[94];
	static boolean[] facingLeft = new boolean[94];
	static int[] spriteVelX = new int[94];
	static int[] frameIndexes = new int[94];
	static int[] actorOrder = new int[94];

	static int[] itemLevels = new int[94];


	static boolean bossMode;

	static int[] spriteType = new int[94];
	static int[] spriteX = new int[94];
	static int[] spriteY = new int[94];
	static int[] spriteZ = new int[94];
	static int[] motionX = new int[94];
	static int[] motionY = new int[94];
	static int[] motionZ = new int[94];
	static int[] originX = new int[94];
	static int[] originY = new int[94];
	static int[] phaseTimer = new int[94];
	static int[] phaseStep = new int[94];
	static int[] aiState = new int[94];
	static int[] aiCounter = new int[94];
	static int[] aiParamA = new int[94];
	static int[] aiParamB = new int[94];
	static int[] durability = new int[94];
	static int[] waitTimer = new int[94];
	static int[] triggerX = new int[94];
	static int[] linkTimer = new int[94];
	static int[] linkedObject = new int[94];
	static boolean[] visible = new boolean[94];
	static int[] spriteFlags = new int[94];
	static int[] activationDelay = new int[94];
	static int[] groupIndex = new int[94];
	static int[] frameRate = new int[94];
	static int[] extraA = new int[94];
	static int[] damageBonus = new int[94];
	static int[] attackCounter = new int[94];
	static int[] spriteDamage = new int[94];
	static int[] spriteEnergy = new int[94];
	static int[] charYTable = new int[94];
	static int[] charSrcWidthTable = new int[94];
	static int[] charSrcHeightTable = new int[94];
	static int[] baseX = new int[94];
	static int[] baseY = new int[94];
	static int[] animSpeed = new int[94];
	static int[] bonusC = new int[94];

	static boolean scrollLimitActive;
	static boolean autoScroll;
	static boolean stageReady;
	static boolean clipped;
	static int[] playerStats = new int[17];
	static boolean scrollBlocked;
	static boolean scrollEnded;
	static boolean stageFinished;

	static short[] partyHp = new short[6];
	static short[] rankedSprites;
	static short[] collisionMap2;
	static short[] imageIds = new short[449];
	static short[][] itemTable = new short[3][114];
	static int comboCount2 = 0;

	static short[][] mapLayer4;
	static short[][] mapLayer5;
	static short[] effectDefs;
	static short[] mapEvents = null;
	static short[] collisionBoxes = null;
	static short[] currentTiles = null;
	static short[][][] levelData2 = new short[5][][];
	static short[][] bossPatterns;
	static short[] bossDelays;
	static short[][] bossAttackData;
	static int cameraMode = 0;

	static short[] cellWidths;
	static short[] stageTypes;
	static short[] stageStartValues;


	// Places a new object in the first free slot of the given range; returns the range's last slot when none is free.
	public int spawnObject(int type, int firstSlot, int slotCount, int script, int x, int y, int flags) {
		int end = firstSlot + slotCount;
		for (int i = firstSlot; i < end; ++i) {
			if (spriteType[i] == 0) {
				spriteType[i] = type;
				spriteX[i] = x;
				spriteY[i] = y;
				spriteZ[i] = 0;
				spriteFlags[i] = flags;
				aiState[i] = 0;
				aiParamA[i] = 0;
				aiParamB[i] = 0;
				motionX[i] = 0;
				motionY[i] = 0;
				phaseTimer[i] = 0;
				phaseStep[i] = 0;
				activationDelay[i] = 0;
				triggerX[i] = 0;
				linkTimer[i] = 0;
				linkedObject[i] = -1;
				aiCounter[i] = 0;
				waitTimer[i] = 0;
				frameRate[i] = 16;
				attackCounter[i] = 0;
				visible[i] = true;
				if (script != -1) {
					initObject(i, script);
				} else {
					// spriteIds -1 keeps the object out of sortSprites, and 8192 keeps
					// updateObject from reading a script.
					animFrame[i] = 8192;
					spriteIds[i] = -1;
				}
				return i;
			}
		}
		return end - 1;
	}

	public void initObject(int id, int action) {
		spriteActive[id] = true;
		spriteHealth[id] = 0;
		animPos[id] = 0;
		animFrame[id] = action;
		offsetX[id] = 0;
		offsetY[id] = 0;
		active[id] = false;
		spriteFrame[id] = -1;
		facingLeft[id] = false;
		spriteVelX[id] = 0;
		frameIndexes[id] = 0;
		// values from 8192 up name a fixed frame instead of a script
		if (action < 8192) {
			updateObject(id, true);
			// The first frame gets one tick more than its script count, e.g. 3 becomes 4.
			spriteHealth[id]++;
		} else {
			// e.g. 8197 shows frame 5.
			spriteIds[id] = action & 8191;
			collided[id] = false;
		}
	}

	public void releaseSprite(int id) {
		// Ids from 94 up are ignored.
		if (id < 94) {
			spriteIds[id] = -1;
		}
	}

	public void drawObject(Graphics g, int frame, int x, int y, boolean writeScreen, int align, int mapId) {
		int n2;
		int n3;
		try {
			// Frames from table 0 invert the mirror flag.
			if (frame < 512) {
				writeScreen = !writeScreen;
			}
			// frame >> 9 picks the table and the low nine bits the entry, e.g. 1030 gives table 2,
			// entry 6.
			n2 = levelData2[frame >> 9][frame & 511].length;
			bossDelays = levelData2[frame >> 9][frame & 511];
			if (align == 0) {
				// Entries are (image, dx, dy) triples drawn from last to first; image ids from 449
				// up index itemTable[mapId] at id - 449.
				for (int i = n2 - 3; i >= 0; i -= 3) {
					if (!writeScreen) {
						int n4 = x + bossDelays[i + 1];
						int n5 = y + bossDelays[i + 2];
						// clipped records whether any piece reaches into the top 42 pixels.
						clipped |= n5 < 42;
						if (bossDelays[i] < 449) {
							// Pieces wholly outside the 240-pixel width are skipped.
							if (n4 < 240 && n4 > -getImageWidth(imageIds[bossDelays[i]])) {
								drawImage(g, imageIds[bossDelays[i]], n4, n5);
							}
						} else if (n4 < 240 && n4 > -getImageWidth(itemTable[mapId][bossDelays[i] - 449])) {
							drawImage(g, itemTable[mapId][bossDelays[i] - 449], n4, n5);
						}
					} else {
						int n6 = y + bossDelays[i + 2];
						clipped |= n6 < 42;
						if (bossDelays[i] < 449) {
							// A mirrored piece's right edge lies dx left of x.
							int n7 = x - bossDelays[i + 1] - getImageWidth(imageIds[bossDelays[i]]);
							if (n7 < 240 && n7 > -getImageWidth(imageIds[bossDelays[i]])) {
								drawImageRegion(g, imageIds[bossDelays[i]], n7, n6, 2);
							}
						} else {
							n3 = bossDelays[i] - 449;
							int n8 = x - bossDelays[i + 1] - getImageWidth(itemTable[mapId][n3]);
							if (n8 < 240 && n8 > -getImageWidth(itemTable[mapId][n3])) {
								drawImageRegion(g, itemTable[mapId][n3], n8, n6, 2);
							}
						}
					}
				}
				return;
			}
			// 65535 exceeds every short, so n9 ends as the smallest dy.
			int n9 = 65535;
			for (int i = 0; i < n2; i += 3) {
				if (n9 > bossDelays[i + 2]) {
					n9 = bossDelays[i + 2];
				}
			}
			int n10;
			if (align == 1) {
				n10 = x + n9 / 2;
				n3 = y + n9 / 2;
				for (int i = n2 - 3; i >= 0; i -= 3) {
					int n6 = n3 + bossDelays[i + 1];
					clipped |= n6 < 42;
					if (bossDelays[i] < 449) {
						drawImageRegion(g, imageIds[bossDelays[i]], n10 - bossDelays[i + 2] - getImageHeight(imageIds[bossDelays[i]]), n6, 5);
					} else {
						drawImageRegion(g, itemTable[mapId][bossDelays[i] - 449], n10 - bossDelays[i + 2]
								- getImageHeight(itemTable[mapId][bossDelays[i] - 449]), n6, 5);
					}
				}
				return;
			}
			if (align == 2) {
				n10 = y + n9;
				for (int i = n2 - 3; i >= 0; i -= 3) {
					int n6;
					if (bossDelays[i] < 449) {
						n6 = n10 - bossDelays[i + 2] - getImageHeight(imageIds[bossDelays[i]]);
						clipped |= n6 < 42;
						drawImageRegion(g, imageIds[bossDelays[i]], x - bossDelays[i + 1] - getImageWidth(imageIds[bossDelays[i]]), n6, 3);
					} else {
						n6 = n10 - bossDelays[i + 2] - getImageHeight(itemTable[mapId][bossDelays[i] - 449]);
						clipped |= n6 < 42;
						drawImageRegion(g, itemTable[mapId][bossDelays[i] - 449], x - bossDelays[i + 1]
								- getImageWidth(itemTable[mapId][bossDelays[i] - 449]), n6, 3);
					}
				}
				return;
			}
			if (align == 3) {
				n10 = x - n9 / 2;
				n3 = y + n9 / 2;
				for (int i = n2 - 3; i >= 0; i -= 3) {
					int n6;
					if (bossDelays[i] < 449) {
						n6 = n3 - bossDelays[i + 1] - getImageWidth(imageIds[bossDelays[i]]);
						clipped |= n6 < 42;
						drawImageRegion(g, imageIds[bossDelays[i]], n10 + bossDelays[i + 2], n6, 6);
					} else {
						n6 = n3 - bossDelays[i + 1] - getImageWidth(itemTable[mapId][bossDelays[i] - 449]);
						clipped |= n6 < 42;
						drawImageRegion(g, itemTable[mapId][bossDelays[i] - 449], n10 + bossDelays[i + 2], n6, 6);
					}
				}
				return;
			}
		} catch (Exception e) {
		}
	}

	public void sortSprites() {
		if (!paused2) {
			return;
		}
		int n = 0;
		// Only objects with a frame (spriteIds not -1) are ordered and updated.
		for (int i = 0; i < 94; ++i) {
			if (spriteIds[i] != -1) {
				actorOrder[n] = i;
				itemLevels[n] = spriteY[i];
				// Flag 8 sinks an object 2048 below its y, 16 lifts it 2048 above, 32 and 64 place
				// it just before or after the player.
				if ((spriteFlags[i] & 8) != 0) {
					itemLevels[n] -= 2048;
				} else if ((spriteFlags[i] & 16) != 0) {
					itemLevels[n] += 2048;
				} else if ((spriteFlags[i] & 32) != 0) {
					itemLevels[n] = spriteY[0] - 1;
				} else if ((spriteFlags[i] & 64) != 0) {
					itemLevels[n] = spriteY[0] + 1;
				}
				++n;
			}
		}
		// Exchange sort into ascending draw order; equal levels may change places. n is at most
		// 94.
		for (int i = 0; i < n - 1; ++i) {
			for (int j = i + 1; j < n; ++j) {
				if (itemLevels[i] > itemLevels[j]) {
					int temp = itemLevels[i];
					itemLevels[i] = itemLevels[j];
					itemLevels[j] = temp;
					int n2 = actorOrder[i];
					actorOrder[i] = actorOrder[j];
					actorOrder[j] = n2;
				}
			}
		}
		for (int i = 0; i < n; ++i) {
			if (animFrame[actorOrder[i]] < 8192) {
				updateObject(actorOrder[i], false);
			}
		}
		state[85] = n;
	}

	// Steps the object's animation script until it shows a frame, then loads that frame's geometry.
	public boolean updateObject(int id, boolean allowUpdate) {
		int id2 = 0;
		int n2 = 0;
		boolean b2 = true;
		collided[id] = false;
		if ((bossMode || active[id] || allowUpdate) && state[4] == 0) {
			if (spriteHealth[id] == 0) {
				do {
					final short n4 = bossAttackData[animFrame[id]][animPos[id]++];
					switch (n4) {
					case 4096: // jump within the script
						// The operand counts frame/ticks pairs, so jumping to 3 resumes at entry
						// 6.
						animPos[id] = bossAttackData[animFrame[id]][animPos[id]] * 2;
						break;
					case 4097: // switch to another script
						final short n5 = bossAttackData[animFrame[id]][animPos[id]];
						animPos[id] = 0;
						animFrame[id] = n5;
						b2 = false;
						break;
					case 4098: // stop
						// At -1 the counter only moves further from 0 on each later update, so the
						// script is not read again.
						spriteHealth[id] = -1;
						++animPos[id];
						b2 = false;
						break;
					case 4099: // hide and wait
						spriteIds[id] = 0;
						spriteHealth[id] = bossAttackData[animFrame[id]][animPos[id]++];
						b2 = false;
						spriteActive[id] = false;
						break;
					case 4101: // move horizontally in the facing direction
						moveIfClear(id, (facingLeft[id] ? 1 : -1) * bossAttackData[animFrame[id]][animPos[id]++], 0, collisionMap2);
						b2 = true;
						break;
					case 4103:
						spriteZ[id] = bossAttackData[animFrame[id]][animPos[id]++];
						b2 = true;
						break;
					case 4104: // flip facing
						facingLeft[id] = !facingLeft[id];
						++animPos[id];
						b2 = true;
						break;
					case 4105:
						defense[id] |= bossAttackData[animFrame[id]][animPos[id]++];
						b2 = true;
						break;
					case 4106: // offset added to following frame ids
						id2 = bossAttackData[animFrame[id]][animPos[id]++];
						b2 = true;
						break;
					case 4107: // move vertically
						spriteY[id] += bossAttackData[animFrame[id]][animPos[id]++];
						b2 = true;
						break;
					case 4109:
						frameRate[id] = bossAttackData[animFrame[id]][animPos[id]++];
						b2 = true;
						break;
					case 4110:
						spriteActive[id] = true;
						++animPos[id];
						break;
					case 4111:
						extraA[id] = bossAttackData[animFrame[id]][animPos[id]++];
						b2 = true;
						break;
					case 4112:
						damageBonus[id] = bossAttackData[animFrame[id]][animPos[id]++];
						b2 = true;
						break;
					case 4113:
						spriteDamage[id] = bossAttackData[animFrame[id]][animPos[id]++];
						b2 = true;
						break;
					default: // show a frame for the given number of ticks
						spriteIds[id] = n4 + id2;
						final int n6 = animFrame[id];
						final int n7 = animPos[id];
						// These positions of scripts 26 and 27 hold the frame for 65536 updates,
						// more than any short count can give, while playerStats[6] is 0.
						if (playerStats[6] == 0
								&& ((n6 == 26 && (n7 == 1 || n7 == 3 || n7 == 5 || n7 == 7 || n7 == 9 || n7 == 11)) || (n6 == 27 && (n7 == 1 || n7 == 3 || n7 == 5
										|| n7 == 7 || n7 == 9 || n7 == 11 || n7 == 13 || n7 == 15)))) {
							spriteHealth[id] = 65536;
						} else {
							spriteHealth[id] = bossAttackData[animFrame[id]][animPos[id]];
						}
						++animPos[id];
						b2 = false;
						break;
					}
				} while (b2 && bossAttackData[animFrame[id]].length > animPos[id]);
			} else {
				--spriteHealth[id];
			}
			// While bit 2 of the player's defense is set, no object reloads its geometry.
			if ((defense[0] & 0x2) != 0x0) {
				return collided[id];
			}
			final int id3 = spriteIds[id];
			// Ids 0..511 use bossPatterns, 512..1023 mapLayer4 and 1536..2047 mapLayer5; other ids
			// keep the previous geometry.
			if (id3 < 512) {
				loadAnimation(id, bossPatterns, id3);
				if ((state[63] != 0 && animFrame[0] == 3 && state[63] != 2) || animFrame[0] == 40) {
					if (animFrame[0] == 40) {
						n2 = 20;
					} else {
						n2 = cellWidths[state[63]];
						if (playerStats[6] == 3) {
							n2 -= 16;
						}
					}
					// Widens the box and moves baseX by half the amount, the sign following the
					// facing; e.g. n2 = 20 adds 20 and moves 10.
					animSpeed[id] += n2;
					if (facingLeft[id]) {
						baseX[id] += n2 / 2;
					} else {
						baseX[id] -= n2 / 2;
					}
				}
			} else if (id3 < 1024) {
				loadAnimation(id, mapLayer4, id3 & 511);
			} else if (id3 >= 1536 && id3 < 2048) {
				loadAnimation(id, mapLayer5, id3 & 511);
			}
		}
		return collided[id];
	}

	// Moves the object by (x, y) if the target lies inside one of the walkable boxes (x1, y1, x2, y2, sorted by x1).
	public boolean moveIfClear(int id, int x, int y, short[] col) {
		// Screen to stage position: state[14] holds the negated scroll distance and 42 is the top
		// band.
		int targetX = spriteX[id] + x - state[14];
		int targetY = spriteY[id] + y - 42;
		// Stops at the first box starting right of the target, so the boxes must stay sorted by
		// x1; x edges count as inside, y edges do not.
		for (int i = 0, len = col.length; i < len && targetX >= col[i]; i += 4) {
			if (targetX <= col[i + 2] && col[i + 1] < targetY && targetY < col[i + 3]) {
				spriteX[id] += x;
				spriteY[id] += y;
				return true;
			}
		}
		// Stage type 3 also allows the strip x 1292..1305, the same x that buildCollisionMap
		// writes into box 13.
		if (state[77] == 3 && targetX >= 1292 && targetX <= 1305 && 55 < targetY && targetY < 180) {
			spriteX[id] += x;
			spriteY[id] += y;
			return true;
		}
		return false;
	}

	public void loadAnimation(int id, short[][] data, int index) {
		if (data[index].length > 4) {
			charYTable[id] = data[index][1];
			charSrcWidthTable[id] = data[index][2];
			charSrcHeightTable[id] = data[index][3];
			baseY[id] = data[index][5];
			animSpeed[id] = data[index][6];
			bonusC[id] = data[index][7];
			// The player (id 0) negates its offsets when facing right, every other object when
			// facing left; entries of four values or fewer negate when facing right for all ids.
			if (((facingLeft[id] ? 0 : 1) ^ (id != 0 ? 1 : 0)) != 0) {
				spriteEnergy[id] = -data[index][0];
				baseX[id] = -data[index][4];
			} else {
				spriteEnergy[id] = data[index][0];
				baseX[id] = data[index][4];
			}
		} else if (data[index].length != 0) {
			charYTable[id] = data[index][1];
			charSrcWidthTable[id] = data[index][2];
			charSrcHeightTable[id] = data[index][3];
			if (!facingLeft[id]) {
				spriteEnergy[id] = -data[index][0];
			} else {
				spriteEnergy[id] = data[index][0];
			}
			baseX[id] = 0;
			baseY[id] = 0;
			animSpeed[id] = 0;
			bonusC[id] = 0;
		} else {
			spriteEnergy[id] = 0;
			charYTable[id] = 0;
			charSrcWidthTable[id] = 0;
			charSrcHeightTable[id] = 0;
			baseX[id] = 0;
			baseY[id] = 0;
			animSpeed[id] = 0;
			bonusC[id] = 0;
		}
	}

	public void startStage() {
		state[25] = 0;
		resetStageState();
		// Slot 93 holds one object running script 44; it is re-created only when empty or without
		// a frame.
		if (spriteType[93] == 0) {
			spawnObject(128, 93, 1, 44, 0, 512, 0);
		} else if (spriteIds[93] == -1) {
			initObject(93, 44);
			spriteX[93] = 0;
			spriteY[93] = 512;
		}
		state[63] = 0;
		spriteActive[93] = false;
		cameraMode = 0;
		if (state[43] == 0) {
			state[65] |= 1;
			visible[0] = false;
			applyPlayerState(32);
			state[91] = spawnObject(16, 65, 24, 423, spriteX[0], spriteY[0], 32);
			spriteZ[state[91]] = 0;
			originX[state[91]] = spriteX[0] - state[14];
			originY[state[91]] = spriteY[0];
			state[98] = 0;
		} else {
			// Slots below 65 are never released here, so a leftover state[91] cannot free the
			// player.
			if (state[91] >= 65 && spriteType[state[91]] != 0) {
				releaseSprite(state[91]);
				spriteType[state[91]] = 0;
			}
			state[65] &= ~1;
			visible[0] = true;
			applyPlayerState(0);
		}
		state[74] = 0;
		// buildCollisionMap reads state[77], so it must be set first.
		state[77] = stageTypes[state[43]];
		prepareStage();
		// These read collisionBoxes, mapEvents and currentTiles for this stage; moveIfClear needs
		// the map built by the last one.
		computeStageWidth();
		spawnStageObjects();
		collectLayerTiles();
		buildCollisionMap();
		state[84] = 0;
		state[40] = 0;
		scrollBlocked = false;
		autoScroll = false;
		stageReady = true;
		state[24] = 0;
		stageFinished = false;
		state[60] = 90;
		state[18] = 0;
		state[16] = 0;
		state[46] = stageStartValues[state[43]];
		state[47] = 2;
		state[102] = 0;
		scrollEnded = false;
		// Reset before the stage's own scrolling so scrollView clamps from the stage start.
		state[14] = 0;
		if (state[43] == 1) {
			scrollView(936);
		} else if (state[43] == 2) {
			scrollView(544);
			spriteX[0] = 520;
			state[16] = 784;
			state[17] = 544;
		} else if (state[43] == 4) {
			spriteX[0] = -48;
		} else if (state[43] == 5) {
			// Widens the stage after computeStageWidth, which would otherwise overwrite it.
			state[78] += 128;
		}
	}

	// Stage width from the right edges of the collision boxes.
	public void computeStageWidth() {
		state[78] = 0;
		for (int i = 0; i < collisionBoxes.length; i += 4) {
			// The width is the largest right edge minus 4, e.g. a box at 600 with half-width 40
			// gives 636; with no boxes it is 0.
			if (collisionBoxes[i] + collisionBoxes[i + 2] > state[78]) {
				state[78] = collisionBoxes[i] + collisionBoxes[i + 2] - 4;
			}
		}
	}

	// Creates the stage's objects from the event table, five entries per object.
	public void spawnStageObjects() {
		int groupCount = 0;
		for (int i = 0; i < mapEvents.length; i += 5) {
			short type = mapEvents[i];
			// Entries are (type, triggerX, delay, x, y); types start at 24 since effectDefs is
			// indexed by type - 24. Objects take slots 33..64 and y gains the 42-pixel band.
			int slot = spawnObject(type, 33, 32, effectDefs[type - 24], mapEvents[i + 3], mapEvents[i + 4] + 42, 0);
			if (effectDefs[type - 24] >= 8192) {
				// Fixed frames are centred on x with their bottom edge 4 pixels below y.
				offsetX[slot] = -getImageWidth(imageIds[effectDefs[type - 24] & 8191]) / 2;
				offsetY[slot] = -getImageHeight(imageIds[effectDefs[type - 24] & 8191]) + 4;
			}
			if (mapEvents[i] == 30) {
				spriteFlags[slot] |= 8;
				durability[slot] = 3;
			} else if (mapEvents[i] >= 32) {
				spriteFlags[slot] |= 8;
			} else if (mapEvents[i] == 28) {
				// Types 28 and 29 are listed in partyHp in spawn order and grouped in threes;
				// partyHp has room for six.
				groupIndex[slot] = groupCount / 3;
				partyHp[groupCount] = (short) slot;
				++groupCount;
				activationDelay[slot] = 0;
				spriteY[slot] += 180;
				spriteZ[slot] = -38400;
				motionZ[slot] = 0;
				motionX[slot] = 0;
			} else if (mapEvents[i] == 29) {
				groupIndex[slot] = groupCount / 3;
				partyHp[groupCount] = (short) slot;
				++groupCount;
			}
			if (mapEvents[i] < 32 && mapEvents[i] != 28) {
				triggerX[slot] = mapEvents[i + 1];
				spriteFlags[slot] |= 1;
			}
			// Overwrites the 0 set above for type 28.
			activationDelay[slot] = mapEvents[i + 2];
			// Only undelayed objects within x 272 start active; type 28 never does.
			if (activationDelay[slot] == 0 && spriteX[slot] <= 272 && mapEvents[i] != 28) {
				spriteActive[slot] = true;
			} else {
				spriteActive[slot] = false;
			}
		}
	}

	// Copies the tiles whose ids lie in 512..1023 (three entries each), keeping their order.
	public void collectLayerTiles() {
		int count = 0;
		// The first pass counts and the second fills from the back, so the copies keep their
		// order; no matches give an empty array.
		for (int i = currentTiles.length - 3; i >= 0; i -= 3) {
			if (currentTiles[i] >= 512 && currentTiles[i] < 1024) {
				++count;
			}
		}
		rankedSprites = new short[count * 3];
		int pos = (count - 1) * 3;
		for (int i = currentTiles.length - 3; i >= 0; i -= 3) {
			if (currentTiles[i] >= 512 && currentTiles[i] < 1024) {
				rankedSprites[pos] = currentTiles[i];
				rankedSprites[pos + 1] = currentTiles[i + 1];
				rankedSprites[pos + 2] = currentTiles[i + 2];
				pos -= 3;
			}
		}
	}

	// Turns centre/half-size boxes into corner boxes (x1, y1, x2, y2).
	public void buildCollisionMap() {
		collisionMap2 = new short[collisionBoxes.length];
		for (int i = 0; i < collisionBoxes.length; i += 4) {
			// e.g. centre (100, 50) with half sizes (20, 10) becomes (80, 40, 120, 60).
			collisionMap2[i] = (short) (collisionBoxes[i] - collisionBoxes[i + 2]);
			collisionMap2[i + 1] = (short) (collisionBoxes[i + 1] - collisionBoxes[i + 3]);
			collisionMap2[i + 2] = (short) (collisionBoxes[i] + collisionBoxes[i + 2]);
			collisionMap2[i + 3] = (short) (collisionBoxes[i + 1] + collisionBoxes[i + 3]);
		}
		// per-stage corrections of single box edges
		if (state[77] == 3) {
			// Index / 4 is the box and index % 4 the field; e.g. 52 sets box 13's x1. Stage type 3
			// needs at least 16 boxes, type 4 at least 3.
			collisionMap2[35]++;
			collisionMap2[57]++;
			collisionMap2[59]++;
			collisionMap2[61]++;
			collisionMap2[63]++;
			collisionMap2[47]--;
			collisionMap2[33] = 10;
			collisionMap2[37] = 10;
			collisionMap2[41] = 10;
			collisionMap2[49] = 27;
			collisionMap2[52] = 1305;
		} else if (state[77] == 4) {
			collisionMap2[1]++;
			collisionMap2[2] += 16;
			collisionMap2[3] += 27;
			collisionMap2[4] += 17;
			collisionMap2[7] += 15;
			collisionMap2[8] -= 10;
		}
	}

	public void scrollView(int n) {
		if (n != 0) {
			comboCount2 = 1;
		}
		// Keeps the view within the stage width minus the 240-pixel screen unless state[3] is 38.
		if (state[3] != 38 && state[14] - n < -(state[78] - 240)) {
			n = state[14] + (state[78] - 240);
		}
		// Stage type 5 never scrolls past 350 pixels.
		if (state[77] == 5 && -(state[14] - n) > 350) {
			n -= -(state[14] - n) - 350;
		}
		for (int i = 0; i < 94; ++i) {
			if (spriteType[i] != 0) {
				// Objects with flag 4 stay fixed on screen.
				if ((spriteFlags[i] & 4) == 0) {
					spriteX[i] -= n;
				}
			}
		}
		state[14] -= n;
		if (state[77] == 0 && state[123] == 2 && spriteY[0] < 197) {
			++spriteY[0];
			if (spriteY[0] > 197) {
				spriteY[0] = 197;
			}
		}
	}

	public void updateCamera() {
		// A player past x 160 pushes the view 4 pixels; auto-scroll moves it 1 pixel once the
		// player is past x 40.
		if (spriteX[0] > 160) {
			scrollView(4);
		} else if (spriteX[0] > 40 && autoScroll) {
			scrollView(1);
		}
		if (-state[14] > state[16]) {
			if (scrollLimitActive && state[25] != 5 && state[25] != 36) {
				triggerEvent(304);
			} else {
				// state[16] is the right scroll limit; e.g. state[14] of -800 with limit 784
				// scrolls back by 16.
				scrollView(state[16] + state[14]);
				autoScroll = false;
			}
		} else if (scrollLimitActive && !scrollBlocked) {
			scrollEnded = true;
		}
		int back = spriteX[0] - 60;
		// Scrolls back when the player is left of x 60, unless the scroll distance would drop to
		// state[17] or below.
		if (back < 0 && -state[14] + back > state[17]) {
			scrollView(back);
		}
	}



}
