/*
 * Stand-in for the phone's own full-screen canvas API, which no registry serves: a Canvas that
 * turns full-screen mode on, and the system font of a face, style and size.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class CanvasPlus extends Canvas {

    protected CanvasPlus() {
        setFullScreenMode(true);
    }

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
}
