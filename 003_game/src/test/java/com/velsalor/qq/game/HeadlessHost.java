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

    /** Presses and releases a key on the screen shown (e.g. -6 left soft key, -5 fire). */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }
}
