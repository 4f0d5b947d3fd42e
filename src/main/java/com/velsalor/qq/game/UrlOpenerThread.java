/*
 * Asks the platform to open SmsPurchaseView.requestUrl through the MIDlet held in MenuScreen.game,
 * ignoring any exception.
 */
package com.velsalor.qq.game;

import javax.microedition.midlet.MIDlet;

final class UrlOpenerThread extends Thread{
	final MenuScreen owner;
	
	UrlOpenerThread(MenuScreen owner){
		this.owner = owner;
	}
	
	public void run(){
		try {
			((MIDlet)MenuScreen.game).platformRequest(unnamed.SmsPurchaseView.requestUrl);
		}
		catch (Exception e){
		}
	}
}
