import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator's headless mode and drives it with key codes and frames.
 */
final class Phone {

  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SELECT = -5;
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  static MonkeyKingCanvas canvas;

  private Phone() {
  }

  /** Starts Main from the shipped JAD and waits for its canvas. */
  static MonkeyKingCanvas start() {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
        "src/main/jad/MonkeyKing.jad", "Main"});
    waitUntil(() -> current() instanceof MonkeyKingCanvas);
    canvas = (MonkeyKingCanvas) current();
    return canvas;
  }

  static Displayable current() {
    return MIDletBridge.getCurrentMIDlet() == null ? null
        : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  /** Waits until the condition holds, failing after 20 seconds. */
  static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      sleep(10);
    }
  }

  /** Lets n frames pass. */
  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      long last = MonkeyKingCanvas.lastFrameTime;
      waitUntil(() -> MonkeyKingCanvas.lastFrameTime != last || !canvas.running);
    }
  }

  /** Presses and releases a key, one frame each. */
  static void press(int keyCode) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    frames(2);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    frames(2);
  }

  /** Presses keys in turn. */
  static void keys(int... keyCodes) {
    for (int k : keyCodes) {
      press(k);
    }
  }

  static void waitState(int state) {
    waitUntil(() -> MonkeyKingCanvas.state == state);
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
