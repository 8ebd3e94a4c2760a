/*
 * Contract for a push task: run performs its action, and cancel stops it.
 */
package app.push;

public interface Task {
    void run();
    void cancel();
}
