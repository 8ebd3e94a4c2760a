/*
 * Holds one speed probe's timings in milliseconds, plus counters reported along with them.
 */
package app.device;

public class SpeedResult {
    /**
     * Filled by NetworkUtils.measureSpeed; a phase that never completed stays 0.
     */
    public long dnsTime;
    public long connectTime;
    public long firstByteTime;
    /** Speed-test figures sent once with a play report: when it ran, attempts and failed attempts. */
    public long detectTime;
    /**
     * count and failCount have no setters, so callers write the public fields directly.
     */
    public int count;
    public int failCount;

    public long getDetectTime() {
        return detectTime;
    }
    public int getCount() {
        return count;
    }
    public int getFailCount() {
        return failCount;
    }

    public long getConnectTime() {
        return connectTime;
    }
    public long getDnsTime() {
        return dnsTime;
    }
    public long getFirstByteTime() {
        return firstByteTime;
    }
    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }
    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }
    public void setFirstByteTime(long firstByteTime) {
        this.firstByteTime = firstByteTime;
    }
    /**
     * Prints only the three timings, not detectTime or the counters.
     */
    @Override
    public String toString() {
        return "ResultEntity [dnsTime=" + dnsTime + ", connectTime="
                + connectTime + ", firstByteTime=" + firstByteTime + "]";
    }
}
