/*
 * Checks that on hard a new game starts with three continues, that using one lowers the count to
 * two, and that running out of time with no lives and no continues leads to GAME OVER with the
 * count at -1.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.GameCanvas.state;
import static com.velsalor.qq.game.HeadlessHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On hard (playerStats[5] 2) a new game has three continues; the timer is set to run out. */
public class ContinueLimitTest {

    @Test
    public void onHardEachContinueCountsUntilNoneIsLeft() throws Exception {
        HeadlessHost.startToMenu(-7);
        GameCanvas.playerStats[5] = 2;
        assertTrue(HeadlessHost.newGameToPlay());
        assertEquals(3, state[95]);
        state[46] = 1;
        assertTrue(HeadlessHost.waitFor(20, screen(32)));
        assertEquals("a continue counted", 2, state[95]);
        assertTrue(HeadlessHost.pressUntil(-5, 20, screen(13)));

        // No lives and no continues are left, so this run-out can't offer a continue and should
        // end the game instead.
        state[94] = 0;
        state[95] = 0;
        state[46] = 1;
        assertTrue("the last one used: GAME OVER", HeadlessHost.waitFor(20, screen(17)));
        assertEquals(-1, state[95]);
    }
}
