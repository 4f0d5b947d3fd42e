package com.velsalor.qq.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One game, started with sound on, through stage 0 twice. The game's player is swapped for one
 * that notes each id and loop count the game asks for and says a clip plays (400) until the test
 * ends it, so the test needs no sound device. Methods run in name order: each goes on from the
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    static class Recorder extends SpriteSet {
        final StringBuffer asked = new StringBuffer();
        /**
         * Volatile because the test thread clears it while the game thread reads getState. The
         * StringBuffer is appended on one thread and read on the other.
         */
        volatile boolean playing;

        Recorder() {
            super(6, new String[46]);
        }

        public void play(int id, int loops) {
            asked.append(id).append('/').append(loops).append(' ');
            playing = true;
        }

        public void stop() {
            playing = false;
        }

        public void stopAll() {
            playing = false;
        }

        /**
         * 400 and 300 are the values of Player.STARTED and Player.PREFETCHED in the MIDP media
         * API.
         */
        public int getState() {
            return playing ? 400 : 300;
        }
    }

    /**
     * One player for all the methods, so asked keeps every request from the start. The assertions
     * compare the whole history.
     */
    static final Recorder player = new Recorder();

    @BeforeClass
    public static void startWithSoundOn() throws Exception {
        // -6 answers the sound prompt with 是. The player is swapped in only at the menu, so
        // anything asked during the boot is not recorded.
        HeadlessHost.startToMenu(-6).renderer = player;
        // The placeholder stage-0 intro event (4) only starts play; here it first shows text line
        // 0, the title card (action 0), whose voices the code plays.
        GameCanvas.scriptCommands[4] = new short[] {0, 132};
    }

    static boolean waitFor(HeadlessHost.Condition condition) throws InterruptedException {
        return HeadlessHost.waitFor(30, condition);
    }

    /** Presses the key again while the condition does not hold: the game can miss a press. */
    static void pressUntil(final int key, String what, final HeadlessHost.Condition condition)
            throws InterruptedException {
        // An interrupted press is dropped, and the wait's next poll presses again.
        assertTrue(what, waitFor(new HeadlessHost.Condition() {
            public boolean holds() {
                try {
                    if (!condition.holds()) {
                        HeadlessHost.press(key);
                    }
                } catch (InterruptedException e) {
                }
                // Checked again after the press, so a press that worked ends the wait at once.
                return condition.holds();
            }
        }));
    }

    static HeadlessHost.Condition screen(final int screen) {
        return new HeadlessHost.Condition() {
            public boolean holds() {
                return GameCanvas.state[3] == screen;
            }
        };
    }

    static HeadlessHost.Condition pause(final int pause) {
        return new HeadlessHost.Condition() {
            public boolean holds() {
                return GameCanvas.state[4] == pause;
            }
        };
    }

    static HeadlessHost.Condition pauseRow(final int row) {
        return new HeadlessHost.Condition() {
            public boolean holds() {
                return GameCanvas.state[5] == row;
            }
        };
    }

    /** Waits for the stage-0 title card (event 4, action 0) to reach the step given. */
    static void waitForFocus(final int focus) throws InterruptedException {
        assertTrue("title card step " + focus, waitFor(new HeadlessHost.Condition() {
            public boolean holds() {
                // At least, not equal, so a step passed between two polls still counts.
                return GameCanvas.state[124] == 4 && GameCanvas.focusState >= focus;
            }
        }));
    }

    /** Ends the clip that plays and waits for the title card's next step. */
    static void endClip(int nextFocus) throws InterruptedException {
        // Five frames give the step time to move on if it did not wait on the clip, so the
        // assertion below can catch that.
        for (int i = 0; i < 5; i++) { // frames pass
            final int frame = GameCanvas.paintCount;
            waitFor(new HeadlessHost.Condition() {
                public boolean holds() {
                    return GameCanvas.paintCount != frame;
                }
            });
        }
        assertEquals("the step waits while the clip plays", nextFocus - 1, GameCanvas.focusState);
        // getState now gives 300, so the game sees the clip as ended.
        player.playing = false;
        waitForFocus(nextFocus);
    }

    @Test
    public void a_aStageStartPlaysItsMusicLooping() throws Exception {
        pressUntil(-5, "开始游戏: new game, stage 0", new HeadlessHost.Condition() {
            public boolean holds() {
                return GameCanvas.state[3] != 97;
            }
        });
        // The first request can come a few frames after the menu is left.
        assertTrue(waitFor(new HeadlessHost.Condition() {
            public boolean holds() {
                return player.asked.length() > 0;
            }
        }));
        assertEquals("stage 0's file (id 0), looping", "0/-1 ", player.asked.toString());
    }

    @Test
    public void b_theTitleCardsVoicesFollowOneAnotherAsEachEnds() throws Exception {
        waitForFocus(2);
        assertEquals("voice 1", "0/-1 32/1 ", player.asked.toString());
        endClip(3);
        assertEquals("then voice 3 + stage", "0/-1 32/1 34/1 ", player.asked.toString());
        endClip(4);
        waitForFocus(15);
        assertEquals("then voice 2", "0/-1 32/1 34/1 33/1 ", player.asked.toString());
        endClip(16);
        pressUntil(-5, "the card closes on FIRE after step 45, then play", screen(13));
    }

    @Test
    public void c_pausesStopTheMusicAndResumesBringItBack() throws Exception {
        pressUntil(-6, "暂停", pause(1));
        assertTrue("the pause menu stops the sound", !player.playing);
        pressUntil(-7, "返回", pause(0));
        // Each resume asks for stage 0's music again, as a new 0/-1 request.
        assertTrue("the music comes back", player.playing && player.asked.toString().endsWith(" 0/-1 "));
        // Called on the test thread, as the system would do.
        MIDletBridge.getMIDletAccess().pauseApp(); // the system pauses the game
        assertTrue(waitFor(screen(803)));
        assertTrue("the system pause stops the music", !player.playing);
        pressUntil(-6, "确定", screen(13));
        assertTrue("the music comes back", player.playing && player.asked.toString().endsWith(" 0/-1 0/-1 "));
    }

    @Test
    public void d_withSoundTurnedOffInThePauseMenuNothingPlays() throws Exception {
        pressUntil(-6, "暂停", pause(1));
        pressUntil(-2, "[音效]", pauseRow(2));
        pressUntil(-5, "关", new HeadlessHost.Condition() {
            public boolean holds() {
                return GameCanvas.playerStats[1] == 0;
            }
        });
        // Taken before 返回, so anything the resume asks for would show as a difference.
        String asked = player.asked.toString();
        pressUntil(-7, "返回", pause(0));
        assertEquals("the resume plays nothing", asked, player.asked.toString());

        pressUntil(-6, "暂停", pause(1));
        pressUntil(-2, "回主菜单", pauseRow(3));
        pressUntil(-5, "回主菜单", screen(97));
        pressUntil(-5, "开始游戏", new HeadlessHost.Condition() {
            public boolean holds() {
                return GameCanvas.state[3] != 97;
            }
        });
        // Step 36 lies past every step that asked for a voice before, so the card got there
        // without playing any.
        waitForFocus(36);
        assertEquals("the stage start plays nothing", asked, player.asked.toString());
    }
}
