package download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs download tasks off the main thread on one shared pool. init() makes the pool at app start;
 * each task is handed over with new DownloadScheduler(task).execute().
 */
public class DownloadScheduler {

    private static ExecutorService executor;

    private final Runnable task;

    public DownloadScheduler(Runnable task) {
        this.task = task;
    }

    /** Makes the shared pool; later calls keep the first one. */
    public static synchronized void init() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    /** Starts the task on the shared pool, making the pool first if init() has not run. */
    public void execute() {
        init();
        executor.execute(task);
    }
}
