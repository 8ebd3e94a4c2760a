package upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body over a byte block that reports, while it is written, how many bytes have gone out.
 */
public class ProgressRequestBody extends RequestBody {

    /** Bytes written per step, and so per progress report. */
    private static final int SEGMENT_SIZE = 8 * 1024;

    private final byte[] data;
    private final MediaType contentType;
    private final ProgressListener listener;

    public ProgressRequestBody(byte[] data, String mime, ProgressListener listener) {
        this.data = data;
        this.contentType = MediaType.parse(mime);
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long written = 0;
        while (written < data.length) {
            int count = (int) Math.min(SEGMENT_SIZE, data.length - written);
            sink.write(data, (int) written, count);
            sink.flush();
            written += count;
            if (listener != null) {
                listener.onProgress(count, written);
            }
        }
    }

    /**
     * Called after each written segment with the bytes of that segment and the bytes written so far.
     */
    public interface ProgressListener {
        void onProgress(long currentUpload, long totalUpload);
    }
}
