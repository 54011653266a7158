/*
 * Checks that the menu music plays, that switching music and sound off in the options silences it,
 * and that a later jump and pause start none of the six sounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest {
  /**
   * getState is 0 from play until stop, so any 0 here means that sound is still playing.
   */
  static boolean anySoundPlaying() {
    return GameCanvas.menuSound.getState() == 0 || GameCanvas.hitSound.getState() == 0 || GameCanvas.winSound.getState() == 0
        || GameCanvas.collectSound.getState() == 0 || GameCanvas.stompSound.getState() == 0 || GameCanvas.jumpSound.getState() == 0;
  }

  @Test
  public void switchedOffMusicAndSoundStartNoSound() throws Exception {
    Phone.menu();
    assertEquals(0, GameCanvas.menuSound.getState());
    Phone.key(Phone.code(Canvas.RIGHT));
    Phone.key(Phone.code(Canvas.FIRE));
    Phone.key(Phone.code(Canvas.RIGHT));
    Phone.key(Phone.code(Canvas.FIRE));
    assertFalse(GameCanvas.musicOn);
    assertFalse(GameCanvas.sfxOn);
    assertFalse(anySoundPlaying());

    Phone.key(Phone.code(Canvas.LEFT));
    Phone.key(Phone.code(Canvas.LEFT));
    Phone.play();
    Phone.key(Phone.code(Canvas.UP));
    // A rising value of 1 shows the jump itself started, so only the sound was held back.
    assertEquals(1, GameCanvas.rising);
    Phone.key(-7);
    Phone.until(10);
    assertFalse(anySoundPlaying());
  }
}
