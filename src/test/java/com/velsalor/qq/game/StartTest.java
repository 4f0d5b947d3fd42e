/*
 * Boots to the main menu, answering the sound prompt with -6, and checks the state the boot
 * leaves.
 */
package com.velsalor.qq.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashPromptBootsToTheMainMenu() throws Exception {
        GameCanvas canvas = HeadlessHost.startToMenu(-6);
        assertNotNull("the splash hands the display to the game canvas", canvas);
        assertEquals("the canvas thread booted to the main menu", 97, GameCanvas.state[3]);
        assertEquals("no load error", 0, GameCanvas.loadError);
        assertEquals("sound on, as answered", 1, GameCanvas.playerStats[1]);
        // getText(332, n) reads from one text group; entries 0 and 6 are checked.
        assertEquals("开始", canvas.getText(332, 0));
        assertEquals("退出", canvas.getText(332, 6));
    }
}
