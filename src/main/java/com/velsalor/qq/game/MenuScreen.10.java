/*
 * Drives the enemies of a side-scrolling brawler and keeps the player's health and score. Every
 * actor lives in one slot of the static parallel arrays, with slot 0 read as the player's
 * position. updateEnemyAi runs one tick for one enemy slot. It switches on that slot's spriteAi
 * state to set velocities, animations, counters and spawned projectiles, then bumps the shared
 * counter gameVars[39], which picks the next approach offset. showEnemyStatus copies one enemy's
 * figures into gameVars 30–34 and 84. healPlayer and addScore change the player's hit points and
 * the score held in gameVars[67].
 */
package com.velsalor.qq.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import unnamed.Listener;

/**
 * All game state is static, so every instance and every method here reads and writes the same
 * arrays.
 */
final class MenuScreen extends Canvas implements Listener, Runnable {

  // ─────────────────────────────────────────────────────────────────────────
  //  SCREEN DIMENSIONS
  // ─────────────────────────────────────────────────────────────────────────
  int screenWidth = 176;
  int screenHeight = 208;
  boolean running = false;

  // ─────────────────────────────────────────────────────────────────────────
  //  STATIC STATE
  // ─────────────────────────────────────────────────────────────────────────
  static tenchi2 game;
  static Graphics graphics = null;
  static Font smallFont;
  static Font largeFont;
  static int frameCount = 0;
  static int selectedIndex;
  static int frameCount2;
  static int cameraY;

  static String[] messages    = {"", ""};
  static Random   random      = new Random();
  static long     lastTickTime;
  static int[]    keyHeld2    = new int[8];
  static int[]    actionKeys  = new int[7];
  static int[]    keyCodes    = new int[21];
  /**
   * Shared scratch values used here: 39 counts AI calls, 67 holds the score, 30–34 and 84 hold the
   * status snapshot, and 40/42, 25, 14/16, 76 and 86 steer the AI branches.
   */
  static int[]    gameVars    = new int[144];
  static int      frameFlags;
  static boolean  soundEnabled;
  static boolean  optionFlag;
  static boolean  loaded;

  // ─ Entity (sprite) arrays, indexed by slot (0 = player) ─────────────────
  static int[] spriteX2       = new int[94];
  static int[] actorTimer2    = new int[94];
  static int[] actorAnim      = new int[94];  // current animation id
  static int[] actorTimer     = new int[94];  // animation counter
  static int[] actorPhase     = new int[94];
  static boolean[] spriteFacingLeft = new boolean[94]; // facing direction
  static int[] actorStun      = new int[94];
  static int[] actorGroup     = new int[94];
  static int[] spriteType     = new int[94];  // entity type (0 = empty slot)
  static int[] spriteX        = new int[94];  // world X position
  static int[] spriteY        = new int[94];  // world Y position
  static int[] spriteRise     = new int[94];  // vertical rise (fixed-pt)
  static int[] spawnParam     = new int[94];
  static int[] spriteVelX     = new int[94];  // horizontal velocity
  static int[] spriteVelY     = new int[94];  // vertical velocity
  static int[] spriteGravity  = new int[94];  // gravity / accumulator
  static int[] spriteOffsetX  = new int[94];
  static int[] actorWait      = new int[94];
  static int[] actorSpriteId  = new int[94];
  static int[] baseY          = new int[94];
  static int[] spriteCounter  = new int[94];  // general countdown
  static int[] spriteCooldown = new int[94];
  static int[] charAdvance    = new int[94];
  static int[] spriteWaitTimer = new int[94]; // wait timer between moves
  static int[] charAdvance2   = new int[94];
  static int[] spriteHp       = new int[94];  // hit points
  static int[] charIndex      = new int[94];
  static int[] actorHitTimer  = new int[94];
  /**
   * Bits tested or changed here are 1 (marks an actor that enemies step away from), 0x20 and 0x40
   * (cleared together as 0x60), 0x1000 (score bonus) and 0x2000.
   */
  static int[] spriteFlags    = new int[94];  // bit-mask
  static int[] spriteAi       = new int[94];  // AI state id
  static int[] charStyles     = new int[94];
  static int[] actorPhase2    = new int[94];
  static int[] actorDrop      = new int[94];
  static int[] charSrcW       = new int[94];
  static int[] actorImage     = new int[94];

