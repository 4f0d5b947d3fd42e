package com.velsalor.qq.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutScreenTest {

    private static String text(int length) {
        // new char[length] is all '\0', so replace yields length copies of one character.
        return new String(new char[length]).replace('\0', '\u4f60');
    }

    @Test
    public void countsTheRowsThatOverflowThePanel() throws Exception {
        HeadlessHost.start(HeadlessHost.Blank.class);
        AboutScreen about = new AboutScreen();
        // The emulated small font's metrics depend on the host's fonts: 5 x 12 px without a
        // Chinese font (47 characters a line, 19 rows in the panel), 9 px wide with one (25).
        // The ten lines of the about text fit either way, the longest (24 characters) in one row.
        assertEquals(0, about.pageCount);

        // 16 short lines, then max - 1 characters (one row), max (two: a full line counts one
        // row more, as drawLines draws it) and 2 * max + 6 (three): 22 rows.
        int max = about.charsPerLine;
        String[] lines = new String[19];
        for (int i = 0; i < 16; i++) {
            lines[i] = text(1);
        }
        lines[16] = text(max - 1);
        lines[17] = text(max);
        lines[18] = text(2 * max + 6);
        int row = AboutScreen.lineHeight;
        // A panel of 19 rows and a bit: 3 rows overflow; one of 22 rows: none.
        assertEquals(3, about.countPages(lines, max, 20 * row - 1));
        assertEquals(0, about.countPages(lines, max, 22 * row));
        // Twenty-one and a half rows still hold only 21 whole rows, so one of the 22 overflows.
        assertEquals(1, about.countPages(lines, max, 21 * row + row / 2));
    }
}
