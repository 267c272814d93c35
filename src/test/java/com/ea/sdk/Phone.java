package com.ea.sdk;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the strategy game in MicroEmulator without a window and plays it through its keys. */
public final class Phone {

  public interface Check {
    boolean holds();
  }

  /** Starts com.ea.sdk.SDKMIDlet headless with a record store in memory. */
  public static void start() {
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.ea.sdk.SDKMIDlet"});
  }

  /** Presses and releases a key (raw MIDP key code: -1..-4 arrows, -5 fire, -6/-7 soft keys, '0'..'9'). */
  public static void press(int keyCode) {
    KeyCanvas canvas = (KeyCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
    canvas.keyPressed(keyCode);
    sleep(120);
    canvas.keyReleased(keyCode);
    sleep(120);
  }

  /** Stops or restarts the game loop, so that a test may change the game between two frames. */
  public static void hold(boolean held) {
    SDKMIDlet.instance.paused = held;
    sleep(100);
  }

  /** Waits up to {@code ms} for the check to hold. */
  public static boolean waitFor(int ms, Check check) {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50)) {
      if (check.holds()) {
        return true;
      }
    }
    return check.holds();
  }

  public static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
