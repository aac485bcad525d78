/**
 * Коды клавиш телефона.
 */
public class KeyMap {

  /**
   * Перевод кода клавиши: цифры 0..9, джойстик 2/4/6/8 и 5, левая функциональная 10, правая 11,
   * остальное -1.
   */
  public static int translate(int keyCode) {
    if ((keyCode >= 48) && (keyCode <= 57)) {
      return keyCode - 48;
    }
    switch (keyCode) {
    case -1:
      return 2;
    case -2:
      return 8;
    case -3:
      return 4;
    case -4:
      return 6;
    case -5:
      return 5;
    case -6:
      return 10;
    case -7:
      return 11;
    }
    return -1;
  }
}
