// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves:
// a Canvas that takes the whole screen, so that getWidth()/getHeight() give the
// full display and the soft keys reach keyPressed() as -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, where addCommand throws IllegalStateException, this stub accepts
 * commands.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
