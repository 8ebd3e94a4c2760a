package app.playback;

public class TsSegment {
    public int duration;
    public int bitrate;
    public int seqId;
    public int index;
    public String label;
    public byte[] data;
    public byte[] header;

    /**
     * index and label take the index and uri arguments; header holds iv and data holds key.
     */
    public TsSegment(int seqId, int duration, int index, String uri, int bitrate, byte[] iv, byte[] key) {
        this.bitrate = bitrate;
        this.seqId = seqId;
        this.index = index;
        this.duration = duration;
        this.label = uri;
        this.header = iv;
        this.data = key;
    }
}
