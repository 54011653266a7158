/*
 * Walks the player right, pauses back to the menu with soft key -7, where item 1 is selected, and
 * checks that picking it resumes on the same map and player array at the same x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {
  @Test
  public void theRightSoftKeyPausesAndContinueResumes() throws Exception {
    Phone.menu();
    int[] player = Phone.play();
    Phone.canvas.keyPressed(Phone.code(Canvas.RIGHT));
    Phone.tick(5);
    Phone.canvas.keyReleased(Phone.code(Canvas.RIGHT));
    int x = player[2];
    byte[] map = GameCanvas.tileIds;

    Phone.key(-7);
    Phone.until(10);
    assertEquals(1, GameCanvas.menuItem);
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(200);
    assertSame(map, GameCanvas.tileIds);
    assertSame(player, GameCanvas.sprites[GameCanvas.playerIndex]);
    assertEquals(x, player[2]);
  }
}
