package app.playback;

public class TsSegment {
    public int duration;
    public int bitrate;
    public int seqId;
    public int timestamp;
    public String uri;
    public byte[] key;
    public byte[] iv;

    /**
     * timestamp and uri take the index and uri arguments; iv holds iv and key holds key.
     */
    public TsSegment(int seqId, int duration, int index, String uri, int bitrate, byte[] iv, byte[] key) {
        this.bitrate = bitrate;
        this.seqId = seqId;
        this.timestamp = index;
        this.duration = duration;
        this.uri = uri;
        this.iv = iv;
        this.key = key;
    }
}
