/*
 * Stand-in for the Nokia UI API's FullCanvas, a phone's device API that no registry serves. It is
 * a plain MIDP Canvas that takes the whole screen; it lets the game's code run in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here; Nokia's FullCanvas throws IllegalStateException from addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
