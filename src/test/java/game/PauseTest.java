/*
 * Plays the pause and cheat menus of mission 1 through raw key codes on one shared context and
 * battle screen. Name order runs the pause test first; it ends by quitting to the menu and
 * entering the mission again, so the cheat test starts in play.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu (from the Menu key and from pauseApp), then the cheat menu (it ends the mission). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    static GameContext c;
    static BattleScreen b;

    @BeforeClass
    public static void start() {
        c = Phone.toMenu(Phone.start(null));
        b = Phone.toMission(c);
    }

    /**
     * Play shows the Weapon (13) and Menu (1) soft keys.
     */
    static boolean playing() {
        return Phone.waitFor(5000, () -> c.leftKey == 13 && c.rightKey == 1);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() {
        // Pausing and restarting the MIDlet leaves the pause menu open, shown by soft keys 3 and
        // 6.
        c.app.pauseApp(); // the phone pauses the MIDlet: the pause menu opens
        c.app.startApp();
        assertTrue(Phone.waitFor(1000, () -> c.leftKey == 3 && c.rightKey == 6));
        Phone.press(c, -5); // Resume
        assertTrue(playing());

        Phone.press(c, -7); // the Menu soft key
        // Down once from Resume selects Restart; its prompt shows soft keys 10 and 9, and -7
        // answers yes.
        Phone.press(c, -2);
        Phone.press(c, -5); // Restart: asks first
        assertTrue(Phone.waitFor(1000, () -> c.leftKey == 10 && c.rightKey == 9));
        Phone.press(c, -7);
        assertTrue(playing());

        Phone.press(c, -7);
        Phone.press(c, -1); // up wraps to Quit
        Phone.press(c, -5);
        Phone.press(c, -7); // yes
        assertTrue(Phone.waitFor(3000, () -> c.scene instanceof MenuScreen && c.leftKey == 7));
        b = Phone.toMission(c);
    }

    @Test
    public void thenCheatMenuEntriesDoWhatTheySay() {
        // Typed as key codes, this sequence opens the cheat menu (phase 15); an entry closes it
        // again, so it is typed twice.
        int[] code = {'*', '*', '2', '4', '7', '2', '6', '7', '6', '3', '#', '#'};
        for (int i = 0; i < code.length; i++) {
            Phone.press(c, code[i]);
        }
        assertEquals(15, Phone.phase(b));
        boolean invincible = c.invincible;
        Phone.press(c, '3');
        assertTrue(c.invincible != invincible);
        Phone.press(c, '9');
        assertTrue("slow motion", c.showInfo);
        int grenades = c.getWeapon(4).getTotalAmmo();
        Phone.press(c, '4');
        assertEquals(grenades + 4, c.getWeapon(4).getTotalAmmo());
        assertEquals(3, Phone.phase(b));
        for (int i = 0; i < code.length; i++) {
            Phone.press(c, code[i]);
        }
        Phone.press(c, '1'); // end level
        assertEquals(6, Phone.phase(b));
    }
}
