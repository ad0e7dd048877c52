// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (Nokia's device API, served by no registry):
// a plain MIDP 2.0 Canvas switched to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
