/*
 * Ends a game at once with 500 points, no lives and no time, enters a name on screen 399 and
 * checks that it tops the table, which still holds six rows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoreTest {
  @Test
  public void aQualifyingScoreEntersANameInTheTable() throws Exception {
    Phone.menu();
    Phone.play();
    GameCanvas.livesLeft = 0;
    GameCanvas.score = 500;
    GameCanvas.timeLeft = 0;
    Phone.until(202);
    Phone.tick(10);
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(399);
    // Together with the FIRE press, these keys leave the entered name as BAAAAAAA.
    Phone.key(Phone.code(Canvas.RIGHT));
    Phone.key(Phone.code(Canvas.LEFT));
    Phone.key(Phone.code(Canvas.DOWN));
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(400);
    assertEquals("BAAAAAAA", GameCanvas.names.elementAt(0));
    assertEquals(new Integer(500), GameCanvas.scores.elementAt(0));
    assertEquals(6, GameCanvas.names.size());
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(10);
  }
}
