/*
 * Follows the bought game's path from the menu. Character 1 is taken at character select, and
 * stage select appears because stage 1 counts as reached. Stage 0 is then played and its enemy
 * beaten by force. The clear and tally lead to stage 1 in play with an enemy of type 2 in slot 1.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.GameCanvas.spriteState;
import static com.velsalor.qq.game.GameCanvas.spriteX;
import static com.velsalor.qq.game.GameCanvas.spriteY;
import static com.velsalor.qq.game.GameCanvas.state;
import static com.velsalor.qq.game.HeadlessHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** With the full game bought (the SMS record's flag, set up here): the selects, the next stage. */
public class FullGameTest {

    @Test
    public void characterAndStageSelectThenClearingAStageLoadsTheNext() throws Exception {
        GameCanvas canvas = HeadlessHost.startToMenu(-7);
        Field bought = GameCanvas.class.getDeclaredField("hasSaveData");
        bought.setAccessible(true);
        bought.setBoolean(canvas, true);
        // Stage 1 marked as reached, which the stage select step below depends on.
        GameCanvas.playerStats[4] = 1;

        assertTrue("new game: character select", HeadlessHost.pressUntil(-5, 20, screen(26)));
        assertTrue(HeadlessHost.pressUntil(-4, 10, new HeadlessHost.Condition() {
            public boolean holds() {
                return state[61] == 1;
            }
        }));
        assertTrue("stage 1 reached before: stage select", HeadlessHost.pressUntil(-5, 30,
                screen(27)));
        assertEquals("the character chosen", 1, GameCanvas.playerStats[6]);
        assertTrue("stage 0", HeadlessHost.pressUntil(-5, 40, screen(13)));
        assertEquals(0, state[43]);

        // Each round places enemy slot 1 25 to the right of the player on the same y and presses
        // '5', for at most 40 presses or until slot 1 reaches state 5.
        for (int i = 0; i < 40 && spriteState[1] != 5; i++) {
            spriteX[1] = spriteX[0] + 25;
            spriteY[1] = spriteY[0];
            HeadlessHost.press(53);
        }
        assertTrue("clear, tally, then the next stage plays", HeadlessHost.waitFor(50,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return state[43] == 1 && state[3] == 13;
                    }
                }));
        assertEquals("its wave", 2, GameCanvas.spriteType[1]);
    }
}
