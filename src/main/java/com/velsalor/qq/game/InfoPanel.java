/*
 * Renders two scrollable full-screen text pages, an about page and a help page. Each page has a
 * title, green lines above and below a clipped text frame, and a scroll indicator on the right
 * edge. The constructor derives how many characters fit on a line from the screen width and the
 * width of one CJK glyph, then counts for each page how many rows overflow the frame. The public
 * scrollPos is the shared scroll state: the paint methods shift the text up by scrollPos rows and
 * place the indicator by comparing scrollPos with the page's overflow count. drawLines and
 * drawWrapped lay text out by a fixed character count, not by measured pixel width.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InfoPanel {
    /**
     * The small monospace font fixes every metric below; all layout assumes each character is as
     * wide as one CJK glyph.
     */
    public static final Font font = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * hanWidth is the width of one full-width CJK character in this font and lineHeight is the row
     * pitch; both are computed once when the class loads.
     */
    public static final int hanWidth = font.charWidth('好'), lineHeight = font
            .getHeight();

    /**
     * Defaults only; the constructor always overwrites both with the real screen size.
     */
    private int width = 176;
    private int height = 208;
    /**
     * Index of the first visible row; each unit shifts the text up by one lineHeight.
     */
    public int scrollPos = 0;
    /**
     * Rows by which each page exceeds its frame, zero when it fits; the paint methods divide by
     * these to place the scroll thumb.
     */
    public int aboutLineCount = 0, helpLineCount = 0;
    /**
     * Computed in the constructor from the actual screen width.
     */
    private final int charsPerLine;

    // 关于页面的内容
    private final String[] aboutText = new String[] { "【游戏名称】", "吞食天地2-赤壁之战", "【版本】", "1.0.0", "开发商：",
            "SAMPLE GAMES INC.", "【发行商】", "示例发行", "【客服及联系方式】", "support@studio.example" };

    // 帮助页面的内容
    private final String[] helpText = new String[] { "【人物移动】", "导航键上、下、左、右",
            "【攻击】", "数字键7、数字键9或导航键中键",
            "【跳跃】", "数字键*号键或数字键#号键",
            "【绝招】", "数字键0",
            "【更改设定】", "在设定菜单中的“操作”选项可以更改操作模式" };

    public InfoPanel(int width, int height) {
        this.width = width;
        this.height = height;
        // One character is held back as margin; for example, a 176-pixel screen with 12-pixel
        // glyphs gives 176 / 12 - 1 = 13 characters per line.
        this.charsPerLine = this.width / hanWidth - 1;

        // The frame height is the screen minus twice lineHeight plus 4, which matches the two bars
        // of lineHeight + 2 that the paint methods reserve at top and bottom.
        aboutLineCount = countLines(aboutText, charsPerLine, this.height
                - (lineHeight * 2 + 4));

        helpLineCount = countLines(helpText, charsPerLine, this.height
                - (lineHeight * 2 + 4));
    }

    // 画关于页面
    public void paintAbout(Graphics g) {
        // The title bar is lineHeight plus two pixels, and the same height is reserved at the
        // bottom, so the frame is the space between the two green lines.
        int topBarHeight = lineHeight + 1 + 1, frameHeight = this.height
                - (topBarHeight * 2), barHeight;

        g.setColor(0x000000);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0xffffff);
        g.drawString("关于", this.width >> 1, 1, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0x00ff00);
        g.drawLine(0, this.height - topBarHeight, this.width, this.height
                - topBarHeight);
        g.drawLine(0, topBarHeight, this.width, topBarHeight);

        // Clipping to the frame keeps scrolled rows off the title and bottom bars; the clip is
        // reset to the full screen at the end.
        g.setClip(0, topBarHeight, this.width, frameHeight);
        // Text starts scrollPos rows above the frame top; for example, scrollPos 3 with 14-pixel
        // rows starts 42 pixels higher, and the clip hides those rows.
        drawLines(g, aboutText, 1, topBarHeight - (scrollPos * lineHeight),
                charsPerLine, 0xffffff);

        // Taller screens get a 200-pixel track and the rest get 100.
        if (this.height > 250) {
            barHeight = 200;
        } else {
            barHeight = 100;
        }

        g.setColor(0xcccccc);
        // Grey track, centred vertically; (height - barHeight) >> 1 is the top gap, because
        // subtraction binds tighter than the shift.
        g.fillRect(this.width - 6, (this.height - barHeight >> 1) - 1, 4,
                barHeight + 3);
        g.setColor(0x009900);
        // The thumb is half the track tall and travels through the other half: at scrollPos 0 it
        // sits at the top, and at scrollPos equal to aboutLineCount it is offset by barHeight / 2.
        // With no overflow the thumb fills the track, and the check also avoids dividing by zero.
        if (aboutLineCount > 0) {
            g.fillRect(this.width - 5, (this.height - barHeight >> 1)
                    + ((barHeight >> 1) * scrollPos / aboutLineCount) + 1, 2,
                    barHeight >> 1);
        } else {
            g.fillRect(this.width - 5, (this.height - barHeight >> 1) + 1, 2,
                    barHeight);
        }

        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Same layout and scroll indicator as paintAbout, using the help text and helpLineCount.
     */
    public void paintHelp(Graphics g) {
        int topBarHeight = lineHeight + 1 + 1, frameHeight = this.height
                - (topBarHeight * 2), barHeight;

        g.setColor(0x000000);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0xffffff);
        g.drawString("帮助", this.width >> 1, 1, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0x00ff00);
        g.drawLine(0, this.height - topBarHeight, this.width, this.height
                - topBarHeight);
        g.drawLine(0, topBarHeight, this.width, topBarHeight);

        g.setClip(0, topBarHeight, this.width, frameHeight);
        drawLines(g, helpText, 1, topBarHeight - (scrollPos * lineHeight),
                charsPerLine, 0xffffff);

        if (this.height > 250) {
            barHeight = 200;
        } else {
            barHeight = 100;
        }

        g.setColor(0xcccccc);
        g.fillRect(this.width - 6, (this.height - barHeight >> 1) - 1, 4,
                barHeight + 3);
        g.setColor(0x009900);
        if (helpLineCount > 0) {
            g.fillRect(this.width - 5, (this.height - barHeight >> 1)
                    + ((barHeight >> 1) * scrollPos / helpLineCount) + 1, 2,
                    barHeight >> 1);
        } else {
            g.fillRect(this.width - 5, (this.height - barHeight >> 1) + 1, 2,
                    barHeight);
        }

        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * 绘制行序列
     * 
     * @param lines
     *            行序列
     * @param x
     *            x坐标
     * @param y
     *            y坐标
     * @param charsPerLine
     *            一行能显示的最大字符数
     */
    public final void drawLines(Graphics g, String[] lines, int x, int y,
            int charsPerLine, int color) {
        // Rows are counted from y: a line shorter than charsPerLine takes one row, and a longer
        // one goes to drawWrapped.
        final int count = lines.length;
        int len, i, row = 0;

        g.setColor(color);
        g.setFont(font);

        for (i = 0; i < count; i++) {
            len = lines[i].length();
            // A line whose first character is a space counts as length zero, so it always takes
            // the single-row path.
            if (lines[i].charAt(0) == ' ')
                len = 0;
            if (len < charsPerLine) {
                // Rows outside the screen are skipped; the callers' clip hides rows that overlap
                // the bars.
                if (y + (row) * lineHeight > 0
                        && y + (row) * lineHeight < this.height)
                    g.drawString(lines[i], x, y + (row) * lineHeight, 0);
                row++;
            } else {
                drawWrapped(g, lines[i], charsPerLine, x, y + (row)
                        * lineHeight, color);
                // Advances len / charsPerLine + 1 rows; for example, 20 characters at 13 per line
                // takes 2 rows.
                row += len / charsPerLine + 1;
            }
        }
    }

    private final void drawWrapped(Graphics g, String s, int charsPerLine,
            int x, int y, int color) {
        final int len = s.length();
        if (len == 0) {
            return;
        } else {
            // lineCount is the ceiling of len / charsPerLine; for example, 30 characters at 13 per
            // line gives 2, plus 1 for the remainder, making 3 rows.
            int lineCount = len / charsPerLine;
            int i, j;

            if ((len % charsPerLine) != 0)
                lineCount += 1;

            g.setColor(color);

            if (len < charsPerLine) {
                g.drawSubstring(s, 0, len, x, y, 0);
            } else if (len % charsPerLine == 0) {
                // When the length divides evenly, every row is a full chunk of charsPerLine
                // characters.
                for (i = 0; i < lineCount; i++)
                    if (y + (i) * lineHeight > 0
                            && y + (i) * lineHeight < this.height)
                        g.drawSubstring(s, i * charsPerLine, charsPerLine, x, y
                                + (i) * lineHeight, 0);
            } else if ((len % charsPerLine) != 0) {
                // Otherwise every row except the last is a full chunk.
                for (i = 0; i < lineCount - 1; i++) {
                    if (y + (i) * lineHeight > 0
                            && y + (i) * lineHeight < this.height)
                        g.drawSubstring(s, i * charsPerLine, charsPerLine, x, y
                                + (i) * lineHeight, 0);
                }

                // The last row takes the leftover characters, for example 30 - 2 * 13 = 4.
                j = lineCount - 1;
                if (y + (j) * lineHeight > 0
                        && y + (j) * lineHeight < this.height)
                    g
                            .drawSubstring(s, j * charsPerLine, len - j
                                    * charsPerLine, x, y + (j) * lineHeight, 0);
            }
        }
    }

    /**
     * 统计字符序列转成行序列后超出一屏的行数
     * 
     * @param charsPerLine
     *            一行能显示的最大字符数
     * @param frameHeight
     *            显示区域高度
     */
    public final int countLines(String[] lines, int charsPerLine, int frameHeight) {
        // Uses the same per-line row rule as drawLines, then subtracts the number of whole rows
        // that fit in frameHeight.
        final int count = lines.length;
        int len, i, rows = 0, linesPerFrame;

        for (i = 0; i < count; i++) {
            len = lines[i].length();
            if (len < charsPerLine) {
                rows++;
            } else {
                rows += (len / charsPerLine) + 1;
            }
        }

        // Integer division drops a partial row; for example, a 160-pixel frame with 14-pixel rows
        // holds 11 rows.
        linesPerFrame = frameHeight / lineHeight;
        rows -= linesPerFrame;

        // Text that fits in one frame yields zero, which the paint methods treat as nothing to
        // scroll.
        if (rows < 0) {
            rows = 0;
        }

        return rows;
    }
}
