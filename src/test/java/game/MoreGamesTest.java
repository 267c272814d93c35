package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** "More games" with the descriptor's MG_* properties (wap mode): the product screen, back, a buy link. */
public class MoreGamesTest {

    /** A key on the More games canvas (unnamed.MenuScreen, not public). */
    static void press(Displayable screen, int keyCode) throws Exception {
        // Reflection is needed because the canvas class is not public. setAccessible lets the call
        // go through that class.
        Method m = screen.getClass().getMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(screen, keyCode);
    }

    @Test
    public void opensTheProductsReturnsAndFollowsABuyLink() throws Exception {
        // moh.jad supplies the MG_* properties, so More games appears and takes item 4.
        final GameContext c = Phone.toMenu(Phone.start("moh.jad"));
        // Sound is on first, so its switch off in the product screen and back on afterwards can be
        // seen.
        c.getSound().setEnabled(true);
        Phone.pick(c, 4);
        assertTrue(Phone.waitFor(1000, () -> c.app.getDisplay().getCurrent() != c));
        Displayable products = c.app.getDisplay().getCurrent();
        assertFalse("sound is off in the product screen", c.getSound().isEnabled());
        press(products, -7); // back
        assertTrue(Phone.waitFor(1000, () -> c.app.getDisplay().getCurrent() == c));
        assertTrue("sound as it was", c.getSound().isEnabled());

        // Only Select is pressed, on the item still highlighted.
        Phone.pick(c, 0); // More games is still selected
        press(products, -5); // Buy now
        // The result is not asserted; the wait only gives the confirm prompt time to appear.
        Phone.waitFor(1000, () -> c.app.getDisplay().getCurrent() == products);
        press(products, -5); // Yes: the link, then the MIDlet ends
        assertFalse(GameContext.isRunning(c));
    }
}
