/*
 * Checks that killing the enemy in slot 1 leads through the exit and tally screens to the
 * full-game offer, and that unpaid answers end on the main menu.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.GameCanvas.spriteEnergy;
import static com.velsalor.qq.game.GameCanvas.spriteX;
import static com.velsalor.qq.game.GameCanvas.spriteY;
import static com.velsalor.qq.game.GameCanvas.state;
import static com.velsalor.qq.game.HeadlessHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class StageClearTest {

    @Test
    public void stageClearOpensTheFullGameOfferAndUnpaidReturnsToTheMenu() throws Exception {
        GameCanvas canvas = HeadlessHost.startToMenu(-7);
        assertTrue(HeadlessHost.newGameToPlay());
        // attackMultiplier is private, so reflection sets it to 2, making one hit of 10 take all
        // 20 energy.
        Field multiplier = GameCanvas.class.getDeclaredField("attackMultiplier");
        multiplier.setAccessible(true);
        multiplier.setInt(canvas, 2);
        // Up to 40 tries: each puts the enemy 25 pixels right of the player and presses 53,
        // stopping once its energy leaves 20.
        for (int i = 0; i < 40 && spriteEnergy[1] == 20; i++) {
            spriteX[1] = spriteX[0] + 25;
            spriteY[1] = spriteY[0];
            HeadlessHost.press(53);
        }
        assertEquals("a hit of 10 times the attack multiplier 2 kills", 0, spriteEnergy[1]);

        assertTrue("its death opens the exit", HeadlessHost.waitFor(20, screen(28)));
        assertTrue("the next area's event: the tally", HeadlessHost.waitFor(20, screen(24)));
        assertEquals("the next area has map level 1, without level 0's food", 0,
                GameCanvas.mapEvents.length);
        assertTrue("without the full game: its offer", HeadlessHost.waitFor(20, screen(1000)));
        assertEquals(0, state[43]);
        // The first -5 shows the receipt; the second, with no paid answer pending, answers unpaid.
        assertTrue("confirm, confirm: unpaid, the menu", HeadlessHost.pressUntil(-5, 20,
                screen(97)));
    }
}
