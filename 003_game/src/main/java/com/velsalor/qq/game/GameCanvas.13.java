package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import unnamed.GameListener;

final class GameCanvas extends Canvas
    implements GameListener, Runnable
{

    public void renderScreen(Graphics g)
    {
        if(state[123] == 9)
        {
            // The clip and fill reach borderOffset * 2 above and below the 240-pixel square. For
            // example, a borderOffset of 10 covers y -20 to 260.
            g.setClip(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2 * 2);
            g.setColor(0);
            g.fillRect(0, 0 - borderOffset * 2, 240, 240 + borderOffset * 2 * 2);
            if((state[7] & 1) == 0)
                drawAnimatedDialog(g, getText(0, 1), 10, 255, 255, 0, 192, 192, 0);
            g.setColor(255);
            g.drawRect(10, 43, 220, 154);
            int yPos;
            // Entry 0 sits 20 pixels higher than the others, and the label, icon and text all move
            // with it.
            if(state[125] == 0)
                yPos = 43;
            else
                yPos = 63;
            drawLabel(g, getText(57, state[125]), yPos + 4);
            drawImage(g, imageIds[iconIds2[state[125]]], (240 - getImageWidth(imageIds[iconIds2[state[125]]])) / 2, (38 - getImageHeight(imageIds[iconIds2[state[125]]])) / 2 + (yPos + state[11] + 8));
            drawMultiLineText(g, getText(66, state[125]), yPos + state[11] + 50);
            drawAnimatedDialog(g, getText(0, 2), 207, 255, 255, 0, 192, 192, 0);
        } else
        {
            if(runFlag)
            {
                g.setColor(0);
                g.setClip(0, 0 - borderOffset * 2, 240, ((Displayable) (this)).getHeight() + borderOffset * 2);
                g.fillRect(0, 0 - borderOffset * 2, 240, ((Displayable) (this)).getHeight() + borderOffset * 2);
                if(state[133] != -1)
                {
                    drawImage(g, itemTable[0][113], 43, 16);
                    int i4;
                    if(state[133] == 0)
                        i4 = 40;
                    else
                    if(state[133] == 1)
                        i4 = 82;
                    else
                        i4 = 82;
                    drawMultiLineText(g, getText(54, state[133]), i4);
                }
            }
            if(flags)
            {
                drawConversationBox(g, state[125], state[121], 95);
                // This marker is 8 pixels wide and centred on state[134]. It is skipped only when
                // it lies fully off screen. Otherwise it is clamped into 0..232, so a centre of 2
                // gives x -2, which becomes 0.
                int x = state[134] - 4;
                if(x + 8 >= 0 && x < 240)
                {
                    if(x < 0)
                        x = 0;
                    else
                    if(x + 8 >= 240)
                        x = 240 - 8;
                    drawImage(g, imageIds[128], x, 95);
                }
                if(state[123] == 6)
                {
                    g.setColor(0);
                    g.fillRect(66, 131, 108, 61);
                    g.setColor(0xffffff);
                    g.drawRect(66, 131, 108, 61);
                    // Rows start so the two-row menu is centred in the 57-pixel inner height. The
                    // cursor row follows state[128].
                    int i1 = 135 + (57 - state[11] * 2) / 2;
                    int j2 = (state[11] - state[9]) / 2;
                    // Both lines share the left edge of the wider one's centred position. For
                    // example, widths 100 and 60 give 70 and 90, and both lines start at 70.
                    int j3 = (240 - smallFont.stringWidth(getText(0, 3)) * 1 / 1) / 2;
                    int i5 = (240 - smallFont.stringWidth(getText(0, 4)) * 1 / 1) / 2;
                    if(j3 > i5)
                        j3 = i5;
                    drawLeftText(g, getText(0, 3), j3, i1 + j2);
                    drawLeftText(g, getText(0, 4), j3, i1 + state[11] + j2);
                    drawImage(g, iconIds[0], 70, i1 + state[128] * state[11] + (state[11] - 16) / 2);
                }
                if(flag)
                    drawConversationBox(g, state[137], state[138], 191);
            }
        }
    }

    public void drawConversationBox(Graphics g, int j, int k, int i2)
    {
        // A negative text index means no box is drawn at all.
        if(k < 0)
            return;
        String s;
        if(state[140] != -1)
        {
            String s1 = getText(82, state[140]);
            s1 = (new StringBuffer(String.valueOf(s1))).append("\u3001%").toString();
            s = (new StringBuffer(String.valueOf(s1))).append(getText(0, k)).toString();
        } else
        {
            s = getText(0, k);
        }
        String s2[] = parseLines(s);
        Object s3 = null;
        int k2 = s2.length;
        // The box height is the line count times state[11], plus 10. For example, 3 lines at a
        // height of 12 give 46. The box is drawn upward from i2, so i2 is its bottom edge.
        int j1 = state[11] * k2 + 4;
        j1 += 6;
        // Vertical text offset inside the box. It is clamped so text never starts above the box
        // top.
        int i = 2 + (state[11] - state[9]);
        if(i < 0)
            i = 0;
        g.setColor(0);
        // A nonzero j picks a 1-based portrait, imageIds[64 + j - 1], framed in a 0x1f-wide cell
        // at the left. With j of 0 there is no portrait, and the box starts at x 32.
        if(j != 0)
        {
            // A single line with a portrait is padded to a two-line box, with the text pushed down
            // half a line. j1 is recomputed here without the extra 6.
            if(k2 == 1)
            {
                i += state[11] / 2;
                k2 = 2;
                j1 = state[11] * k2 + 4;
            }
            g.fillRect(0, (i2 - j1) * 1 / 1, 239, j1 * 1 / 1);
            g.setColor(0xffffff);
            g.drawRect(0, (i2 - j1) * 1 / 1, 239, j1 * 1 / 1);
            g.drawRect(0, (i2 - j1) * 1 / 1, 0x1f, j1 * 1 / 1);
            drawImage(g, imageIds[64 + j - 1], 0, i2 - state[11] * k2 + (state[11] * k2 - 32) / 2);
        } else
        {
            g.fillRect(32, (i2 - j1) * 1 / 1, 207, j1 * 1 / 1);
            g.setColor(0xffffff);
            g.drawRect(32, (i2 - j1) * 1 / 1, 207, j1 * 1 / 1);
        }
        for(int k1 = 0; k1 < s2.length; k1++)
        {
            // The first line is split around an inline icon: its first two characters, the icon
            // chosen by state[127] (1-based from imageIds[122]), then characters 6 to 8. The first
            // line must therefore hold at least 9 characters. Since k1 is 0 here, k1 * 9 adds
            // nothing.
            if(k1 == 0 && state[127] != 0)
            {
                drawLeftText(g, s2[k1].substring(k1 * 9 + 0, k1 * 9 + 2), 34, (i2 - j1) + state[11] * k1 + i);
                drawImage(g, imageIds[122 + state[127] - 1], 34 + g.getFont().stringWidth("\u654c\u5c06") * 1 / 1 + 6, ((i2 - j1) + state[11] * k1 + i + state[9]) - getImageHeight(imageIds[122 + state[127] - 1]) - 1);
                drawLeftText(g, s2[k1].substring(k1 * 9 + 6, k1 * 9 + 6 + 3), 34 + g.getFont().stringWidth("\u654c\u5c06") * 1 / 1 + 6 + getImageWidth(imageIds[122 + state[127] - 1]) + 6, (i2 - j1) + state[11] * k1 + i);
            } else
            {
                drawLeftText(g, s2[k1], 34, (i2 - j1) + state[11] * k1 + i);
            }
            if(k1 == 0 && cursorMode == 1 && k == 16)
                drawCursorDot(g, 34 + state[10] * 4 - 4, ((i2 - j1) + state[11] * k1 + i) + 2);
        }

    }

    public void drawScreenMode(Graphics g)
    {
        try
        {
            g.setColor(0);
            // The clip and fill cover the whole device screen, assuming the 240x240 area is
            // centred. For example, a 240x320 screen gives a y of -40 and a height of 360.
            g.setClip(-(((Displayable) (this)).getWidth() - 240) / 2, -(((Displayable) (this)).getHeight() - 240) / 2, ((Displayable) (this)).getWidth(), ((Displayable) (this)).getHeight() + (((Displayable) (this)).getHeight() - 240) / 2);
            g.fillRect(-(((Displayable) (this)).getWidth() - 240) / 2, -(((Displayable) (this)).getHeight() - 240) / 2, ((Displayable) (this)).getWidth(), ((Displayable) (this)).getHeight() + (((Displayable) (this)).getHeight() - 240) / 2);
            if(countdown == 4 || countdown == 6 || countdown == 9)
            {
                int i = (240 - smallFont.stringWidth(getText(169, 0)) * 1 / 1) / 2;
                int j = (240 - smallFont.stringWidth(getText(169, 1)) * 1 / 1) / 2;
                if(i > j)
                    i = j;
                drawLeftText(g, getText(169, 0), i, 160 + state[11] * 0);
                drawLeftText(g, getText(169, 1), i, 160 + state[11] * 1);
                // The cursor sits 20 pixels left of the shared text edge, on the row picked by
                // state[61].
                drawImage(g, 203, i - 20, (160 + state[61] * state[11]) - 2);
            }
            if(countdown == 12 || countdown == 11)
                drawLabel(g, getText(254, 16), 200);
            switch(countdown)
            {
            case 2: // '\002'
                String s = "启动中";
                g.setColor(0xffffff);
                drawAlignedText(g, s, 0, 102, 2);
                break;

            case 4: // '\004'
                drawLabel(g, getText(254, 0), 40 + g.getFont().getHeight() * 1 / 1 * 0);
                drawLabel(g, getText(254, 1), 40 + g.getFont().getHeight() * 1 / 1 * 1);
                drawLabel(g, getText(254, 2), 40 + g.getFont().getHeight() * 1 / 1 * 2);
                break;

            case 11: // '\013'
            case 12: // '\f'
                if(countdown == 12)
                {
                    drawLabel(g, getText(254, 3), 40);
                    drawLabel(g, getText(254, 4), 62);
                    drawLabel(g, getText(254, 5), 84);
                } else
                if(countdown == 11)
                {
                    drawLabel(g, "\u30CD\u30C3\u30C8\u30EF\u30FC\u30AF\u63A5\u7D9A", 40);
                    drawLabel(g, "\u3057\u3066\u3044\u308B\u304B\u3001\u3000\u3000", 62);
                    drawLabel(g, "\u304A\u78BA\u304B\u3081\u4E0B\u3055\u3044\u3000", 84);
                    drawLabel(g, getText(254, 5), 106);
                }
                break;

            case 999: // '\u03E7'
                drawSplash(g);
                break;
            }
        }
        catch(Exception exception) { }
    }    

    public void handleInput()
    {
        try
        {
            boolean confirmPressed = isKeyHeld(1 << keyBits[0]);
            // up/down toggles the selection of the two-item menu
            if((countdown == 4 || countdown == 6 || countdown == 9) && (isKeyHeld(1 << keyBits[1]) || isKeyHeld(1 << keyBits[2])))
            {
                state[61]++;
                if(state[61] > 1)
                    state[61] = 0;
            }
            switch(countdown)
            {
            case 4: // '\004'
                if(confirmPressed)
                {
                    // Row 0 quits the MIDlet. Row 1 returns to state 0 with the default soft-key
                    // labels.
                    if(state[61] == 0)
                        ((MIDlet) engine).notifyDestroyed();
                    else
                    {
                        countdown = 0;
                        state[48] = 0;
                        setMessages("\u786E\u5B9A", "\u9000\u51FA");
                    }
                }
                break;

            case 11: // '\013'
            case 12: // '\f'
                if(confirmPressed)
                    engine.exitApp();
                break;

            case 999: // '\u03E7'
                if(isKeyHeld(keyBits[17]))
                    startLoadThread();
                else
                if(isKeyHeld(keyBits[18]))
                    engine.exitApp();
                break;

            // Start-up runs in two passes, state 1 and then state 2. Each pass pauses after
            // garbage collection before loading, so memory is freed first.
            case 1: // '\001'
                try
                {
                    System.gc();
                    Thread.sleep(500L);
                }
                catch(Exception exception) { }
                initResources();
                countdown = 2;
                break;

            case 2: // '\002'
                try
                {
                    System.gc();
                    Thread.sleep(500L);
                }
                catch(Exception exception1) { }
                RecordStore recordstore = RecordStore.openRecordStore("tenchi", true);
                // Only an empty store is seeded, with the 17 default stats. Existing saves are
                // left untouched.
                if(recordstore.getNumRecords() == 0)
                {
                    for(int k = 0; k < 17; k++)
                        addRecordValue(recordstore, playerStats[k]);

                }
                recordstore.closeRecordStore();
                resetTables();
                loadSlots();
                countdown = 0;
                break;
            }
        }
        catch(Exception exception2)
        {
            countdown = 12;
        }
    }

    boolean running = false;
    public SpriteSet renderer = new SpriteSet(6, resourceNames);
    static tenchi2 engine;
    static Graphics graphics = null;
    static Font smallFont;
    static int counter;
    static int keyBits[] = new int[21];
    static int state[] = new int[144];
    static int borderOffset;
    static int charWidths[] = new int[94];
    static int attackPower[] = new int[94];
    static int spriteCountdown[] = new int[94];
    static int glyphWidths[] = new int[94];
    static int glyphHeights[] = new int[94];
    static int ammo[] = new int[94];
    static int playerStats[] = new int[17];
    static boolean flags;
    static boolean runFlag;
    static boolean flag;
    static short imageIds[] = new short[449];
    static short itemTable[][] = new short[3][114];
    static short iconIds[] = new short[7];
    static int countdown;
    static int cursorMode = 0;
    static short iconIds2[];
}
