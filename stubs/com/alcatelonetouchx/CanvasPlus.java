// Stand-in for the vendor canvas class, which no registry serves: a plain MIDP Canvas, so the
// game's casts to it hold and repaint, serviceRepaints and getGameAction are the Canvas ones.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
