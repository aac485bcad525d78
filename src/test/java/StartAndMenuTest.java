/*
 * Follows the MIDlet from start to quit with the Phone helpers: logo, sound question, loading and
 * title screens, then the main menu's entries, the sound level screen whose value is stored in
 * record 3, and the quit prompt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Start-up screens, the main menu, the sound level screen and quit, through the MIDlet.
 */
public class StartAndMenuTest {

  @Test
  public void logoSoundQuestionLoadingAndTitle() {
    Phone.start();
    // The stateTimer check catches the logo while it is still showing.
    Phone.waitUntil(() -> (MonkeyKingCanvas.state == -2) && (MonkeyKingCanvas.stateTimer > 0));
    assertEquals("Logo1", ImageStore.names[MonkeyKingCanvas.backgroundId]);
    assertNotNull(ImageStore.images[MonkeyKingCanvas.backgroundId]);
    Phone.waitState(-3);
    assertTrue("yes is the default answer", MonkeyKingCanvas.soundOn);
    // At the sound question RIGHT chooses no and LEFT yes; answering no with the left soft key
    // leaves sound level 0.
    Phone.press(Phone.RIGHT);
    assertFalse(MonkeyKingCanvas.soundOn);
    Phone.press(Phone.LEFT);
    assertTrue(MonkeyKingCanvas.soundOn);
    Phone.keys(Phone.RIGHT, Phone.LEFT_SOFT);
    Phone.waitState(-5);
    assertEquals(0, MonkeyKingCanvas.soundLevel);
    assertEquals(MonkeyKingCanvas.game.getClass(), Game.class);
    // The loading bar loaded every image registered for the game.
    for (int i = 0; i < ImageNames.items.length; i++) {
      assertNotNull(ImageNames.items[i], ImageStore.images[MonkeyKingCanvas.itemIds[i]]);
    }
    assertNotNull(ImageStore.images[MonkeyKingCanvas.levelUpId]);
  }

  @Test
  public void menuOpensMovesAndChooses() {
    Phone.start();
    Phone.waitState(-3);
    Phone.keys(Phone.RIGHT, Phone.SELECT);
    Phone.waitState(-5);
    Phone.press(Phone.SELECT);
    Phone.waitState(-6);
    MonkeyKingCanvas canvas = Phone.canvas;
    assertEquals("the title images slide in first", 0, canvas.menuPhase);
    Phone.waitUntil(() -> canvas.menuPhase == 2);
    // No used slot: no load entry; a portal is set: its entry stands before quit.
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 7}, Arrays.copyOf(canvas.menuOptions, canvas.optionCount));
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.UP);
    assertEquals(1, canvas.menuIndex);
    Phone.keys(Phone.UP, Phone.UP);
    assertEquals("the cursor stops at the first entry", 0, canvas.menuIndex);
    // The left soft key chooses the entry under the cursor, index 1 with option code 2, which
    // opens state 1.
    Phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
    Phone.waitState(1);
  }

  @Test
  public void soundLevelChangesAtOnceAndIsKept() {
    Phone.start();
    Phone.waitState(-3);
    // SELECT answers yes, which sets the sound level to 6.
    Phone.press(Phone.SELECT);
    Phone.waitState(-5);
    Phone.press(Phone.SELECT);
    Phone.waitUntil(() -> Phone.canvas.menuPhase == 2);
    assertEquals(6, MonkeyKingCanvas.soundLevel);
    Phone.choose(3);
    Phone.waitState(2);
    // RIGHT changes the level at once; the right soft key leaves and writes it to byte 0 of record
    // 3.
    Phone.press(Phone.RIGHT);
    assertEquals(7, MonkeyKingCanvas.soundLevel);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(-6);
    assertEquals(7, MonkeyKingCanvas.recordStore.read(3)[0]);
    assertTrue(MonkeyKingCanvas.soundOn);
    Phone.choose(3);
    Phone.waitState(2);
    // Eight LEFT presses from 7 would reach -1, so the last one shows the level held at 0; SELECT
    // also leaves and stores it.
    for (int i = 0; i < 8; i++) {
      Phone.press(Phone.LEFT);
    }
    assertEquals("the level stops at 0", 0, MonkeyKingCanvas.soundLevel);
    Phone.press(Phone.SELECT);
    Phone.waitState(-6);
    assertFalse("level 0 turns sound off", MonkeyKingCanvas.soundOn);
    assertEquals(0, MonkeyKingCanvas.recordStore.read(3)[0]);
  }

  @Test
  public void quitAsksAndEndsTheMidlet() {
    // Option 7 asks at state -8; confirming ends the MIDlet and drops the image table.
    Phone.backOutThenConfirm(7, -8);
    Phone.waitUntil(() -> !(Phone.current() instanceof MonkeyKingCanvas));
    assertFalse(Phone.canvas.running);
    assertNull(ImageStore.images);
  }
}
