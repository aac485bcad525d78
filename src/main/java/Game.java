import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Игровой процесс: локации, герой, враги, предметы и меню в игре.
 */
public class Game {

  /**
   * Смещения шага по направлениям: 0 вверх, 1 влево, 2 вправо, 3 вниз.
   */
  private static final int[] DX = {0, -1, 1, 0};

  private static final int[] DY = {-1, 0, 0, 1};

  /**
   * Размер клетки в пикселях.
   */
  private static final int TILE = 16;

  /**
   * Кадров между повторами шага при удержании клавиши.
   */
  private static final int REPEAT = 3;

  /**
   * Кадров между ходами врагов.
   */
  private static final int ENEMY_TURN = 12;

  /**
   * Игровой экран.
   */
  private MonkeyKingCanvas canvas;

  /**
   * Удерживаемые направления.
   */
  public int[] keyStates = new int[4];

  /**
   * Биты удерживаемых направлений.
   */
  public int keyMask;

  /**
   * Удерживается клавиша направления.
   */
  public static boolean keyHeld;

  /**
   * Режим: 40 вход в локацию, 41 игра, 42 конец игры, 44 возрождение, 50 меню в игре.
   */
  public int mode;

  /**
   * Режим, в который игра перейдёт.
   */
  public int nextMode;

  /**
   * Карта текущей локации.
   */
  public static String[] location;

  /**
   * Меню в игре.
   */
  public GameMenu popup;

  /**
   * Клетки и здоровье врагов; здоровье 0 - враг побеждён.
   */
  int[] enemyX;

  int[] enemyY;

  int[] enemyHp;

  /**
   * Предметы на земле: клетка и вид; вид -1 - предмета нет.
   */
  int[] dropX;

  int[] dropY;

  int[] dropKind;

  /**
   * Направление взгляда героя.
   */
  private int facing;

  /**
   * Мини-карта показана.
   */
  boolean mapShown;

  /**
   * Кадров до следующего шага при удержании.
   */
  private int repeatTimer;

  /**
   * Кадров показа картинки нового уровня.
   */
  int levelUpTimer;

  /**
   * Счётчик кадров игры.
   */
  private int ticks;

  public Game(MonkeyKingCanvas canvas) {
    this.canvas = canvas;
    PlayerState.reset();
    location = Locations.maps[0];
    popup = new GameMenu(this, canvas);
    enterLocation();
    mode = 0;
    nextMode = 40;
  }

  /**
   * Освобождение данных игры.
   */
  public void dispose() {
    popup = null;
    enemyX = null;
    enemyY = null;
    enemyHp = null;
    dropX = null;
    dropY = null;
    dropKind = null;
  }

  /**
   * Наибольшее здоровье на текущем уровне.
   */
  public static int maxHp() {
    return 6 + (PlayerState.stats[0] << 2);
  }

  /**
   * Переход в nextMode, если он отличается от текущего режима.
   */
  public void enterNextMode() {
    if (nextMode == mode) {
      return;
    }
    mode = nextMode;
    if (mode == 44) {
      // Revival: full health at the location's start.
      PlayerState.stats[1] = (byte) maxHp();
      PlayerState.stats[7] = 0;
      PlayerState.stats[8] = 0;
    }
    if ((mode == 40) || (mode == 44)) {
      enterLocation();
      nextMode = 41;
    }
  }

  /**
   * Враги с карты; герой на сохранённой клетке или на старте.
   */
  private void enterLocation() {
    int count = 0;
    for (int row = location.length - 1; row >= 0; row--) {
      for (int col = location[row].length() - 1; col >= 0; col--) {
        char tile = location[row].charAt(col);
        if (tile == 'e') {
          count++;
        } else if ((tile == 'S') && (PlayerState.stats[7] == 0)) {
          PlayerState.stats[7] = (byte) col;
          PlayerState.stats[8] = (byte) row;
        }
      }
    }
    enemyX = new int[count];
    enemyY = new int[count];
    enemyHp = new int[count];
    dropX = new int[count];
    dropY = new int[count];
    dropKind = new int[count];
    for (int row = location.length - 1; row >= 0; row--) {
      for (int col = location[row].length() - 1; col >= 0; col--) {
        if (location[row].charAt(col) == 'e') {
          count--;
          enemyX[count] = col;
          enemyY[count] = row;
          enemyHp[count] = 2 + Locations.indexOf(location);
          dropKind[count] = -1;
        }
      }
    }
    facing = 3;
    mapShown = false;
    levelUpTimer = 0;
  }

