package com.ea.sdk;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the strategy game headless, as org.microemu.app.Headless does, and plays it through its keys and fields. */
final class Phone {

  static Class<?> game;

  static Object canvas;

  /** Starts com.ea.sdk.SDKMIDlet with a record store in memory; its classes are the MIDlet's. */
  static void start() throws Exception {
    EmulatorContext context = new EmulatorContext() {
      private final DisplayComponent display = new NoUiDisplayComponent();
      private final InputMethod input = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return display; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    Common common = new Common(context);
    List<String> params = new ArrayList<String>();
    params.add("--usesystemclassloader"); // reflection on the MIDlet's classes past 15 calls fails in its own loader
    params.add("--rms");
    params.add("memory");
    params.add("com.ea.sdk.SDKMIDlet");
    common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    common.initMIDlet(true);
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    game = midlet.getClass().getClassLoader().loadClass("unnamed.BattleScreen");
    waitForState(4); // splash, then the sound prompt (one language: no language list)
    canvas = Display.getDisplay(midlet).getCurrent();
  }

  /** Presses a key once the current menu takes keys (one key a frame). */
  static void press(int key) throws Exception {
    for (int t = 0; t < 40 && get("activeScreen") == null; t++)
      Thread.sleep(50);
    key(key);
  }

  /** Presses and releases a key (raw MIDP key code), then waits two frames. */
  static void key(int key) throws Exception {
    for (String name : new String[] { "keyPressed", "keyReleased" }) {
      Method m = canvas.getClass().getDeclaredMethod(name, int.class);
      m.setAccessible(true);
      m.invoke(canvas, key);
    }
    Thread.sleep(100);
  }

  static void waitForState(int state) throws Exception {
    for (int t = 0; t < 400 && ((Integer) get("screenState")).intValue() != state; t++)
      Thread.sleep(50);
    assertEquals(state, ((Integer) get("screenState")).intValue());
  }

  /** A static field of unnamed.BattleScreen, or of the class named before a dot (e.g. "GameState.vars"). */
  static Object get(String name) throws Exception {
    return staticField(name).get(null);
  }

  static void set(String name, Object value) throws Exception {
    staticField(name).set(null, value);
  }

  private static Field staticField(String name) throws Exception {
    Class<?> c = game;
    if (name.indexOf('.') > 0) {
      c = game.getClassLoader().loadClass("unnamed." + name.substring(0, name.indexOf('.')));
      name = name.substring(name.indexOf('.') + 1);
    }
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** Calls a static method of unnamed.BattleScreen by name. */
  static Object call(String name, Object... args) throws Exception {
    for (Method m : game.getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    throw new NoSuchMethodException(name);
  }

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }
}
