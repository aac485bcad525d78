/*
 * Plays the game through the running MIDlet as a user would, pressing keys and waiting for canvas
 * states with the Phone helpers, then reading the static fields of MonkeyKingCanvas, Game and
 * PlayerState. Tests that need quiet play clear the enemies with Phone.calm, and those that need
 * an enemy put one beside the hero with enemyRightOfHero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's jobs through the MIDlet: new game, play, game over, in-game menu, save slots, pause.
 */
public class GameTest {

  private static byte[] stats() {
    return PlayerState.stats;
  }

  /** Leaves a single enemy with the given health one step right of the hero. */
  private static void enemyRightOfHero(Game game, int hp) {
    // Clearing every enemy first leaves slot 0 as the only one that can block, fight or come near.
    Phone.calm(game);
    game.enemyX[0] = stats()[7] + 1;
    game.enemyY[0] = stats()[8];
    game.enemyHp[0] = hp;
  }

  /** From the in-game menu: entry, then slot row, then the row's submenu entry, then confirm. */
  private static void slotAction(int menuEntry, int row, int submenuUps) {
    // The left soft key opens the in-game menu with the cursor on its first entry; once the slot
    // list (state -11) opens, the row is chosen, the UP presses move within the row's submenu, and
    // the two final SELECTs choose and confirm.
    Phone.press(Phone.LEFT_SOFT);
    for (int i = 0; i < menuEntry; i++) {
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.SELECT);
    Phone.waitState(-11);
    for (int i = 0; i < row; i++) {
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.SELECT);
    for (int i = 0; i < submenuUps; i++) {
      Phone.press(Phone.UP);
    }
    Phone.keys(Phone.SELECT, Phone.SELECT);
  }

