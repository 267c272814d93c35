package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.TileMap;

/** The mission maps and the area goals: mission 8 has one area for each kind that ends on a kill. */
public class GoalTest {

    /**
     * Hits every active enemy with this id for 1000, so one call can remove several units that
     * share an id.
     */
    static void kill(BattleScreen b, int id) {
        ChaserUnit[] all = b.getEnemies();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isActive() && all[i].getId() == id) {
                all[i].takeDamage(1000, 0, b.getPlayer());
            }
        }
    }

    @Test
    public void goalsOpenTheNextAreaAndTheLastWins() {
        final GameContext c = Phone.toMenu(Phone.start(null));
        for (int l = 0; l < 7; l++) { // missions 1-7 won: mission select starts on mission 8
            c.recordStats(0, 0, 0, 0);
        }
        // every mission map holds enemies, world objects and a goal in each of its areas
        for (int l = 0; l < BattleScreen.levelTable.length; l++) {
            TileMap m = new TileMap(BattleScreen.levelTable[l][2], null);
            int enemies = 0, things = 0;
            for (int i = 0; i < m.getObjectCount(); i++) {
                // Each map object takes 6 ints, and the first of them is its type.
                int type = m.getObjects()[i * 6];
                if (Actor.isEnemyKind(type)) {
                    enemies++;
                } else if (!Actor.isAllyKind(type) && !Actor.isSummonerKind(type)) {
                    things++;
                }
            }
            assertTrue(enemies > 0 && things > 0 && m.getStageCount() > 1);
            for (int a = 0; a < m.getStageCount(); a++) {
                // Each area takes 11 ints: slot 6 is the goal kind and slot 7 its argument. Kind 0
                // points at a trigger; kinds 1 to 3 point at an object.
                int kind = m.getStages()[a * 11 + 6], arg = m.getStages()[a * 11 + 7];
                assertTrue(kind == 0 ? arg < m.getTriggerCount() : kind <= 3 && arg < m.getObjectCount());
            }
        }
        final BattleScreen b = Phone.toMission(c);
        assertEquals(7, c.getLevel());
        kill(b, 1); // area 0: kill two soldiers
        // After one of the two kills the area must still be 0, so a single kill does not open the
        // next one.
        Phone.sleep(1000);
        assertEquals(0, b.getAreaIndex());
        kill(b, 2);
        assertTrue(Phone.waitFor(3000, () -> b.getAreaIndex() == 1));
        // The last enemy is kept alive so the area can be shown still open while one enemy
        // remains.
        ChaserUnit last = null; // area 1: clear it (the gun's and the mortar's crews, a soldier)
        ChaserUnit[] all = b.getEnemies();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isActive() && all[i].isEnemy()) {
                if (last != null) {
                    last.takeDamage(1000, 0, b.getPlayer());
                }
                last = all[i];
            }
        }
        Phone.sleep(1000);
        assertEquals(1, b.getAreaIndex());
        last.takeDamage(1000, 0, b.getPlayer());
        assertTrue(Phone.waitFor(3000, () -> b.getAreaIndex() == 2));
        // Killing a unit other than the goal must leave the mission running.
        kill(b, 9); // area 2: kill the officer (object 7)
        Phone.sleep(1000);
        assertTrue(b.isInMission());
        kill(b, 7);
        assertTrue(Phone.waitFor(3000, () -> !b.isInMission()));
        // After the win the index stays on the last area rather than moving past it.
        assertEquals(2, b.getAreaIndex());
        assertFalse(b.isInMission());
    }
}
