/*
 * Drives a 180-pixel-square scene on a canvas by drawing layered sprite lists and shadowed text,
 * and by running a per-frame script interpreter. Drawing methods take logical coordinates and
 * scale them by 3/4 onto the 180-pixel area, shifted by the horizontal scroll in gameVars[14].
 * resetState loads a script id and scene id into the shared gameVars registers and sets script
 * state 3. updateGame then advances scrolling, group shifts and per-slot actor movements each
 * frame before stepping the state machine in gameVars[123]. Its wait states hand control back to
 * stepScript once their condition holds, and startAction enters the action wait state. All game
 * data sits in static arrays indexed by actor number (94 entries) or movement slot (6).
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Listener;

final class MenuScreen extends Canvas implements Listener, Runnable {

    int screenWidth = 176;
    int screenHeight = 208;
    boolean paused = false;

    static Graphics sharedGraphics = null;
    static int selectedIndex;
    static int frameCount2;
    static int cameraY;
    static String[] messages = {"", ""};
    static int[] actionKeys = new int[7];
    static int[] keyCodes = new int[21];
    /**
     * Shared script and scene registers: [3] scene id, [8] random seed, [14] horizontal scroll,
     * [121] action step, [123] script state, [124] script id (-1 ends the run), [126] walk
     * distance, [129] scroll target, [130]/[131] scroll step and frame count, [132] wait flags,
     * [135]/[136] group shift frames and step.
     */
    static int[] gameVars = new int[144];
    static int frameFlags;
    static boolean[] flags = new boolean[20];
    /**
     * Per-actor tables, one entry per actor index; index 0 is the actor that the walk, jump and
     * move-to states in updateGame drive.
     */
    static int[] spriteX2 = new int[94];
    static int[] actorTimer2 = new int[94];
    static int[] actorAnim = new int[94];
    static int[] actorStun = new int[94];
    static int[] spriteType = new int[94];
    static int[] spriteX = new int[94];
    static int[] spriteY = new int[94];
    static int[] spriteOffsetY = new int[94];
    static int[] actorScore = new int[94];
    static int[] spriteVelX = new int[94];
    static int[] spriteVelY = new int[94];
    static int[] spriteGravity = new int[94];
    /**
     * Besides an offset, this holds the X target for movingX, for state 8 and for the wait bits 16
     * and 32.
     */
    static int[] spriteOffsetX = new int[94];
    /**
     * Y target shared by the movingY and driftingY movements.
     */
    static int[] actorWait = new int[94];
    /**
     * Floor value that ends a falling movement; the offset is clamped to it.
     */
    static int[] actorSpriteId = new int[94];
    static int[] baseY = new int[94];
    /**
     * Frame budget for timedMoveX; it is decremented before the check, so a value of N gives N-1
     * steps.
     */
    static int[] spriteCounter = new int[94];
    static int[] spriteCooldown = new int[94];
    static int[] actorSkill = new int[94];
    static boolean freshScene;
    static int[] playerStats = new int[17];
    static boolean sceneLocked;
    static boolean actionActive;
    /**
     * Maps each of the six movement slots to the actor index that the per-slot flags below move.
     */
    static short[] comboSlots = new short[6];
    static boolean[] movingX = new boolean[6];
    static boolean[] movingY = new boolean[6];
    static boolean[] driftingY = new boolean[6];
    static boolean[] timedMoveX = new boolean[6];
    static boolean[] falling = new boolean[6];
    static boolean[] awaitingScroll = new boolean[6];
    static boolean battleRequested;
    static boolean cutsceneRequested;
    static boolean actionConfirmed;
    /**
     * Maps sprite-list entry codes below 512, and digit sprites at spriteBase + digit, to the
     * image ids passed to drawImage2.
     */
    static short[] spriteDefs = new short[449];
    static short[][] itemGrid = new short[3][114];
    static short[] bonusData = new short[12];
    /**
     * Frame counter for the intro sequence in state 2 with action step 0; confirm is ignored there
     * until it reaches 45.
     */
    static int activeSprite = -2;
    /**
     * Extra vertical pixel offset added by every text and marker method, except while compactText
     * is true.
     */
    static int fontFallback = 0;
    static boolean compactText = false;
    private int lastKey = -1;

    // Draws a list of (sprite, x, y) triples back to front, clipped below offsetY
    public void drawSpriteList(Graphics graphics, short[] spriteList, int offsetY) {
        // The canvas origin sits at the top-left of the centred 180-pixel area, so negative
        // coordinates reach the margins; the two fills blank the top corner margins left and right
        // of it.
        graphics.setColor(0);
        graphics.setClip(-(this.getWidth() - 180) / 2, -(this.screenHeight - 180) / 2, this.getWidth(), this.screenHeight);
        graphics.fillRect(-(this.getWidth() - 180) / 2, -(this.screenHeight - 180) / 2, (this.getWidth() - 180) / 2, (this.screenHeight - 180) / 2);
        graphics.fillRect(180, -(this.screenHeight - 180) / 2, (this.getWidth() - 180) / 2, (this.screenHeight - 180) / 2);
        // Clip to the play area below the scaled offsetY, so nothing in the list draws over the
        // strip above it.
        graphics.setClip(0, offsetY * 3 / 4, 180, 180 - offsetY * 3 / 4);
        // Scene-dependent edge line: a coloured bottom line for scenes 4 to 8, or a black line
        // along the clip top for scene 10.
        if (gameVars[77] >= 4 && gameVars[77] <= 8) {
            graphics.setColor(5061642);
            graphics.drawLine(0, 179, 179, 179);
        } else if (gameVars[77] == 10) {
            graphics.setColor(0);
            graphics.drawLine(0, offsetY * 3 / 4, 179, offsetY * 3 / 4);
        }

        int index;
        int entry;
        for(index = spriteList.length - 3; index >= 0; index -= 3) {
            entry = spriteList[index];
            int x = spriteList[index + 1];
            int y = spriteList[index + 2];
            int width;
            // Entry codes: below 512 index spriteDefs, 1024 and up index bonusData by their low 10
            // bits, and codes from 512 to 1023 are not drawn at all.
            if (entry < 512 || entry >= 1024) {
                if (entry >= 1024) {
                    // bonusData images are right-anchored: x is their right edge, so the width is
                    // subtracted first.
                    width = this.getImageWidth(bonusData[entry & 1023]);
                    x -= width;
                } else {
                    width = this.getImageWidth(spriteDefs[entry]);
                    // In scene 9 the triple at index 357 is drawn twice, 13 units apart, so the
                    // culling width is widened to cover both copies.
                    if (gameVars[77] == 9 && index == 357) {
                        width += 13;
                    }
                }

                // Horizontal culling in logical units: an image is drawn only if some part of it
                // lies between 0 and 240, which maps onto the 180-pixel width after scaling by
                // 3/4.
                if (x + gameVars[14] > -width && x + gameVars[14] < 240) {
                    if (entry < 512) {
                        if (gameVars[77] == 9 && index == 357) {
                            this.drawImage2(graphics, spriteDefs[entry], x + gameVars[14], y + offsetY);
                            x += 13;
                        }

                        if (gameVars[77] == 1) {
                            if (index == 6) {
                                graphics.setColor(3678482);
                                // These strips use scaled coordinates directly; for example x +
                                // scroll + width - 2 = 100 puts the strip at pixel column 75.
                                graphics.fillRect((x + gameVars[14] + width - 2) * 3 / 4, (y + offsetY + 30) * 3 / 4, 1, 13);
                            } else if (index == 9) {
                                graphics.setColor(5531271);
                                graphics.fillRect((x + gameVars[14] + width - 2) * 3 / 4, (y + offsetY + 4) * 3 / 4, 1, 3);
                            }
                        }

                        // One-unit vertical nudges for particular image ids, applied just before
                        // drawing.
                        if (gameVars[77] == 6 && spriteDefs[entry] >= 463 && spriteDefs[entry] <= 466) {
                            ++y;
                        }

                        if (spriteDefs[entry] == 411) {
                            --y;
                        }

                        if (spriteDefs[entry] == 428) {
                            ++y;
                        }

                        if (spriteDefs[entry] == 470) {
                            ++y;
                        }

                        if (spriteDefs[entry] == 477) {
                            ++y;
                        }

                        if (spriteDefs[entry] == 478) {
                            ++y;
                        }

                        if (spriteDefs[entry] == 506) {
                            ++y;
                        }

                        this.drawImage2(graphics, spriteDefs[entry], x + gameVars[14], y + offsetY);
                    } else if (entry >= 1024) {
                        // bonusData images go through the transformed draw with mode 2 instead of
                        // drawImage2.
                        this.drawImageTransformed(graphics, bonusData[entry & 1023], x + gameVars[14], y + offsetY, 2);
                    }
                }
            }
        }

        // Leaves the clip over the 180-pixel area, extended upward by twice frameFlags, for
        // drawing that follows.
        graphics.setClip(0, 0 - frameFlags * 2, 180, 180 + frameFlags * 2);
    }


    /**
     * Draws s centred at pixel column 90 with a one-pixel down-right shadow; y is logical and
     * scaled by 3/4.
     */
    public void drawShadowText(Graphics g, String s, int y) {
        int yOff = this.fontFallback;
        if (this.compactText) {
            yOff = 0;
        }

        g.setColor(6316287);
        // Anchor 1 | 16 is the MIDP HCENTER | TOP pair.
        g.drawString(s, 91, y * 3 / 4 + 1 + yOff, 1 | 16);
        g.setColor(16777215);
        // In scene 97 one specific title string is drawn in red rather than white.
        if (gameVars[3] == 97 && s.equals("QQ游戏中心")) {
            g.setColor(16711680);
        }

        g.drawString(s, 90, y * 3 / 4 + yOff, 1 | 16);
    }

    /**
     * Same centring as drawShadowText but with the outline colour drawn at the four one-pixel
     * neighbours, giving a full outline.
     */
    public void drawOutlinedText(Graphics g, String s, int y) {
        int yOff = this.fontFallback;
        if (this.compactText) {
            yOff = 0;
        }

        g.setColor(6316287);
        g.drawString(s, 91, y * 3 / 4 + yOff, 1 | 16);
        g.drawString(s, 89, y * 3 / 4 + yOff, 1 | 16);
        g.drawString(s, 90, y * 3 / 4 + 1 + yOff, 1 | 16);
        g.drawString(s, 90, y * 3 / 4 - 1 + yOff, 1 | 16);
        g.setColor(16777215);
        g.drawString(s, 90, y * 3 / 4 + yOff, 1 | 16);
    }

    /**
     * Shadowed centred text whose text and shadow colours are given as RGB components.
     */
    public void drawColoredText(Graphics g, String s, int y, int r, int green, int b, int shR, int shG, int shB) {
        int yOff = this.fontFallback;
        if (this.compactText) {
            yOff = 0;
        }

        g.setColor(shR, shG, shB);
        g.drawString(s, 91, y * 3 / 4 + 1 + yOff, 1 | 16);
        g.setColor(r, green, b);
        g.drawString(s, 90, y * 3 / 4 + yOff, 1 | 16);
    }

    /**
     * Despite its placement rules elsewhere, this anchors LEFT | TOP at the scaled x, with a
     * down-right shadow.
     */
    public void drawCenteredText(Graphics g, String s, int x, int y) {
        int yOff = this.fontFallback;
        if (this.compactText) {
            yOff = 0;
        }

        g.setColor(6316287);
        g.drawString(s, x * 3 / 4 + 1, y * 3 / 4 + 1 + yOff, 4 | 16);
        g.setColor(16777215);
        g.drawString(s, x * 3 / 4, y * 3 / 4 + yOff, 4 | 16);
    }

    /**
     * Right-anchored variant of the shadowed text at the scaled x.
     */
    public void drawRightText(Graphics g, String s, int x, int y) {
        int yOff = this.fontFallback;
        if (this.compactText) {
            yOff = 0;
        }

        g.setColor(6316287);
        g.drawString(s, x * 3 / 4 + 1, y * 3 / 4 + 1 + yOff, 8 | 16);
        g.setColor(16777215);
        g.drawString(s, x * 3 / 4, y * 3 / 4 + yOff, 8 | 16);
    }

    /**
     * Draws in the current colour with no shadow: align 2 centres at column 90 and ignores x, 1
     * right-anchors, anything else left-anchors; x is returned unchanged.
     */
    public int drawAlignedText(Graphics g, String s, int x, int y, int align) {
        int yOff = this.fontFallback;
        if (this.compactText) {
            yOff = 0;
        }

        if (align == 2) {
            g.drawString(s, 90, y * 3 / 4 + yOff, 1 | 16);
        } else if (align == 1) {
            g.drawString(s, x * 3 / 4, y * 3 / 4 + yOff, 8 | 16);
        } else {
            g.drawString(s, x * 3 / 4, y * 3 / 4 + yOff, 4 | 16);
        }

        return x;
    }

    // Lines are separated by '%'; returns the number of lines drawn
    public int drawMultilineText(Graphics g, String text, int y) {
        int lines = 0;

        int idx;
        // Each '%' ends a line; an empty segment, such as between "%%", is not drawn but still
        // advances y and counts.
        while ((idx = text.indexOf("%")) != -1) {
            if (idx != 0) {
                this.drawShadowText(g, text.substring(0, idx), y);
            }

            text = text.substring(idx + 1);
            // The step is font height times 4/3 because drawShadowText scales y by 3/4, so the
            // lines land one font height apart.
            y += g.getFont().getHeight() * 4 / 3;
            ++lines;
        }

        // The text after the last '%' is always drawn, so "A%%B" returns 3 with a blank middle
        // line.
        ++lines;
        this.drawShadowText(g, text, y);
        return lines;
    }

    /**
     * Splits text at '%' into an array sized from the separator count, skipping empty segments;
     * "a%b" gives {"a", "b"}, while "a%%b" gives {"a", "b", null}.
     */
    public String[] splitFormatArgs(String text) {
        String[] parts = (String[])null;
        int count = 0;

        int idx;
        // Searching starts at idx + 1, so a '%' at position 0 is not counted.
        for(idx = 0; (idx = text.indexOf("%", idx + 1)) != -1; ++count) {
        }

        parts = new String[count + 1];
        int i;
        // Peels one segment per pass; i advances only for non-empty segments, so leading or
        // doubled separators leave trailing null entries.
        for(i = 0; (idx = text.indexOf("%")) != -1; text = text.substring(idx + 1)) {
            if (idx != 0) {
                parts[i] = text.substring(0, idx);
                ++i;
            }
        }

        // The remainder after the last separator fills the next free entry.
        parts[i] = text;
        return parts;
    }

    public void drawPixelMarker(Graphics g, int x, int y) {
        int yOff = this.fontFallback;
        if (this.compactText) {
            yOff = 0;
        }

        g.setColor(16777215);
        // Two white pixels on a diagonal at the scaled position.
        g.drawLine(x * 3 / 4 + 0, y * 3 / 4 + 0 + yOff, x * 3 / 4 + 0, y * 3 / 4 + 0 + yOff);
        g.drawLine(x * 3 / 4 + 1, y * 3 / 4 + 1 + yOff, x * 3 / 4 + 1, y * 3 / 4 + 1 + yOff);
        g.setColor(6316287);
        g.drawLine(x + 2, y + 2 + yOff, x + 2, y + 2 + yOff);
    }

    // Linear congruential generator; the seed is kept in gameVars[8]
    public int nextRandom(int max) {
        // The multiply overflows and wraps, but only the low 15 bits are kept, giving a seed from
        // 0 to 32767.
        gameVars[8] = gameVars[8] * 1103515245 + 12345;
        gameVars[8] &= 32767;
        // Scales the seed into 0 to max-1 for a positive max; from seed 0 the new seed is 12345
        // and max 10 returns 123450 / 32768 = 3.
        return gameVars[8] * max / 32768;
    }

    // Draws value digit by digit with digit sprites, starting at the given divisor
    public void drawNumber(Graphics graphics, int x, int y, int spacing, int value, int div, int spriteBase) {
        int v = value;
        int divisor = div;
        int remaining = value;

        int posX = x;
        do {
            // v never changes, so leading zeros are skipped but still advance posX, keeping
            // numbers right-aligned; value 42 with div 1000 draws 4 and 2 in the third and fourth
            // positions, and value 0 draws a single 0 only at divisor 1.
            if (v >= divisor || divisor == 1) {
                // value must stay below 10 * div for every digit to be 0 to 9.
                int digit = remaining / divisor;
                this.drawImage2(graphics, spriteDefs[spriteBase + digit], posX, y);
                remaining -= digit * divisor;
            }
            posX += spacing;
            divisor /= 10;
        } while (divisor != 0);

    }

    /**
     * Writes playerStats into record positions 1 to 17 (index plus one); any slot of 17 or more
     * writes all seventeen.
     */
    public void restoreSavedSlots(int slot) {
        int idx;
        if (slot >= 17) {
            for(idx = 0; idx < 17; ++idx) {
                this.writeRecordValue(idx + 1, playerStats[idx]);
            }

        } else {
            this.writeRecordValue(slot + 1, playerStats[slot]);
        }
    }

    /**
     * Reads record positions 1 to 17 back into playerStats, the reverse of restoreSavedSlots.
     */
    public void saveSlots() {
        for(int i = 0; i < 17; ++i) {
            playerStats[i] = this.readRecordValue(i + 1);
        }

    }

    /**
     * Prepares a script run: stores the script and scene ids, clears waits, movements and pending
     * requests, and sets state 3 so the next updateGame starts stepping the script at once.
     */
    public void resetState(int scriptId, int sceneId) {
        // lastKey is zeroed only when script 0 is loaded.
        if (scriptId == 0) {
            lastKey = 0;
        }

        gameVars[124] = scriptId;
        gameVars[123] = 3;
        gameVars[122] = 0;
        gameVars[126] = 0;
        battleRequested = false;
        gameVars[121] = -1;
        gameVars[125] = 0;
        actionActive = false;
        gameVars[134] = 512;
        gameVars[140] = -1;
        actionConfirmed = false;
        actorStun[0] = 0;
        // When bit 0 of gameVars[65] is set, the vertical offset and timer of actor 0 are kept
        // across the reset.
        if ((gameVars[65] & 1) == 0) {
            spriteOffsetY[0] = 0;
            actorTimer2[0] = 0;
        }

        gameVars[129] = -1;
        gameVars[131] = 0;
        gameVars[135] = 0;

        int i;
        for(i = 0; i < 6; ++i) {
            movingX[i] = false;
            movingY[i] = false;
            driftingY[i] = false;
            timedMoveX[i] = false;
            falling[i] = false;
            awaitingScroll[i] = false;
        }

        // Actors 65 to 88 of types 68, 69, 75 or 256 are removed; other types in that range
        // survive.
        for(i = 65; i < 89; ++i) {
            if (spriteType[i] == 69 || spriteType[i] == 68 || spriteType[i] == 256 || spriteType[i] == 75) {
                clearSprite(i);
                spriteType[i] = 0;
            }
        }

        gameVars[132] = 0;
        cutsceneRequested = false;
        gameVars[137] = 0;
        gameVars[138] = -1;
        freshScene = true;
        sceneLocked = false;
        gameVars[25] = 0;
        gameVars[20] = 0;
        gameVars[3] = sceneId;
    }

    public void updateGame() {
        // State 0 means no script run is active, so nothing moves or steps.
        if (this.gameVars[123] == 0) {
            return;
        }

        int i;
        // Scroll toward the target position gameVars[129] (compared against -gameVars[14]) 4 units
        // per frame, then pass the remaining difference target + gameVars[14] as a final step and
        // clear the target.
        if (this.gameVars[129] >= 0) {
            if (-this.gameVars[14] > this.gameVars[129]) {
                this.scrollView(-4);
                if (-this.gameVars[14] <= this.gameVars[129]) {
                    this.scrollView(this.gameVars[129] + this.gameVars[14]);
                    this.gameVars[129] = -1;
                }
            } else {
                this.scrollView(4);
                if (-this.gameVars[14] >= this.gameVars[129]) {
                    this.scrollView(this.gameVars[129] + this.gameVars[14]);
                    this.gameVars[129] = -1;
                }
            }
        }

        if (this.gameVars[135] > 0) {
            --this.gameVars[135];

            // Shifts actors 1 to 32 by gameVars[136] per frame; while frames remain each gets
            // animation 94 + (type - 2) * 24, re-initialised only if different so it isn't
            // restarted every frame, and on the last frame 93 + (type - 2) * 24, e.g. 118 then 117
            // for type 3.
            for(i = 1; i < 33; ++i) {
                if (spriteType[i] != 0) {
                    spriteX[i] += this.gameVars[136];
                    if (this.gameVars[135] != 0) {
                        if (actorAnim[i] != 94 + (spriteType[i] - 2) * 24) {
                            this.initSprite(i, 94 + (spriteType[i] - 2) * 24);
                        }
                    } else {
                        this.initSprite(i, 93 + (spriteType[i] - 2) * 24);
                    }
                }
            }
        }

        // Fixed-rate scroll of gameVars[130] per frame for gameVars[131] frames; wait bit 4
        // watches this counter.
        if (this.gameVars[131] > 0) {
            --this.gameVars[131];
            this.scrollView(this.gameVars[130]);
        }

        // Per-slot scripted movements
        for(i = 0; i < 6; ++i) {
            int actor = comboSlots[i];
            if (this.movingX[i]) {
                // Approaches the X target by spriteVelX, which is treated as a positive speed, and
                // clamps on arrival so it never overshoots.
                if (spriteX[actor] > spriteOffsetX[actor]) {
                    spriteX[actor] -= spriteVelX[actor];
                    if (spriteX[actor] <= spriteOffsetX[actor]) {
                        spriteX[actor] = spriteOffsetX[actor];
                        this.movingX[i] = false;
                    }
                } else {
                    spriteX[actor] += spriteVelX[actor];
                    if (spriteX[actor] >= spriteOffsetX[actor]) {
                        spriteX[actor] = spriteOffsetX[actor];
                        this.movingX[i] = false;
                    }
                }
            }

            if (this.movingY[i]) {
                if (spriteY[actor] > actorWait[actor]) {
                    spriteY[actor] -= spriteVelY[actor];
                    if (spriteY[actor] <= actorWait[actor]) {
                        spriteY[actor] = actorWait[actor];
                        this.movingY[i] = false;
                    }
                } else {
                    spriteY[actor] += spriteVelY[actor];
                    if (spriteY[actor] >= actorWait[actor]) {
                        spriteY[actor] = actorWait[actor];
                        this.movingY[i] = false;
                    }
                }
            }

            if (this.driftingY[i]) {
                // Velocity is signed here: a positive speed moves while y is below the target, a
                // negative one while above; there is no clamp, so the last step can pass the
                // target, and a zero speed never clears the flag.
                if ((spriteVelY[actor] <= 0 || spriteY[actor] < actorWait[actor]) && (spriteVelY[actor] >= 0 || spriteY[actor] > actorWait[actor])) {
                    spriteY[actor] += spriteVelY[actor];
                } else {
                    this.driftingY[i] = false;
                }
            }

            if (this.timedMoveX[i]) {
                --spriteCounter[actor];
                if (spriteCounter[actor] > 0) {
                    spriteX[actor] += spriteVelX[actor];
                } else {
                    this.timedMoveX[i] = false;
                }
            }

            if (this.falling[i]) {
                spriteOffsetY[actor] += spriteGravity[actor];
                // Gravity grows by 256 each frame, so the offset accelerates until it passes the
                // floor in actorSpriteId.
                spriteGravity[actor] += 256;
                if (spriteOffsetY[actor] > actorSpriteId[actor]) {
                    spriteOffsetY[actor] = actorSpriteId[actor];
                    this.falling[i] = false;
                }
            }
        }

        // Run script steps until one of them has to wait for the next frame
        boolean keepRunning = true;
        while (keepRunning && this.gameVars[124] != -1) {
            int n;
            int current;
            switch(this.gameVars[123]) {
                case 1:
                    // stepScript returns whether the loop should go on within this frame.
                    keepRunning = this.stepScript();
                    break;
                case 2:
                    // Countdown image: gameVars[139] drops each frame and at 10 and at 0 the image
                    // in itemGrid[0][113] is reloaded; for kind 1 the index is 18 - gameVars[139]
                    // / 10, giving 17 then 18.
                    if (this.gameVars[133] != -1) {
                        --this.gameVars[139];
                        if (this.gameVars[139] == 10 || this.gameVars[139] == 0) {
                            if (this.gameVars[133] == 0) {
                                itemGrid[0][113] = (short)this.loadDynamicImage(itemGrid[0][113], 15, 0);
                            } else if (this.gameVars[133] == 1) {
                                itemGrid[0][113] = (short)this.loadDynamicImage(itemGrid[0][113], 289 - this.gameVars[139] / 10 - 271, 0);
                            } else if (this.gameVars[133] == 2) {
                                itemGrid[0][113] = (short)this.loadDynamicImage(itemGrid[0][113], 16, 0);
                            }
                        }
                    }

                    // Auto-walk: while gameVars[126] stays positive the view scrolls, the distance
                    // drops by 4 and actor 0 is pulled right 8 per frame toward x 60, snapping to
                    // 60 once the walk ends.
                    if (this.gameVars[126] > 0) {
                        this.scrollView(6);
                        this.gameVars[126] -= 4;
                        if (this.gameVars[126] <= 0 && actorAnim[0] != 0 && (this.gameVars[65] & 1) == 0) {
                            this.updateCursorSprite(0);
                        }

                        this.movePlayer(2, 0);
                        if (spriteX[0] < 60) {
                            if (this.gameVars[126] <= 0) {
                                spriteX[0] = 60;
                            } else {
                                spriteX[0] += 8;
                                if (spriteX[0] > 60) {
                                    spriteX[0] = 60;
                                }
                            }
                        }
                    } else {
                        // Action step 0 plays an intro: the first frame registers three entries,
                        // later frames fire onMediaEnd at counter values 1, 2 and 14, and 16 jumps
                        // to 35 before the increment.
                        if (this.gameVars[121] == 0) {
                            if (activeSprite == 0) {
                                activeSprite = 1;
                                this.onPointerDown(0, 1);
                                this.onPointerDown(1, 3 + this.gameVars[43]);
                                this.onPointerDown(2, 2);
                            } else {
                                current = activeSprite;
                                int direction = 1;
                                if (current == 1) {
                                    this.onMediaEnd(1);
                                } else if (current == 2) {
                                    if (direction == 0) {
                                        --activeSprite;
                                    } else {
                                        this.onMediaEnd(3 + this.gameVars[43]);
                                    }
                                } else if (current == 3) {
                                    if (direction == 0) {
                                        --activeSprite;
                                    }
                                } else if (current == 14) {
                                    this.onMediaEnd(2);
                                } else if (current == 15) {
                                    if (direction == 0) {
                                        --activeSprite;
                                    }
                                } else if (current == 16) {
                                    activeSprite = 35;
                                }

                                if (++activeSprite > 100) {
                                    activeSprite = 100;
                                }
                            }
                        }

                        // Confirm is accepted from the action key or key 0, or from key 17 in
                        // scene 38; during the intro it only resumes the script once the counter
                        // reaches 45.
                        if (this.isActionHeld(actionKeys[0] | 1 << keyCodes[0]) || this.isActionHeld(keyCodes[17]) && this.gameVars[3] == 38) {
                            selectedIndex = 0;
                            if (this.gameVars[121] != 0 || activeSprite >= 45) {
                                this.gameVars[123] = 1;
                                actionConfirmed = true;
                            }
                        }
                    }

                    keepRunning = false;
                    break;
                case 3:
                    // Resumes stepping without yielding, so a freshly reset script starts on the
                    // same frame.
                    this.gameVars[123] = 1;
                    break;
                case 4:
                    if (this.gameVars[3] == 13 || this.gameVars[3] == 23) {
                        this.setMessages(messages[0], "商城");
                    }

                    // Setting the script id to -1 ends the run and leaves the loop.
                    this.gameVars[124] = -1;
                    spriteVelY[0] = 0;
                    break;
                // Jump over a gap: actor 0 and the view advance 8 per frame; the launch happens
                // only if gameVars[126] passes exactly through 16, that is it starts at 16 plus a
                // multiple of 8.
                case 5:
                    this.gameVars[126] -= 8;
                    spriteX[0] += 8;
                    this.scrollView(8);
                    if (this.gameVars[126] == 16) {
                        spriteGravity[0] = -2688;
                        this.updateCursorSprite(8);
                    } else if (this.gameVars[126] < 16) {
                        spriteOffsetY[0] += spriteGravity[0];
                        spriteGravity[0] += 192;
                        // Landing requires the actor to be falling and below offset 0; it then
                        // snaps to 0 and resumes the script.
                        if (spriteGravity[0] > 0 && spriteOffsetY[0] > 0) {
                            spriteOffsetY[0] = 0;
                            this.gameVars[123] = 1;
                            this.updateCursorSprite(0);
                            this.gameVars[25] = 0;
                            if (this.gameVars[124] == 23) {
                                this.gameVars[102] = 320;
                            }
                        }
                    }

                    keepRunning = false;
                    break;
                case 6:
                    // Either toggle input flips bit 0 of gameVars[128]; confirm resumes the script
                    // and clears gameVars[127].
                    if (this.isActionHeld(1 << keyCodes[1] | 1 << keyCodes[2]) || this.isActionHeld(actionKeys[3] | actionKeys[4])) {
                        this.gameVars[128] ^= 1;
                    } else if (this.isActionHeld(actionKeys[0] | 1 << keyCodes[0])) {
                        this.gameVars[123] = 1;
                        this.gameVars[127] = 0;
                    }

                    keepRunning = false;
                    break;
                case 7:
                    // Slides actor gameVars[76] left 4 per frame until it is past x -32.
                    spriteX[this.gameVars[76]] -= 4;
                    if (spriteX[this.gameVars[76]] < -32) {
                        this.gameVars[123] = 1;
                        this.gameVars[127] = 0;
                    }

                    keepRunning = false;
                    break;
                case 8:
                    spriteX[0] += spriteVelX[0];
                    // Stops once actor 0 reaches or passes its X target in the direction of
                    // travel, then snaps to it.
                    if (spriteVelX[0] < 0 && spriteX[0] < spriteOffsetX[0] || spriteVelX[0] > 0 && spriteX[0] > spriteOffsetX[0]) {
                        spriteX[0] = spriteOffsetX[0];
                        this.gameVars[123] = 1;
                    }

                    keepRunning = false;
                    break;
                case 9:
                    // On the key the run also clears the pending action and battle request and
                    // goes on in the same frame.
                    if (this.isActionHeld(1 << keyCodes[0])) {
                        actionActive = false;
                        battleRequested = false;
                        this.gameVars[123] = 1;
                        this.gameVars[127] = 0;
                        keepRunning = true;
                        break;
                    }

                    keepRunning = false;
                    break;
                case 10:
                    // Wait until every movement selected by the flags in gameVars[132] has finished
                    if ((this.gameVars[132] & 1) != 0) {
                        if (this.gameVars[129] < 0) {
                            this.gameVars[123] = 1;
                        } else if (this.isActionHeld(actionKeys[0] | 1 << keyCodes[0])) {
                            this.scrollView(this.gameVars[129] + this.gameVars[14]);
                            this.gameVars[123] = 1;
                        }
                    } else if ((this.gameVars[132] & 2) != 0) {
                        for(n = 0; n < 6 && !this.movingX[n]; ++n) {
                        }

                        if (n == 6) {
                            this.gameVars[123] = 1;
                        }
                    } else if ((this.gameVars[132] & 64) != 0) {
                        for(n = 0; n < 6 && !this.movingY[n]; ++n) {
                        }

                        if (n == 6) {
                            this.gameVars[123] = 1;
                        }
                    } else if ((this.gameVars[132] & 128) != 0) {
                        for(n = 0; n < 6 && !this.driftingY[n]; ++n) {
                        }

                        if (n == 6) {
                            this.gameVars[123] = 1;
                        }
                    } else if ((this.gameVars[132] & 4) != 0) {
                        if (this.gameVars[131] <= 0) {
                            this.gameVars[123] = 1;
                        }
                    } else if ((this.gameVars[132] & 8) != 0) {
                        for(n = 0; n < 6 && !this.falling[n]; ++n) {
                        }

                        if (n == 6) {
                            this.gameVars[123] = 1;
                        }
                    } else if ((this.gameVars[132] & 16) != 0) {
                        if (spriteX[0] < spriteOffsetX[0]) {
                            this.gameVars[123] = 1;
                        }
                    } else if ((this.gameVars[132] & 32) != 0) {
                        // Breaks at the first slot whose scrolled x is still short of its target,
                        // leaving n below 6; reached slots store their current scrolled x as their
                        // new target.
                        for(n = 0; n < 6; ++n) {
                            if (this.awaitingScroll[n]) {
                                current = comboSlots[n];
                                int scrolledX = spriteX[current] - this.gameVars[14];
                                if (scrolledX < spriteOffsetX[current]) {
                                    break;
                                }

                                spriteOffsetX[current] = spriteX[current] - this.gameVars[14];
                                this.awaitingScroll[n] = false;
                            }
                        }

                        if (n == 6) {
                            this.gameVars[123] = 1;
                        }
                    }

                    // gameVars[132] is cleared only when the wait ends, so the flags stay armed
                    // across frames.
                    if (this.gameVars[123] == 1) {
                        this.gameVars[132] = 0;
                    }

                    keepRunning = false;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Enters the action wait state (2) with the given step; step 0 runs the intro sequence there,
     * and updateGame returns to state 1 on confirm.
     */
    public void startAction(int step) {
        this.gameVars[121] = step;
        actionActive = true;
        this.gameVars[123] = 2;
    }

}
