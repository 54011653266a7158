/*
 * Runs the clock out four times; each time leads to screen 202, and while lives remain the player
 * restarts at the start point with timeLeft at 120, until lives reach -1 and the menu follows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TimeOutTest {
  @Test
  public void runningOutOfTimeCostsALifeUntilTheGameIsOver() throws Exception {
    Phone.menu();
    int[] player = Phone.play();
    for (int lives = 2; lives >= -1; lives--) {
      GameCanvas.timeLeft = 1;
      Phone.tick(21);
      assertEquals(0, GameCanvas.timeLeft);
      Phone.until(202);
      // Moving the player away first means the later start-point checks prove a real reset.
      player[2] += 32000;
      Phone.tick(10);
      Phone.key(Phone.code(Canvas.FIRE));
      if (lives < 0)
        break;
      Phone.until(200);
      assertEquals(lives, GameCanvas.livesLeft);
      assertEquals(GameCanvas.startX, player[2]);
      assertEquals(GameCanvas.startY, player[3]);
      assertEquals(120, GameCanvas.timeLeft);
    }
    Phone.until(10);
    assertEquals(-1, GameCanvas.livesLeft);
  }
}
