package com.velsalor.qq.game;

import javax.microedition.midlet.MIDlet;

import unnamed.Config;

final class PlatformRequestThread extends Thread 
{
	final GameCanvas owner;
	
	PlatformRequestThread(GameCanvas gameCanvas) 
	{
		owner = gameCanvas;
	}

	public void run() 
	{
		try {
			((MIDlet)GameCanvas.engine).platformRequest( Config.requestUrl );
		} catch (Exception e) {
		}
	}
}
