/*
 * Tests the main menu's items 1 to 6 on a single boot over a pre-filled record store. The class
 * setup seeds the store, counts the host's platform requests and waits for the menu. Each test
 * then steps to its item, selects it, and checks the screen, the shared arrays and the stored
 * records before returning to the menu (97). The methods run in name order, so each starts on the
 * menu the previous one left, and exit comes last.
 */
package com.velsalor.qq.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main menu's items 1..6 (J3, J14-J19), in item order: exit (6) ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * Aliases of the game's shared arrays; the tests read and write them while the game loop runs.
     */
    static final int[] s = GameCanvas.state;
    static final int[] ps = GameCanvas.playerStats;
    /**
     * Counted in the message listener and polled by the tests; volatile so each poll sees the
     * latest count.
     */
    static volatile int requests;

    /**
     * Stands in for an earlier run: while the splash waits for its prompt, the store "tenchi" gets
     * the 17 records the game seeds, but with difficulty 简单 (record 6), auto-fire on (record 3) and
     * a high score of 345 for character 1 (record 12); then the boot reads them.
     */
    @BeforeClass
    public static void bootOnAStoredRun() throws Exception {
        HeadlessHost.start(tenchi2.class);
        RecordStore rs = RecordStore.openRecordStore("tenchi", true);
        // Each value is stored as decimal text, and record ids follow add order from 1: index 5
        // (0) becomes record 6, index 2 (1) record 3, and index 11 (345) record 12.
        int[] stored = {0, 0, 1, 1, 0, 0, -1, 0, 0, 1, 0, 345, 0, 0, 0, 0, 0};
        for (int i = 0; i < 17; i++) {
            byte[] b = Integer.toString(stored[i]).getBytes();
            rs.addRecord(b, 0, b.length);
        }
        rs.closeRecordStore();
        // The host reports each platformRequest (Config.requestUrl) as an info message.
        Message.addListener((level, title, text, e) -> {
            // Only the messages that carry the game's request link are counted.
            if (String.valueOf(text).indexOf("http://127.0.0.1/") >= 0) {
                requests++;
            }
        });
        // Answers the sound prompt with the right soft key (no) until the game canvas shows, then
        // waits for the countdown to end on the main menu.
        press(-7, () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
        assertTrue(HeadlessHost.waitFor(30, () -> GameCanvas.countdown == 0 && s[3] == 97));
    }

    /** Presses the key until the condition holds (the loop drops a press in a frame it skips). */
    static void press(int key, HeadlessHost.Condition done) throws InterruptedException {
        assertTrue(HeadlessHost.pressUntil(key, 20, done));
    }

    /** From the main menu, RIGHT to the item, then the key selects it. */
    static void select(int item, int key, int screen) throws InterruptedException {
        // s[48] is the highlighted menu item, and RIGHT steps it.
        press(-4, () -> s[48] == item);
        press(key, () -> s[3] == screen);
    }

    static String record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("tenchi", false);
        String value = new String(rs.getRecord(id));
        rs.closeRecordStore();
        return value;
    }

    @Test
    public void item1GameCentreRequestsOncePerSelect() throws Exception {
        press(-4, () -> s[48] == 1);
        press(-6, () -> requests == 1);
        // One select must give exactly one request; a second within a second would mean the soft
        // key fired again.
        assertFalse("the left soft latch is cleared", HeadlessHost.waitFor(1, () -> requests > 1));
        press(-5, () -> requests == 2);
        assertFalse(HeadlessHost.waitFor(1, () -> requests > 2));
        assertEquals(97, s[3]);
    }

    @Test
    public void item2HighScoreShowsTheStoredScores() throws Exception {
        select(2, -5, 31);
        assertEquals(345, ps[11]);
        assertEquals("主菜单", GameCanvas.labels[0]);
        press(-6, () -> s[3] == 97);
    }

    @Test
    public void item3SettingsAreReadBackChangedAndStored() throws Exception {
        assertEquals("简单 from the store", 0, ps[5]);
        assertEquals("auto-fire on from the store", 1, ps[2]);
        select(3, -6, 29);
        assertEquals(0, s[5]);
        // LEFT from 0 wraps to 2 and is written to record 6 at once.
        press(-3, () -> ps[5] == 2);
        assertEquals("LEFT from 简单 wraps to 困难", "2", record(6));
        press(-4, () -> ps[5] == 0);
        assertEquals("0", record(6));
        press(-2, () -> s[5] == 1);
        press(-5, () -> ps[2] == 0);
        assertEquals("0", record(3));
        press(-1, () -> s[5] == 0);
        press(-1, () -> s[5] == 2);
        press(-6, () -> s[3] == 97);
    }

    @Test
    public void item3SettingsControlModePage() throws Exception {
        s[5] = 3; // as the pause menu's 回主菜单 leaves it (J14)
        select(3, -5, 29);
        press(-5, () -> s[4] == 4);
        press(-4, () -> ps[8] == 1);
        assertEquals("1", record(9));
        press(-6, () -> s[4] == 0);
        assertEquals("暂停", GameCanvas.labels[0]);
        press(-6, () -> s[3] == 97);
    }

    @Test
    public void item4HelpTurnsTenPages() throws Exception {
        select(4, -5, 96);
        assertEquals(0, s[45]);
        press(-3, () -> s[45] == 9);
        press(-4, () -> s[45] == 0);
        press(-4, () -> s[45] == 1);
        press(-5, () -> s[3] == 97);
        select(4, -6, 96);
        press(-6, () -> s[3] == 97);
    }

    @Test
    public void item5AboutScrollsWithinPageCount() throws Exception {
        GameCanvas canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("menuController");
        f.setAccessible(true);
        AboutScreen about = (AboutScreen) f.get(canvas);
        select(5, -5, 997);
        assertEquals("返回", GameCanvas.labels[1]);
        // Plain presses, not pressUntil, since the offset must stop at pageCount however many
        // DOWNs arrive.
        for (int i = 0; i < 3; i++) {
            HeadlessHost.press(-2);
        }
        assertEquals("DOWN past the end stays at pageCount", about.pageCount, about.scrollOffset);
        // pageCount + 2 UPs are enough to reach 0 from pageCount, and they test that the offset
        // stays there.
        for (int i = 0; i < about.pageCount + 2; i++) {
            HeadlessHost.press(-1);
        }
        assertEquals(0, about.scrollOffset);
        press(-7, () -> s[3] == 97);
    }

    @Test
    public void item6ExitAsksThenEndsTheMidlet() throws Exception {
        // The right soft key on the menu opens the exit prompt (countdown 4).
        press(-7, () -> GameCanvas.countdown == 4);
        assertTrue("否 is chosen first", HeadlessHost.waitFor(5, () -> s[61] == 1));
        press(-5, () -> GameCanvas.countdown == 0 && s[3] == 97);
        assertEquals("退出", GameCanvas.labels[1]);
        // Back on the menu, LEFT steps to item 6, which FIRE opens as well.
        press(-3, () -> s[48] == 6);
        press(-5, () -> GameCanvas.countdown == 4 && s[61] == 1);
        press(-1, () -> s[61] == 0);
        // UP moves to 是, and confirming it ends the MIDlet, so no test may follow.
        press(-5, () -> !(MIDletBridge.getCurrentMIDlet() instanceof tenchi2));
    }
}
