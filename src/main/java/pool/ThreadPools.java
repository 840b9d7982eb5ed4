/*
 * One shared cached thread pool: it starts a new thread when none is idle and reuses idle ones.
 * Its threads are daemons, so they do not keep the JVM alive, and each one is named ThreadPools.
 */
package pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's background threads.
 */
public class ThreadPools {
    private static final ThreadPools INSTANCE = new ThreadPools();
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadPools");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ThreadPools getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
