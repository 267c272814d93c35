package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.Phone;

import org.junit.Test;

/** The first campaign level's script, as a player meets it: its base, its squad and its first lesson. */
public class LevelTest {

  @Test
  public void theFirstCampaignLevelSetsUpItsBaseAndTeaches() throws Exception {
    Phone.toMap();
    // the first message of the lesson over the base board
    assertTrue(Phone.waitFor(3000, () -> BattleScreen.mode == 3));
    // The lesson message opened over the base board, mode 1.
    assertEquals(1, BattleScreen.previousMode);
    assertEquals(200, BattleScreen.boardOriginX);
    assertEquals(0, BattleScreen.tiles[12].type);
    assertEquals(-1, BattleScreen.tiles[13].type); // beside the headquarters: free
    // A campaign level starts with 3000; the tests that change the budget set other values to tell
    // a save apart.
    assertEquals(3000, BattleScreen.budget);
    assertEquals(1, BattleScreen.squadsAlive);
    assertEquals(3, BattleScreen.squads[0][0].count);
    Phone.press(-6);
    Phone.press(-6);
    assertTrue(Phone.waitFor(2000, () -> BattleScreen.mode == 1));
    // no battle before the lessons end
    Phone.press(-6);
    // Leaving the base during the lessons gives another message, not a battle.
    assertTrue(Phone.waitFor(2000, () -> BattleScreen.mode == 3));
    assertEquals(1 << 11, BattleScreen.requiredMask);
  }
}
