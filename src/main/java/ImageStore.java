import javax.microedition.lcdui.Image;

/**
 * Хранилище изображений по номерам.
 */
public class ImageStore {

  /**
   * Загруженные изображения.
   */
  public static Image[] images;

  /**
   * Имена зарегистрированных изображений.
   */
  public static String[] names;

  /**
   * Наибольший занятый номер.
   */
  public static int lastIndex;

  public ImageStore() {
    images = new Image[64];
    names = new String[64];
    lastIndex = -1;
  }

  /**
   * Номер изображения по имени: уже зарегистрированный или первый свободный.
   */
  public static int register(String name) {
    int free = lastIndex + 1;
    for (int i = lastIndex; i >= 0; i--) {
      if (name.equals(names[i])) {
        return i;
      }
      if (names[i] == null) {
        free = i;
      }
    }
    names[free] = name;
    lastIndex = Math.max(lastIndex, free);
    return free;
  }

  /**
   * Освобождение номера.
   */
  public static void release(int id) {
    if (id < 0) {
      return;
    }
    images[id] = null;
    names[id] = null;
  }

  /**
   * Снижение lastIndex за освобождёнными номерами в конце.
   */
  public static void compact() {
    while ((lastIndex >= 0) && (names[lastIndex] == null)) {
      lastIndex--;
    }
  }

  /**
   * Однократное чтение /имя.png; без файла изображение остаётся null.
   */
  public void load(int id) {
    if (images[id] != null) {
      return;
    }
    try {
      images[id] = Image.createImage(new StringBuffer().append("/").append(names[id]).append(".png").toString());
    } catch (Exception e) {
      // A missing file leaves the slot empty.
    }
  }

  /**
   * Загрузка зарегистрированного номера, по одному за кадр.
   */
  public void preload(int index) {
    if (names[index] != null) {
      load(index);
    }
  }

  /**
   * Освобождение всех изображений.
   */
  public void releaseAll() {
    images = null;
    names = null;
    lastIndex = -1;
  }
}
