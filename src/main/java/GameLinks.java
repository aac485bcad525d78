import javax.microedition.midlet.MIDlet;

/**
 * Ссылки из JAD: портал (Portal-URL) и другие игры (Game-N-Name, Game-N-Info, Game-N-URL).
 */
public class GameLinks {

  private MIDlet midlet;

  /**
   * Адрес портала или null.
   */
  private String portal;

  /**
   * Названия, описания и адреса игр.
   */
  private String[] titles;

  private String[] descriptions;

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

  private String property(int i, String key) {
    return midlet.getAppProperty(new StringBuffer().append("Game-").append(i).append("-").append(key).toString());
  }

  /**
   * Адрес портала задан.
   */
  public boolean hasLinks() {
    return (portal != null) && (portal.length() > 0);
  }

  public int getCount() {
    return titles.length;
  }

  public String getTitle(int i) {
    return titles[i];
  }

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

  private void request(String url) {
    try {
      midlet.platformRequest(url);
    } catch (Exception e) {
    }
  }
}
