/*
 * Runs one frame of the player character's behaviour through a state machine whose current state
 * is in gameVars[25]. All per-actor data sits in static parallel arrays indexed by actor slot, and
 * slot 0 is the player. updateGameState reads input through the action masks and the direction
 * flags, and moves between states such as walking, attacking, jumping, grabbing and carrying
 * another actor (whose slot is kept in gameVars[26]), slamming and charged shots. Each pass hands
 * its accumulated step to movePlayer, and a pass can set repeat so that a newly entered state acts
 * in the same frame. updateSprites runs once afterwards, and because the arrays are static every
 * instance and helper shares one world.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Listener;

/**
 * A Canvas that also implements Runnable and Listener. The screen size defaults to 176 by 208, and
 * all game state is kept in static fields shared by every instance.
 */
final class MenuScreen extends Canvas implements Listener, Runnable {

    /**
     * Default drawing area in pixels. It is kept per instance, unlike the static game state below.
     */
    int screenWidth = 176;
    int screenHeight = 208;

    boolean paused = false;

    static Graphics graphics = null;
    static Font largeFont;
    static Font smallFont;

    static int frameCount = 0;
    static int selectedIndex;
    static int frameCount2;
    /**
     * Bitmask words of key state, tested with & against the masks in actionKeys. Index 5 picks the
     * dash direction after a confirm press, and index 1 shortens a hold in state 12.
     */
    static int[] keyHeld2 = new int[8];
    /**
     * Single-bit masks for seven actions. 0 is the main action (pick-up or attack), 1 jumps or
     * slams, 2 leads to enterLevel, and 3 to 6 are tested together as "any direction", with 5
     * steering left and 6 steering right when a dash or jump picks a speed.
     */
    static int[] actionKeys = new int[7];
    /**
     * Bit positions rather than masks, so callers test isActionHeld(1 << keyCodes[n]). Entries 6
     * and 8 start a jump drifting left or right, and 14 and 15 end a carry with a throw, slot 0
     * turning right for 14 and left for 15.
     */
    static int[] keyCodes = new int[21];
    /**
     * Shared game variables addressed by index. 25 holds the player state, 26 the carried actor's
     * slot, 92 the actor involved in state 12, 30 to 33 copies of a grabbed actor's hit points,
     * index, type minus 2 and style, and 99 and 100 the press count and shot level of a charged
     * shot.
     */
    static int[] gameVars = new int[144];

    static boolean soundEnabled;
    static boolean[] flags = new boolean[20];            // [0..3] = left, up, right, down held

    /**
     * Each 94-entry array below is one column of a per-actor table, and the same slot index
     * addresses an actor in all of them. Slot 0 is the one moved by input, and slots 33 to 64 are
     * scanned for items to pick up.
     */
    static int[] actorFrame = new int[94];
    /**
     * Extra offset for slot 0, built up from cameraOffsets in states 5 and 32 and reset to 0 when
     * those states finish or the table runs out.
     */
    static int[] spriteOffsetZ = new int[94];
    static int[] actorAnim = new int[94];
    static int[] actorTimer = new int[94];               // negative once the current animation has finished
    /**
     * Compared with 2 to find the point after the apex in slams and dash jumps, and with 4 to
     * count bounces while carrying.
     */
    static int[] actorPhase = new int[94];
    static boolean[] spriteActive = new boolean[94];
    static boolean[] spriteVisible = new boolean[94];
    static boolean[] spriteAiActive = new boolean[94];
    static int[] actorStatus = new int[94];
    static boolean[] facingRight = new boolean[94];
    /**
     * For slot 0's class 3 spin it is masked with & 3, so it stays in 0 to 3; a carried actor gets
     * 0 or 2.
     */
    static int[] actorRotation = new int[94];
    static int[] actorGroup = new int[94];
    static int[] actorSlot = new int[94];
    static boolean fightingFlag;
    /**
     * Types 2, 6 and 10 choose how contact and grabbing work, and 32 or more marks an item.
     * initSprite numbers are computed in blocks of 24 per type from type 2 upward.
     */
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteJumpVel = new int[94];            // height above ground, negative in the air
    /**
     * Amount taken off spriteGravity each frame in state 34; every slam start here sets it to
     * 1024. A value of 0 lets state 34 end on actorTimer instead of on landing.
     */
    static int[] gravityStep = new int[94];
    static int[] spriteVelX = new int[94];
    static int[] spriteVelY = new int[94];
    static int[] spriteGravity = new int[94];            // upward speed, subtracted from the height
    static int[] spriteOffsetX = new int[94];
    static int[] spriteOffsetY = new int[94];
    /**
     * X recorded when an actor is grabbed. Whenever moveSprite with a zero step returns false for
     * the carried actor, its x is put back to this value.
     */
    static int[] savedX = new int[94];
    /**
     * Per-actor counter; for slot 0 it times the current state, counting down in states 10, 19 and
     * 21 and up in states 5, 32 and 33.
     */
    static int[] spriteCounter = new int[94];
    /**
     * Contact with a type 2, 6 or 10 actor starts state 12 only while slot 0's entry is 0. Several
     * finished moves reset it to 0.
     */
    static int[] spriteCooldown = new int[94];
    static int[] spriteHp = new int[94];
    static int[] charIndex = new int[94];
    static int[] actorSkill = new int[94];
    static int[] actorHitTimer = new int[94];
    /**
     * Per-actor bit set. This method sets 0x20, 0x40 and 0x2000 on other actors and clears 0x800
     * when grabbing.
     */
    static int[] spriteFlags = new int[94];
    /**
     * Per-actor AI state. A grab needs 0 or 32, carrying sets 10, slams set 12, state 12 holds at
     * 17, and the item scan accepts only 0.
     */
    static int[] spriteAi = new int[94];
    static int[] charStyles = new int[94];
    static int[] actorPhase2 = new int[94];
    static int[] actorActive = new int[94];
    /**
     * Cleared on any frame without the right flag held, and on counts 1 to 23 of states 5 and 32;
     * this method never sets it true.
     */
    static boolean canScroll;
    static boolean dialogOpen;
    /**
     * Entry 6 is the character class 0 to 4, which selects move sets and indexes the attack offset
     * tables; entry 5 is checked when state 5 finishes.
     */
    static int[] playerStats = new int[17];
    /**
     * Passed to moveSprite whenever a carried actor is moved or re-checked.
     */
    static short[] collisionMap;
    static int activeScript = -1;
    /**
     * Frame countdown used in state 36. On reaching 0 it sets activeScript to 0 and itself to -1,
     * and -1 stops the countdown.
     */
    static int lastScript = -1;
    static short[] attackOffsetTable;                    // carry offset X per character
    static short[] attackYTable;                         // carry offset Y per character
    static short[] chargeShotLift;                       // start upward speed per charge level
    static short[] chargeShotHeight;                     // start height per charge level
    /**
     * Added entry by entry to spriteOffsetZ[0], indexed by spriteCounter[0] in states 5 and 32. An
     * entry equal to 18, or the counter reaching the table length, fires checkSaveEvent(24).
     */
    static short[] cameraOffsets;

    /**
     * Starts at -1; during a carry a value of 6 is turned into 7.
     */
    private int lastKey = -1;

    private boolean exitRequested = false;

    /**
     * When state 5 finishes with exitRequested false and this true, the method switches with
     * setMode(1) and returns; otherwise exitRequested is reset to false.
     */
    private boolean attackBoostBought = false;

