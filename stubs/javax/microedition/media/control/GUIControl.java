/*
 * Stand-in for the media API (JSR-135, javax.microedition.media.control), which the MIDP library
 * lacks: the control of a player that shows something on the screen.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    /** The display mode in which initDisplayMode returns a GUI primitive (a lcdui Item). */
    int USE_GUI_PRIMITIVE = 0;

    /**
     * Sets how the player's output is shown; returns the GUI object for USE_GUI_PRIMITIVE.
     */
    Object initDisplayMode(int mode, Object arg);
}
