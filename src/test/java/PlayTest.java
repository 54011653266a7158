/*
 * Holding RIGHT must move the player and scroll the camera, UP must lift it more than 48000 above
 * the floor before it lands back, and walking on into a sprite of kind 204 must hurt it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
  @Test
  public void walkScrollJumpAndAnEnemyHurts() throws Exception {
    Phone.menu();
    int[] player = Phone.play();
    int floor = player[3];

    Phone.canvas.keyPressed(Phone.code(Canvas.RIGHT));
    Phone.tick(20);
    Phone.canvas.keyReleased(Phone.code(Canvas.RIGHT));
    assertTrue(player[2] > 3 * 16000 + 60000);
    assertTrue(GameCanvas.cameraX > 0);

    Phone.canvas.keyPressed(Phone.code(Canvas.UP));
    int top = floor;
    for (int i = 0; i < 20; i++) {
      Phone.tick(1);
      top = Math.min(top, player[3]);
    }
    Phone.canvas.keyReleased(Phone.code(Canvas.UP));
    assertTrue(top < floor - 48000);
    Phone.tick(30);
    assertEquals(floor, player[3]);

    int[] frog = null;
    // The last sprite whose slot 6 is 204 is the one watched; once the player's slot 10 turns
    // positive, that sprite's slot 6 must read 300.
    for (int j = 0; j < GameCanvas.spriteCount; j++)
      if (GameCanvas.sprites[j][6] == 204)
        frog = GameCanvas.sprites[j];
    Phone.canvas.keyPressed(Phone.code(Canvas.RIGHT));
    for (int i = 0; i < 40 && player[10] == 0; i++)
      Phone.tick(1);
    assertTrue(player[10] > 0);
    assertEquals(300, frog[6]);
  }
}
