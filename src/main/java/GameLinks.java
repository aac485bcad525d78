import javax.microedition.midlet.MIDlet;

/**
 * Ссылки из JAD: портал (Portal-URL) и другие игры (Game-N-Name, Game-N-Info, Game-N-URL).
 */
public class GameLinks {

  /**
   * Мидлет со свойствами JAD.
   */
  private MIDlet midlet;

  /**
   * Адрес портала или null.
   */
  private String portal;

  /**
   * Названия игр.
   */
  private String[] titles;

  /**
   * Описания игр.
   */
  private String[] descriptions;

  /**
   * Адреса игр.
   */
  private String[] urls;

  public GameLinks(MIDlet midlet) {
    this.midlet = midlet;
    portal = midlet.getAppProperty("Portal-URL");
    int count = 0;
    while (property(count, "Name") != null) {
      count++;
    }
    titles = new String[count];
    descriptions = new String[count];
    urls = new String[count];
    for (int i = 0; i < count; i++) {
      titles[i] = property(i, "Name");
      descriptions[i] = property(i, "Info");
      urls[i] = property(i, "URL");
    }
  }

  /**
   * Свойство Game-i-key из JAD.
   */
  private String property(int i, String key) {
    return midlet.getAppProperty(new StringBuffer().append("Game-").append(i).append("-").append(key).toString());
  }

  /**
   * Адрес портала задан.
   */
  public boolean hasLinks() {
    return (portal != null) && (portal.length() > 0);
  }

  /**
   * Количество игр.
   */
  public int getCount() {
    return titles.length;
  }

  /**
   * Название игры i.
   */
  public String getTitle(int i) {
    return titles[i];
  }

  /**
   * Описание игры i.
   */
  public String getDescription(int i) {
    return descriptions[i];
  }

  /**
   * Передача адреса портала телефону.
   */
  public void openPortal() {
    request(portal);
  }

  /**
   * Передача адреса игры i телефону.
   */
  public void openGame(int i) {
    request(urls[i]);
  }

  /**
   * Передача адреса телефону.
   */
  private void request(String url) {
    try {
      midlet.platformRequest(url);
    } catch (Exception e) {
    }
  }
}
