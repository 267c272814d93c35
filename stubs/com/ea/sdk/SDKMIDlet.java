package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A stand-in for the missing EA SDK class com.ea.sdk.SDKMIDlet, written from its callers:
 * the MIDlet that shows the KeyCanvas and runs the game loop.
 */
public final class SDKMIDlet extends MIDlet implements Runnable {

  public static SDKMIDlet instance;

  private static boolean running;

  boolean paused;

  long startTime;

  private KeyCanvas canvas;

  protected void startApp() {
    if (canvas != null) {
      resume();
      return;
    }
    instance = this;
    startTime = System.currentTimeMillis();
    canvas = new KeyCanvas();
    canvas.start();
    Display.getDisplay(this).setCurrent(canvas);
    running = true;
    new Thread(this).start();
    new WatchdogThread(this).start();
  }

  protected void pauseApp() {
    pause();
  }

  protected void destroyApp(boolean unconditional) {
    running = false;
    SoundManager.stop();
  }

  /** The game loop: keys, one update, one frame. */
  public void run() {
    while (running) {
      long frameStart = System.currentTimeMillis();
      if (!paused) {
        canvas.processEvents();
        canvas.game.update(frameStart - startTime);
        canvas.repaint();
        canvas.serviceRepaints();
      }
      long rest = 40 - (System.currentTimeMillis() - frameStart);
      try {
        Thread.sleep(rest > 5 ? rest : 5);
      }
      catch (InterruptedException e) {}
    }
  }

  void pause() {
    if (paused)
      return;
    paused = true;
    canvas.game.suspendGame();
  }

  void resume() {
    if (!paused)
      return;
    canvas.drainEvents();
    canvas.game.resumeGame();
    paused = false;
  }

  static boolean isRunning() {
    return running;
  }

  public static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  /** A property of the MIDlet's descriptor; empty when started without one. */
  public static String getProperty(String key) {
    String value = instance.getAppProperty(key);
    return value != null ? value : "";
  }
}