  // ─── Player stats ───────────────────────────────────────────────────────
  static int[] playerStats = new int[17];
  /**
   * When set, at most one non-type-2 enemy may turn to face left, and a kill releases the enemy in
   * slot gameVars[76] from state 6.
   */
  static boolean autoPlayFlag;
  static short[] collisionMap;
  /**
   * Each row lists the AI states one enemy type may attack with; the row index is spriteType - 2.
   */
  static short[][] attackMoves;
  static short[] killScores;
  /**
   * Indexed by spriteType - 2; a roll above this value sends a roaming enemy into dash state 35.
   */
  static short[] dashThreshold;
  /**
   * Read as (x, y) pairs starting at gameVars[39] % 6 * 2, so at least 12 entries are needed.
   */
  static short[] approachOffsets;
  /**
   * Full health is 100 * hpScale.
   */
  private int hpScale = 1;

  // ─────────────────────────────────────────────────────────────────────────
  //  ENEMY AI
  // ─────────────────────────────────────────────────────────────────────────
  public void updateEnemyAi(int idx) {
    // Each type owns 24 animation ids starting at 93; type 3 gives animBase 24, so its idle is 117
    // and its walks are 118 and 119.
    int animBase = (spriteType[idx] - 2) * 24;
    int dx = spriteX[idx] - spriteX[0];
    int dy = spriteY[idx] - spriteY[0];
    if (spriteType[idx] != 2 && spriteFacingLeft[idx]) {
      gameVars[86]++;
    }
    switch (spriteAi[idx]) {
      case 0:
        if (spriteX[idx] >= -32 && (spriteX[idx] < 240 || spriteAi[idx] == 33)) {
          // The flag is cleared when the enemy is right of the player; otherwise it is set only
          // for type 2 or while the count is under the limit.
          if (spriteX[idx] > spriteX[0]) {
            spriteFacingLeft[idx] = false;
          } else if (spriteType[idx] == 2 || gameVars[86] < (autoPlayFlag ? 1 : 2)) {
            spriteFacingLeft[idx] = true;
            if (spriteType[idx] != 2) {
              gameVars[86]++;
            }
          }
          // charAdvance 0 means roaming; nonzero means holding a fixed distance from the player
          // (the else branch).
          if (charAdvance[idx] == 0) {
            if (spriteWaitTimer[idx] <= 0) {
              if (spriteX[idx] < 240) {
                // charAdvance2 alternates between a move step, which picks new velocities, and a
                // pause step, which zeroes them.
                if (charAdvance2[idx] <= 0) {
                  charAdvance2[idx] = 1;
                  spriteWaitTimer[idx] = randomInt(8) + 8;
                  // For example, gameVars[39] = 13 gives 13 % 6 = 1, so offsetIndex is 2, and the
                  // target is approachOffsets[2] in x and approachOffsets[3] in y.
                  int offsetIndex = gameVars[39] % 6 * 2;
                  int targetDx = approachOffsets[offsetIndex];
                  if (spriteType[idx] != 2 && !spriteFacingLeft[idx] && dx < 0 && targetDx < 0) {
                    targetDx = -targetDx;
                  }
                  // Moves toward the target offset: targetDx 40 with dx -10 gives 50 > 0, so the
                  // enemy moves right. spriteOffsetX keeps the speed's magnitude for the walk
                  // animation choice.
                  if (targetDx - dx > 0) {
                    spriteVelX[idx] = spriteOffsetX[idx] = randomInt(3);
                  } else if (targetDx - dx < 0) {
                    spriteVelX[idx] = -(spriteOffsetX[idx] = randomInt(3));
                  } else {
                    spriteVelX[idx] = randomInt(5) - 2;
                    if (spriteVelX[idx] < 0) {
                      spriteOffsetX[idx] = -spriteVelX[idx];
                    } else {
                      spriteOffsetX[idx] = spriteVelX[idx];
                    }
                  }
                  // Turns back at x 224 on the right and x 16 on the left so roaming stays inside
                  // that band.
                  if (spriteVelX[idx] > 0 && spriteX[idx] > 224 || spriteVelX[idx] < 0 && spriteX[idx] < 16) {
                    spriteVelX[idx] = -spriteVelX[idx];
                  }
                  // A type 2 that is right of the player with a negative target offset retreats 2
                  // faster and pauses twice as long. Other types behind the player get a fixed
                  // rightward push instead.
                  if (spriteType[idx] == 2 && dx > 0 && approachOffsets[offsetIndex] < 0 && spriteVelX[idx] < 0) {
                    spriteVelX[idx] = spriteVelX[idx] - 2;
                    spriteWaitTimer[idx] <<= 1;
                  } else if (spriteType[idx] != 2 && dx < 0 && !spriteFacingLeft[idx]) {
                    spriteVelX[idx] = 2 + randomInt(2);
                    spriteWaitTimer[idx] <<= 1;
                  }
                  // Same scheme as x, with actorWait holding the vertical speed's magnitude.
                  if (approachOffsets[offsetIndex + 1] - dy > 0) {
                    spriteVelY[idx] = actorWait[idx] = randomInt(3);
                  } else if (approachOffsets[offsetIndex + 1] - dy < 0) {
                    spriteVelY[idx] = -(actorWait[idx] = randomInt(3));
                  } else {
                    spriteVelY[idx] = randomInt(5) - 1;
                    if (spriteVelY[idx] < 0) {
                      actorWait[idx] = -spriteVelY[idx];
                    } else {
                      actorWait[idx] = spriteVelY[idx];
                    }
                  }
                } else {
                  // The pause is shorter when within 64 vertically and shrinks by gameVars[43].
                  // For example, gameVars[43] = 2 and dy = 20 give randomInt(16) + 6.
                  if (dy > -64 && dy < 64) {
                    spriteWaitTimer[idx] = randomInt(16) + 8 - gameVars[43];
                  } else {
                    spriteWaitTimer[idx] = randomInt(32) + 16 - gameVars[43] * 2;
                  }
                  charAdvance2[idx] = 0;
                  spriteVelX[idx] = 0;
                  spriteVelY[idx] = 0;
                }
              } else {
                // Beyond x 240 the enemy simply walks left at speed 4 until it is back in range.
                spriteVelX[idx] = -4;
                spriteVelY[idx] = 0;
              }
              // The attack chance is 80% for most types and 10% for type 2. It needs the player
              // left of an enemy whose flag is clear, or at or right of an enemy whose flag is
              // set; the move is then drawn at random from the type's attackMoves row.
              if (randomInt(100) < (spriteType[idx] != 2 ? 80 : 10) && (spriteX[0] < spriteX[idx] && !spriteFacingLeft[idx] || spriteX[0] >= spriteX[idx] && spriteFacingLeft[idx])) {
                spriteAi[idx] = attackMoves[spriteType[idx] - 2][randomInt(attackMoves[spriteType[idx] - 2].length)];
              } else if (randomInt(100) > dashThreshold[spriteType[idx] - 2]) {
                spriteAi[idx] = 35;
                spriteCounter[idx] = 120;
                spriteOffsetX[idx] = spriteX[0] > spriteX[idx] ? 4 : -4;
              } else if (gameVars[40] == 2) {
                if (gameVars[42] == 0) {
                  gameVars[40] = 0;
                  charAdvance[idx] = 1;
                } else {
                  gameVars[42]--;
                }
              }
            }
            if (spriteWaitTimer[idx] > 0) {
              spriteWaitTimer[idx]--;
            }
          } else {
            // Holding keeps 84 px horizontally from the player and lines up within 4 px
            // vertically. dx 50 gives velX 2, moving away, and dx 100 gives -1, closing in.
            if (actorAnim[idx] == 93 + animBase) {
              setAnimation(idx, 94 + animBase);
            }
            if (dx >= 0) {
              if (84 > dx) {
                spriteVelX[idx] = 2;
              } else if (84 < dx) {
                spriteVelX[idx] = -1;
              } else {
                spriteVelX[idx] = 0;
              }
            } else if (-84 < dx) {
              spriteVelX[idx] = -2;
            } else if (-84 > dx) {
              spriteVelX[idx] = 1;
            } else {
              spriteVelX[idx] = 0;
            }
            if (dy > 4) {
              spriteVelY[idx] = -2;
            } else if (dy < -4) {
              spriteVelY[idx] = 2;
            } else {
              spriteVelY[idx] = 0;
            }
          }
          // step away from any overlapping actor
          for (int other = 0; other < 33; other++) {
            if (other != idx && spriteType[other] != 0 && (other == 0 || (spriteFlags[other] & 1) != 0)) {
              int gapX = spriteX[other] - spriteX[idx];
              int gapY = spriteY[other] - spriteY[idx];
              if (-16 < gapX && gapX < 16 && -8 < gapY && gapY < 8) {
                if (gapX <= 0) {
                  spriteVelX[idx] = 2;
                } else if (gapX > 0) {
                  spriteVelX[idx] = -2;
                }
                if (gapY <= 0) {
                  spriteVelY[idx] = 2;
                  break;
                }
                if (gapY > 0) {
                  spriteVelY[idx] = -2;
                }
                break;
              }
            }
          }
          // Idle animation when still. When moving, the slow walk (94) is used if the speeds'
          // magnitudes sum below 3, else 95; a walk already playing is not restarted.
          if (spriteVelX[idx] == 0 && spriteVelY[idx] == 0) {
            if (actorAnim[idx] != 93 + animBase) {
              setAnimation(idx, 93 + animBase);
            }
          } else if (actorAnim[idx] != 94 + animBase && actorAnim[idx] != 95 + animBase) {
            if (spriteOffsetX[idx] + actorWait[idx] < 3) {
              setAnimation(idx, 94 + animBase);
            } else {
              setAnimation(idx, 95 + animBase);
            }
          }
          updateWalkFacing(idx, animBase);
          // When moveActor returns false, y velocity reverses and x is shifted right by 2. Because
          // of the arithmetic shift, -3 becomes -1 and 3 becomes 0.
          if (!moveActor(idx, spriteVelX[idx], spriteVelY[idx], collisionMap)) {
            spriteVelY[idx] = -spriteVelY[idx];
            spriteVelX[idx] >>= 2;
          }
          // relX is mirrored by the facing flag, so the range tests compare against the side the
          // enemy faces.
          int relX = spriteX[idx] - spriteX[0];
          int relY = spriteY[idx] - spriteY[0];
          if (spriteFacingLeft[idx]) {
            relX = -relX;
          }
          // The second attack roll only fires within 60 px horizontally and 6 px vertically.
          if (randomInt(100) < (spriteType[idx] != 2 ? 80 : 10) && (spriteX[0] < spriteX[idx] && !spriteFacingLeft[idx] || spriteX[0] >= spriteX[idx] && spriteFacingLeft[idx])
              && -60 < relX && relX < 60 && -6 < relY && relY < 6) {
            spriteAi[idx] = attackMoves[spriteType[idx] - 2][randomInt(attackMoves[spriteType[idx] - 2].length)];
          }
          if (spriteType[idx] == 6 && spriteAi[idx] == 15 && relX < 70) {
            spriteAi[idx] = 4;
            break;
          }
          if (spriteType[idx] == 5 && spriteAi[idx] == 75 && relX < 40 || spriteAi[idx] == 25 && relX < 70 || spriteAi[idx] == 50 && relX < 100) {
            spriteAi[idx] = 4;
            break;
          }
          if (spriteType[idx] == 7 && spriteAi[idx] == 20 && (relX > 48 || relY > 12 || relY < -12)) {
            spriteAi[idx] = 4;
          }
          break;
        }
        // Out of the active range: if moveActor(idx, 0, 0) fails, x is moved further out (x -40
        // becomes -168, x 250 becomes 314), y is set to 192 and the state becomes 33; otherwise it
        // becomes 28.
        setAnimation(idx, 94 + animBase);
        if (!moveActor(idx, 0, 0, collisionMap)) {
          spriteX[idx] -= spriteX[idx] < -32 ? 128 : -64;
          spriteY[idx] = 192;
          spriteAi[idx] = 33;
          break;
        }
        spriteAi[idx] = 28;
        break;
      case 1:
        // When above ground (negative rise) with the counter at 1–14, the rise is cut by rise /
        // (15 - counter). For example, -1500 at counter 12 loses a third and becomes -1000. The
        // divisor is never zero.
        if (spriteRise[idx] < 0) {
          if (spriteCounter[idx] > 0 && spriteCounter[idx] < 15) {
            spriteRise[idx] -= spriteRise[idx] / (15 - spriteCounter[idx]);
          }
        } else {
          spriteRise[idx] = 0;
        }
        updateKnockback(idx);
        applyFall(idx);
        break;
      // Picks attack animation 96 or 97, remembers it in actorHitTimer, and goes straight into
      // state 2.
      case 4:
      case 86:
        setAnimation(idx, 96 + randomInt(2) + animBase);
        spriteAi[idx] = 2;
        actorHitTimer[idx] = actorAnim[idx];
      case 2:
        // The attack continues while that same animation plays. dy, 8 and actorImage are handed to
        // launchAttack through gameVars 50, 52 and 53. Otherwise the enemy recovers in state 3.
        if (actorAnim[idx] == actorHitTimer[idx] && actorTimer[idx] >= 0) {
          gameVars[50] = dy;
          gameVars[52] = 8;
          gameVars[53] = actorImage[idx];
          launchAttack(idx);
        } else {
          spriteAi[idx] = 3;
          spriteCounter[idx] = 3;
        }
        break;
      case 3:
        if (--spriteCounter[idx] == 0) {
          spriteAi[idx] = 0;
        }
        break;
      case 5:
        applyFall(idx);
        if (spriteRise[idx] < 0) {
          if (spriteCounter[idx] > 0 && spriteCounter[idx] < 15) {
            spriteRise[idx] -= spriteRise[idx] / (15 - spriteCounter[idx]);
          }
        } else {
          spriteRise[idx] = 0;
        }
        // updateDying setting spriteType to 0 marks the slot as freed; only then is the kill
        // scored, using killScores by charStyles.
        updateDying(idx);
        if (spriteType[idx] == 0) {
          addScore(killScores[charStyles[idx]], true);
          if (autoPlayFlag && spriteAi[gameVars[76]] == 6) {
            spriteAi[gameVars[76]] = 0;
            charAdvance[gameVars[76]] = 0;
          }
        }
        break;
      case 6:
        // The enemy stays parked while x >= 272, -gameVars[14] < gameVars[16], and either autoplay
        // is off or the gameVars[76] enemy is also parked.
        if (spriteX[idx] >= 272 && -gameVars[14] < gameVars[16] && (!autoPlayFlag || spriteAi[gameVars[76]] == 6)) {
          break;
        }
        spriteAi[idx] = 0;
        charAdvance[idx] = 0;
        break;
      case 10:
        // Held while gameVars[25] is 10. On release, spriteX is restored from baseY if the zero
        // move fails. A living enemy is released by throw (gameVars[25] 20) or by grab; an enemy
        // with no hp lands instead.
        if (gameVars[25] != 10) {
          spriteFlags[idx] &= ~0x60;
          if (!moveActor(idx, 0, 0, collisionMap)) {
            spriteX[idx] = baseY[idx];
          }
          if (spriteHp[idx] > 0) {
            if (gameVars[25] == 20) {
              releaseFromThrow(idx, 93 + animBase);
              break;
            }
            releaseFromGrab(idx, 93 + animBase);
            break;
          }
          landActor(idx);
        }
        break;
      case 11:
        // Waits until the player's animation counter reaches 0, then awards 100 before the defeat
        // sequence.
        if (actorTimer[0] == 0) {
          addScore(100, true);
          startDefeatSequence(idx, 0, 16);
        }
        break;
      case 12:
        applyFall(idx);
        updateStunned(idx);
        break;
      case 13:
      case 15:
      case 19:
      case 20:
      case 21:
      case 27:
        prepareSpecialMove(idx, animBase);
      case 14:
      case 16:
      case 22:
        updateSpecialMove(idx, animBase, dx, dy);
        break;
      case 17:
        // Type 2 grab: while gameVars[25] is 12 and its animation runs, frame 521 at tick 0 plays
        // the impact effects. Once the animation has ended (actorTimer < 0), the player is also
        // freed to state 2.
        if (spriteType[idx] == 2) {
          if (gameVars[25] == 12 && actorTimer[idx] >= 0) {
            if (spriteX2[idx] == 521 && actorTimer[idx] == 0) {
              playSound(16);
              shakeScreen(7);
              if (spriteHp[0] <= 0) {
                pushPlayer(spriteX[0] > spriteX[idx] ? 4 : -4);
              }
              spawnHitSpark(spriteX[0] + (randomInt(8) - 4), spriteY[0] - 40 + (randomInt(8) - 4));
            }
            break;
          }
          spriteAi[idx] = 0;
          spriteCooldown[idx] = 3;
          setAnimation(idx, 93 + animBase);
          spriteFlags[idx] &= ~0x60;
          spriteRise[idx] = 0;
          if (actorTimer[idx] < 0) {
            gameVars[25] = 0;
            setPlayerState(2);
          }
          break;
        }
        // Type 6 variant: phase 2 launches the player with rise -18432, and phase 4 deals 20
        // damage.
        if (spriteType[idx] == 6) {
          if (actorTimer[idx] >= 0 && gameVars[25] == 12) {
            if (actorPhase[idx] == 2 && actorTimer[idx] == 0) {
              hitPlayer(idx, 0, spriteX[idx] - spriteX[0], 0);
              spriteRise[0] = -18432;
              setPlayerState(14);
              break;
            }
            if (actorPhase[idx] == 4 && actorTimer[idx] == 0) {
              hitPlayer(idx, 0, -86, 0);
              charSrcW[idx] = 20;
              damagePlayer(20, idx);
            }
            break;
          }
          spriteFlags[idx] &= ~0x60;
          spriteAi[idx] = 0;
          setAnimation(idx, 93 + animBase);
        }
        break;
      case 18:
        if (actorTimer[idx] < 0) {
          spriteAi[idx] = 0;
          setAnimation(idx, 93 + animBase);
        }
        break;
      case 23:
        // Ends when within 48×32 px of the player, off the left edge, or once -gameVars[14] >=
        // gameVars[16].
        if (-48 < dx && dx < 48 && -32 < dy && dy < 32 || spriteX[idx] < 0 || -gameVars[14] >= gameVars[16]) {
          spriteAi[idx] = 0;
        }
        break;
      case 24:
        setAnimation(idx, 103 + animBase);
        spriteAi[idx] = 2;
        actorHitTimer[idx] = actorAnim[idx];
        charSrcW[idx] = 3;
        break;
      case 25:
        startAnimation(idx, 101 + animBase);
      case 26:
        updateChargeMove(idx, animBase, dx, dy);
        break;
      case 28:
      case 33:
        updateOffscreen(idx);
        break;
      case 29:
        {
          applyFall(idx);
          moveActor(idx, spriteVelX[idx], 0, collisionMap);
          if (--spriteCounter[idx] == 0) {
            setAnimation(idx, 93 + animBase);
            spriteAi[idx] = 0;
            spriteVelX[idx] = 0;
            spriteVelY[idx] = 0;
            spriteFlags[idx] &= ~0x2000;
          }
          break;
        }
      case 30:
        {
          moveActor(idx, spriteVelX[idx], 0, collisionMap);
          // The rise grows by gravity, then gravity by 512 each tick. From rise 0 and gravity
          // -2048, the rise peaks at -5120 and turns positive on the tenth tick, which lands the
          // actor and drops its item.
          spriteRise[idx] += spriteGravity[idx];
          spriteGravity[idx] += 512;
          if (spriteRise[idx] > 0) {
            spriteVelX[idx] = 0;
            spriteVelY[idx] = 0;
            spriteRise[idx] = 0;
            actorStun[idx] = 0;
            spriteAi[idx] = 3;
            spriteCounter[idx] = 2;
            dropItem(idx, actorPhase2[idx]);
            spawnLandingDust(idx, true, 3);
            playSound(24);
          }
          break;
        }
      case 31:
        // Held while gameVars[25] is 35 or 38. Afterwards, state 34 with counter 6 exits on its
        // seventh tick, since it waits for a negative value.
        if (gameVars[25] != 35 && gameVars[25] != 38) {
          spriteAi[idx] = 34;
          spriteCounter[idx] = 6;
          spriteFlags[idx] &= ~0x60;
        }
        break;
      case 32:
        updateCarried(idx, animBase);
        break;
      case 34:
        spriteCounter[idx]--;
        if (spriteCounter[idx] < 0) {
          spriteAi[idx] = 0;
          setAnimation(idx, 93 + animBase);
        }
        break;
      case 35:
        {
          updateDash(idx, dx, dy);
          updateWalkFacing(idx, animBase);
          // Vertical step first. If it is blocked, a horizontal step of 1.5× spriteOffsetX is
          // tried (4 gives 6), and the dash ends only if that fails too.
          if (!moveActor(idx, 0, spriteVelY[idx], collisionMap)) {
            if (!moveActor(idx, spriteOffsetX[idx] * 3 / 2, 0, collisionMap)) {
              spriteAi[idx] = 0;
            }
            break;
          }
          moveActor(idx, spriteVelX[idx], 0, collisionMap);
          break;
        }
      case 36:
        startAnimation(idx, 100 + animBase);
        break;
      case 37:
        updateGuard(idx, animBase);
        break;
      case 38:
        // Slides by velX until past x -96, then parks at y 192 in state 33.
        spriteX[idx] += spriteVelX[idx];
        if (spriteX[idx] < -96) {
          spriteY[idx] = 192;
          spriteAi[idx] = 33;
        }
        break;
      case 50:
        prepareBossMove(idx, animBase);
      case 51:
        updateBossMove(idx, animBase, dx, dy);
        break;
      // Setup states 73, 75, 77 and 81 start an animation and advance to the next state number.
      // Projectiles spawn only on tick 0 of a given frame or phase.
      case 73:
        setAnimation(idx, 164);
        spriteAi[idx]++;
      case 74:
        if (actorTimer[idx] < 0) {
          spriteAi[idx] = 0;
          setAnimation(idx, 93 + animBase);
          break;
        }
        if (spriteX2[idx] == 540 && actorTimer[idx] == 0) {
          int spawned = spawnActor(65, 1, 32, 415, spriteX[idx] + (spriteFacingLeft[idx] ? 69 : -69), spriteY[idx], 0);
          spriteRise[spawned] = -12032;
          spriteVelX[spawned] = spriteFacingLeft[idx] ? 6 : -6;
          spriteGravity[spawned] = 0;
          spawnParam[spawned] = 64;
          actorDrop[spawned] = 20;
          spriteFacingLeft[spawned] = spriteFacingLeft[idx];
        }
        break;
      case 75:
        setAnimation(idx, 188);
        spriteAi[idx]++;
      case 76:
        if (actorTimer[idx] < 0) {
          spriteAi[idx] = 0;
          setAnimation(idx, 93 + animBase);
          break;
        }
        if (spriteX2[idx] == 549 && actorTimer[idx] == 0) {
          int spawned = spawnActor(66, 1, 32, 421, spriteX[idx] + (spriteFacingLeft[idx] ? 61 : -61), spriteY[idx], 0);
          spriteRise[spawned] = -12032;
          // Launch speed comes from distance: dx -200 >> 5 is -7, negated to 7. It is then floored
          // to 4 in the facing direction.
          spriteVelX[spawned] = -(dx >> 5);
          if (spriteFacingLeft[idx] && spriteVelX[spawned] < 4) {
            spriteVelX[spawned] = 4;
          } else if (!spriteFacingLeft[idx] && spriteVelX[spawned] > -4) {
            spriteVelX[spawned] = -4;
          }
          spriteGravity[spawned] = -1024;
          spawnParam[spawned] = 192;
          spriteFacingLeft[spawned] = spriteFacingLeft[idx];
        }
        break;
      case 77:
        setAnimation(idx, 187);
        spriteAi[idx]++;
      case 78:
        if (spriteX2[idx] == 554 && actorTimer[idx] == 0) {
          int spawned = spawnActor(64, 1, 32, 405, spriteX[idx] + (spriteFacingLeft[idx] ? 61 : -61), spriteY[idx], 0);
          spriteRise[spawned] = -12032;
          // The shift here is 6, so dx -200 gives -4, negated to 4.
          spriteVelX[spawned] = -(dx >> 6);
          if (spriteFacingLeft[idx] && spriteVelX[spawned] < 4) {
            spriteVelX[spawned] = 4;
          } else if (!spriteFacingLeft[idx] && spriteVelX[spawned] > -4) {
            spriteVelX[spawned] = -4;
          }
          spriteGravity[spawned] = -1024;
          break;
        }
        if (actorTimer[idx] < 0) {
          spriteAi[idx] = 0;
          setAnimation(idx, 93 + animBase);
        }
        break;
      case 79:
        // Hop: rise -3072 and speed 8 for 10 ticks, while actorStun cycles 0–3 through (actorStun
        // + 1) & 3. It then ends either idle or in attack state 86, with equal odds.
        spriteRise[idx] = -3072;
        spriteVelX[idx] = spriteFacingLeft[idx] ? 8 : -8;
        spriteAi[idx] = 80;
        spriteCounter[idx] = 10;
        setAnimation(idx, 230);
      case 80:
        {
          moveActor(idx, spriteVelX[idx], 0, collisionMap);
          actorStun[idx] = actorStun[idx] + 1 & 3;
          spriteCounter[idx]--;
          if (spriteCounter[idx] <= 0) {
            spriteRise[idx] = 0;
            spriteVelX[idx] = 0;
            actorStun[idx] = 0;
            if (randomInt(100) < 50) {
              spriteAi[idx] = 0;
              setAnimation(idx, 93 + animBase);
              break;
            }
            spriteAi[idx] = 86;
          }
          break;
        }
      case 81:
        setAnimation(idx, 260);
        spriteAi[idx]++;
      case 82:
        if (actorTimer[idx] < 0) {
          spriteAi[idx] = 0;
          setAnimation(idx, 93 + animBase);
          break;
        }
        // Fires on tick 0 of both phase 2 and phase 4, so two projectiles per animation.
        if (actorPhase[idx] == 2 && actorTimer[idx] == 0 || actorPhase[idx] == 4 && actorTimer[idx] == 0) {
          int spawned = spawnActor(67, 1, 32, 422, spriteX[idx] + (spriteFacingLeft[idx] ? 20 : -20), spriteY[idx], 0);
          spriteVelX[spawned] = spriteFacingLeft[idx] ? 6 : -6;
          spriteRise[spawned] = -8192;
          spriteFacingLeft[spawned] = spriteFacingLeft[idx];
          actorDrop[spawned] = 19;
        }
        break;
      case 83:
        setAnimation(idx, 259);
        spriteVelX[idx] = 0;
        spriteAi[idx] = 16;
        break;
      default:
        break;
    }
    // Runs for every state and every enemy, so successive calls step through the six approach
    // offsets.
    gameVars[39]++;
  }

