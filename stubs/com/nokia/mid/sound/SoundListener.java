/*
 * Stand-in for the Nokia UI API's SoundListener, a phone's device API that no registry serves.
 */
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
