package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shooter's start: sound prompt, splash and title, intro, loading, then the menu (scene 0). */
public class StartTest {

    @Test
    public void startsFromTheSoundPromptThroughLoadingToTheMenu() {
        final GameContext c = Phone.start(null);
        assertTrue("sound prompt", Phone.waitFor(3000, () -> c.leftKey == 10 && c.rightKey == 9));
        Phone.press(c, -7); // Yes
        assertTrue(c.getSound().isEnabled());
        // Up to 12 s, since the splash and the title come before the intro.
        assertTrue("intro (skip key)", Phone.waitFor(12000, () -> c.leftKey == 11));
        Phone.press(c, -5); // fire skips it
        assertTrue("menu after loading", Phone.waitFor(5000, () -> c.scene instanceof MenuScreen));

        // needsResume is true only between pauseApp and the next startApp.
        c.app.pauseApp();
        assertTrue(c.needsResume());
        c.app.startApp();
        assertFalse(c.needsResume());
    }
}
