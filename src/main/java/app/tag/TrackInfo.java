/*
 * Zxing parsed result, typed as URI, holding an action code, a body and an optional header.
 * getDisplayResult() puts the header and a newline before the body when a header exists, and
 * returns an empty string when both are null. With a header but no body, StringBuffer appends the
 * text null. TrackParser fills the body from a U record and the header from a T record.
 */
package app.tag;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public final class TrackInfo extends ParsedResult {
    /**
     * KIND_NONE is the action TrackParser keeps when no act record has a payload.
     */
    public final static int KIND_NONE = -1;
    public final static int KIND_HEAD = 0;
    public final static int KIND_BODY = 1;
    public final static int KIND_TAIL = 2;

    public final int action;
    public final String body;
    public final String header;

    public TrackInfo(int action, String body, String header) {
        super(ParsedResultType.URI);
        this.action = action;
        this.body = body;
        this.header = header;
    }

    @Override
    public String getDisplayResult() {
        var result = header == null
                ? body
                : new StringBuffer().append(header).append('\n').append(body);
        return result == null ? "" : result.toString();
    }

    public int getAction() {
        return this.action;
    }

    public String getHeader() {
        return this.header;
    }

    public String getBody() {
        return this.body;
    }
}
