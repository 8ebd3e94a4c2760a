package common.base.sdk.thread.task;

/**
 * Runs one piece of work on its own background thread.
 */
public class BackgroundTask {

    private final Runnable work;

    public BackgroundTask(Runnable work) {
        this.work = work;
    }

    public void start() {
        Thread thread = new Thread(work, "BackgroundTask");
        thread.setDaemon(true);
        thread.start();
    }
}
