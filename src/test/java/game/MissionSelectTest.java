package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission select: back returns to the menu, select starts the mission (scene 1). */
public class MissionSelectTest {

    @Test
    public void backReturnsSelectStartsTheMission() {
        final GameContext c = Phone.toMenu(Phone.start(null));
        Phone.pick(c, 0);
        assertTrue(Phone.waitFor(2000, () -> c.leftKey == 3 && c.rightKey == 6));
        Phone.press(c, -6); // Back: to the menu, no mission
        assertTrue(Phone.waitFor(1000, () -> c.leftKey == 7));
        Phone.sleep(300);
        assertTrue(c.scene instanceof MenuScreen);
        Phone.pick(c, 0);
        Phone.press(c, -5);
        assertTrue(Phone.waitFor(3000, () -> c.scene instanceof BattleScreen));
        assertEquals(0, c.getLevel());
    }
}
