package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission select: back returns to the menu; select enters mission 1, which loads (phase 1) until play (phase 3). */
public class MissionTest {

    @Test
    public void backReturnsSelectLoadsMissionOneUntilPlay() {
        final GameContext c = Phone.toMenu(Phone.start(null));
        Phone.pick(c, 0);
        // leftKey 3 and rightKey 6 are the soft keys of mission select.
        assertTrue(Phone.waitFor(2000, () -> c.leftKey == 3 && c.rightKey == 6));
        Phone.press(c, -6); // Back: to the menu, no mission
        assertTrue(Phone.waitFor(1000, () -> c.leftKey == 7));
        // A short pause, so a scene change wrongly started by Back would show before the check.
        Phone.sleep(300);
        assertTrue(c.scene instanceof MenuScreen);
        Phone.pick(c, 0);
        Phone.press(c, -5); // mission 1: changeScene(1)
        assertTrue(Phone.waitFor(3000, () -> c.scene instanceof BattleScreen));
        // Level 0 is mission 1.
        assertEquals(0, c.getLevel());
        // the loader ends on the briefing, whose soft keys are Back and Continue
        assertTrue(Phone.waitFor(15000, () -> c.leftKey == 3 && c.rightKey == 2));
        Phone.press(c, -5);
        // play: soft keys Weapon and Menu
        assertTrue(Phone.waitFor(5000, () -> c.leftKey == 13 && c.rightKey == 1));
    }
}
