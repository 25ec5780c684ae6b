/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: only the members the game
 * calls. It hands the WAV data on to the MMAPI player of the phone (MicroEmulator), one player
 * per play, since that player closes itself at the end of the sound. Where the machine has no
 * audio line the player can't be made: the sound stays silent and stopped.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound implements PlayerListener {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public int getState() {
        return state;
    }

    /** Plays the sound loop times; 1 plays it once. */
    public void play(int loop) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.addPlayerListener(this);
            // The player starts as it takes a loop count, so 1, its default, is not set.
            if (loop != 1) {
                player.setLoopCount(loop);
            }
            state = SOUND_PLAYING;
            player.start();
        } catch (Exception e) {
            state = SOUND_STOPPED;
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)
                || PlayerListener.STOPPED.equals(event)) {
            state = SOUND_STOPPED;
        }
    }
}
