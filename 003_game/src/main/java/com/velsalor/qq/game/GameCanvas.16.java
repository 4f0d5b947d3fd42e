package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.GameListener;

// The game canvas. updateScene() advances the scene state machine by one frame:
// input handling, sprite and enemy updates and stage transitions.
final class GameCanvas extends Canvas implements GameListener, Runnable {
    boolean running = false;
    public ResourceSet resources = new ResourceSet(6, resourceSetData);
    static tenchi2 midlet;
    static Graphics graphics = null;
    static Font font;
    static int frameCount;
    static int tickCount;
    static int timerCount;
    static String[] labels = {"", ""};
    static Random random = new Random();
    static int[] keyStates = new int[8];
    static int[] keyMasks = new int[7];
    static int[] keyCodes = new int[21];
    static int[] state = new int[144];
    static int levelIndex;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean pausedFlag;
    static boolean[] achievementFlags = new boolean[20];
    static int[] spriteIds = new int[94];
    static int[] offsetX = new int[94];
    static int[] offsetY = new int[94];
    static int[] spriteAnimId = new int[94];
    static int[] spriteHealth = new int[94];
    static int[] animPos = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static boolean[] spriteHit = new boolean[94];
    static int[] spriteTargetX = new int[94];
    static int[] spriteTargetY = new int[94];
    static boolean[] facingLeft = new boolean[94];
    static int[] spriteVelX = new int[94];
    static int[] spriteVelY = new int[94];
    static boolean bossMode;
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteZ = new int[94];
    static int[] spriteGravity = new int[94];
    static int[] spriteVelX2 = new int[94];
    static int[] spriteTimer = new int[94];
    static int[] spriteAccel = new int[94];
    static int[] spriteOriginX = new int[94];
    static int[] spriteOriginY = new int[94];
    static int[] spriteCountdown = new int[94];
    static int[] animState = new int[94];
    static int[] aiDecision = new int[94];
    static int[] aiTarget = new int[94];
    static int[] spriteEnergy = new int[94];
    static int[] charIndices = new int[94];
    static int[] parentSprite = new int[94];
    static boolean[] spriteActive2 = new boolean[94];
    static int[] spriteFlags = new int[94];
    static int[] spriteState = new int[94];
    static int[] frameIndexes = new int[94];
    static int[] spriteFrame = new int[94];
    static int[] lastSafeX = new int[94];
    static int[] damageBonus = new int[94];
    static int[] comboCount = new int[94];
    static int[] spriteAttack = new int[94];
    static boolean[] facesRight = new boolean[94];
    static int[] hitSprites = new int[94];
    static short[] effectX = new short[4];
    static short[] effectY = new short[4];
    static boolean gameOver;
    static boolean canSpawn;
    static boolean active2;
    static boolean dirtyFlag;
    static int[] playerStats = new int[17];
    static boolean aiEnabled;
    static boolean battleActive;
    static boolean inMenu;
    static boolean bonusMode;
    static boolean bossLoaded;
    static boolean battleActive2;
    static short[] groupMembers = new short[6];
    static short[] bridgeSegments;
    static short[] collisionMap2;
    static boolean altEnding;
    static boolean busy = false;
    static short[] imageIds = new short[449];
    static short[][] itemTable = new short[3][114];
    static int comboCount2 = 0;
    static short[][] frameTable;
    static short[] currentTiles = null;
    static boolean introShown;
    static int focusState = -2;
    static int pendingTimer = -1;
    static int divisor = 10;
    static int comboCounter = 0;
    static boolean sceneStarted = false;
    static int[] cellScores;
    static short[][] animFrameSets;

