import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Музыка игры; без открытого плеера все вызовы ничего не делают.
 */
public class SoundPlayer {

  /**
   * Плеер текущей темы.
   */
  private Player player;

  /**
   * Открытие музыки темы (/тема.mid) с уровнем громкости level; true, если она готова.
   */
  public boolean open(int theme, int level) {
    if (player != null) {
      player.close();
      player = null;
    }
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(
          new StringBuffer().append("/").append(theme).append(".mid").toString()), "audio/midi");
      player.prefetch();
    } catch (Exception e) {
      player = null;
      return false;
    }
    setVolume(level);
    return true;
  }

  /**
   * Громкость 0..11.
   */
  public void setVolume(int level) {
    if (player == null) {
      return;
    }
    VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
    if (volume != null) {
      volume.setLevel(level * 100 / 11);
    }
  }

  /**
   * Воспроизведение; loops -1 - без конца.
   */
  public void play(int loops) {
    if (player == null) {
      return;
    }
    try {
      player.setLoopCount(loops);
      player.start();
    } catch (Exception e) {
    }
  }

  /**
   * Остановка воспроизведения.
   */
  public void stop() {
    if (player == null) {
      return;
    }
    try {
      player.stop();
    } catch (Exception e) {
    }
  }

  /**
   * Переход к моменту micros.
   */
  public void setPosition(long micros) {
    if (player == null) {
      return;
    }
    try {
      player.setMediaTime(micros);
    } catch (Exception e) {
    }
  }
}
