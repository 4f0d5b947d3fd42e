package com.velsalor.qq.game;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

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
        HeadlessHost.startToMenu(Integer.parseInt(args[0]));
        System.out.println("sound=" + GameCanvas.playerStats[1]);
        System.exit(0);
    }

    String start(int promptKey) throws Exception {
        Process start = new ProcessBuilder(new String[] {
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + home.getRoot(), "-Drms=file", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), getClass().getName(), "" + promptKey})
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(start.getInputStream()));
        String answer = null;
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("sound=")) {
                answer = line;
            }
        }
        start.waitFor(60, TimeUnit.SECONDS);
        return answer;
    }

    @Test
    public void theSecondStartsAnswerIsInForce() throws Exception {
        assertEquals("是: sound on", "sound=1", start(-6));
        assertEquals("否 at the second start: sound off, over the stored 是", "sound=0", start(-7));
    }
}
