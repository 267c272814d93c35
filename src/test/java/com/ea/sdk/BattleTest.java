package com.ea.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BattleScreen;
import unnamed.Dialog;
import unnamed.Formation;
import unnamed.MapCamera;
import unnamed.PathFinder;
import unnamed.Unit;
import unnamed.Unit2;

/** The map battle of the first level, with the base and the squads set up by hand. */
public class BattleTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.toMap();
    Phone.hold(true);
    Phone.set("GameState", "levelBytes", null); // the level's script stops, its messages too: the battle is set up by hand
    Phone.set("GameState", "queued", 0);
    BattleScreen.setMode(2);
    Phone.set("BattleScreen", "battleStarted", true); // the battle has started
  }

  /** An empty map, and a base whose top corner cell (0, 0) stands at (216, 76): buildings of types at cells 0, 1, .. */
  private void base(int... types) throws Exception {
    Phone.hold(true);
    BattleScreen.resetAll();
    // With this origin, cell 0 stands at (216, 76), as the comment above counts it.
    BattleScreen.boardOriginX = 200;
    BattleScreen.boardOriginY = 60;
    for (int i = 0; i < types.length; i++)
      BattleScreen.tiles[i] = new Unit2((byte) types[i], 0, (byte) i, (byte) 0, false);
    // Recomputed once all tiles are placed, since they are read from BattleScreen.tiles.
    Unit2.recalcTotals();
    Unit2.refreshStates();
  }

  @Before
  public void clear() throws Exception {
    base();
  }

  @Test
  public void aSquadSentAcrossTheMapGoesRoundAWall() throws Exception {
    // a wall across the squad's way, from row 12 down to the bottom
    for (int row = 12; row < 32; row++)
      PathFinder.terrainCost[row][10] = 100;
    Unit[] units = Phone.units(Phone.squad(0, 1, 10, 3)); // at (80, 300)
    MapCamera.targetX = 280;
    MapCamera.targetY = 300;
    Phone.hold(false);
    Phone.press(-5);
    boolean there = false;
    // Allows up to 200 * 50 ms = 10 s. The 20 px margin leaves room for each unit's slot offset.
    for (int t = 0; t < 200 && !there; t++) {
      Thread.sleep(50);
      there = true;
      for (int i = 0; i < 3; i++)
        there &= Math.abs(units[i].posX - 280) < 20 && Math.abs(units[i].posY - 300) < 20;
    }
    assertTrue(there);
  }

  @Test
  public void enemiesAttackABuildingAndTheTurretFires() throws Exception {
    base(3, 1); // a turret at (216, 76), a power plant at (248, 66)
    Unit[] enemies = Phone.units(Phone.squad(1, 4, 20, 3)); // at (360, 120): out of each other's range
    Phone.hold(false);
    boolean hit = false;
    boolean shot = false;
    // Allows up to 300 * 50 ms = 15 s.
    for (int t = 0; t < 300 && !(hit && shot); t++) {
      Thread.sleep(50);
      hit |= BattleScreen.tiles[1].health < BattleScreen.tiles[1].maxHealth;
      for (int i = 0; i < 3; i++)
        shot |= enemies[i] == null || ((Integer) Phone.field(enemies[i], "health")).intValue() < 100;
    }
    assertTrue("a building hit", hit);
    assertTrue("an enemy hit by the turret", shot);
  }

  @Test
  public void theIonStrikeNeedsACharge() throws Exception {
    base(7, 1); // the ion strike's building, a power plant
    Formation enemy = Phone.squad(1, 4, 20, 3);
    // they hold still and hold fire: the base keeps its power while the test picks the weapon
    for (Unit u : Phone.units(enemy))
      if (u != null)
        for (String stat : new String[] { "moveSpeed", "range" }) {
          java.lang.reflect.Field f = Unit.class.getDeclaredField(stat);
          f.setAccessible(true);
          // Range 0 means update never finds a target. MoveSpeed 0 still leaves a 1 px step once
          // the unit is sent somewhere.
          f.setInt(u, 0);
        }
    Phone.hold(false);
    Phone.press('0'); // the weapon bar: 18, 17, 27, 26
    Phone.press(-4);
    Phone.press(-5); // 17 without a charge: refused
    Thread.sleep(200);
    assertEquals(false, Phone.get("BattleScreen", "targeting"));
    Phone.set("Unit2", "ionStrikeCharges", 1); // a charge bought at the base
    Phone.press(-5); // the reticle
    assertEquals(true, Phone.get("BattleScreen", "targeting"));
    MapCamera.targetX = (Integer) Phone.field(enemy, "centerX");
    MapCamera.targetY = (Integer) Phone.field(enemy, "centerY");
    Phone.press(-5); // fire
    assertEquals(0, Phone.get("Unit2", "ionStrikeCharges"));
    // the strike beats the squad, the last on the map, and flies home: the battle goes on
    assertTrue(Phone.waitFor(10000, () -> ((int[]) Phone.get("BattleScreen", "squadCounts"))[1] == 0));
    assertTrue(Phone.waitFor(10000, () -> !((Boolean) Phone.get("BattleScreen", "busy")).booleanValue()));
  }

  @Test
  public void aShotThatLandsOnASoldierGoneFromAFullSquadLeavesTheSquad() throws Exception {
    Formation squad = Phone.squad(1, 4, 20, 5);
    Unit dead = Phone.units(squad)[0];
    // 1000 is far beyond the unit's health, so this single hit removes it.
    dead.takeDamage(1000);
    squad.add(new Unit(squad, (byte) 20)); // full again
    dead.takeDamage(10); // a second shot that was on its way
    // The stray second hit must not take out the soldier who refilled the squad.
    assertEquals((byte) 5, Phone.field(squad, "count"));
  }

  @Test
  public void anEnemyTankIsDrawnWithItsRecolouredSheet() throws Exception {
    Unit tank = Phone.units(Phone.squad(1, 4, 23, 1))[0]; // the waves' tank: sheets 79 and 81, recoloured by 80 and 82
    int x = tank.posX - MapCamera.scrollX + MapCamera.viewX;
    int y = tank.posY - MapCamera.scrollY + MapCamera.viewY;
    // The image is just large enough to hold the pixel at (x, y).
    Image screen = Image.createImage(x + 8, y + 8);
    java.lang.reflect.Method draw = Unit.class.getDeclaredMethod("draw", Graphics.class);
    draw.setAccessible(true);
    Graphics g = screen.getGraphics();
    a.a(g); // the Graphics the SDK draws on, as the canvas's paint sets it
    draw.invoke(tank, g);
    // the turret (81) drawn over the body, centred: the screen at the tank's position holds its frame's pixel
    Dialog turret = (Dialog) Phone.field(tank, "secondarySprite");
    assertEquals(64, turret.images[1].getWidth());
    // A 64 px sheet of 8 px frames holds 8 frames. Pixel (frame * 8 + 4, 4) sits inside the
    // current one.
    int frame = ((Integer) Phone.field(tank, "frame")).intValue() % 8;
    int[] drawn = new int[1];
    int[] sheet = new int[1];
    screen.getRGB(drawn, 0, 1, x, y, 1, 1);
    turret.images[1].getRGB(sheet, 0, 1, frame * 8 + 4, 4, 1, 1);
    // Alpha is masked off, so only the colour is compared.
    assertEquals(sheet[0] & 0xffffff, drawn[0] & 0xffffff);
  }
}
