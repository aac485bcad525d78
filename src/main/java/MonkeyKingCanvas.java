/*
 * Runs the whole screen as a state machine driven by its own loop: run() repaints at least every
 * 62 ms outside loading, and each paint dispatches the frame's key to the current state's handler,
 * runs the old state's leave step and the new state's enter step when pendingState differs from
 * state, then the state's per-frame logic, then its drawing. Negative states cover the boot path
 * (logos, sound question, image loading, title, menu), the game, pause, save list, quit and
 * external links; positive ones are help, sound settings, intro slides and credits. Most data is
 * static and shared with Game and the panels, such as image ids, the dialog, the scroll offset and
 * play time. A positive stateTimer runs a fade-out that ends in a transition, a negative one a
 * fade-in, and most key handlers ignore input until it is zero. Record 3 of the store holds sound
 * and music settings, record 4 five 10-byte slot headers, and records 5 to 9 are handed to Game
 * for the slot contents.
 */
import com.hellomoto.fullscreen.FullCn;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Игровой экран.
 */
public class MonkeyKingCanvas extends FullCn implements Runnable {

  /**
   * Receives destroyApp(true) once run() leaves its loop after stop().
   */
  private Main main;

  Display display;

  /**
   * Случайный генератор.
   */
  public static Random random;

  /**
   * Игра продолжает работу.
   */
  public boolean running;

  /**
   * Экран скрыт.
   */
  public volatile boolean paused;

  /**
   * Счётчик кадров.
   */
  public static int frameCounter;

  /**
   * Таймер затемнения и анимаций состояния.
   */
  public static int stateTimer;

  /**
   * Id изображения "title_2".
   */
  public static int title2ImageId = -1;

  /**
   * Id изображения "title_1".
   */
  public static int title1ImageId = -1;

  /**
   * Id изображения бара для команд.
   */
  public static int commandBarId = -1;

  /**
   * Id изображения иконок команд.
   */
  public static int cmdIconId = -1;

  public static int loadCounter = -1;

  public static int menuItemCount = -1;

  public static int levelUpId = -1;

  /**
   * Id изображения слов в игре.
   */
  public static int wordImageId = -1;

  public static int n1ImageId = -1;

  public static int n2ImageId = -1;

  public static int n3ImageId = -1;

  /**
   * Id фонового изображения текущего экрана.
   */
  public static int backgroundId = -1;

  /**
   * Registered with the game images; drawSoftKeys mode 4 takes its top-right icon from this image,
   * 112 pixels in.
   */
  public static int itemImageId = -1;

  /**
   * Id изображения "menu_bg".
   */
  public static int menuBgImageId = -1;

  /**
   * Id изображения пунктов меню.
   */
  public static int menuImageId = -1;

  public static int ui0ImageId = -1;

  public static int spareImageId = -1;

  public static int miniMapId = -1;

  public static int miniMapIconId = -1;

  public static int ui2ImageId = -1;

  public static int extraImageId = -1;

  /**
   * Dropped together with levelBuffer in releaseResources.
   */
  public static int[] cachedIds;

  public static int questLabelId;

  public static int[] levelBuffer;

  /**
   * Список Id для изображений.
   */
  public static int[] itemIds;

  /**
   * Следующее состояние.
   */
  public static int pendingState;

  /**
   * Текущее состояние.
   */
  public static int state;

  /**
   * Предыдущее состояние.
   */
  public int previousState;

  /**
   * Возврат к выбранному состоянию.
   */
  public int returnState;

  /**
   * Ресурсы игры.
   */
  public static ImageStore resources;

  /**
   * Игровой процесс.
   */
  public static Game game;

  /**
   * Текстовое окно.
   */
  public static TextBox dialog;

  /**
   * Аудио.
   */
  public static SoundPlayer soundPlayer;

  /**
   * Хранилище записей на устройстве.
   */
  public static RecordStorage recordStore;

  /**
   * Игра загружается из сохранения.
   */
  public boolean loadFromSlot;

  /**
   * Данные настроек на устройстве.
   */
  public static byte[] settingsData;

  /**
   * Список сохранений.
   */
  public static ListView saveList;

  /**
   * Выбранный пункт меню.
   */
  public int menuIndex;

  /**
   * 0 - список; 1 - подменю; 2 - диалог.
   */
  public byte curMenuState;

  /**
   * Small proportional font used for all menu and panel text; its height fixes lineHeight and
   * textOffsetY in the constructor.
   */
  public static Font menuFont;

  public static Font numberFont;

  /**
   * Отступ текста.
   */
  public static int textOffsetY;

  /**
   * Высота шрифта.
   */
  public static int fontHeight;

  /**
   * Высота строки.
   */
  public static byte lineHeight;

  /**
   * Код нажатой клавиши.
   */
  private int pendingKey;

  /**
   * Звук включён.
   */
  public static boolean soundOn;

  /**
   * Значение состояния звука.
   */
  public static byte soundState;

  /**
   * Значение уровня звука.
   */
  public static byte soundLevel;

  /**
   * Значение звуковой темы.
   */
  public static byte soundMode;

  /**
   * Игра запущена.
   */
  public static boolean gameStarted;

  /**
   * Start time of the current frame in run(); the frame-pacing wait and the frame-time stats are
   * measured from it.
   */
  private static long currentTime;

  /**
   * Момент начала отсчёта времени игры.
   */
  static long playStartTime;

  /**
   * Время игры.
   */
  public static long playTime;

  /**
   * Таймер анимации меню.
   */
  public int animTimer;

  /**
   * Шаг анимации меню.
   */
  public int animStep;

  /**
   * Фаза меню: 0 - заставка, 1 - появление, 2 - выбор, 3 - подтверждение.
   */
  public int menuPhase;

  /**
   * Длительность фазы анимации меню.
   */
  public int framesPerTurn;

  /**
   * Выбор пункта меню подтверждён.
   */
  private boolean choiceConfirmed;

  /**
   * Set to 0 in the constructor and on every entry to the game state.
   */
  public byte gameStep;

  /**
   * Смещение прокрутки текста.
   */
  public static int scrollOffset;

  /**
   * Скорость прокрутки текста.
   */
  public static byte scrollSpeed;

  /**
   * Ускоренная прокрутка заставки.
   */
  public boolean fastForward;

  public int reservedValue;

  /**
   * Время последнего кадра.
   */
  public static long lastFrameTime;

  /**
   * Режим списка сохранений: 0 - сохранение, 1 - загрузка.
   */
  public byte optionMode;

  /**
   * Данные сохранений на устройстве.
   */
  public byte[] slotData;

  /**
   * Выбранный пункт подменю.
   */
  public static int subPage;

  /**
   * Mirrors settings byte 1, true when it is 1; starting a new game sets it and writes 1 back to
   * record 3.
   */
  public static boolean musicOn;

  /**
   * Тексты строки списка.
   */
  private String[] rowText;

  /**
   * Ширина столбцов.
   */
  private int[] colWidths;

  /**
   * Список текстов подменю.
   */
  private String[] menuText;

  /**
   * Есть несохранённые изменения.
   */
  public static boolean unsavedChanges;

  public static int[] reservedTable;

  /**
   * Половина высоты строки.
   */
  public static int halfLineHeight;

  public Runtime runtime;

  /**
   * Ширина окна в пикселях.
   */
  public static int panelWidth = 176;

  /**
   * Высота окна в пикселях.
   */
  public static int panelHeight = 208;

  /**
   * X-координата левого верхнего угла окна.
   */
  public static int panelX = (320 - panelWidth) >> 1;

  /**
   * Y-координата левого верхнего угла окна.
   */
  public static int panelY = (240 - panelHeight) >> 1;

  /**
   * Ширина внутреннего отступа.
   */
  public static int padding = 4;

  /**
   * Отправка данных.
   */
  public static Uploader uploader;

  /**
   * While not -1, paint stops handling keys and states and only drives the upload countdown
   * through game.processSending.
   */
  public static int transitionState;

  public static int pendingTransition;

  /**
   * Record 2 of the store, kept at exactly 7 bytes; loadSettings replaces a missing or
   * wrong-length record with 7 zero bytes.
   */
  public static byte[] saveData;

  /**
   * Ссылки на другие игры.
   */
  public static GameLinks gameLinks;

  /**
   * Количество пунктов меню.
   */
  public int optionCount;

  /**
   * Массив номеров пунктов меню.
   */
  public int[] menuOptions;

  /**
   * Id изображения текущей игры в списке.
   */
  public int bestImageId = -1;

  /**
   * Бегущая строка с подсказкой.
   */
  public int hintLabelId = -1;

  /**
   * Id изображения "hot".
   */
  public static int hotImageId = -1;

  /**
   * Сумма времени кадров.
   */
  public long frameTimeSum;

  /**
   * Счётчик кадров для среднего времени.
   */
  public byte frameCount;

  /**
   * Среднее время кадра.
   */
  public long averageFrameTime;

  /**
   * Builds the shared services, loads only the soft-key bar and icons, and leaves state -1 with
   * pendingState -2, so the first paint enters the logo sequence through updateState.
   */
  public MonkeyKingCanvas(Main main, Display display) {
    super();
    this.display = display;
    this.main = main;

    state = -1;
    pendingState = -2;
    previousState = state;
    queueSize = 0;
    keyQueue = new int[5];

    menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    numberFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    
    fontHeight = menuFont.getHeight();
    // Rows are at least 20 pixels tall; with a 14-pixel font lineHeight is 20, textOffsetY is
    // ((20-14)>>1)+2 = 5 and halfLineHeight is 10.
    lineHeight = (byte) Math.max(20, fontHeight + 2);
    textOffsetY = ((lineHeight - menuFont.getHeight()) >> 1) + 2;
    halfLineHeight = lineHeight >> 1;

    resources = new ImageStore();
    gameStarted = false;
    unsavedChanges = false;
    dialog = new TextBox();
    dialog.setStyle(0, Texts.textStyles[0]);
    dialog.setStyle(1, Texts.textStyles[4]);
    dialog.setFont(menuFont);
    saveList = new ListView();
    soundState = 0;
    soundMode = 1;
    soundPlayer = new SoundPlayer();
    // soundState 2 is the stopped state that setSoundState expects; it stays 0 when the player
    // could not be opened.
    if (soundPlayer.open(soundMode, 6)) {
      soundState = 2;
    }
    gameStep = 0;
    setFullScreenMode(true);

    // The soft-key bar and icons are loaded first because drawSoftKeys reads them from almost
    // every later state.
    commandBarId = ImageStore.register("cmd");
    cmdIconId = ImageStore.register("cmdIcon");
    resources.load(commandBarId);
    resources.load(cmdIconId);
    // loading starts false so run() paces frames until loadGameImages sets it.
    loading = false;
    uploader = new Uploader(main, "MonkeyKing", 1, Texts.uploadFields.length);

    transitionState = -1;
    pendingTransition = -1;
    gameLinks = new GameLinks(main);

    random = new Random();
    runtime = Runtime.getRuntime();
    // Sets running so run() keeps looping once its thread starts.
    start();
  }

  /**
   * Уничтожение объекта game и всех ресурсов.
   */
  public void releaseResources() {
    // updateExit, the portal handler and the game-links handler all call this before stop(), so
    // the image store is emptied before the app is destroyed.
    cachedIds = null;
    levelBuffer = null;
    if (game != null) {
      game.dispose();
      game = null;
    }
    resources.releaseAll();
  }

  public void start() {
    running = true;
    paused = false;
  }

  public void stop() {
    // Only clears the flag; run() finishes its current pass and then calls destroyApp.
    running = false;
  }

