/*
 * Starts the game headless through Phone.toMenu, reads the main menu's entries by reflection to
 * check which ids it shows, then moves its cursor with raw key presses and checks where it lands.
 */
package com.ea.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Starts the strategy game headless and goes to its main menu. */
public class SDKMIDletTest {

  @Test
  public void startsAndReachesTheMainMenu() throws Exception {
    Phone.toMenu();

    Object menu = Phone.get("BattleScreen", "mainMenu");
    int[] ids = (int[]) Phone.field(menu, "ids");
    byte[] types = (byte[]) Phone.field(menu, "types");
    List<Integer> shown = new ArrayList<Integer>();
    // An entry counts as shown only when bit 8 of its type is clear; count, not the array length,
    // bounds the loop.
    for (int i = 0; i < ((Byte) Phone.field(menu, "count")).intValue(); i++)
      if ((types[i] & 8) == 0)
        shown.add(ids[i]);
    // Campaign, Skirmish, Help, About, More games, Options, Exit; Continue hidden without a saved campaign
    assertArrayEquals(new Object[] { 18, 159, 21, 38, 41, 40, 50 }, shown.toArray());
    assertEquals(0, ((Byte) Phone.field(menu, "cursor")).intValue());
    Phone.press(-2);
    assertEquals(2, waitForCursor(menu, 2));
    Phone.press(-1);
    assertEquals(0, waitForCursor(menu, 0));
  }

  private int waitForCursor(Object menu, int cursor) throws Exception {
    // Polls up to 40 times at 50 ms, about two seconds, then returns the cursor as it stands, so a
    // timeout shows the actual value in the assertion.
    for (int t = 0; t < 40 && ((Byte) Phone.field(menu, "cursor")).intValue() != cursor; t++)
      Thread.sleep(50);
    return ((Byte) Phone.field(menu, "cursor")).intValue();
  }
}
