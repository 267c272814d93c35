package game;

import org.microemu.app.Headless;

/** Starts the shooter in MicroEmulator without a window and plays it through its keys. */
final class Phone {

    interface Check {
        boolean holds();
    }

    /** Starts game.MOHApp headless; {@code jad} (or null) supplies the descriptor properties. */
    static GameContext start(String jad) {
        // MicroEmulator flags: system class loader, record stores in memory, and an optional
        // descriptor whose properties the MIDlet reads.
        String[] args = jad == null
                ? new String[] {"--usesystemclassloader", "--rms", "memory", "game.MOHApp"}
                : new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "game.MOHApp"};
        Headless.main(args);
        // Needs --usesystemclassloader, so the MIDlet's classes are the test's own and this
        // returns the running instance.
        return GameContext.getInstance();
    }

    /** Answers the sound prompt (no sound), skips the intro and waits for the main menu. */
    static GameContext toMenu(final GameContext c) {
        // Results are not checked here; a missed step shows up in the later waits.
        waitFor(3000, () -> c.leftKey == 10);
        // leftKey 10 is the sound prompt, and -6 answers no.
        press(c, -6);
        waitFor(12000, () -> c.leftKey == 11);
        // leftKey 11 is the intro, and Select skips it.
        press(c, -5);
        waitFor(5000, () -> c.scene instanceof MenuScreen && c.leftKey == 7 && !c.isBusy());
        return c;
    }

    /** Picks main-menu item {@code index} (Play, How to play, Controls, About, [More games,] Exit) by moving down. */
    static void pick(final GameContext c, int index) {
        for (int i = 0; i < index; i++) {
            // -2 is down; each press also waits until the screen is no longer busy.
            press(c, -2);
        }
        press(c, -5);
        waitFor(2000, () -> !c.isBusy());
    }

    /** From the main menu into mission 1 until play: soft keys Weapon and Menu. */
    static BattleScreen toMission(final GameContext c) {
        pick(c, 0);
        // The second Select enters mission 1 from mission select.
        press(c, -5);
        waitFor(15000, () -> c.leftKey == 3 && c.rightKey == 2);
        press(c, -5);
        waitFor(5000, () -> c.leftKey == 13 && c.rightKey == 1);
        return (BattleScreen) c.scene;
    }

    /** The mission's phase (3 play, 6/7 the end of play, 8 game over, 9 results, 15 cheat menu, ...). */
    static int phase(BattleScreen b) {
        try {
            // phase is a private byte field, so renaming it or changing its type breaks every
            // phase check.
            java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("phase");
            f.setAccessible(true);
            return f.getByte(b);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key (raw MIDP key code) once the screen has stopped fading. */
    static void press(final GameContext c, int keyCode) {
        // Keys are sent only when not busy. The 150 ms gaps give the game loop time to see both
        // the press and the release.
        waitFor(2000, () -> !c.isBusy());
        c.keyPressed(keyCode);
        sleep(150);
        c.keyReleased(keyCode);
        sleep(150);
    }

    /** Holds a key (raw MIDP key code) down for {@code ms}. */
    static void hold(final GameContext c, int keyCode, int ms) {
        // Unlike press, this does not wait for the fade to end.
        c.keyPressed(keyCode);
        sleep(ms);
        c.keyReleased(keyCode);
    }

    /** Waits up to {@code ms} for the check to hold. */
    static boolean waitFor(int ms, Check check) {
        // Polls every 50 ms. The final check after the deadline means ms 0 still checks once.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50)) {
            if (check.holds()) {
                return true;
            }
        }
        return check.holds();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
