/*
 * Plays one game in order through HeadlessHost. The first test boots to the menu, starts stage 0,
 * checks what the stage spawns and picks up the food. The second goes on from the exact state the
 * first left, since GameCanvas keeps its arrays in static fields. NAME_ASCENDING fixes the a_, b_
 * order, so run alone the second test would find no game in play.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.GameCanvas.spriteEnergy;
import static com.velsalor.qq.game.GameCanvas.spriteState;
import static com.velsalor.qq.game.GameCanvas.spriteType;
import static com.velsalor.qq.game.GameCanvas.spriteX;
import static com.velsalor.qq.game.GameCanvas.spriteY;
import static com.velsalor.qq.game.GameCanvas.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game without the full game, its stage 0 in play, and the player's attack on its enemy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @Test
    public void a_newGamePlaysStageZeroWithCharacterZero() throws Exception {
        HeadlessHost.startToMenu(-7);
        // -5 is pressed again and again, for up to 30 seconds, until both state values match at
        // the same check.
        assertTrue("item 0 skips character select and loads", HeadlessHost.pressUntil(-5, 30,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return state[3] == 38 && state[121] == 6;
                    }
                }));
        assertEquals("character 0", 0, GameCanvas.playerStats[6]);
        assertEquals("stage 0", 0, state[43]);
        assertTrue("the left soft key dismisses the intro's line",
                HeadlessHost.pressUntil(-6, 20, HeadlessHost.screen(13)));
        // state[91] holds a slot index, so the horse is found through it rather than at a fixed
        // slot.
        assertEquals("mounted: the horse is in slot state[91]", 16, spriteType[state[91]]);
        assertEquals("the wave's enemy", 2, spriteType[1]);
        assertEquals(20, spriteEnergy[1]);
        assertTrue("player, horse, enemy, item overlay and food are sorted for drawing",
                state[85] >= 5);
        // The timer is read once here, so the condition waits for any drop below this value, not
        // for a fixed number.
        final int timer = state[46];
        assertTrue("the timer counts down", HeadlessHost.waitFor(10, new HeadlessHost.Condition() {
            public boolean holds() {
                return state[46] < timer;
            }
        }));

        // Slot 33 holds the food; a pickup frees it, which shows as type 0.
        assertEquals("food lies on the ground", 36, spriteType[33]);
        assertTrue("riding into it picks it up", HeadlessHost.pressUntil(-4, 20,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return spriteType[33] == 0;
                    }
                }));
        assertEquals("the HUD names food", 68, state[33]);
        assertEquals("energy full (8000 points when it was)", 100, spriteEnergy[0]);
    }

    @Test
    public void b_attackHitsAndKillsTheEnemy() throws Exception {
        // The score is set 200 short of 100000. Two hits of 10 and the kill's 300 give 99800 + 20
        // + 300 = 100120, which crosses the extra-life threshold.
        state[67] = 99800;
        assertEquals(0, state[94]);
        hitUntil(new HeadlessHost.Condition() {
            public boolean holds() {
                return spriteEnergy[1] < 20;
            }
        });
        assertEquals("a hit takes the script's damage, 10", 10, spriteEnergy[1]);
        hitUntil(new HeadlessHost.Condition() {
            public boolean holds() {
                return spriteState[1] == 5;
            }
        });
        // Two hits of 10 take the enemy's 20 energy to 0.
        assertEquals(0, spriteEnergy[1]);
        assertTrue("the dead enemy leaves its slot", HeadlessHost.waitFor(10,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return spriteType[1] == 0;
                    }
                }));
        assertEquals("10 a hit, then 300 for the kill", 100120, state[67]);
        assertEquals("past 100000: an extra life", 1, state[94]);
        assertEquals("the next threshold is 300000", 1, state[68]);
    }

    /** Keeps the enemy in front of the player and attacks until the condition holds. */
    private static void hitUntil(final HeadlessHost.Condition condition) throws Exception {
        // Each poll checks the condition first, so no press follows once it holds. The enemy is
        // moved 25 pixels right of the player on the same row only while animState[1] is 0, so it
        // stays in place mid-animation. Then 53, the '5' key, is pressed.
        assertTrue(HeadlessHost.waitFor(20, new HeadlessHost.Condition() {
            public boolean holds() {
                if (condition.holds()) {
                    return true;
                }
                if (GameCanvas.animState[1] == 0) {
                    spriteX[1] = spriteX[0] + 25;
                    spriteY[1] = spriteY[0];
                }
                // An interrupt only cuts this press short; the condition is still read and
                // returned.
                try {
                    HeadlessHost.press(53);
                } catch (InterruptedException e) {
                }
                return condition.holds();
            }
        }));
    }
}
