/*
 * On first launch, the language screen is shown, a pause and restart keep the same canvas and
 * timer, and exiting from the menu writes record 2 as six rows of EMPTY and 0 with nothing after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
  @Test
  public void firstLaunchShowsLanguagesAndExitSavesTheTable() throws Exception {
    Phone.launch();
    assertEquals(0, GameCanvas.screenState);
    Display display = Display.getDisplay(GameCanvas.midlet);
    // The display may not show the canvas at once, so this polls for up to a second.
    for (int i = 0; i < 100 && display.getCurrent() != Phone.canvas; i++)
      Thread.sleep(10);
    assertSame(Phone.canvas, display.getCurrent());

    Timer timer = GameCanvas.timer;
    MIDletAccess access = MIDletBridge.getMIDletAccess(GameCanvas.midlet);
    // After a pause, startApp finds the canvas already made and only shows it again.
    access.pauseApp();
    access.startApp();
    assertSame(Phone.canvas, ((main) GameCanvas.midlet).canvas);
    assertSame(timer, GameCanvas.timer);

    Phone.key(Phone.code(Canvas.FIRE));
    Phone.until(10);
    Phone.exit();
    DataInputStream table = new DataInputStream(new ByteArrayInputStream(Phone.record(2)));
    for (int i = 0; i < 6; i++) {
      assertEquals("EMPTY", table.readUTF());
      assertEquals(0, table.readInt());
    }
    assertEquals(0, table.available());
  }
}
