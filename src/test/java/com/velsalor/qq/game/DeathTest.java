/*
 * Walks one game through its death paths by shortening the stage timer. The first run-out takes
 * the last of the lives and the player drops in again. The next run-out, with none left, shows the
 * continue screen, where character 1 is chosen and play restarts with two lives. A last run-out is
 * quit from the continue screen, which passes GAME OVER on the way back to the main menu.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.GameCanvas.state;
import static com.velsalor.qq.game.HeadlessHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player dies when the stage timer runs out (state[46] is set to 1 to get there soon). */
public class DeathTest {

    @Test
    public void deathTakesALifeThenOffersContinueThenGameOver() throws Exception {
        HeadlessHost.startToMenu(-7);
        assertTrue(HeadlessHost.newGameToPlay());
        // With one life, the run-out should leave zero lives and put the player back at x 120, not
        // open the continue screen.
        state[94] = 1;
        state[46] = 1;
        assertTrue("a life is taken and the player drops in again", HeadlessHost.waitFor(20,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return state[94] == 0 && GameCanvas.spriteX[0] == 120;
                    }
                }));
        assertTrue("play goes on", HeadlessHost.waitFor(5, screen(13)));
        assertTrue("the timer starts again at 180", state[46] > 170);

        state[46] = 1;
        assertTrue("no life left: continue", HeadlessHost.waitFor(20, screen(32)));
        assertEquals("not on hard: continues are not counted", 3, state[95]);
        // RIGHT on the continue screen moves the choice in state[61] to character 1, which the
        // confirm below must carry into playerStats[6].
        assertTrue(HeadlessHost.pressUntil(-4, 10, new HeadlessHost.Condition() {
            public boolean holds() {
                return state[61] == 1;
            }
        }));
        assertTrue(HeadlessHost.pressUntil(-5, 20, screen(13)));
        assertEquals("the character chosen", 1, GameCanvas.playerStats[6]);
        assertEquals("two lives", 2, state[94]);

        state[94] = 0;
        state[46] = 1;
        assertTrue(HeadlessHost.waitFor(20, screen(32)));
        assertTrue("down: quit", HeadlessHost.pressUntil(-2, 10, new HeadlessHost.Condition() {
            public boolean holds() {
                return state[88] == 1;
            }
        }));
        assertTrue("GAME OVER", HeadlessHost.pressUntil(-5, 10, screen(17)));
        assertTrue(HeadlessHost.pressUntil(-5, 20, screen(97)));
    }
}
