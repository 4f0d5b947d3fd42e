/*
 * Draws a scrollable "About" page: a centred title, a list of text lines clipped to a window below
 * it, and a scroll bar on the right. Lines are measured in characters against charsPerLine, and
 * longer ones are split into fixed-width rows by drawWrappedLine. The constructor uses countPages
 * to store in pageCount how many rows overflow the window. paintAbout reads pageCount together
 * with scrollOffset, a row count, to shift the text up and to place the scroll bar thumb.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AboutScreen {

    /**
     * Font.getFont(32, 0, 8) asks for the monospace face, plain style, small size; every width and
     * row height below derives from it.
     */
    public static final Font font = Font.getFont(32, 0, 8);

    /**
     * Width of one CJK glyph, used as the width of every character when deciding how many fit on a
     * row.
     */
    public static final int sampleCharWidth = font.charWidth('你');

    public static final int lineHeight = font.getHeight();

    private final int width = 240;
    private final int height = 260;

    /**
     * One less than the number of glyphs that fit across the width; a 12-pixel glyph gives 240 /
     * 12 - 1 = 19.
     */
    public final byte charsPerLine = (byte) (width / sampleCharWidth - 1);

    /**
     * Number of rows that do not fit the text window, not a count of screens; 0 means everything
     * fits.
     */
    public int pageCount;

    /**
     * Scroll position in rows; the text moves up by scrollOffset * lineHeight pixels, and the
     * thumb maths expects 0 to pageCount.
     */
    public int scrollOffset;

    private final String[] lines = {"【游戏名称】",
        "吞食天地2-赤壁之战",
        "【版本】", "1.0.0",
        "开发商：", "Example Studio Co., Ltd.",
        "【发行商】", "示例发行商",
        "【客服及联系方式】",
        "support@studio.example"};

    public AboutScreen() {
        // With lineHeight 14 the visible height is 260 - 14 + 3 - 22 = 227 pixels, or 16 whole
        // rows, so text taking 10 rows gives 10 - 16, clamped to 0.
        pageCount = countPages(lines, charsPerLine, height - lineHeight + 3 - 22);
    }

    public void paintAbout(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawLine(0, lineHeight + 1, width, lineHeight + 1);
        g.drawLine(0, 238, width, 238);

        int px = 0;
        int py = lineHeight + 3;

        g.setColor(0xF5E78C);
        g.setFont(font);
        g.drawString("关于", width / 2, 1, Graphics.TOP | Graphics.HCENTER);

        //draw texts
        g.setClip(px, py, width, height - py - 22);
        // Starting scrollOffset rows above the window top pushes scrolled-off rows outside the
        // clip set just above.
        drawLines(g, lines, 1 + px, py - scrollOffset * lineHeight, charsPerLine, 0xF5E78C);

        //draw scroll bar
        int scrollBarHeight = 200;
        g.setColor(0x530707);
        // Shift binds looser than minus, so (260 - 200) >> 1 = 30; the dark track spans 203 pixels
        // from y 29.
        g.fillRect(width - 6, (height - scrollBarHeight >> 1) - 1, 4, scrollBarHeight + 3);
        g.setColor(0xE6B664);
        if (pageCount > 0) {
            // The half-length thumb runs from y 31 at offset 0 to y 131 at offset pageCount; with
            // pageCount 4 and scrollOffset 2, 100 * 2 / 4 = 50 puts it at y 81.
            g.fillRect(width - 5, (height - scrollBarHeight >> 1) + (scrollBarHeight >> 1) * scrollOffset / pageCount + 1, 2, scrollBarHeight >> 1);
        } else {
            g.fillRect(width - 5, (height - scrollBarHeight >> 1) + 1, 2, scrollBarHeight);
        }

        // Restores the full clip so later drawing is not confined to the text window.
        g.setClip(0, 0, width, height);
    }

    /**
     * Counts rows in yLine so each entry starts below all earlier ones. An entry starting with a
     * space counts as length 0 and is drawn unwrapped on one row; each entry must be non-empty
     * because charAt(0) is read.
     */
    private final void drawLines(Graphics g, String[] lines, int x, int y, int maxCharNumInOneLine, int color) {
        int numLine = lines.length;
        int len = 0;
        int yLine = 0;

        g.setColor(color);

        for (int i = 0; i < numLine; i++) {
            len = lines[i].length();

            if (lines[i].charAt(0) == ' ') {
                len = 0;
            }

            if (len < maxCharNumInOneLine) {
                // Anchor 0 means top-left, so rows whose top is at or above 0, or at or below
                // height, are skipped.
                if (((y + yLine * lineHeight) > 0) && ((y + yLine * lineHeight) < height)) {
                    g.drawString(lines[i], x, y + yLine * lineHeight, 0);
                }
                yLine++;
            } else {
                this.drawWrappedLine(g, lines[i], maxCharNumInOneLine, x, y + yLine * lineHeight, color);
                // Advances len / max + 1 rows, the same count countPages uses; len 45 with max 19
                // gives 3.
                yLine += len / maxCharNumInOneLine + 1;
            }
        }
    }

    /**
     * Splits line into rows of maxNumChar characters, nLine being the ceiling of len / maxNumChar;
     * len 45 with max 19 gives rows at offsets 0, 19 and 38, the last holding 7 characters. An
     * empty line draws nothing.
     */
    private final void drawWrappedLine(Graphics g, String line, int maxNumChar, int x, int y, int color) {
        int len = line.length();
        int nLine = 0;

        if (len == 0) {
            return;
        } else {
            nLine = len / maxNumChar;
            if (len % maxNumChar != 0) {
                nLine++;
            }
        }

        g.setColor(color);

        if (len < maxNumChar) {
            g.drawSubstring(line, 0, len, x, y, 0);
        } else if (len % maxNumChar == 0) {
            for (int i = 0; i < nLine; i++) {
                if (((y + i * lineHeight) > 0) && ((y + i * lineHeight) < height)) {
                    g.drawSubstring(line, i * maxNumChar, maxNumChar, x, y + i * lineHeight, 0);
                }
            }
        } else if (len % maxNumChar != 0) {
            int i;

            for (i = 0; i < (nLine - 1); i++) {
                if (((y + i * lineHeight) > 0) && ((y + i * lineHeight) < height)) {
                    g.drawSubstring(line, i * maxNumChar, maxNumChar, x, y + i * lineHeight, 0);
                }
            }
            // After the loop i equals nLine - 1, so the remainder lands on the last row.
            if (((y + i * lineHeight) > 0) && ((y + i * lineHeight) < height)) {
                g.drawSubstring(line, (nLine - 1) * maxNumChar, len - (nLine - 1) * maxNumChar, x, y + i * lineHeight, 0);
            }
        }
    }

    /**
     * Counts one row for each entry shorter than maxCharNumInOneLine and len / max + 1 rows
     * otherwise, then subtracts the whole rows that presentRow pixels hold and clamps negatives to
     * 0.
     */
    public final int countPages(String[] lines, int maxCharNumInOneLine, int presentRow) {
        int rows = 0;
        int numLine = lines.length;
        int len = 0;

        for (int i = 0; i < numLine; i++) {
            len = lines[i].length();

            if (len < maxCharNumInOneLine) {
                rows++;
            } else {
                rows += len / maxCharNumInOneLine + 1;
            }
        }
        // rows that do not fit into the visible area
        rows = rows - presentRow / lineHeight;

        return rows < 0 ? 0 : rows;
    }
}
