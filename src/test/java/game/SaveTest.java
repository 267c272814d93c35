package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

/** A won mission: its results, the next mission opened, and the progress kept by the record store across a restart. */
public class SaveTest {

    @Test
    public void aWonMissionIsSavedAndShownAfterARestart() throws Exception {
        // A fresh home directory each run, so the file record store starts empty and the second
        // start below finds only what this test saved.
        File home = Files.createTempDirectory("moh").toFile();
        System.setProperty("user.home", home.getPath());
        String[] args = {"--usesystemclassloader", "--rms", "file", "game.MOHApp"};
        Headless.main(args);
        final GameContext c = Phone.toMenu(GameContext.getInstance());
        final BattleScreen b = Phone.toMission(c);
        b.completeObjective(); // mission 1 has two areas: the second one's goal ends the mission
        b.completeObjective();
        // Waits for phase 7 before pressing; the press is meant to move phase 7 on to the results,
        // phase 9.
        assertTrue(Phone.waitFor(5000, () -> Phone.phase(b) == 7));
        Phone.press(c, -5);
        assertEquals("results", 9, Phone.phase(b));
        assertEquals("mission 2 is open", 1, c.getMaxLevel());
        Phone.press(c, -7); // OK: back to mission select
        assertTrue(Phone.waitFor(3000, () -> c.scene instanceof MenuScreen && c.leftKey == 3));
        c.closeScene();
        Phone.sleep(500);

        Headless.main(args); // the MIDlet again
        final GameContext d = GameContext.getInstance();
        // A new context, not the first one, that finds the save this test wrote.
        assertTrue(d != c && d.hasSave() && !d.isFirstRun());
        assertEquals(1, d.getMaxLevel());
        // The continue prompt shows the same soft keys as the sound prompt in StartTest, so the
        // text comment tells them apart.
        assertTrue("continue? (text 34)", Phone.waitFor(3000, () -> d.leftKey == 10 && d.rightKey == 9));
        Phone.press(d, -7);
        Phone.press(d, -6); // then the sound prompt: no
        // The intro's skip key, as in StartTest.
        assertTrue(Phone.waitFor(12000, () -> d.leftKey == 11));
    }

}
