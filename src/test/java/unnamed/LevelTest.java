package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.Phone;

import org.junit.Test;

/** The level scripts, as a player meets them: a campaign level's base, a skirmish map, its loss and its win. */
public class LevelTest {

  static void toMainMenu() {
    Phone.start();
    assertTrue(Phone.waitFor(10000, () -> screenState() == 4 && menuShown()));
    Phone.press(-5); // sound on
    assertTrue(Phone.waitFor(5000, () -> screenState() == 6 && menuShown()));
  }

  @Test
  public void theFirstCampaignLevelSetsUpItsBaseAndTeaches() {
    toMainMenu();
    Phone.press(-5); // Campaign
    assertTrue(Phone.waitFor(3000, () -> screenState() == 7 && menuShown()));
    Phone.press(-5); // Chapter 1: its title, then the briefing
    assertTrue(Phone.waitFor(3000, () -> screenState() == 27));
    Phone.press(-5);
    assertTrue(Phone.waitFor(3000, () -> screenState() == 25));
    Phone.press('5');
    // the first message of the lesson over the base board
    assertTrue(Phone.waitFor(15000, () -> screenState() == 21 && BattleScreen.mode == 3));
    assertEquals(1, BattleScreen.phase);
    assertEquals(200, BattleScreen.boardOriginX);
    assertEquals(0, BattleScreen.tiles[12].type);
    assertEquals(-1, BattleScreen.tiles[13].type); // beside the headquarters: free
    assertEquals(3000, BattleScreen.budget);
    assertEquals(1, BattleScreen.lives);
    assertEquals(3, BattleScreen.cellGrid[0][0].count);
    Phone.press(-6);
    Phone.press(-6);
    assertTrue(Phone.waitFor(2000, () -> BattleScreen.mode == 1));
    // the battle needs the barracks, which the lesson has not yet allowed
    Phone.press(-6);
    assertTrue(Phone.waitFor(2000, () -> BattleScreen.mode == 3));
    assertEquals(1 << 11, BattleScreen.requiredMask);
  }

  static int screenState() {
    return ((Integer) get("screenState")).intValue();
  }

  static boolean menuShown() {
    return get("activeScreen") != null;
  }

  private static Object get(String name) {
    try {
      java.lang.reflect.Field f = BattleScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