  /**
   * Шаг логики игры.
   */
  public void update() {
    ticks++;
    if (levelUpTimer > 0) {
      levelUpTimer--;
    }
    if (mode != 41) {
      return;
    }
    // A held direction repeats its step every REPEAT frames.
    if (keyHeld) {
      repeatTimer--;
      if (repeatTimer <= 0) {
        for (int d = 0; d < 4; d++) {
          if (keyStates[d] != 0) {
            step(d);
            break;
          }
        }
        repeatTimer = REPEAT;
      }
    }
    if ((ticks % ENEMY_TURN) == 0) {
      moveEnemies();
    }
    if (PlayerState.stats[1] <= 0) {
      nextMode = 42;
    }
  }

  /**
   * Враги рядом с героем бьют его, остальные в пределах шести клеток подходят ближе.
   */
  private void moveEnemies() {
    int px = PlayerState.stats[7];
    int py = PlayerState.stats[8];
    for (int i = enemyHp.length - 1; i >= 0; i--) {
      if (enemyHp[i] <= 0) {
        continue;
      }
      int dx = px - enemyX[i];
      int dy = py - enemyY[i];
      int distance = Math.abs(dx) + Math.abs(dy);
      if (distance == 1) {
        PlayerState.stats[1] = (byte) Math.max(0, PlayerState.stats[1] - 1);
        playSound(2);
      } else if (distance <= 6) {
        // The longer axis is tried first, then the other one.
        int sx = (dx > 0) ? 1 : ((dx < 0) ? -1 : 0);
        int sy = (dy > 0) ? 1 : ((dy < 0) ? -1 : 0);
        if (Math.abs(dx) >= Math.abs(dy)) {
          if (!moveEnemy(i, sx, 0)) {
            moveEnemy(i, 0, sy);
          }
        } else if (!moveEnemy(i, 0, sy)) {
          moveEnemy(i, sx, 0);
        }
      }
    }
  }

  /**
   * Шаг врага i, если клетка свободна.
   */
  private boolean moveEnemy(int i, int dx, int dy) {
    int x = enemyX[i] + dx;
    int y = enemyY[i] + dy;
    if (((dx == 0) && (dy == 0)) || isBlocked(x, y)) {
      return false;
    }
    enemyX[i] = x;
    enemyY[i] = y;
    return true;
  }

  /**
   * Клетка занята стеной, выходом, живым врагом или героем.
   */
  private boolean isBlocked(int x, int y) {
    char tile = location[y].charAt(x);
    if ((tile == '#') || (tile == '>') || ((x == PlayerState.stats[7]) && (y == PlayerState.stats[8]))) {
      return true;
    }
    return enemyAt(x, y) >= 0;
  }