    /**
     * Advances the scene by one frame. It reads the current scene from state[3] and may change it
     * for the next frame. Per-frame input work runs first, then the branch for the current scene,
     * then borderOffset(). The only exception is the half-rate early return in scene 13, which
     * skips borderOffset().
     */
    public void updateScene() {
      // These four flags are recomputed from key taps every frame before the scene switch, so each
      // branch sees only this frame's taps.
      achievementFlags[0] = isKeyTapped(keyMasks[5]);
      achievementFlags[1] = isKeyTapped(keyMasks[3]);
      achievementFlags[2] = isKeyTapped(keyMasks[6]);
      achievementFlags[3] = isKeyTapped(keyMasks[4]);
      // The bits covered by keyMasks[0..2] in keyStates[0] are replaced by the same bits from
      // keyStates[1], and all other bits of keyStates[0] are kept. For example, with those masks
      // covering 0b0111, keyStates[0] = 0b1010 and keyStates[1] = 0b0101 give 0b1000 | 0b0101 =
      // 0b1101.
      if (playerStats[2] == 0) {
        int otherKeys = keyStates[0] & ~(keyMasks[2] | keyMasks[1] | keyMasks[0]);
        int heldKeys =
            keyStates[1] & (keyMasks[2] | keyMasks[1] | keyMasks[0]);
        keyStates[0] = otherKeys | heldKeys;
      }
      state[15] = state[14];
      // The four effect points are re-scattered only while state[102] is non-zero, and only on odd
      // frames. Each point starts 50 pixels left of randomInt(240). Rows 0 and 2 sit at state[102]
      // - 50 plus randomInt(24), and rows 1 and 3 sit 8 pixels higher at state[102] - 58. With
      // state[102] = 320, that gives bases of 270 and 262.
      if (state[102] != 0 && ((state[7] & 1) != 0)) {
        effectX[0] = (short) (randomInt(240) - 50);
        effectX[1] = (short) (randomInt(240) - 50);
        effectX[2] = (short) (randomInt(240) - 50);
        effectX[3] = (short) (randomInt(240) - 50);
        effectY[0] = (short) (state[102] - 66 + 16 + randomInt(24));
        effectY[1] = (short) (state[102] - 74 + 16 + randomInt(24));
        effectY[2] = (short) (state[102] - 66 + 16 + randomInt(24));
        effectY[3] = (short) (state[102] - 74 + 16 + randomInt(24));
      }
      switch (state[3]) {
          case 9:
            state[23] = 0;
            resetStage();
            startScene(10, state[43]);
            if (state[43] == 1 || state[43] == 3) {
              imageIds[143] = (short) loadImage(289);
              imageIds[144] = (short) loadImage(290);
              // These points are parked at x = 240. The scatter above overwrites them on the first
              // odd frame that has state[102] non-zero.
              effectX[0] = 240;
              effectX[1] = 240;
              effectX[2] = 240;
              effectX[3] = 240;
            }
            loadStageImages();
            introShown = true;

            for (int tt = 0; tt < cellScores.length; tt++) {
              cellScores[tt] = 0;
            }

      focusState = -2;
      comboCount2 = 0;
      break;

    case 10:
      runScriptStep(state[43] != 4 ? 80 : 120);
      state[23] = 30;
      state[75] = 0;
      active2 = true;
      // The eight state slots 30..38 (34 excluded) are cleared to -1 together. The same set is
      // cleared when the state[84] timer runs out in scene 13.
      state[30] = -1;
      state[35] = -1;
      state[31] = -1;
      state[36] = -1;
      state[33] = -1;
      state[37] = -1;
      state[32] = -1;
      state[38] = -1;
      // For stage 2, every occupied slot from 1 to 32 starts 32 pixels further left and faces
      // left.
      if (state[43] == 2) {
        for (int tt = 1; tt < 33; tt++) {
          if (spriteType[tt] != 0) {
            spriteX[tt] -= 32;
            facingLeft[tt] = true;
          }
        }
      }
      updateTileFlags();
      resetState(4 + state[43], 38);
      sceneStarted = true;
      battleActive2 = true;
      break;

    case 12:
      buildVisibleSprites(currentTiles);
      // This waits until the state[23] countdown reaches zero. Then play begins, with the player
      // placed at x = 192 on stage 2 and at x = 40 on other stages, and y = 200 in both cases.
      if ((--state[23]) != 0) {
        break;
      }
      state[3] = 13;
      setMessages(labels[0], "商城");
      if (state[43] != 2) {
        spriteX[0] = 40;
      } else {
        spriteX[0] = 192;
      }
      spriteY[0] = 200;
      break;

    case 15:
      // The player walks right at 4 pixels per frame. Past x = 260, every slot except 0 has its
      // type zeroed first and is then released, so slot 0 survives.
      spriteX[0] += 4;
      if (spriteX[0] > 260) {
        for (int tt = 1; tt < 94; tt++) {
          spriteType[tt] = 0;
        }
        for (int tt = 1; tt < 94; tt++) {
          releaseSprite(tt);
        }
      }
      break;

    case 13:
      if (state[75] > 0) {
        state[75]--;
      }
      if (state[60] != 0) {
        state[60]--;
      }
      // This ticks only while the conditions hold, and the short-circuit also stops ++state[47]
      // from running otherwise. On every 31st counted frame, state[46] loses one and never goes
      // below 0.
      if ((!aiEnabled || (spriteEnergy[state[76]] > 0)) &&
          (spriteEnergy[0] > 0) && (state[25] != 36) && (++state[47] > 30)) {
        state[47] = 0;
        if ((--state[46]) < 0) {
          state[46] = 0;
        }
      }
      if (state[84] > 0) {
        state[84]--;
        if (state[84] <= 0) {
          state[30] = -1;
          state[35] = -1;
          state[31] = -1;
          state[36] = -1;
          state[33] = -1;
          state[37] = -1;
          state[32] = -1;
          state[38] = -1;
        }
      }
      // While state[18] is non-zero it increments every frame, and odd results return at once.
      // This makes the rest of scene 13 run on alternate frames only. The early return also skips
      // borderOffset().
      if ((state[18] != 0) && ((++state[18] & 1) != 0)) {
        return;
      }
      if (state[25] != 9) {
        state[97]--;
      }
      // canSpawn starts true each frame, and any live sprite of type 2 to 8 clears it during the
      // loop below.
      canSpawn = true;
      gameOver = false;
      // When the state[41] countdown reaches 0, it is re-armed to 80 plus randomInt(30) and
      // state[40] is set to 1. The code after the sprite loop consumes that 1 in the same frame.
      if (state[41] == 0) {
        state[41] = 80 + randomInt(30);
        state[40] = 1;
      }
      state[41]--;
      state[39] = 0;
      // state[22] counts the entries this frame writes into hitSprites. It starts at zero every
      // frame, and a non-zero count after the loop sends the scene into hit-stop (23).
      state[22] = 0;
      state[86] = 0;
      // Slot 0 is the player and is always handled by type 1. Cases that end in continue skip the
      // shared handling after the switch, and cases that end in break fall through to it.
      for (int tt = 0; tt < 94; tt++) {
        if (spriteType[tt] != 0) {
          if (animState[tt] != 0) {
            animState[tt]--;
          }
          // Types that leave the switch with break go on to the shared
          // visibility and knock-back handling below it.
          switch (spriteType[tt]) {
              case 1:
                // While bossLoaded is set, the player update runs with keys 5, 0 and 1 cleared.
                // The saved values go back into keyStates after the update.
                if (bossLoaded) {
                  state[108] = keyStates[5];
                  state[109] = keyStates[0];
                  state[110] = keyStates[1];
                  clearKeys();
                }
                if (state[46] <= 0) {
                  // On stage 5 this stops the whole sprite loop: setting tt to 94 plus the loop's
                  // increment ends it. The continue also bypasses the key restore at the end of
                  // this case, so the keys stay cleared for the rest of the frame.
                  if (state[43] == 5) {
                    state[25] = 0;
                    spriteVelX[0] = 0;
                    spriteZ[0] = 0;
                    offsetY[0] = 0;
                    updateCursor(0);
                    spriteZ[state[76]] = 0;
                    offsetY[state[76]] = 0;
                    spriteVelX[state[76]] = 0;
                    clearTransients();
                    resetState(29, 38);
                    // leave the sprite loop
                    tt = 94;
                    state[84] = 0;
                    continue;
                  }
                  if (state[25] != 5) {
                    playerBounceBack((!facingLeft[0]) ? 4 : -4);
                  }
                }
                // state[27] and state[28] are independent blink timers. While either is running
                // and the player has energy, the player is shown on odd frames only. If both run,
                // state[28] decides, because it is evaluated last.
                if (state[27] > 0) {
                  state[27]--;
                  if ((state[27] > 0) && (spriteEnergy[0] > 0)) {
                    spriteActive[0] = ((state[7] & 1) != 0);
                  } else {
                    spriteActive[0] = true;
                  }
                }
                if (state[28] > 0) {
                  state[28]--;
                  if ((state[28] > 0) && (spriteEnergy[0] > 0)) {
                    spriteActive[0] = ((state[7] & 1) != 0);
                  } else {
                    spriteActive[0] = true;
                  }
                }
                if ((state[65] & 1) == 0) {
                  updateGame(tt);
                } else {
                  updatePlayerState(tt);
                }
                if (bossLoaded) {
                  keyStates[5] = state[108];
                  keyStates[0] = state[109];
                  keyStates[1] = state[110];
                }
                continue;

              case 9:
              case 10:
              case 11:
              case 12:
              case 13:
              case 14:
                tickStun(tt);
                updateSprite(tt);
                continue;

              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
              case 8:
                canSpawn = false;
                introShown = false;
                // state[40] is 1 only on the frame the state[41] countdown rearmed, so pending AI
                // decisions are reset on that frame alone.
                if (state[40] == 1) {
                  aiDecision[tt] = 0;
                }
                tickStun(tt);
                updateSprite2(tt);
                continue;

              case 29:
                if (spriteActive[tt] && (spriteState[tt] != 8)) {
                  spriteX[tt] -= 4;
                  if (spriteX[tt] < -32) {
                    releaseSprite(tt);
                    spriteType[tt] = 0;
                    continue;
                  }
                }
                break;

              case 24:
              case 25:
              case 26:
              case 27:
              case 30:
              case 33:
              case 34:
              case 35:
              case 36:
              case 37:
              case 38:
              case 39:
              case 40:
              case 41:
              case 42:
              case 43:
              case 44:
              case 45:
              case 46:
              case 47:
              case 48:
              case 49:
              case 50:
              case 51:
              case 52:
              case 53:
                break;

              case 32:
                break;

              case 71: {
                if (spriteHealth[tt] < 0) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                } else {
                  int target;
                  if ((target = findAllyNear(tt, 32, 32)) != 0) {
                    spawnShadow(target);
                    playEffect(18);
                    damageSprite(target, 32);
                    monsterTakeHit(target, true, 10);
                    if (spriteType[target] >= 9 && spriteEnergy[target] <= 0) {
                      bonusMode = true;
                    }
                  }
                  // A chain step spawns its successor only while this sprite has animPos 2 and
                  // health 0. Type 71 adds another 71 32 pixels lower until y reaches 240. After
                  // that it spawns a 72 at a random spot and sets state[102] to 320, which starts
                  // the effect scatter.
                  if (animPos[tt] == 2) {
                    if (spriteHealth[tt] == 0) {
                      if (spriteY[tt] < 240) {
                        spawnObject(71, 65, 24, 414, spriteX[tt], spriteY[tt] + 32,
                            0);
                        playEffect(22);
                      } else {
                        state[102] = 320;
                        int spawned = spawnObject(72, 65, 24, 414, 0, 0, 0);
                        randomizeSpawnPos(spawned);
                        spriteFrame[spawned] = 0;
                        playEffect(22);
                      }
                    }
                  }
                }
                continue;
              }

              case 70:
              case 72: {
                if (spriteHealth[tt] < 0) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                } else {
                  int target;
                  if ((target = findAllyNear(tt, 32, 32)) != 0) {
                    spawnShadow(target);
                    playEffect(18);
                    damageSprite(target, 32);
                    monsterTakeHit(target, true, 10);
                    if (spriteType[target] >= 9 && spriteEnergy[target] <= 0) {
                      bonusMode = true;
                    }
                  }
                  if (animPos[tt] == 2) {
                    if (spriteHealth[tt] == 0) {
                      // Type 70 steps right 32 pixels at a time until x reaches 304, then hands
                      // off to a 72. A 72 spawns the next 72 with spriteFrame one higher, stopping
                      // at 16, so a chain of 72s has frames 0 to 16.
                      if (spriteType[tt] == 70) {
                        if (spriteX[tt] < 304) {
                          spawnObject(70, 65, 24, 414, spriteX[tt] + 32, spriteY[tt],
                              0);
                          playEffect(22);
                        } else {
                          int spawned = spawnObject(72, 65, 24, 414, 0, 0, 0);
                          randomizeSpawnPos(spawned);
                          spriteFrame[spawned] = 0;
                          playEffect(22);
                        }
                      } else if (spriteFrame[tt] < 16) {
                        int spawned = spawnObject(72, 65, 24, 414, 0, 0, 0);
                        randomizeSpawnPos(spawned);
                        spriteFrame[spawned] = spriteFrame[tt] + 1;
                        playEffect(22);
                      }
                    }
                  }
                }
                continue;
              }

              case 192: {
                int count = 0;
                // This counts occupied slots 1 to 32 and stops as soon as the count exceeds
                // spriteFrame[tt], since only that comparison matters.
                for (int qq = 1; qq < 33; qq++) {
                  if (spriteType[qq] != 0) {
                    count++;
                    if (count > spriteFrame[tt]) {
                      break;
                    }
                  }
                }
                if (count <= spriteFrame[tt]) {
                  // The frame table is loaded in blocks of 8 entries, rounding up. A table of 20
                  // entries loads (20 + 7) / 8 = 3 blocks.
                  for (int qq = 0; qq < (frameTable[frameIndexes[tt]].length + 8 - 1) / 8;
                       qq++) {
                    loadAnimation(240, frameTable[frameIndexes[tt]], qq);
                  }
                  spriteType[tt] = 0;
                }
                continue;
              }

              case 254:
                // spriteZ has 8 fractional bits (see spriteZ >> 8 below), and negative values are
                // above the ground. Adding 256 each frame accelerates the fall by one pixel per
                // frame per frame, and the sprite goes once it passes the ground.
                spriteZ[tt] += spriteAccel[tt];
                spriteAccel[tt] += 256;
                spriteX[tt] += spriteVelX2[tt];
                if (spriteZ[tt] > 0) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                }
                continue;

              case 73: {
                spriteCountdown[tt]--;
                if (spriteCountdown[tt] < 0) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                  continue;
                }
                // This sprite follows the slot stored in spriteFrame. It is one row below that
                // slot in y, 256 Z units (one pixel) higher, and 12 higher in offsetY. It blinks
                // on even frames until its countdown runs out.
                int leader = spriteFrame[tt];
                spriteX[tt] = spriteX[leader];
                spriteY[tt] = spriteY[leader] + 1;
                spriteZ[tt] = spriteZ[leader] - 256;
                offsetY[tt] = offsetY[leader] + 12;
                spriteActive[tt] = ((state[7] & 1) == 0);
                continue;
              }

              case 75:
                if ((spriteAnimId[0] != 40) ||
                    (spriteHealth[tt] < 0)) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                }
                continue;

