package com.velsalor.qq.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu of play and the host's pause and resume; one start, sound on. */
public class PauseTest {

    private static final int[] state = GameCanvas.state;

    /**
     * The host starts once per JVM, so only the first test boots it; each test then starts its own
     * new game.
     */
    private static boolean started = false;

    /** Boots once, then a new game from the menu (FIRE) through the loading and opening lines. */
    private static void play() throws Exception {
        if (!started) {
            started = true;
            // -6 turns sound on, so the second test has stage music to check.
            HeadlessHost.startToMenu(-6);
        }
        assertTrue("play", HeadlessHost.pressUntil(-5, 60, new HeadlessHost.Condition() {
            public boolean holds() {
                // state[4] must be 0 too, since screen 13 with a pause page open does not count as
                // play.
                return state[3] == 13 && state[4] == 0;
            }
        }));
    }

    private static void pressUntil(int key, final int index, final int value) throws Exception {
        assertTrue("state[" + index + "] " + value, HeadlessHost.pressUntil(key, 10, new HeadlessHost.Condition() {
            public boolean holds() {
                return state[index] == value;
            }
        }));
    }

    @Test
    public void aRowActsAndTheRightSoftKeyResumesPlay() throws Exception {
        play();
        pressUntil(-6, 4, 1);
        assertEquals("确定", GameCanvas.labels[0]);
        assertEquals("返回", GameCanvas.labels[1]);

        // [连发] (row 1): FIRE toggles auto-fire, which the row shows, and saves it (record 3).
        pressUntil(-2, 5, 1);
        final int autoFire = GameCanvas.playerStats[2];
        assertTrue(HeadlessHost.pressUntil(-5, 10, new HeadlessHost.Condition() {
            public boolean holds() {
                return GameCanvas.playerStats[2] != autoFire;
            }
        }));
        RecordStore tenchi = RecordStore.openRecordStore("tenchi", false);
        // Auto-fire toggles between 0 and 1 and is saved as text, so the new record is "1 - old".
        assertEquals("" + (1 - autoFire), new String(tenchi.getRecord(3)));
        tenchi.closeRecordStore();

        // [操作说明] (row 0): FIRE opens the help pages, RIGHT turns one, the left soft key goes back.
        pressUntil(-1, 5, 0);
        pressUntil(-5, 4, 2);
        // RIGHT turns help page state[45] from 0 to 1.
        pressUntil(-4, 45, 1);
        pressUntil(-6, 4, 1);

        // 返回: play goes on where it was, with its labels.
        pressUntil(-7, 4, 0);
        assertEquals(13, state[3]);
        assertEquals("暂停", GameCanvas.labels[0]);
        assertEquals("商城", GameCanvas.labels[1]);
    }

    @Test
    public void theHostsPauseShowsPausedAndTheLeftSoftKeyResumesThere() throws Exception {
        play();
        // state[143] holds the music playing, -1 for none.
        int music = state[143];
        assertTrue("the stage music was started", music != -1);
        MIDletAccess host = MIDletBridge.getMIDletAccess();

        // Direct lifecycle calls on the host's MIDlet access, not key presses.
        host.pauseApp();
        assertEquals("已暂停", 803, state[3]);
        assertEquals("确定", GameCanvas.labels[0]);
        assertEquals("the music is stopped and forgotten", -1, state[143]);

        host.startApp();
        // The game stays on 803 after startApp until the left soft key is pressed. Play then
        // resumes and restarts the music it had dropped.
        pressUntil(-6, 3, 13);
        assertEquals("暂停", GameCanvas.labels[0]);
        assertEquals("商城", GameCanvas.labels[1]);
        assertEquals("the same music again", music, state[143]);
    }
}
