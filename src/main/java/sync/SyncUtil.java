/*
 * Offers an empty static method that only takes and releases the class's lock.
 */
package sync;

public class SyncUtil {
    public static synchronized void touch() {
    }
}
