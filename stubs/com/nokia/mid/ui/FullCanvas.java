// Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a CanvasPlus
// (so a MIDP Canvas) in full-screen mode.
package com.nokia.mid.ui;

import com.alcatelonetouchx.CanvasPlus;

public abstract class FullCanvas extends CanvasPlus {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
