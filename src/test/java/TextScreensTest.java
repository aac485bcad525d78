/*
 * Help and credits are opened through Phone key helpers, which then wait for MonkeyKingCanvas
 * states and check scroll offsets and drawn colours; TextBox and ListView objects are also built
 * directly to check wrapping, markup colours, scroll limits and whether the selection stays in
 * view. linesWithColour renders a box into a 200-pixel-wide image and reports which text lines
 * hold a colour, and both the credits and wrapping tests rely on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Help and credits through the MIDlet, then the text and list rules they rest on.
 */
public class TextScreensTest {

  /** Draws the box at (0, 0) on white and says which pixel colours columns from..to of each line hold. */
  private static boolean[] linesWithColour(TextBox box, int colour, int lines, int from, int to) {
    int lineHeight = MonkeyKingCanvas.menuFont.getHeight();
    Image image = Image.createImage(200, lines * lineHeight);
    Graphics g = image.getGraphics();
    g.setColor(0xffffff);
    g.fillRect(0, 0, 200, lines * lineHeight);
    box.draw(g, 0, 0);
    int[] rgb = new int[200 * lines * lineHeight];
    image.getRGB(rgb, 0, 200, 0, 0, 200, lines * lineHeight);
    boolean[] found = new boolean[lines];
    for (int i = 0; i < rgb.length; i++) {
      int x = i % 200;
      // getRGB returns ARGB, so the alpha byte is masked off before comparing with a plain RGB
      // colour.
      if ((x >= from) && (x < to) && ((rgb[i] & 0xffffff) == colour)) {
        found[i / 200 / lineHeight] = true;
      }
    }
    return found;
  }

  private static TextBox box(int width, String text) {
    TextBox box = new TextBox();
    box.setFont(MonkeyKingCanvas.menuFont);
    // Style 1 is red and the base colour is blue, so the colour of a drawn pixel shows which style
    // painted it.
    box.setStyle(1, 0xff0000);
    box.setColor(0x0000ff);
    // The height of 40 is the view height that scrollingStopsAtBothEnds subtracts from the text
    // height.
    box.setSize(width, 40);
    box.setText(text);
    return box;
  }

  @Test
  public void helpScrollsToEitherEndAndReturns() {
    Phone.toMenu();
    Phone.choose(2);
    Phone.waitState(1);
    TextBox dialog = MonkeyKingCanvas.dialog;
    assertTrue(dialog.getTextHeight() > dialog.viewHeight);
    Phone.keys(Phone.DOWN, Phone.DOWN);
    Phone.waitUntil(() -> MonkeyKingCanvas.scrollSpeed == 0);
    // Scrolling down stops once the last line meets the bottom of the view, at text height minus
    // view height.
    assertEquals(dialog.getTextHeight() - dialog.viewHeight, MonkeyKingCanvas.scrollOffset);
    Phone.press(Phone.UP);
    Phone.waitUntil(() -> MonkeyKingCanvas.scrollSpeed == 0);
    assertEquals(0, MonkeyKingCanvas.scrollOffset);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(-6);
  }

  @Test
  public void creditsShowColouredNamesAndLink() {
    Phone.toMenu();
    Phone.choose(4);
    Phone.waitState(4);
    // Names in style 1 (textStyles[4]), the link in style 0 (textStyles[0]), the rest plain.
    boolean[] names = linesWithColour(MonkeyKingCanvas.dialog, Texts.textStyles[4], 10, 0, 200);
    boolean[] link = linesWithColour(MonkeyKingCanvas.dialog, Texts.textStyles[0], 10, 0, 200);
    assertTrue(names[2] && names[4] && names[5] && !names[0]);
    assertTrue(link[8] && !link[2]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(-6);
  }

  @Test
  public void textWrapsAtTheWidthAndFollowsItsMarkup() {
    Phone.start();
    Phone.waitState(-3);
    String words = "слово слово слово слово слово слово";
    TextBox wide = box(200, words);
    TextBox narrow = box(60, words);
    assertTrue(narrow.getTextHeight() > wide.getTextHeight());
    // Columns 60 to 199 lie past the narrow box, so any blue pixel there would mean a word
    // overflowed its width.
    boolean[] beyond = linesWithColour(narrow, 0x0000ff, 6, 60, 200);
    for (int i = 0; i < beyond.length; i++) {
      assertFalse("nothing drawn past the width", beyond[i]);
    }
    TextBox marked = box(200, "%c1%красный%c% синий%n%синий");
    // The markup gives two lines, and the asserts expect red only on the first line and blue on
    // both.
    assertEquals(2 * MonkeyKingCanvas.menuFont.getHeight(), marked.getTextHeight());
    boolean[] red = linesWithColour(marked, 0xff0000, 2, 0, 200);
    boolean[] blue = linesWithColour(marked, 0x0000ff, 2, 0, 200);
    assertTrue(red[0] && !red[1] && blue[0] && blue[1]);
  }

  @Test
  public void scrollingStopsAtBothEnds() {
    Phone.start();
    Phone.waitState(-3);
    MonkeyKingCanvas.dialog = box(60, "слово слово слово слово слово слово слово слово слово");
    MonkeyKingCanvas.resetScroll();
    for (int i = 0; i < 3; i++) {
      MonkeyKingCanvas.scrollDialogBy(false);
    }
    assertEquals("speed builds up to 4", 4, MonkeyKingCanvas.scrollSpeed);
    for (int i = 0; i < 100; i++) {
      MonkeyKingCanvas.scrollDialog();
    }
    // A hundred steps is more than enough to reach the bottom, where the speed drops to zero.
    assertEquals(MonkeyKingCanvas.dialog.getTextHeight() - 40, MonkeyKingCanvas.scrollOffset);
    assertEquals(0, MonkeyKingCanvas.scrollSpeed);
    MonkeyKingCanvas.scrollDialogBy(true);
    for (int i = 0; i < 100; i++) {
      MonkeyKingCanvas.scrollDialog();
    }
    assertEquals(0, MonkeyKingCanvas.scrollOffset);
    assertEquals(0, MonkeyKingCanvas.scrollSpeed);
  }

  @Test
  public void selectionStaysInView() {
    ListView list = new ListView();
    list.init(100, 3 * 44, null, 100, 40, 4, 2);
    for (int i = 0; i < 5; i++) {
      list.addItem(0, new String[] {"a", "b"}, new int[] {10, 10});
    }
    assertEquals(3, list.visibleRows);
    for (int i = 0; i < 5; i++) {
      // Judging by the asserts, 8 moves down and 2 moves up; five moves down stop at the last
      // item, 4, with rows 2 to 4 showing.
      list.moveSelection(8);
    }
    assertEquals(4, list.selected);
    assertEquals(2, list.firstVisible);
    list.moveSelection(2);
    list.moveSelection(2);
    assertEquals(2, list.firstVisible);
    // Two moves up reach item 2, which is still visible, so the third move up, to item 1, is the
    // first to scroll the list.
    list.moveSelection(2);
    assertEquals(1, list.firstVisible);
    for (int i = 0; i < 5; i++) {
      list.moveSelection(2);
    }
    assertEquals(0, list.selected);
    assertEquals(0, list.firstVisible);
  }
}
