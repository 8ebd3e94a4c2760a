/*
 * Wraps a WebSocket connection for the proxy. Each incoming text frame is logged and passed to the
 * single registered MessageListener before the base class handles the frame. Ping frames are
 * answered by turning the same frame into a pong. When debugEnabled is set, received, sent, pong
 * and close events are printed to standard output, and IO errors are always printed as stack
 * traces.
 */
package com.jaldelio.playProxy;

import java.io.IOException;

import app.proxy.Logger2;
import app.proxy.ProxyServer;
import websocket.WebSocketConnection;
import websocket.WebSocketFrame;

public class ProxyWebSocket extends WebSocketConnection {

    public final boolean debugEnabled;
    public interface MessageListener {
        void onMessage(String message);
    }

    public ProxyWebSocket(ProxyServer.HandshakeRequest httpRequest, boolean debug) {
        super(httpRequest);
        this.debugEnabled = debug;
    }

    @Override
    public void handleFrame(WebSocketFrame frame) throws IOException {
        if(debugEnabled) {
            System.out.println("R " + frame);
        }

        // Only text frames go to the listener; every other frame type goes straight to the base
        // handler.
        if(frame.getFrameType() == WebSocketFrame.FrameType.Text) {
            String message = frame.getText();
            Logger2.logVerbose("m3u8", message);

            dispatchMessage(message);
        }

        // The base handler runs after dispatch, so the listener sees each text message first.
        super.handleFrame(frame);
    }

    @Override
    public void onClose(WebSocketFrame.CloseCode closeCode, String reason, boolean closedByRemote) {
        if(debugEnabled) {
            // Prints "C [Remote]" or "C [Self]", then the close code, then ": reason" only when a
            // non-empty reason is given.
            System.out.println("C [" + (closedByRemote ? "Remote" : "Self") + "] " + (closeCode == null ? "UnknownCloseCode[" + closeCode + "]" : closeCode) + ((reason == null || reason.isEmpty()) ? "" : (": " + reason)));
        }
    }

    @Override
    public void onPing(WebSocketFrame pingFrame) {
        try {
            // Frames sent from the server must not be masked (RFC 6455), so the received frame is
            // unmasked before it goes back as a pong. An IO failure is passed to onException.
            pingFrame.unmask();
            pingFrame.setOpCode(WebSocketFrame.OpCode.Pong);
            sendFrame(pingFrame);
        } catch (IOException e) {
            onException(e);
        }
    }

    @Override
    public void onPong(WebSocketFrame unsolicitedPongFrame) {
        if(debugEnabled) {
            System.out.println("P " + unsolicitedPongFrame);
        }
    }

    @Override
    public synchronized void sendFrame(WebSocketFrame frame) throws IOException {
        if(debugEnabled) {
            System.out.println("S " + frame);
        }

        super.sendFrame(frame);
    }

    @Override
    public void onException(IOException e) {
        e.printStackTrace();
    }

    /**
     * Single listener; a later call to setOnReceivedListener replaces it.
     */
    public MessageListener messageListener;

    public void setOnReceivedListener(MessageListener listener) {
        this.messageListener = listener;
    }

    public void dispatchMessage(String message) {
        if(messageListener != null) {
            messageListener.onMessage(message);
        }
    }
}
