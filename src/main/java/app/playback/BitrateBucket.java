package app.playback;

import android.util.SparseArray;

/**
 * One bitrate of an HLS stream: its index playlist url and text, and its segments keyed by
 * sequence number.
 */
public class BitrateBucket {
    public int bitrate;
    public long totalSize;
    /**
     * Summed duration (ms) of the segments stored; TsSegmentQueue.addSegment adds to it.
     */
    public long totalDuration = 0;
    public String url;
    public String content;
    /**
     * Value of #EXT-X-LASTTIMESTAMP from the last parse, -1 when none was seen.
     */
    public int lastTimestamp = -1;
    public SparseArray<TsSegment> segments = new SparseArray<TsSegment>();

    public BitrateBucket(int bitrate, long totalSize, String url) {
        this.bitrate = bitrate;
        this.totalSize = totalSize;
        this.url = url;
    }
}
