/*
 * Tests scoring rules on a single game started once for the class, setting static fields directly
 * and confirming panels instead of playing: where a new score goes in the table, when a game-over
 * score qualifies, the level bonus and a failed map load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.menu();
    Phone.play();
  }

  /** Fills the table with one entry a score, named by their letters A, B, C, ... */
  static void table(int... scores) {
    // New vectors replace the game's table, so each case starts from exactly these rows.
    GameCanvas.names = new Vector();
    GameCanvas.scores = new Vector();
    for (int i = 0; i < scores.length; i++) {
      GameCanvas.names.addElement(String.valueOf((char) ('A' + i)));
      GameCanvas.scores.addElement(new Integer(scores[i]));
    }
  }

  /** Opens a fully drawn panel of the given screen and confirms it with a key. */
  static void confirmPanel(int screen) {
    GameCanvas.screenState = screen;
    GameCanvas.transitionSpeed = 0;
    GameCanvas.transitionHeight = GameCanvas.font.getHeight() * 4;
    Phone.key(Phone.code(Canvas.FIRE));
  }

  @Test
  public void aNewScoreGoesAfterEqualOnesAndTheTableKeepsSix() {
    // With 500, 300, 300, 200, 100, 50, a new 300 lands at index 3 after both 300s, D and E move
    // down one row, and F's 50 drops off.
    table(500, 300, 300, 200, 100, 50);
    GameCanvas.score = 300;
    GameCanvas.screenState = 399;
    GameCanvas.transitionSpeed = 0;
    Phone.key(Phone.code(Canvas.FIRE));
    assertEquals(6, GameCanvas.scores.size());
    assertEquals("C", GameCanvas.names.elementAt(2));
    assertEquals(new Integer(300), GameCanvas.scores.elementAt(3));
    assertEquals(GameCanvas.nameBuffer.toString(), GameCanvas.names.elementAt(3));
    assertEquals("D", GameCanvas.names.elementAt(4));
    assertEquals("E", GameCanvas.names.elementAt(5));
  }

  @Test
  public void onlyAScoreAboveZeroThatBeatsTheLastPlaceQualifies() {
    int[][] cases = {
      // table size (0 for a full one ending in 50, -1 for an empty one), score, collected
      // flowers, next screen
      {0, 50, 0, 10}, {0, 51, 0, 399}, {0, 0, 0, 10}, {3, 0, 0, 10}, {3, 0, 1, 399}, {-1, 0, 0, 10},
    };
    // The flower bonus of 25 each is added before the check, so three rows of 0 plus one flower
    // gives 25 and opens name entry, while 50 against a last row of 50 does not; lives also drop
    // from 0 to -1.
    for (int[] c : cases) {
      if (c[0] == 0)
        table(500, 300, 300, 200, 100, 50);
      else if (c[0] < 0)
        table();
      else
        table(0, 0, 0);
      GameCanvas.livesLeft = 0;
      GameCanvas.score = c[1];
      GameCanvas.flowersCollected = c[2];
      confirmPanel(202);
      assertEquals(c[3], GameCanvas.nextScreen);
      assertEquals(c[1] + c[2] * 25, GameCanvas.score);
      assertEquals(-1, GameCanvas.livesLeft);
    }
  }

  @Test
  public void theLevelBonusIs25AFlowerAnd10ASecond() {
    GameCanvas.score = 1000;
    GameCanvas.flowersCollected = 4;
    GameCanvas.timeLeft = 37;
    GameCanvas.levelIndex = 0;
    confirmPanel(201);
    assertEquals(1470, GameCanvas.score);
    assertEquals(1, GameCanvas.levelIndex);
    assertEquals(199, GameCanvas.nextScreen);
  }

  @Test
  public void aMissingMapFailsAndKeepsTheMapSize() {
    // loadMap answers false for map0 and true for map9; after map9, tileIds is null while the size
    // stays at map0's 40 by 14.
    assertFalse(Phone.canvas.loadMap("map0.NOK"));
    assertTrue(Phone.canvas.loadMap("map9.NOK"));
    assertNull(GameCanvas.tileIds);
    assertEquals(40, GameCanvas.mapWidth);
    assertEquals(14, GameCanvas.mapHeight);
  }
}
