/*
 * Stand-in for the Nokia UI API's DeviceControl, a phone's device API that no registry serves.
 * There is no vibrator here: the call is accepted and does nothing.
 */
package com.nokia.mid.ui;

/**
 * No range check; Nokia's throws for frequency outside 0–100 or negative duration.
 */
public class DeviceControl {

    public static void startVibra(int freq, long duration) {
    }
}
