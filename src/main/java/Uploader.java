import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Отправка результатов игры по адресу Upload-URL из JAD в отдельном потоке.
 */
public class Uploader implements Runnable {

  /**
   * Кадров до отказа от ожидания; 0 - отправки нет.
   */
  public static int progress;

  /**
   * Сервер принял данные.
   */
  public static boolean finished;

  /**
   * Мидлет со свойствами JAD.
   */
  private MIDlet midlet;

  /**
   * Имя игры.
   */
  private String gameName;

  /**
   * Версия формата.
   */
  private int version;

  /**
   * Количество отправляемых значений.
   */
  private int fieldCount;

  /**
   * Отправляемые значения.
   */
  private String[] values;

  /**
   * Поток отправки.
   */
  private Thread thread;

  public Uploader(MIDlet midlet, String gameName, int version, int fieldCount) {
    this.midlet = midlet;
    this.gameName = gameName;
    this.version = version;
    this.fieldCount = fieldCount;
  }

  /**
   * Начало отправки значений под именами Texts.uploadFields.
   */
  public void send(String[] values) {
    this.values = values;
    finished = false;
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Поток отправки ещё работает.
   */
  public boolean isActive() {
    return (thread != null) && thread.isAlive();
  }

  /**
   * Запрос к серверу с именами и значениями.
   */
  public void run() {
    StringBuffer url = new StringBuffer().append(midlet.getAppProperty("Upload-URL")).append("?game=")
        .append(gameName).append("&version=").append(version);
    for (int i = 0; i < fieldCount; i++) {
      url.append("&").append(Texts.uploadFields[i]).append("=").append(values[i]);
    }
    HttpConnection connection = null;
    try {
      connection = (HttpConnection) Connector.open(url.toString());
      finished = (connection.getResponseCode() == HttpConnection.HTTP_OK);
    } catch (Exception e) {
      finished = false;
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Exception e) {
      }
    }
  }
}
