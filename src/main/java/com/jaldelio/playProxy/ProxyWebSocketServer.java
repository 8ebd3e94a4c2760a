/*
 * Runs a WebSocket server on the given port with one current ProxyWebSocket. Each new handshake
 * closes the previous connection with a normal-closure frame and then replaces it. Text messages
 * from the current connection are passed to the single ReceivedListener.
 */
package com.jaldelio.playProxy;

import java.io.IOException;

import app.proxy.ProxyServer;
import websocket.WebSocketConnection;
import websocket.WebSocketFrame;
import websocket.WebSocketServer;

public class ProxyWebSocketServer extends WebSocketServer {
    public interface ReceivedListener {
        void onReceived(String message);
    }

    public ProxyWebSocket proxySocket;
    public ReceivedListener receivedListener;



    public void setOnReceivedListener(ReceivedListener listener) {
        this.receivedListener = listener;
    }

    public ProxyWebSocketServer(int port) {
        super(port);
    }

    @Override
    public WebSocketConnection createConnection(ProxyServer.HandshakeRequest httpRequest) {
        if(proxySocket != null) {
            try {
                // A failed close is ignored so that the new connection is still created.
                proxySocket.close(WebSocketFrame.CloseCode.NormalClosure, "被踢了");
            } catch (IOException e) {
                // Ignore
            }
        }

        // Debug printing is off for server-created connections.
        proxySocket = new ProxyWebSocket(httpRequest, false);
        // Messages are chained from the connection's listener to notifyReceived.
        proxySocket.setOnReceivedListener(new ProxyWebSocket.MessageListener() {
            @Override
            public void onMessage(String message) {
                notifyReceived(message);
            }
        });
        return proxySocket;
    }

    public void notifyReceived(String message) {
        if(receivedListener != null) {
            receivedListener.onReceived(message);
        }
    }
}
