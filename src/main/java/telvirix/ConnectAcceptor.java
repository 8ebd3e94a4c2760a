/*
 * Runs a TCP listening thread for a server channel. startListening binds a ServerSocket on
 * TelviRix.fallbackPort, moving up one port each time the bind fails, records the local IP and the
 * bound port, and starts the thread. The run loop accepts each connection, wraps its socket in a
 * Session, starts a ReadThread for it, registers it with the channel and posts a connected notice
 * to listeners on the main handler. stopListening sets the shared stopped flag and closes the
 * socket to break the blocking accept. It then waits on this object until run has cleared the
 * fields and called notifyAll.
 */
package telvirix;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import app.device.NetworkUtils;
import util.StringUtils;

public class ConnectAcceptor extends Thread {
    /**
     * volatile because run reads the channel on the accept thread while start and stop run on the
     * caller's thread.
     */
    public volatile ServerChannel channel      = null;
    public ServerSocket           serverSocket = null;

    /**
     * localIp and port hold real values only after a successful bind. They go back to null and 0
     * on stop or failure.
     */
    public String                 localIp      = null;
    public int                    port         = 0;
    /**
     * Starts true, so the first startListening call goes ahead. The run loop keeps accepting while
     * this flag is false.
     */
    public volatile boolean       stopped      = true;

    public ConnectAcceptor(ServerChannel channel) {
        this.setName("TelviRix ConnentAcceptThread");
        this.channel = channel;
    }

    public void startListening() {
        // This unsynchronized check makes a call on an already running acceptor return at once.
        if (!stopped) {
            return;
        }

        synchronized (this) {
            try {
                try {
                    stopped = false;
                    // The port comes from the static TelviRix.fallbackPort, and the retry below
                    // writes back into it, so later binds start from the last port tried.
                    serverSocket = new ServerSocket(TelviRix.fallbackPort);

                    // A null or empty local IP counts as failure: the outer catch closes the new
                    // socket and resets every field.
                    localIp = NetworkUtils.getLocalIp();
                    if (StringUtils.isEmpty(localIp)) {
                        throw new RuntimeException("get Local IP Error");
                    }

                    port = serverSocket.getLocalPort();
                    this.start();
                } catch (BindException bex) {
                    // Ports are tried one at a time up to 65534. For example, if the current port
                    // and the next one are both busy, the third recursive call binds the port two
                    // above. A failure inside the recursion reaches the outer catch and is wrapped
                    // again.
                    if (TelviRix.fallbackPort < 65534) {
                        TelviRix.fallbackPort += 1;
                        // Reset the flag so the retry on the next port is not skipped.
                        stopped = true;
                        startListening();
                    } else {
                        throw new RuntimeException(bex);
                    }
                }
            } catch (Exception e) {
                // Any failure other than a bind retry closes the socket, if one was created, and
                // restores the stopped state before rethrowing wrapped in RuntimeException.
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                serverSocket = null;
                channel = null;
                localIp = null;
                port = 0;
                stopped = true;

                throw new RuntimeException(e);
            }
        }
    }

    public void stopListening() {
        if (stopped) {
            return;
        }

        synchronized (this) {
            // Setting the flag before closing the socket means run sees stopped when accept throws
            // and leaves its loop.
            stopped = true;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (serverSocket != null) {
                    // wait releases this object's lock so that run can enter its final
                    // synchronized block. run's notifyAll then wakes this call.
                    wait();
                }
            } catch (InterruptedException e) {
            }

            serverSocket = null;
            channel = null;
            localIp = null;
            port = 0;
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            Socket socket = null;
            try {
                // accept blocks until a client connects. Closing serverSocket from stopListening
                // makes accept throw, which ends the loop.
                socket = serverSocket.accept();

                Session session = new Session();
                session.setIp(socket.getInetAddress().getHostAddress());
                session.setPort(socket.getPort());
                session.attachSocket(socket);
                // If attachSocket could not get the streams, the session has already closed its
                // socket, so the connection is skipped.
                if (!session.isConnected()) {
                    continue;
                }

                // The ReadThread starts before the session is registered with the channel and
                // before listeners are told about it.
                new ReadThread(channel, session).start();
                channel.addConnection(session);
                TelviRix.mainHandler.post(new ConnectionNotifier(session));
            } catch (Exception e) {
                LogBuffer.getInstance().log("ConnentAcceptThread:" + e.getMessage());
                e.printStackTrace();
                // A failure after a successful accept drops only that socket and keeps listening.
                // A failure with no socket, such as accept throwing after the close, stops the
                // loop.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }
                if (!stopped) {
                    stopped = true;
                }
            }
        }

        // This final cleanup runs under the lock, and its notifyAll wakes a stopListening call
        // blocked in wait.
        synchronized (this) {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.notifyAll();
            serverSocket = null;
            channel = null;
            localIp = null;
            port = 0;
        }
    }

    /**
     * Runs on the main handler and calls onConnected on every listener. An exception from one
     * listener is swallowed, so the remaining listeners are still called.
     */
    public class ConnectionNotifier implements Runnable {

        public Session session = null;

        public ConnectionNotifier(Session session) {
            this.session = session;
        }

        @Override
        public void run() {
            for (Listener listener : TelviRix.getListeners()) {
                try {
                    listener.onConnected(session);
                } catch (Exception e) {
                }
            }
        }
    }

    public String getLocalIp() {
        return localIp;
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getPort() {
        return port;
    }
}
