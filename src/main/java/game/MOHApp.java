package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameRegistry;

/**
 * MIDlet entry point.
 * Manages the application lifecycle and sets up the game canvas.
 */
public final class MOHApp extends MIDlet {

    private boolean started = false;
    private GameContext canvas;
    private Display display;

    /** The "More games" menu with the products named in the descriptor. */
    public static GameRegistry moreGames = null;

    /**
     * Main MIDlet constructor. Initializes the display, the "More games"
     * menu and the game context.
     */
    public MOHApp() {
        started = false;
        display = Display.getDisplay(this);
        moreGames = new GameRegistry(this);
        GameContext.init(this);
    }

    /**
     * Called when the application starts. Shows the game canvas in
     * full-screen mode, runs the one-time game start and resumes the
     * game if it asks for it.
     */
    public final void startApp() {
        canvas = GameContext.getInstance();
        canvas.setFullScreenMode(true);

        // If another displayable is already current, such as one shown before a pause, it stays on
        // screen. The canvas is only shown when nothing is current.
        if (display.getCurrent() == null) {
            display.setCurrent(canvas);
        } else {
            display.setCurrent(display.getCurrent());
        }

        // Re-apply fullscreen mode after setCurrent
        canvas.setFullScreenMode(true);

        // startApp runs again after every pause, so this flag keeps initGame and startGame to a
        // single run.
        if (!started) {
            canvas.initGame();
            started = true;
            canvas.startGame();
        }

        if (canvas.needsResume()) {
            canvas.resumeGame();
        }
    }

    /**
     * Called when the application is paused. Pauses the game.
     */
    public final void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    /**
     * Called when the application is being destroyed. Shuts the game
     * down and notifies the platform.
     */
    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.destroyGame();
        }
        // The platform is notified even when no canvas was ever created.
        notifyDestroyed();
    }

    /**
     * Returns the language code.
     */
    public final String getLanguage() {
        return "en";
    }

    /**
     * Shows the game canvas again and re-enables sound if it was
     * switched off before the store link was opened. Creates and
     * starts the canvas if there is none yet.
     */
    public final void resume() {
        if (canvas != null) {
            display.setCurrent(canvas);

            // MenuScreen sets this flag when it switches sound off before opening the "More games"
            // menu, so sound comes back only if it was on then.
            if (MenuScreen.soundOffForStore) {
                MenuScreen.soundOffForStore = false;
                canvas.getSound().setEnabled(true);
            }
        } else {
            // This repeats the startApp setup for the case where no canvas exists yet, including
            // the one-time init guard.
            display = Display.getDisplay(this);
            canvas = GameContext.getInstance();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            canvas.setFullScreenMode(true); // re-apply after setCurrent

            if (!started) {
                canvas.initGame();
                started = true;
                canvas.startGame();
            }

            if (canvas.needsResume()) {
                canvas.resumeGame();
            }
        }
    }

    /**
     * Reads a value from the application's descriptor properties.
     */
    public final String readProperty(String key) {
        return getAppProperty(key);
    }

    /**
     * Returns the Display object for this MIDlet.
     */
    public final Display getDisplay() {
        return display;
    }

    /**
     * Asks the platform to open a URL and then destroys the application.
     *
     * @param url the URL to open
     */
    public final void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Close our app
        try {
            // The application is destroyed even if platformRequest threw, so it never keeps
            // running after a URL request.
            destroyApp(true);
        } catch (Exception ex) {
        }
    }
}
