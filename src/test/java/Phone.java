import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the MIDlet `main` as MicroEmulator's headless mode does, on a memory record
 * store that lasts for the test's JVM, stops the game's timer and drives the canvas with key
 * events and update() ticks.
 */
class Phone {
  static Common emulator;
  static GameCanvas canvas;

  /** Starts the MIDlet; the first call also starts the emulator with an empty record store. */
  static void launch() throws Exception {
    if (emulator != null)
      newVirtualMachine();
    else {
      Headless headless = new Headless();
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      emulator = (Common) field.get(headless);
      emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system", "main"})),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }
    emulator.initMIDlet(true);
    GameCanvas.timer.cancel();
    canvas = ((main) GameCanvas.midlet).canvas;
  }

  /**
   * A phone starts each launch in a new VM, so the game's static fields go back to their initial
   * values, taken from a copy of the class loaded anew.
   */
  static void newVirtualMachine() throws Exception {
    final InputStream stream = GameCanvas.class.getResourceAsStream("/GameCanvas.class");
    ClassLoader loader = new ClassLoader(Phone.class.getClassLoader()) {
      protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals("GameCanvas"))
          return super.loadClass(name, resolve);
        try {
          byte[] code = stream.readAllBytes();
          return defineClass(name, code, 0, code.length);
        } catch (IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }
    };
    Class fresh = Class.forName("GameCanvas", true, loader);
    for (Field field : GameCanvas.class.getDeclaredFields()) {
      int modifiers = field.getModifiers();
      if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
        Field initial = fresh.getDeclaredField(field.getName());
        initial.setAccessible(true);
        field.set(null, initial.get(null));
      }
    }
  }

  /** Launches on the language screen, picks English and waits for the main menu. */
  static void menu() throws Exception {
    launch();
    key(code(Canvas.FIRE));
    until(10);
  }

  /** From the main menu's first item: a new game, until the player has dropped in. */
  static int[] play() {
    key(code(Canvas.FIRE));
    until(200);
    return GameCanvas.sprites[GameCanvas.playerIndex];
  }

  static void tick(int count) {
    for (int i = 0; i < count; i++)
      canvas.update();
  }

  /** Presses and releases a key, with one tick while it is held. */
  static void key(int keyCode) {
    canvas.keyPressed(keyCode);
    tick(1);
    canvas.keyReleased(keyCode);
  }

  static int code(int gameAction) {
    return canvas.getKeyCode(gameAction);
  }

  /** Ticks until the screen is state, failing after 2000 ticks. */
  static void until(int state) {
    for (int i = 0; i < 2000 && (GameCanvas.screenState != state || GameCanvas.transitionSpeed != 0); i++)
      canvas.update();
    if (GameCanvas.screenState != state)
      throw new AssertionError("screen " + GameCanvas.screenState + " instead of " + state);
  }

  /** Picks Exit in the menu and lets the game's own timer run until the MIDlet has ended. */
  static void exit() throws Exception {
    GameCanvas.menuItem = 0;
    key(code(Canvas.LEFT));
    canvas.keyPressed(code(Canvas.FIRE));
    canvas.startTimer();
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == GameCanvas.midlet; i++)
      Thread.sleep(50);
    if (MIDletBridge.getCurrentMIDlet() == GameCanvas.midlet)
      throw new AssertionError("the MIDlet did not end");
  }

  static byte[] record(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("Jolly", false);
    byte[] data = store.getRecord(id);
    store.closeRecordStore();
    return data;
  }
}
