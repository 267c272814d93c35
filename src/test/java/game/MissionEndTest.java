/*
 * Drives a mission's end through the keys and checks GameContext's progress bookkeeping directly;
 * both tests share one context that the class setup leaves on the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a mission: game over and retry; the progress rules (unlock, best stats, the ending). */
public class MissionEndTest {

    static GameContext c;

    @BeforeClass
    public static void start() {
        c = Phone.toMenu(Phone.start(null));
    }

    @Test
    public void deathGivesGameOverAndRetryPlaysAgain() {
        final BattleScreen b = Phone.toMission(c);
        // Damage far above full health kills the player at once; phase 7 then waits for a key
        // before game over.
        b.getPlayer().takeDamage(10000, 0, null);
        assertTrue("the end of play", Phone.waitFor(5000, () -> Phone.phase(b) == 7));
        Phone.press(c, -5);
        assertEquals("game over", 8, Phone.phase(b));
        Phone.press(c, -7); // Yes: try again
        assertTrue(Phone.waitFor(5000, () -> Phone.phase(b) == 3 && !b.getPlayer().isDyingOrDead()));
    }

    @Test
    public void progressRules() {
        // Finishing the highest opened mission opens the next one and makes it current.
        int max = c.getMaxLevel();
        c.setLevel(max);
        c.recordStats(500, 0, 0, 0);
        c.layoutText(80, 3, 4);
        assertEquals("the next mission opens and is the one to play", max + 1, c.getMaxLevel());
        assertEquals(max + 1, c.getLevel());
        assertEquals(500, c.highScore());
        // A weaker replay of the same mission keeps the stored 80 with count 3 and the best score
        // 500.
        c.setLevel(max);
        c.recordStats(200, 0, 0, 0);
        c.layoutText(60, 1, 4);
        assertEquals("a replay opens nothing more", max + 1, c.getMaxLevel());
        assertEquals("and keeps the best score", 500, c.highScore());
        assertEquals("and the best value with its count", 80, c.getLevelValues()[max]);
        assertEquals(3, c.getLevelCounts()[max]);
        // Recording at level 7 sets the level to 0 and marks a save as present.
        c.setLevel(7);
        c.recordStats(1, 0, 0, 0);
        assertEquals("after the last mission: the ending (level 0)", 0, c.getLevel());
        assertFalse(c.isFirstRun());
        assertTrue(c.hasSave());
    }
}