              case 74:
                // spriteFrame holds the slot being watched. The sprite lives only while that slot
                // stays in state 32.
                if ((spriteState[spriteFrame[tt]] != 32) ||
                    (spriteHealth[tt] < 0)) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                }
                continue;

              case 64:
                if (spriteAnimId[tt] == 405) {
                  if (spriteState[tt] == 1) {
                    if (spriteState[parentSprite[tt]] != 72) {
                      spriteState[tt] = 0;
                      // If the sprite cannot even move by (0, 0) when it starts, bit 0x8000 is
                      // set. While that bit is set, blocked moves push through instead of
                      // reversing. The bit is cleared on the first successful move.
                      if (!moveIfClear(tt, 0, 0, collisionMap2)) {
                        spriteFlags[tt] |= 0x8000;
                      }
                    }
                  } else {
                    if (!moveIfClear(tt, spriteVelX2[tt], 0,
                                      collisionMap2)) {
                      if ((spriteFlags[tt] & 0x8000) == 0) {
                        spriteVelX2[tt] = -spriteVelX2[tt];
                      } else {
                        spriteX[tt] += spriteVelX2[tt];
                      }
                    } else {
                      spriteFlags[tt] &= 0xFFFF7FFF;
                    }
                    spriteZ[tt] += spriteAccel[tt];
                    spriteAccel[tt] += 512;
                    if (spriteZ[tt] > 0) {
                      spriteZ[tt] = 0;
                      spriteCountdown[tt] = 10;
                      initSprite(tt, 408);
                    }
                    // state[49..53] and damageBonus are filled in before every tryDash call in
                    // this loop. They are the offset from the player plus three size values, and
                    // each caller must set them first.
                    state[49] = spriteX[tt] - spriteX[0];
                    state[50] = spriteY[tt] - spriteY[0];
                    state[51] = 8;
                    state[52] = 8;
                    state[53] = 6;
                    damageBonus[tt] = 7;
                    lastSafeX[tt] = 10;
                    if (tryDash(tt, true)) {
                      // After a successful tryDash, the horizontal speed points away from the
                      // player: -3 when the player is to the right, +3 otherwise.
                      spriteVelX2[tt] =
                          ((spriteX[0] > spriteX[tt]) ? -3 : 3);
                    }
                  }
                } else if (spriteAnimId[tt] == 409) {
                  if (spriteHealth[tt] < 0) {
                    releaseSprite(tt);
                    spriteType[tt] = 0;
                  } else {
                    state[49] = spriteX[tt] - spriteX[0];
                    state[50] = spriteY[tt] - spriteY[0];
                    state[51] = 32;
                    state[52] = 12;
                    state[53] = 16;
                    damageBonus[tt] = 20;
                    if (tryDash(tt, true)) {
                      if ((state[25] == 32) || (state[25] == 5)) {
                        spawnShadow(0);
                      }
                    }
                    int target;
                    if ((target = findAllyNear(tt, 32, 32)) != 0) {
                      spawnShadow(target);
                      playEffect(18);
                      damageSprite(target, 16);
                      monsterTakeHit(target, true, 10);
                      if (spriteType[target] >= 9 && spriteEnergy[target] <= 0) {
                        bonusMode = true;
                      }
                    }
                  }
                } else {
                  // Each 10-frame step passes an id one lower to initSprite. When the id is 406,
                  // it switches to 409 with effect 22 instead.
                  spriteCountdown[tt]--;
                  if (spriteCountdown[tt] <= 0) {
                    if (spriteAnimId[tt] == 406) {
                      initSprite(tt, 409);
                      playEffect(22);
                    } else {
                      initSprite(tt, spriteAnimId[tt] - 1);
                      spriteCountdown[tt] = 10;
                    }
                  }
                }
                continue;

              case 66:
              case 65:
                spriteX[tt] += spriteVelX2[tt];
                spriteZ[tt] += spriteAccel[tt];
                spriteAccel[tt] += spriteGravity[tt];
                if (spriteState[tt] == 1) {
                  spriteCountdown[tt]--;
                  if (spriteType[tt] == 66) {
                    spriteActive[tt] = ((spriteCountdown[tt] & 1) == 0);
                  }
                  if (spriteCountdown[tt] < 0) {
                    releaseSprite(tt);
                    spriteType[tt] = 0;
                  }
                } else {
                  state[49] = spriteX[tt] - spriteX[0];
                  state[50] = spriteY[tt] - spriteY[0];
                  state[51] = 16;
                  state[52] = 10;
                  state[53] = 8;
                  damageBonus[tt] = 7;
                  if (tryDash(tt, false) || (spriteZ[tt] > 0)) {
                    releaseSprite(tt);
                    spriteType[tt] = 0;
                  }
                }
                continue;

              case 128:
                copyPlayerState(tt);
                continue;

              case 68:
              case 69:
                spriteX[tt] += spriteVelX2[tt];
                spriteZ[tt] += spriteAccel[tt];
                // The projectile is live only inside x = -6 to 272 and at least 8 pixels up (Z of
                // -2048 or less). Outside that window, it is released.
                if ((spriteX[tt] >= -6) && (spriteX[tt] <= 272) &&
                    (spriteZ[tt] <= -2048)) {
                  int target;
                  if ((target = findAllyNear(tt, 32, 16)) != 0) {
                    playEffect(20);
                    damageSprite(target, spriteFrame[tt]);
                    // offsetX of 3 is the shake amount. The hit-stop scene flips its sign each
                    // frame and zeroes it at the end.
                    hitSprites[state[22]++] = target;
                    offsetX[target] = 3;
                    // Anim 419 and type 68 add 6, which knocks down at once. Other hits add 2, so
                    // three such hits reach 6, knock down and reset the count.
                    comboCount[target] += ((spriteAnimId[tt] == 419) ||
                                           (spriteType[tt] == 68))
                                          ? 6
                                          : 2;
                    boolean knockDown = false;
                    if (comboCount[target] >= 6) {
                      knockDown = true;
                      comboCount[target] = 0;
                    }
                    monsterTakeHit(target, knockDown, 3);
                    if (spriteAnimId[tt] == 419) {
                      spawnShadow(target);
                      // bonusMode is assigned here rather than or-ed, so a later hit this frame
                      // can clear it.
                      bonusMode =
                          spriteType[target] >= 9 && spriteEnergy[target] <= 0;
                    } else {
                      bonusMode = ((spriteType[tt] == 68) &&
                                       (spriteType[target] >= 9) &&
                                       (spriteEnergy[target] <= 0));
                    }
                    if (spriteType[tt] == 69) {
                      addScore(charIndices[tt], true);
                    } else {
                      addScore(100, true);
                    }
                    releaseSprite(tt);
                    spriteType[tt] = 0;
                  } else {
                    if ((target = findEnemyNear(tt, 16, 16)) != 0) {
                      if (spriteType[target] == 30) {
                        // animState counts down once per frame at the top of the loop. Setting it
                        // to 4 makes this target ignore further projectiles for 4 frames.
                        if (animState[target] == 0) {
                          spawnSparkAt(spriteX[tt] + spriteVelX2[tt],
                                        spriteY[tt] + (spriteZ[tt] >> 8));
                          releaseSprite(tt);
                          spriteType[tt] = 0;
                          animState[target] = 4;
                          spriteEnergy[target]--;
                          if (spriteEnergy[target] <= 0) {
                            killSprite(target);
                          } else {
                            playEffect(20);
                          }
                        }
                      } else if (24 <= spriteType[target] &&
                                 spriteType[target] < 32) {
                        // A target in state 2 is sent into state 9 with a 5-frame countdown, and
                        // the projectile keeps flying. A target in any state other than 8 or 9 is
                        // killed, and the projectile goes with it.
                        if (spriteState[target] == 2) {
                          spriteState[target] = 9;
                          spriteCountdown[target] = 5;
                          spriteActive[target] = true;
                        } else if ((spriteState[target] != 8) &&
                                   (spriteState[target] != 9)) {
                          killSprite(target);
                          releaseSprite(tt);
                          spriteType[tt] = 0;
                        }
                      }
                    }
                  }
                } else {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                }
                continue;

              case 16:
                updateSprite3(tt);
                continue;

              case 67:
                spriteX[tt] += spriteVelX2[tt];
                if ((spriteX[tt] < -6) || (spriteX[tt] > 240)) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                }
                state[49] = spriteX[tt] - spriteX[0];
                state[50] = spriteY[tt] - spriteY[0];
                state[51] = 16;
                state[52] = 6;
                state[53] = 7;
                damageBonus[tt] = 20;
                if (tryDash(tt, false)) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                }
                continue;

              case 28:
                if (spriteState[tt] == 0) {
                  int dx = spriteX[tt] - spriteX[0];
                  if ((-8 < dx) && (dx < 8)) {
                    // groupMembers holds three slots per group, starting at spriteFrame * 3.
                    // Members with a higher slot than tt get state 10. The loop reaches them later
                    // this frame and only turns them into 9, so all three start falling together
                    // on the next frame.
                    int base = spriteFrame[tt] * 3;
                    spriteActive[groupMembers[base]] = true;
                    spriteActive[groupMembers[base + 1]] = true;
                    spriteActive[groupMembers[base + 2]] = true;
                    for (int qq = 0; qq < 3; qq++) {
                      if (groupMembers[base + qq] <= tt) {
                        spriteState[groupMembers[base + qq]] = 9;
                      } else {
                        spriteState[groupMembers[base + qq]] = 10;
                      }
                    }
                  }
                } else if (spriteState[tt] == 10) {
                  spriteState[tt] = 9;
                } else if (spriteState[tt] == 9) {
                  spriteZ[tt] += spriteAccel[tt];
                  spriteX[tt] += spriteVelX2[tt];
                  if ((spriteZ[tt] > 0) && (spriteVelX2[tt] != 0)) {
                    releaseSprite(tt);
                    spriteType[tt] = 0;
                  } else {
                    // The fall speeds up by 256 every fourth frame, capped once it reaches 3072.
                    if (((state[7] & 3) == 0) &&
                        (spriteAccel[tt] < 3072)) {
                      spriteAccel[tt] += 256;
                    }
                    // This only deals damage while less than 48 pixels up (Z above -12288).
                    if (spriteZ[tt] > -12288) {
                      state[49] = spriteX[tt] - spriteX[0];
                      state[50] = spriteY[tt] - spriteY[0];
                      state[51] = 16;
                      state[52] = 16;
                      state[53] = 20;
                      damageBonus[tt] = 20;
                      if (tryDash(tt, true)) {
                        playEffect(18);
                      }
                    }
                    // The first landing bounces at a quarter of the speed; 3072 becomes -768. It
                    // also starts a leftward drift of 3, and the next landing with that drift
                    // releases the sprite.
                    if ((spriteZ[tt] > 0) && (spriteVelX2[tt] == 0)) {
                      spriteZ[tt] = 0;
                      spriteAccel[tt] = -(spriteAccel[tt] >> 2);
                      spriteVelX2[tt] = -3;
                    }
                  }
                }
                continue;

              case 256:
                if (spriteHealth[tt] < 0) {
                  releaseSprite(tt);
                  spriteType[tt] = 0;
                }
                continue;

              default:
                continue;
          }
          if (spriteState[tt] == 0) {
            if ((spriteX[tt] > -32) && (spriteX[tt] < 304)) {
              // Shared handling for cases that ended in break. In state 0, sprites between x = -32
              // and 304 are shown. Type 30 shows anywhere in that range, and other types only
              // below x = 272.
              if ((spriteState[tt] == 0)) {
                if (spriteType[tt] == 29) {
                  int base = spriteFrame[tt] * 3;
                  if (spriteState[groupMembers[base]] != 8) {
                    spriteActive[groupMembers[base]] = true;
                  }
                  if (spriteState[groupMembers[base + 1]] != 8) {
                    spriteActive[groupMembers[base + 1]] = true;
                  }
                  if (spriteState[groupMembers[base + 2]] != 8) {
                    spriteActive[groupMembers[base + 2]] = true;
                  }
                } else {
                  spriteActive[tt] =
                      (spriteType[tt] == 30) || (spriteX[tt] < 272);
                }
                // While state[65] bit 0 is set, pickups of type 32 and up (43 to 46 excluded)
                // within 16 pixels of the player on both axes are removed.
                if ((state[65] & 1) != 0) {
                  if ((spriteType[tt] >= 32) &&
                      ((spriteType[tt] < 43) || (spriteType[tt] > 46))) {
                    int dx = spriteX[tt] - spriteX[0];
                    int dy = spriteY[tt] - spriteY[0];
                    if (-16 < dx && dx < 16 && -16 < dy && dy < 16) {
                      removeSprite(tt);
                    }
                  }
                }
              }
            } else if (spriteType[tt] != 29) {
              spriteActive[tt] = false;
            }
          } else if ((spriteState[tt] != 8) && (spriteState[tt] != 10)) {
            if (spriteState[tt] == 1) {
              if (aiEnabled) {
                spriteActive[tt] = true;
                spriteState[tt] = 0;
              }
            } else if (spriteState[tt] == 9) {
              spriteCountdown[tt]--;
              if (spriteCountdown[tt] < 0) {
                spriteState[tt] = 0;
              }
            }
          } else {
            // States 8 and 10 fly ballistically. State 8 blinks every frame and is released on
            // landing, while state 10 simply lands back in state 0.
            spriteX[tt] += spriteVelX2[tt];
            spriteZ[tt] += spriteAccel[tt];
            spriteAccel[tt] += 256;
            if (spriteState[tt] == 8) {
              spriteActive[tt] = (!spriteActive[tt]);
              if (spriteZ[tt] > 0) {
                releaseSprite(tt);
                spriteType[tt] = 0;
              }
            } else if (spriteZ[tt] > 0) {
              spriteState[tt] = 0;
            }
          }
        }
      }
      if (state[40] == 1) {
        if (!aiEnabled) {
          state[40] = 2;
          state[42] = randomInt(4);
        } else {
          state[41] = 80 + randomInt(30);
          // The AI picks 1 only if it did not pick 1 last time, so a 1 is always followed by a 0.
          // randomInt(100) has to beat 90 minus ten times the stage; on stage 3 that threshold is
          // 60.
          if ((aiDecision[state[76]] == 0) &&
              (randomInt(100) > 90 - state[43] * 10)) {
            aiDecision[state[76]] = 1;
            state[40] = 0;
          } else {
            aiDecision[state[76]] = 0;
            state[40] = 2;
            state[42] = randomInt(4);
            aiTarget[state[76]] = -1;
          }
        }
      }
      // Any hit recorded this frame enters hit-stop for 1 frame, or 3 frames when the player's
      // anim is 6.
      if ((state[22] != 0) && (state[3] == 13)) {
        state[3] = 23;
        if (spriteAnimId[0] != 6) {
          state[23] = 1;
        } else {
          state[23] = 3;
        }
      }
      // state[102] decays by one per frame and stops at 248. From the 320 set above, this takes 72
      // frames.
      if (state[102] > 248) {
        state[102]--;
      }
      // With AI on, once no other sprite of type 1 to 8 remains in slots 1 to 32, the next frame
      // set for the stage is loaded. The index wraps to 0 past the end.
      if (aiEnabled && (spriteState[state[76]] != 5) &&
          (animFrameSets[state[43]].length != 0)) {
        int slot;
        for (slot = 1; slot < 33; slot++) {
          if ((spriteType[slot] != 0) && (spriteType[slot] < 9) && (slot != state[76])) {
            break;
          }
        }
        if (slot == 33) {
          state[106]++;
          if (state[106] >= animFrameSets[state[43]].length) {
            state[106] = 0;
          }
          for (int qq = 0; qq < (frameTable[animFrameSets[state[43]][state[106]]].length + 8 - 1) / 8; qq++) {
            loadAnimation(240, frameTable[animFrameSets[state[43]][state[106]]], qq);
          }
          releaseDynamicImages();
        }
      }
      // Bit 0 of state[96] arms the stage exit. It fires once slots 1 to 32 are all empty, clears
      // itself and starts the exit walk (28).
      if ((state[96] & 1) != 0) {
        int slot;
        for (slot = 1; slot < 33; slot++) {
          if ((spriteType[slot] != 0)) {
            break;
          }
        }
        if (slot == 33) {
          state[96] &= 0xFFFFFFFE;
          updateCursor(1);
          facingLeft[0] = true;
          spriteVelX[0] = 0;
          spriteZ[0] = 0;
          state[3] = 28;
        }
      }
      // battleActive is cleared before the camera update each frame. Effect 27 plays only on the
      // frame it turns on, and inMenu records that it has already played.
      battleActive = false;
      if (state[77] != 2) {
        updateCamera();
      } else {
        scrollCamera();
      }
      if (battleActive) {
        if (!inMenu) {
          inMenu = true;
          playEffect(27);
        }
      } else {
        inMenu = false;
      }
      if (!battleActive2) {
        buildVisibleSprites(currentTiles);
      } else {
        buildVisibleSprites(bridgeSegments);
      }
      if ((state[3] == 39) || (state[3] == 28) || (state[3] == 40) ||
          (state[3] == 44)) {
        setMessages(" ", " ");
      }
      bossMode = true;
      updateTutorial();
      break;

    case 17:
    case 45:
      state[87]--;
      // This leaves once the timer goes negative or the confirm mask or key is held.
      if (!isKeyHeld(keyMasks[0] | 1 << keyCodes[0]) && (state[87] >= 0)) {
        break;
      }
      showMainMenu();

      break;

    case 40:
    case 28:
    case 44:
      // The exit walk moves 3 pixels per frame, leftward only in scene 44. Once the player is
      // outside x = -32 to 278, the next section is built.
      spriteX[0] += (state[3] != 44) ? 3 : -3;
      if (state[63] != 0) {
        copyPlayerState(93);
      }
      if ((spriteX[0] <= 278) && (spriteX[0] >= -32)) {
        break;
      }
      // Only slots 1 to 88 are cleared. Slots 89 to 93 are kept, including 93, which
      // copyPlayerState fills.
      for (int tt = 1; tt < 89; tt++) {
        spriteType[tt] = 0;
        spriteIds[tt] = -1;
      }
      spriteX[0] = 40;
      spriteY[0] = 200;
      spriteZ[0] = 0;
      spriteVelX[0] = 0;
      facingLeft[0] = true;
      state[25] = 0;
      state[20] = 0;
      state[14] = 0;
      state[74] = 0;
      // state[77] counts sections. Section 2 scrolls the camera instead of following, and section
      // 8 shows a different message.
      state[77]++;
      clearStatus();
      computeStageWidth();
      spawnStageObjects();
      buildPlatformTable();
      buildCollisionBoxes();
      updateTileFlags();
      comboCount2 = 0;
      battleActive2 = true;
      runScriptStep(80);
      if (state[3] == 40) {
        resetState(23, 38);
        setMessages("暂停", labels[1]);
      } else {
        state[3] = 13;
        if (state[77] == 8) {
          setMessages(getText(92, 1), " ");
        } else {
          setMessages("暂停", "商城");
        }
      }
      updateCursor(0);
      break;

    case 38:
      updateDialog();
      if ((state[65] & 1) != 0) {
        updateSprite3(state[91]);
      }
      if (state[63] != 0) {
        copyPlayerState(93);
      }
      // While the dialog is up, the falling pickups in slots 33 to 64 (types 43 to 50, state 10)
      // are still allowed to land.
      for (int tt = 33; tt < 65; tt++) {
        if ((spriteType[tt] >= 43) && (spriteType[tt] <= 50) &&
            (spriteState[tt] == 10)) {
          spriteX[tt] += spriteVelX2[tt];
          spriteZ[tt] += spriteAccel[tt];
          spriteAccel[tt] += 256;
          if (spriteZ[tt] > 0) {
            spriteState[tt] = 0;
          }
        }
      }
      if (!battleActive2) {
        buildVisibleSprites(currentTiles);
      } else {
        buildVisibleSprites(bridgeSegments);
      }
      break;

    case 42:
      // state[89] counts key-free frames and is not reset when a key is pressed. It must reach 4
      // before the selection screen opens.
      if (((keyStates[1] | keyStates[0]) == 0) &&
          ((++state[89]) > 3)) {
        state[3] = 32;
        state[88] = 0;
        setMessages(" ", " ");
        state[61] = playerStats[6];
        bossMode = false;
        comboCounter = 0;
      }
      break;

    case 14:
      resetGame(true);
      updateCursor(1);
      state[3] = 15;
      playEffect(7);
      break;

    case 39:
      spriteY[0] += 3;
      if (spriteY[0] > 210) {
        state[3] = 28;
      }
      if (state[63] != 0) {
        copyPlayerState(93);
      }
      break;

    case 19:
      if ((--state[23]) == 0) {
        state[3] = 95;
      }
      break;

    case 18:
      if ((--state[23]) == 0) {
        state[3] = 19;
        state[23] = 60;
      }
      break;

    case 23:
      if ((state[25] <= 3) && (state[25] >= 2)) {
        triggerNextWave();
      }
      bossMode = false;
      state[23]--;
      if (state[23] != 0) {
        // This list was filled on the frame that entered hit-stop. Scene 23 never resets
        // state[22], so the same targets shake every frame until the timer ends.
        for (int tt = 0; tt < state[22]; tt++) {
          int hit = hitSprites[tt];
          offsetX[hit] = -offsetX[hit];
          if (hit == 0) {
            // The player is pushed back 8 pixels per hit-stop frame, but only when it is not in
            // state 32 or 5 and x is strictly between 8 and 232.
            if ((state[25] != 32) && (state[25] != 5)) {
              if ((8 < spriteX[0]) && (spriteX[0] < 240 - 8)) {
                moveIfClear(0, facesRight[0] ? 8 : -8, 0, collisionMap2);
              }
            }
          }
        }
      } else {
        state[3] = 13;
        for (int tt = 0; tt < state[22]; tt++) {
          int hit = hitSprites[tt];
          offsetX[hit] = 0;
        }
      }
      break;

    case 24:
      // Above 90, the timer always counts down. Below 90, it holds while state[70] is still being
      // spent.
      if ((state[23] >= 90) || (state[70] == 0)) {
        state[23]--;
      }
      if ((state[23] >= 0) && ((state[23] >= 90) || !isKeyHeld(keyMasks[0] | 1 << keyCodes[0]))) {
        if (state[23] < 90) {
          if (state[70] != 0) {
            spendGold();
          }
        }
      } else

      {
        // Confirming or timing out while state[70] is left adds the rest at once and restarts the
        // timer at 120. The scene only moves on when this branch is reached with nothing left.
        if (state[70] != 0) {
          addScore(state[70], false);
          state[70] = 0;
          state[23] = 120;
          break;
        }
        for (int tt = 1; tt < 94; tt++) {
          spriteType[tt] = 0;
        }
        for (int tt = 1; tt < 94; tt++) {
          releaseSprite(tt);
        }
        if (state[43] == 1) {
          updateStat(playerStats[6]);

          initHud();
        } else if (state[43] != 5) {
          restartLevel();
        } else {
          resetState(25, 38);
        }
        if ((state[65] & 1) != 0) {
          state[65] &= 0xFFFFFFFE;
          spriteActive2[0] = true;
          spriteFlags[state[91]] &= 0xFFFFFFDF;
        }
      }
      break;

    case 43:
      // The sub-phase is in state[114]: 5 sets up, 0 counts in, 1 plays, 4 pauses for 13 frames,
      // and 2 or 3 tallies the bonus. The image index is playerStats[6] + 19, so a value of 2
      // gives 21.
      if (state[114] == 5) {
        itemTable[0][102] = (short) addImage(itemTable[0][102], 290 + playerStats[6] - 271, 0);
        itemTable[0][94] = (short) addImage(itemTable[0][94], 290 + playerStats[6] - 271, 0);
        itemTable[0][95] = (short) addImage(itemTable[0][95], 290 + playerStats[6] - 271, 0);
        itemTable[0][97] = (short) addImage(itemTable[0][97], 290 + playerStats[6] - 271, 0);
        
        state[114] = 0;
      } else if (state[114] == 0) {
        if (state[115] == 30) {
          playSound(8);
        }
        state[115]--;
        if (state[115] < 0) {
          state[114] = 1;
          // Play lasts 20 * divisor frames, which is 200 while divisor is 10.
          state[115] = 20 * divisor;
          initSprite(state[111], 26);
          initSprite(state[112], 445);
          initSprite(state[113], 442);
          state[116]--;
        }
      } else if (state[114] == 1) {
        int btnClicked = 0;
        state[115]--;
        if (state[115] < 0) {
          state[118] = 13;
          state[114] = 4;
        }
        if ((state[116] == 0) && (!spriteActive[state[113]])) {
          state[116]--;

          state[118] = 13;
          state[114] = 4;
        } else if (spriteHealth[state[111]] < 0) {
          state[116]--;
          if (state[116] > 4) {
            initSprite(state[111], 26);
            initSprite(state[112], 445);
            initSprite(state[113], 442);
          } else {
            initSprite(state[111], 27);
            initSprite(state[112], 446);
            initSprite(state[113], 443);
          }
        } else if ((state[117] & 1) == 0 &&
                        ((isKeyHeld(keyMasks[6] | 1 << keyCodes[4]))) &&
                        !((isKeyTapped(keyMasks[5] | 1 << keyCodes[3])))) {
          btnClicked = 1;
        } else if ((state[117] & 1) != 0 &&
                        ((isKeyHeld(keyMasks[5] | 1 << keyCodes[3]))) &&
                        !((isKeyTapped(keyMasks[6] | 1 << keyCodes[4])))) {
          btnClicked = 1;
        }
        if (btnClicked == 1) {
          // Effect 30 sounds on the 1st, 5th, 9th and so on of the accepted presses.
          if ((state[117] & 3) == 0) {
            playEffect(30);
          }
          state[117]++;
          spriteHealth[state[111]] = 0;
          spriteHealth[state[112]] = 0;
          spriteHealth[state[113]] = 0;
        }
      } else if (state[114] == 4) {
        state[118]--;
        if (state[118] < 0) {
          state[70] = 0;
          // If time remains, the bonus is 27000 plus 1000 per whole divisor frames left; with 150
          // frames left that is 27000 + 15000. Otherwise, with state[116] above 4, the bonus is
          // 2000 times (9 - state[116]). At 4 or below, it is 10000 plus 3000 per step below 4.
          if (state[115] >= 0) {
            state[69] = 27000;
            state[71] = state[115] / divisor;
            state[71] *= 1000;
            state[114] = 3;
          } else {
            if (state[116] > 4) {
              state[119] = 9 - state[116];
              state[69] = state[119] * 2000;
              state[120] = 0;
              state[71] = 0;
            } else {
              state[119] = 5;
              state[69] = 10000;
              state[120] = 4 - state[116];
              state[71] = state[120] * 3000;
            }
            state[114] = 2;
          }
          state[118] = 39;
          state[70] = state[69] + state[71];
        }
      } else if (state[114] == 2 || state[114] == 3) {
        state[118]--;
        // The score is added once, when the timer hits 0 or on confirm. Setting the timer to -1
        // blocks both tests, and the timer then runs 36 more frames before the slots are cleared.
        if ((state[118] == 0) ||
            ((isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) && (state[118] > 0))) {
          addScore(state[70], false);
          state[118] = -1;
        }
        if (state[118] < -36) {
          spriteIds[state[112]] = -1;
          spriteIds[state[113]] = -1;
          spriteIds[state[111]] = -1;
          spriteType[state[113]] = 0;
          spriteType[state[112]] = 0;
          spriteType[state[111]] = 0;
          resetGame(true);
          restartLevel();
        }
      }
      buildVisibleSprites(currentTiles);
      break;

    case 41:
      state[23]--;
      // Confirm first pays out any remaining state[70] and restarts the 120-frame timer. A second
      // confirm with nothing left picks the ending.
      if (isKeyHeld(keyMasks[0] | 1 << keyCodes[0])) {
        if (state[70] != 0) {
          addScore(state[70], false);
          state[70] = 0;
          state[23] = 120;
          break;
        }
        updateStat(playerStats[6]);

        if (state[128] != 0) {
          resetState(26, 38);
        } else if (altEnding) {
          playSound(5);
          resetState(27, 38);
        } else {
          resetState(28, 38);
        }
        setMessages("暂停", labels[1]);
      } else if ((state[23] < 115) && (state[70] != 0)) {
        spendGold();
      }
      break;

    case 32:
      if (comboCounter == 0) {
        if ((isKeyHeld((1 << keyCodes[1] | keyMasks[3]))
                         ) ||
            isKeyHeld((1 << keyCodes[2] | keyMasks[4]))) {
          // Either vertical key toggles state[88] between the two rows. The horizontal keys cycle
          // state[61] through 0 to 4 with wraparound.
          state[88] ^= 1;
        } else if (((isKeyHeld(keyMasks[0] | 1 << keyCodes[0])))) {
          if (state[88] != 0) {
            startLevel(17);
          } else {
            // A changed choice takes two frames: one to save and reload (comboCounter 1), then one
            // to start play (2). An unchanged choice goes straight to 2.
            if (playerStats[6] != state[61]) {
              comboCounter = 1;
            } else {
              comboCounter = 2;
            }
          }
        } else if ((isKeyHeld((1 << keyCodes[3] | keyMasks[5])))) {
          if ((--state[61]) < 0) {
            state[61] = 4;
          }
        } else if ((isKeyHeld((1 << keyCodes[4] | keyMasks[6])))) {
          if ((++state[61]) > 4) {
            state[61] = 0;
          }
        }
      } else if (comboCounter == 1) {
        spriteActive[0] = false;
        playerStats[6] = state[61];
        saveSlots(6);
        updateSprite2Helper();
        updateSprite2Helper2(2, 1 + playerStats[6]);
        busy = true;
        comboCounter++;
      } else {
        active2 = true;
        bossMode = true;
        spriteActive[0] = true;
        state[67] = 0;
        state[94] = 2;
        state[68] = 0;
        dirtyFlag = true;
        initPlayer();
        resetPlayerStatus();
        state[3] = 13;
        pendingTimer = 10;
        setMessages("暂停", "商城");
      }
      break;

    default:
      break;
    }
    borderOffset();
  }
}
