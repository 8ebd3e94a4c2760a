/*
 * Listens on a UDP port for replies to a server search. startReceiving binds a DatagramSocket on
 * port, counting upward while the port is taken, and starts the thread. run receives each datagram
 * and decodes it with ServerSearchManager.parsePacket. It keeps only messages whose field a is
 * stb_info, copies their fields into a ServerInfo and posts that to every listener on the main
 * handler. stopReceiving closes the socket to break the blocking receive and waits until run has
 * cleaned up and called notifyAll.
 */
package telvirix;

import android.util.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONObject;

public class SearchReplyReceiver extends Thread {
    public static final int    BUFFER_SIZE   = 1024;
    /**
     * A single buffer is reused for every datagram, so a packet's bytes stay valid only until the
     * next receive call.
     */
    public byte[]              buffer        = new byte[BUFFER_SIZE];
    public DatagramSocket      socket        = null;

    /**
     * This is the starting port. startReceiving raises it after each BindException, so getPort
     * reports the port actually bound.
     */
    public int                 port          = 45232;
    public volatile boolean    stopped       = true;

    public SearchReplyReceiver() {
        setName("ClientReadSearchManager");
    }

    public void stopReceiving() {
        if (stopped) {
            return;
        }
        synchronized (this) {
            stopped = true;
            // Closing the socket makes the blocked receive throw IOException, which ends the run
            // loop.
            if (socket != null) {
                if (!socket.isClosed()) {
                    socket.close();
                }
                socket.disconnect();
            }
            try {
                if (socket != null) {
                    // wait releases the lock so that run's final synchronized block can execute
                    // and call notifyAll.
                    wait();
                }
            } catch (InterruptedException e) {
            }
            socket = null;
        }
    }

    public void startReceiving() {
        if (!stopped) {
            Log.d("itvappremote", "ClientReadSearchThread startRead() failed");
            return;
        }

        synchronized (this) {
            // Loops until a bind succeeds. Past 65535 the DatagramSocket constructor rejects the
            // port, and that error restores the stopped state and is rethrown wrapped.
            while (true) {
                try {
                    stopped = false;
                    socket = new DatagramSocket(port);
                    this.start();
                    break;
                } catch (BindException e) {
                    port += 1;
                } catch (Exception e) {
                    if (socket != null) {
                        socket.close();
                    }
                    socket = null;
                    stopped = true;
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void run() {
        Log.d("itvappremote", "ClientReadSearchThread run() success");
        while (!stopped) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setReceiveBufferSize(BUFFER_SIZE);
                // 接受服务器响应的数据
                socket.receive(packet);
                // A null result from parsePacket, or any action name other than stb_info, skips
                // the datagram.
                JSONObject message = ServerSearchManager.parsePacket(packet);
                if (message == null || !"stb_info".equals(message.optString("a"))) {
                    continue;
                }

                ServerInfo server = new ServerInfo();
                server.timestamp = System.currentTimeMillis();
                server.username = message.optString("username");
                server.password = message.optString("password");
                server.key = message.optString("mcid");
                server.ip = message.optString("ip");
                server.port = message.optInt("port");
                String version = message.optString("v");
                // The version arrives as text that may hold a decimal; for example 2.5 is
                // truncated to 2. A missing version comes back from optString as an empty string
                // and leaves version unset.
                if (!isNullOrEmpty(version)) {
                    server.version = (int) Double.parseDouble(version);
                }
                server.host = message.optString("login_server");
                TelviRix.mainHandler.post(new SearchResultNotifier(server));
            } catch (IOException e) {
                Log.d("itvappremote", "ClientReadSearchThread exception:" + e.getMessage());
                if (!stopped) {
                    stopped = true;
                }
            } catch (Exception e) {
                Log.d("itvappremote", "ClientReadSearchThread exception:" + e.getMessage());
            }
        }
        // Cleans up under the lock, then wakes a stopReceiving call waiting on this object.
        synchronized (this) {
            if (socket != null) {
                if (!socket.isClosed()) {
                    socket.close();
                }
                socket.disconnect();
            }
            this.notifyAll();
            socket = null;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public final boolean isNullOrEmpty(String s) {
        return (s == null || s.isEmpty());
    }

    public int getPort() {
        return port;
    }

    /**
     * Runs on the main handler. A listener that throws does not keep the remaining listeners from
     * receiving the ServerInfo.
     */
    public static class SearchResultNotifier implements Runnable {
        public ServerInfo server = null;

        public SearchResultNotifier(ServerInfo server) {
            this.server = server;
        }

        @Override
        public void run() {
            for (Listener listener : TelviRix.getListeners()) {
                try {
                    listener.onServerInfo(server);
                } catch (Exception e) {
                }
            }
        }
    }
}
