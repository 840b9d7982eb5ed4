package scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Runs work on the main thread, at once or after a delay.
 */
public class ScheduledPool {
    private static final ScheduledPool INSTANCE = new ScheduledPool();

    public static ScheduledPool getInstance() {
        return INSTANCE;
    }

    public void schedule(Runnable runnable, long delay, TimeUnit unit) {
        // Runs on the main thread whatever thread calls. toMillis truncates, so parts under a
        // millisecond are dropped.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, unit.toMillis(delay));
    }

    public void execute(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
