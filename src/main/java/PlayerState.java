/**
 * Состояние героя.
 */
public class PlayerState {

  /**
   * [0] уровень, [1] здоровье, [2] опыт, [3..6] предметы четырёх ячеек, [7] x и [8] y клетки
   * (0 - старт локации).
   */
  public static byte[] stats = new byte[9];

  /**
   * Новый герой первого уровня с полным здоровьем.
   */
  public static void reset() {
    stats = new byte[9];
    stats[0] = 1;
    stats[1] = (byte) Game.maxHp();
  }
}