  /**
   * Приостановка игры.
   */
  protected void hideNotify() {
    // While paused, run() skips repainting, so no logic or drawing runs until showNotify.
    paused = true;
    if (soundOn) {
      // Mode 2 stops the music without rewinding it.
      setSoundState((byte) 2);
    }
    if (gameStarted) {
      // Clears held keys in Game so no movement continues when the screen comes back.
      for (int i = 3; i >= 0; i--) {
        game.keyStates[i] = 0;
      }
      game.keyMask = 0;
      Game.keyHeld = false;
      // Banks the play time up to the last frame into playTime.
      playTime = playTime + (lastFrameTime - playStartTime);
      // Only game mode 41 requests the pause screen.
      if (game.mode == 41) {
        pendingState = (-10);
      }
    }
  }

  /**
   * Возобновление отсчёта времени игры.
   */
  protected void showNotify() {
    paused = false;
    if (gameStarted) {
      playStartTime = lastFrameTime;
    }
  }

  /**
   * Главный цикл.
   */
  public void run() {
    // Each pass is one frame: timing stats, a synchronous repaint, then pacing.
    while (running) {
      if (!paused) {
        currentTime = System.currentTimeMillis();
        // Every 10th frame by frameCounter, which updateLogic advances, the gathered gaps are
        // averaged and reset; e.g. 10 gaps summing 650 ms give an average of 65.
        if (((frameCounter % 10) == 0) && (frameCount > 0)) {
          averageFrameTime = (frameTimeSum / frameCount);
          frameTimeSum = 0;
          frameCount = 0;
        }
        // Zero-length gaps are not counted, so the average covers positive gaps only.
        if ((currentTime - lastFrameTime) > 0) {
          frameTimeSum = (frameTimeSum + (currentTime - lastFrameTime));
          frameCount = (byte) (frameCount + 1);
        }
        lastFrameTime = currentTime;
        repaint();
        // serviceRepaints blocks until paint has finished, so the frame's input, state changes and
        // drawing are done before pacing starts.
        serviceRepaints();
        if (!loading) {
          // Outside loading, a frame lasts at least 52 ms from its start plus a 10 ms sleep;
          // during loading frames run back to back so one image is preloaded per frame as fast as
          // possible.
          while ((System.currentTimeMillis() - currentTime) < 52L) {
            Thread.yield();
          }
          try {
            Thread.sleep(10);
          } catch (Exception e) {
          }
        }

      }
    }
    // Reached only after stop() clears running.
    main.destroyApp(true);
  }

  /**
   * Вход в новое состояние.
   */
  public void updateState() {
    // Runs before the equality check, so while a game is running and pendingState stays -7,
    // Game.enterNextMode is called on every frame.
    if (pendingState == (-7) && gameStarted) {
      game.enterNextMode();
    }
    if (pendingState == state) {
      return;
    }
    // Leaving the game state clears held keys in Game.
    if (state == (-7)) {
      for (int i = 3; i >= 0; i--) {
        game.keyStates[i] = 0;
      }
      game.keyMask = 0;
      Game.keyHeld = false;
    }
    // Each new state starts counting frames from 0, which timed effects such as the game-links
    // rotation depend on.
    frameCounter = 0;
    // States -10 and -1 have no enter step; entering pause only records previousState so
    // handlePauseKey can go back.
    switch (pendingState) {
    case (-13):
      showGameLinks();
      
      break;
    case (-12):
      showPortalPrompt();
      break;
    case (-11):
      initRecordList();
      break;
    case (-9):
      startExit();
      break;
    case (-8):
      showQuitDialog();
      break;
    case (-7):
      prepareGame();
      break;
    case (-6):
      loadMenu();
      break;
    case (-5):
      enterTitle();
      break;
    case (-4):
      loadGameImages();
      break;
    case (-3):
      showSoundPrompt();
      break;
    case (-2):
      resetCounter();
      break;
    case 1:
      showHelp();
      break;
    case 2:
      onSettingsEnter();
      break;
    case 3:
      startSlides();
      break;
    case 4:
      showCredits();
      break;
    }
    // Committing state after the enter step lets enter methods test the state being left, e.g.
    // state == -10 when resuming from pause or state == -5 when the menu opens from the title.
    previousState = state;
    state = pendingState;
  }

  /**
   * Номер обрабатываемой отпущенной клавиши.
   */
  private int queueIndex;

  /**
   * Количество отпущенных клавиш в очереди.
   */
  private int queueSize;

  /**
   * Список кодов отпущенных клавиш.
   */
  private int[] keyQueue;

  /**
   * Логика текущего состояния.
   */
  public void updateLogic() {
    // frameCounter counts from 0 to 2520 and then restarts at 0.
    if (frameCounter < 2520) {
      frameCounter++;
    } else {
      frameCounter = 0;
    }
    switch (state) {
    case (-13):
      cycleGameLinks();
      break;
    case (-12):
      updatePortalPrompt();
      break;
    case (-11):
      updateRecordList();
      break;
    case (-10):
      updatePause();
      break;
    case (-9):
      updateExit();
      break;
    case (-8):
      updateQuit();
      break;
    case (-7):
      updateGame();
      break;
    case (-6):
      updateMenu();
      break;
    case (-5):
      updateFade();
      break;
    case (-4):
      loadNextResource();
      break;
    case (-3):
      decrementTimer();
      break;
    case (-2):
      loadLogoFrame();
      break;
    case 1:
      updateHelp();
      break;
    case 2:
      updateSoundSettings();
      break;
    case 3:
      updateSlides();
      break;
    case 4:
      updateCredits();
      break;
    }
  }

  protected void paint(Graphics g) {
    // During an upload keys and state changes are frozen; each paint lowers Uploader.progress by
    // one and calls game.processSending when it reaches 0, or earlier once the upload has finished
    // or is no longer active.
    if (transitionState != -1) {
      Uploader.progress--;
      if (Uploader.progress != 0) {
        if ((Uploader.finished) || (!uploader.isActive())) {
          game.processSending();
        }
      } else {
        game.processSending();
      }
    } else {
      // Fixed order: input may set pendingState, then the old state is left, the new one entered
      // and committed, and its logic runs, all before drawing.
      handleInput();
      leaveState();
      updateState();
      updateLogic();
    }
    // States -9 and -1 draw nothing here.
    switch (state) {
    case (-13):
      drawGameLinks(g);
      break;
    case (-12):
      drawPortalPrompt(g);
      break;
    case (-11):
      drawRecordList(g);
      break;
    case (-10):
      drawPause(g);
      break;
    case (-8):
      drawQuit(g);
      break;
    case (-7):
      drawGame(g);
      break;
    case (-6):
      drawMenu(g);
      break;
    case (-5):
      drawTitleScreen(g);
      break;
    case (-4):
      drawLoadingBar(g);
      break;
    case (-3):
      drawSoundPrompt(g);
      break;
    case (-2):
      drawLogo(g);
      break;
    case 1:
      drawHelp(g);
      break;
    case 2:
      drawSoundSettings(g);
      break;
    case 3:
      drawSlides(g);
      break;
    case 4:
      drawCredits(g);
      break;
    }
    // The game draws into a 320x240 area; any canvas space to the right of it or below it is
    // painted black.
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0x0);
    g.fillRect(320, 0, getWidth() - 320, getHeight());
    g.fillRect(0, 240, getWidth(), getHeight() - 240);

