import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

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

  static final String JAD = "src/main/jad/MonkeyKing.jad";

  static MonkeyKingCanvas canvas;

  private Phone() {
  }

  /** Starts Main from the shipped JAD with a memory record store. */
  static MonkeyKingCanvas start() {
    return start(JAD, "memory");
  }

  /**
   * Starts Main as a phone does: the MIDlet of an earlier test is stopped and gone first, and the
   * image ids that only a fresh VM resets are set back to -1.
   */
  static MonkeyKingCanvas start(String jad, String rms) {
    if (canvas != null) {
      canvas.stop();
      waitUntil(() -> !(current() instanceof MonkeyKingCanvas));
    }
    MonkeyKingCanvas.menuImageId = -1;
    MonkeyKingCanvas.menuBgImageId = -1;
    MonkeyKingCanvas.hotImageId = -1;
    Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", rms, "--appclassloader", "system", "--propertiesjad", jad, "Main"});
    waitUntil(() -> current() instanceof MonkeyKingCanvas);
    canvas = (MonkeyKingCanvas) current();
    return canvas;
  }

  /** A copy of the shipped JAD with each line passed through edit; lines mapped to null are left out. */
  static String jad(UnaryOperator<String> edit) throws IOException {
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    List<String> lines = new ArrayList<String>();
    for (String line : Files.readAllLines(new File(JAD).toPath())) {
      String edited = edit.apply(line);
      if (edited != null) {
        lines.add(edited);
      }
    }
    Files.write(jad.toPath(), lines);
    return jad.getPath();
  }

  /** The displayable shown now, or null while MIDlets change over. */
  static Displayable current() {
    try {
      return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Starts the game and answers the sound question with sound off, then opens the menu. */
  static MonkeyKingCanvas toMenu() {
    start();
    return openMenu();
  }

  static MonkeyKingCanvas openMenu() {
    waitState(-3);
    keys(RIGHT, SELECT);
    waitState(-5);
    press(SELECT);
    waitUntil(() -> (MonkeyKingCanvas.state == -6) && (canvas.menuPhase == 2));
    return canvas;
  }

  /** Moves the menu's cursor to the entry with the option code and chooses it. */
  static void choose(int code) {
    int index = 0;
    while (canvas.menuOptions[index] != code) {
      index++;
    }
    while (canvas.menuIndex != index) {
      press((canvas.menuIndex < index) ? DOWN : UP);
    }
    press(SELECT);
  }

  /**
   * From a new start: opens the menu entry's prompt (its state), backs out to the menu with the
   * right soft key, opens it again and confirms it.
   */
  static void backOutThenConfirm(int code, int state) {
    toMenu();
    choose(code);
    waitState(state);
    press(RIGHT_SOFT);
    waitState(-6);
    choose(code);
    waitState(state);
    press(SELECT);
  }

  /** From the menu: a new game with the intro skipped, waiting for play. */
  static Game newGame() {
    choose(1);
    waitUntil(() -> (MonkeyKingCanvas.state == 3) && (MonkeyKingCanvas.stateTimer == 0));
    press(RIGHT_SOFT);
    waitUntil(() -> (MonkeyKingCanvas.state == -7) && (MonkeyKingCanvas.game.mode == 41));
    return MonkeyKingCanvas.game;
  }

  /** Defeats every enemy of the location, so that none comes near. */
  static Game calm(Game game) {
    for (int i = game.enemyHp.length - 1; i >= 0; i--) {
      game.enemyHp[i] = 0;
    }
    return game;
  }

  /** Waits until the condition holds, failing after 20 seconds. */
  static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting");
      }
      sleep(5);
    }
  }

  /** Waits for the state and for its first frame to be drawn. */
  static void waitState(int state) {
    waitUntil(() -> MonkeyKingCanvas.state == state);
    frames(1);
  }

  /** Lets n frames pass, or fewer once the game loop has ended. */
  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      long last = MonkeyKingCanvas.lastFrameTime;
      waitUntil(() -> (MonkeyKingCanvas.lastFrameTime != last) || !canvas.running);
    }
  }

  /** Presses a key through the emulator and releases it, each for two frames. */
  static void press(int keyCode) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    frames(2);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    frames(2);
  }

  static void keys(int... keyCodes) {
    for (int k : keyCodes) {
      press(k);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
