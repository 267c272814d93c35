package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

/** The strategy game's progress: a won level moves on and is saved, a lost one is not; save and continue; vibration. */
public class ProgressTest {

  @BeforeClass
  public static void toMainMenu() throws Exception {
    Phone.toMenu();
  }

  @Test
  public void vibrationSettingIsReadBack() throws Exception {
    CircularList menu = (CircularList) Phone.get("BattleScreen", "mainMenu");
    // Presses down until the entry with id 40 is under the cursor; without that entry this never
    // ends.
    while (menu.ids[menu.cursor] != 40)
      Phone.press(-2); // down to Options
    Phone.press(-5);
    Phone.waitForState(19);
    Phone.press(-1); // up to Vibration, the last entry
    Phone.press(-5);
    assertEquals(false, BattleScreen.vibrationOn);
    Phone.press(-7); // back: the settings are saved
    Phone.waitForState(6);
    // Record 1 holds the settings; leaving Options wrote byte 4.
    assertEquals(1, settings()[4]);
    Phone.hold(true);
    // Set to true first, so the assertion below shows the value is read back from the record.
    BattleScreen.vibrationOn = true; // as at a restart: read the settings, build the menus
    call("loadProgress");
    call("buildMenus");
    Phone.hold(false);
    assertEquals(false, BattleScreen.vibrationOn);
    CircularList options = (CircularList) Phone.get("BattleScreen", "optionsMenu");
    assertEquals(47, options.ids[2]);
    // The low byte of packed[2] is 1 for "No".
    assertEquals(1, options.packed[2] & 0xff); // "No": the next press turns it on
  }

  @Test
  public void wonLevelMovesOnLostDoesNotAndContinueGivesTheGameBack() throws Exception {
    int[] states = { 7, 27, 25, 21 }; // Campaign, Chapter 1, its intro, its briefing: the first level
    for (int i = 0; i < states.length; i++) {
      Phone.press(-5);
      Phone.waitForState(states[i]);
    }
    assertTrue(Phone.waitFor(5000, () -> BattleScreen.mode == 3)); // its first lesson
    Phone.hold(true);
    // Values a new level never starts with (3000 in LevelTest), so assertSavedGame proves a saved
    // game was loaded.
    BattleScreen.budget = 12345;
    BattleScreen.bonus = 7;
    // a barracks before the power plant that feeds it, in the board's order
    BattleScreen.tiles[11] = new Unit2((byte) 2, 0, (byte) 1, (byte) 2, false);
    BattleScreen.tiles[13] = new Unit2((byte) 1, 0, (byte) 3, (byte) 2, false);
    // Ends the lessons; while they run, the battle is refused (see LevelTest).
    GameState.levelBytes = null; // the lessons end here
    GameState.dismiss();
    BattleScreen.setMode(2);
    Phone.set("BattleScreen", "battleStarted", true); // in battle
    Phone.hold(false);
    for (int key : new int[] { '3', '1', '3', '9' })
      Phone.press(key); // the cheat: the level is won, and saved
    Phone.waitForState(30);
    // Both the current level and byte 1 of the settings record hold the win.
    assertEquals(1, BattleScreen.currentLevel);
    assertEquals(1, settings()[1]);
    Phone.press(-5); // results: the next level's briefing
    Phone.waitForState(25);
    Phone.press(-5);
    toBase(); // it starts from the saved game
    assertSavedGame(12345);

    Phone.hold(true);
    // Differs from 12345, so Continue must load the game saved from the pause menu, not the one
    // saved at the win.
    BattleScreen.budget = 555;
    Phone.hold(false);
    Phone.press(-7); // pause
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
    Phone.press(-5);
    toBase();
    assertSavedGame(555);

    // A loss must leave the current level and the saved one at 1.
    GameState.vars[29] = 1; // the level is lost: try again, or back to the menu
    assertTrue(Phone.waitFor(3000, () -> BattleScreen.mode == 4));
    Phone.press(-7);
    Phone.waitForState(6);
    assertEquals(1, BattleScreen.currentLevel);
    assertEquals(1, settings()[1]);
  }

  @Test
  public void slotsOutsideTheSlotTableAreRefused() throws Exception {
    for (int slot : new int[] { -1, 10 }) {
      BattleScreen.recordStore.write(slot, new byte[] { 1 });
      // Nothing is written for an out-of-range slot, and reading it gives null.
      assertEquals(null, BattleScreen.recordStore.read(slot));
      BattleScreen.recordStore.deleteSlot(slot);
      // Out-of-range slots never report empty.
      assertEquals(false, BattleScreen.recordStore.isSlotEmpty(slot));
    }
  }

  private static void toBase() throws Exception {
    Phone.waitForState(21);
    assertTrue(Phone.waitFor(5000, () -> BattleScreen.mode == 1));
  }

  private static void assertSavedGame(int budget) {
    assertEquals(budget, BattleScreen.budget);
    assertEquals(7, BattleScreen.bonus);
    assertEquals(0, BattleScreen.tiles[12].type);
    assertEquals(2, BattleScreen.tiles[11].type);
    assertEquals(0, GameState.vars[26]); // powered
    assertEquals(1, BattleScreen.squadCounts[0]);
    assertEquals(1, BattleScreen.squadsAlive);
    assertEquals(3, BattleScreen.squads[0][0].count);
    assertEquals(10, BattleScreen.squads[0][0].units[0].kind);
  }

  private static void call(String name) throws Exception {
    // Private static methods with no parameters only.
    java.lang.reflect.Method m = BattleScreen.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(null);
  }

  private static byte[] settings() throws Exception {
    return BattleScreen.recordStore.read(1);
  }
}
