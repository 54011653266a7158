/*
 * Checks that DOWN moves the language cursor to row 1 while staying on screen 0, and that soft key
 * -7 then picks that row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {
  @Test
  public void downMovesTheLanguageRowAndASoftKeyPicksIt() throws Exception {
    Phone.launch();
    Phone.key(Phone.code(Canvas.DOWN));
    assertEquals(1, GameCanvas.cursor);
    assertEquals(0, GameCanvas.screenState);
    Phone.key(-7);
    assertEquals(1, GameCanvas.screenState);
    assertEquals("Neues Spiel", GameCanvas.langText[0]);
  }
}
