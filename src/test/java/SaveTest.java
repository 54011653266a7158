/*
 * Across three relaunches, a game exited from the menu is saved as record 3, holding the ints 0, 3
 * and 150, and comes back with menu item 1 selected along with the edited table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest {
  @Test
  public void exitSavesARunningGameEvenWithAnEmptyTableAndDropsAFinishedOne() throws Exception {
    Phone.menu();
    Phone.play();
    GameCanvas.score = 150;
    GameCanvas.names.setElementAt("ANNA", 0);
    GameCanvas.scores.setElementAt(new Integer(900), 0);
    Phone.key(-7);
    Phone.until(10);
    Phone.exit();
    DataInputStream game = new DataInputStream(new ByteArrayInputStream(Phone.record(3)));
    assertEquals(0, game.readInt());
    assertEquals(3, game.readInt());
    assertEquals(150, game.readInt());

    Phone.launch();
    assertEquals(1, GameCanvas.menuItem);
    assertEquals(3, GameCanvas.livesLeft);
    assertEquals(150, GameCanvas.score);
    assertEquals("ANNA", GameCanvas.names.elementAt(0));
    assertEquals(new Integer(900), GameCanvas.scores.elementAt(0));
    assertEquals(6, GameCanvas.names.size());
    Phone.until(10);
    GameCanvas.names.removeAllElements();
    GameCanvas.scores.removeAllElements();
    Phone.exit();
    // With the table emptied, record 2 reads back as null while record 3 still holds its 12 bytes.
    assertNull(Phone.record(2));
    assertEquals(12, Phone.record(3).length);

    Phone.launch();
    assertEquals(1, GameCanvas.menuItem);
    Phone.until(10);
    // With lives at -1 the game counts as over, so exit leaves no record 3 and the next launch
    // selects item 0.
    GameCanvas.livesLeft = -1;
    Phone.exit();
    assertNull(Phone.record(3));

    Phone.launch();
    assertEquals(0, GameCanvas.menuItem);
    assertEquals(-1, GameCanvas.livesLeft);
  }
}
