/*
 * Drives the bought game from the main menu to its ending. The purchase flag and the attack
 * multiplier are set through reflection, and the highest reached stage is set directly. Stage 4 is
 * then picked by wrapping left from stage 0 and cleared with hitUntil until stage 5 loads its
 * boss. The boss is beaten, and the tally, final tally, end card and main menu are awaited in that
 * order.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.GameCanvas.spriteState;
import static com.velsalor.qq.game.GameCanvas.spriteType;
import static com.velsalor.qq.game.GameCanvas.state;
import static com.velsalor.qq.game.HeadlessHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** With the full game bought: stage 4's clear, the last stage's boss, its defeat, the ending. */
public class EndingTest {

    @Test
    public void theLastStagesBossLeadsToTheFinalTallyTheEndCardAndTheMenu() throws Exception {
        GameCanvas canvas = HeadlessHost.startToMenu(-7);
        // The field is set through reflection; with it true, FIRE on the menu leads to character
        // select (26) below rather than straight into play.
        Field bought = GameCanvas.class.getDeclaredField("hasSaveData");
        bought.setAccessible(true);
        bought.setBoolean(canvas, true);
        // Stage 4 as the highest reached, so stage select can wrap left from stage 0 to it.
        GameCanvas.playerStats[4] = 4;
        Field multiplier = GameCanvas.class.getDeclaredField("attackMultiplier");
        multiplier.setAccessible(true);
        multiplier.setInt(canvas, 10); // a hit of 10 x 10 kills an enemy at once

        assertTrue(HeadlessHost.pressUntil(-5, 20, screen(26)));
        assertTrue(HeadlessHost.pressUntil(-5, 30, screen(27)));
        assertTrue("left from stage 0 wraps to the highest, 4", HeadlessHost.pressUntil(-3, 10,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return state[43] == 4;
                    }
                }));
        assertTrue("stage 4", HeadlessHost.pressUntil(-5, 40, screen(13)));
        // hitUntil keeps the first live enemy in front, refills the player's energy and presses
        // '5'; this waits until stage 5 is loaded and the sprite slot named by state[76] is of
        // type 11.
        assertTrue("its clear loads stage 5 and its wave, the boss", HeadlessHost.hitUntil(90,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return state[43] == 5 && spriteType[state[76]] == 11;
                    }
                }));
        // Final so the anonymous Conditions below can read the boss's slot.
        final int boss = state[76];
        assertEquals("it appears in AI state 6", 6, spriteState[boss]);
        assertTrue("in play its appearance turns the boss AI on", HeadlessHost.waitFor(20,
                new HeadlessHost.Condition() {
                    public boolean holds() {
                        return GameCanvas.aiEnabled;
                    }
                }));

        assertTrue(HeadlessHost.hitUntil(20, new HeadlessHost.Condition() {
            public boolean holds() {
                return spriteState[boss] == 5;
            }
        }));
        assertEquals("the enemy bar showed it", 11 - 2, state[32]);
        assertTrue("its defeat's event 21: the tally", HeadlessHost.waitFor(20, screen(24)));
        assertTrue("then event 25: the final tally", HeadlessHost.waitFor(60, screen(41)));
        assertTrue("confirm, confirm: the ending's end card", HeadlessHost.pressUntil(-5, 20,
                screen(45)));
        assertEquals("from event 28", 28, state[124]);
        assertTrue("then the main menu", HeadlessHost.pressUntil(-5, 20, screen(97)));
    }
}
