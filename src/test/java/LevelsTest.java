/*
 * Plays both levels by placing the player beside each flower in turn, checking each level's map
 * size, flower count and start height, and that finishing the second level leads to screen 210.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelsTest {
  /** Sets the player beside each flower in turn, as if walked there, until all are collected. */
  static void collectEveryFlower(int[] player) {
    for (int j = 0; j < GameCanvas.spriteCount - 1; j++) {
      int[] sprite = GameCanvas.sprites[j];
      // A sprite counts as an uncollected flower while slot 0 is positive and slot 6 is 200;
      // collecting it must set slot 0 to -1.
      if (sprite[0] > 0 && sprite[6] == 200) {
        player[2] = sprite[2];
        player[3] = sprite[3] + 15000;
        for (int i = 0; i < 4 && GameCanvas.screenState == 200; i++)
          Phone.tick(1);
        assertEquals(-1, sprite[0]);
        // Screen 203 can follow a pickup, so this waits for play on screen 200 to resume before
        // placing the player at the next flower.
        if (GameCanvas.screenState == 203)
          Phone.until(200);
      }
    }
    assertEquals(201, GameCanvas.screenState);
    assertEquals(GameCanvas.flowerCount, GameCanvas.flowersCollected);
    Phone.tick(10);
    Phone.key(Phone.code(Canvas.FIRE));
  }

  @Test
  public void everyFlowerCompletesALevelAndTheLastLevelLeadsToTheEnd() throws Exception {
    Phone.menu();
    int[] player = Phone.play();
    assertEquals(40, GameCanvas.mapWidth);
    assertEquals(4, GameCanvas.flowerCount);
    assertEquals(3 * 16000, player[2]);
    assertEquals(11 * 16000 + 15000, player[3]);
    collectEveryFlower(player);

    Phone.until(200);
    player = GameCanvas.sprites[GameCanvas.playerIndex];
    assertEquals(1, GameCanvas.levelIndex);
    assertEquals(16, GameCanvas.mapHeight);
    assertEquals(4, GameCanvas.flowerCount);
    assertEquals(13 * 16000 + 15000, player[3]);
    collectEveryFlower(player);
    Phone.until(210);
  }
}
