package reader.anim;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The one timer that repaints auto-scrolling pages. A cancelled Timer takes no more tasks, so the
 * next getInstance after a cancel makes a new one.
 */
public class RenderTimer {
    private static RenderTimer instance;
    /**
     * Daemon, so a live timer does not keep the process from ending.
     */
    private final Timer timer = new Timer("RenderTimer", true);
    private boolean cancelled;

    public static synchronized RenderTimer getInstance() {
        if (instance == null || instance.cancelled) {
            instance = new RenderTimer();
        }
        return instance;
    }

    public void schedule(TimerTask task, long delay, long period) {
        timer.schedule(task, delay, period);
    }

    public void cancel() {
        // Flagged first so getInstance hands out a fresh timer; scheduling on a cancelled Timer
        // throws IllegalStateException.
        cancelled = true;
        timer.cancel();
    }
}
