package com.velsalor.qq.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound player: plays the resource "/" + files[id] through MMAPI, one sound at a time.
 * Up to count players stay open, so a track or clip that comes back is not loaded again.
 */
class SpriteSet {

    private final String[] files;

    private final Player[] players;

    /** The sound id each cached player was made for, -1 for an empty slot. */
    private final int[] ids;

    /** The slot the next new player takes once all are full (the oldest one). */
    private int nextSlot = 0;

    private Player current = null;

    /**
     * count must be at least 1. With none, getPlayer's slot arithmetic divides by zero and play
     * fails silently.
     */
    public SpriteSet(int count, String[] files) {
        this.files = files;
        players = new Player[count];
        ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = -1;
        }
    }

    /**
     * Stops what is playing, then plays sound id: loops is -1 for music that repeats until
     * stopped, 1 for an effect or voice clip played once.
     */
    public void play(int id, int loops) {
        stop();
        try {
            Player player = getPlayer(id);
            player.setLoopCount(loops);
            // A cached player may have stopped partway, so rewinding starts the sound from its
            // beginning.
            player.setMediaTime(0);
            player.start();
            current = player;
        } catch (Exception e) {
            // A null current makes stop and getState treat nothing as playing.
            current = null;
        }
    }

    /** Stops the sound that play started last. */
    public void stop() {
        try {
            if (current != null && current.getState() == Player.STARTED) {
                current.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike stop, this covers every cached player, not only current.
     */
    public void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /** The state of the sound that play started last (Player.STARTED while it plays), or 0. */
    public int getState() {
        try {
            if (current != null) {
                return current.getState();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    private Player getPlayer(int id) throws Exception {
        for (int i = 0; i < players.length; i++) {
            // A player that closed itself at its end is made again.
            if (ids[i] == id && players[i].getState() != Player.CLOSED) {
                return players[i];
            }
        }
        String name = files[id];
        // Any name not ending in .wav is opened as MIDI.
        String type = name.endsWith(".wav") ? "audio/x-wav" : "audio/midi";
        InputStream in = getClass().getResourceAsStream("/" + name);
        Player player = Manager.createPlayer(in, type);
        // Realizing and prefetching up front keeps the first start quick.
        player.realize();
        player.prefetch();

        // Round robin: with count 3, the fourth new sound closes and replaces slot 0. If that
        // player was current, play's stop() has already halted it.
        int slot = nextSlot;
        nextSlot = (nextSlot + 1) % players.length;
        if (players[slot] != null) {
            players[slot].close();
        }
        players[slot] = player;
        ids[slot] = id;
        return player;
    }
}
