package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mission 1 played through its keys: a crate, the soldiers, the two areas' goals; and the combat rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    static GameContext c;
    static BattleScreen b;

    @BeforeClass
    public static void play() {
        // Every test plays on this single mission started once.
        b = Phone.toMission(c = Phone.toMenu(Phone.start(null)));
    }

    /** Stops (or restarts) the game loop, so that the actors hold still while a rule is applied. */
    static void freeze(boolean on) {
        GameContext.setFramePending(c, on);
        Phone.sleep(100);
        GameContext.setFramePending(c, on);
    }

    /** A soldier of the mission's unit with the given hit chance, ranged (damage falls off) or not, hp 20000. */
    static ChaserUnit soldier(int dx, int dy, int hitPercent, int flags) {
        // Positions are 16.16 fixed point, so dx << 16 is dx pixels.
        ChaserUnit u = b.spawnUnit(2, b.getPlayer().getX() + (dx << 16), b.getPlayer().getY() + (dy << 16), -1, -1);
        // Per the comment above: index 1 holds the flags, 2 the hp of 20000, 5 the hit percent.
        u.loadStats(new short[] {1, (short) flags, 20000, 120, 0, (short) hitPercent, 40, 800, 1600, 30, 400, 20, 500,
            1000, 50, 300, 600, 0, 0, 3000, 5000, 4000, 8000, 0, 2, 300, 200, 300, 4, 3, 2, 1, 2});
        return u;
    }

    static Actor2 find(int kind) {
        Actor2[] all = b.getActors();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isActive() && all[i].getKind() == kind) {
                return all[i];
            }
        }
        return null;
    }

    @Test
    public void a_crateOpensToItsDrop() {
        Phone.hold(c, -1, 2300); // up the beach to the first-aid crate
        assertTrue(Phone.waitFor(4000, () -> find(-12) != null));
    }

    @Test
    public void b_soldiersPatrolSpotChaseAndShoot() {
        ChaserUnit patrol = b.getEnemy(b.findUnitById(0));
        int y = patrol.getY();
        assertTrue(Phone.waitFor(3000, () -> patrol.getY() != y));
        Phone.hold(c, -4, 1800);
        assertTrue(Phone.waitFor(8000, () -> patrol.getTarget() == b.getPlayer()));
        assertTrue(Phone.waitFor(8000, () -> patrol.getX() >> 16 != 344)); // leaves its path
        assertTrue(Phone.waitFor(15000, () -> b.getPlayer().getHealth() < 1000));
    }

    @Test
    public void c_hitChanceAndRangeFalloff() {
        Player2 p = b.getPlayer();
        freeze(true);
        // Ranged fire at 60 px lands 20 of the 40 damage a close shot does.
        int[][] cases = {{0, 1, 0}, {100, 0, 40}, {100, 1, 20}}; // hit %, ranged, damage at 60 px
        for (int i = 0; i < cases.length; i++) {
            // The player's state is reset, so every case starts alike.
            p.setState(0);
            ChaserUnit u = soldier(60, 0, cases[i][0], cases[i][1]);
            int hp = p.getHealth();
            u.setState(5); // takes aim at the player
            u.setState(13); // fires
            assertEquals(cases[i][2], hp - p.getHealth());
            u.deactivate();
        }
        freeze(false);
    }

    @Test
    public void d_explosionDamageFallsOffWithinItsRadius() {
        freeze(true);
        ChaserUnit near = soldier(24, -80, 0, 0), far = soldier(-60, -80, 0, 0);
        int playerHp = b.getPlayer().getHealth();
        Actor2 grenade = b.getActor(b.spawnActor(-3, near.getX() - (24 << 16), near.getY()));
        grenade.setState(2); // goes off: 1550 at its centre, less by the square of the distance, 48 px round
        // The grenade is 24 px from near: 1550 * (1 - (24/48)^2) = 1162.5, giving 1163. Far (84
        // px) and the player (80 px) lie outside the 48 px radius.
        assertEquals(1163, 20000 - near.getHealth());
        assertEquals(20000, far.getHealth());
        assertEquals(playerHp, b.getPlayer().getHealth());
        near.deactivate();
        far.deactivate();
        freeze(false);
    }

    @Test
    public void e_takedownDropsByRank() {
        freeze(true);
        ChaserUnit u = soldier(10, 0, 0, 0);
        u.setState(20); // caught by the player's knife
        b.getPlayer().setState(5);
        freeze(false);
        assertTrue(Phone.waitFor(3000, () -> find(-7) != null)); // rank 1 drops a shotgun
        assertTrue(Phone.waitFor(3000, () -> !u.isActive()));
    }

    @Test
    public void f_aGunnerOffHisAimMissesStraightAhead() {
        freeze(true);
        for (Actor2 old = find(-1); old != null; old = find(-1)) {
            old.deactivate();
        }
        ChaserUnit gun = b.spawnUnit(12, b.getPlayer().getX() - (60 << 16), b.getPlayer().getY(), -1, -1);
        gun.setState(5); // the player is east of him, his gun faces south
        gun.setState(13);
        Actor2 hit = find(-1); // his shots land south of him, not at the player
        // In fixed point, 20 << 16 is 20 px.
        assertTrue(Math.abs(hit.getX() - gun.getX()) < 20 << 16 && hit.getY() - gun.getY() > 40 << 16);
        gun.deactivate();
        freeze(false);
    }

    @Test
    public void z_killCountOpensTheNextAreaAndTheExitWins() {
        ChaserUnit[] all = b.getEnemies();
        for (int i = 0; i < all.length; i++) {
            // Only ids 0 and 1 are hit, the area's kill goal of 2.
            if (all[i].isActive() && all[i].getId() < 2) { // the two soldiers of area 0: goal 2, kill 2
                all[i].takeDamage(1000, 0, b.getPlayer());
            }
        }
        assertTrue(Phone.waitFor(3000, () -> b.getAreaIndex() == 1));
        // >> 16 turns the fixed-point y into pixels.
        assertEquals(288, b.getPlayer().getY() >> 16); // area 1's start
        Phone.hold(c, -1, 4000); // up to the exit (goal 0, trigger 0)
        assertTrue(Phone.waitFor(3000, () -> !b.isInMission()));
        Phone.sleep(3000);
        Phone.press(c, -5);
        assertTrue(Phone.waitFor(3000, () -> c.leftKey == 0 && c.rightKey == 4)); // mission complete
        assertFalse(b.isInMission());
    }
}
