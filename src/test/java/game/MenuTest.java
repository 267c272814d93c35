package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu (game.MenuScreen): its items, the text and info pages, and the exit prompt (last: it quits). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Shared by the tests, which run in name order. Each test ends with Play selected, so the next
     * one's pick counts start from item 0.
     */
    static GameContext c;

    @BeforeClass
    public static void toTheMenu() {
        c = Phone.toMenu(Phone.start(null));
        assertTrue(c.scene instanceof MenuScreen);
    }

    static void pick(int index) {
        Phone.pick(c, index);
    }

    /**
     * Paints one frame into an off-screen image and returns its pixels, so two states can be
     * compared.
     */
    static int[] screen() {
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(img.getGraphics());
        int[] rgb = new int[c.getWidth() * c.getHeight()];
        img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return rgb;
    }

    @Test
    public void menuWrapsAndTextPagesGoBack() {
        pick(1);
        assertEquals(0, c.selectedItem());
        // leftKey 3 means a text page is open; leftKey 7 means the main menu is back.
        assertEquals(3, c.leftKey);
        Phone.press(c, -8); // clear: back
        assertTrue(Phone.waitFor(1000, () -> c.leftKey == 7));
        pick(6); // down six times from How to play wraps past Exit to Controls
        assertEquals(0, c.selectedItem());
        Phone.press(c, -6); // the Back soft key
        assertTrue(Phone.waitFor(1000, () -> c.selectedItem() == -1 && c.leftKey == 7));
        Phone.press(c, -1);
        Phone.press(c, -1); // up, back to Play
    }

    @Test
    public void menuInfoPagesTurnWithLeftAndRight() {
        pick(3);
        int[] first = screen();
        // -4 is right and -3 is left. The same page must repaint identically, or the comparison
        // below fails.
        Phone.press(c, -4);
        int[] second = screen();
        assertFalse("right turns the page", Arrays.equals(first, second));
        Phone.press(c, -3);
        assertTrue("left turns it back", Arrays.equals(first, screen()));
        Phone.press(c, -8);
        assertTrue(Phone.waitFor(1000, () -> c.leftKey == 7));
        // Three presses up go from About back to Play.
        for (int i = 0; i < 3; i++) {
            Phone.press(c, -1);
        }
    }

    /**
     * Sorts last by name, and it has to: it ends the MIDlet the other tests use.
     */
    @Test
    public void quitPromptNoReturnsYesQuits() {
        pick(4); // Exit is item 4: no More games without the MG_* properties
        assertTrue(Phone.waitFor(1000, () -> c.leftKey == 10 && c.rightKey == 9));
        Phone.press(c, -6); // No
        assertTrue(Phone.waitFor(1000, () -> c.leftKey == 7));
        Phone.press(c, -5);
        Phone.press(c, -7); // Yes
        assertTrue(Phone.waitFor(2000, () -> !GameContext.isRunning(c)));
    }
}
