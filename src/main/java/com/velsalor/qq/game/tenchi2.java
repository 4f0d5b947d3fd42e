/*
 * Entry point: builds the menu canvas and a logo canvas, and on every start shows the logo while
 * it reports itself active, otherwise the menu. A pause after the logo has finished is passed on
 * to the menu's hideNotify.
 */
package com.velsalor.qq.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class tenchi2 extends MIDlet {
	GameCanvas menu = new GameCanvas(this);
	static Display display;
	private LogoCanvas logoScreen = null;

	public tenchi2() {
		display = Display.getDisplay(this);
		logoScreen = new LogoCanvas(this, menu); // 启动Logo引导界面
	}

	protected void startApp() {
		if (logoScreen.active) {
			display.setCurrent(logoScreen);
		} else {
			display.setCurrent(menu);
		}
	}

	protected void pauseApp() {
		if (!logoScreen.active)
			menu.hideNotify();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	void exit() {
		try {
			destroyApp(false);
			notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
		}
	}
}
