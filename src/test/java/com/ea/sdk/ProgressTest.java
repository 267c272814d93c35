package com.ea.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The strategy game's progress: a won level moves on and is saved, a lost one is not; save and continue; vibration. */
public class ProgressTest {

  @BeforeClass
  public static void toMainMenu() throws Exception {
    Phone.start();
    Phone.press(-5); // sound: yes
    Phone.waitForState(6);
  }

  @Test
  public void vibrationSettingIsReadBack() throws Exception {
    Object menu = Phone.get("menuB");
    while (((int[]) Phone.field(menu, "ids"))[(Byte) Phone.field(menu, "cursor")] != 40)
      Phone.press(-2); // down to Options
    Phone.press(-5);
    Phone.waitForState(19);
    Phone.press(-1); // up to Vibration, the last entry
    Phone.press(-5);
    assertEquals(false, Phone.get("musicOn"));
    Phone.press(-7); // back: the settings are saved
    Phone.waitForState(6);
    assertEquals(1, settings()[4]);
    Phone.set("musicOn", true); // as at a restart: read the settings, build the menus
    Phone.call("loadProgress");
    Phone.call("buildScripts");
    assertEquals(false, Phone.get("musicOn"));
    Object options = Phone.get("menuD");
    assertEquals(47, ((int[]) Phone.field(options, "ids"))[2]);
    assertEquals(1, ((int[]) Phone.field(options, "packed"))[2] & 0xff); // "No": the next press turns it on
  }

  @Test
  public void wonLevelMovesOnLostDoesNotAndContinueGivesTheGameBack() throws Exception {
    Phone.press(-5); // Campaign
    Phone.waitForState(7);
    Phone.press(-5); // Chapter 1
    Phone.waitForState(27);
    Phone.key(-5);
    Phone.waitForState(25);
    Phone.key(-5);
    toBattle();
    // a board, money, a squad and a bonus, as the level script would have made them
    Phone.set("budget", 12345);
    Phone.set("bonus", 7);
    Class<?> unit2 = Phone.game.getClassLoader().loadClass("unnamed.Unit2");
    Object tile = unit2.getConstructor(byte.class, int.class, byte.class, byte.class, boolean.class)
        .newInstance((byte) 1, 0, (byte) 2, (byte) 2, false);
    Array.set(Phone.get("tiles"), 12, tile);
    Class<?> formation = Phone.game.getClassLoader().loadClass("unnamed.Formation");
    Constructor<?> c = formation.getDeclaredConstructor(short.class, short.class, short.class, short.class);
    c.setAccessible(true);
    Object squad = c.newInstance((short) 0, (short) 1, (short) 40, (short) 0);
    Object unit = Phone.game.getClassLoader().loadClass("unnamed.Unit").getConstructor(formation, byte.class).newInstance(squad, (byte) 10);
    formation.getMethod("add", unit.getClass()).invoke(squad, unit);
    Array.set(Array.get(Phone.get("cellGrid"), 0), 0, squad);
    ((int[]) Phone.get("cellCounts"))[0] = 1;

    for (int key : new int[] { '3', '1', '3', '9' })
      Phone.key(key); // the cheat: the level is won
    Phone.waitForState(30);
    assertEquals(1, Phone.get("currentLevel"));
    assertEquals(1, Phone.get("maxUnlockedLevel"));
    assertEquals(1, settings()[1]);
    Phone.key(-5); // results: on to the next level's briefing, which starts from the saved game
    Phone.waitForState(25);
    assertEquals(1, Phone.get("currentLevel"));
    Phone.key(-5);
    toBattle();
    assertSavedGame();

    Phone.set("budget", 555);
    Phone.key(-7); // pause
    Phone.waitForState(22);
    Phone.press(-1); // up to Save and quit
    Phone.press(-5);
    Phone.waitForState(24);
    Phone.press(-2);
    Phone.press(-5); // yes
    Phone.waitForState(6);
    Phone.press(-2); // Continue
    Phone.press(-5);
    Phone.waitForState(25);
    Phone.key(-5);
    toBattle();
    assertEquals(555, Phone.get("budget"));
    assertSavedGame();

    ((byte[]) Phone.get("GameState.vars"))[29] = 1; // the level is lost
    Phone.call("clearLevelGroup");
    Phone.waitForState(30);
    assertEquals(1, Phone.get("currentLevel"));
    assertEquals(1, settings()[1]);
    Phone.key(-7); // back to the main menu
    Phone.waitForState(6);
  }

  private static void toBattle() throws Exception {
    Phone.waitForState(21);
    for (int t = 0; t < 100 && !(Boolean) Phone.get("MapCamera.isActive"); t++)
      Thread.sleep(50);
    assertTrue((Boolean) Phone.get("MapCamera.isActive"));
  }

  private static void assertSavedGame() throws Exception {
    assertEquals(7, Phone.get("bonus"));
    assertEquals((byte) 1, Phone.field(Array.get(Phone.get("tiles"), 12), "type"));
    assertEquals(1, ((int[]) Phone.get("cellCounts"))[0]);
    Object squad = Array.get(Array.get(Phone.get("cellGrid"), 0), 0);
    assertEquals((byte) 1, Phone.field(squad, "count"));
    assertEquals((byte) 10, Phone.field(Array.get(Phone.field(squad, "units"), 0), "kind"));
  }

  private static byte[] settings() throws Exception {
    Object store = Phone.get("recordStore");
    return (byte[]) store.getClass().getMethod("read", int.class).invoke(store, 1);
  }
}
