/*
 * Stand-in for the phone's own com.nokia.mid.ui API, which no registry serves: sets a colour with
 * its alpha for the next fills, on the AWT graphics that MicroEmulator's Graphics paints with.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        // Called by reflection: the emulator's J2SEDisplayGraphics is loaded by its own loader
        // as well as the MIDlet's, so a cast to it fails.
        try {
            Graphics2D awt = (Graphics2D) g.getClass().getMethod("getGraphics").invoke(g);
            awt.setColor(new Color(argb, true));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