  /**
   * Номер живого врага на клетке или -1.
   */
  private int enemyAt(int x, int y) {
    for (int i = enemyHp.length - 1; i >= 0; i--) {
      if ((enemyHp[i] > 0) && (enemyX[i] == x) && (enemyY[i] == y)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Шаг героя: стена и враг не пускают, предмет подбирается, выход ведёт в следующую локацию.
   */
  private void step(int d) {
    facing = d;
    int x = PlayerState.stats[7] + DX[d];
    int y = PlayerState.stats[8] + DY[d];
    char tile = location[y].charAt(x);
    if (tile == '>') {
      location = Locations.maps[(Locations.indexOf(location) + 1) % Locations.maps.length];
      PlayerState.stats[7] = 0;
      PlayerState.stats[8] = 0;
      nextMode = 40;
      return;
    }
    if (isBlocked(x, y)) {
      return;
    }
    PlayerState.stats[7] = (byte) x;
    PlayerState.stats[8] = (byte) y;
    for (int i = dropKind.length - 1; i >= 0; i--) {
      if ((dropKind[i] >= 0) && (dropX[i] == x) && (dropY[i] == y)) {
        PlayerState.stats[3 + dropKind[i]]++;
        dropKind[i] = -1;
        playSound(4);
      }
    }
  }

  /**
   * Удар по врагу перед героем; побеждённый враг даёт опыт и оставляет предмет.
   */
  private void attack() {
    int i = enemyAt(PlayerState.stats[7] + DX[facing], PlayerState.stats[8] + DY[facing]);
    if (i < 0) {
      return;
    }
    playSound(1);
    enemyHp[i]--;
    if (enemyHp[i] > 0) {
      return;
    }
    dropX[i] = enemyX[i];
    dropY[i] = enemyY[i];
    dropKind[i] = i % 4;
    PlayerState.stats[2]++;
    // Each level needs twice its number in defeated enemies.
    if (PlayerState.stats[2] >= (PlayerState.stats[0] << 1)) {
      PlayerState.stats[2] = 0;
      PlayerState.stats[0]++;
      PlayerState.stats[1] = (byte) maxHp();
      levelUpTimer = 32;
      playSound(3);
    }
  }

  /**
   * Предмет ячейки slot восстанавливает 3*(slot+1) здоровья, не выше наибольшего.
   */
  private void useItem(int slot) {
    if (PlayerState.stats[3 + slot] <= 0) {
      return;
    }
    PlayerState.stats[3 + slot]--;
    PlayerState.stats[1] = (byte) Math.min(maxHp(), PlayerState.stats[1] + 3 * (slot + 1));
    playSound(4);
  }

  /**
   * Нажатие клавиши в игре.
   */
  public void onKeyDown(int keyCode) {
    if (mode == 50) {
      popup.onKey(keyCode);
    } else if (mode == 42) {
      if (keyCode == 10) {
        canvas.optionMode = 1;
        MonkeyKingCanvas.pendingState = (-11);
      } else if (keyCode == 11) {
        MonkeyKingCanvas.pendingState = (-5);
      }
    } else if (mode == 41) {
      int d = direction(keyCode);
      if (d >= 0) {
        keyStates[d] = 1;
        keyMask |= 1 << d;
        keyHeld = true;
        repeatTimer = REPEAT;
        step(d);
      } else if (keyCode == 5) {
        attack();
      } else if ((keyCode == 1) || (keyCode == 3) || (keyCode == 7) || (keyCode == 9)) {
        useItem(keyCode / 3);
      } else if (keyCode == 10) {
        popup.open();
      } else if (keyCode == 11) {
        mapShown = !mapShown;
      }
    }
  }

  /**
   * Отпускание клавиши в игре.
   */
  public void onKeyUp(int keyCode) {
    int d = direction(keyCode);
    if (d >= 0) {
      keyStates[d] = 0;
      keyMask &= ~(1 << d);
      keyHeld = (keyMask != 0);
    }
  }

  /**
   * Направление клавиши 2/4/6/8 или -1.
   */
  private static int direction(int keyCode) {
    switch (keyCode) {
    case 2:
      return 0;
    case 4:
      return 1;
    case 6:
      return 2;
    case 8:
      return 3;
    }
    return -1;
  }

  /**
   * Запись состояния героя и номера локации в запись record.
   */
  public static void saveSlot(int record) {
    int length = PlayerState.stats.length;
    byte[] data = new byte[length + 1];
    System.arraycopy(PlayerState.stats, 0, data, 0, length);
    data[length] = Locations.indexOf(location);
    MonkeyKingCanvas.recordStore.write(record, data);
  }

  /**
   * Чтение состояния героя и локации из записи record.
   */
  public static void loadSlot(int record) {
    byte[] data = MonkeyKingCanvas.recordStore.read(record);
    int length = PlayerState.stats.length;
    System.arraycopy(data, 0, PlayerState.stats, 0, length);
    location = Locations.maps[data[length]];
  }

  /**
   * Звук id, только при включённом звуке и с его уровнем.
   */
  public void playSound(int id) {
    if (!MonkeyKingCanvas.soundOn) {
      return;
    }
    try {
      Manager.playTone(60 + id, 80, MonkeyKingCanvas.soundLevel * 100 / 11);
    } catch (Exception e) {
    }
  }

  /**
   * Отправка уровня, времени игры в секундах и номера локации.
   */
  public void send() {
    long time = MonkeyKingCanvas.playTime + (MonkeyKingCanvas.lastFrameTime - MonkeyKingCanvas.playStartTime);
    MonkeyKingCanvas.uploader.send(new String[] {String.valueOf(PlayerState.stats[0]),
        String.valueOf(time / 1000), String.valueOf(Locations.indexOf(location))});
    MonkeyKingCanvas.transitionState = mode;
    // About ten seconds at 16 frames per second.
    Uploader.progress = 160;
  }

  /**
   * Конец отправки: итог показывается в меню.
   */
  public void processSending() {
    MonkeyKingCanvas.transitionState = -1;
    Uploader.progress = 0;
    popup.message = Uploader.finished ? "Отправлено" : "Не отправлено";
  }

  /**
   * Картинки игры.
   */
  public void loadResources() {
    int[] ids = {MonkeyKingCanvas.itemImageId, MonkeyKingCanvas.miniMapId, MonkeyKingCanvas.miniMapIconId,
        MonkeyKingCanvas.ui0ImageId, MonkeyKingCanvas.ui2ImageId, MonkeyKingCanvas.n1ImageId,
        MonkeyKingCanvas.n2ImageId, MonkeyKingCanvas.n3ImageId, MonkeyKingCanvas.levelUpId,
        MonkeyKingCanvas.wordImageId, MonkeyKingCanvas.questLabelId};
    for (int i = ids.length - 1; i >= 0; i--) {
      MonkeyKingCanvas.resources.load(ids[i]);
    }
    for (int i = MonkeyKingCanvas.itemIds.length - 1; i >= 0; i--) {
      MonkeyKingCanvas.resources.load(MonkeyKingCanvas.itemIds[i]);
    }
  }

  /**
   * Изображение по номеру.
   */
  private static Image image(int id) {
    return ImageStore.images[id];
  }

  /**
   * Рисование локации, героя, врагов, предметов, панелей и окон.
   */
  public void draw(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(0x0);
    g.fillRect(0, 0, 320, 240);
    int px = PlayerState.stats[7];
    int py = PlayerState.stats[8];
    int cols = location[0].length();
    int rows = location.length;
    // The view follows the hero and stops at the map's edges; the map area starts below the 16 px bar.
    int camX = Math.max(0, Math.min(px * TILE + (TILE >> 1) - 160, cols * TILE - 320));
    int camY = Math.max(0, Math.min(py * TILE + (TILE >> 1) - 128, rows * TILE - 224)) - 16;
    for (int row = rows - 1; row >= 0; row--) {
      for (int col = cols - 1; col >= 0; col--) {
        char tile = location[row].charAt(col);
        int x = col * TILE - camX;
        int y = row * TILE - camY;
        g.setColor((tile == '#') ? 0x5a3d1e : 0x3d7a2a);
        g.fillRect(x, y, TILE, TILE);
        if (tile == '>') {
          g.drawImage(image(MonkeyKingCanvas.questLabelId), x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    for (int i = dropKind.length - 1; i >= 0; i--) {
      if (dropKind[i] >= 0) {
        g.drawImage(image(MonkeyKingCanvas.itemIds[dropKind[i]]), dropX[i] * TILE - camX,
            dropY[i] * TILE - camY, Graphics.TOP | Graphics.LEFT);
      }
      if (enemyHp[i] > 0) {
        g.setColor(0xc02020);
        g.fillRect(enemyX[i] * TILE - camX + 2, enemyY[i] * TILE - camY + 2, TILE - 4, TILE - 4);
      }
    }
    g.setColor(0xffd040);
    g.fillRect(px * TILE - camX + 2, py * TILE - camY + 2, TILE - 4, TILE - 4);
    g.setColor(0x0);
    g.fillRect(px * TILE - camX + 6 + DX[facing] * 5, py * TILE - camY + 6 + DY[facing] * 5, 4, 4);
    drawHud(g);
    if (mapShown) {
      drawMiniMap(g, cols, rows);
    }
    if (levelUpTimer > 0) {
      g.drawImage(image(MonkeyKingCanvas.levelUpId), 160, 100, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (mode == 42) {
      g.drawImage(image(MonkeyKingCanvas.wordImageId), 160, 110, Graphics.HCENTER | Graphics.VCENTER);
      MonkeyKingCanvas.drawSoftKeys(g, (byte) 1);
      MonkeyKingCanvas.drawSoftKeys(g, (byte) 2);
    } else if (mode == 50) {
      popup.draw(g);
      MonkeyKingCanvas.drawSoftKeys(g, (byte) 1);
      MonkeyKingCanvas.drawSoftKeys(g, (byte) 2);
    } else {
      MonkeyKingCanvas.drawSoftKeys(g, (byte) 9);
      MonkeyKingCanvas.drawSoftKeys(g, (byte) 7);
    }
  }

  /**
   * Верхняя полоса: уровень, здоровье и опыт; нижняя: четыре ячейки предметов.
   */
  private void drawHud(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.drawImage(image(MonkeyKingCanvas.ui0ImageId), 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(MonkeyKingCanvas.numberFont);
    int[] icons = {MonkeyKingCanvas.n1ImageId, MonkeyKingCanvas.n2ImageId, MonkeyKingCanvas.n3ImageId};
    String[] values = {String.valueOf(PlayerState.stats[0]),
        new StringBuffer().append(PlayerState.stats[1]).append("/").append(maxHp()).toString(),
        String.valueOf(PlayerState.stats[2])};
    for (int i = 0; i < 3; i++) {
      g.drawImage(image(icons[i]), 8 + i * 100, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffffff);
      g.drawString(values[i], 28 + i * 100, 0, Graphics.TOP | Graphics.LEFT);
    }
    g.drawImage(image(MonkeyKingCanvas.ui2ImageId), 160, 240, Graphics.HCENTER | Graphics.BOTTOM);
    for (int i = 0; i < 4; i++) {
      int x = 160 - 72 + i * 36;
      g.drawImage(image(MonkeyKingCanvas.itemIds[i]), x, 222, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffffff);
      g.drawString(String.valueOf(PlayerState.stats[3 + i]), x + 18, 240, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * Мини-карта: стены по 2 px, враги и значок героя.
   */
  private void drawMiniMap(Graphics g, int cols, int rows) {
    int x = 320 - 4 - (cols << 1) - 4;
    int y = 20;
    g.drawImage(image(MonkeyKingCanvas.miniMapId), x - 2, y - 2, Graphics.TOP | Graphics.LEFT);
    g.setColor(0x5a3d1e);
    for (int row = rows - 1; row >= 0; row--) {
      for (int col = cols - 1; col >= 0; col--) {
        if (location[row].charAt(col) == '#') {
          g.fillRect(x + (col << 1), y + (row << 1), 2, 2);
        }
      }
    }
    g.setColor(0xc02020);
    for (int i = enemyHp.length - 1; i >= 0; i--) {
      if (enemyHp[i] > 0) {
        g.fillRect(x + (enemyX[i] << 1), y + (enemyY[i] << 1), 2, 2);
      }
    }
    Image icon = image(MonkeyKingCanvas.miniMapIconId);
    g.drawImage(icon, x + (PlayerState.stats[7] << 1) + 1, y + (PlayerState.stats[8] << 1) + 1,
        Graphics.HCENTER | Graphics.VCENTER);
  }
}
