/*
 * Stand-in for the Nokia UI API's Sound, a phone's device API that no registry serves. It takes
 * the tone data and plays nothing; it lets the game's code run.
 */
package com.nokia.mid.sound;

/**
 * The listener is dropped, so no state events ever fire, unlike Nokia's Sound.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setSoundListener(SoundListener listener) {
    }
}
