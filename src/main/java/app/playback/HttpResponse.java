package app.playback;

import java.io.InputStream;

/**
 * Plain result holder; fields default to zero, false or null until set.
 */
public class HttpResponse {
    public int statusCode;
    public long contentLength;
    public InputStream stream;
    public String name;
    public boolean complete;
    public boolean cached;
    public byte[] data;
}
