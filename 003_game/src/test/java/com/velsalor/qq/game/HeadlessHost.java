package com.velsalor.qq.game;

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

    /** Starts the host on the MIDlet class and returns the MIDlet once it runs. */
    public static MIDlet start(Class midletClass) throws InterruptedException {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", midletClass.getName()});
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
        for (int i = 0; i < seconds * 20; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    /**
     * Starts the game, answers the splash's sound prompt with the soft key given (-6 yes, -7 no)
     * and waits for the main menu (state 97).
     */
    public static GameCanvas startToMenu(final int promptKey) throws InterruptedException {
        start(tenchi2.class);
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
        return (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * Presses the key every half second until the condition holds (a press can fall in a frame
     * whose update the canvas skips, and is then lost); false if it never held.
     */
    public static boolean pressUntil(final int keyCode, int seconds, final Condition condition)
            throws InterruptedException {
        final int[] polls = new int[1];
        return waitFor(seconds, new Condition() {
            public boolean holds() {
                if (!condition.holds() && polls[0]++ % 10 == 0) {
                    try {
                        press(keyCode);
                    } catch (InterruptedException e) {
                    }
                }
                return condition.holds();
            }
        });
    }

    /** The game shows the screen (GameCanvas.state[3]). */
    public static Condition inState(final int screen) {
        return new Condition() {
            public boolean holds() {
                return GameCanvas.state[3] == screen;
            }
        };
    }

    /** From the main menu: new game (item 0), loading, the intro event's lines, play (state 13). */
    public static boolean newGameToPlay() throws InterruptedException {
        return pressUntil(-5, 60, inState(13));
    }
}
