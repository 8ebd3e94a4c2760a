/*
 * Plain mutable holder of one HTTP result: status, length, flags, and a body as a stream, text or
 * bytes.
 */
package app.playback;

import java.io.InputStream;

public class HttpResponse {
    public int statusCode;
    public long contentLength;
    public InputStream stream;
    public String text;
    public boolean redirected;
    public boolean gzipped;
    public byte[] data;
}