    // The popup shows progress/16, so progress 48 reads 3; with lineHeight 20 and padding 4 it is
    // 20 + 40 + 8 = 68 pixels tall.
    if (Uploader.progress > 0) {
      int barWidth = 114;
      int barHeight = 20 + (lineHeight << 1) + (padding << 1);
      int barX = panelX + ((panelWidth - barWidth) >> 1);
      int barY = panelY + ((panelHeight - barHeight) >> 1);
      g.setClip(0, 0, 320, 240);
      Painter.drawPopup(g, barX, barY, barHeight);
      g.setFont(menuFont);
      g.setColor(0x0);
      g.drawString(
          new StringBuffer().append("Отправка:").append(Uploader.progress / 16).toString(),
          barX + (barWidth >> 1), barY + 20 + (((lineHeight << 1) - fontHeight) >> 1) + textOffsetY,
          Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Выход из текущего состояния при переходе в другое.
   */
  public void leaveState() {
    // Runs only on a real change and before updateState, so the old state's leave step always
    // precedes the new state's enter step.
    if (pendingState == state) {
      return;
    }
    // Leaving -3 is where settings and saves are first read, so later states rely on recordStore,
    // settingsData and slotData being set.
    switch (state) {
    case (-13):
      leaveGameLinks();
      break;
    case (-12):
      leavePortalPrompt();
      break;
    case (-11):
      clearUnsavedFlag();
      break;
    case (-7):
      leaveGame();
      break;
    case (-6):
      leaveMenu();
      break;
    case (-5):
      leaveTitle();
      break;
    case (-4):
      endLoading();
      break;
    case (-3):
      loadSettings();
      break;
    case (-2):
      unloadLogo();
      break;
    case 3:
      endSlides();
      break;
    }
  }

  /**
   * Обработка нажатых клавиш.
   */
  public void KEYPRESSED(int keyCode) {
    // Presses are ignored while an upload counts down. The last press before the next frame wins.
    // handleInput resets pendingKey to -1 after dispatching it.
    if (Uploader.progress == 0) {
      pendingKey = KeyMap.translate(keyCode);
    }
  }

  /**
   * Обработка отпущенных клавиш.
   */
  public void KEYRELEASED(int keyCode) {
    // Up to 5 releases are queued per frame; further releases before the next handleInput are
    // dropped.
    if (queueSize < 5) {
      keyQueue[(queueSize++)] = KeyMap.translate(keyCode);
    }
  }

  /**
   * Обработчик ввода пользователя.
   */
  public void handleInput() {
    // Only one press per frame reaches a state handler; releases are delivered only in the game
    // (-7) and slides (3) and are discarded in every other state.
    queueIndex = 0;
    switch (state) {
    case (-13):
      if (pendingKey > -1) {
        handleGameLinksKey(pendingKey);
      }
      break;
    case (-12):
      if (pendingKey > -1) {
        handlePortalKey(pendingKey);
      }
      break;
    case (-11):
      if (pendingKey > -1) {
        handleRecordKey(pendingKey);
      }
      break;
    case (-10):
      if (pendingKey > -1) {
        handlePauseKey(pendingKey);
      }
      break;
    case (-8):
      if (pendingKey > -1) {
        handleQuitKey(pendingKey);
      }
      break;
    case (-7):
      if (pendingKey > -1) {
        handleGameKey(pendingKey);
      }
      for (; queueIndex < queueSize; queueIndex++) {
        handleKeyRelease(keyQueue[queueIndex]);
      }
      break;
    case (-6):
      if (pendingKey > -1) {
        handleMenuKey(pendingKey);
      }
      break;
    case (-5):
      if (pendingKey > -1) {
        handleTitleKey(pendingKey);
      }
      break;
    case (-3):
      if (pendingKey > -1) {
        handleSoundKey(pendingKey);
      }
      break;
    case (-2):
      if (pendingKey > -1) {
        ignoreKey(pendingKey);
      }
      break;
    case 1:
      if (pendingKey > -1) {
        handleScrollKey(pendingKey);
      }
      break;
    case 2:
      if (pendingKey > -1) {
        handleSoundSettingsKey(pendingKey);
      }
      break;
    case 3:
      if (pendingKey > -1) {
        handleSlideKey(pendingKey);
      }
      for (; queueIndex < queueSize; queueIndex++) {
        releaseSlideKey(keyQueue[queueIndex]);
      }
      break;
    case 4:
      if (pendingKey > -1) {
        handleCreditsKey(pendingKey);
      }
      break;
    }
    // Clearing both here means a press is handled once, on the first frame after it arrived, and
    // never replayed in a later state.
    queueSize = 0;
    pendingKey = -1;
  }

  /**
   * Подготовка показа логотипов.
   */
  private void resetCounter() {
    // A return from the pause state keeps the timer value.
    if (state != (-10)) {
      stateTimer = 0;
    }
    backgroundId = -1;
  }

  private void loadLogoFrame() {
    // Every 30 frames the previous logo is released and the next one, Logo1, Logo2 and so on, is
    // loaded; at stateTimer 60 that is Logo3.
    if ((stateTimer % 30) == 0) {
      if (backgroundId > -1) {
        ImageStore.release(backgroundId);
        ImageStore.compact();
        backgroundId = -1;
      }
      backgroundId = ImageStore.register(
          new StringBuffer().append("Logo").append((stateTimer / 30) + 1).toString());
      resources.load(backgroundId);

      // Логотипы закончились - переход к вопросу о звуке.
      if (ImageStore.images[backgroundId] == null) {
        pendingState = (-3);
      }
    }
    stateTimer++;
  }

  private void drawLogo(Graphics g) {
    // Nothing is drawn while the current logo slot is empty.
    if (ImageStore.images[backgroundId] == null) {
      return;
    }
    g.setColor(0xffffff);
    g.fillRect(0, 0, 320, 240);
    // The logo is centred on a white 320x240 area.
    g.drawImage(ImageStore.images[backgroundId], (320 - ImageStore.images[backgroundId].getWidth()) >> 1,
        (240 - ImageStore.images[backgroundId].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
  }

  private void unloadLogo() {
    // Runs on leaving -2 and frees whichever logo id is still held, including the one that failed
    // to load.
    ImageStore.release(backgroundId);
    ImageStore.compact();
    backgroundId = -1;
  }

  private void ignoreKey(int keyCode) {
  }

  /**
   * Идёт загрузка.
   */
  public boolean loading;

  /**
   * Номер текущего ресурса
   */
  public int loadIndex;

  /**
   * Количество ресурсов
   */
  public int totalLoadSteps;

  /**
   * Регистрация изображений игры.
   */
  private void loadGameImages() {
    // A return from pause must not restart registration or loading.
    if (state == (-10)) {
      return;
    }
    // Computed before the new names are registered, so it counts only the ids that existed until
    // now.
    totalLoadSteps = ImageStore.lastIndex + 2;
    loadIndex = 0;
    menuItemCount = 3;
    loadCounter = 0;

    itemImageId = ImageStore.register("item");
    miniMapId = ImageStore.register("miniMap");
    miniMapIconId = ImageStore.register("miniMapIcon");
    ui0ImageId = ImageStore.register("ui0");
    ui2ImageId = ImageStore.register("ui2");
    n1ImageId = ImageStore.register("n1");
    n2ImageId = ImageStore.register("n2");
    n3ImageId = ImageStore.register("n3");
    levelUpId = ImageStore.register("levelup");
    wordImageId = ImageStore.register("word1");
    questLabelId = ImageStore.register("questlabel");

    itemIds = new int[ImageNames.items.length];
    for (int i = ImageNames.items.length - 1; i >= 0; i--) {
      itemIds[i] = ImageStore.register(ImageNames.items[i]);
    }
    // Lifts the frame pacing in run() until endLoading clears it on leaving -4.
    loading = true;
  }

  /**
   * Конец загрузки.
   */
  private void endLoading() {
    loading = false;
  }

  /**
   * Загрузка очередного ресурса.
   */
  private void loadNextResource() {
    // Preloads one image per frame, from index 0 to ImageStore.lastIndex inclusive, so loadIndex
    // ends at lastIndex + 1.
    if (loadIndex <= ImageStore.lastIndex) {
      resources.preload(loadIndex);
      loadIndex++;
    } else {
      // The Game is created only after every registered image has been preloaded, then the title
      // is requested.
      game = new Game(this);
      pendingState = (-5);
    }
  }

  /**
   * Рисование лоадера
   */
  private void drawLoadingBar(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(0x0);
    g.fillRect(0, 0, 320, 240);
    g.setFont(menuFont);
    // The max keeps the bar at full length on the final frame, when loadIndex is lastIndex + 1.
    Painter.drawProgress(g, loadIndex, Math.max(loadIndex, ImageStore.lastIndex));
  }

  /**
   * Вопрос о включении звука.
   */
  private void showSoundPrompt() {
    if (state == (-10)) {
      return;
    }
    stateTimer = 0;
    // Sound on is preselected in the prompt.
    soundOn = true;
  }

  private void decrementTimer() {
    // Counts a positive timer down to 0; while it is above 0 the prompt shows a fade and keys are
    // ignored.
    if (stateTimer > 0) {
      stateTimer--;
    }
  }

  private void drawSoundPrompt(Graphics g) {
    g.setFont(menuFont);
    if (stateTimer > 0) {
      Painter.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
    } else {
      g.setColor(0x0);
      g.fillRect(0, 0, 320, 240);
      g.setColor(0xffffff);
      g.drawString("Звук включить?", 160, 112,
          Graphics.HCENTER | Graphics.BOTTOM);
      // The chosen answer is drawn white and the other one gray.
      if (soundOn) {
        g.drawString("Да", 80, 128, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x444444);
        g.drawString("Нет", 240, 128, Graphics.HCENTER | Graphics.TOP);
      } else {
        g.drawString("Нет", 240, 128, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x444444);
        g.drawString("Да", 80, 128, Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  /**
   * Загрузка настроек и сохранений.
   */
  private void loadSettings() {
    // Runs once on leaving the sound question, when the player's answer is already in soundOn.
    recordStore = new RecordStorage("MonkeyKing");
    saveData = recordStore.read(2);
    if ((saveData == null) || (saveData.length != 7)) {
      saveData = new byte[7];
      recordStore.write(2, saveData);
    }
    settingsData = recordStore.read(3);
    // With no settings stored yet, the first level is 6 if sound was accepted and 0 if not, and
    // music starts on.
    if (settingsData == null) {
      settingsData = new byte[2];
      soundLevel = (byte) (soundOn ? 6 : 0);
      settingsData[0] = soundLevel;
      settingsData[1] = 1;
      musicOn = true;
      recordStore.write(3, settingsData);
    } else {
      // An accepted sound with a stored level of 0 is raised to 6; a refused sound forces level 0
      // and stores it.
      if (soundOn) {
        soundLevel = settingsData[0];
        if (soundLevel == 0) {
          soundLevel = 6;
        }
      } else {
        soundLevel = 0;
        settingsData[0] = soundLevel;
        recordStore.write(3, settingsData);
      }
      if (settingsData[1] == 1) {
        musicOn = true;
      } else {
        musicOn = false;
      }

    }
    // Record 4 holds five 10-byte slot headers: byte 0 is the slot marker (0 means empty), bytes 1
    // to 8 the play time in milliseconds lowest byte first, byte 9 a location index; when it is
    // missing, it and records 5 to 9 are written as 50 zero bytes.
    slotData = recordStore.read(4);
    if (slotData == null) {
      slotData = new byte[50];
      recordStore.write(4, slotData);
      for (int i = 5; i < 10; i++) {
        recordStore.write(i, slotData);
      }
    }
    soundPlayer.setVolume(soundLevel);
  }

  private void handleSoundKey(int keyCode) {
    if (stateTimer != 0) {
      return;
    }
    // Key 4 picks sound on, key 6 sound off, and 5 or 10 confirms and starts loading; the answer
    // takes effect when leaveState runs loadSettings.
    switch (keyCode) {
    case 4:
      if (!soundOn) {
        soundOn = true;
      }
      break;
    case 6:
      if (soundOn) {
        soundOn = false;
      }
      break;
    case 5:
    case 10:
      pendingState = (-4);
    }
  }

  /**
   * Загрузка титульного экрана.
   */
  private void enterTitle() {
    // Releases any background id the previous screen still holds.
    if (backgroundId > -1) {
      ImageStore.release(backgroundId);
      ImageStore.compact();
    }
    backgroundId = ImageStore.register("title_bg");
    title2ImageId = ImageStore.register("title_2");
    title1ImageId = ImageStore.register("title_1");
    resources.load(backgroundId);
    resources.load(title2ImageId);
    resources.load(title1ImageId);
    soundMode = 1;
    if (soundPlayer.open(soundMode, 6)) {
      soundState = 2;
    }
    // Coming from loading, the title fades in over 8 frames; from other states it appears at once,
    // and from pause the timer is kept.
    if (state != (-10)) {
      if (state == (-4)) {
        stateTimer = -8;
      } else {
        stateTimer = 0;
      }
    }
    // After a played game the old Game is disposed and replaced so a new start does not reuse it.
    if (gameStarted) {
      if (game != null) {
        game.dispose();
      }
      game = new Game(this);
      gameStarted = false;
    }
  }

  private void updateFade() {
    // setSoundState(1) starts the looping music once; later calls do nothing while it plays.
    setSoundState((byte) 1);
    if (stateTimer < 0) {
      stateTimer++;
    }
  }

  private void drawTitleScreen(Graphics g) {
    if (ImageStore.images[backgroundId] != null) {
      g.drawImage(ImageStore.images[backgroundId], 0, 0, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setClip(0, 0, 320, 240);
      g.setColor(0x0);
      g.fillRect(0, 0, 320, 240);
    }
    if (ImageStore.images[title1ImageId] != null) {
      g.drawImage(ImageStore.images[title1ImageId], 160, 0,
          Graphics.HCENTER | Graphics.TOP);
    }
    if (ImageStore.images[title2ImageId] != null) {
      g.drawImage(ImageStore.images[title2ImageId], 160, 240,
          Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  private void leaveTitle() {
  }

  /**
   * Любая клавиша открывает меню.
   */
  private void handleTitleKey(int keyCode) {
    // Any key, even during the fade-in, opens the menu.
    pendingState = (-6);
  }

  private void loadMenu() {
    // An id of -1 means not registered; prepareGame resets these ids to -1 when it frees the menu
    // images, so they are loaded again on the next visit.
    if (menuImageId == -1) {
      menuImageId = ImageStore.register("menu");
      resources.load(menuImageId);
    }
    if (menuBgImageId == -1) {
      menuBgImageId = ImageStore.register("menu_bg");
      resources.load(menuBgImageId);
    }
    if (hotImageId == -1) {
      hotImageId = ImageStore.register("hot");
      resources.load(hotImageId);
    }
    // Entries are option codes, not positions: 0 only when some slot has a non-zero marker, 1 to 4
    // always, 5 when gameLinks has links, and 7 last; e.g. no saves and no links give [1,2,3,4,7]
    // with optionCount 5.
    menuOptions = new int[Texts.menuTitles.length];
    optionCount = 0;
    // The scan stops at the first filled slot, so code 0 is added at most once.
    for (int i = 4; i >= 0; i--) {
      if (slotData[(i * 10)] > 0) {
        menuOptions[(optionCount++)] = 0;
        break;
      }
    }
    for (int i = 1; i <= 4; i++) {
      menuOptions[(optionCount++)] = i;
    }
    if (gameLinks.hasLinks()) {
      menuOptions[(optionCount++)] = 5;
    }
    menuOptions[(optionCount++)] = 7;
    choiceConfirmed = false;
    // Only when opened from the title does the menu animate in; from help, settings and the other
    // panels it opens in phase 2, ready for input.
    if (state == (-5)) {
      menuIndex = 0;
      stateTimer = 0;
      menuPhase = 0;
      // Example: a 140-pixel title_2 gives animStep (240-140)/10 = 10 and framesPerTurn
      // max(26,100)/10 = 10, so the image rises 10 pixels a frame for 10 frames and ends with its
      // top at 0.
      animStep = ((240 - ImageStore.images[title2ImageId].getHeight()) / 10);
      framesPerTurn = (Math.max(26, 240 - ImageStore.images[title2ImageId].getHeight()) / animStep);
      animTimer = framesPerTurn;
    } else {
      menuPhase = 2;
      animTimer = 0;
      framesPerTurn = optionCount;
    }
  }

  private void updateMenu() {
    setSoundState((byte) 1);
    // A positive timer is a fade-out whose value 1 requests returnState; a negative one fades in
    // toward 0.
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1) {
        pendingState = returnState;
      }
    } else if (stateTimer < 0) {
      stateTimer++;
    }
    // Menu phases: 0 title slide-in for framesPerTurn frames; 1 list opening, one row every 2
    // frames, optionCount*2+3 frames in all (6 items give 15); 2 waiting for input; 3 six blink
    // frames, then the chosen action.
    if (animTimer > 0) {
      animTimer--;
      if (animTimer != 0) {
        return;
      }
      if (menuPhase == 0) {
        framesPerTurn = ((optionCount << 1) + 3);
        animTimer = framesPerTurn;
        menuPhase = 1;
      } else if (menuPhase == 1) {
        framesPerTurn = optionCount;
        animTimer = 0;
        menuPhase = 2;
      } else if ((menuPhase == 3) && (choiceConfirmed)) {
        switch (menuOptions[menuIndex]) {
        // Code 0 opens the save list in load mode (optionMode 1).
        case 0:
          loadFromSlot = true;
          pendingState = (-11);
          optionMode = 1;
          break;
        case 1:
          // Code 1 resets play time and runs a 7-frame fade-out that leads to the intro slides,
          // state 3, through returnState.
          loadFromSlot = false;
          returnState = 3;
          stateTimer = 7;
          playTime = 0;
          playStartTime = lastFrameTime;
          break;
        case 2:
          pendingState = 1;
          break;
        case 3:
          pendingState = 2;
          break;
        case 4:
          pendingState = 4;
          break;
        case 5:
          pendingState = (-12);
          break;
        case 6:
          pendingState = (-13);
          break;
        case 7:
          pendingState = (-8);
        }
      }
    }
  }

  private void drawMenu(Graphics g) {
    // Skipped while the game is pending or running, since prepareGame frees the title and menu
    // images.
    if (pendingState == (-7)) {
      return;
    }
    g.drawImage(ImageStore.images[backgroundId], (320 - ImageStore.images[backgroundId].getWidth()) >> 1,
        (240 - ImageStore.images[backgroundId].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    // In phase 0 title_2 rises from the bottom by animStep per elapsed frame while title_1 moves
    // down from the top.
    if (menuPhase == 0) {
      g.drawImage(ImageStore.images[title1ImageId], 160,
          (framesPerTurn - animTimer) * ((animStep / ((240 - ImageStore.images[title2ImageId].getHeight()) / 26)) + 1),
          Graphics.HCENTER | Graphics.TOP);
      g.drawImage(ImageStore.images[title2ImageId], 160, 240
          - (Math.max(0, framesPerTurn - animTimer) * animStep), Graphics.HCENTER | Graphics.BOTTOM);
    } else {
      g.drawImage(ImageStore.images[title1ImageId], 160, 26, Graphics.HCENTER | Graphics.TOP);
      g.drawImage(ImageStore.images[title2ImageId], 160, 0, Graphics.HCENTER | Graphics.TOP);
      // Other panels call drawMenu as their backdrop, so the option bars appear only while the
      // menu itself is the current state.
      if ((menuPhase > 0) && (state == (-6))) {
        int barX = (320 - ImageStore.images[menuBgImageId].getWidth()) >> 1;
        int imageX = (320 - ImageStore.images[menuImageId].getWidth()) >> 1;
        // In phase 1 one more row appears every 2 elapsed frames: row i is first drawn when the
        // elapsed count reaches 2i+2.
        int itemY = (framesPerTurn - animTimer) >> 1;
        int visibleItems = Math.min(optionCount, itemY);
        if (menuPhase > 1) {
          visibleItems = optionCount;
        }
        for (int i = 0; i < visibleItems; i++) {
          int barY;
          // Rows are 32 pixels apart. If the room under title_2 cannot hold them, the list is
          // centred on the whole screen, e.g. 6 rows start at (240-192)/2 = 24; otherwise it is
          // centred in that room, e.g. a 40-pixel title_2 and 6 rows start at 40 + (200-192)/2 =
          // 44.
          if ((240 - ImageStore.images[title2ImageId].getHeight()) <= (optionCount << 5)) {
            barY = ((240 - (optionCount << 5)) >> 1) + (i << 5);
          } else {
            barY = ImageStore.images[title2ImageId].getHeight()
                + (((240 - ImageStore.images[title2ImageId].getHeight()) - (optionCount << 5)) >> 1)
                + (i << 5);
          }
          int itemY1 = barY + 5;
          if (menuPhase == 1) {
            // menu_bg stacks bar frames: rows 0-26 plain, 27-46 a half-open bar, 47-57 a thin bar
            // and 58-84 the highlighted bar; each branch clips one frame out of it.
            if (framesPerTurn - (i << 1) - animTimer == 0) {
              g.setClip(barX, barY + 8, 164, 11);
              g.drawImage(ImageStore.images[menuBgImageId], barX, (barY - 47) + 8, Graphics.TOP | Graphics.LEFT);
            } else if (framesPerTurn - (i << 1) - animTimer == 2) {
              g.setClip(barX, barY + 3, 164, 20);
              g.drawImage(ImageStore.images[menuBgImageId], barX, (barY - 27) + 3, Graphics.TOP | Graphics.LEFT);
            } else if (i == menuIndex) {
              g.setClip(barX, barY, 164, 27);
              g.drawImage(ImageStore.images[menuBgImageId], barX, barY - 58, Graphics.TOP | Graphics.LEFT);
              g.setClip(imageX, itemY1, ImageStore.images[menuImageId].getWidth(), 16);
              // menu holds one 16-pixel label per option code, plain labels in its top half and
              // highlighted ones in the bottom half, so code 3 is read at row 48, or 48 plus half
              // the image height when selected.
              g.drawImage(ImageStore.images[menuImageId], imageX,
                  (itemY1 - (menuOptions[i] << 4)) - (ImageStore.images[menuImageId].getHeight() >> 1),
                  Graphics.TOP | Graphics.LEFT);
            } else {
              g.setClip(barX, barY, 164, 27);
              g.drawImage(ImageStore.images[menuBgImageId], barX, barY, Graphics.TOP | Graphics.LEFT);
              g.setClip(imageX, itemY1, ImageStore.images[menuImageId].getWidth(), 16);
              g.drawImage(ImageStore.images[menuImageId], imageX, itemY1 - (menuOptions[i] << 4),
                  Graphics.TOP | Graphics.LEFT);
            }
          } else if ((i == menuIndex) & (animTimer % 2 == 0)) {
            g.setClip(barX, barY, 164, 27);
            g.drawImage(ImageStore.images[menuBgImageId], barX, barY - 58, Graphics.TOP | Graphics.LEFT);
            g.setClip(imageX, itemY1, ImageStore.images[menuImageId].getWidth(), 16);
            g.drawImage(ImageStore.images[menuImageId], imageX,
                (itemY1 - (menuOptions[i] << 4)) - (ImageStore.images[menuImageId].getHeight() >> 1),
                Graphics.TOP | Graphics.LEFT);
          } else {
            g.setClip(barX, barY, 164, 27);
            g.drawImage(ImageStore.images[menuBgImageId], barX, barY, Graphics.TOP | Graphics.LEFT);
            g.setClip(imageX, itemY1, ImageStore.images[menuImageId].getWidth(), 16);
            g.drawImage(ImageStore.images[menuImageId], imageX, itemY1 - (menuOptions[i] << 4),
                Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
    if ((menuPhase == 2) && (state == (-6))) {
      // The animated hot icon sits at bottom right only when gameLinks has entries; otherwise a
      // plain right bar is drawn.
      if (gameLinks.getCount() > 0) {
        drawSoftKeys(g, (byte) 10);
      } else {
        drawSoftKeys(g, (byte) 7);
      }
      drawSoftKeys(g, (byte) 1);
    }
    // The fade is drawn last so it covers the whole menu.
    if (stateTimer != 0) {
      Painter.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
    }
  }

  private void leaveMenu() {
  }

  /**
   * Обработка клавиш меню.
   */
  private void handleMenuKey(int keyCode) {
    // No input is taken during a fade.
    if (stateTimer != 0) {
      return;
    }
    // The phase-0 slide cannot be skipped; any key during phase 1 jumps straight to the finished
    // list and is consumed.
    if (menuPhase < 1) {
      if (animTimer > 0) {
        return;
      }
    } else if (menuPhase < 2) {
      menuPhase = 2;
      animTimer = 0;
      framesPerTurn = optionCount;
      return;
    }
    switch (keyCode) {
    case 2:
      if ((menuPhase == 2) && (menuIndex > 0)) {
        menuIndex--;
        game.playSound(17);
      }
      break;
    case 8:
      if ((menuPhase == 2) && (menuIndex < optionCount - 1)) {
        menuIndex++;
        game.playSound(17);
      }
      break;
    // Key 11 opens the external game list directly when it has entries.
    case 11:
      if (gameLinks.getCount() > 0) {
        pendingState = (-13);
      }
      break;
    case 5:
    case 10:
      // Confirm starts phase 3: six blink frames, then updateMenu acts on menuIndex.
      if (menuPhase == 2) {
        choiceConfirmed = true;
        menuPhase = 3;
        framesPerTurn = 6;
        animTimer = framesPerTurn;
        game.playSound(18);
      }

      break;
    }
  }

  private void initRecordList() {
    // stateTimer 0 lets handleRecordKey accept keys at once.
    stateTimer = 0;
    dialog.setSize(114 - (padding << 1), lineHeight << 1);
    dialog.setColor(0);
    curMenuState = 0;
    // Five rows are added below, one per save slot.
    saveList.init(panelWidth - (padding << 2),
        panelHeight - 26 - 20 - (padding << 2), menuFont, panelWidth - (padding << 1),
        lineHeight << 1, padding, 2);
    rowText = new String[2];
    colWidths = new int[2];

    // Column 0 (the location name) gets the width left after padding, the icon cell and the marker
    // text, measured as the prefix plus a two-character sample; column 1 fits an 88:88:88 time.
    colWidths[0] = panelWidth - padding * 7 - lineHeight
        - menuFont.stringWidth(new StringBuffer().append(Texts.recordPrefixes[0]).append("88").toString());
    colWidths[1] = menuFont.stringWidth("88:88:88");
    for (int i = 0; i < 5; i++) {
      formatRecordTexts(rowText, i);
      saveList.addItem(0, rowText, colWidths);
    }
  }

  private void updateRecordList() {
    setSoundState((byte) 1);
    // Only the confirmation dialog scrolls, using the shared scroll speed.
    if (curMenuState == 2) {
      scrollDialog();
    }
  }

  private void drawRecordList(Graphics g) {
    // While unsaved changes are pending the game picture is replaced by black; outside a game the
    // menu is the backdrop.
    if (gameStarted) {
      if (unsavedChanges) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x0);
        g.fillRect(0, 0, 320, 240);
      } else {
        game.draw(g);
      }
    } else {
      drawMenu(g);
    }
    g.setClip(0, 0, 320, 240);
    g.setFont(menuFont);
    Painter.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
    g.setColor(0xfbfbfb);
    g.drawString(Texts.recordMenu[optionMode], panelX + (panelWidth >> 1),
        panelY + ((26 - fontHeight) >> 1) - 2, Graphics.HCENTER | Graphics.TOP);
    // Position readout, e.g. 2/5 with the second slot selected.
    g.drawString(
        new StringBuffer().append(saveList.selected + 1).append("/").append(5).toString(),
        (panelX + panelWidth) - (padding << 1), (panelY + 26) + ((20 - fontHeight) >> 1) - 2,
        Graphics.RIGHT | Graphics.TOP);
    // Each row is two lines plus padding tall; with lineHeight 20 and padding 4, rows start 44
    // pixels apart.
    int itemY = panelY + 26 + 20 + padding;
    int visibleItems = Math.min(saveList.visibleRows, saveList.itemCount) - 1;
    for (int i = visibleItems; i >= 0; i--) {
      int itemIndex = i + saveList.firstVisible;

      boolean selected;
      if (itemIndex == saveList.selected) {
        selected = true;
      } else {
        selected = false;
      }
      g.setClip(0, 0, 320, 240);
      drawRecordRow(g, panelX + (padding << 1), itemY + i * ((lineHeight << 1) + padding), itemIndex,
          selected);
    }
    // The submenu popup is 20 pixels of header plus one lineHeight per entry, with the highlight
    // on subPage.
    if (curMenuState == 1) {
      int barWidth = 114;
      int barHeight = 20 + lineHeight * menuText.length;
      int barX = panelX + ((panelWidth - barWidth) >> 1);
      int barY = panelY + ((panelHeight - barHeight) >> 1);
      g.setClip(0, 0, 320, 240);
      Painter.drawPopup(g, barX, barY, barHeight);
      g.setColor(0x7ec7fc);
      g.fillRect(barX + 2, barY + 20 + subPage * lineHeight + 2, barWidth - 4, lineHeight - 4);
      g.setColor(0x0);

      for (int i = menuText.length - 1; i >= 0; i--) {
        g.drawString(menuText[i], barX + (barWidth >> 1), barY + 20 + i * lineHeight + textOffsetY,
            Graphics.HCENTER | Graphics.TOP);
      }
    } else if (curMenuState == 2) {
      int barWidth = 114;
      int barHeight = 20 + (lineHeight << 1) + (padding << 1);
      int barX = panelX + ((panelWidth - barWidth) >> 1);
      int barY = panelY + ((panelHeight - barHeight) >> 1);
      g.setClip(0, 0, 320, 240);
      Painter.drawPopup(g, barX, barY, barHeight);
      // The dialog is clipped to two lines and shifted up by scrollOffset.
      g.setClip(barX + padding, barY + 20 + padding, barWidth - (padding << 1), lineHeight << 1);
      dialog.draw(g, barX + padding, (barY + 20 + padding) - scrollOffset);
    }

    drawSoftKeys(g, (byte) 2);
    // The left bar shows the confirm icon only in the confirmation dialog; elsewhere it is drawn
    // blank.
    if (curMenuState == 2) {
      drawSoftKeys(g, (byte) 1);
    } else {
      drawSoftKeys(g, (byte) 6);
    }
  }

  /**
   * Сохранение игры в выбранную ячейку.
   */
  private void saveRecord() {
    // Slot headers are 10 bytes apart in slotData.
    int i = saveList.selected * 10;

    slotData[i] = PlayerState.stats[0];

    for (int j = 7; j >= 0; j--) {
      // Writes playTime lowest byte first, e.g. 3,600,000 ms (0x36EE80) is stored as 0x80, 0xEE,
      // 0x36 and five zero bytes.
      slotData[(i + 1 + j)] = (byte) ((playTime >>> (j << 3)) & 0xffL);

    }
    // Byte 9 stores the current location's index, which formatRecordTexts turns into the row's
    // name.
    slotData[(i + 9)] = Locations.indexOf(Game.location);
    recordStore.write(4, slotData);

    refreshRecordText(saveList.selected);
  }

  private void refreshRecordText(int slot) {
    String[] strArr = new String[2];
    formatRecordTexts(strArr, slot);
    // Rebuilds both labels from slotData so the row matches what was just written.
    saveList.items[slot].labels[0] = saveList.createLabel(strArr[0],
        colWidths[0]);
    saveList.items[slot].labels[1] = saveList.createLabel(strArr[1],
        colWidths[1]);
  }

  private void formatRecordTexts(String[] resArr, int recordIndex) {
    int localRecordOffset = 10 * recordIndex;

    long totalTime = 0L;
    long timeMinutes;
    long timeSeconds;
    // An empty slot shows a blank location and 0:00:00.
    if (slotData[localRecordOffset] == 0) {
      resArr[1] = "0:00:00";
      resArr[0] = " ";
      return;
    }

    for (int i = 7; i >= 0; i--) {
      byte byte1 = slotData[(localRecordOffset + 1 + i)];
      // Reads the 8 time bytes back from the highest one, adding 256 and masking to turn each
      // signed byte into 0-255, e.g. -1 becomes 255.
      totalTime = (totalTime << 8) + ((byte1 + 256) & 0xff);
    }

    // Hours are taken modulo 60 and not padded; minutes and seconds get a leading zero below 10,
    // e.g. 3,725,000 ms gives 1:02:05.
    resArr[1] = (new StringBuffer()).append(totalTime / 3600000L % 60L).append(":").toString();

    timeMinutes = totalTime / 60000L % 60L;
    if (timeMinutes >= 10L) {
      resArr[1] = (new StringBuffer()).append(resArr[1]).append(timeMinutes).append(":").toString();
    } else {
      resArr[1] = (new StringBuffer()).append(resArr[1]).append("0").append(timeMinutes)
          .append(":").toString();
    }

    timeSeconds = totalTime / 1000L % 60L;
    if (timeSeconds >= 10L) {
      resArr[1] = (new StringBuffer()).append(resArr[1]).append(timeSeconds).toString();
    } else {
      resArr[1] = (new StringBuffer()).append(resArr[1]).append("0").append(timeSeconds).toString();
    }

    resArr[0] = Texts.locationNames[slotData[(localRecordOffset + 9)]];
  }

  private void clearUnsavedFlag() {
    // Runs whenever the save list is left, so a later visit starts without the discard question.
    unsavedChanges = false;
  }

  private void handleRecordKey(int keyCode) {
    if (stateTimer != 0) {
      return;
    }
    switch (keyCode) {
    case 2:
      // In the list, keys 2 and 8 move the slot selection; in the submenu they move subPage within
      // its bounds.
      if (curMenuState == 0) {
        saveList.moveSelection(keyCode);
        game.playSound(17);
      } else if ((curMenuState == 1) && (subPage > 0)) {
        subPage--;
        game.playSound(17);
      }
      break;
    case 8:
      if (curMenuState == 0) {
        saveList.moveSelection(keyCode);
        game.playSound(17);
      } else if ((curMenuState == 1) && (subPage < menuText.length - 1)) {
        subPage++;
        game.playSound(17);
      }
      break;
    case 11:
      if (curMenuState == 0) {
        // Key 11 in save mode shows a discard question with no menuText when changes are unsaved,
        // otherwise resumes the game in mode 41.
        if (optionMode == 0) {
          if (unsavedChanges) {
            resetScroll();
            dialog.setText("Не сохранять?");
            curMenuState = 2;
            menuText = null;
          } else {
            pendingState = (-7);
            game.nextMode = 41;
          }
        } else if (optionMode == 1) {
          // In load mode it returns to a running game (mode 42 continues as 44 and a mode-50 popup
          // is dismissed) or, with no game, back to the menu.
          if (gameStarted) {
            pendingState = (-7);
            if (game.mode == 42) {
              game.nextMode = 44;
            } else if (game.mode == 50) {
              game.popup.dismiss();
            }
          } else {
            returnState = -6;
            pendingState = returnState;
            game.nextMode = 41;
          }
        }
      } else if (curMenuState == 1) {
        curMenuState = 0;
      } else if (curMenuState == 2) {
        if (menuText == null) {
          curMenuState = 0;
        } else
           curMenuState = 1;
      }
      break;
    case 5:
      if (curMenuState == 0) { // Открыть подменю для выбранной ячейки
        menuText = null;
        // Entries depend on the mode and on whether the slot marker is 0; in every case the
        // initial subPage points at the last entry, recordMenu[3], which returns to the list.
        if (optionMode == 0) {
          if (slotData[(saveList.selected * 10)] == 0) {
            subPage = 1;
            menuText = new String[2];
            menuText[0] = Texts.recordMenu[0];
            menuText[1] = Texts.recordMenu[3];
          } else {
            subPage = 2;
            menuText = new String[3];
            menuText[0] = Texts.recordMenu[0];
            menuText[1] = Texts.recordMenu[2];
            menuText[2] = Texts.recordMenu[3];
          }
        } else if (optionMode == 1) {
          if (slotData[(saveList.selected * 10)] == 0) {
            subPage = 0;
            menuText = new String[1];
            menuText[0] = Texts.recordMenu[3];
          } else {
            subPage = 1;
            menuText = new String[2];
            menuText[0] = Texts.recordMenu[1];
            menuText[1] = Texts.recordMenu[3];
          }
        }
        curMenuState = 1;
      } else if (curMenuState == 1) {
        if (menuText[subPage].equals(Texts.recordMenu[0])) { // Если нажато "сохранить"
          scrollOffset = 0;
          dialog.setText(Texts.recordMenu[4]);
          curMenuState = 2;
        } else if (menuText[subPage].equals(Texts.recordMenu[1])) { // Если нажато "загрузить"
          scrollOffset = 0;
          dialog.setText(Texts.recordMenu[5]);
          curMenuState = 2;
        } else if (menuText[subPage].equals(Texts.recordMenu[2])) { // Если нажато "удалить"
          scrollOffset = 0;
          dialog.setText(Texts.recordMenu[6]);
          curMenuState = 2;
        } else { // Иначе - назад к списку
          curMenuState = 0;
        }
      } else if (curMenuState == 2) {
        // A null menuText marks the discard question, whose confirmation leads to the title.
        if (menuText == null) {
          pendingState = (-5); // Титульный экран
        } else if (menuText[subPage].equals(Texts.recordMenu[0])) { // Сохранение
          // Play time is banked and the clock restarted before writing, so the header holds the
          // time up to now and that time is not added again later.
          playTime = playTime + (lastFrameTime - playStartTime);
          playStartTime = lastFrameTime;
          // Slot contents go to record selected+5, one of 5 to 9, through Game; the header in
          // record 4 is written next.
          Game.saveSlot(saveList.selected + 5);
          game.playSound(11);
          saveRecord();
          curMenuState = 0;
        } else if (menuText[subPage].equals(Texts.recordMenu[1])) { // Загрузка
          // Loading inside a running game first resets player stats; gameStarted false makes
          // prepareGame do a full load from the slot.
          if (gameStarted) {
            PlayerState.reset();
          }
          gameStarted = false;
          loadFromSlot = true;
          pendingState = (-7);
          game.nextMode = 40;
          game.playSound(18);
        } else if (menuText[subPage].equals(Texts.recordMenu[2])) { // Удаление
          // Deleting only zeroes the marker byte and rewrites record 4; the slot's own record is
          // left as it is.
          slotData[(saveList.selected * 10)] = 0;
          refreshRecordText(saveList.selected);
          recordStore.write(4, slotData);
          curMenuState = 0;
          game.playSound(18);
        }
      }
      break;
    case 10:
      // Key 10 confirms only in the dialog, by replaying key 5.
      if (curMenuState == 2) {
        handleRecordKey(5);
      }
      break;
    }
  }

  private void onSettingsEnter() {
  }

  private void updateSoundSettings() {
    setSoundState((byte) 1);
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1) {
        pendingState = returnState;
      }
    } else if (stateTimer < 0) {
      stateTimer++;
    }
  }

  private void drawSoundSettings(Graphics g) {
    drawMenu(g);
    Painter.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
    g.setFont(menuFont);
    g.setColor(0xfbfbfb);
    g.drawString(Texts.menuTitles[2], panelX + (panelWidth >> 1), panelY + ((26 - fontHeight) >> 1), Graphics.HCENTER | Graphics.TOP);
    g.setColor(0x2f4758);
    // Eleven level boxes share the panel width less 32: with width 176 each cell is 13 pixels and
    // each box 11 wide; the first soundLevel boxes are filled.
    int n = (panelWidth - 32) / 11;
    for (int i1 = 0; i1 < 11; i1++) {
      if (i1 < soundLevel) {
        g.fillRect(panelX + 16 + n * i1 + 1, panelY + ((panelHeight - 35) >> 1), n - 2, 16);
      } else {
        g.drawRect(panelX + 16 + n * i1 + 1, panelY + ((panelHeight - 35) >> 1), n - 2, 16);
      }
    }
    drawSoftKeys(g, (byte) 6);
    drawSoftKeys(g, (byte) 2);
    if (stateTimer != 0) {
      Painter.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
    }
  }

  private void handleSoundSettingsKey(int keyCode) {
    if (stateTimer != 0) {
      return;
    }
    switch (keyCode) {
    // Keys 4 and 6 change the level within 0 to 11 and apply it to the player at once.
    case 4:
      if (soundLevel > 0) {
        soundLevel--;
        soundPlayer.setVolume(soundLevel);
      }
      break;
    case 6:
      if (soundLevel < 11) {
        soundLevel++;
        soundPlayer.setVolume(soundLevel);
      }
      break;
    case 5:
    // Leaving saves the level to byte 0 of record 3 and sets soundOn from it; level 0 sets soundOn
    // false, after which setSoundState does nothing.
    case 11:
      if (soundLevel == 0) {
        soundOn = false;
      } else {
        soundOn = true;
      }
      soundState = 2;
      soundPlayer.setVolume(soundLevel);
      settingsData[0] = soundLevel;
      recordStore.write(3, settingsData);
      returnState = -6;
      pendingState = returnState;
      break;
    }
  }

  private void showHelp() {
    // A return from pause keeps the text and scroll position.
    if (state != (-10)) {
      scrollOffset = 0;
      scrollSpeed = 0;
      // The text area is 168 less 4 paddings wide and the panel height less header, counter row
      // and 3 paddings high, e.g. 152 by 150 with padding 4.
      dialog.setSize(168 - (padding << 2), panelHeight - 26 - 20 - padding * 3);
      dialog.setText(
          "Управление%n% Левая функциональная клавиша - меню. %n% Правая функциональная клавиша - отмена действий;%n% мини-карта.%n%"
              + " Клавиша 5 - атака.%n%" + " Клавиши 1/3/7/9 - использование реквизита.%n%"
              + " Клавиши 2/4/6/8 - перемещение. ");
      dialog.setFont(menuFont);
      dialog.setColor(3098456);
    }
  }

  private void updateHelp() {
    setSoundState((byte) 1);
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1) {
        pendingState = returnState;
      }
    } else if (stateTimer < 0) {
      stateTimer++;
    }
    // Scrolling goes on every frame at the current speed, with no key held.
    scrollDialog();
  }

  private void drawHelp(Graphics g) {
    drawMenu(g);
    Painter.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
    g.setFont(menuFont);
    g.setColor(0xfbfbfb);
    g.drawString(Texts.menuTitles[3], panelX + (panelWidth >> 1), panelY + ((26 - fontHeight) >> 1), Graphics.HCENTER | Graphics.TOP);
    // Arrows appear only when the text is taller than the view; each is yellow while more text
    // lies in its direction.
    if (dialog.getTextHeight() > dialog.viewHeight) {
      if (scrollOffset > 0) {
        Painter.drawArrow(g, panelX + (panelWidth >> 1) - halfLineHeight,
            panelY + 26 + ((20 - halfLineHeight) >> 1), halfLineHeight, halfLineHeight, 1, 16776960,
            0);
      } else {
        Painter.drawArrow(g, panelX + (panelWidth >> 1) - halfLineHeight,
            panelY + 26 + ((20 - halfLineHeight) >> 1), halfLineHeight, halfLineHeight, 1, 1, 0);
      }
      if (scrollOffset + dialog.viewHeight < dialog.getTextHeight()) {
        Painter.drawArrow(g, panelX + (panelWidth >> 1), panelY + 26 + ((20 - halfLineHeight) >> 1),
            halfLineHeight, halfLineHeight, 4, 16776960, 0);
      } else {
        Painter.drawArrow(g, panelX + (panelWidth >> 1), panelY + 26 + ((20 - halfLineHeight) >> 1),
            halfLineHeight, halfLineHeight, 4, 1, 0);
      }
    }
    g.setClip(panelX + (padding << 1), panelY + 26 + 20, panelWidth - (padding << 2),
        panelHeight - 26 - 20 - padding * 3);
    dialog.draw(g, panelX + (padding << 1), (panelY + 26 + 20 + padding) - scrollOffset);
    drawSoftKeys(g, (byte) 6);
    drawSoftKeys(g, (byte) 2);
    if (stateTimer != 0) {
      Painter.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
    }
  }

  private void handleScrollKey(int keyCode) {
    if (stateTimer != 0) {
      return;
    }
    switch (keyCode) {
    // Each press changes the scroll speed by 2 toward down (key 8) or up (key 2).
    case 8:
      scrollDialogBy(false);
      break;
    case 2:
      scrollDialogBy(true);
      break;
    case 11:
      returnState = -6;
      pendingState = returnState;
      break;
    }
  }

  private void showCredits() {
    // As in help, a return from pause keeps the text.
    if (state != (-10)) {
      scrollOffset = 0;
      scrollSpeed = 0;
      dialog.setSize(168 - (padding << 2), panelHeight - 26 - 20 - padding * 3);
      dialog.setText(
          "Перевела на русский %n%студия переводов %n%%c1%Northwind Group%c%%n%%n%Текстовый редактор %c1%Lotos%c%%n%Тех.редактор %c1%Vetrogon42%c%%n%%n% Адрес студии переводов%n% %c0%htpp://forum.translators.example%c%");
      dialog.setFont(menuFont);
      dialog.setColor(3098456);
    }
  }

  private void updateCredits() {
    setSoundState((byte) 1);
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1) {
        pendingState = returnState;
      }
    } else if (stateTimer < 0) {
      stateTimer++;
    }
    scrollDialog();
  }

  private void drawCredits(Graphics g) {
    drawMenu(g);
    Painter.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
    g.setFont(menuFont);
    g.setColor(0xfbfbfb);
    g.drawString(Texts.menuTitles[4], panelX + (panelWidth >> 1), panelY + ((26 - fontHeight) >> 1), Graphics.HCENTER | Graphics.TOP);
    g.setClip(panelX + (padding << 1), panelY + 26 + 20, panelWidth - (padding << 2),
        panelHeight - 26 - 20 - padding * 3);
    dialog.draw(g, panelX + (padding << 1), (panelY + 26 + 20 + padding) - scrollOffset);
    drawSoftKeys(g, (byte) 6);
    drawSoftKeys(g, (byte) 2);
    if (stateTimer != 0) {
      Painter.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
    }
  }

  private void handleCreditsKey(int keyCode) {
    if (stateTimer != 0) {
      return;
    }
    switch (keyCode) {
    case 8:
      scrollDialogBy(false);
      break;
    case 2:
      scrollDialogBy(true);
      break;
    case 11:
      returnState = -6;
      pendingState = returnState;
      break;
    }
  }

  /**
   * Shared page counter for the intro slides, the portal text and the game-links entry, reset on
   * entry to each.
   */
  public static int pageIndex;

  private void startSlides() {
    // Fades in over 8 frames with page 0 of the text and the first intro image, after freeing the
    // title background.
    stateTimer = -8;
    pageIndex = 0;
    scrollOffset = 0;
    dialog.setSize(288, 26);
    dialog.setFont(menuFont);
    dialog.setColor(0xffffff);
    dialog.setText(Texts.introTexts[pageIndex]);
    ImageStore.release(backgroundId);
    ImageStore.compact();
    backgroundId = ImageStore.register(ImageNames.intro[pageIndex]);
    resources.load(backgroundId);
    fastForward = false;
  }

  private void endSlides() {
    ImageStore.release(backgroundId);
    backgroundId = -1;
    ImageStore.compact();
    // Play time counts from the moment the intro ends.
    playStartTime = lastFrameTime;
  }

  private void updateSlides() {
    setSoundState((byte) 1);
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 1) {
        // At the last fade-out frame either the next intro image is loaded and faded in over 7
        // frames or, once pageIndex is 2, the game is requested.
        if (pageIndex < 2) {
          ImageStore.release(backgroundId);
          ImageStore.compact();
          backgroundId = ImageStore.register(ImageNames.intro[pageIndex]);
          resources.load(backgroundId);
          stateTimer = -7;
        } else {
          pendingState = (-7);
        }
      }
    } else if (stateTimer < 0) {
      stateTimer++;
    } else {
      // Text scrolls 1 pixel every 2 frames, or 2 pixels per frame while key 5 is held.
      if (!fastForward) {
        if (frameCounter % 2 == 0) {
          scrollOffset += 1;
        }
      } else {
        scrollOffset += 2;
      }
      // A page ends once it has fully left the 26-pixel window: text drawn at 220 - scrollOffset
      // lies above 194 when scrollOffset reaches 26 plus its height.
      if (scrollOffset >= 26 + dialog.getTextHeight()) {
        // Page 0 switches to page 1's text and fades out; page 1 sets pageIndex 2, which the end
        // of the fade turns into the game start.
        if (pageIndex < 1) {
          pageIndex += 1;
          dialog.setText(Texts.introTexts[pageIndex]);
          scrollOffset = 0;
          stateTimer = 7;
        } else {
          pageIndex += 1;
          stateTimer = 7;
        }
      }
    }
  }

  private void drawSlides(Graphics g) {
    // Text is drawn only while no fade runs, so page 1's text set during the fade-out stays hidden
    // until the new image has faded in.
    if (stateTimer > 0) {
      g.setColor(0x0);
      g.fillRect(0, 0, 320, 240);
      g.drawImage(ImageStore.images[backgroundId], 160, 0, Graphics.HCENTER | Graphics.TOP);
      Painter.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
    } else if (stateTimer == 0) {
      g.setColor(0x0);
      g.fillRect(0, 0, 320, 240);
      g.drawImage(ImageStore.images[backgroundId], 160, 0, Graphics.HCENTER | Graphics.TOP);
      g.setClip(16, 194, 288, 26);
      dialog.draw(g, 16, 220 - scrollOffset);
      drawSoftKeys(g, (byte) 6);
      drawSoftKeys(g, (byte) 2);
    } else if (stateTimer < 0) {
      g.drawImage(ImageStore.images[backgroundId], 160, 0, Graphics.HCENTER | Graphics.TOP);
      Painter.drawFade(g, 0, 0, 320, 240, 0, stateTimer);
    }
  }

  private void handleSlideKey(int keyCode) {
    if (stateTimer != 0) {
      return;
    }
    // Key 11 skips the intro: pageIndex 2 and an 11-frame fade-out end in the game.
    if (keyCode == 11) {
      pageIndex = 2;
      stateTimer = 11;
    } else if (keyCode == 5) {
      fastForward = true;
    }
  }

  private void releaseSlideKey(int keyCode) {
    // Fast scrolling lasts only while key 5 is held; its release arrives through the key queue.
    if (keyCode == 5) {
      fastForward = false;
    }
  }

  private void prepareGame() {
    // On a fresh start the title and menu images are freed and their ids set to -1 so loadMenu
    // loads them again later.
    if (!gameStarted) {
      ImageStore.release(title1ImageId);
      ImageStore.release(backgroundId);
      ImageStore.release(title2ImageId);
      ImageStore.release(menuImageId);
      ImageStore.release(menuBgImageId);
      title1ImageId = -1;
      backgroundId = -1;
      title2ImageId = -1;
      menuImageId = -1;
      menuBgImageId = -1;
      ImageStore.release(hotImageId);
      hotImageId = -1;
    }
    gameStep = 0;
    
    // Returning to a running game, from pause or the save list, only clears held keys.
    if (gameStarted) {
      for (int i = 3; i >= 0; i--) {
        game.keyStates[i] = 0;
      }
      game.keyMask = 0;
      return;
    }
    game.loadResources();
    // A new game stores music on in record 3; a loaded one rebuilds playTime from the slot header
    // bytes, lowest byte first.
    if (!loadFromSlot) {
      game.enterNextMode();
      settingsData[1] = 1;
      musicOn = true;
      recordStore.write(3, settingsData);
    } else {
      Game.loadSlot(saveList.selected + 5);
      playTime = 0;
      for (int i = 7; i >= 0; i--) {
        playTime <<= 8;
        playTime = playTime + (slotData[(saveList.selected * 10 + 1 + i)] + 256 & 0xff);
      }
      playStartTime = lastFrameTime;
    }
    // Set last, so updateState's per-frame enterNextMode call begins with the next frame.
    gameStarted = true;
  }

  private void updateGame() {
    game.update();
  }

  private void drawGame(Graphics g) {
    game.draw(g);
  }

  private void leaveGame() {
    // Does work only when the game state is left while gameStarted is false.
    if (gameStarted) {
      return;
    }
    game.loadResources();
  }

  private void handleGameKey(int keyCode) {
    game.onKeyDown(keyCode);
  }

  private void handleKeyRelease(int keyCode) {
    game.onKeyUp(keyCode);
  }

  private void showPortalPrompt() {
    pageIndex = 0;
    dialog.clear();
    dialog.setFont(menuFont);
    dialog.setColor(0);
    // The text area leaves room for the header rows, a lineHeight and two paddings.
    dialog.setSize(panelWidth - (padding << 2),
        panelHeight - 26 - 20 - lineHeight - (padding << 1));
    dialog.setText("Перейти на %c1%forum.translators.example%c%? ");
  }

  private void updatePortalPrompt() {
  }

  private void drawPortalPrompt(Graphics g) {
    if (ImageStore.images == null) {
      return;
    }
    drawMenu(g);
    Painter.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
    g.setFont(menuFont);
    g.setColor(0xfbfbfb);
    g.drawString(Texts.menuTitles[5], panelX + (panelWidth >> 1), panelY + ((26 - fontHeight) >> 1) + 2,
        Graphics.HCENTER | Graphics.TOP);

    dialog.drawPage(g, panelX + (padding << 1), panelY + 26 + 20 + padding, 3, pageIndex, true);
    drawSoftKeys(g, (byte) 1);
    drawSoftKeys(g, (byte) 2);
  }

  private void leavePortalPrompt() {
  }

  private void handlePortalKey(int keyCode) {
    switch (keyCode) {
    case 5:
    case 10:
      // Confirming opens the portal, frees all images and stops the loop, which then destroys the
      // app.
      gameLinks.openPortal();
      releaseResources();
      stop();
      break;
    case 11:
      pendingState = (-6);
      break;
    }
  }

  private void emptyKey(int keyCode) {
  }

  private void showGameLinks() {
    frameCounter = 0;
    pageIndex = 0;
    // The hint label is created on every entry and released in leaveGameLinks.
    hintLabelId = saveList
        .createLabel(
            "Советы: Бесплатно скачать (за исключением расходов на связь), игра показывает некоторые из курса взимается плата, конкретных обвинений будет предложено подтвердить игру!",
            panelWidth - (padding << 2));
    // Each entry may have an image named best_ plus its index; when it is missing the id goes back
    // to -1 and the text gets the full height.
    bestImageId = ImageStore.register(new StringBuffer().append("best_").append(pageIndex).toString());
    resources.load(bestImageId);
    dialog.clear();
    dialog.setFont(menuFont);
    dialog.setColor(0);
    if (ImageStore.images[bestImageId] == null) {
      bestImageId = -1;
      dialog.setSize(panelWidth - (padding << 1),
          panelHeight - 26 - 20 - lineHeight - (padding << 1));
    } else {
      // With an image the text area loses its height plus one more padding: 134 pixels without an
      // image and 130 - h with an h-pixel image, for the default panel, lineHeight 20 and padding
      // 4.
      dialog.setSize(panelWidth - (padding << 1), panelHeight - 26 - 20 - lineHeight
          - padding * 3 - ImageStore.images[bestImageId].getHeight());
    }
    dialog.setText(gameLinks.getDescription(pageIndex));
  }

  private void cycleGameLinks() {
    // With two or more entries, the next one is shown every 50 frames, wrapping to 0 after the
    // last.
    if ((gameLinks.getCount() > 1) && ((frameCounter % 50) == 0)) {
      pageIndex += 1;
      if (pageIndex == gameLinks.getCount()) {
        pageIndex = 0;
      }
      if (bestImageId != -1) {
        ImageStore.release(bestImageId);
        ImageStore.compact();
        bestImageId = -1;
      }
      bestImageId = ImageStore.register(new StringBuffer().append("best_").append(pageIndex).toString());
      resources.load(bestImageId);
      if (ImageStore.images[bestImageId] == null) {
        bestImageId = -1;
        dialog.setSize(panelWidth - (padding << 1),
            (panelHeight - 26) - 20 - lineHeight - (padding << 1));
      } else {
        dialog.setSize(panelWidth - (padding << 1),
            ((panelHeight - 26) - 20 - lineHeight - (padding * 3))
                - ImageStore.images[bestImageId].getHeight());
      }
      dialog.setText(gameLinks.getDescription(pageIndex));
    }
  }

  private void drawGameLinks(Graphics g) {
    if (ImageStore.images == null) {
      return;
    }
    drawMenu(g);
    Painter.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
    g.setFont(menuFont);
    g.setColor(0xfbfbfb);
    g.drawString(Texts.menuTitles[6], panelX + (panelWidth >> 1),
        panelY + ((26 - fontHeight) >> 1) + 2, Graphics.HCENTER | Graphics.TOP);
    int infoY = panelY + 26;
    g.drawString(gameLinks.getTitle(pageIndex),
        panelX + (panelWidth >> 1), panelY + 26 + textOffsetY, Graphics.HCENTER | Graphics.TOP);
    // Left and right arrows appear only when there is more than one entry.
    if (gameLinks.getCount() > 1) {
      Painter.drawArrow(g, (panelX + panelWidth) - padding - halfLineHeight,
          infoY + ((26 - halfLineHeight) >> 1), halfLineHeight, halfLineHeight, 2, 16777215, 16777215);
      Painter.drawArrow(g, panelX + padding, infoY + ((26 - halfLineHeight) >> 1), halfLineHeight, halfLineHeight, 8,
          16777215, 16777215);
    }
    int textY = infoY + 20 + padding;
    // The description starts below the image when one is loaded.
    if (bestImageId == -1) {
      dialog.drawPage(g, panelX + padding, textY, 3, 0, true);
    } else {
      g.drawImage(ImageStore.images[bestImageId], panelX + (panelWidth >> 1), textY, Graphics.HCENTER | Graphics.TOP);
      textY += ImageStore.images[bestImageId].getHeight() + padding;
      dialog.drawPage(g, panelX + padding, textY, 3, 0, true);
    }
    // The hint label runs along the bottom line of the panel.
    ListView.drawLabel(g, hintLabelId, panelX + padding, (panelY + panelHeight - lineHeight - padding) + textOffsetY,
        panelWidth - (padding << 1), lineHeight, Graphics.TOP | Graphics.LEFT, true);
    drawSoftKeys(g, (byte) 11);
    drawSoftKeys(g, (byte) 2);
  }

  private void leaveGameLinks() {
    // Frees the hint label created on entry and the current entry's image.
    saveList.releaseLabel(hintLabelId);
    hintLabelId = -1;
    dialog.clear();
    if (bestImageId != -1) {
      ImageStore.release(bestImageId);
      ImageStore.compact();
      bestImageId = -1;
    }
  }

  private void handleGameLinksKey(int keyCode) {
    switch (keyCode) {
    case 4:
      if (gameLinks.getCount() > 1) {
        pageIndex -= 1;
        if (pageIndex < 0) {
          pageIndex = (gameLinks.getCount() - 1);
        }
        // Resetting frameCounter here, before updateLogic increments it, delays the next automatic
        // change by a full 50 frames.
        frameCounter = 0;
        if (bestImageId != -1) {
          ImageStore.release(bestImageId);
          ImageStore.compact();
          bestImageId = -1;
        }
        bestImageId = ImageStore.register(new StringBuffer().append("best_").append(pageIndex).toString());
        resources.load(bestImageId);
        if (ImageStore.images[bestImageId] == null) {
          bestImageId = -1;
          dialog.setSize(panelWidth - (padding << 1),
              (panelHeight - 26) - 20 - lineHeight - (padding << 1));
        } else {
          dialog.setSize(panelWidth - (padding << 1),
              ((panelHeight - 26) - 20 - lineHeight - (padding * 3))
                  - ImageStore.images[bestImageId].getHeight());
        }
        dialog.setText(gameLinks.getDescription(pageIndex));
      }
      break;
    case 6:
      // Same as key 4 but forward, wrapping from the last entry to 0.
      if (gameLinks.getCount() > 1) {
        pageIndex += 1;
        if (pageIndex == gameLinks.getCount()) {
          pageIndex = 0;
        }
        frameCounter = 0;
        if (bestImageId != -1) {
          ImageStore.release(bestImageId);
          ImageStore.compact();
          bestImageId = -1;
        }
        bestImageId = ImageStore.register(new StringBuffer().append("best_").append(pageIndex).toString());
        resources.load(bestImageId);
        if (ImageStore.images[bestImageId] == null) {
          bestImageId = -1;
          dialog.setSize(panelWidth - (padding << 1),
              (panelHeight - 26) - 20 - lineHeight - (padding << 1));
        } else {
          dialog.setSize(panelWidth - (padding << 1),
              ((panelHeight - 26) - 20 - lineHeight - (padding * 3))
                  - ImageStore.images[bestImageId].getHeight());
        }
        dialog.setText(gameLinks.getDescription(pageIndex));
      }
      break;
    case 5:
    case 10:
      // Opening a game ends this app the same way as the portal.
      gameLinks.openGame(pageIndex);
      releaseResources();
      stop();
      break;
    case 11:
      pendingState = (-6);
      break;
    }
  }

  private void noOpKey(int keyCode) {
  }

  public void showQuitDialog() {
    dialog.setSize(114 - (padding << 1), lineHeight << 1);
    dialog.setText("Выход");
    dialog.setColor(0);
  }

  public void updateQuit() {
    setSoundState((byte) 1);
  }

  public void drawQuit(Graphics g) {
    drawMenu(g);
    int barWidth = 114;
    int barHeight = 20 + (lineHeight << 1);
    // The popup is centred on the 320x240 screen, not on the panel.
    int barX = (320 - barWidth) >> 1;
    int barY = (240 - barHeight) >> 1;
    g.setFont(menuFont);
    g.setClip(0, 0, 320, 240);
    Painter.drawPopup(g, barX, barY, barHeight);
    g.setColor(0x0);
    dialog.draw(g, barX + padding, barY + 20);
    drawSoftKeys(g, (byte) 1);
    drawSoftKeys(g, (byte) 2);
  }

  public void handleQuitKey(int keyCode) {
    switch (keyCode) {
    // Confirming goes to the exit state; key 11 goes back to the menu.
    case 5:
    case 10:
      pendingState = (-9);
      break;
    case 11:
      pendingState = (-6);
      break;
    }
  }

  public void emptyQuitKey(int keyCode) {
  }

  private void updatePause() {
    // Keeps the music stopped while paused.
    setSoundState((byte) 2);
  }

  private void drawPause(Graphics g) {
    g.setColor(0x0);
    g.fillRect(0, 0, 320, 240);
    g.setFont(menuFont);
    g.setColor(0xffffff);
    g.drawString("Пауза", 160, 120,
        Graphics.HCENTER | Graphics.BOTTOM);
    drawSoftKeys(g, (byte) 1);
  }

  private void handlePauseKey(int keyCode) {
    // Only key 10 resumes, returning to the state before pause, whose enter step then sees state
    // -10.
    if (keyCode == 10) {
      pendingState = previousState;
    }
  }

  private void startExit() {
    // updateExit reaches 0 on the next logic step and stops the app.
    stateTimer = 1;
  }

  private void updateExit() {
    // Runs in the same paint right after startExit, so resources are freed and the loop stopped at
    // once; state -9 has no draw case, so no freed image is drawn afterwards.
    if (stateTimer > 0) {
      stateTimer--;
      if (stateTimer == 0) {
        releaseResources();
        stop();
      }
    }
  }

  public void setSoundState(byte mode) {
    // soundState 1 means playing and 2 stopped; with sound off nothing changes.
    if (!soundOn) {
      return;
    }
    // Mode 0 stops playback and rewinds, mode 2 stops it keeping the position, and mode 1 sets the
    // volume from soundLevel and starts play with -1 as the count; each acts only when the state
    // actually changes.
    if (mode == 0) {
      if (soundState == 1) {
        soundState = 2;
        soundPlayer.stop();
        soundPlayer.setPosition(0L);
      }
    } else if (mode == 2) {
      if (soundState == 1) {
        soundState = 2;
        soundPlayer.stop();
      }
    } else if ((mode == 1) && (soundState != 1)) {
      soundPlayer.setVolume(soundLevel);
      soundPlayer.play(-1);
      soundState = 1;
    }
  }

  public static void resetScroll() {
    scrollOffset = 0;
    scrollSpeed = 0;
  }

  public static void scrollDialog() {
    // Scrolling down is clamped to textHeight - viewHeight; e.g. text 200 and view 150 at speed 4
    // go 0, 4, ... 48, then 50, and the next frame stops the speed.
    if (scrollSpeed > 0) {
      if (scrollOffset < dialog.getTextHeight() - dialog.viewHeight) {
        scrollOffset = Math.min(scrollOffset + scrollSpeed, dialog.getTextHeight() - dialog.viewHeight);
      } else {
        scrollSpeed = 0;
      }
    } else if (scrollSpeed < 0) {
      // Scrolling up stops at 0; e.g. offset 3 at speed -4 snaps to 0 and stops.
      if (scrollOffset >= -scrollSpeed) {
        scrollOffset += scrollSpeed;
      } else {
        scrollOffset = 0;
        scrollSpeed = 0;
      }
    }
  }

  public static void scrollDialogBy(boolean up) {
    if (up) {
      // Speed moves in steps of 2 between -4 and 4, so a press against the motion slows it first:
      // from 4, one up press gives 2 and two give 0.
      if (scrollSpeed > -4) {
        scrollSpeed -= 2;
      }
    } else if (scrollSpeed < 4) {
      scrollSpeed += 2;
    }
  }

  /**
   * Строка списка сохранений.
   */
  private void drawRecordRow(Graphics g, int i, int j, int k, boolean isSelected) {
    // i and j are the row's top-left corner and k the slot index; the row is two lineHeights tall.
    int rowWidth = panelWidth - (padding << 2);
    // tabWidth leaves room for the time column, the icon cell and a slanted end; e.g. rowWidth
    // 160, time width 48, lineHeight 20 and padding 4 give 160-48-20-8-10 = 74.
    int tabWidth = rowWidth - colWidths[1] - lineHeight - (padding << 1) - (lineHeight >> 1);
    g.setFont(menuFont);
    if (isSelected) {
      g.setColor(3695746);
    } else {
      g.setColor(8543288);
    }
    g.fillRect(i, j, rowWidth, lineHeight);
    g.setColor(16183003);
    g.fillRect(i, j + lineHeight, rowWidth, lineHeight);
    g.setColor(14933186);
    g.fillRect(i, j + lineHeight + (lineHeight >> 1), tabWidth, lineHeight >> 1);
    g.fillTriangle(i + tabWidth, j + lineHeight + (lineHeight >> 1), i + tabWidth, j + (lineHeight << 1), i + tabWidth + (lineHeight >> 1),
        j + (lineHeight << 1));
    g.setColor(4796180);
    g.drawRect(i, j, rowWidth - 1, (lineHeight << 1) - 1);
    g.setColor(11189147);
    g.fillRect(i + 1, j + lineHeight + (lineHeight >> 1), tabWidth - 1, 1);
    g.drawLine(i + tabWidth, j + lineHeight + (lineHeight >> 1), i + tabWidth + (lineHeight >> 1),
        j + (lineHeight << 1));
    g.fillRect(i + 1, j + (lineHeight << 1) - 1, rowWidth - 2, 1);
    g.setColor(16777215);
    g.fillRect(i + 1, j + 1, lineHeight - 2, lineHeight - 2);
    // The slot icon changes with the selection.
    if (isSelected) {
      g.drawImage(ImageStore.images[itemIds[11]], i + ((lineHeight - 16) >> 1), j + ((lineHeight - 16) >> 1),
          Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(ImageStore.images[itemIds[10]], i + ((lineHeight - 16) >> 1), j + ((lineHeight - 16) >> 1),
          Graphics.TOP | Graphics.LEFT);
    }
    g.drawImage(ImageStore.images[itemIds[8]],
        ((i + tabWidth) + (lineHeight >> 1) + padding)
            + ((lineHeight - ImageStore.images[itemIds[8]].getWidth()) >> 1),
        (j + lineHeight) + ((lineHeight - ImageStore.images[itemIds[8]].getHeight()) >> 1),
        Graphics.TOP | Graphics.LEFT);
    g.setColor(16777215);
    // An empty slot shows a placeholder in place of the marker and location; the time label is
    // drawn either way.
    if (slotData[(k * 10)] == 0) {
      g.drawString("- Новый рекорд -", (i + lineHeight) + ((rowWidth - lineHeight) >> 1),
          (j + textOffsetY), Graphics.HCENTER | Graphics.TOP);
    } else {
      g.drawString(new StringBuffer().append(Texts.recordPrefixes[0]).append(slotData[(k * 10)]).toString(),
          (i + lineHeight) + padding, j + textOffsetY, Graphics.LEFT | Graphics.TOP);
      ListView.drawLabel(g, saveList.items[k].labels[0], (((i + rowWidth) - padding) - colWidths[0]),
          j + textOffsetY, colWidths[0], lineHeight, Graphics.RIGHT | Graphics.TOP, isSelected);
    }
    g.setColor(0x0);
    ListView.drawLabel(g, saveList.items[k].labels[1], (((i + rowWidth) - padding) - colWidths[1]),
        (j + lineHeight) + textOffsetY, colWidths[1], lineHeight, Graphics.RIGHT | Graphics.TOP, isSelected);
  }

  /**
   * The single bar image is flipped to fit each corner.
   */
  public static void drawSoftKeys(Graphics g, byte mode) {
    // The corner comes from the transform and the icon from a 16x16 clip window: modes 1, 2, 3 and
    // 5 show cmdIcon columns from 0, 16, 48 and 32 pixels in, mode 4 uses the item image from 112,
    // mode 9 uses itemIds[5], and modes 6, 7 and 8 draw a bare bar.
    int imageWidth = ImageStore.images[commandBarId].getWidth();
    int imageHeight = ImageStore.images[commandBarId].getHeight();
    if (mode == 1) {
      int y = 240 - imageHeight;
      int x = 0;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawRegion(ImageStore.images[commandBarId], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR_ROT180, x, y,
          Graphics.TOP | Graphics.LEFT);
      g.setClip(x + 3, (y + imageHeight) - 19, 16, 16);
      g.drawImage(ImageStore.images[cmdIconId], x + 3, (y + imageHeight) - 19, Graphics.TOP | Graphics.LEFT);
    } else if (mode == 2) {
      int y = 240 - imageHeight;
      int x = 320 - imageWidth;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawRegion(ImageStore.images[commandBarId], 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT180, x, y,
          Graphics.TOP | Graphics.LEFT);
      g.setClip((x + imageWidth) - 19, (y + imageHeight) - 19, 16, 16);
      g.drawImage(ImageStore.images[cmdIconId], (x + imageWidth) - 35, (y + imageHeight) - 19,
          Graphics.TOP | Graphics.LEFT);
    }

    else if (mode == 3) {
      int y = 0;
      int x = 0;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawImage(ImageStore.images[commandBarId], x, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(x + 3, y + 3, 16, 16);
      g.drawImage(ImageStore.images[cmdIconId], x - 45, y + 3, Graphics.TOP | Graphics.LEFT);
    } else if (mode == 4) {
      int y = 0;
      int x = 320 - imageWidth;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawRegion(ImageStore.images[commandBarId], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, x, y,
          Graphics.TOP | Graphics.LEFT);
      g.setClip((x + imageWidth) - 19, y + 3, 16, 16);
      g.drawImage(ImageStore.images[itemImageId], (x + imageWidth) - 131, y + 3, Graphics.TOP | Graphics.LEFT);
    } else if (mode == 5) {
      int y = 240 - imageHeight;
      int x = 0;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawRegion(ImageStore.images[commandBarId], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR_ROT180, x, y,
          Graphics.TOP | Graphics.LEFT);
      g.setClip(x + 3, (y + imageHeight) - 19, 16, 16);
      g.drawImage(ImageStore.images[cmdIconId], x - 29, (y + imageHeight) - 19, Graphics.TOP | Graphics.LEFT);
    } else if (mode == 6) {
      int y = 240 - imageHeight;
      int x = 0;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawRegion(ImageStore.images[commandBarId], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR_ROT180, x, y,
          Graphics.TOP | Graphics.LEFT);
    } else if (mode == 7) {
      int y = 240 - imageHeight;
      int x = 320 - imageWidth;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawRegion(ImageStore.images[commandBarId], 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT180, x, y,
          Graphics.TOP | Graphics.LEFT);
    } else if (mode == 8) {
      int y = 0;
      int x = 320 - imageWidth;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawRegion(ImageStore.images[commandBarId], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, x, y,
          Graphics.TOP | Graphics.LEFT);
    } else if (mode == 9) {
      int y = 240 - imageHeight;
      int x = 0;
      g.setClip(x, y, imageWidth, imageHeight);
      g.drawRegion(ImageStore.images[commandBarId], 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR_ROT180, x, y,
          Graphics.TOP | Graphics.LEFT);
      g.setClip(x + 3, (y + imageHeight) - 19, 16, 16);
      g.drawImage(ImageStore.images[itemIds[5]], x + 3, (y + imageHeight) - 19, Graphics.TOP | Graphics.LEFT);
    } else if (mode == 10) {
      // The hot image holds 2x2 frames, and the column toggles every 2 frames. Mode 10 uses the
      // top row at bottom right, mode 11 the bottom row at bottom left. hotImageId must be loaded,
      // as loadMenu does.
      int halfW = ImageStore.images[hotImageId].getWidth() >> 1;
      int halfH = ImageStore.images[hotImageId].getHeight() >> 1;
      int y = 240 - halfH;
      int x = 320 - halfW;
      g.setClip(x, y, halfW, halfH);
      g.drawImage(ImageStore.images[hotImageId], x - ((frameCounter >> 1 & 1) * halfW), y,
          Graphics.TOP | Graphics.LEFT);
    } else if (mode == 11) {
      int halfW = ImageStore.images[hotImageId].getWidth() >> 1;
      int halfH = ImageStore.images[hotImageId].getHeight() >> 1;
      int y = 240 - halfH;
      int x = 0;
      g.setClip(x, y, halfW, halfH);
      g.drawImage(ImageStore.images[hotImageId], x - ((frameCounter >> 1 & 1) * halfW), y - halfH,
          Graphics.TOP | Graphics.LEFT);
    }
  }

}
