/*
 * Checks play rules on a Game object with no MIDlet running: each test sets the shared
 * PlayerState.stats array and the enemy arrays by hand, then calls onKeyDown or update. The
 * assertions treat stats()[7] and stats()[8] as the hero's column and row, and enemy slot 0 as the
 * one enemy a test places.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules play rests on, on a game of its own: moves, fights, levels, items, slots and exits.
 */
public class GameRulesTest {

  private Game game;

  private final byte[] stats() {
    return PlayerState.stats;
  }

  /** A new game in play at the first location's start (1, 1), with no enemy. */
  @Before
  public void play() {
    game = new Game(null);
    game.enterNextMode();
    game.enterNextMode();
    Phone.calm(game);
    assertEquals(41, game.mode);
  }

  private void enemyAt(int x, int y, int hp) {
    game.enemyX[0] = x;
    game.enemyY[0] = y;
    game.enemyHp[0] = hp;
  }

  @Test
  public void wallsAndEnemiesBlockMoves() {
    // Key 2 moves up, 6 right and 8 down; the wall and the enemy at (2, 1) refuse the first two
    // moves.
    game.onKeyDown(2);
    assertEquals("a wall above the start", 1, stats()[8]);
    enemyAt(2, 1, 1);
    game.onKeyDown(6);
    assertEquals(1, stats()[7]);
    game.onKeyDown(8);
    assertEquals(2, stats()[8]);
  }

  @Test
  public void enemiesCloseInHurtAndEndTheGame() {
    enemyAt(4, 1, 1);
    // Twelve updates move the enemy one column nearer; once it is adjacent, twelve more take the
    // hero's last health point, and one more update chooses game over.
    for (int i = 0; i < 12; i++) {
      game.update();
    }
    assertEquals("one step closer", 3, game.enemyX[0]);
    game.enemyX[0] = 2;
    stats()[1] = 1;
    for (int i = 0; i < 12; i++) {
      game.update();
    }
    assertEquals(0, stats()[1]);
    game.update();
    assertEquals(42, game.nextMode);
  }

  @Test
  public void levelRisesAtTwiceItsNumberInDefeats() {
    // Level 2 with 2 defeats needs 4: two presses of key 5 beat the two-health enemy for 3, and
    // one more enemy makes 4, so the level rises to 3.
    stats()[0] = 2;
    stats()[2] = 2;
    enemyAt(2, 1, 2);
    game.onKeyDown(6);
    game.onKeyDown(5);
    assertEquals("still standing", 2, stats()[2]);
    game.onKeyDown(5);
    assertEquals(3, stats()[2]);
    assertEquals(2, stats()[0]);
    enemyAt(2, 1, 1);
    game.onKeyDown(5);
    assertEquals(3, stats()[0]);
    assertEquals(0, stats()[2]);
    assertEquals(Game.maxHp(), stats()[1]);
  }

  @Test
  public void itemsRestoreHealthUpToTheMaximumAndNotWhenNoneIsLeft() {
    stats()[1] = 2;
    // Key 9 uses the item counted in stats()[6]; with none it changes nothing.
    game.onKeyDown(9);
    assertEquals("no item in the fourth slot", 2, stats()[1]);
    stats()[6] = 1;
    game.onKeyDown(9);
    assertEquals(Game.maxHp(), stats()[1]);
    assertEquals(0, stats()[6]);
  }

  @Test
  public void slotHoldsTheStateAndPlaceAsWritten() {
    Phone.start();
    Phone.waitState(-3);
    MonkeyKingCanvas.recordStore = new RecordStorage("rules");
    Game.location = Locations.maps[1];
    stats()[7] = 5;
    stats()[3] = 7;
    // The copy is taken before saving, so reset and loading must bring back every byte.
    byte[] written = stats().clone();
    Game.saveSlot(7);
    PlayerState.reset();
    Game.location = Locations.maps[0];
    Game.loadSlot(7);
    assertArrayEquals(written, stats());
    assertSame(Locations.maps[1], Game.location);
  }

  @Test
  public void exitLeadsToTheNextLocationsStart() {
    stats()[7] = 22;
    stats()[8] = 10;
    game.onKeyDown(6);
    // Leaving by the right edge at (22, 10) takes two mode changes to reach the next location,
    // with the hero at its start (1, 1).
    game.enterNextMode();
    game.enterNextMode();
    assertSame(Locations.maps[1], Game.location);
    assertEquals(1, stats()[7]);
    assertEquals(1, stats()[8]);
    stats()[7] = 1;
    game.onKeyDown(4);
    game.enterNextMode();
    assertSame("the last location leads back to the first", Locations.maps[0], Game.location);
  }
}
