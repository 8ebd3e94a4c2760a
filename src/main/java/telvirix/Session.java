/*
 * Holds one TCP connection and its peer details. attachSocket takes a connected socket and fetches
 * its streams, and isConnected is true only while the socket and both streams are set. The
 * synchronized close method closes the output, the input and the socket in that order, ignoring
 * errors from each, and clears the fields. It then posts an onDisconnected call for every listener
 * to the main handler.
 */
package telvirix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Session {
    public String        loginServer = null;
    public String        ip          = null;
    /**
     * -1 marks a port that has not been set.
     */
    public int           port        = -1;
    public int           version;
    public OutputStream  output      = null;
    public InputStream   input       = null;
    public Socket        socket      = null;

    public synchronized void close() {
        // A null socket means the session was never attached or is already closed, so a second
        // close returns here without notifying listeners again.
        if (socket == null) {
            return;
        }
        OutputStream output = this.getOutput();
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            }
        }
        this.output = null;
        InputStream input = this.getInput();
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        this.input = null;
        Socket socket = this.getSocket();
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
        this.socket = null;
        // Listeners are called on the main handler, not on the thread that closed the session.
        TelviRix.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : TelviRix.getListeners()) {
                    try {
                        listener.onDisconnected(Session.this);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    public void attachSocket(Socket socket) {
        try {
            // The socket is stored before the streams are fetched, so if either getter fails,
            // close still closes the socket and reports a disconnect.
            this.socket = socket;
            this.output = socket.getOutputStream();
            this.input = socket.getInputStream();
        } catch (IOException e) {
            close();
        }
    }

    public String getLoginServer() {
        return loginServer;
    }

    public InputStream getInput() {
        return input;
    }

    public String getIp() {
        return ip;
    }

    public OutputStream getOutput() {
        return output;
    }

    public int getPort() {
        return port;
    }

    public Socket getSocket() {
        return socket;
    }

    public int getVersion() {
        return version;
    }

    public boolean isConnected() {
        return input != null && output != null && socket != null;
    }

    public void setLoginServer(String loginServer) {
        this.loginServer = loginServer;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return ip + " : " + port;
    }
}