    // Per-frame update of the player character, driven by its state in gameVars[25].
    public void updateGameState(int state) {
        // Character class 0 to 4. Most branches choose class-specific speeds, frames and events
        // from it, and it indexes attackOffsetTable and attackYTable.
        int charClass = playerStats[6];
        // Step requested by this pass. movePlayer receives it once at the end of each pass, so a
        // branch that leaves it at 0 holds slot 0 still unless that branch moves it itself.
        int moveX = 0;
        int moveY = 0;
        int repeat;
        // The loop reruns when a branch sets repeat, so a newly entered state, such as the jump
        // arc, acts in the same frame. A break leaves before movePlayer, so that frame gets no
        // step, while updateSprites below still runs.
        do {
            repeat = 0;
            // States below 2: 0 while no direction flag is held and 1 while one is. Input is taken
            // in priority order: special, confirm dash, contact with a unit, main action, jump
            // action, enterLevel, then walking.
            if (gameVars[25] < 2) {
                if (gameVars[75] <= 0) {
                    gameVars[20] = 0;
                }
                // When tryUseSpecial returns true the frame ends here with no movement step.
                if (tryUseSpecial()) {
                    break;
                }
                // Confirm starts a dash in state 8. keyHeld2[5] chooses 12 to the right or 12 to
                // the left, and with neither set the old speed and facing stay. Class 3 also
                // starts 2048 units above the ground.
                if (isConfirmPressed()) {
                    if ((keyHeld2[5] & actionKeys[6]) != 0) {
                        facingRight[0] = true;
                        spriteVelX[0] = 12;
                    } else if ((keyHeld2[5] & actionKeys[5]) != 0) {
                        facingRight[0] = false;
                        spriteVelX[0] = -12;
                    }
                    gameVars[25] = 8;
                    gameVars[20] = 7;
                    updateCursorSprite(7);
                    if (playerStats[6] == 3) {
                        spriteJumpVel[0] = -2048;
                    }
                    gameVars[81] = 54;
                    gameVars[82] = 4;
                    break;
                }
                // A result of 0 means no unit was found, which works because slot 0 is the player
                // itself. A grab also needs the unit's AI at 0 or 32 and slot 0's hit points above
                // 0.
                int target;
                if ((target = findNearbyPlayerUnit(0, 32, 8)) != 0 && (spriteAi[target] == 0 || spriteAi[target] == 32)
                        && spriteHp[0] > 0) {
                    boolean combinedFlag = false;
                    // Any direction press, gameVars[28] set, or a type other than 2, 6 and 10
                    // routes here, but only a direction press then grabs. Types 2, 6 and 10 with
                    // no direction and gameVars[28] at 0 take the other branch.
                    if (spriteType[target] != 2 && spriteType[target] != 6 && spriteType[target] != 10
                            || isActionPressed(actionKeys[3]) || isActionPressed(actionKeys[4])
                            || isActionPressed(actionKeys[5]) || isActionPressed(actionKeys[6])
                            || gameVars[28] != 0) {
                        if (isActionPressed(actionKeys[3]) || isActionPressed(actionKeys[4])
                                || isActionPressed(actionKeys[5]) || isActionPressed(actionKeys[6])) {
                            // grab the enemy and ride it
                            combinedFlag = true;
                            // Recording x here lets later zero-step moveSprite checks put the unit
                            // back where it was grabbed.
                            savedX[target] = spriteX[target];
                            spriteY[target] = spriteY[0];
                            placeNear(0, target, attackOffsetTable[charClass], attackYTable[charClass]);
                            spriteFlags[target] &= ~0x800;
                            // 40 frames of carry: state 10 decrements this first, so input is
                            // handled on 39 frames and the carry ends on the 40th.
                            spriteCounter[0] = 40;
                            gameVars[25] = 10;
                            gameVars[26] = target;
                            updateCursorSprite(20);
                            gameVars[83] = 0;
                            spriteAi[target] = 10;
                            spriteVelX[target] = 0;
                            spriteVelY[target] = 0;
                            spriteGravity[target] = 0;
                            spriteFlags[target] |= 0x20;
                            // Offset 16 inside the unit's block of 24 is used for a carried unit.
                            // For example, type 6 gives 93 + 4 * 24 + 16 = 205.
                            initSprite(target, 93 + 24 * (spriteType[target] - 2) + 16);
                            facingRight[target] = !facingRight[0];
                        }
                    } else if (spriteCooldown[0] == 0 && spriteAi[target] != 32) {
                        combinedFlag = true;
                        boolean placed = true;
                        if (spriteType[target] == 2) {
                            // A type 2 unit is set 8 pixels behind its own facing, lifted 5888
                            // units and flagged 0x40.
                            spriteX[target] = spriteX[0] + (facingRight[target] ? -8 : 8);
                            spriteY[target] = spriteY[0];
                            spriteJumpVel[target] = -5888;
                            spriteFlags[target] |= 0x40;
                        } else if (spriteType[target] == 10) {
                            spriteCooldown[target] = 20;
                            // For type 10 the state change happens only when placeNear succeeds,
                            // and only then does slot 0 get a 36-frame cooldown; types 2 and 6
                            // always proceed.
                            if (placed = placeNear(target, 0, 32, -16)) {
                                spriteCooldown[0] = 36;
                            }
                        } else if (spriteType[target] == 6) {
                            spriteCooldown[target] = 20;
                        }
                        if (placed) {
                            gameVars[92] = target;
                            gameVars[25] = 12;
                            // State 12 ends once this drops below 0. It drops only by 5 per frame
                            // with a direction held, so 14 goes 9, 4, -1 and three such frames end
                            // it.
                            spriteCounter[0] = 14;
                            updateCursorSprite(23);
                            spriteY[target] = spriteY[0];
                            spriteAi[target] = 17;
                            initSprite(target, 93 + 24 * (spriteType[target] - 2) + 19);
                            facingRight[0] = !facingRight[target];
                        }
                    }
                    if (combinedFlag) {
                        // Copies of the unit's hit points, index, type minus 2 and style go to
                        // gameVars[30..33]. gameVars[84] is set to 30 here and refreshed every
                        // carry frame.
                        gameVars[30] = spriteHp[target];
                        gameVars[31] = charIndex[target];
                        gameVars[32] = spriteType[target] - 2;
                        gameVars[33] = charStyles[target];
                        gameVars[84] = 30;
                        break;
                    }
                    // Touching such a unit without grabbing it stops slot 0 for this frame.
                    spriteVelX[0] = 0;
                    spriteVelY[0] = 0;
                }
                if (gameVars[25] == 10) {
                    break;
                }
                if (isActionPressed(actionKeys[0])) {
                    // pick up an item lying close to the player
                    int item = 33;
                    // Scans slots 33 to 64 for an item (type 32 or more with AI 0) strictly within
                    // 32 pixels horizontally and 16 vertically, so dx = 31 qualifies and dx = 32
                    // does not. The first match is removed and slot 0 goes to state 11.
                    while (item < 65) {
                        if (spriteType[item] < 32 || spriteAi[item] != 0) {
                            item++;
                            continue;
                        }
                        int dx = spriteX[item] - spriteX[0];
                        int dy = spriteY[item] - spriteY[0];
                        if (-32 < dx && dx < 32 && -16 < dy && dy < 16) {
                            removeSprite(item);
                            updateCursorSprite(19);
                            gameVars[25] = 11;
                            break;
                        }
                        item++;
                    }
                    boolean specialAttack = false;
                    // item reaches 65 only when nothing matched. With gameVars[63] at 2 the main
                    // action fires a single shot 40 pixels ahead, moving 12 per frame and starting
                    // 10240 up with no lift, and clearing gameVars[63] stops it from repeating.
                    if (item == 65 && gameVars[63] == 2) {
                        gameVars[63] = 0;
                        int shot = allocSprite(68, 65, 24, 422, spriteX[0] + (facingRight[0] ? 40 : -40), spriteY[0], 0);
                        spriteVelX[shot] = facingRight[0] ? 12 : -12;
                        spriteGravity[shot] = 0;
                        spriteJumpVel[shot] = -10240;
                        actorPhase2[shot] = 8;
                        facingRight[shot] = facingRight[0];
                        // Class 3 ends the frame here after calling updateSprites itself, skipping
                        // checkTrigger, the attack setup and movePlayer.
                        if (charClass == 3) {
                            updateCursorSprite(3);
                            gameVars[25] = 11;
                            updateSprites();
                            return;
                        }
                        specialAttack = true;
                    }
                    // A true checkTrigger reruns the loop in the new state. Otherwise, unless an
                    // item was taken, the main action becomes an attack.
                    if (checkTrigger()) {
                        repeat = 1;
                    } else if (gameVars[25] != 11) {
                        gameVars[99] = 0;
                        gameVars[100] = 0;
                        // Class 3 with gameVars[63] at 0 starts charging in state 14. Other cases
                        // attack in state 2 after updateCursorSprite(3), with gameVars[19] at 12.
                        if (playerStats[6] == 3 && gameVars[63] == 0) {
                            updateCursorSprite(24);
                            gameVars[25] = 14;
                        } else {
                            gameVars[20] = 3;
                            gameVars[75] = 0;
                            updateCursorSprite(3);
                            gameVars[25] = 2;
                            gameVars[19] = 12;
                            // Event 14 plays for class 4 or when gameVars[63] is 1, 3, 4, 6 or 7;
                            // event 13 plays otherwise.
                            if (playerStats[6] != 4 && gameVars[63] != 3 && gameVars[63] != 6 && gameVars[63] != 7
                                    && gameVars[63] != 1 && gameVars[63] != 4) {
                                checkSaveEvent(13);
                            } else {
                                checkSaveEvent(14);
                            }
                        }
                        // After the single shot above, actorActive[0] is cleared.
                        if (specialAttack) {
                            actorActive[0] = 0;
                        }
                    }
                } else if (isActionHeld(actionKeys[1])) {
                    gameVars[25] = 9;
                    spriteVelX[0] = 0;
                    spriteVelY[0] = 0;
                    spriteGravity[0] = 3328;
                    gameVars[20] = 8;
                    gameVars[81] = 52;
                    gameVars[82] = 12;
                    updateCursorSprite(8);
                    if (charClass != 3 && charClass != 4) {
                        checkSaveEvent(13);
                    } else {
                        checkSaveEvent(14);
                    }
                    repeat = 1;
                } else if (isActionHeld(actionKeys[2]) && spriteHp[0] > 6) {
                    enterLevel();
                    repeat = 1;
                } else {
                    // Vertical steps are 3 and horizontal steps 5. Up wins over down, and right
                    // wins over left.
                    if (gameVars[25] != 8) {
                        if (flags[1]) {
                            moveY = -3;
                        } else if (flags[3]) {
                            moveY = 3;
                        }
                        if (flags[2]) {
                            facingRight[0] = true;
                            moveX = 5;
                        } else {
                            // A leftward step is requested only while spriteX[0] is 20 or more,
                            // but the facing still turns at the edge.
                            canScroll = false;
                            if (flags[0]) {
                                facingRight[0] = false;
                                if (spriteX[0] > 19) {
                                    moveX = -5;
                                }
                            }
                        }
                        // Switches between states 0 and 1 as direction flags appear or vanish, and
                        // changes the sprite to 2 or 1 only on that change.
                        if (gameVars[25] != 0) {
                            if (!flags[0] && !flags[1] && !flags[2] && !flags[3]) {
                                gameVars[25] = 0;
                                updateCursorSprite(2);
                            }
                        } else if (flags[0] || flags[1] || flags[2] || flags[3]) {
                            gameVars[25] = 1;
                            updateCursorSprite(1);
                        }
                    }
                    // Once animation 23 has finished, the sprite goes back to 0.
                    if (actorAnim[0] == 23 && actorTimer[0] < 0) {
                        updateCursorSprite(0);
                    }
                }
                // Held bit keyCodes[6] starts the same jump and applies its first step at once:
                // height -3328 and upward speed 2816. Because the speed is then positive and velX
                // was just zeroed, the drift becomes -3; the keyCodes[8] branch mirrors this with
                // +3.
                if (isActionHeld(1 << keyCodes[6])) {
                    gameVars[25] = 9;
                    spriteVelX[0] = 0;
                    spriteVelY[0] = 0;
                    spriteGravity[0] = 3328;
                    gameVars[20] = 8;
                    gameVars[81] = 52;
                    gameVars[82] = 12;
                    updateCursorSprite(8);
                    if (charClass != 3 && charClass != 4) {
                        checkSaveEvent(13);
                    } else {
                        checkSaveEvent(14);
                    }
                    repeat = 1;
                    spriteJumpVel[0] -= spriteGravity[0];
                    spriteGravity[0] -= 512;
                    if (spriteVelX[0] == 0 && spriteGravity[0] > 0) {
                        spriteVelX[0] = -3;
                    }
                    if (spriteJumpVel[0] >= 0) {
                        resetPlayer2();
                    }
                    moveX = spriteVelX[0];
                    moveY = spriteVelY[0];
                } else if (isActionHeld(1 << keyCodes[8])) {
                    gameVars[25] = 9;
                    spriteVelX[0] = 0;
                    spriteVelY[0] = 0;
                    spriteGravity[0] = 3328;
                    gameVars[20] = 8;
                    gameVars[81] = 52;
                    gameVars[82] = 12;
                    updateCursorSprite(8);
                    if (charClass != 3 && charClass != 4) {
                        checkSaveEvent(13);
                    } else {
                        checkSaveEvent(14);
                    }
                    repeat = 1;
                    spriteJumpVel[0] -= spriteGravity[0];
                    spriteGravity[0] -= 512;
                    if (spriteVelX[0] == 0 && spriteGravity[0] > 0) {
                        spriteVelX[0] = 3;
                    }
                    if (spriteJumpVel[0] >= 0) {
                        resetPlayer2();
                    }
                    moveX = spriteVelX[0];
                    moveY = spriteVelY[0];
                }
            } else if (gameVars[25] <= 3) {
                if (charClass == 3 && gameVars[63] == 0 && isActionPressed(actionKeys[0])) {
                    gameVars[99]++;
                    if (gameVars[99] >= 1) {
                        gameVars[25] = 14;
                        updateCursorSprite(25);
                        gameVars[100] = 0;
                        break;
                    }
                }
                // Once slot 0's animation is none of 3, 4 and 6, state 2 returns to 0, or pauses
                // in state 19 when gameVars[63] is set (count 2 for values 1 and 5, otherwise 1).
                // State 19 leaves when the count goes below 0, so 1 waits two frames and 2 waits
                // three.
                if (actorAnim[0] != 3 && actorAnim[0] != 4 && actorAnim[0] != 6) {
                    if (gameVars[25] == 2) {
                        gameVars[25] = 0;
                        if (gameVars[63] != 0) {
                            updateCursorSprite(2);
                            spriteCounter[0] = gameVars[63] != 5 && gameVars[63] != 1 ? 1 : 2;
                            gameVars[25] = 19;
                        }
                    } else {
                        int target;
                        // | binds tighter than &&, so classes other than 1 need action 3 or 4,
                        // with both presses always evaluated, while class 1 needs action 4.
                        // gameVars[21] must be 6, and findNearbyTarget(0, 88, 16) must return a
                        // nonzero slot.
                        if (gameVars[21] == 6
                                && (charClass != 1 && isActionPressed(actionKeys[3]) | isActionPressed(actionKeys[4])
                                        || charClass == 1 && isActionPressed(actionKeys[4]))
                                && (target = findNearbyTarget(0, 88, 16)) != 0) {
                            // throw the nearby target into the air
                            updateCursorSprite(22);
                            gameVars[25] = 11;
                            // The thrown unit starts at slot 0's position, 14080 up, with rotation
                            // reset, AI 11 and flag 0x2000, facing opposite to slot 0. Pressing
                            // action 3 turns slot 0 round first.
                            spriteX[target] = spriteX[0];
                            spriteY[target] = spriteY[0];
                            spriteJumpVel[target] = -14080;
                            actorRotation[target] = 0;
                            initSprite(target, 108 + (spriteType[target] - 2) * 24);
                            spriteAi[target] = 11;
                            spriteFlags[target] |= 0x2000;
                            if (isActionPressed(actionKeys[3])) {
                                facingRight[0] = !facingRight[0];
                            }
                            facingRight[target] = !facingRight[0];
                        } else {
                            // Otherwise state 3 chains into another attack in state 2, whose
                            // sprite comes from gameVars[21] and is also stored in gameVars[20].
                            updateCursorSprite(gameVars[20] = gameVars[21]);
                            gameVars[25] = 2;
                            gameVars[19] = 10;
                            if (playerStats[6] == 2 && gameVars[20] == 4 || playerStats[6] == 4) {
                                checkSaveEvent(14);
                            } else {
                                checkSaveEvent(13);
                            }
                        }
                    }
                }
                // updateEnemies runs every frame of states 2 and 3, and checkTrigger only in state
                // 2.
                updateEnemies();
                if (gameVars[25] == 2) {
                    checkTrigger();
                }
            } else if (gameVars[25] == 8) {
                // State 8, the confirm dash. A finished animation returns to state 0 with height
                // and rotation cleared.
                if (actorTimer[0] < 0) {
                    gameVars[25] = 0;
                    gameVars[20] = 0;
                    updateCursorSprite(2);
                    actorRotation[0] = 0;
                    spriteJumpVel[0] = 0;
                } else if (charClass == 0 && actorFrame[0] != 12 || charClass == 1 && actorFrame[0] != 11
                        || charClass == 3 && actorFrame[0] != 31 || charClass == 4 && actorFrame[0] != 12) {
                    if (charClass == 3 && actorPhase[0] != 31) {
                        moveX = spriteVelX[0] >> 1;
                        moveY = spriteVelY[0] >> 1;
                    }
                } else {
                    if (playerStats[6] == 3) {
                        if (actorTimer[0] == 0) {
                            actorRotation[0] = 0;
                            spriteJumpVel[0] = 0;
                        } else {
                            // Adds before masking, so the spin steps through 0 to 3 and wraps;
                            // facing left from 0 gives (0 - 1) & 3 = 3.
                            actorRotation[0] = actorRotation[0] + (facingRight[0] ? 1 : -1) & 3;
                        }
                    }
                    moveX = spriteVelX[0];
                    moveY = spriteVelY[0];
                }
            } else if (gameVars[25] == 9) {
                // State 9 jump arc: each frame the height drops by the upward speed and the speed
                // by 512. It lands through resetPlayer2 when the height is 0 or more.
                spriteJumpVel[0] -= spriteGravity[0];
                spriteGravity[0] -= 512;
                // A drift of 3 can be chosen only while rising and while no horizontal speed is
                // set, so the first direction press on the way up fixes it.
                if (spriteVelX[0] == 0 && spriteGravity[0] > 0) {
                    if (isActionPressed(actionKeys[6])) {
                        spriteVelX[0] = 3;
                    } else if (isActionPressed(actionKeys[5])) {
                        spriteVelX[0] = -3;
                    }
                }
                if (spriteJumpVel[0] >= 0) {
                    resetPlayer2();
                }
                moveX = spriteVelX[0];
                moveY = spriteVelY[0];
            } else if (gameVars[25] == 33) {
                // State 33 counts up each frame until hitPlayerArea(1) reports true. That sets the
                // count to -128 and plays event 18, or 19 for classes 2 and 3. The state ends with
                // its animation and clears the 2 bit of gameVars[65].
                spriteCounter[0]++;
                if (hitPlayerArea(1)) {
                    spriteCounter[0] = -128;
                    if (playerStats[6] != 2 && playerStats[6] != 3) {
                        checkSaveEvent(18);
                    } else {
                        checkSaveEvent(19);
                    }
                }
                if (actorTimer[0] < 0) {
                    gameVars[25] = 0;
                    updateCursorSprite(2);
                    spriteJumpVel[0] = 0;
                    gameVars[65] &= ~2;
                }
            } else if (gameVars[25] == 11) {
                // State 11 waits for the animation to end or for animation 2, then returns to 0 on
                // the ground.
                if (actorTimer[0] < 0 || actorAnim[0] == 2) {
                    gameVars[25] = 0;
                    updateCursorSprite(2);
                    spriteJumpVel[0] = 0;
                }
            } else if (gameVars[25] == 19) {
                // State 19 is a pause counted down in spriteCounter[0].
                spriteCounter[0]--;
                if (spriteCounter[0] < 0) {
                    updateCursorSprite(2);
                    gameVars[25] = 0;
                    spriteJumpVel[0] = 0;
                }
            } else if (gameVars[25] == 20) {
                // State 20, per class. Class 0 falls with a decay of 512 only while airborne. Its
                // first ground frame with horizontal speed stops all motion and zeroes timer and
                // cooldown, and later frames wait for the animation to end.
                if (charClass == 0) {
                    spriteJumpVel[0] -= spriteGravity[0];
                    if (spriteJumpVel[0] < 0) {
                        spriteGravity[0] -= 512;
                    } else if (spriteVelX[0] != 0) {
                        spriteJumpVel[0] = 0;
                        spriteVelX[0] = 0;
                        spriteGravity[0] = 0;
                        actorTimer[0] = 0;
                        spriteCooldown[0] = 0;
                    } else if (actorTimer[0] < 0) {
                        gameVars[20] = 0;
                        gameVars[25] = 0;
                        updateCursorSprite(2);
                    }
                    moveX = spriteVelX[0];
                } else if (charClass == 1) {
                    // Class 1 moves only on frame 9. After its animation ends, the speed halves
                    // each frame (for example 12, 6, 3, 1, 0) while spriteCounter[0] counts down,
                    // and a state 19 pause follows.
                    if (actorFrame[0] == 9) {
                        if (actorTimer[0] < 0) {
                            spriteVelX[0] >>= 1;
                            spriteCounter[0]--;
                            if (spriteCounter[0] < 0) {
                                gameVars[20] = 0;
                                gameVars[25] = 19;
                                spriteCounter[0] = 2;
                                updateCursorSprite(2);
                                spriteCooldown[0] = 0;
                            }
                        }
                        moveX = spriteVelX[0];
                    } else {
                        moveX = 0;
                    }
                } else if (charClass == 2) {
                    // Class 2 arcs on frame 34. At the apex, if actorActive[0] is nonzero, the 2
                    // bit of actorStatus[0] is set, actorActive[0] is cleared and the facing
                    // turns; landing turns it again.
                    if (actorFrame[0] == 34) {
                        spriteJumpVel[0] -= spriteGravity[0];
                        spriteGravity[0] -= 512;
                        if (spriteJumpVel[0] >= 0) {
                            resetPlayer2();
                            spriteCooldown[0] = 0;
                            facingRight[0] = !facingRight[0];
                        } else if (spriteGravity[0] <= 0 && actorActive[0] != 0) {
                            actorStatus[0] |= 2;
                            actorActive[0] = 0;
                            facingRight[0] = !facingRight[0];
                        }
                        moveX = spriteVelX[0];
                    } else {
                        moveX = 0;
                    }
                } else if (charClass == 4) {
                    // Class 4 decays by 448 and counts any height at or above -8192 as landing,
                    // snapping it to 0.
                    spriteJumpVel[0] -= spriteGravity[0];
                    spriteGravity[0] -= 448;
                    if (spriteJumpVel[0] >= -8192) {
                        spriteJumpVel[0] = 0;
                        spriteVelX[0] = 0;
                        gameVars[20] = 0;
                        gameVars[25] = 19;
                        spriteCounter[0] = 2;
                        updateCursorSprite(2);
                        spriteCooldown[0] = 0;
                    }
                    moveX = spriteVelX[0];
                } else if (charClass == 3) {
                    // Class 3 decays by 384. While frame 33 is falling its timer is held at 0 and
                    // gameVars[82] is set to 5, and a height of 0 or more ends the move.
                    spriteJumpVel[0] -= spriteGravity[0];
                    spriteGravity[0] -= 384;
                    if (actorFrame[0] == 33 && spriteGravity[0] < 0) {
                        gameVars[82] = 5;
                        actorTimer[0] = 0;
                    }
                    if (spriteJumpVel[0] >= 0) {
                        spriteJumpVel[0] = 0;
                        spriteVelX[0] = 0;
                        gameVars[20] = 0;
                        gameVars[25] = 19;
                        spriteCounter[0] = 2;
                        updateCursorSprite(2);
                        spriteCooldown[0] = 0;
                    }
                    moveX = spriteVelX[0];
                }
            } else if (gameVars[25] == 10) {
                // riding the enemy held in gameVars[26]
                if ((charClass != 1 || actorAnim[0] != 16) && tryUseSpecial()) {
                    if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                        spriteX[gameVars[26]] = savedX[gameVars[26]];
                    }
                    break;
                }
                if (isActionHeld(actionKeys[2]) && spriteHp[0] > 6) {
                    enterLevel();
                    if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                        spriteX[gameVars[26]] = savedX[gameVars[26]];
                    }
                    break;
                }
                gameVars[84] = 30;
                spriteCounter[0]--;
                // Input is handled only while the carry count is positive and the unit still has
                // AI 10; otherwise the carry ends further down.
                if (spriteCounter[0] > 0 && spriteAi[gameVars[26]] == 10) {
                    if (lastKey == 6) {
                        lastKey = 7;
                    }
                    if (charClass == 0) {
                        // Class 0 acts only in animation 20. A plain main action fires shot 8 and
                        // places a hit effect reach - 4 ahead of slot 0 (4 - reach when facing
                        // left) at attackYTable - 40, with both coordinates jittered by
                        // randomValue(4) - 2.
                        if (actorAnim[0] == 20) {
                            if (isActionPressed(actionKeys[0])) {
                                if (!isActionPressed(actionKeys[6]) && !isActionPressed(actionKeys[5])) {
                                    fireShot(8);
                                    checkSaveEvent(16);
                                    int reach = attackOffsetTable[playerStats[6]] + (randomValue(4) - 2);
                                    spawnHitEffect(spriteX[0] + (facingRight[0] ? reach - 4 : 4 - reach),
                                            spriteY[0] + attackYTable[playerStats[6]] - 40 + (randomValue(4) - 2));
                                } else {
                                    // With a direction held the unit is tossed instead: after
                                    // setFacing(true, 20) it is placed on slot 0 and lifted 10240.
                                    setFacing(true, 20);
                                    spriteX[gameVars[26]] = spriteX[0];
                                    spriteY[gameVars[26]] = spriteY[0];
                                    spriteJumpVel[gameVars[26]] = -10240;
                                }
                            } else if (isActionPressed(actionKeys[1])) {
                                // Slam in state 34: upward speed 7168 with a step of 1024 reaches
                                // the ground after 15 frames, since 15 * 7168 = 1024 * (0 + ... +
                                // 14). The unit rides 60 above slot 0 with AI 12, and gameVars[93]
                                // is set to 300.
                                gameVars[25] = 34;
                                if (isActionPressed(actionKeys[6])) {
                                    spriteVelX[0] = 4;
                                } else if (isActionPressed(actionKeys[5])) {
                                    spriteVelX[0] = -4;
                                } else {
                                    spriteVelX[0] = 0;
                                }
                                spriteVelY[0] = 0;
                                spriteGravity[0] = 7168;
                                gravityStep[0] = 1024;
                                updateCursorSprite(18);
                                spriteAi[gameVars[26]] = 12;
                                actorPhase2[gameVars[26]] = 20;
                                gameVars[93] = 300;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = spriteJumpVel[0];
                                spriteOffsetX[gameVars[26]] = 0;
                                spriteOffsetY[gameVars[26]] = -60;
                                actorRotation[gameVars[26]] = 0;
                                initSprite(gameVars[26], 108 + (spriteType[gameVars[26]] - 2) * 24);
                            } else if (isActionHeld(1 << keyCodes[15])) {
                                facingRight[0] = false;
                                facingRight[gameVars[26]] = true;
                                updateCursorSprite(17);
                                checkSaveEvent(13);
                                addScore(100, true);
                                launchSprite(gameVars[26], 0, 20);
                                gameVars[25] = 11;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = -10240;
                            } else if (isActionHeld(1 << keyCodes[14])) {
                                facingRight[0] = true;
                                facingRight[gameVars[26]] = false;
                                updateCursorSprite(17);
                                checkSaveEvent(13);
                                addScore(100, true);
                                launchSprite(gameVars[26], 0, 20);
                                gameVars[25] = 11;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = -10240;
                            }
                        }
                    } else if (charClass == 1) {
                        // Class 1 acts only once its current animation has finished. A plain main
                        // action scores 100, calls activateEntity(unit, 8) and adds 3 frames to
                        // the carry. In animation 20 it first lifts the unit 13312 and resets the
                        // bounce count gameVars[83].
                        if (actorTimer[0] < 0) {
                            if (isActionPressed(actionKeys[0])) {
                                if (!isActionPressed(actionKeys[6]) && !isActionPressed(actionKeys[5])) {
                                    if (actorAnim[0] == 20) {
                                        spriteX[gameVars[26]] = spriteX[0];
                                        spriteY[gameVars[26]] = spriteY[0];
                                        spriteJumpVel[gameVars[26]] = -13312;
                                        facingRight[gameVars[26]] = facingRight[0];
                                        initSprite(gameVars[26], 107 + (spriteType[gameVars[26]] - 2) * 24);
                                        gameVars[83] = 0;
                                    }
                                    addScore(100, true);
                                    activateEntity(gameVars[26], 8);
                                    updateCursorSprite(16);
                                    spriteCounter[0] += 3;
                                    checkSaveEvent(18);
                                } else if (actorAnim[0] != 16) {
                                    if (isActionPressed(actionKeys[6]) && facingRight[0]
                                            || isActionPressed(actionKeys[5]) && !facingRight[0]) {
                                        setFacing(true, 20);
                                        if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                                            spriteX[gameVars[26]] = savedX[gameVars[26]];
                                        }
                                    } else {
                                        spawnProjectile(0, 0, 0, 16);
                                        gameVars[93] = 150;
                                    }
                                } else {
                                    if (isActionPressed(actionKeys[6]) && facingRight[0]
                                            || isActionPressed(actionKeys[5]) && !facingRight[0]) {
                                        facingRight[0] = !facingRight[0];
                                    }
                                    spawnProjectile(0, 0, 0, 16);
                                    gameVars[93] = 150;
                                }
                            } else if (isActionPressed(actionKeys[1])) {
                                // Action 1 together with action 3 slams with speed 6144 and step
                                // 1024, landing after 13 frames since 13 * 6144 = 1024 * (0 + ...
                                // + 12), with the unit riding 54 above. Without action 3, slot 0
                                // turns away from the pressed direction and spawns projectile 2.
                                if (isActionPressed(actionKeys[3])) {
                                    gameVars[25] = 34;
                                    spriteVelX[0] = 0;
                                    spriteVelY[0] = 0;
                                    spriteGravity[0] = 6144;
                                    gravityStep[0] = 1024;
                                    updateCursorSprite(18);
                                    spriteX[gameVars[26]] = spriteX[0];
                                    spriteY[gameVars[26]] = spriteY[0];
                                    spriteJumpVel[gameVars[26]] = spriteJumpVel[0];
                                    spriteOffsetX[gameVars[26]] = 0;
                                    spriteOffsetY[gameVars[26]] = -54;
                                    spriteAi[gameVars[26]] = 12;
                                    actorPhase2[gameVars[26]] = 24;
                                    gameVars[93] = 200;
                                    initSprite(gameVars[26], 108 + (spriteType[gameVars[26]] - 2) * 24);
                                    checkSaveEvent(13);
                                } else {
                                    if (isActionPressed(actionKeys[6])) {
                                        facingRight[0] = false;
                                    } else if (isActionPressed(actionKeys[5])) {
                                        facingRight[0] = true;
                                    }
                                    spawnProjectile(2, 5632, 1024, 20);
                                    gameVars[93] = 200;
                                    checkSaveEvent(13);
                                }
                            } else if (isActionHeld(1 << keyCodes[15])) {
                                facingRight[0] = false;
                                facingRight[gameVars[26]] = true;
                                updateCursorSprite(17);
                                checkSaveEvent(13);
                                addScore(100, true);
                                launchSprite(gameVars[26], 0, 20);
                                gameVars[25] = 11;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = -10240;
                            } else if (isActionHeld(1 << keyCodes[14])) {
                                facingRight[0] = true;
                                facingRight[gameVars[26]] = false;
                                updateCursorSprite(17);
                                checkSaveEvent(13);
                                addScore(100, true);
                                launchSprite(gameVars[26], 0, 20);
                                gameVars[25] = 11;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = -10240;
                            }
                        } else if (actorAnim[0] == 16 && actorTimer[0] == 0) {
                            if (actorPhase[0] == 2) {
                                spriteJumpVel[gameVars[26]] = -11264;
                                spriteX[gameVars[26]] = spriteX[0] + (facingRight[0] ? -8 : 8);
                            } else {
                                spriteJumpVel[gameVars[26]] = -13312;
                                spriteX[gameVars[26]] = spriteX[0];
                                if (actorPhase[0] == 4 && (++gameVars[83] > 2 || spriteHp[gameVars[26]] <= 0)) {
                                    spriteCounter[0] = -1;
                                    if (spriteHp[gameVars[26]] > 0) {
                                        killEntity(gameVars[26], true, 3);
                                    } else {
                                        dieEntity(gameVars[26]);
                                    }
                                }
                            }
                        }
                    } else if (charClass == 2) {
                        // Class 2 in animation 20: a plain main action fires shot 6, a direction
                        // re-grips, and action 1 finishes the carry.
                        if (actorAnim[0] == 20) {
                            if (isActionPressed(actionKeys[0])) {
                                if (!isActionPressed(actionKeys[6]) && !isActionPressed(actionKeys[5])) {
                                    fireShot(6);
                                    checkSaveEvent(19);
                                } else {
                                    setFacing(true, 16);
                                    if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                                        spriteX[gameVars[26]] = savedX[gameVars[26]];
                                    }
                                }
                            } else if (isActionHeld(actionKeys[1])) {
                                // The unit is set to face opposite slot 0, slot 0 hops 6144, and
                                // the unit takes 16 damage. setPendingPickup, 300 points and
                                // killEntity(unit, false, 3) follow, and unless its AI is then 5
                                // or 1 it slides at 16 per frame with AI 29 for a count of 4.
                                if (facingRight[0]) {
                                    facingRight[gameVars[26]] = false;
                                } else {
                                    facingRight[gameVars[26]] = true;
                                }
                                gameVars[25] = 11;
                                spriteJumpVel[0] = -6144;
                                updateCursorSprite(18);
                                damageEntity(gameVars[26], 16);
                                setPendingPickup(gameVars[26]);
                                addScore(300, true);
                                if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                                    spriteX[gameVars[26]] = savedX[gameVars[26]];
                                }
                                killEntity(gameVars[26], false, 3);
                                if (spriteAi[gameVars[26]] != 5 && spriteAi[gameVars[26]] != 1) {
                                    spriteAi[gameVars[26]] = 29;
                                    spriteVelX[gameVars[26]] = facingRight[0] ? 16 : -16;
                                    spriteCounter[gameVars[26]] = 4;
                                    spriteJumpVel[gameVars[26]] = 0;
                                    spriteFlags[gameVars[26]] |= 0x2000;
                                }
                                checkSaveEvent(18);
                            } else if (isActionHeld(1 << keyCodes[15])) {
                                facingRight[0] = false;
                                facingRight[gameVars[26]] = true;
                                updateCursorSprite(17);
                                checkSaveEvent(13);
                                addScore(100, true);
                                launchSprite(gameVars[26], 0, 20);
                                gameVars[25] = 11;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = -10240;
                            } else if (isActionHeld(1 << keyCodes[14])) {
                                facingRight[0] = true;
                                facingRight[gameVars[26]] = false;
                                updateCursorSprite(17);
                                checkSaveEvent(13);
                                addScore(100, true);
                                launchSprite(gameVars[26], 0, 20);
                                gameVars[25] = 11;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = -10240;
                            }
                        }
                    } else if (charClass == 3) {
                        if (actorAnim[0] == 20) {
                            if (isActionPressed(actionKeys[0])) {
                                if (!isActionPressed(actionKeys[6]) && !isActionPressed(actionKeys[5])) {
                                    fireShot(8);
                                    checkSaveEvent(19);
                                } else {
                                    setFacing(true, 16);
                                    if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                                        spriteX[gameVars[26]] = savedX[gameVars[26]];
                                    }
                                }
                            } else if (isActionHeld(actionKeys[1])) {
                                // Class 3: action 1 launches a dash jump at 6 per frame with
                                // upward speed 5120, in state 35, or in state 38 when the pressed
                                // direction is opposite the facing. The unit is dropped to the
                                // ground with AI 31.
                                gameVars[25] = 35;
                                if (isActionPressed(actionKeys[6]) && !facingRight[0]
                                        || isActionPressed(actionKeys[5]) && facingRight[0]) {
                                    gameVars[25] = 38;
                                }
                                spriteVelX[0] = facingRight[0] ? 6 : -6;
                                spriteVelY[0] = 0;
                                spriteGravity[0] = 5120;
                                updateCursorSprite(18);
                                if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                                    spriteX[gameVars[26]] = savedX[gameVars[26]];
                                }
                                spriteJumpVel[gameVars[26]] = 0;
                                spriteAi[gameVars[26]] = 31;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                checkSaveEvent(13);
                            } else if (isActionHeld(1 << keyCodes[15])) {
                                facingRight[0] = false;
                                facingRight[gameVars[26]] = true;
                                updateCursorSprite(17);
                                checkSaveEvent(13);
                                addScore(100, true);
                                launchSprite(gameVars[26], 0, 20);
                                gameVars[25] = 11;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = -10240;
                            } else if (isActionHeld(1 << keyCodes[14])) {
                                facingRight[0] = true;
                                facingRight[gameVars[26]] = false;
                                updateCursorSprite(17);
                                checkSaveEvent(13);
                                addScore(100, true);
                                launchSprite(gameVars[26], 0, 20);
                                gameVars[25] = 11;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                spriteX[gameVars[26]] = spriteX[0];
                                spriteY[gameVars[26]] = spriteY[0];
                                spriteJumpVel[gameVars[26]] = -10240;
                            }
                        }
                    } else if (charClass == 4 && actorAnim[0] == 20) {
                        if (isActionPressed(actionKeys[0])) {
                            if (!isActionPressed(actionKeys[6]) && !isActionPressed(actionKeys[5])) {
                                fireShot(8);
                                checkSaveEvent(19);
                            } else {
                                setFacing(true, 16);
                                if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                                    spriteX[gameVars[26]] = savedX[gameVars[26]];
                                }
                            }
                        } else if (isActionHeld(actionKeys[1])) {
                            // Class 4 slam: a direction sets speed 3, turns both actors and moves
                            // the unit to attackOffsetTable ahead of slot 0. Upward speed 4608
                            // with step 1024 lands after 10 frames (10 * 4608 = 1024 * 45), with
                            // the unit 16 ahead at the class's Y offset.
                            if (isActionPressed(actionKeys[6])) {
                                facingRight[0] = true;
                                facingRight[gameVars[26]] = false;
                                spriteVelX[0] = 3;
                            } else if (isActionPressed(actionKeys[5])) {
                                facingRight[0] = false;
                                facingRight[gameVars[26]] = true;
                                spriteVelX[0] = -3;
                            } else {
                                spriteVelX[0] = 0;
                            }
                            if (spriteVelX[0] != 0) {
                                moveSprite(gameVars[26],
                                        spriteX[0] + (facingRight[0] ? (int) attackOffsetTable[charClass] : -attackOffsetTable[charClass])
                                                - spriteX[gameVars[26]],
                                        0, collisionMap);
                            }
                            gameVars[25] = 34;
                            spriteVelY[0] = 0;
                            spriteGravity[0] = 4608;
                            gravityStep[0] = 1024;
                            updateCursorSprite(18);
                            spriteAi[gameVars[26]] = 12;
                            actorPhase2[gameVars[26]] = 21;
                            gameVars[93] = 300;
                            spriteOffsetX[gameVars[26]] = facingRight[0] ? 16 : -16;
                            spriteX[gameVars[26]] = spriteX[0] + spriteOffsetX[gameVars[26]];
                            spriteY[gameVars[26]] = spriteY[0];
                            spriteJumpVel[gameVars[26]] = spriteJumpVel[0];
                            spriteOffsetY[gameVars[26]] = attackYTable[charClass];
                            addScore(300, true);
                        } else if (isActionHeld(1 << keyCodes[15])) {
                            facingRight[0] = false;
                            facingRight[gameVars[26]] = true;
                            updateCursorSprite(17);
                            checkSaveEvent(13);
                            addScore(100, true);
                            launchSprite(gameVars[26], 0, 20);
                            gameVars[25] = 11;
                            spriteFlags[gameVars[26]] |= 0x2000;
                            spriteX[gameVars[26]] = spriteX[0];
                            spriteY[gameVars[26]] = spriteY[0];
                            spriteJumpVel[gameVars[26]] = -10240;
                        } else if (isActionHeld(1 << keyCodes[14])) {
                            facingRight[0] = true;
                            facingRight[gameVars[26]] = false;
                            updateCursorSprite(17);
                            checkSaveEvent(13);
                            addScore(100, true);
                            launchSprite(gameVars[26], 0, 20);
                            gameVars[25] = 11;
                            spriteFlags[gameVars[26]] |= 0x2000;
                            spriteX[gameVars[26]] = spriteX[0];
                            spriteY[gameVars[26]] = spriteY[0];
                            spriteJumpVel[gameVars[26]] = -10240;
                        }
                    }
                } else if (actorAnim[0] == 16 && spriteAi[gameVars[26]] == 10) {
                    gameVars[25] = 11;
                } else {
                    gameVars[25] = 0;
                    updateCursorSprite(2);
                }
            } else if (gameVars[25] == 21) {
                // State 21 moves at the set speed until the count drops below 0.
                spriteCounter[0]--;
                if (spriteCounter[0] < 0) {
                    gameVars[25] = 0;
                    updateCursorSprite(2);
                    spriteJumpVel[0] = 0;
                } else {
                    moveX = spriteVelX[0];
                }
            } else if (gameVars[25] == 32) {
                // State 32 counts up. On counts 1 to 23 scrolling is off and cameraOffsets feed
                // spriteOffsetZ[0], which is zeroed once the table is used up. Counts 24 to 33 do
                // nothing, and the first count above 33 goes to state 11 with an 8-frame cooldown.
                if (++spriteCounter[0] < 24) {
                    canScroll = false;
                    if (spriteCounter[0] < cameraOffsets.length) {
                        spriteOffsetZ[0] += cameraOffsets[spriteCounter[0]];
                        if (cameraOffsets[spriteCounter[0]] == 18) {
                            checkSaveEvent(24);
                        }
                    } else {
                        spriteOffsetZ[0] = 0;
                        if (spriteCounter[0] == cameraOffsets.length) {
                            checkSaveEvent(24);
                        }
                    }
                    moveX = spriteVelX[0];
                } else if (spriteCounter[0] > 33) {
                    spriteOffsetZ[0] = 0;
                    actorRotation[0] = 0;
                    spriteCooldown[0] = 8;
                    gameVars[25] = 11;
                    updateCursorSprite(41);
                }
            } else if (gameVars[25] == 34) {
                // State 34, slam fall, using gravityStep[0] as the decay.
                spriteJumpVel[0] -= spriteGravity[0];
                spriteGravity[0] -= gravityStep[0];
                // Also ends when gravityStep[0] is 0 and actorTimer[0] is below 126, whatever the
                // height.
                if (spriteJumpVel[0] >= 0 || gravityStep[0] == 0 && actorTimer[0] < 126) {
                    // landed: knock down every enemy around the carried one
                    int hit;
                    // The loop runs until findNearbyPlayerUnit returns 0, so each unit hit must
                    // stop qualifying once activateEntity and killEntity have run on it.
                    while ((hit = findNearbyPlayerUnit(gameVars[26], 32, 32)) != 0) {
                        activateEntity(hit, 2);
                        killEntity(hit, true, 3);
                    }
                    spriteJumpVel[0] = 0;
                    spriteVelX[0] = 0;
                    // Records the landing animation in actorHitTimer[0].
                    actorHitTimer[0] = actorAnim[0];
                    // Class 4 throws the unit on after landing, with AI 30, 4 per frame in the
                    // facing direction, upward speed 5120 and a 20-frame cooldown.
                    if (charClass == 4) {
                        actorRotation[gameVars[26]] = 0;
                        initSprite(gameVars[26], 108 + (spriteType[gameVars[26]] - 2) * 24);
                        spriteY[gameVars[26]] = spriteY[0];
                        spriteAi[gameVars[26]] = 30;
                        spriteVelX[gameVars[26]] = facingRight[0] ? 4 : -4;
                        spriteGravity[gameVars[26]] = 5120;
                        spriteCooldown[gameVars[26]] = 20;
                        if (!moveSprite(gameVars[26], 0, 0, collisionMap)) {
                            spriteX[gameVars[26]] = savedX[gameVars[26]];
                        }
                        gameVars[25] = 11;
                        updateCursorSprite(41);
                    } else if (playerStats[6] == 1 && actorAnim[0] == 31) {
                        gameVars[25] = 11;
                        actorTimer[0] = 0;
                    } else {
                        gameVars[25] = 0;
                        updateCursorSprite(2);
                    }
                    // Every landing ends with onKeyPress(12) and event 16.
                    onKeyPress(12);
                    checkSaveEvent(16);
                } else {
                    if (playerStats[6] == 1) {
                        // Class 1 in animation 31 drags the unit along its own x. Otherwise, after
                        // the apex on phase 2, the unit is swung 8 ahead with rotation 2.
                        if (actorAnim[0] == 31) {
                            movePlayer(spriteVelX[0], 0);
                            spriteX[gameVars[26]] = spriteX[0];
                            spriteOffsetX[gameVars[26]] = 0;
                        } else if (spriteGravity[0] < 0 && actorPhase[0] == 2) {
                            actorTimer[0] = 0;
                            actorRotation[gameVars[26]] = 2;
                            spriteOffsetX[gameVars[26]] = facingRight[0] ? 8 : -8;
                            spriteX[gameVars[26]] = spriteX[0] + spriteOffsetX[gameVars[26]];
                            spriteY[gameVars[26]] = spriteY[0];
                            spriteOffsetY[gameVars[26]] = 0;
                            initSprite(gameVars[26], 105 + (spriteType[gameVars[26]] - 2) * 24);
                        }
                    } else if (playerStats[6] == 4) {
                        // movePlayer gets spriteVelX[0] here and again through moveX at the end of
                        // the pass, so class 4 requests that step twice per frame. After the apex
                        // on phase 2, the unit is set 32 ahead and 8 down.
                        movePlayer(spriteVelX[0], 0);
                        if (spriteGravity[0] < 0 && actorPhase[0] == 2) {
                            actorTimer[0] = 0;
                            spriteOffsetX[gameVars[26]] = facingRight[0] ? 32 : -32;
                            spriteOffsetY[gameVars[26]] = 8;
                            actorRotation[gameVars[26]] = 0;
                            initSprite(gameVars[26], 108 + (spriteType[gameVars[26]] - 2) * 24);
                        }
                    }
                    moveX = spriteVelX[0];
                }
            } else if (gameVars[25] != 35 && gameVars[25] != 38) {
                // State 12, contact with gameVars[92]. For a type other than 2 or 6, it lasts
                // while that unit's AI is 17 or 70.
                if (gameVars[25] == 12) {
                    if (spriteType[gameVars[92]] != 2 && spriteType[gameVars[92]] != 6) {
                        if (spriteAi[gameVars[92]] != 17 && spriteAi[gameVars[92]] != 70) {
                            gameVars[25] = 0;
                            spriteJumpVel[0] = 0;
                            spriteOffsetZ[0] = 0;
                        }
                    } else {
                        // For types 2 and 6 it lasts while the AI stays 17 and the count is 0 or
                        // more. Each frame with a direction in keyHeld2[1] takes 5 off the count
                        // when the unit is type 2, or when it is type 6 on phase 2 with a positive
                        // timer.
                        if ((spriteType[gameVars[92]] == 2 || actorPhase[gameVars[92]] == 2 && actorTimer[gameVars[92]] > 0)
                                && (keyHeld2[1] & (actionKeys[3] | actionKeys[4] | actionKeys[5] | actionKeys[6])) != 0) {
                            spriteCounter[0] -= 5;
                        }
                        if (spriteCounter[0] < 0 || spriteAi[gameVars[92]] != 17) {
                            gameVars[25] = 0;
                            spriteJumpVel[0] = 0;
                            spriteOffsetZ[0] = 0;
                        }
                    }
                } else if (gameVars[25] == 14) {
                    // charged shot
                    if (tryUseSpecial()) {
                        break;
                    }
                    // Each main-action press during the charge adds to gameVars[99].
                    if (isActionPressed(actionKeys[0])) {
                        gameVars[99]++;
                    }
                    if (actorTimer[0] < 0) {
                        // When animation 24 ends after at least 3 presses, animation 25 follows
                        // and the level counter restarts; otherwise the charge ends in state 0.
                        if (actorAnim[0] == 24 && gameVars[99] >= 3) {
                            updateCursorSprite(25);
                            gameVars[100] = 0;
                        } else {
                            gameVars[25] = 0;
                            updateCursorSprite(0);
                        }
                    } else if (actorFrame[0] == 6 && actorTimer[0] == 0) {
                        checkSaveEvent(15);
                        int hitIndex;
                        if (actorAnim[0] == 25) {
                            hitIndex = gameVars[100];
                        } else {
                            hitIndex = 2;
                        }
                        int shot = allocSprite(69, 65, 24, 418 - hitIndex, spriteX[0] + (facingRight[0] ? 40 : -40),
                                spriteY[0], 0);
                        spriteVelX[shot] = facingRight[0] ? 10 : -10;
                        spriteGravity[shot] = chargeShotLift[hitIndex];
                        spriteJumpVel[shot] = chargeShotHeight[hitIndex];
                        actorSkill[shot] = actorAnim[0] == 25 ? 500 : 100;
                        actorPhase2[shot] = 8;
                        facingRight[shot] = facingRight[0];
                        if (gameVars[100] < 2) {
                            gameVars[100]++;
                        }
                    }
                } else if (gameVars[25] == 5) {
                    // State 5 counts up with scrolling off for counts 1 to 23, drifting 4 per
                    // frame opposite the facing.
                    if (++spriteCounter[0] < 24) {
                        canScroll = false;
                        if (spriteJumpVel[0] < 0) {
                            if (spriteCounter[0] > 0 && spriteCounter[0] < 15) {
                                // Pulls an airborne height to the ground by count 14, because the
                                // divisor 15 - count shrinks to 1 and the last step subtracts the
                                // whole height. For example, -1400 at count 1 becomes -1400 -
                                // (-1400 / 14) = -1300.
                                spriteJumpVel[0] -= spriteJumpVel[0] / (15 - spriteCounter[0]);
                            }
                        } else {
                            spriteJumpVel[0] = 0;
                        }
                        if (spriteCounter[0] < cameraOffsets.length) {
                            spriteOffsetZ[0] += cameraOffsets[spriteCounter[0]];
                            if (cameraOffsets[spriteCounter[0]] == 18) {
                                checkSaveEvent(24);
                            }
                        } else {
                            spriteOffsetZ[0] = 0;
                            if (spriteCounter[0] == cameraOffsets.length) {
                                checkSaveEvent(24);
                            }
                        }
                        moveX = !facingRight[0] ? 4 : -4;
                    } else if (spriteCounter[0] > 32) {
                        gameVars[18] = 0;
                        if (gameVars[94] <= 0) {
                            clampSlotMinimum(playerStats[6]);
                            if (playerStats[5] >= 2 && --gameVars[95] < 0) {
                                startLevel(17);
                            } else {
                                // This return skips updateSprites. Otherwise gameVars[89] is
                                // cleared and gameVars[3] is set to 42.
                                if (!exitRequested && attackBoostBought) {
                                    setMode((byte) 1);
                                    return;
                                }
                                gameVars[89] = 0;
                                gameVars[3] = 42;
                                exitRequested = false;
                            }
                        } else {
                            gameVars[94]--;
                            dialogOpen = true;
                            resetGame();
                        }
                    }
                } else if (gameVars[25] == 36) {
                    // State 36 adds the speed to the height and 256 to the speed each frame, and
                    // ends when the height goes above 0. For example, a speed of -1024 lifts by
                    // 1024, then by 768 and so on, before falling back.
                    spriteJumpVel[0] += spriteGravity[0];
                    spriteGravity[0] += 256;
                    // From 3 the countdown fires on the third frame; from 0 it fires on the first,
                    // since the decrement happens before the test.
                    if (lastScript >= 0 && --lastScript <= 0) {
                        activeScript = 0;
                        lastScript = -1;
                    }
                    if (spriteJumpVel[0] > 0) {
                        spriteJumpVel[0] = 0;
                        spriteOffsetZ[0] = 0;
                        gameVars[25] = 0;
                    }
                }
            } else {
                // dash jump of states 35 and 38
                spriteJumpVel[0] -= spriteGravity[0];
                // Decay of 1024 per frame. From 5120 the height is back at 0 after 11 frames, but
                // landing needs it above 0, which first happens on the 12th. State 35 then goes to
                // state 11 through setFacing(false, 24), while 38 returns to state 0.
                spriteGravity[0] -= 1024;
                movePlayer(spriteVelX[0], 0);
                if (spriteJumpVel[0] > 0) {
                    if (gameVars[25] == 35) {
                        setFacing(false, 24);
                        actorTimer[0] = 0;
                        gameVars[25] = 11;
                    } else {
                        gameVars[25] = 0;
                        updateCursorSprite(2);
                    }
                    spriteJumpVel[0] = 0;
                } else if (spriteGravity[0] < 0 && actorPhase[0] == 2) {
                    actorTimer[0] = 0;
                }
            }
            // One movePlayer call per pass with the step chosen above, so a repeated pass moves
            // again.
            movePlayer(moveX, moveY);
        } while (repeat != 0);
        // Runs once per frame after the loop; the class 3 early return calls it itself, and the
        // setMode return skips it.
        updateSprites();
    }
}
