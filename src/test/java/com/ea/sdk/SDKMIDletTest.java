package com.ea.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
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

/** Starts the strategy game headless, as org.microemu.app.Headless does, and goes to its main menu. */
public class SDKMIDletTest {

  private Class<?> game;

  @Test
  public void startsAndReachesTheMainMenu() throws Exception {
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
    params.add("--rms");
    params.add("memory");
    params.add("com.ea.sdk.SDKMIDlet");
    common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    common.initMIDlet(true);

    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    game = midlet.getClass().getClassLoader().loadClass("unnamed.BattleScreen");
    waitForState(4); // splash, then the sound prompt (one language: no language list)
    Object canvas = Display.getDisplay(midlet).getCurrent();
    press(canvas, -5); // yes
    waitForState(6);

    Object menu = get("menuB");
    int[] ids = (int[]) field(menu, "ids");
    byte[] types = (byte[]) field(menu, "types");
    List<Integer> shown = new ArrayList<Integer>();
    for (int i = 0; i < ((Byte) field(menu, "count")).intValue(); i++)
      if ((types[i] & 8) == 0)
        shown.add(ids[i]);
    // Campaign, Skirmish, Help, About, More games, Options, Exit; Continue hidden without a saved campaign
    assertArrayEquals(new Object[] { 18, 159, 21, 38, 41, 40, 50 }, shown.toArray());
    assertEquals(0, ((Byte) field(menu, "cursor")).intValue());
    press(canvas, -2);
    assertEquals(2, waitForCursor(menu, 2));
    press(canvas, -1);
    assertEquals(0, waitForCursor(menu, 0));
  }

  /** Presses a key once the current menu takes keys (one key a frame). */
  private void press(Object canvas, int key) throws Exception {
    for (int t = 0; t < 40 && get("activeScreen") == null; t++)
      Thread.sleep(50);
    for (String name : new String[] { "keyPressed", "keyReleased" }) {
      Method m = canvas.getClass().getDeclaredMethod(name, int.class);
      m.setAccessible(true);
      m.invoke(canvas, key);
    }
  }

  private void waitForState(int state) throws Exception {
    for (int t = 0; t < 200 && ((Integer) get("screenState")).intValue() != state; t++)
      Thread.sleep(50);
    assertEquals(state, ((Integer) get("screenState")).intValue());
  }

  private int waitForCursor(Object menu, int cursor) throws Exception {
    for (int t = 0; t < 40 && ((Byte) field(menu, "cursor")).intValue() != cursor; t++)
      Thread.sleep(50);
    return ((Byte) field(menu, "cursor")).intValue();
  }

  private Object get(String name) throws Exception {
    Field f = game.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }
}
