/*
 * Checks that links leave the game through a platform request: the emulator reports each handed-on
 * address as a message, the listener collects it, and the canvas then stops running. The JAD's
 * Portal-URL and Game- lines decide whether the link entries appear at all.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The portal prompt and the other-games pages: addresses handed to the phone, which ends the MIDlet.
 */
public class LinksTest {

  /** What the emulator was asked to open. */
  private static final List<String> requests = new Vector<String>();

  @BeforeClass
  public static void listen() {
    // Added once for the class; Vector is synchronized, so adding on the emulator's side and
    // removing in the test need no further locking.
    Message.addListener((level, title, text, throwable) -> requests.add(text));
  }

  private static void assertHandedOn(String url) {
    Phone.waitUntil(() -> !requests.isEmpty());
    // Removing the message leaves the list empty for the next test's wait.
    assertEquals("MIDlet requests that the device handle the following URL: " + url, requests.remove(0));
    Phone.waitUntil(() -> !Phone.canvas.running);
  }

  @Test
  public void portalPromptHandsTheAddressOn() {
    Phone.backOutThenConfirm(5, -12);
    assertHandedOn("http://forum.translators.example");
  }

  @Test
  public void otherGamesPageAutomaticallyAndBothWaysWithWrap() {
    Phone.toMenu();
    Phone.press(Phone.RIGHT_SOFT);
    // The pages open at index 0 and turn to 1 by themselves; with two pages, RIGHT from 1 and LEFT
    // from 0 wrap, and LEFT from 1 goes back to 0.
    Phone.waitState(-13);
    assertEquals(0, MonkeyKingCanvas.pageIndex);
    Phone.waitUntil(() -> MonkeyKingCanvas.pageIndex == 1);
    Phone.press(Phone.RIGHT);
    assertEquals(0, MonkeyKingCanvas.pageIndex);
    Phone.press(Phone.LEFT);
    assertEquals(1, MonkeyKingCanvas.pageIndex);
    Phone.press(Phone.LEFT);
    assertEquals(0, MonkeyKingCanvas.pageIndex);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(-6);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(-13);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT_SOFT);
    assertHandedOn("http://forum.translators.example/games/mines");
  }

  @Test
  public void withoutLinksNeitherEntryNorPagesOpen() throws IOException {
    Phone.start(Phone.jad(line -> line.startsWith("Portal-URL") || line.startsWith("Game-") ? null : line),
        "memory");
    Phone.openMenu();
    for (int i = 0; i < Phone.canvas.optionCount; i++) {
      // Without those lines option 5 is absent, and the right soft key keeps the menu open at
      // state -6.
      assertFalse(Phone.canvas.menuOptions[i] == 5);
    }
    Phone.press(Phone.RIGHT_SOFT);
    Phone.frames(2);
    assertEquals(-6, MonkeyKingCanvas.state);
  }
}
