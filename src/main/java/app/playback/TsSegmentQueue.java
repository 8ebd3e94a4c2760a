/*
 * Buffers media segments for several bitrates of one stream and hands them out one at a time,
 * choosing a bitrate by comparing a download rate against each bucket. Buckets stay sorted from
 * lowest to highest bitrate, and each maps sequence numbers to TsSegment. seqSizes holds every
 * known sequence number in ascending order and serves as the shared index across buckets.
 * takeNextSegment works by position in seqSizes and takeSegment by real sequence number; when
 * retainSegments is false, both drop consumed entries. Adding, taking and clearing lock on the
 * queue instance, while addBucket, hasBucket, getMaxBufferedDuration and getPendingCount do not.
 */
package app.playback;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.proxy.Logger2;
import util.StringUtils;

import com.jaldelio.playProxy.PlayerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TsSegmentQueue {
    public int bufferedCount = 0;
    public boolean switching = false;
    public int lastRate = 0;
    public boolean bitrateLocked = false;
    /**
     * Sequence number of the last segment handed out, or -1 before any. addSegment refuses
     * anything at or below it, and getPendingCount counts keys above it.
     */
    public int lastSeq = -1;
    // 码率（bitrate）由低到高
    public ArrayList<BitrateBucket> buckets = new ArrayList<BitrateBucket>();
    /**
     * SparseIntArray keeps its keys sorted, so positions follow sequence order. Each value is the
     * duration from the first bucket that reported that sequence, and the array's size is the
     * queue size.
     */
    public SparseIntArray seqSizes = new SparseIntArray();

    public String url;

    public QualityLevel level;

    /**
     * Holds the totalDuration from the last retaining takeNextSegment call; seqOffset is
     * recomputed only when that value changes, and computeSeqOffset sets skipCount alongside it.
     */
    public int lastQuery = 0;
    public int seqOffset = 0;
    public int skipCount = 0;
    public long startTimeMs;
    public long lastUpdateMs;
    /**
     * When false, taking a segment removes consumed entries from every bucket and from seqSizes.
     * When true, nothing is removed and takeNextSegment positions are shifted by seqOffset.
     */
    public boolean retainSegments;

    public long createdAtMs = SystemClock.elapsedRealtime();

    // test for repeated RateAdaption
    public int rateCursor = -1;

    /**
     * When the URL has a non-empty delay parameter, newdelay is set to 1 through
     * StringUtils.setQueryParam.
     */
    public TsSegmentQueue(String tsUrl, QualityLevel level) {
        if (!StringUtils.isEmpty(StringUtils.getQueryParam(tsUrl, "delay"))) {
            tsUrl = StringUtils.setQueryParam(tsUrl, "newdelay", "1");
        }
        url = tsUrl;
        this.level = level;
    }

    /**
     * A bitrate already present is ignored, so the first totalSize and indexUrl win. Sorting after
     * each add keeps index 0 at the lowest bitrate and the last index at the highest, which the
     * top-down scans rely on; e.g. adding 800 then 300 yields [300, 800].
     */
    public void addBucket(int bitrate, long totalSize, String indexUrl) {
        if (!this.hasBucket(bitrate)) {
            BitrateBucket bucket = new BitrateBucket(bitrate, totalSize, indexUrl);
            this.buckets.add(bucket);
            Collections.sort(this.buckets, new BitrateComparator());
        }
    }

    /**
     * Refusing seq <= lastSeq keeps a consumed or skipped sequence from returning. A repeated seq
     * in the same bucket is ignored, so totalDuration counts each sequence once per bucket.
     */
    public void addSegment(BitrateBucket bucket, int seq, int duration, int tsTimeValue, String uri, byte[] iv, byte[] key) {
        synchronized (this) {
            if (seq <= this.lastSeq)
                return;
            if (bucket.segments.indexOfKey(seq) < 0) {
                // tsTimeValue becomes the segment timestamp, iv its iv and key its key.
                TsSegment segment = new TsSegment(seq, duration, tsTimeValue, uri, bucket.bitrate, iv, key);
                bucket.segments.put(seq, segment);
                bucket.totalDuration += duration;
            }
            if (this.seqSizes.indexOfKey(seq) < 0) {
                // just cache the size
                this.seqSizes.put(seq, duration);
            }
        }
    }

    /**
     * Removes the buckets themselves, so addBucket must run again before segments can be added.
     * lastSeq is kept, so sequences at or below it are still refused.
     */
    public void clear() {
        synchronized (this) {
            this.buckets.clear();
            this.seqSizes.clear();
        }
    }

    public boolean hasBucket(int bitrate) {
        boolean found = false;
        for (BitrateBucket bucket : this.buckets) {
            if (bucket.bitrate == bitrate) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Here seq is a position in seqSizes, not a sequence number. The returned segment is null when
     * no bucket holds the chosen sequence.
     */
    public TsSegment takeNextSegment(int seq, int rate, int totalDuration) {
        synchronized (this) {
            TsSegment segment = null;

            // Consumed entries are removed in this mode, so the oldest remaining sequence is
            // always at position 0.
            if (!this.retainSegments) {
                seq = 0;
            } else {
                // The offset is cached and recomputed through computeSeqOffset only when
                // totalDuration changes.
                if (totalDuration != this.lastQuery) {
                    this.seqOffset = this.computeSeqOffset(totalDuration);
                    this.lastQuery = totalDuration;
                }
                seq += this.seqOffset;
            }

            int count = this.seqSizes.size();
            int bucketCount = this.buckets.size();
            // A position past the end, including any position in an empty queue, gives null and
            // leaves lastSeq unchanged.
            if (seq >= count) {
                return null;
            }
            // 从最高码率开始选取下载速率足够的ts，否则取有数据的最低码率
            if (bucketCount > 0) {
                TsSegment fallback = null;
                // A bucket is accepted when rate*8 exceeds bitrate*speedFactor and its bitrate is
                // within raMaxBitrate. Each failing bucket that holds the sequence overwrites
                // fallback, so fallback ends at the lowest such bitrate. Example with speedFactor
                // 1, buckets 500, 1000 and 2000, and rate 150: 1200 > 2000 fails and 1200 > 1000
                // passes, so the 1000 segment is taken; with rate 0, the 500 segment is.
                for (int i = bucketCount - 1; i > -1; i--) {
                    BitrateBucket bucket = this.buckets.get(i);
                    TsSegment candidate = bucket.segments.get(this.seqSizes.keyAt(seq), null);
                    if (candidate != null) {
                        if (rate * 8 > bucket.bitrate * PlayerConfig.speedFactor && bucket.bitrate <= PlayerConfig.raMaxBitrate) {
                            segment = candidate;
                            break;
                        }
                        fallback = candidate;
                    }
                }
                if (segment == null) {
                    segment = fallback;
                }
            }

            // lastSeq moves even when no bucket held the sequence and null is returned.
            this.lastSeq = this.seqSizes.keyAt(seq);

            // The sequence is deleted by key from every bucket, then its seqSizes entry is removed
            // by position, which is 0 in this mode.
            if (!this.retainSegments) {
                for (int i = 0; i < bucketCount; i++) {
                    this.buckets.get(i).segments.remove(this.seqSizes.keyAt(seq));
                }
                // use first item since the seq size is changed
                this.seqSizes.removeAt(seq);
            }

            return segment;
        }
    }

    /**
     * Here seq is a real sequence number. While the shared PlayerConfig counter is below
     * lowTsCount, rate is forced to 0, so the rate test fails for any positive bitrate × factor.
     */
    public TsSegment takeSegment(int seq, int rate) {
        synchronized (this) {
            // The static counter is shared by every queue and is only incremented in this class,
            // so the forcing stops after lowTsCount calls in total.
            if (PlayerConfig.lowTsNumber < PlayerConfig.lowTsCount) {
                Logger2.logDebug(StatEvents.TAG_M3U8_MAIN, String.format(Locale.US, "lowTsNumber:%d, lowTsCount:%d", PlayerConfig.lowTsNumber, PlayerConfig.lowTsCount));
                PlayerConfig.lowTsNumber += 1;
                rate = 0;
            }
            TsSegment segment = null;
            int bucketCount = this.buckets.size();
            // When rateCursor is -1 or below, the scan steps down from the highest bitrate,
            // keeping the segment of the lowest bitrate seen so far that holds seq. It stops at
            // the first bucket passing the rate test once a segment is held. Example with buckets
            // 500, 1000 and 2000 all holding seq, speedFactor 1 and rate 150: 2000 fails and 1000
            // passes and is returned. If no bucket passes, the lowest bitrate holding seq remains.
            if (this.rateCursor <= -1) {
                for (int i = bucketCount - 1; i > -1; i--) {
                    BitrateBucket bucket = this.buckets.get(i);
                    TsSegment ts = bucket.segments.get(seq, null);
                    if (ts != null) {
                        segment = ts;
                    }
                    if (rate * 8 > bucket.bitrate * PlayerConfig.speedFactor && bucket.bitrate <= PlayerConfig.raMaxBitrate) {
                        if (segment != null) {
                            Logger2.logDebug(StatEvents.TAG_M3U8_MAIN, String.format(Locale.US, "ra bitrate:%d, raMaxBitrate:%d", bucket.bitrate, PlayerConfig.raMaxBitrate));
                            break;
                        }
                        // Reached when a bucket passes the rate test before any bucket at or above
                        // it held seq; the scan then continues downward.
                        Logger2.logDebug(StatEvents.TAG_M3U8_MAIN, String.format(Locale.US, "ra bitrate:%d(no data)", bucket.bitrate));
                    }
                }
            } else {
                // Test mode: each call reads seq from the next bucket in ascending order and wraps
                // to 0 after the last, e.g. with three buckets the cursor runs 0, 1, 2, 0. The
                // bucket is used even if it lacks seq, which gives null.
                if (this.rateCursor > bucketCount - 1) {
                    this.rateCursor = 0;
                }
                BitrateBucket bucket = this.buckets.get(this.rateCursor);
                TsSegment ts = bucket.segments.get(seq, null);
                if (ts != null) {
                    segment = ts;
                }
                Logger2.logDebug(StatEvents.TAG_M3U8_MAIN, String.format(Locale.US, "ra(test) bitrate:%d", bucket.bitrate));
                this.rateCursor += 1;
            }

            // Set even when segment is null, so addSegment will refuse this seq and everything
            // below it.
            this.lastSeq = seq;

            // Unlike takeNextSegment, this removes only keys below seq and keeps seq itself.
            // indexOfKey gives the position of seq, e.g. keys 10, 11, 12 with seq 12 give 2, so 10
            // and 11 are removed from the front. An absent seq gives a negative index, and nothing
            // is removed.
            if (!this.retainSegments) {
                for (int i = 0; i < bucketCount; i++) {
                    SparseArray<TsSegment> segments = this.buckets.get(i).segments;
                    int index = segments.indexOfKey(seq);
                    for (int j = 0; j < index; j++) {
                        segments.removeAt(0);
                    }
                    //removeAt和delete方法区别是：removeAt是依据键值在数组中的位置索引值，而delete方法依赖的是Key键值
                }
                // remove ts cached
                int i = this.seqSizes.indexOfKey(seq);
                for (int j = 0; j < i; j++) {
                    this.seqSizes.removeAt(0);
                }
            }

            if (segment == null) {
                Logger2.logWarn(StatEvents.TAG_M3U8_CACHE, "can't find the ts with the seqId");
            }
            return segment;
        }
    }

    /**
     * Checks only the highest bucket that passes the rate test and returns false if that bucket
     * holds no segments. If no bucket passes, or there are no buckets, the result is true. E.g.
     * with buckets 500 and 1000, speedFactor 1 and rate 100, 800 fails 1000 and passes 500, so the
     * 500 bucket decides.
     */
    public boolean hasEnoughData(int rate) {
        synchronized (this) {
            boolean hasFile = true;
            // 循环查找时间，从最高码率查找即可，如果最高码率曲线以下，无需后续查找；
            for (int i = this.buckets.size() - 1; i > -1; i--) {
                BitrateBucket bucket = this.buckets.get(i);
                int bitrate = bucket.bitrate;
                if (rate * 8 > bitrate * PlayerConfig.speedFactor && bitrate <= PlayerConfig.raMaxBitrate) {
                    if (bucket.segments.size() == 0) {
                        hasFile = false;
                    }
                    break;
                }
            }
            return hasFile;
        }
    }

    /**
     * Walks seqSizes in order, adding each sequence's duration from the lowest bucket holding it,
     * and returns the first position where the running total exceeds sizeOfTs; skipCount gets the
     * total before that position. E.g. durations 4, 4, 4 with sizeOfTs 9 give totals 4, 8, 12, so
     * the result is 2 with skipCount 8. If the total never exceeds sizeOfTs, both are 0. This
     * method takes no lock itself; takeNextSegment calls it while holding one.
     */
    public final int computeSeqOffset(int sizeOfTs) {
        int count = this.buckets.size();
        int queueSize = this.seqSizes.size();
        int result = 0;
        for (int i = 0; i < queueSize; i++) {
            for (int j = 0; j < count; j++) {
                BitrateBucket bucket = this.buckets.get(j);
                TsSegment segment = bucket.segments.get(this.seqSizes.keyAt(i), null);
                if (segment != null) {
                    result += segment.duration;
                    if (result > sizeOfTs) {
                        this.skipCount = result - segment.duration;
                        return i;
                    }
                    break;
                }
            }
        }
        this.skipCount = 0;
        return 0;
    }

    /**
     * totalDuration only grows in this class, so the value covers every segment added to a bucket,
     * including those already taken; with no buckets it is 0.
     */
    public long getMaxBufferedDuration() {
        long result = 0;
        for (BitrateBucket bucket : this.buckets) {
            if (bucket.totalDuration > result) {
                result = bucket.totalDuration;
            }
        }
        return result;
    }

    /**
     * Counts distinct sequence numbers across all buckets, not segments per bucket.
     */
    public int size() {
        synchronized (this) {
            return this.seqSizes.size();
        }
    }

    /**
     * Counts known sequences above lastSeq, or all of them before anything has been taken; e.g.
     * keys 5 to 9 with lastSeq 6 give 3.
     */
    public int getPendingCount() {
        int result = 0;
        if (this.lastSeq == -1) {
            result = this.seqSizes.size();
        } else {
            int count = this.seqSizes.size();
            for (int i = 0; i < count; i++) {
                if (this.seqSizes.keyAt(i) > this.lastSeq) {
                    result += 1;
                }
            }
        }
        return result;
    }

    /**
     * Returns the live array. The lock covers only the read of the reference, so a caller that
     * iterates the array must synchronize on this queue to stay consistent with adds and takes.
     */
    public SparseIntArray getSeqSizes() {
        synchronized (this) {
            return seqSizes;
        }
    }

    public ArrayList<BitrateBucket> getBuckets() {
        return buckets;
    }

    public class IntegerComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer a, Integer b) {
            return (a > b) ? 1 : 0;
        }
    }

    // 码率由低到高
    public class BitrateComparator implements Comparator<BitrateBucket> {
        /**
         * Orders buckets by ascending bitrate, the order that addBucket keeps.
         */
        @Override
        public int compare(BitrateBucket a, BitrateBucket b) {
            return Integer.compare(a.bitrate, b.bitrate);
        }
    }
}
