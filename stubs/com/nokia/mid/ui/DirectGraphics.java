// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image
// drawing the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
  /** manipulation 0 draws the image as it is, 8192 mirrored left to right, 90 turned a quarter turn counter-clockwise. */
  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
