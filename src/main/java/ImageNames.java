/**
 * Имена изображений.
 */
public class ImageNames {

  /**
   * Предметы и значки 16x16: [0..3] предметы четырёх ячеек, [5] значок меню, [8] часы, [10] ячейка
   * сохранения, [11] выбранная ячейка.
   */
  public static final String[] items = {"peach", "herb", "gourd", "elixir", "gold", "menuIcon",
      "exitMark", "enemyMark", "clock", "star", "slot", "slotActive"};

  /**
   * Картинки вступления.
   */
  public static final String[] intro = {"intro1", "intro2"};
}
