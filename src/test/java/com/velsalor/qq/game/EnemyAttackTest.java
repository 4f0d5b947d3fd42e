/*
 * Checks that after a new game with no input, stage 0's enemy hits the player: energy starts at
 * 100, falls within 60 seconds and stays a multiple of 10.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.GameCanvas.spriteEnergy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 0's enemy, left to its own AI, attacks the idle player and takes energy. */
public class EnemyAttackTest {

    @Test
    public void theEnemysAttackTakesTheIdlePlayersEnergy() throws Exception {
        HeadlessHost.startToMenu(-7);
        assertTrue(HeadlessHost.newGameToPlay());
        assertEquals(100, spriteEnergy[0]);
        assertTrue("within a minute its lunge hits", HeadlessHost.waitFor(60,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return spriteEnergy[0] < 100;
                    }
                }));
        // Any number of 10-point hits from 100 keeps this at 0; for example, two hits leave 80.
        assertEquals("each hit takes the script's damage, 10", 0, spriteEnergy[0] % 10);
    }
}
