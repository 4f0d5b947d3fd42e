package com.velsalor.qq.game;

import static com.velsalor.qq.game.HeadlessHost.at;
import static com.velsalor.qq.game.HeadlessHost.press;
import static com.velsalor.qq.game.HeadlessHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Dispatcher;

/** J21 paid: each purchase here is made by the test's own call to Dispatcher.payNextConfirm(). */
public class PurchasePaidTest {

    /** What the game's damage rule takes off for a hit of 10, on a free sprite slot. */
    private static int damage(GameCanvas canvas) {
        // Under the canvas's monitor, so no game code synchronized on the canvas sees the probe
        // slot between these writes.
        synchronized (canvas) {
            // The probe uses the first slot from 1 whose type is 0, starts it at 100 energy and
            // zeroes it again afterwards.
            int slot = 1;
            while (GameCanvas.spriteType[slot] != 0) {
                slot++;
            }
            GameCanvas.spriteEnergy[slot] = 100;
            canvas.applyDamage(slot, 10);
            // Plain, 100 → 90 gives 10. After the attack ×2 purchase the test expects 20.
            int dealt = 100 - GameCanvas.spriteEnergy[slot];
            GameCanvas.spriteEnergy[slot] = 0;
            return dealt;
        }
    }

    /** The stage timer runs out with the lives given, and the game's own code goes on. */
    private static void timeUp(GameCanvas canvas, int lives) {
        synchronized (canvas) {
            GameCanvas.state[94] = lives;
            // Timer 0 runs out the stage's time on the game's next frame. Lives 1 give a fall;
            // lives 0 give a death.
            GameCanvas.state[46] = 0;
        }
    }

    private static Object field(GameCanvas canvas, String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    @Test
    public void paidOffersTakeEffectAndANewStartReadsThemBack() throws Exception {
        GameCanvas canvas = HeadlessHost.startToMenu(-7);
        assertTrue(HeadlessHost.newGameToPlay());
        int plainDamage = damage(canvas);
        HeadlessHost.endStage(canvas);
        assertTrue(at(1000));
        // payNextConfirm comes before the two FIRE presses: the first shows the receipt, the
        // second confirms and is the one paid.
        Dispatcher.payNextConfirm();
        press(-5);
        press(-5);
        assertTrue("the full game goes on to the next stage", waitFor(30, () -> GameCanvas.playerStats[4] == 1));
        assertTrue(at(13));

        press(-7);
        assertTrue(at(1001));
        press(-6);
        assertTrue(at(1000));
        press(-5);
        assertEquals("the offer shows its lines: the first confirm shows the receipt", 1000, GameCanvas.state[3]);
        press(-5);
        assertTrue("unpaid goes back to the shop", at(1001));
        press(-6);
        assertTrue(at(1000));
        press(-7);
        assertTrue("cancel goes back to the shop", at(1001));
        assertEquals("nothing bought", 100, GameCanvas.spriteEnergy[0]);
        Dispatcher.payNextConfirm();
        // Left soft key on shop item 0 opens its offer, paid this time: attack and HP ×2.
        press(-6);
        press(-5);
        press(-5);
        assertTrue("attack and HP x2: HP 200", waitFor(10, () -> GameCanvas.spriteEnergy[0] == 200));
        assertTrue(at(1001));
        press(-6);
        assertEquals("a bought item is not offered again", 1001, GameCanvas.state[3]);
        // '8' moves to item 1, the hidden weapon (on the bought item 0 the left soft key opens nothing)
        for (int i = 0; i < 10 && GameCanvas.state[3] == 1001; i++) {
            press(56);
            press(-6);
        }
        Dispatcher.payNextConfirm();
        press(-5);
        press(-5);
        assertTrue(at(1001));
        press(-7);
        assertTrue(at(13));
        assertEquals("attack x2", 2 * plainDamage, damage(canvas));

        // one life: the player falls, loses it and drops in again off the horse
        timeUp(canvas, 1);
        assertTrue(waitFor(30, () -> GameCanvas.state[25] == 36));
        assertTrue("back on foot", waitFor(30, () -> GameCanvas.state[25] == 0));
        assertEquals("HP 200 after the fall", 200, GameCanvas.spriteEnergy[0]);
        press(48);
        assertTrue("off the horse key 0 takes the hidden weapon (item 49)", waitFor(10, () -> GameCanvas.state[64] == 49));

        timeUp(canvas, 0);
        assertTrue("with the full game a death offers the revive", at(1000));
        Dispatcher.payNextConfirm();
        press(-5);
        press(-5);
        assertTrue("the paid revive opens the continue screen", at(32));

        // a new start: the constructor reads the "SMS" store
        GameCanvas restart = new GameCanvas((tenchi2) MIDletBridge.getCurrentMIDlet());
        // A new canvas on the same MIDlet rather than a new JVM, because the default record stores
        // live in memory and would not outlive this one.
        assertEquals(Boolean.TRUE, field(restart, "hasSaveData"));
        assertEquals(2, field(restart, "attackMultiplier"));
        assertEquals(2, field(restart, "bonusLevel2"));
        assertEquals(Boolean.TRUE, field(restart, "hiddenWeaponUnlocked"));
    }
}