  @Test
  public void newGameShowsTheIntroThenTheFirstLocation() {
    Phone.toMenu();
    Phone.choose(1);
    Phone.waitUntil(() -> (MonkeyKingCanvas.state == 3) && (MonkeyKingCanvas.stateTimer == 0));
    // The emulator's key events are sent directly, because press would release the key before the
    // assertion; fastForward follows SELECT only while it is held.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SELECT);
    Phone.frames(2);
    assertTrue("5 held scrolls faster", Phone.canvas.fastForward);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.SELECT);
    Phone.frames(2);
    assertFalse(Phone.canvas.fastForward);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitUntil(() -> (MonkeyKingCanvas.state == -7) && (MonkeyKingCanvas.game.mode == 41));
    assertSame(Locations.maps[0], Game.location);
    assertEquals(1, stats()[7]);
    assertEquals(1, stats()[8]);
  }

  @Test
  public void playMovesFightsUsesItemsAndShowsTheMap() {
    Phone.toMenu();
    Game game = Phone.newGame();
    enemyRightOfHero(game, 1);
    // The enemy at column 2 keeps the hero at column 1; SELECT defeats it, and the step into its
    // place picks up an item into stats()[3], which key 1 uses to raise health from 3 to 6.
    Phone.press(Phone.RIGHT);
    assertEquals("the enemy blocks the way", 1, stats()[7]);
    Phone.press(Phone.SELECT);
    assertEquals("a defeated enemy gives experience", 1, stats()[2]);
    Phone.press(Phone.RIGHT);
    assertEquals(2, stats()[7]);
    assertEquals("and leaves an item", 1, stats()[3]);
    stats()[1] = 3;
    Phone.press('1');
    assertEquals(6, stats()[1]);
    assertEquals(0, stats()[3]);
    enemyRightOfHero(game, 1);
    // Two defeats raise level 1, as four raise level 2 in the rule test.
    Phone.press(Phone.SELECT);
    assertEquals("two defeats raise level 1", 2, stats()[0]);
    assertTrue(game.levelUpTimer > 0);
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(game.mapShown);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(game.mapShown);
  }

  @Test
  public void gameOverOffersTheLoadListAndTheTitle() {
    Phone.toMenu();
    Game game = Phone.calm(Phone.newGame());
    // Setting health to 0 ends the game on a following frame; the left soft key then opens the
    // slot list with optionMode 1, and its right soft key revives the hero.
    Phone.press(Phone.RIGHT);
    stats()[1] = 0;
    Phone.waitUntil(() -> game.mode == 42);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(-11);
    assertEquals(1, Phone.canvas.optionMode);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitUntil(() -> (MonkeyKingCanvas.state == -7) && (game.mode == 41));
    assertEquals("revived with full health", Game.maxHp(), stats()[1]);
    assertEquals("at the location's start", 1, stats()[7]);
    stats()[1] = 0;
    Phone.waitUntil(() -> game.mode == 42);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitState(-5);
  }

  @Test
  public void inGameMenuContinuesAndLeavesForTheTitle() {
    Phone.toMenu();
    Game game = Phone.newGame();
    // In the in-game menu, mode 50, SELECT on the first entry returns to play; the fifth entry
    // opens state -11 with unsavedChanges set.
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(50, game.mode);
    Phone.press(Phone.SELECT);
    assertEquals(41, game.mode);
    Phone.press(Phone.LEFT_SOFT);
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
    Phone.waitState(-11);
    assertTrue(MonkeyKingCanvas.unsavedChanges);
    Phone.press(Phone.RIGHT_SOFT);
    // Leaving with unsaved changes asks a question first, and SELECT there goes on to the title.
    assertEquals("the not-saved question", 2, Phone.canvas.curMenuState);
    Phone.press(Phone.SELECT);
    Phone.waitState(-5);
  }

  @Test
  public void slotsSaveOverwriteLoadAndDelete() {
    Phone.toMenu();
    Game game = Phone.calm(Phone.newGame());
    Phone.press(Phone.RIGHT);
    // Entry 1 saves into row 1: the row's data holds level 1 at index 10 and location 0 at index
    // 19, and record 6 keeps the hero's column 2 in byte 7.
    slotAction(1, 1, 1);
    byte[] rows = Phone.canvas.slotData;
    assertEquals("used flag is the level", 1, rows[10]);
    assertEquals("place", 0, rows[19]);
    byte[] saved = MonkeyKingCanvas.recordStore.read(6);
    assertEquals(2, saved[7]);
    String time = (String) ListView.labelTexts.get(MonkeyKingCanvas.saveList.items[1].labels[1]);
    assertTrue(time, time.matches("0:00:0\\d"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitUntil(() -> game.mode == 41);
    Phone.press(Phone.RIGHT);
    // On the row now used, two UP presses reach overwriting, so record 6 then holds column 3.
    slotAction(1, 1, 2);
    assertEquals("overwritten", 3, MonkeyKingCanvas.recordStore.read(6)[7]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitUntil(() -> game.mode == 41);
    Phone.press(Phone.DOWN);
    // Entry 2 loads, undoing the move down made after saving; then entry 1 with one UP on the used
    // row clears it, leaving level byte 0.
    slotAction(2, 1, 1);
    Phone.waitUntil(() -> (MonkeyKingCanvas.state == -7) && (game.mode == 41));
    assertEquals("loaded where saved", 3, stats()[7]);
    assertEquals(1, stats()[8]);
    slotAction(1, 1, 1);
    assertEquals("deleted", 0, Phone.canvas.slotData[10]);
  }

  @Test
  public void savedGameLoadsAfterTheMidletStartsAgain() {
    // The file record store keeps its records across the restart below, which memory would not.
    Phone.start(Phone.JAD, "file");
    Phone.waitState(-3);
    MonkeyKingCanvas.recordStore = new RecordStorage("MonkeyKing");
    MonkeyKingCanvas.recordStore.write(4, new byte[50]);
    Phone.openMenu();
    Phone.calm(Phone.newGame());
    Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
    // The hero at (3, 2) is saved into row 0; after the restart a load entry, code 0, heads the
    // menu.
    slotAction(1, 0, 1);
    Phone.start(Phone.JAD, "file");
    Phone.openMenu();
    assertEquals("the load entry comes first", 0, Phone.canvas.menuOptions[0]);
    Phone.choose(0);
    Phone.waitState(-11);
    // SELECT picks row 0, then UP and two SELECTs choose and confirm loading, which restores (3,
    // 2).
    Phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT, Phone.SELECT);
    Phone.waitUntil(() -> (MonkeyKingCanvas.state == -7) && (MonkeyKingCanvas.game.mode == 41));
    assertArrayEquals(new byte[] {3, 2}, new byte[] {stats()[7], stats()[8]});
  }

  @Test
  public void hiddenScreenPausesPlay() {
    Phone.toMenu();
    Game game = Phone.calm(Phone.newGame());
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    // Showing another screen hides the canvas, which sets paused; showing the canvas again brings
    // the pause screen, state -10.
    display.setCurrent(new Form("other"));
    Phone.waitUntil(() -> Phone.canvas.paused);
    // long enough for the game loop's read of paused to be compiled
    Phone.sleep(2000);
    display.setCurrent(Phone.canvas);
    Phone.waitState(-10);
    Phone.press(Phone.SELECT);
    assertEquals("only the left soft key returns", -10, MonkeyKingCanvas.state);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitState(-7);
    assertEquals(41, game.mode);
  }
}
