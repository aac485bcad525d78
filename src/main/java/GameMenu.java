import javax.microedition.lcdui.Graphics;

/**
 * Меню в игре (режим 50): продолжить, сохранить, загрузить, отправить, главное меню; показывает
 * и итог отправки.
 */
public class GameMenu {

  /**
   * Пункты меню.
   */
  private static final String[] ENTRIES = {"Продолжить", "Сохранить", "Загрузить", "Отправить",
      "Главное меню"};

  /**
   * Игра.
   */
  private Game game;

  /**
   * Игровой экран.
   */
  private MonkeyKingCanvas canvas;

  /**
   * Выбранный пункт.
   */
  public int selected;

  /**
   * Сообщение вместо пунктов или null.
   */
  public String message;

  public GameMenu(Game game, MonkeyKingCanvas canvas) {
    this.game = game;
    this.canvas = canvas;
  }

  /**
   * Открытие меню с первого пункта.
   */
  public void open() {
    selected = 0;
    message = null;
    game.nextMode = 50;
  }

  /**
   * Закрытие меню и возврат к игре.
   */
  public void dismiss() {
    message = null;
    game.nextMode = 41;
  }

  /**
   * Клавиши меню.
   */
  public void onKey(int keyCode) {
    if (message != null) {
      // Any confirm or back key closes the message and shows the entries again.
      if ((keyCode == 5) || (keyCode == 10) || (keyCode == 11)) {
        message = null;
      }
      return;
    }
    if ((keyCode == 2) && (selected > 0)) {
      selected--;
      game.playSound(17);
    } else if ((keyCode == 8) && (selected < ENTRIES.length - 1)) {
      selected++;
      game.playSound(17);
    } else if (keyCode == 11) {
      dismiss();
    } else if ((keyCode == 5) || (keyCode == 10)) {
      game.playSound(18);
      switch (selected) {
      case 0:
        dismiss();
        break;
      case 1:
        canvas.optionMode = 0;
        MonkeyKingCanvas.pendingState = (-11);
        break;
      case 2:
        canvas.optionMode = 1;
        MonkeyKingCanvas.pendingState = (-11);
        break;
      case 3:
        game.send();
        break;
      case 4:
        MonkeyKingCanvas.unsavedChanges = true;
        canvas.optionMode = 0;
        MonkeyKingCanvas.pendingState = (-11);
        break;
      }
    }
  }

  /**
   * Рисование окна меню по центру экрана.
   */
  public void draw(Graphics g) {
    int lineHeight = MonkeyKingCanvas.lineHeight;
    int rows = (message != null) ? 1 : ENTRIES.length;
    int h = 20 + lineHeight * rows;
    int x = (320 - 114) >> 1;
    int y = (240 - h) >> 1;
    g.setClip(0, 0, 320, 240);
    g.setFont(MonkeyKingCanvas.menuFont);
    Painter.drawPopup(g, x, y, h);
    g.setColor(0xfbfbfb);
    g.drawString("Меню", x + 57, y + ((20 - MonkeyKingCanvas.fontHeight) >> 1), Graphics.HCENTER | Graphics.TOP);
    if (message != null) {
      g.setColor(0x0);
      g.drawString(message, x + 57, y + 20 + MonkeyKingCanvas.textOffsetY, Graphics.HCENTER | Graphics.TOP);
      return;
    }
    g.setColor(0x7ec7fc);
    g.fillRect(x + 2, y + 20 + selected * lineHeight + 2, 110, lineHeight - 4);
    g.setColor(0x0);
    for (int i = ENTRIES.length - 1; i >= 0; i--) {
      g.drawString(ENTRIES[i], x + 57, y + 20 + i * lineHeight + MonkeyKingCanvas.textOffsetY,
          Graphics.HCENTER | Graphics.TOP);
    }
  }
}
