/*
 * Заменитель (stubs/) внешнего полноэкранного холста телефона: только то, что вызывает игра.
 * Абстрактный Canvas, передающий коды нажатых и отпущенных клавиш в KEYPRESSED/KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Полноэкранный холст.
 */
public abstract class FullCn extends Canvas {

  /**
   * Передача нажатой клавиши.
   */
  protected void keyPressed(int keyCode) {
    KEYPRESSED(keyCode);
  }

  /**
   * Передача отпущенной клавиши.
   */
  protected void keyReleased(int keyCode) {
    KEYRELEASED(keyCode);
  }

  /**
   * Обработка нажатой клавиши.
   */
  public abstract void KEYPRESSED(int keyCode);

  /**
   * Обработка отпущенной клавиши.
   */
  public abstract void KEYRELEASED(int keyCode);
}
