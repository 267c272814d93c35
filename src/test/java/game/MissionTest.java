package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission 1, entered from mission select, loads (phase 1) until play (phase 3) begins. */
public class MissionTest {

    @Test
    public void missionOneLoadsUntilPlay() {
        final GameContext c = Phone.toMenu(Phone.start(null));
        Phone.pick(c, 0);
        Phone.press(c, -5); // mission 1: changeScene(1)
        assertTrue(Phone.waitFor(3000, () -> c.scene instanceof BattleScreen));
        assertEquals(0, c.getLevel());
        // the loader ends on the briefing, whose soft keys are Back and Continue
        assertTrue(Phone.waitFor(15000, () -> c.leftKey == 3 && c.rightKey == 2));
        Phone.press(c, -5);
        // play: soft keys Weapon and Menu
        assertTrue(Phone.waitFor(5000, () -> c.leftKey == 13 && c.rightKey == 1));
    }
}