  public void showEnemyStatus(int idx) {
    // The snapshot is replaced when gameVars[30] is nonzero, when gameVars[84] is below 28, or
    // when a type >= 9 enemy displaces a lower type. Writing 84 = 30 then shields the current
    // entry.
    if (gameVars[30] < 0 || gameVars[30] > 0 || gameVars[84] < 28 || spriteType[idx] >= 9 && spriteType[gameVars[34]] < 9) {
      gameVars[34] = idx;
      gameVars[30] = spriteHp[idx];
      gameVars[31] = charIndex[idx];
      gameVars[84] = 30;
      gameVars[32] = spriteType[idx] - 2;
      gameVars[33] = charStyles[idx];
    }
  }

  // ─────────────────────────────────────────────────────────────────────────
  //  PLAYER STATS / SCORE
  // ─────────────────────────────────────────────────────────────────────────
  public void healPlayer(int amount, int bonusScore) {
    // at full health the pickup is worth points instead
    if (spriteHp[0] == 100 * hpScale) {
      addScore(bonusScore, true);
    } else {
      // For example, amount 30 at hp 90 with hpScale 1 gives 120, which is clamped to 100.
      spriteHp[0] += 100 * amount / 100;
      if (spriteHp[0] > 100 * hpScale) {
        spriteHp[0] = 100 * hpScale;
      }
    }
  }

  /**
   * With modifiers, playerStats[5] 0 scales to 80% and 2 to 120%. A further fifth is added when
   * gameVars[65] bit 0 and flag 0x1000 on slot gameVars[91] are both set, so 150 becomes 120 and
   * then 144.
   */
  public void addScore(int points, boolean applyModifiers) {
    if (applyModifiers) {
      if (playerStats[5] == 0) {
        points = points * 4 / 5;
      } else if (playerStats[5] == 2) {
        points = points * 6 / 5;
      }
      if ((gameVars[65] & 1) != 0 && (spriteFlags[gameVars[91]] & 0x1000) != 0) {
        points += points / 5;
      }
    }
    // score is kept in whole tens and capped at seven digits
    int tens = points / 10;
    // Integer division drops the units: 144 adds 140 and -15 subtracts 10. Only the upper cap is
    // enforced, and refreshScore runs after every call.
    gameVars[67] += tens * 10;
    if (gameVars[67] > 9999999) {
      gameVars[67] = 9999999;
    }
    refreshScore();
  }
}
