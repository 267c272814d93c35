package game;

import java.util.TimerTask;

/**
 * Periodic timer task that drives the game loop: ticks the game and
 * requests a repaint unless a frame is still pending or the game is
 * suspended.
 */
final class RepaintTask extends TimerTask {

    private final GameContext owner;

    RepaintTask(GameContext context) {
        owner = context;
    }

    /**
     * Executes one game tick, or destroys the application once the
     * game has stopped running. Any error is printed and swallowed.
     */
    public final void run() {
        try {
            // Once the game stops running, the application is destroyed from the timer thread.
            if (!GameContext.isRunning(owner)) {
                owner.app.destroyApp(true);
                return;
            }
            // A tick is skipped while the previous frame is still pending, so ticks do not pile up
            // behind slow paints.
            if (GameContext.isFramePending(owner) || GameContext.isSuspended(owner)) {
                return;
            }
            GameContext.setFramePending(owner, true);
            owner.tick();
            owner.repaint();
        } catch (Throwable t) {
            System.out.println(new StringBuffer()
                    .append("Exception: ").append(t.toString()).toString());
            t.printStackTrace();
        }
    }
}
