// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: its DirectGraphics draws
// on the given MIDP Graphics through drawRegion and the Sprite transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics graphics) {
    return new DirectGraphics() {
      public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == 8192) {
          transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 90) {
          transform = Sprite.TRANS_ROT270;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
      }
    };
  }
}
