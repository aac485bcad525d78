import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Мидлет игры.
 */
public class Main extends MIDlet {

  /**
   * Игровой экран.
   */
  private MonkeyKingCanvas canvas;

  /**
   * Запуск: при первом вызове создаётся экран и поток главного цикла.
   */
  protected void startApp() {
    if (canvas == null) {
      Display display = Display.getDisplay(this);
      canvas = new MonkeyKingCanvas(this, display);
      display.setCurrent(canvas);
      new Thread(canvas).start();
    }
  }

  /**
   * Пауза мидлета.
   */
  protected void pauseApp() {
  }

  /**
   * Завершение мидлета.
   */
  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
