import javax.microedition.lcdui.Graphics;

/**
 * Рисование окон, полосы загрузки, затемнения и стрелок.
 */
public class Painter {

  /**
   * Всплывающее окно шириной 114 px с полосой заголовка 20 px.
   */
  public static void drawPopup(Graphics g, int x, int y, int h) {
    g.setColor(0xf6f0db);
    g.fillRect(x, y, 114, h);
    g.setColor(0x2f4758);
    g.fillRect(x, y, 114, 20);
    g.setColor(0x48250c);
    g.drawRect(x, y, 113, h - 1);
  }

  /**
   * Полоса загрузки: done из total.
   */
  public static void drawProgress(Graphics g, int done, int total) {
    g.setColor(0xffffff);
    g.drawRect(59, 114, 201, 11);
    g.fillRect(61, 116, done * 198 / total, 8);
    g.drawString("Загрузка", 160, 110, Graphics.HCENTER | Graphics.BOTTOM);
  }

  /**
   * Затемнение цветом colour на timer восьмых: положительный timer - отсчёт угасания,
   * отрицательный - появления.
   */
  public static void drawFade(Graphics g, int x, int y, int w, int h, int colour, int timer) {
    int eighths = (timer > 0) ? 8 - timer : -timer;
    int[] row = new int[w];
    int argb = (Math.min(255, eighths << 5) << 24) | (colour & 0xffffff);
    for (int i = w - 1; i >= 0; i--) {
      row[i] = argb;
    }
    g.setClip(x, y, w, h);
    for (int j = 0; j < h; j++) {
      g.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }
  }

  /**
   * Окно с полосой заголовка 26 px и строкой сведений 20 px под ней.
   */
  public static void drawPanel(Graphics g, int x, int y, int w, int h) {
    g.setClip(0, 0, 320, 240);
    g.setColor(0xe9f1f4);
    g.fillRect(x, y, w, h);
    g.setColor(0x5b7d93);
    g.fillRect(x, y + 26, w, 20);
    g.setColor(0x2f4758);
    g.fillRect(x, y, w, 26);
    g.setColor(0x48250c);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * Стрелка в прямоугольнике: dir 1 вверх, 2 вправо, 4 вниз, 8 влево.
   */
  public static void drawArrow(Graphics g, int x, int y, int w, int h, int dir, int fill, int outline) {
    int[] px;
    int[] py;
    // The first point is the tip, the other two the base.
    if (dir == 1) {
      px = new int[] {x + (w >> 1), x + w, x};
      py = new int[] {y, y + h, y + h};
    } else if (dir == 2) {
      px = new int[] {x + w, x, x};
      py = new int[] {y + (h >> 1), y + h, y};
    } else if (dir == 4) {
      px = new int[] {x + (w >> 1), x, x + w};
      py = new int[] {y + h, y, y};
    } else {
      px = new int[] {x, x + w, x + w};
      py = new int[] {y + (h >> 1), y, y + h};
    }
    g.setColor(fill);
    g.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
    g.setColor(outline);
    for (int i = 0; i < 3; i++) {
      g.drawLine(px[i], py[i], px[(i + 1) % 3], py[(i + 1) % 3]);
    }
  }
}
