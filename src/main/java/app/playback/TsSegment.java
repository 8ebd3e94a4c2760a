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
     * index and label take the index and host arguments; header holds ext and data the last
     * argument.
     */
    public TsSegment(int seqId, int duration, int index, String host, int bitrate, byte[] ext, byte[] data) {
        this.bitrate = bitrate;
        this.seqId = seqId;
        this.index = index;
        this.duration = duration;
        this.label = host;
        this.header = ext;
        this.data = data;
    }
}
