package runner;

import pool.ThreadPools;

/**
 * Runs a task on the app's background threads.
 */
public class TaskRunner {
    public static void execute(Runnable runnable) {
        // Shares the same uncapped daemon pool as DownloadManager.
        ThreadPools.getInstance().execute(runnable);
    }
}
