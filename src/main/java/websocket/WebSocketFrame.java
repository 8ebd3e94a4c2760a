package websocket;

import fi.iki.elonen.NanoWSD;

/**
 * A websocket frame; hands on to NanoWSD's frame (CloseCode is NanoWSD's own enum).
 */
public class WebSocketFrame extends NanoWSD.WebSocketFrame {

    public enum FrameType {
        Continuation,
        Text,
        Binary,
        Close,
        Ping,
        Pong
    }

    public WebSocketFrame(NanoWSD.WebSocketFrame frame) {
        super(frame);
    }

    public FrameType getFrameType() {
        return FrameType.valueOf(getOpCode().name());
    }

    public String getText() {
        return getTextPayload();
    }

    /**
     * Drops the masking key, as frames sent by a server are not masked.
     */
    public void unmask() {
        setUnmasked();
    }
}
