/*
 * Calls platformRequest on GameCanvas.engine with Config.requestUrl on its own thread, discarding
 * any exception.
 */
package com.velsalor.qq.game;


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
			GameCanvas.engine.platformRequest( Config.requestUrl );
		} catch (Exception e) {
		}
	}
}
