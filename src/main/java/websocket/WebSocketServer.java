package websocket;

import java.io.IOException;

import app.proxy.ProxyServer;
import fi.iki.elonen.NanoWSD;

/**
 * Websocket server; hands on to NanoWSD, and creates one WebSocketConnection per handshake.
 */
public abstract class WebSocketServer extends NanoWSD {

    public WebSocketServer(int port) {
        super(port);
    }

    public abstract WebSocketConnection createConnection(ProxyServer.HandshakeRequest request);

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return createConnection(new ProxyServer.HandshakeRequest(handshake, null));
    }

    /**
     * Starts without a socket read timeout, so an idle connection stays open.
     */
    @Override
    public void start() throws IOException {
        start(0);
    }
}
