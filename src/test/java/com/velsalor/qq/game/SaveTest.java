package com.velsalor.qq.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.Dispatcher;

/**
 * Saving and loading: a first start in this JVM on no record stores, then a second start in a
 * JVM of its own (a MIDlet starts once per JVM), both on the stores kept in files under user.home
 * as on a phone.
 */
public class SaveTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Holds the array GameCanvas.state referred to when this class was loaded.
     */
    private static final int[] state = GameCanvas.state;

    private static final int[] ps = GameCanvas.playerStats;

    /**
     * Read by reflection because the field is private, so renaming it breaks this test only at run
     * time.
     */
    private static boolean unlocked(GameCanvas canvas) throws Exception {
        Field field = GameCanvas.class.getDeclaredField("hasSaveData");
        field.setAccessible(true);
        return field.getBoolean(canvas);
    }

    /**
     * Opened with create false, so it throws if the first start did not make "tenchi". Closed
     * again at once so each count opens it anew.
     */
    private static int records() throws Exception {
        RecordStore tenchi = RecordStore.openRecordStore("tenchi", false);
        int count = tenchi.getNumRecords();
        tenchi.closeRecordStore();
        return count;
    }

    /** The second start: prints what the boot read back. */
    public static void main(String[] args) throws Exception {
        // -7 answers the sound prompt with 否.
        GameCanvas canvas = HeadlessHost.startToMenu(-7);
        // The line starts with "read ", the prefix the test gives runInNewJvm to pick it out of
        // the output.
        System.out.println("read " + ps[4] + " " + ps[6] + " " + records() + " " + unlocked(canvas));
        // The MIDlet's thread never ends, so without this the second JVM would not exit.
        System.exit(0);
    }

    private static void pressUntil(int key, int seconds, HeadlessHost.Condition condition) throws Exception {
        assertTrue(HeadlessHost.pressUntil(key, seconds, condition));
    }

    @Test
    public void whatIsSavedIsReadBackByTheNextStart() throws Exception {
        // Set before the first start, so the stores go under the temporary folder, where the
        // second JVM is pointed too.
        System.setProperty("user.home", home.getRoot().getPath());
        System.setProperty("rms", "file");
        final GameCanvas canvas = HeadlessHost.startToMenu(-7);

        // No store at the first start: "tenchi" is made with the 17 defaults, which loadSlots reads
        // back (a failed read gives 0); "SMS" is made empty, so nothing is bought.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList(new String[] {"tenchi", "SMS"})));
        assertEquals(17, records());
        assertEquals("stage reached", 0, ps[4]);
        assertEquals("no character yet", -1, ps[6]);
        assertFalse(unlocked(canvas));

        // A new game saves the character (0). In play, the stage clear's call offers the full game;
        // a paid purchase saves it ("SMS") and the stage reached (1).
        pressUntil(-5, 60, new HeadlessHost.Condition() {
            public boolean holds() {
                return state[3] == 13;
            }
        });
        synchronized (canvas) {
            canvas.restartLevel();
        }
        // Set before the presses: the first confirm shows the receipt and only the second answers
        // paid.
        Dispatcher.payNextConfirm();
        pressUntil(-5, 10, new HeadlessHost.Condition() {
            public boolean holds() {
                return ps[4] == 1;
            }
        });

        // The second start runs main with no arguments and reads the same folder.
        String read = HeadlessHost.runInNewJvm(home.getRoot(), getClass(), "read ", "");
        // Stage reached, character; still 17 records (seeded once); the purchase.
        assertEquals("read 1 0 17 true", read);
    }
}
