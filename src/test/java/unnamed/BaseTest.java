package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.Phone;

import org.junit.Test;

/** Base building on a skirmish board, through the keys: build, the refusals, low power, sell, train, dismiss. */
public class BaseTest {

  @Test
  public void buildSellTrainAndDismiss() throws Exception {
    Phone.toSkirmish(0);
    assertEquals(1, BattleScreen.mode);

    Phone.press(-1);
    Phone.press(-5);
    Phone.press(-2);
    // Refused because cell 7 has no building yet; it stays empty (-1).
    Phone.press(-5); // a barracks needs a power plant
    assertEquals(-1, BattleScreen.tiles[7].type);
    Phone.press(-1);
    Phone.press(-5); // a power plant
    assertEquals(1, BattleScreen.tiles[7].type);
    assertEquals(4700, BattleScreen.budget);
    // Waits for the cell to leave state 3 before the next keys.
    built(7);

    Phone.press(-3);
    Phone.press(-5);
    Phone.press(-2);
    // 300 is less than a barracks costs; the refusal shows a message (mode 3) that -6 closes.
    BattleScreen.budget = 300;
    Phone.press(-5); // too little money for a barracks
    assertEquals(3, BattleScreen.mode);
    assertEquals(-1, BattleScreen.tiles[6].type);
    Phone.press(-6);
    BattleScreen.budget = 4700;
    Phone.press(-5);
    assertEquals(2, BattleScreen.tiles[6].type);
    // A barracks costs 400: 4700 - 4300.
    assertEquals(4300, BattleScreen.budget);
    built(6);

    Phone.press(-2);
    Phone.press(-5);
    Phone.press(-2);
    Phone.press(-2);
    Phone.press(-5); // a refinery (the list stays on the barracks): more than the power plant makes
    built(11);
    // A refinery costs 500: 4300 - 3800.
    assertEquals(3800, BattleScreen.budget);
    // The demand of 16 is more than the power plant gives, so the barracks goes to state 2 and
    // vars[26] to 1.
    assertEquals(16, Unit2.powerDemand);
    assertEquals(2, BattleScreen.tiles[6].state);
    assertEquals(1, GameState.vars[26]);
    Phone.press(-1);
    Phone.press(-5);
    Phone.press(-5); // no soldier while power is low
    assertEquals(3, BattleScreen.mode);
    Phone.press(-6);
    Phone.press(-7);

    Phone.press(-2);
    Phone.press(-5);
    Phone.press(-5); // sell the refinery
    assertEquals(4, BattleScreen.mode);
    Phone.press(-6);
    assertEquals(-1, BattleScreen.tiles[11].type);
    // Selling gives back the full 500, and power is enough again.
    assertEquals(4300, BattleScreen.budget);
    assertEquals(1, BattleScreen.tiles[6].state);
    assertEquals(0, GameState.vars[26]);

    Phone.press(-1);
    Phone.press(-5);
    Phone.press(-5); // a rifleman into the second squad, on its first empty row
    Phone.press(-4);
    assertEquals(1, BattleScreen.selectedSquad);
    Phone.press(-5);
    Phone.press(-5);
    Formation squad = BattleScreen.squads[0][1];
    assertEquals(4, squad.count);
    assertEquals(10, squad.units[3].kind);
    // A rifleman (kind 10) costs 100: 4300 - 4200.
    assertEquals(4200, BattleScreen.budget);

    Phone.press(-5);
    Phone.press(-5);
    Phone.press(-5);
    Phone.press(-2); // row 1: the rifleman
    Phone.press(-3);
    assertEquals(4, BattleScreen.mode);
    Phone.press(-6);
    // One unit fewer; the kinds left are checked by index.
    assertEquals(3, squad.count);
    assertEquals(12, squad.units[2].kind);
    assertEquals(11, squad.units[1].kind);
  }

  private static void built(int cell) throws Exception {
    assertTrue(Phone.waitFor(4000, () -> BattleScreen.tiles[cell].state != 3));
  }
}
