/*
 * Moves four items right to screen 500, where two DOWN presses take the cursor below 25 and three
 * UP presses stop it at 25, then opens screen 800 from the next item and checks that leaving it
 * selects menu item 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextScreensTest {
  @Test
  public void helpScrollsAndAboutReturnsToTheMenu() throws Exception {
    Phone.menu();
    for (int i = 0; i < 4; i++)
      Phone.key(Phone.code(Canvas.RIGHT));
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(500);
    Phone.key(Phone.code(Canvas.DOWN));
    Phone.key(Phone.code(Canvas.DOWN));
    assertTrue(GameCanvas.cursor < 25);
    Phone.key(Phone.code(Canvas.UP));
    Phone.key(Phone.code(Canvas.UP));
    Phone.key(Phone.code(Canvas.UP));
    assertEquals(25, GameCanvas.cursor);
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(10);

    Phone.key(Phone.code(Canvas.RIGHT));
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(800);
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(10);
    assertEquals(6, GameCanvas.menuItem);
  }
}
