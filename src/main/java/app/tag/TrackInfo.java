package app.tag;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public final class TrackInfo extends ParsedResult {
    public final static int KIND_NONE = -1;
    public final static int KIND_HEAD = 0;
    public final static int KIND_BODY = 1;
    public final static int KIND_TAIL = 2;

    public final int trackId;
    public final String body;
    public final String header;

    public TrackInfo(int kind, String body, String header) {
        super(ParsedResultType.URI);
        // The kind argument is stored as trackId.
        this.trackId = kind;
        this.body = body;
        this.header = header;
    }

    /**
     * Header and body are joined by a newline; without a header the body alone is returned.
     */
    @Override
    public String getDisplayResult() {
        var result = header == null
                ? body
                : new StringBuffer().append(header).append('\n').append(body);
        return result == null ? "" : result.toString();
    }

    public int getTrackId() {
        return this.trackId;
    }

    public String getHeader() {
        return this.header;
    }

    public String getBody() {
        return this.body;
    }
}
