// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia's device API, served by no registry):
// hands out a DirectGraphics that draws through the given MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
