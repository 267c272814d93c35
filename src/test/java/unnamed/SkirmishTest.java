package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.Phone;

import org.junit.Test;

/** A skirmish map from its setup screen: loaded, lost, tried again and won. */
public class SkirmishTest {

  @Test
  public void aSkirmishMapLoadsIsLostAndWon() throws Exception {
    // Skirmish map 2 starts with 5000 and two squads of the player.
    Phone.toSkirmish(2);
    assertEquals(1, BattleScreen.mode);
    assertEquals(2, MapCamera.levelIndex);
    assertEquals(0, BattleScreen.tiles[12].type);
    assertEquals(5000, BattleScreen.budget);
    assertEquals(2, BattleScreen.squadCounts[0]);

    toBattle();
    Phone.hold(true);
    // Sets the loss flag.
    GameState.vars[29] = 1;
    Phone.hold(false);
    // lost: a dialog offers the level again
    assertTrue(Phone.waitFor(3000, () -> BattleScreen.mode == 4));
    Phone.press(-6);
    // Up to 15 s while the map loads again.
    assertTrue(Phone.waitFor(15000, () -> MapCamera.isActive && BattleScreen.mode == 1));
    // Trying again clears the loss flag.
    assertEquals(0, GameState.vars[29]);

    toBattle();
    Phone.hold(true);
    // Hits the first unit of the first enemy squad until no enemy squad is left; if no squad is
    // ever removed, this never ends.
    while (BattleScreen.squadCounts[1] > 0)
      BattleScreen.squads[1][0].units[0].takeDamage(10000);
    Phone.hold(false);
    // won: the results
    Phone.waitForState(30);
  }

  /** Starts the battle from the base: its wave comes, and the message that the battle begins is read. */
  private static void toBattle() throws Exception {
    Phone.press(-6);
    assertTrue(Phone.waitFor(2000, () -> BattleScreen.mode == 4));
    Phone.press(-6);
    // The wave is one enemy squad, and vars[36] is then 2.
    assertTrue(Phone.waitFor(3000, () -> BattleScreen.squadCounts[1] == 1));
    assertEquals(2, GameState.vars[36]);
    assertTrue(Phone.waitFor(2000, () -> BattleScreen.mode == 3));
    Phone.press(-6);
    assertTrue(Phone.waitFor(2000, () -> BattleScreen.mode == 2));
  }
}
