/*
 * A Canvas that draws and drives the menu, dialog and startup or error screens, all from shared
 * static state. paintScreen draws the overlays chosen by gameVars[123] and the battleRequested,
 * dialogVisible and cutsceneRequested flags, and calls drawMessageBox for boxed text. paintState
 * draws the full-screen states picked by abortCode, and updateLogic moves between them: 1 loads
 * resources, 2 prepares the record store and slots, and 4, 11 and 12 react to the confirm key.
 * Positions are built from gameVars entries, with gameVars[11] used as the spacing between text
 * lines.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class MenuScreen
    extends Canvas
    implements unnamed.Listener, Runnable {

    int WIDTH = 176;
    int HEIGHT = 208;
    boolean started = false;
    static tenchi2 game;
    static Font smallFont;
    /**
     * Holds bit positions: callers shift 1 by an entry to build the mask that isActionHeld tests,
     * with entry 0 as confirm and entries 1 and 2 as the cursor keys.
     */
    static int[] keyCodes = new int[21];
    static int[] gameVars = new int[144];
    static int frameFlags;
    static int[] entryPos = new int[94];
    static int[] entryKind = new int[94];
    static int[] entryState = new int[94];
    static int[] entryFlags = new int[94];
    static int[] entryValue = new int[94];
    static int[] entryLink = new int[94];
    /**
     * Its 17 values are written in order as the first records of an empty store during abortCode
     * 2.
     */
    static int[] playerStats = new int[17];
    static boolean dialogVisible;
    static boolean battleRequested;
    static boolean cutsceneRequested;
    static Image[] imageCache = new Image[861];
    static short[] spriteDefs = new short[449];
    static short[][] itemGrid = new short[3][114];
    static short[] iconIds = new short[7];
    /**
     * Selects what paintState draws and what updateLogic does; updateLogic sets it to 12 whenever
     * it catches an exception.
     */
    static int abortCode;
    static int inputMode = 0;
    /**
     * Maps the speaker index in gameVars[125] to a spriteDefs index for the portrait; it is not
     * filled in this class.
     */
    static short[] portraitIndex;

    public void paintScreen(Graphics g) {

        // Screen state 9 is a full-screen page, and the return keeps the battle and dialog
        // overlays below from drawing over it.
        if (gameVars[123] == 9) {
            int mx;

            // The clip and fill are stretched by frameFlags upward and downward; for example,
            // frameFlags 3 gives y -6 and height 192, so the black area spans -6 to 186.
            mx = 0 - frameFlags * 2;
            g.setClip(0, mx, 180, 180 + frameFlags * 2 * 2);
            g.setColor(0x000000);
            g.fillRect(0, mx, 180, 180 + frameFlags * 2 * 2);

            // The title line is drawn only while bit 0 of gameVars[7] is clear.
            if ( (gameVars[7] & 1) == 0) {
                drawColoredText(g, getText(0, 1), 10,
                                0xff, 0xff, 0x00,
                                0xc0, 0xc0, 0x0);
            }

            g.setColor(0x0000ff);
            g.drawRect(7, 32, 165, 115);

            // A non-zero gameVars[125] shifts the name, portrait and body text down by 20 pixels
            // (y 63 instead of 43).
            int my = 43;
            if (gameVars[125] != 0) {
                my = 63;
            }

            drawShadowText(g,
                           getText(57, gameVars[125]), my + 4);
            // The portrait is centred across a 240-pixel width and in a 38-pixel band that begins
            // one line plus 8 below the name; a 32-pixel-wide image lands at x 104.
            drawImage2(g,
                       spriteDefs[portraitIndex[gameVars[125]]],
                       (240 -
                        getImageWidth(spriteDefs[portraitIndex[gameVars[125]]])) / 2,
                       (38 -
                        getImageHeight(spriteDefs[portraitIndex[gameVars[125]]])) / 2 +
                       (my + gameVars[11] + 8));
            drawMultilineText(g,
                              getText(66, gameVars[125]),
                              my + gameVars[11] + 50);

            drawColoredText(g, getText(0, 2), 207,
                            0xff, 0xff, 0x00,
                            0xc0, 0xc0, 0x0);
            return;
        }

        if (battleRequested) {
            g.setColor(0);
            {
                g.setClip(0,
                          0 - frameFlags * 2,
                          180,
                          HEIGHT + frameFlags * 2);
                g.fillRect(0,
                           0 - frameFlags * 2,
                           180,
                           HEIGHT + frameFlags * 2);
            }


            // A value of -1 in gameVars[133] means nothing is drawn over the cleared area; index 0
            // puts its text at y 40, and every other index puts it at y 82.
            if (gameVars[133] != -1) {
                drawImage2(g, itemGrid[0][113], 43, 16);

                int y;

                if (gameVars[133] == 0) {
                    y = 40;
                } else if (gameVars[133] == 1) {
                    y = 82;
                } else {
                    y = 82;
                }

                drawMultilineText(g, getText(54,
                                             gameVars[133]), y);
            }
        }

        if (dialogVisible) {
                drawMessageBox(g,
                               gameVars[125],
                               gameVars[121],
                               95);

            // An 8-pixel marker is centred on gameVars[134]. It is skipped once fully off the 0 to
            // 240 range and clamped when partly off: 238 gives offset 234, which is clamped to
            // 232, while 2 gives -2, which is clamped to 0.
            int offset = gameVars[134] - 4;
            if (offset + 8 >= 0 && offset < 240) {
                if (offset < 0) {
                    offset = 0;
                } else if (offset + 8 >= 240) {
                    offset = 240 - 8;
                }
                drawImage2(g, spriteDefs[128], offset, 95);
            }

            // Screen state 6 adds a two-row yes/no choice inside a bordered black box.
            if (gameVars[123] == 6) {

                int yesNoBoxWidth = 81;
                int yesNoBoxHeight = 46;
                int yesNoBoxX = 49;
                int yesNoBoxY = 97;

                g.setColor(0);
                g.fillRect(yesNoBoxX, yesNoBoxY, yesNoBoxWidth, yesNoBoxHeight);
                g.setColor(0xffffff);
                g.drawRect(yesNoBoxX, yesNoBoxY, yesNoBoxWidth, yesNoBoxHeight);

                // Centres two text rows in a 57-pixel band starting at 135; a line height of 16
                // gives 135 + 25/2 = 147.
                int positionOffset =
                    135 + (57 - gameVars[11] * 2) / 2;
                int alignmentOffset = (gameVars[11] - gameVars[9]) / 2;

                // Widths are scaled by 4/3 and centred in 240 pixels. The smaller x, which belongs
                // to the wider string, is used for both rows so they share a left edge.
                int x1 = (240 - (smallFont.stringWidth(getText(0, 3)) *
                                 4 / 3)) / 2;
                int x2 = (240 - (smallFont.stringWidth(getText(0, 4)) *
                                 4 / 3)) / 2;
                if (x1 > x2) {
                    x1 = x2;
                }
                drawCenteredText(g, getText(0, 3),
                                 x1,
                                 positionOffset + alignmentOffset);

                drawCenteredText(g, getText(0, 4),
                                 x1,
                                 positionOffset + gameVars[11] +
                                 alignmentOffset);

                // The cursor icon sits on row gameVars[128] and is centred vertically in the row
                // as if 16 pixels tall.
                drawImage2(g, iconIds[0],
                           70,
                           positionOffset + gameVars[128] * gameVars[11] +
                           (gameVars[11] - 16) / 2);
            }

            // A second message box, anchored at y 191, uses its own speaker and text from
            // gameVars[137] and gameVars[138].
            if (cutsceneRequested) {
                drawMessageBox(g,
                               gameVars[137],
                               gameVars[138],
                               191);
            }
        }
    }

    /**
     * Draws a text box whose bottom edge is boxBottomY. A non-zero type adds a framed portrait
     * slot at the left, and type 0 draws only the text panel from x 24. A negative textID draws
     * nothing.
     */
    public void drawMessageBox(Graphics g, int type,
                               int textID, int boxBottomY) {
        if (textID < 0) {
            return;
        }

        String text;
        // When gameVars[140] is not -1, a group-82 string plus a fixed separator is put in front
        // of the message.
        if (gameVars[140] != -1) {
            String s = getText(82, gameVars[140]);
            s = s + "\u3001%";
            s = s + getText(0, textID);
            text = s;
        } else {
            text = getText(0, textID);
        }

        // Each entry of the returned array is drawn as its own row, one line height apart.
        String lines[] = splitFormatArgs(text);

        int lineCount = lines.length;
        // The box height is the lines times the line height plus 10; two lines at 16 give 42.
        int offsetY = gameVars[11] * lineCount + 4 + 6;

        // Pushes text down by half the gap between gameVars[11] and gameVars[9] plus 2, and never
        // above the box top.
        int yOffset = 2 + (gameVars[11] - gameVars[9]);
        if (yOffset < 0) {
            yOffset = 0;
        }

        g.setColor(0);

        if (type != 0) {
            // a single line still gets a two-line box
            if (lineCount == 1) {
                yOffset += gameVars[11] / 2;
                lineCount = 2;
                offsetY = gameVars[11] * lineCount + 4;
            }

            // The top and height are scaled by 3/4; with bottom 95 and height 42, the box starts
            // at y 39 and is 31 tall.
            g.fillRect(0, (boxBottomY - offsetY) * 3 / 4, 177,
                       offsetY * 3 / 4);
            g.setColor(0xffffff);
            g.drawRect(0, (boxBottomY - offsetY) * 3 / 4, 177,
                       offsetY * 3 / 4);

            g.drawRect(2, (boxBottomY - offsetY) * 3 / 4, 23,
                       offsetY * 3 / 4);

            // Type 1 uses sprite 64, and each later type uses the next sprite, except that types 7
            // and 10 would reach 70 and 73 and fall back to 69.
            int imgId = 64 + type - 1;

            if (imgId == 70 ||
                imgId == 73) {
                imgId = 69;
            }

            drawImage2(g,
                       spriteDefs[imgId],
                       3,
                       boxBottomY - gameVars[11] * lineCount +
                       ( (gameVars[11] * lineCount - 32) / 2)
                       );
        } else {
            g.fillRect(24, (boxBottomY - offsetY) * 3 / 4, 153,
                       offsetY * 3 / 4);
            g.setColor(0xffffff);
            g.drawRect(24, (boxBottomY - offsetY) * 3 / 4, 153,
                       offsetY * 3 / 4);
        }

        for (int i = 0; i < lines.length; i++) {

            // When gameVars[127] is set, the first line is split into two pieces around a sprite
            // chosen by gameVars[127]. Because i is 0 here, the pieces are characters 0 to 1 and 6
            // to 8.
            if (i == 0 && gameVars[127] != 0) {

                try {
                    // Rebuilds cache slot 268 on each such draw; a failure is ignored so the text
                    // is still drawn.
                    imageCache[268 + i] = createPngImage(268 + i);
                } catch (Exception e) {
                }

                drawCenteredText(g, lines[i].substring(i * 9 + 0, i * 9 + 2),
                                 38,
                                 boxBottomY - offsetY +
                                 gameVars[11] * i +
                                 yOffset);


                // The sprite x is measured from a fixed two-character string scaled by 4/3 plus a
                // 6-pixel gap, and its bottom is aligned one pixel above the text baseline height.
                drawImage2(g,
                           spriteDefs[122 + gameVars[127] - 1],
                           38 +
                           g.getFont().stringWidth("\u654c\u5c06") * 4 / 3 + 6,
                           boxBottomY - offsetY +
                           gameVars[11] * i +
                           yOffset +
                           gameVars[9] - getImageHeight(spriteDefs[122 + gameVars[127] - 1]) - 1
                           );

                drawCenteredText(g, lines[i].substring(i * 9 + 6, i * 9 + 6 + 3),
                                 38 +
                                 g.getFont().stringWidth("\u654c\u5c06") * 4 / 3 + 6 +
                                 getImageWidth(spriteDefs[122 + gameVars[127] - 1]) + 6,
                                 boxBottomY - offsetY +
                                 gameVars[11] * i +
                                 yOffset);

            } else {

                drawCenteredText(g, lines[i],
                                 38,
                                 boxBottomY - offsetY +
                                 gameVars[11] * i +
                                 yOffset);
            }
            // With inputMode 1 and text 16, a marker follows gameVars[10] at 4 pixels per step on
            // the first row; gameVars[10] equal to 3 puts it at x 42.
            if (i == 0 && inputMode == 1 && textID == 16) {
                drawPixelMarker(g,
                                34 + gameVars[10] * 4 - 4,
                                boxBottomY - offsetY +
                                gameVars[11] * i +
                                yOffset + 2);
            }
        }

    }

    /**
     * Clears the screen and draws the startup, confirm and error texts chosen by abortCode. Any
     * exception is swallowed, so a failed paint leaves a partial frame.
     */
    public void paintState(Graphics g) {
        try {
            g.setColor(0);
            {
                // The fill is offset so that a 180-pixel area sits centred; a 240-wide canvas with
                // HEIGHT 208 starts at x -30 and y -14 with height 222.
                g.setClip(-(this.getWidth() - 180) / 2,
                          -(HEIGHT - 180) / 2,
                          this.getWidth(),
                          HEIGHT + (HEIGHT - 180) / 2);
                g.fillRect(-(this.getWidth() - 180) / 2,
                           -(HEIGHT - 180) / 2,
                           this.getWidth(),
                           HEIGHT + (HEIGHT - 180) / 2);
            }

            // States 4, 6 and 9 show two option rows at y 160, with cursor image 203 placed 20
            // pixels left of them on row gameVars[61], which updateLogic toggles.
            if (abortCode == 4 ||
                abortCode == 6 ||
                abortCode == 9) {

                int x1 = (240 - (smallFont.stringWidth(getText(169, 0)) * 4 / 3)) / 2;
                int x2 = (240 - (smallFont.stringWidth(getText(169, 1)) * 4 / 3)) / 2;
                if (x1 > x2) {
                    x1 = x2;
                }
                drawCenteredText(g, getText(169, 0), x1,
                                160 +
                                gameVars[11] * 0);
                drawCenteredText(g, getText(169, 1), x1,
                                 160 +
                                 gameVars[11] * 1);

                drawImage2(g, 203, x1 - 20,
                           160 +
                           gameVars[61] *
                           gameVars[11] + gameVars[12]);

            }
            if (abortCode == 12 ||
                abortCode == 11) {
                drawShadowText(g, getText(254, 16), 200);

            }

            switch (abortCode) {
                case 2: {
                    String str = "\u542f\u52a8\u4e2d";

                    g.setColor(0xffffff);
                    // Shown during abortCode 2 while the record store and slots are being
                    // prepared.
                    drawAlignedText(g, str, 0,
                                    102, 2);
                    break;
                }
                case 4:
                {
                    // Rows are spaced by the font height scaled by 4/3, matching the scaling used
                    // for the string widths.
                    drawShadowText(g, getText(254, 0), 40 +
                                   g.getFont().getHeight() *
                             4 / 3 * 0);
                    drawShadowText(g, getText(254, 1), 40 +
                             g.getFont().getHeight() * 4 / 3 * 1);
                    drawShadowText(g, getText(254, 2), 40 +
                             g.getFont().getHeight() *
                             4 / 3 * 2);

                    break;
                }
                case 11:
                case 12: {
                    if (abortCode == 12) {
                        drawShadowText(g,
                                       getText(254, 3), 40);
                        drawShadowText(g,
                                       getText(254, 4), 62);

                        drawShadowText(g,
                                       getText(254, 5), 84);
                        break;
                    }
                    // State 11 draws three fixed lines and then shares the last group-254 line
                    // with state 12, one row lower at 106.
                    if (abortCode == 11) {
                        drawShadowText(g, "\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u63a5\u7d9a", 40);
                        drawShadowText(g, "\u3057\u3066\u3044\u308b\u304b\u3001\u3000\u3000", 62);
                        drawShadowText(g, "\u304a\u786e\u304b\u3081\u4e0b\u3055\u3044\u3000", 84);

                        drawShadowText(g, getText(254, 5), 106);
                    }
                    break;
                }
                default:
                    break;
            }



        } catch (Exception ex) {
        }
    }

    /**
     * Advances the abortCode state machine one step per call. Some steps block for half a second,
     * and any exception moves the screen to error state 12.
     */
    public void updateLogic() {

        try {

            boolean ok = isActionHeld(1 << keyCodes[0]);

            // yes/no cursor toggles between its two entries
            if ((abortCode == 4 || abortCode == 6 || abortCode == 9) &&
                (isActionHeld(1 << keyCodes[1]) ||
                 isActionHeld(1 << keyCodes[2])) &&
                ++gameVars[61] > 1) {
                gameVars[61] = 0;
            }

            switch (abortCode) {
                // Frees memory and pauses before loadResources, then moves to state 2 for storage
                // setup.
                case 1:
                    try {
                        System.gc();

                        Thread.sleep(500L);
                    } catch (Exception ex) {
                    }
                    loadResources();
                    abortCode = 2;
                    break;
                case 2: {
                    try {
                        System.gc();
                        Thread.sleep(500L);
                    } catch (Exception ex) {
                    }

                    // Defaults are written only when the store is empty, so existing saved records
                    // are never overwritten; the store is closed before the slots are set up and
                    // saved.
                    RecordStore db = RecordStore.openRecordStore("tenchi", true);
                    if (db.getNumRecords() == 0) {
                        for (int j = 0; j < 17; j++) {
                            addRecordValue(db, playerStats[j]);
                        }
                    }
                    db.closeRecordStore();

                    initSlots();
                    saveSlots();
                    abortCode = 0;
                    break;
                }
                case 4:
                    if (ok) {
                        // Row 0 ends the MIDlet. The other row returns to state 0, clears
                        // gameVars[48] and resets the soft-key messages.
                        if (gameVars[61] == 0) {
                            ((MIDlet) game).notifyDestroyed();
                            break;
                        }
                        abortCode = 0;
                        gameVars[48] = 0;
                        setMessages("\u786e\u5b9a", "\u9000\u51fa");
                    }
                    break;
                case 11:
                case 12:
                    if (ok) {
                        game.exit();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
          // Errors from any state, including record store failures in state 2, land in state 12,
          // which paintState shows and where confirm calls game.exit().
          abortCode = 12;
        }

    }

}
