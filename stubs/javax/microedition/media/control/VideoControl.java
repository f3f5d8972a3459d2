/*
 * Stand-in for the media API (JSR-135, javax.microedition.media.control), which the MIDP library
 * lacks: the control of a player's video output, written from the specification.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

    /** The display mode that draws the video straight onto a Canvas (the argument). */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    /** Places the video on the Canvas (direct video mode only). */
    void setDisplayLocation(int x, int y);

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();
}
