package com.velsalor.qq.game;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless host in this JVM on a MIDlet class of the class path, as
 * "Headless --usesystemclassloader --rms memory CLASS" does, so the MIDlet's classes are the
 * test's own. One start per JVM (surefire gives each test class its own).
 */
public final class HeadlessHost {

    /** A MIDlet that does nothing, for tests that need only the emulated device (fonts, images). */
    public static class Blank extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Starts the host on the MIDlet class and returns the MIDlet once it runs. The record stores
     * live in memory, or with -Drms=file in files under user.home, as on a phone, for a later start.
     */
    public static MIDlet start(Class midletClass) throws InterruptedException {
        // "memory" unless -Drms says otherwise. With "file", the stores outlive the JVM, which
        // runInNewJvm depends on.
        String rms = System.getProperty("rms", "memory");
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, midletClass.getName()});
        // The MIDlet becomes current some time after main is called, so this polls for up to 10 s
        // (100 × 100 ms). isInstance also rejects a null or a foreign MIDlet.
        for (int i = 0; i < 100; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midletClass.isInstance(midlet)) {
                return midlet;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException(midletClass.getName() + " did not start");
    }

    /**
     * Presses a key on the screen shown (e.g. -6 left soft key, -5 fire) and holds it for 200 ms,
     * so that the canvas loops, which read the keys once a frame, see it.
     */
    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // Sleeping after the release too means every call takes at least 400 ms, so n presses take
        // at least 0.4 n seconds.
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** What a test waits for. */
    public interface Condition {
        boolean holds();
    }

    /** Waits up to the given seconds for the condition; false if it never held. */
    public static boolean waitFor(int seconds, Condition condition) throws InterruptedException {
        // Checks every 50 ms, seconds × 20 times (30 s gives 600 checks). The last check after the
        // loop catches a condition that turned true during the final sleep.
        for (int i = 0; i < seconds * 20; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    /**
     * Presses the key until the condition holds, for up to the given seconds. The game reads a
     * press only in a frame whose paint has run before its update, so a press can go unseen.
     */
    public static boolean pressUntil(int keyCode, int seconds, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            press(keyCode);
            // Waits up to 1 s after each press, so a screen change is seen before the key is
            // pressed again. Otherwise a second press would act on the new screen.
            waitFor(1, condition);
        }
        return condition.holds();
    }

    /**
     * Until the condition holds, for up to the given seconds: keeps the first live enemy (slots
     * 1..32) in front of the player, keeps the player's energy full in play (the enemy fights
     * back) and attacks ('5').
     */
    public static boolean hitUntil(int seconds, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            // Enemies occupy slots 1..32. Only the first live one (type not 0, state not 5) is
            // moved, 25 px right of the player and level with it.
            for (int i = 1; i < 33; i++) {
                if (GameCanvas.spriteType[i] != 0 && GameCanvas.spriteState[i] != 5) {
                    GameCanvas.spriteX[i] = GameCanvas.spriteX[0] + 25;
                    GameCanvas.spriteY[i] = GameCanvas.spriteY[0];
                    break;
                }
            }
            // Energy is refilled only on screen 13, so the player survives the enemy's hits while
            // attacking.
            if (GameCanvas.state[3] == 13) {
                GameCanvas.spriteEnergy[0] = 100;
            }
            press(53);
        }
        return condition.holds();
    }

    /**
     * Starts the game, answers the splash's sound prompt with the soft key given (-6 yes, -7 no)
     * and waits for the main menu (state 97).
     */
    public static GameCanvas startToMenu(final int promptKey) throws InterruptedException {
        start(tenchi2.class);
        // The prompt key is pressed on every poll, so a press lost in a skipped frame is repeated
        // until the canvas is shown.
        waitFor(30, new Condition() {
            public boolean holds() {
                try {
                    press(promptKey);
                } catch (InterruptedException e) {
                }
                return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas;
            }
        });
        waitFor(30, new Condition() {
            public boolean holds() {
                return GameCanvas.countdown == 0 && GameCanvas.state[3] == 97;
            }
        });
        // Throws ClassCastException if the canvas never became current within the waits above.
        return (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The screen (state[3]) is the one given. */
    public static Condition screen(final int screen) {
        return new Condition() {
            public boolean holds() {
                return GameCanvas.state[3] == screen;
            }
        };
    }

    /** Waits up to 30 seconds for the screen (state[3]). */
    public static boolean at(int screen) throws InterruptedException {
        return waitFor(30, screen(screen));
    }

    /** From the main menu: new game (item 0), loading, the intro event's lines, play (state 13). */
    public static boolean newGameToPlay() throws InterruptedException {
        return pressUntil(-5, 60, screen(13));
    }

    /**
     * Ends the stage in play as the script's stage-end command (opcode 133) does: the tally screen
     * (state 24), whose own code then goes on. A short cut for tests whose job starts after the
     * stage clear (StageClearTest plays up to it).
     */
    public static void endStage(GameCanvas canvas) {
        // The write is made under the canvas's monitor, so no game code synchronized on the canvas
        // runs halfway through it.
        synchronized (canvas) {
            GameCanvas.state[3] = 24;
        }
    }

    /**
     * Runs the class's main in a JVM of its own (a MIDlet starts once per JVM) on the file record
     * stores under the home given, and returns the last line it printed that starts with prefix.
     */
    public static String runInNewJvm(File home, Class main, String prefix, String arg) throws Exception {
        // A separate JVM, because a MIDlet starts only once per JVM. stderr is merged into stdout,
        // so the single reader below drains both.
        Process jvm = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + home, "-Drms=file", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), main.getName(), arg})
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(jvm.getInputStream()));
        String found = null;
        // Reads to the end of the stream and keeps the last matching line. The result is null if
        // no line starts with the prefix.
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith(prefix)) {
                found = line;
            }
        }
        jvm.waitFor(60, TimeUnit.SECONDS);
        return found;
    }
}
