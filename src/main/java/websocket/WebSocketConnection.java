package websocket;

import java.io.IOException;

import app.proxy.ProxyServer;
import fi.iki.elonen.NanoWSD;

/**
 * One websocket connection; hands on to NanoWSD's WebSocket. NanoWSD answers close and ping
 * frames itself and passes every complete data frame to handleFrame.
 */
public abstract class WebSocketConnection extends NanoWSD.WebSocket {

    public WebSocketConnection(ProxyServer.HandshakeRequest request) {
        super(request.getSession());
    }

    /**
     * Called for each data frame received.
     */
    public void handleFrame(WebSocketFrame frame) throws IOException {
    }

    public void onPing(WebSocketFrame pingFrame) {
    }

    public void onPong(WebSocketFrame pongFrame) {
    }

    public synchronized void sendFrame(WebSocketFrame frame) throws IOException {
        super.sendFrame(frame);
    }

    public void close(WebSocketFrame.CloseCode code, String reason) throws IOException {
        close(code, reason, false);
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame frame) {
        try {
            handleFrame(new WebSocketFrame(frame));
        } catch (IOException e) {
            onException(e);
        }
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame frame) {
        onPong(new WebSocketFrame(frame));
    }
}
