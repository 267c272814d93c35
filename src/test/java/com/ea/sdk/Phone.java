package com.ea.sdk;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import unnamed.Formation;
import unnamed.Unit;

/** Starts the strategy game headless, plays it through its keys and reaches its fields by reflection. */
public final class Phone {

  public interface Check {
    boolean holds() throws Exception;
  }

  static KeyCanvas canvas;

  /** Starts the MIDlet and answers the sound prompt (one language: no language list): the main menu. */
  public static void toMenu() throws Exception {
    // The system class loader lets the tests reach the same statics the MIDlet uses. A memory
    // record store starts with no saved campaign.
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "com.ea.sdk.SDKMIDlet" });
    waitForState(4);
    waitForMenu();
    // Taken only after state 4, when the game's canvas is current.
    canvas = (KeyCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
    press(-5);
    waitForState(6);
    waitForMenu();
  }

  /** Waits until a menu is on screen to take keys. */
  public static void waitForMenu() throws Exception {
    // Waits up to 40 * 50 ms = 2 s. A timeout is not a failure.
    for (int t = 0; t < 40 && get("BattleScreen", "currentMenu") == null; t++)
      Thread.sleep(50);
  }

  /** Campaign, chapter 1, its intro, its briefing, start: the first level's map, mode 2. */
  public static void toMap() throws Exception {
    toMenu();
    int[] states = { 7, 27, 25, 21 };
    for (int i = 0; i < states.length; i++) {
      press(-5);
      waitForState(states[i]);
    }
    // Waits up to 5 s for the map.
    for (int t = 0; t < 100 && !unnamed.MapCamera.isActive; t++)
      Thread.sleep(50);
  }

  /** Skirmish, the map after the first (0..3), Start: its base, mode 1. */
  public static void toSkirmish(int map) throws Exception {
    toMenu();
    press(-2);
    press(-5);
    waitForState(28);
    waitForMenu();
    press(-2);
    for (int i = 0; i < map; i++)
      press(-5);
    press(-2);
    press(-5);
    waitFor(15000, () -> unnamed.MapCamera.isActive && ((Integer) get("BattleScreen", "mode")).intValue() == 1);
  }

  /** Waits up to ms for the check to hold. */
  public static boolean waitFor(int ms, Check check) throws Exception {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
      if (check.holds())
        return true;
    // One last check after the deadline, so a late result still counts.
    return check.holds();
  }

  /** Holds the game loop still (true) while a test sets things up, or lets it run. */
  public static void hold(boolean hold) throws Exception {
    SDKMIDlet.instance.paused = hold;
    // The pause gives the game loop time to see the flag.
    Thread.sleep(100);
  }

  /** A squad of side (0 the player, 1 the enemy) at map hotspot cell, as loadGame builds squads. */
  static Formation squad(int side, int cell, int kind, int size) throws Exception {
    Constructor<Formation> c = Formation.class.getDeclaredConstructor(short.class, short.class, short.class, short.class);
    c.setAccessible(true);
    // The arguments are side, 0, 0 and hotspot cell.
    Formation f = c.newInstance((short) side, (short) 0, (short) 0, (short) cell);
    for (int i = 0; i < size; i++)
      f.add(new Unit(f, (byte) kind));
    int[] counts = (int[]) get("BattleScreen", "squadCounts");
    // get returns the live array, so this increment changes BattleScreen's own count.
    unnamed.BattleScreen.squads[side][counts[side]++] = f;
    return f;
  }

  static Unit[] units(Formation f) throws Exception {
    return (Unit[]) field(f, "units");
  }

  /** Presses and releases a key (raw MIDP key code). */
  public static void press(int key) throws Exception {
    canvas.keyPressed(key);
    // Each pause gives the game loop a chance to see the press and the release.
    Thread.sleep(120);
    canvas.keyReleased(key);
    Thread.sleep(120);
  }

  /** Waits for screen state (4 the sound prompt, 6 the main menu, 21 the level). */
  public static void waitForState(int state) throws Exception {
    for (int t = 0; t < 200 && ((Integer) get("BattleScreen", "screenState")).intValue() != state; t++)
      Thread.sleep(50);
    // Fails if the state has not come after 200 * 50 ms = 10 s.
    assertEquals(state, ((Integer) get("BattleScreen", "screenState")).intValue());
  }

  /** Static field name of class unnamed.cls. */
  public static Object get(String cls, String name) throws Exception {
    return declared(Class.forName("unnamed." + cls), name).get(null);
  }

  public static void set(String cls, String name, Object value) throws Exception {
    declared(Class.forName("unnamed." + cls), name).set(null, value);
  }

  public static Object field(Object o, String name) throws Exception {
    return declared(o.getClass(), name).get(o);
  }

  private static Field declared(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
