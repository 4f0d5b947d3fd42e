/*
 * Keeps up to 94 sprites as slots across parallel static arrays, indexed by slot, with slot 0 as
 * the player and slot 93 kept by resetStage. resetStage rebuilds a stage: it resets the player,
 * sets up collision boxes and hazard tiles, spawns map-event sprites into slots 33–64 and sets the
 * starting scroll. sortSprites orders the visible slots by a depth key. It then runs updateSprite
 * in that order, which reads each slot's animation script from extraTables and copies frame
 * geometry in through applyAnim. Horizontal scrolling is a negative offset in gameVars[14]:
 * scrollView shifts every slot's spriteX by the same amount, so spriteX is always a screen
 * coordinate.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All sprite and stage state is static, so every instance of this canvas shares one world.
 */
final class GameCanvas extends Canvas implements unnamed.Listener, Runnable {

    int screenWidth = 176;
    int screenHeight = 208;
    static tenchi2 game;
    static int frameCount2;
    static int cameraY;
    static String[] messages = {"", ""};
    static int[] keyCodes = new int[21];
    static int[] gameVars = new int[144];
    static int frameFlags;
    static boolean soundEnabled;
    static boolean sortingEnabled;
    static boolean loaded;
    static boolean[] flags = new boolean[20];
    /**
     * Current frame id for each slot, where -1 hides the slot and keeps it out of sortSprites;
     * values 0–511 select animTable2, 512–1023 animFramesD and 1536–2047 animFramesE, each using
     * the low 9 bits.
     */
    static int[] spriteX2 = new int[94];
    static int[] actorMaxHp = new int[94];
    static int[] actorTimer2 = new int[94];
    /**
     * Script index into extraTables, or 8192 plus a frame number for a single static frame.
     */
    static int[] actorAnim = new int[94];
    /**
     * Ticks left on the current script frame; at 0 updateSprite reads the next script steps.
     */
    static int[] actorTimer = new int[94];
    /**
     * Read position within the slot's script in extraTables.
     */
    static int[] actorPhase = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static boolean[] spriteVisible = new boolean[94];
    static boolean[] forceAnimate = new boolean[94];
    static int[] hitPoints = new int[94];
    static int[] spriteTimer = new int[94];
    static boolean[] spriteFacingLeft = new boolean[94];
    static int[] actorStun = new int[94];
    static int[] actorGroup = new int[94];
    /**
     * Scratch output of sortSprites: actorLayer holds slot indices in draw order and actorSlot
     * holds their sort keys.
     */
    static int[] actorLayer = new int[94];
    static int[] actorSlot = new int[94];
    static boolean fightingFlag;
    /**
     * 0 marks a free slot for allocSprite.
     */
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteJumpVel = new int[94];
    static int[] spriteVelX = new int[94];
    static int[] spriteVelY = new int[94];
    static int[] spriteGravity = new int[94];
    static int[] spriteOffsetX = new int[94];
    static int[] actorWait = new int[94];
    static int[] spriteCounter = new int[94];
    static int[] spriteCooldown = new int[94];
    static int[] charAdvance = new int[94];
    static int[] charOffsetX = new int[94];
    static int[] spriteWaitTimer = new int[94];
    static int[] charAdvance2 = new int[94];
    static int[] spriteHp = new int[94];
    static int[] actorTargetId = new int[94];
    static int[] actorSkill = new int[94];
    static int[] actorHitTimer = new int[94];
    static int[] spriteOwner = new int[94];
    static boolean[] active = new boolean[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteAi = new int[94];
    static int[] actorPhase2 = new int[94];
    static int[] actorDrop = new int[94];
    static int[] actorSound = new int[94];
    static int[] charSrcW = new int[94];
    static int[] charSrcH = new int[94];
    static int[] actorImage = new int[94];
    static int[] hitboxOffsetX = new int[94];
    static int[] hitboxOffsetY = new int[94];
    static int[] frameIndexes = new int[94];
    static int[] entityTimer = new int[94];
    static int[] hitboxX = new int[94];
    static int[] hitboxY = new int[94];
    static int[] hitboxWidth = new int[94];
    static int[] hitboxHeight = new int[94];
    static boolean collisionDirty;
    static boolean canScroll;
    static boolean firstFrame;
    static boolean dangerNear;
    static int[] playerStats = new int[17];
    static boolean autoPlayFlag;
    static boolean scrollHeld;
    static boolean bossDefeated;
    static short[] paletteB = new short[6];
    static short[] backdropImage;
    static short[] collisionMap;
    static short[] spriteDefs = new short[449];
    static short[][] itemGrid = new short[3][114];
    static int dialogIndex = 0;
    static short[][] animFramesD;
    static short[][] animFramesE;
    static short[] animIndexC;
    static short[] mapEvents = null;
    static short[] blockList = null;
    static short[] currentTiles = null;
    /**
     * Layout tables addressed by a layer id: layer >> 9 picks the table and layer & 0x1ff picks
     * the entry.
     */
    static short[][][] layerTables = new short[5][][];
    static short[][] animTable2;
    static short[] currentLayout;
    /**
     * Animation scripts: frame/duration pairs mixed with opcodes from 0x1000 up, some of which
     * take one operand.
     */
    static short[][] extraTables;
    static int hpCur = 0;
    static short[] attackPower;
    static short[] levelType;
    static short[] goldTable;


	/**
	 * Takes the first slot in [from, from + count) whose type is 0 and clears its motion, timer
	 * and AI state. For example, resetStage's call with from 65 and count 24 searches slots 65–88.
	 */
	public int allocSprite(int type, int from, int count, int target, int spawnX, int spawnY, int flagBits) {
		int end = from + count;
		for (int idx = from; idx < end; idx++) {
			if (spriteType[idx] == 0) {
				spriteType[idx] = type;
				spriteX[idx] = spawnX;
				spriteY[idx] = spawnY;
				spriteJumpVel[idx] = 0;
				spriteFlags[idx] = flagBits;
				charAdvance[idx] = 0;
				spriteWaitTimer[idx] = 0;
				charAdvance2[idx] = 0;
				spriteVelX[idx] = 0;
				spriteVelY[idx] = 0;
				spriteCounter[idx] = 0;
				spriteCooldown[idx] = 0;
				spriteAi[idx] = 0;
				actorSkill[idx] = 0;
				actorHitTimer[idx] = 0;
				spriteOwner[idx] = -1;
				charOffsetX[idx] = 0;
				actorTargetId[idx] = 0;
				actorDrop[idx] = 16;
				charSrcH[idx] = 0;
				active[idx] = true;
				// A target of -1 leaves the slot allocated but hidden, with a static-frame id and
				// no frame to draw.
				if (target != -1) {
					startAnimation(idx, target);
				} else {
					actorAnim[idx] = 8192;
					spriteX2[idx] = -1;
				}
				return idx;
			}
		}
		// no free slot: the last slot of the range is reused
		return end - 1;
	}

	/**
	 * Resets the script state for one slot and, for script ids, runs the first steps at once so a
	 * frame and duration are set before the next update.
	 */
	public void startAnimation(int idx, int animId) {
		spriteActive[idx] = true;
		actorTimer[idx] = 0;
		actorPhase[idx] = 0;
		actorAnim[idx] = animId;
		actorMaxHp[idx] = 0;
		actorTimer2[idx] = 0;
		forceAnimate[idx] = false;
		hitPoints[idx] = -1;
		spriteFacingLeft[idx] = false;
		actorStun[idx] = 0;
		actorGroup[idx] = 0;
		if (animId < 8192) {
			updateSprite(idx, true);
			// Adds one tick to the duration that the first step just stored.
			actorTimer[idx]++;
		} else {
			// ids from 8192 up name a single static frame
			spriteX2[idx] = animId & 0x1fff;
			spriteVisible[idx] = false;
		}
	}

	public void hideSprite(int idx) {
		// Slot indices of 94 and above are ignored.
		if (idx < 94) {
			spriteX2[idx] = -1;
		}
	}

    /**
     * Draws one layout, a list of (image id, x, y) triples, from the last triple to the first. Ids
     * below 449 come from spriteDefs, and higher ids come from itemGrid[bank] at id − 449. Each
     * drawn piece with y below 42 sets dangerNear, and this method never clears it.
     */
    public void drawLayout(Graphics g, int layer, int baseX, int baseY, boolean flipped, int mode, int bank) {
        try {
            // Layers in table 0 draw with the mirror flag inverted. For example, layer 1030 reads
            // table 2, entry 6, and is not inverted.
            if (layer < 512) flipped = !flipped;
            int length = layerTables[layer >> 9][layer & 0x1ff].length;
            currentLayout = layerTables[layer >> 9][layer & 0x1ff];
            if (mode == 0) {
                // Mode 0 is the upright case. Pieces are skipped horizontally once they lie
                // entirely outside x 0–240, and the mirrored path reflects each piece about baseX
                // by subtracting both its x and its width.
                for (int idx = length - 3; idx >= 0; idx -= 3) {
                    if (!flipped) {
                        int px = baseX + currentLayout[idx + 1];
                        int py = baseY + currentLayout[idx + 2];
                        dangerNear |= py < 42;
                        if (currentLayout[idx] < 449) {
                            if (px < 240 && px > -getImageWidth(spriteDefs[currentLayout[idx]])) {
                                drawImage2(g, spriteDefs[currentLayout[idx]], px, py);
                            }
                        } else if (px < 240 && px > -getImageWidth(itemGrid[bank][currentLayout[idx] - 449])) {
                            drawImage2(g, itemGrid[bank][currentLayout[idx] - 449], px, py);
                        }
                    } else {
                        int py = baseY + currentLayout[idx + 2];
                        dangerNear |= py < 42;
                        if (currentLayout[idx] < 449) {
                            int px = baseX - currentLayout[idx + 1] - getImageWidth(spriteDefs[currentLayout[idx]]);
                            if (px < 240 && px > -getImageWidth(spriteDefs[currentLayout[idx]])) {
                                drawImageTransformed(g, spriteDefs[currentLayout[idx]], px, py, 2);
                            }
                        } else {
                            int tile = currentLayout[idx] - 449;
                            int px = baseX - currentLayout[idx + 1] - getImageWidth(itemGrid[bank][tile]);
                            if (px < 240 && px > -getImageWidth(itemGrid[bank][tile])) {
                                drawImageTransformed(g, itemGrid[bank][tile], px, py, 2);
                            }
                        }
                    }
                }
            } else {
                // Modes 1–3 draw turned layouts, with the smallest third value across all pieces
                // as an anchor. An empty layout leaves it at 65535, but then no loop body runs.
                int minDepth = 65535;
                for (int j = 0; j < length; j += 3) {
                    if (minDepth > currentLayout[j + 2]) {
                        minDepth = currentLayout[j + 2];
                    }
                }
                if (mode == 1) {
                    // For example, a minimum of 20 puts the anchor 10 pixels right of and below
                    // the base point.
                    int cx = baseX + minDepth / 2;
                    int cy = baseY + minDepth / 2;
                    for (int idx = length - 3; idx >= 0; idx -= 3) {
                        int py = cy + currentLayout[idx + 1];
                        dangerNear |= py < 42;
                        if (currentLayout[idx] < 449) {
                            drawImageTransformed(g, spriteDefs[currentLayout[idx]], cx - currentLayout[idx + 2] - getImageHeight(spriteDefs[currentLayout[idx]]), py, 5);
                        } else {
                            drawImageTransformed(g, itemGrid[bank][currentLayout[idx] - 449], cx - currentLayout[idx + 2] - getImageHeight(itemGrid[bank][currentLayout[idx] - 449]), py, 5);
                        }
                    }
                } else if (mode == 2) {
                    int bottom = baseY + minDepth;
                    for (int idx = length - 3; idx >= 0; idx -= 3) {
                        if (currentLayout[idx] < 449) {
                            int py = bottom - currentLayout[idx + 2] - getImageHeight(spriteDefs[currentLayout[idx]]);
                            dangerNear |= py < 42;
                            drawImageTransformed(g, spriteDefs[currentLayout[idx]], baseX - currentLayout[idx + 1] - getImageWidth(spriteDefs[currentLayout[idx]]), py, 3);
                        } else {
                            int py = bottom - currentLayout[idx + 2] - getImageHeight(itemGrid[bank][currentLayout[idx] - 449]);
                            dangerNear |= py < 42;
                            drawImageTransformed(g, itemGrid[bank][currentLayout[idx] - 449], baseX - currentLayout[idx + 1] - getImageWidth(itemGrid[bank][currentLayout[idx] - 449]), py, 3);
                        }
                    }
                } else if (mode == 3) {
                    int cx = baseX - minDepth / 2;
                    int cy = baseY + minDepth / 2;
                    for (int idx = length - 3; idx >= 0; idx -= 3) {
                        if (currentLayout[idx] < 449) {
                            int py = cy - currentLayout[idx + 1] - getImageWidth(spriteDefs[currentLayout[idx]]);
                            dangerNear |= py < 42;
                            drawImageTransformed(g, spriteDefs[currentLayout[idx]], cx + currentLayout[idx + 2], py, 6);
                        } else {
                            int py = cy - currentLayout[idx + 1] - getImageWidth(itemGrid[bank][currentLayout[idx] - 449]);
                            dangerNear |= py < 42;
                            drawImageTransformed(g, itemGrid[bank][currentLayout[idx] - 449], cx + currentLayout[idx + 2], py, 6);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds draw order each time it is called when sorting is on. It gathers visible slots, sorts
     * them by a key and then steps each scripted slot's animation in that order. The visible count
     * is stored in gameVars[85].
     */
    public void sortSprites() {
        if (!sortingEnabled) {
            return;
        }
        int count = 0;
        for (int idx = 0; idx < 94; idx++) {
            if (spriteX2[idx] != -1) {
                actorLayer[count] = idx;
                actorSlot[count] = spriteY[idx];
                // Flag 8 pushes a slot behind everything and flag 0x10 pushes it in front. Flags
                // 0x20 and 0x40 pin it just before or just after the player whatever its own y.
                // For example, with the player at y 100, a 0x20 slot gets key 99.
                if ((spriteFlags[idx] & 8) != 0) {
                    actorSlot[count] -= 2048;
                } else if ((spriteFlags[idx] & 0x10) != 0) {
                    actorSlot[count] += 2048;
                } else if ((spriteFlags[idx] & 0x20) != 0) {
                    actorSlot[count] = spriteY[0] - 1;
                } else if ((spriteFlags[idx] & 0x40) != 0) {
                    actorSlot[count] = spriteY[0] + 1;
                }
                count++;
            }
        }
        // Exchange sort into ascending key order, so lower keys come first; slots with equal keys
        // keep no fixed order.
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (actorSlot[i] > actorSlot[j]) {
                    int tmp = actorSlot[i];
                    actorSlot[i] = actorSlot[j];
                    actorSlot[j] = tmp;
                    int tmpIdx = actorLayer[i];
                    actorLayer[i] = actorLayer[j];
                    actorLayer[j] = tmpIdx;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            // Static-frame slots (id ≥ 8192) have no script to step.
            if (actorAnim[actorLayer[i]] < 8192) {
                updateSprite(actorLayer[i], false);
            }
        }
        gameVars[85] = count;
    }

	// Runs the sprite's animation script until it reaches a frame that has a duration.
	public boolean updateSprite(int idx, boolean forced) {
		int count = 0;
		short pending = 0;
		boolean keepGoing = true;
		spriteVisible[idx] = false;
		// Scripts advance only when fighting is on, the slot is forced or the caller forces it,
		// and gameVars[4] is 0.
		if ((fightingFlag || forceAnimate[idx] || forced) && gameVars[4] == 0) {
			if (actorTimer[idx] == 0) {
				do {
					// Each pass consumes one opcode. Steps that only set state keep the loop
					// going, and a frame entry, a hold, a script switch or a stop ends it, so one
					// call shows at most one new frame.
					short op = extraTables[actorAnim[idx]][actorPhase[idx]++];
					switch (op) {
						case 0x1000:
							{
							short target = extraTables[actorAnim[idx]][actorPhase[idx]];
							// Jump targets count frame/duration pairs, so target 3 resumes at
							// entry 6.
							actorPhase[idx] = target * 2;
							break;
							}
						case 0x1001:
							{
							short target = extraTables[actorAnim[idx]][actorPhase[idx]];
							actorPhase[idx] = 0;
							actorAnim[idx] = target;
							keepGoing = false;
							break;
							}
						case 0x1002:
							// Hold: -1 is nonzero, so later calls only decrement it and the script
							// does not read further.
							actorTimer[idx] = -1;
							actorPhase[idx]++;
							keepGoing = false;
							break;
						case 0x1003:
							spriteX2[idx] = 0;
							actorTimer[idx] = extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = false;
							spriteActive[idx] = false;
							break;
						case 0x1005:
							// Moves by the operand only if tryMoveSprite finds the new point
							// inside a walkable box. Facing left moves by the operand's sign and
							// facing right by its negation.
							tryMoveSprite(idx, (spriteFacingLeft[idx] ? 1 : -1) * extraTables[actorAnim[idx]][actorPhase[idx]++], 0, collisionMap);
							keepGoing = true;
							break;
						case 0x1007:
							spriteJumpVel[idx] = extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = true;
							break;
						case 0x1008:
							spriteFacingLeft[idx] = !spriteFacingLeft[idx];
							actorPhase[idx]++;
							keepGoing = true;
							break;
						case 0x1009:
							spriteTimer[idx] |= extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = true;
							break;
						case 0x100A:
							// The offset is local, so it applies only to frames chosen later in
							// this same call. For example, pending 100 followed by frame 5 shows
							// frame 105.
							pending = extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = true;
							break;
						case 0x100B:
							spriteY[idx] += extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = true;
							break;
						case 0x100D:
							actorDrop[idx] = extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = true;
							break;
						case 0x100E:
							spriteActive[idx] = true;
							actorPhase[idx]++;
							break;
						case 0x100F:
							actorSound[idx] = extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = true;
							break;
						case 0x1010:
							charSrcW[idx] = extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = true;
							break;
						case 0x1011:
							actorImage[idx] = extraTables[actorAnim[idx]][actorPhase[idx]++];
							keepGoing = true;
							break;
						default:
							// A plain entry is a frame number, and the entry after it is its
							// duration. For example, [5, 3, 0x1000, 0] shows frame 5 for the
							// duration 3 and then loops to entry 0.
							spriteX2[idx] = (0 + op + pending);
							{
							int script = actorAnim[idx];
							int pos = actorPhase[idx];
							// On scripts 26 and 27, when playerStats[6] is 0, these odd positions
							// get a duration of 65536 in place of the stored one, which holds the
							// frame.
							if (playerStats[6] == 0
								&& ((script == 26 && (pos == 1 || pos == 3 || pos == 5 || pos == 7 || pos == 9 || pos == 11))
									|| (script == 27 && (pos == 1 || pos == 3 || pos == 5 || pos == 7 || pos == 9 || pos == 11 || pos == 13 || pos == 15)))) {
								actorTimer[idx] = 65536;
							} else {
								actorTimer[idx] = extraTables[actorAnim[idx]][actorPhase[idx]];
							}
							}
							actorPhase[idx]++;
							keepGoing = false;
							break;
					}
				} while (keepGoing && extraTables[actorAnim[idx]].length > actorPhase[idx]);
			} else {
				actorTimer[idx]--;
			}
			// Bit 2 of the player's spriteTimer stops frame geometry from being updated for every
			// slot.
			if ((spriteTimer[0] & 0x2) == 0) {
				int target = spriteX2[idx];
				if (target < 512) {
					applyAnim(idx, animTable2, target);
					// While slot 0 runs script 3 with a nonzero gameVars[63] other than 2, or runs
					// script 40, the hitbox of the slot being updated grows by delta. It then
					// shifts by half of delta so the growth leans toward the direction the slot
					// faces. For example, delta 20 facing right gives width + 20 and hitboxX − 10.
					if ((gameVars[63] != 0 && actorAnim[0] == 3 && gameVars[63] != 2) || actorAnim[0] == 40) {
						int delta;
						if (actorAnim[0] == 40) {
							delta = 20;
						} else {
							delta = attackPower[gameVars[63]];
							if (playerStats[6] == 3) {
								delta -= 16;
							}
						}
						hitboxWidth[idx] += delta;
						if (spriteFacingLeft[idx]) {
							hitboxX[idx] += delta / 2;
						} else {
							hitboxX[idx] -= delta / 2;
						}
					}
				} else if (target < 1024) {
					applyAnim(idx, animFramesD, target & 0x1ff);
				} else if (target >= 1536 && target < 2048) {
					applyAnim(idx, animFramesE, target & 0x1ff);
				}
			}
		}
		return spriteVisible[idx];
	}

	/**
	 * Moves a slot only if its new point falls inside a box of bounds (left, top, right, bottom
	 * quads), where x limits are inclusive and y limits exclusive. Screen x is converted to map x
	 * by removing the scroll offset, and y by removing the 42-pixel top band.
	 */
	public boolean tryMoveSprite(int idx, int dx, int dy, short[] bounds) {
		int px = spriteX[idx] + dx - gameVars[14];
		int py = spriteY[idx] + dy - 42;
		int length = bounds.length;
		// The scan stops at the first box whose left edge is past px, so the boxes must be sorted
		// by left edge.
		for (int idx2 = 0; idx2 < length && px >= bounds[idx2]; idx2 += 4) {
			if (px <= bounds[idx2 + 2] && bounds[idx2 + 1] < py && py < bounds[idx2 + 3]) {
				spriteX[idx] += dx;
				spriteY[idx] += dy;
				return true;
			}
		}
		// In level type 3, a narrow strip at map x 1292–1305 with y between 55 and 180 also counts
		// as walkable.
		if (gameVars[77] == 3 && px >= 1292 && px <= 1305 && 55 < py && py < 180) {
			spriteX[idx] += dx;
			spriteY[idx] += dy;
			return true;
		}
		return false;
	}

	/**
	 * Frame records with more than 4 entries hold x and y draw offsets, a frame index, a timer and
	 * a hitbox (x, y, w, h). Shorter non-empty records carry no hitbox, and empty records zero
	 * everything.
	 */
	public void applyAnim(int idx, short[][] frames, int index) {
		if (frames[index].length > 4) {
			hitboxOffsetY[idx] = frames[index][1];
			frameIndexes[idx] = frames[index][2];
			entityTimer[idx] = frames[index][3];
			hitboxY[idx] = frames[index][5];
			hitboxWidth[idx] = frames[index][6];
			hitboxHeight[idx] = frames[index][7];
			// Mirroring flips for non-player slots: the player's x values are negated when facing
			// right, and other slots' x values when facing left.
			if (((spriteFacingLeft[idx] ? 0 : 1) ^ (idx != 0 ? 1 : 0)) != 0) {
				hitboxOffsetX[idx] = -frames[index][0];
				hitboxX[idx] = -frames[index][4];
			} else {
				hitboxOffsetX[idx] = frames[index][0];
				hitboxX[idx] = frames[index][4];
			}
		} else if (frames[index].length != 0) {
			hitboxOffsetY[idx] = frames[index][1];
			frameIndexes[idx] = frames[index][2];
			entityTimer[idx] = frames[index][3];
			// Short records negate x whenever the slot faces right, whichever slot it is.
			if (!spriteFacingLeft[idx]) {
				hitboxOffsetX[idx] = -frames[index][0];
			} else {
				hitboxOffsetX[idx] = frames[index][0];
			}
			hitboxX[idx] = 0;
			hitboxY[idx] = 0;
			hitboxWidth[idx] = 0;
			hitboxHeight[idx] = 0;
		} else {
			hitboxOffsetX[idx] = 0;
			hitboxOffsetY[idx] = 0;
			frameIndexes[idx] = 0;
			entityTimer[idx] = 0;
			hitboxX[idx] = 0;
			hitboxY[idx] = 0;
			hitboxWidth[idx] = 0;
			hitboxHeight[idx] = 0;
		}
	}

	/**
	 * Rebuilds the current stage, whose index is gameVars[43], and puts the player and scroll at
	 * their starting state.
	 */
	public void resetStage() {
		gameVars[25] = 0;
		resetPlayer();
		// Slot 93 is kept for script 44 at y 512. It is allocated once and only restarted if
		// hidden.
		if (spriteType[93] == 0) {
			allocSprite(128, 93, 1, 44, 0, 512, 0);
		} else {
			if (spriteX2[93] == -1) {
				startAnimation(93, 44);
				spriteX[93] = 0;
				spriteY[93] = 512;
			}
		}
		gameVars[(63 - 0)] = 0;
		spriteActive[93] = false;
		hpCur = 0;
		// Stage 0 sets bit 1 of gameVars[65] and makes the player inactive, then spawns a helper
		// sprite (script 423) in slots 65–88 at the player's position. The slot is stored in
		// gameVars[91] along with its map x and y.
		if (gameVars[43] == 0) {
			gameVars[(65 - 0)] |= 0x1;
			active[0] = false;
			updateCursorSprite(32);
			gameVars[(91 - 0)] = allocSprite(16, 65, 24, 423, spriteX[0], spriteY[0], 32);
			spriteJumpVel[gameVars[(91 - 0)]] = 0;
			spriteOffsetX[gameVars[(91 - 0)]] = spriteX[0] - gameVars[(14 - 0)];
			actorWait[gameVars[(91 - 0)]] = spriteY[0];
			gameVars[(98 - 0)] = 0;
		} else {
			// Other stages free that helper, if gameVars[91] still names a slot in its range, and
			// reactivate the player.
			if (gameVars[(91 - 0)] >= 65) {
				if (spriteType[gameVars[(91 - 0)]] != 0) {
					hideSprite(gameVars[(91 - 0)]);
					spriteType[gameVars[(91 - 0)]] = 0;
				}
			}
			gameVars[(65 - 0)] &= ~0x1;
			active[0] = true;
			updateCursorSprite(0);
		}
		gameVars[(74 - 0)] = 0;
		// The level type must be set before buildHitBoxes, which patches boxes by type.
		gameVars[(77 - 0)] = levelType[gameVars[(43 - 0)]];
		loadMapResources();
		// computeStageWidth fills gameVars[78], which scrollView uses as its scroll limit.
		computeStageWidth();
		spawnSpawns();
		buildHazards();
		buildHitBoxes();
		gameVars[(84 - 0)] = 0;
		gameVars[(40 - 0)] = 0;
		autoPlayFlag = false;
		canScroll = false;
		firstFrame = true;
		gameVars[(24 - 0)] = 0;
		bossDefeated = false;
		gameVars[(60 - 0)] = 90;
		gameVars[18] = 0;
		gameVars[16] = 0;
		gameVars[(46 - 0)] = goldTable[gameVars[(43 - 0)]];
		gameVars[47] = 2;
		gameVars[(102 - 0)] = 0;
		scrollHeld = false;
		// The scroll offset is zeroed before the starting scrolls below. Those scrolls shift the
		// newly spawned sprites too, so stage 1 starts 936 pixels in unless clamped.
		gameVars[14] = 0;
		if (gameVars[43] == 1) {
			scrollView(936);
		} else if (gameVars[43] == 2) {
			scrollView(544);
			spriteX[0] = 520;
			gameVars[(16 - 0)] = 784;
			gameVars[17] = 544;
		} else if (gameVars[(43 - 0)] == 4) {
			spriteX[0] = -48;
		} else if (gameVars[43] == 5) {
			// Stage 5 extends the scroll limit by 0x80 after computeStageWidth set it.
			gameVars[(78 - 0)] += 0x80;
		}
	}

	/**
	 * Stores in gameVars[78] the largest block right edge (x + half-width) minus 4. For example, a
	 * block at x 1000 with half-width 50 gives 1046.
	 */
	public void computeStageWidth() {
		gameVars[(78 - 0)] = 0;
		for (int i = 0; i < blockList.length; i += 4) {
			if (blockList[i] + blockList[i + 2] > gameVars[(78 - 0)]) {
				gameVars[(78 - 0)] = blockList[i] + blockList[i + 2] - 4;
			}
		}
	}

	/**
	 * Reads mapEvents in records of five (event id, skill, AI, x, y) and spawns each record into
	 * slots 33–64. The script comes from animIndexC[id − 24], and 42 is added to y for the top
	 * band.
	 */
	public void spawnSpawns() {
		int spawnCount = 0;
		for (int i = 0; i < mapEvents.length; i += 5) {
			short eventId = mapEvents[i];
			int sprite = allocSprite(eventId, 33, 32, animIndexC[eventId - 24], mapEvents[i + 3], mapEvents[i + 4] + 42, 0);
			// Static-frame spawns are offset by half the image width and nearly the full image
			// height, so x and y act as a bottom-centre anchor.
			if (animIndexC[eventId - 24] >= 0x2000) {
				actorMaxHp[sprite] = -getImageWidth(spriteDefs[animIndexC[eventId - 24] & 0x1fff]) / 2;
				actorTimer2[sprite] = -getImageHeight(spriteDefs[animIndexC[eventId - 24] & 0x1fff]) + 4;
			}
			// Events 28 and 29 are listed in paletteB in spawn order and grouped in threes through
			// actorPhase2. For example, the fourth one gets group 1. paletteB holds 6 entries.
			if (mapEvents[i] == 30) {
				spriteFlags[sprite] |= 0x8;
				spriteHp[sprite] = 3;
			} else if (mapEvents[i] >= 32) {
				spriteFlags[sprite] |= 0x8;
			} else if (mapEvents[i] == 28) {
				actorPhase2[sprite] = spawnCount / 3;
				paletteB[spawnCount] = (short) sprite;
				spawnCount++;
				spriteAi[sprite] = 0;
				// Event 28 starts 180 pixels lower with an upward jump velocity.
				spriteY[sprite] += 0xb4;
				spriteJumpVel[sprite] = -0x9600;
				spriteGravity[sprite] = 0;
				spriteVelX[sprite] = 0;
			} else if (mapEvents[i] == 29) {
				actorPhase2[sprite] = spawnCount / 3;
				paletteB[spawnCount] = (short) sprite;
				spawnCount++;
			}
			if (mapEvents[i] < 32 && mapEvents[i] != 28) {
				actorSkill[sprite] = mapEvents[i + 1];
				spriteFlags[sprite] |= 0x1;
			}
			spriteAi[sprite] = mapEvents[i + 2];
			// A spawn starts active only when its AI is 0, it begins within x 272 and it is not
			// event 28.
			if (spriteAi[sprite] == 0 && spriteX[sprite] <= 272 && mapEvents[i] != 28) {
				spriteActive[sprite] = true;
			} else {
				spriteActive[sprite] = false;
			}
		}
	}

	/**
	 * Copies the currentTiles triples whose id is 512–1023 into backdropImage. It counts them
	 * first, then fills from the end while scanning backward, so the original order is kept.
	 */
	public void buildHazards() {
		int count = 0;
		for (int i = currentTiles.length - 3; i >= 0; i -= 3) {
			if (currentTiles[i] >= 512 && currentTiles[i] < 1024) {
				count++;
			}
		}
		backdropImage = new short[count * 3];
		int pos = (count - 1) * 3;
		for (int i = currentTiles.length - 3; i >= 0; i -= 3) {
			if (currentTiles[i] >= 512 && currentTiles[i] < 1024) {
				backdropImage[pos] = currentTiles[i];
				backdropImage[pos + 1] = currentTiles[i + 1];
				backdropImage[pos + 2] = currentTiles[i + 2];
				pos -= 3;
			}
		}
	}

	/**
	 * Turns blockList centre/half-size quads into left, top, right, bottom boxes. For example,
	 * centre (100, 50) with half-sizes 20 and 10 gives 80, 40, 120, 60.
	 */
	public void buildHitBoxes() {
		collisionMap = new short[blockList.length];
		for (int i = 0; i < blockList.length; i += 4) {
			collisionMap[i] = (short) (blockList[i] - blockList[i + 2]);
			collisionMap[i + 1] = (short) (blockList[i + 1] - blockList[i + 3]);
			collisionMap[i + 2] = (short) (blockList[i] + blockList[i + 2]);
			collisionMap[i + 3] = (short) (blockList[i + 1] + blockList[i + 3]);
		}
		// Level types 3 and 4 then adjust certain boxes in place by fixed amounts.
		if (gameVars[(77 - 0)] == 3) {
			(collisionMap[35])++;
			(collisionMap[57])++;
			(collisionMap[59])++;
			(collisionMap[61])++;
			(collisionMap[63])++;
			collisionMap[47]--;
			collisionMap[33] = 10;
			collisionMap[37] = 10;
			collisionMap[41] = 10;
			collisionMap[49] = 27;
			collisionMap[52] = 1305;
		} else if (gameVars[(77 - 0)] == 4) {
			(collisionMap[1])++;
			collisionMap[2] += 0x10;
			collisionMap[3] += 27;
			collisionMap[4] += 17;
			collisionMap[7] += 0xf;
			collisionMap[8] -= 10;
		}
	}

	/**
	 * A positive amount scrolls the view right, moving content left, and a negative amount scrolls
	 * it left.
	 */
	public void scrollView(int amount) {
		if (amount != 0) {
			dialogIndex = 1;
		}
		// Unless gameVars[3] is 38, the offset stops at −(width − 240). For example, width 1000,
		// offset −700 and amount 100 are cut to 60, giving an offset of −760.
		if (gameVars[(3 - 0)] != 38 && gameVars[(14 - 0)] - amount < -(gameVars[(78 - 0)] - 240)) {
			amount = gameVars[(14 - 0)] + (gameVars[(78 - 0)] - 240);
		}
		// Level type 5 also caps the total scroll at 350.
		if (gameVars[77] == 5 && -(gameVars[(14 - 0)] - amount) > 350) {
			amount -= -(gameVars[(14 - 0)] - amount) - 350;
		}
		for (int idx = 0; idx < 94; idx++) {
			if (spriteType[idx] != 0) {
				// Slots with flag 4 are fixed to the screen and do not move with scrolling.
				if ((spriteFlags[idx] & 0x4) != 0) {
				} else {
					spriteX[idx] -= amount;
				}
			}
		}
		gameVars[(14 - 0)] -= amount;
		// In level type 0 with gameVars[123] equal to 2, each scroll moves the player down one
		// pixel, up to y 197.
		if (gameVars[(77 - 0)] == 0 && gameVars[(123 - 0)] == 2 && spriteY[0] < 197) {
			spriteY[0]++;
			if (spriteY[0] > 197) {
				spriteY[0] = 197;
			}
		}
	}

	/**
	 * Scrolls right 4 pixels a call when the player passes x 160, or 1 pixel past x 40 while
	 * canScroll is set. Scrolls left when the player is left of x 60.
	 */
	public void updateCamera() {
		if (spriteX[0] > 160) {
			scrollView(4);
		} else if (spriteX[0] > 40) {
			if (canScroll) {
				scrollView(1);
			}
		}
		// Past the right limit in gameVars[16], it snaps back by the overshoot. For example, limit
		// 784 and offset −790 give scrollView(−6). When collisionDirty is set, dialog 304 runs in
		// place of the snap unless gameVars[25] is 5 or 36.
		if (-gameVars[(14 - 0)] > gameVars[16]) {
			if (collisionDirty) {
 				if (gameVars[25] != 5 && gameVars[(25 - 0)] != 36) {
					runDialog(304);
				} else {
					scrollView(gameVars[16] + gameVars[(14 - 0)]);
					canScroll = false;
				}
			} else {
				scrollView(gameVars[16] + gameVars[(14 - 0)]);
				canScroll = false;
			}
		} else if (collisionDirty && !autoPlayFlag) {
			scrollHeld = true;
		}
		int delta = spriteX[0] - 60;
		if (delta < 0) {
			// Left scrolling only goes ahead while the result stays beyond gameVars[17]. For
			// example, offset −600 and player x 50 give 590 > 544, so the view scrolls back 10
			// pixels.
			if (-gameVars[14] + delta > gameVars[(17 - 0)]) {
				scrollView(delta);
			}
		}
	}
}
