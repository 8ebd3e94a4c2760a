/*
 * Mutable counters and bounds for one kind of segment. create() zeroes both counts and sets the
 * first and last sequence and timestamp fields to -1, so a recorded 0 stays distinguishable from
 * the initial state.
 */
package app.playback;

public class SegmentStats {
    public int kind;
    public int started;
    public int finished;
    public int firstSeq;
    public int lastSeq;
    public int firstTs;
    public int lastTs;

    public static SegmentStats create(int kind) {
        SegmentStats stats = new SegmentStats();
        stats.kind = kind;
        stats.started = 0;
        stats.finished = 0;
        stats.firstSeq = -1;
        stats.lastSeq = -1;
        stats.firstTs = -1;
        stats.lastTs = -1;
        return stats;
    }
}
