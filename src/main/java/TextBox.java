import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Текстовое окно с переносом по ширине и разметкой: %n% - новая строка, %cK%...%c% - текст цвета
 * стиля K.
 */
public class TextBox {

  /**
   * Цвета стилей.
   */
  private int[] styles = new int[8];

  /**
   * Шрифт.
   */
  private Font font;

  /**
   * Цвет обычного текста.
   */
  private int color;

  /**
   * Ширина окна.
   */
  private int width;

  /**
   * Высота видимой части.
   */
  public int viewHeight;

  /**
   * Исходный текст с разметкой.
   */
  private String text = "";

  /**
   * Куски разбитого текста; null, пока разбивка не сделана.
   */
  private Vector pieces;

  /**
   * Места кусков: {строка, x, стиль}.
   */
  private Vector places;

  /**
   * Ширина каждой строки.
   */
  private int[] lineWidths;

  /**
   * Количество строк.
   */
  private int lineCount;

  /**
   * Цвет стиля i.
   */
  public void setStyle(int i, int colour) {
    styles[i] = colour;
  }

  /**
   * Шрифт текста.
   */
  public void setFont(Font f) {
    font = f;
    pieces = null;
  }

  /**
   * Цвет обычного текста.
   */
  public void setColor(int c) {
    color = c;
  }

  /**
   * Ширина окна и высота видимой части.
   */
  public void setSize(int w, int h) {
    width = w;
    viewHeight = h;
    pieces = null;
  }

  /**
   * Новый текст с разметкой.
   */
  public void setText(String s) {
    text = s;
    pieces = null;
  }

  /**
   * Очистка текста.
   */
  public void clear() {
    setText("");
  }

  /**
   * Высота всего текста в пикселях.
   */
  public int getTextHeight() {
    layout();
    return lineCount * font.getHeight();
  }

  /**
   * Рисование всего текста.
   */
  public void draw(Graphics g, int x, int y) {
    layout();
    drawLines(g, x, y, 0, lineCount, false);
  }

  /**
   * Рисование строк page*lines..page*lines+lines-1, при centred - по центру ширины.
   */
  public void drawPage(Graphics g, int x, int y, int lines, int page, boolean centred) {
    layout();
    drawLines(g, x, y, page * lines, lines, centred);
  }

  /**
   * Рисование count строк, начиная со строки first.
   */
  private void drawLines(Graphics g, int x, int y, int first, int count, boolean centred) {
    g.setFont(font);
    for (int i = 0; i < pieces.size(); i++) {
      int[] place = (int[]) places.elementAt(i);
      int line = place[0] - first;
      if ((line >= 0) && (line < count)) {
        g.setColor((place[2] < 0) ? color : styles[place[2]]);
        int left = centred ? x + ((width - lineWidths[place[0]]) >> 1) : x;
        g.drawString((String) pieces.elementAt(i), left + place[1], y + line * font.getHeight(),
            Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Разбивка текста на куски по словам и строкам.
   */
  private void layout() {
    if (pieces != null) {
      return;
    }
    pieces = new Vector();
    places = new Vector();
    lineWidths = new int[text.length() + 1];
    int line = 0;
    int x = 0;
    int style = -1;
    int i = 0;
    while (i < text.length()) {
      int end = text.indexOf('%', i + 1);
      if ((text.charAt(i) == '%') && (end > i)) {
        String tag = text.substring(i + 1, end);
        if (tag.equals("n")) {
          line++;
          x = 0;
          i = end + 1;
          continue;
        }
        if (tag.startsWith("c")) {
          // %c% returns to the plain colour.
          style = (tag.length() > 1) ? Integer.parseInt(tag.substring(1)) : -1;
          i = end + 1;
          continue;
        }
      }
      // A word runs up to a space or markup; a space or a lone '%' is a piece of its own.
      int j = i;
      while ((j < text.length()) && (text.charAt(j) != ' ') && (text.charAt(j) != '%')) {
        j++;
      }
      if (j == i) {
        j = i + 1;
      }
      String word = text.substring(i, j);
      int w = font.stringWidth(word);
      if ((x > 0) && (x + w > width)) {
        line++;
        x = 0;
      }
      i = j;
      // Spaces are not drawn at the start of a line.
      if ((x == 0) && word.equals(" ")) {
        continue;
      }
      pieces.addElement(word);
      places.addElement(new int[] {line, x, style});
      x += w;
      lineWidths[line] = x;
    }
    lineCount = (text.length() > 0) ? line + 1 : 0;
  }
}
