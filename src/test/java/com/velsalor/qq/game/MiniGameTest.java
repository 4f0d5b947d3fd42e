/*
 * Checks the bonus game between stages. With the game marked bought and stage 1 reached, character
 * 0 and stage 1 are chosen, and stage 1's enemy is beaten with hitUntil. The clear then leads to
 * the bonus screen (43) on map level 13, where LEFT and RIGHT are pressed in turn. The end of the
 * bonus game starts stage 2 in play with an enemy of type 2.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.GameCanvas.spriteState;
import static com.velsalor.qq.game.GameCanvas.state;
import static com.velsalor.qq.game.HeadlessHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** With the full game bought: stage 1's clear, the bonus game after it, then stage 2. */
public class MiniGameTest {

    @Test
    public void stageOneClearsIntoTheBonusGameWhoseEndStartsStageTwo() throws Exception {
        GameCanvas canvas = HeadlessHost.startToMenu(-7);
        Field bought = GameCanvas.class.getDeclaredField("hasSaveData");
        bought.setAccessible(true);
        bought.setBoolean(canvas, true);
        GameCanvas.playerStats[4] = 1;
        // Pressing FIRE until stage select keeps the first character offered.
        assertTrue("character 0, then stage select", HeadlessHost.pressUntil(-5, 30, screen(27)));
        assertTrue(HeadlessHost.pressUntil(-4, 10, new HeadlessHost.Condition() {
            public boolean holds() {
                return state[43] == 1;
            }
        }));
        assertTrue("stage 1", HeadlessHost.pressUntil(-5, 40, screen(13)));

        // Waits until enemy slot 1 reaches state 5, the state hitUntil no longer treats as live.
        assertTrue(HeadlessHost.hitUntil(20, new HeadlessHost.Condition() {
            public boolean holds() {
                return spriteState[1] == 5;
            }
        }));
        assertTrue("its enemy's death: exit, tally, the bonus game", HeadlessHost.waitFor(60,
                screen(43)));
        assertEquals("its map level", 13, state[77]);
        assertNotNull("its scene's background, image 460", GameCanvas.images[460]);
        // Alternates LEFT and RIGHT for at most 100 presses while the bonus screen lasts, so
        // state[117] has inputs to count.
        for (int i = 0; i < 100 && state[3] == 43; i++) {
            HeadlessHost.press(i % 2 == 0 ? -3 : -4);
        }
        assertTrue("LEFT, RIGHT alternately count", state[117] > 0);
        assertTrue("its end: stage 2 plays", HeadlessHost.waitFor(30, new HeadlessHost.Condition() {
            public boolean holds() {
                return state[43] == 2 && state[3] == 13;
            }
        }));
        assertEquals("its wave", 2, GameCanvas.spriteType[1]);
    }
}
