/*
 * Drives the purchase views with no call to Dispatcher.payNextConfirm(), so a second confirm
 * answers unpaid and back answers cancel. The tests check that each answer leads back to the menu
 * or the shop and leaves the "SMS" store empty. Both tests share one booted canvas held in a
 * static field, and each begins with menu(), so they can run in either order.
 */
package com.velsalor.qq.game;

import static com.velsalor.qq.game.HeadlessHost.at;
import static com.velsalor.qq.game.HeadlessHost.press;
import static com.velsalor.qq.game.HeadlessHost.pressUntil;
import static com.velsalor.qq.game.HeadlessHost.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J21 in the trial: no test here calls Dispatcher.payNextConfirm(), so nothing may be bought. */
public class PurchaseTrialTest {

    /**
     * Static because JUnit makes a new instance for each test; the game is booted on the first
     * menu() call only.
     */
    private static GameCanvas canvas;

    /** One boot for the class; each test starts on the main menu's first item. */
    private static void menu() throws Exception {
        if (canvas == null) {
            canvas = HeadlessHost.startToMenu(-7);
        }
        assertTrue(at(97));
        // -3 is pressed until the menu cursor, state[48], is back at item 0, whatever item a test
        // left it on.
        assertTrue(pressUntil(-3, 30, () -> GameCanvas.state[48] == 0));
    }

    /** Runs from the menu to the full-game offer (0) at the end of the first stage. */
    private static void toFullGameOffer() throws Exception {
        assertTrue(pressUntil(-5, 30, () -> GameCanvas.state[3] != 97));
        assertTrue("the trial start skips the character select", GameCanvas.state[3] != 26);
        assertTrue(HeadlessHost.newGameToPlay());
        HeadlessHost.endStage(canvas);
        assertTrue("the trial ends at the first stage's end with the full-game offer", at(1000));
    }

    private static int smsRecords() throws Exception {
        // Opening with create set to true makes an empty store if none exists, so the count is 0
        // rather than an error.
        RecordStore store = RecordStore.openRecordStore("SMS", true);
        int records = store.getNumRecords();
        store.closeRecordStore();
        return records;
    }

    @Test
    public void unpaidAnswersBuyNothingAndNoSettingOrStartUnlocks() throws Exception {
        menu();
        assertTrue(pressUntil(-4, 30, () -> GameCanvas.state[48] == 3));
        assertTrue("menu item 3 opens the settings", pressUntil(-5, 30, screen(29)));
        // Each setting is read before the press, so the wait ends on any change, not on one
        // expected value.
        final int difficulty = GameCanvas.playerStats[5];
        assertTrue(pressUntil(-5, 30, () -> GameCanvas.playerStats[5] != difficulty));
        assertTrue(pressUntil(-2, 30, () -> GameCanvas.state[5] == 1));
        final int autoFire = GameCanvas.playerStats[2];
        assertTrue(pressUntil(-5, 30, () -> GameCanvas.playerStats[2] != autoFire));
        press(-6);
        menu();
        toFullGameOffer();
        press(-5);
        assertEquals("the first confirm shows the receipt", 1000, GameCanvas.state[3]);
        press(-5);
        assertTrue("the stand-in answers unpaid: the run ends on the main menu", at(97));

        menu();
        assertTrue(HeadlessHost.newGameToPlay());
        press(-7);
        assertTrue("the right soft key opens the shop", at(1001));
        assertTrue(pressUntil(53, 30, screen(1000)));
        // Dispatcher.confirm() with no offer lines calls onThird, the same as back.
        press(-5);
        assertTrue("without the full game the offer is cleared: confirm goes back to the shop", at(1001));
        press(-6);
        assertTrue("the left soft key picks too", at(1000));
        press(-5);
        assertTrue(at(1001));
        press(-7);
        assertTrue("the right soft key returns to play", at(13));
        assertEquals("nothing bought", 100, GameCanvas.spriteEnergy[0]);
        assertEquals("nothing saved", 0, smsRecords());
    }

    @Test
    public void cancelledFullGameOfferEndsTheRun() throws Exception {
        menu();
        toFullGameOffer();
        press(-7);
        assertTrue("back answers cancel: the run ends on the main menu", at(97));
        assertEquals("nothing saved", 0, smsRecords());
    }
}
