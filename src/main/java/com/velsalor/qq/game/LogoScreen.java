/*
 * Shows three logo images in turn, each centred on its own background colour, then hands the
 * display to the menu screen. The constructor loads the first image and starts a thread that calls
 * advance and then repaint every 50 ms. paint increments frameCount, and advance moves to the next
 * stage, loading the next image and resetting the count, once the count exceeds frameLimit. After
 * the third stage it ends the loop, makes the menu current, starts it and clears active.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LogoScreen extends Canvas implements Runnable {
	private final byte stageZero = 0;
	private final byte stageOne = 1;
	private final byte stageTwo = 2;
	private byte stage;
	private Image logoImage = null;
	/**
	 * Counts painted frames, not thread ticks, so a stage's duration depends on how often paint
	 * actually runs; at one paint per 50 ms tick a stage lasts 36 frames, about 1.8 seconds.
	 */
	private byte frameCount;
	private byte frameLimit = 35;
	private int screenWidth = 176;
	private int screenHeight = 208;
	private MenuScreen nextScreen = null;
	private MIDlet midlet = null;
	private Thread thread = null;// 动画线程
	private boolean running = false;// 动画线程是否运行
	public boolean active = false;

	public LogoScreen(MIDlet midlet, MenuScreen nextScreen) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.nextScreen = nextScreen;
		stage = stageZero;
		logoImage = loadImage("logo0.png");

		// running must be set before start, because run loops only while it is true.
		running = true;
		active = true;
		thread = new Thread(this);
		thread.start();
	}

	private void stopThread() {
		running = false;
		while (true) {
			break;
		}
		thread = null;// 销毁线程
	}

	private Image loadImage(String fullName) {
		Image image = null;
		try {
			// Loads from the /logo/ resource folder; on failure it prints the error and returns
			// null, and paint then draws nothing.
			image = Image.createImage("/logo/" + fullName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	public void paint(Graphics g) {

		g.setColor(0xff9300);

		// Counted even when no image loaded, so a stage still ends without its image.
		frameCount++;
		if (logoImage != null) {
			switch (stage) {
			case stageZero:
				g.setColor(0xff9300);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(this.logoImage, screenWidth >> 1,
						screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case stageOne:
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(this.logoImage, screenWidth >> 1,
						screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case stageTwo:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(this.logoImage, screenWidth >> 1,
						screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
		}
	}

	public void advance() {
		switch (stage) {
		case stageZero:
			if (frameCount > frameLimit) {
				logoImage = null;
				logoImage = loadImage("logo1.png");
				stage++;
				frameCount = 0;
			}
			break;
		case stageOne:
			if (frameCount > frameLimit) {
				logoImage = null;
				logoImage = loadImage("logo2.png");
				stage++;
				frameCount = 0;
			}
			break;
		case stageTwo:
			if (frameCount > frameLimit) {
				// Dropping the image reference before the System.gc call lets the collector
				// reclaim it before the menu runs.
				logoImage = null;
				// Clears running, so the loop exits after its current sleep.
				stopThread();
				System.gc();
				Display.getDisplay(midlet).setCurrent(nextScreen);
				nextScreen.start();
				active = false;
			}
			break;
		}
	}

	public void run() {
		while (running) {
			try {
				advance();
				repaint();
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Handle InterruptException that occurs when this Game tries to
				// sleep the executing Thread.
				e.printStackTrace();
			}
		}
	}

}
