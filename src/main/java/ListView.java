import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Прокручиваемый список с подписями.
 */
public class ListView {

  /**
   * Пункт списка.
   */
  public static class Item {

    /**
     * Номера подписей пункта.
     */
    public int[] labels;
  }

  /**
   * Тексты подписей по номерам; null - свободный номер.
   */
  static Vector labelTexts = new Vector();

  /**
   * Пункты списка.
   */
  public Item[] items;

  /**
   * Количество пунктов.
   */
  public int itemCount;

  /**
   * Выбранный пункт.
   */
  public int selected;

  /**
   * Первый видимый пункт.
   */
  public int firstVisible;

  /**
   * Количество видимых пунктов.
   */
  public int visibleRows;

  /**
   * Подготовка пустого списка.
   */
  public void init(int w, int h, Font font, int itemWidth, int itemHeight, int padding, int labelsPerItem) {
    for (int i = itemCount - 1; i >= 0; i--) {
      for (int j = items[i].labels.length - 1; j >= 0; j--) {
        releaseLabel(items[i].labels[j]);
      }
    }
    items = new Item[8];
    itemCount = 0;
    selected = 0;
    firstVisible = 0;
    visibleRows = h / (itemHeight + padding);
  }

  /**
   * Добавление пункта с подписями заданной ширины.
   */
  public void addItem(int icon, String[] texts, int[] widths) {
    if (itemCount == items.length) {
      Item[] grown = new Item[itemCount << 1];
      System.arraycopy(items, 0, grown, 0, itemCount);
      items = grown;
    }
    Item item = new Item();
    item.labels = new int[texts.length];
    for (int i = 0; i < texts.length; i++) {
      item.labels[i] = createLabel(texts[i], widths[i]);
    }
    items[(itemCount++)] = item;
  }

  /**
   * Перемещение выбора: 2 вверх, 8 вниз; выбранный пункт остаётся видимым.
   */
  public void moveSelection(int key) {
    if ((key == 2) && (selected > 0)) {
      selected--;
    } else if ((key == 8) && (selected < itemCount - 1)) {
      selected++;
    }
    if (selected < firstVisible) {
      firstVisible = selected;
    } else if (selected >= firstVisible + visibleRows) {
      firstVisible = selected - visibleRows + 1;
    }
  }

  /**
   * Новая подпись; возвращает её номер.
   */
  public int createLabel(String text, int width) {
    int id = labelTexts.indexOf(null);
    if (id < 0) {
      id = labelTexts.size();
      labelTexts.addElement(text);
    } else {
      labelTexts.setElementAt(text, id);
    }
    return id;
  }

  /**
   * Освобождение подписи.
   */
  public void releaseLabel(int id) {
    labelTexts.setElementAt(null, id);
  }

  /**
   * Подпись в рамке шириной w текущим шрифтом; более широкий текст у активной подписи бежит строкой.
   */
  public static void drawLabel(Graphics g, int id, int x, int y, int w, int h, int anchor, boolean active) {
    String text = (String) labelTexts.elementAt(id);
    int textWidth = g.getFont().stringWidth(text);
    g.setClip(x, y, w, h);
    if (textWidth <= w) {
      if ((anchor & Graphics.RIGHT) != 0) {
        g.drawString(text, x + w, y, Graphics.RIGHT | Graphics.TOP);
      } else {
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
      }
    } else if (active) {
      // The text enters from the right edge, 2 px a frame, and starts again once it has left.
      int shift = (MonkeyKingCanvas.frameCounter << 1) % (textWidth + w);
      g.drawString(text, x + w - shift, y, Graphics.LEFT | Graphics.TOP);
    } else {
      g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }
  }
}
