import javax.microedition.rms.RecordStore;

/**
 * Записи на устройстве по номерам.
 */
public class RecordStorage {

  /**
   * Имя хранилища.
   */
  private String name;

  public RecordStorage(String name) {
    this.name = name;
  }

  /**
   * Чтение записи; null, если её нет или она пуста.
   */
  public byte[] read(int id) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      if (id >= store.getNextRecordID()) {
        return null;
      }
      byte[] data = store.getRecord(id);
      if ((data == null) || (data.length == 0)) {
        return null;
      }
      return data;
    } catch (Exception e) {
      return null;
    } finally {
      close(store);
    }
  }

  /**
   * Запись данных; недостающие записи до id добавляются пустыми.
   */
  public void write(int id, byte[] data) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      while (store.getNextRecordID() <= id) {
        store.addRecord(new byte[0], 0, 0);
      }
      store.setRecord(id, data, 0, data.length);
    } catch (Exception e) {
    } finally {
      close(store);
    }
  }

  /**
   * Закрытие хранилища.
   */
  private void close(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
}
