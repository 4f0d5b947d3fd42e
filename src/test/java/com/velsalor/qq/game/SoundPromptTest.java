package com.velsalor.qq.game;

import static org.junit.Assert.assertEquals;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A start and a second start of the game, each in a JVM of its own (a MIDlet starts once per
 * JVM, and its thread never ends), sharing record stores kept in files as on a phone.
 */
public class SoundPromptTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** One start: answers the sound prompt with the key given and prints ps[1] at the menu. */
    public static void main(String[] args) throws Exception {
        // args[0] is the key that answers the sound prompt: -6 for 是, -7 for 否.
        HeadlessHost.startToMenu(Integer.parseInt(args[0]));
        System.out.println("sound=" + GameCanvas.playerStats[1]);
        // The MIDlet's thread never ends, so the JVM only exits here.
        System.exit(0);
    }

    String start(int promptKey) throws Exception {
        // Each call is a fresh JVM on the same folder, so the second start sees the first one's
        // stores.
        String answer = HeadlessHost.runInNewJvm(home.getRoot(), getClass(), "sound=", "" + promptKey);
        return answer;
    }

    @Test
    public void theSecondStartsAnswerIsInForce() throws Exception {
        assertEquals("是: sound on", "sound=1", start(-6));
        assertEquals("否 at the second start: sound off, over the stored 是", "sound=0", start(-7));
    }
}
