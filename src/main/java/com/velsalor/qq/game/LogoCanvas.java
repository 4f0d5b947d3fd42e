/*
 * Shows a start-up sequence of three logo images on orange, white and black backgrounds, then a
 * prompt asking whether to turn sound on. The constructor starts a thread whose loop calls update,
 * requests a repaint and sleeps 50 ms. paint draws the current stage and counts frames; update
 * moves on once that count passes frameDelay, loading the next image. Key events only set two
 * flags, which update reads in the prompt stage; either answer is stored in
 * GameCanvas.playerStats, saveSlots(1) is called, the loop stops and the display passes to the
 * game canvas.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LogoCanvas extends Canvas implements Runnable {

    /**
     * Stage values in display order; update advances with stage++, so they must stay consecutive
     * from 0.
     */
    private final byte stageOrangeLogo = 0;

    private final byte stageWhiteLogo = 1;

    private final byte stageBlackLogo = 2;

    private final byte stageSoundPrompt = 3;

    private byte stage;

    private Image logoImage = null;

    /**
     * Incremented in paint, not update, so delays count painted frames; as a byte it wraps after
     * 127.
     */
    private byte frameCounter;

    /**
     * A stage ends on the first update that sees more than 35 painted frames, about 1.8 s if every
     * 50 ms pass gets a paint.
     */
    private byte frameDelay = 35;

    private int screenWidth = 240;

    private int screenHeight = 320;

    private GameCanvas gameScreen = null;

    private MIDlet midlet = null;

    private Thread thread = null;

    private boolean running = false;

    /**
     * True from construction until the sound choice has been handled.
     */
    public boolean active = false;

    /**
     * Proportional face, plain style, small size.
     */
    private static final Font font = Font.getFont(0x40, 0, 8);
    private byte glyphWidth;
    private byte fontHeight;

    /**
     * 按键状态
     */
    private boolean leftSoftDown;

    private boolean rightSoftDown;

    /**
     * The first logo is loaded before the thread starts, so the first paint already has an image;
     * update begins running as soon as this constructor returns.
     */
    public LogoCanvas(MIDlet midlet, GameCanvas gameScreen) {
        glyphWidth = (byte) font.charWidth('\u597d');
        fontHeight = (byte) font.getHeight();
        setFullScreenMode(true);
        this.midlet = midlet;
        this.gameScreen = gameScreen;
        stage = stageOrangeLogo;
        logoImage = loadLogo("logo0.png");
        running = true;
        active = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing running ends run after its current pass; since this is called from update on the
     * same thread, that pass still repaints and sleeps once before the loop exits.
     */
    private void stopThread() {
        running = false;
        boolean retry = true;
        while (retry) {
            try {
                thread = null;
                retry = false;
            } catch (Exception e) {
                retry = true;
            }
        }
    }

    /**
     * Any failure to load /logo/<name> prints the stack trace and returns null, which paint treats
     * as no image.
     */
    private Image loadLogo(String logoName) {
        Image img = null;
        try {
            img = Image.createImage("/logo/" + logoName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    protected void keyPressed(int keyCode) {
        // -6 and -7 are the codes many handsets report for the left and right soft keys; other
        // keys are ignored.
        if (keyCode == -6) {
            leftSoftDown = true;
        } else if (keyCode == -7) {
            rightSoftDown = true;
        }
    }

    /**
     * A press and release that both fall between two update passes is never seen by the prompt.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode == -6) {
            leftSoftDown = false;
        } else if (keyCode == -7) {
            rightSoftDown = false;
        }
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0xFF9300);

        frameCounter++;

        switch (stage) {
            case stageOrangeLogo:
                g.setColor(0xFF9300);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    // The image is centred on a fixed 240×320 area, not on getWidth()/getHeight().
                    // A failed load leaves only the coloured background.
                    g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            case stageWhiteLogo:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            case stageBlackLogo:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            // The question is drawn downward from the screen centre, with yes at the bottom-left
            // for key -6 and no at the bottom-right for key -7.
            case stageSoundPrompt:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("是否开启音效", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString("是", 5, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("否", screenWidth - 5, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }

    public void update() {
        switch (stage) {
            case stageOrangeLogo:
                // The old image is dropped before the next loads, and the frame count restarts for
                // the new stage.
                if (frameCounter > frameDelay) {
                    logoImage = null;
                    logoImage = loadLogo("logo1.png");
                    stage++;
                    frameCounter = 0;
                }
                break;
            case stageWhiteLogo:
                if (frameCounter > frameDelay) {
                    logoImage = null;
                    logoImage = loadLogo("logo2.png");
                    stage++;
                    frameCounter = 0;
                }
                break;
            // Moves to the prompt without resetting frameCounter, which the prompt stage does not
            // read.
            case stageBlackLogo:
                if (frameCounter > frameDelay) {
                    logoImage = null;
                    stage++;
                }
                break;
            case stageSoundPrompt:
                // The left soft key wins if both keys are held. playerStats[1] becomes 1 for sound on
                // and 0 for off.
                if (leftSoftDown) {
                    GameCanvas.playerStats[1] = 1;
                    // The choice is saved before the loop is stopped and the display switched;
                    // startGame then runs on this logo thread while its final pass is still in
                    // progress.
                    gameScreen.saveSlots(1);
                    stopThread();
                    System.gc();
                    Display.getDisplay(midlet).setCurrent(gameScreen);
                    gameScreen.startGame();
                    active = false;
                } else if (rightSoftDown) {
                    GameCanvas.playerStats[1] = 0;
                    gameScreen.saveSlots(1);
                    stopThread();
                    System.gc();
                    Display.getDisplay(midlet).setCurrent(gameScreen);
                    gameScreen.startGame();
                    active = false;
                }
                break;

        }
    }

    public void run() {
        // An interrupted sleep is printed and the loop carries on; any other exception ends the
        // thread.
        while (running) {
            try {
                update();
                repaint();
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
