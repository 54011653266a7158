import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the game's canvas and saves the game when it ends. */
public class main extends MIDlet {
  GameCanvas canvas;

  protected void startApp() {
    // A startApp after pauseApp shows the same canvas again, with its timer still running.
    if (canvas == null) {
      canvas = new GameCanvas(this);
      canvas.startTimer();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    GameCanvas.timer.cancel();
    canvas.saveProgress();
    notifyDestroyed();
  }
}
