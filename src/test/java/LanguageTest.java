/*
 * Checks both languages' text tables, then picks Deutsch and checks that record 1 stores its index
 * and that the next launch skips the language screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LanguageTest {
  @Test
  public void thePickedLanguageIsRememberedForTheNextLaunch() throws Exception {
    Phone.launch();
    assertArrayEquals(new String[] {"English", "Deutsch"}, GameCanvas.languageNames);
    for (int language = 0; language < 2; language++) {
      Phone.canvas.loadLanguage(language);
      assertNotNull(GameCanvas.langText[29]);
      // In either language, slot 26 must contain an A and a space, and slots 27 to 29 must end
      // with %.
      assertTrue(GameCanvas.langText[26].indexOf('A') >= 0 && GameCanvas.langText[26].indexOf(' ') >= 0);
      for (int i = 27; i < 30; i++)
        assertTrue(GameCanvas.langText[i].endsWith("%"));
    }

    Phone.key(Phone.code(Canvas.DOWN));
    Phone.key(Phone.code(Canvas.FIRE));
    assertEquals("Neues Spiel", GameCanvas.langText[0]);
    assertArrayEquals(new byte[] {1}, Phone.record(1));
    Phone.until(10);
    Phone.exit();

    // Launch first resets the game's non-final static fields, so the German text can only come
    // back from record 1.
    Phone.launch();
    assertEquals(1, GameCanvas.screenState);
    assertEquals("Neues Spiel", GameCanvas.langText[0]);
  }
}
