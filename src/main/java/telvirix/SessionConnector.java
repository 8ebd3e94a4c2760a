/*
 * Connects to a discovered server on its own thread. run builds a Session from the ServerInfo's
 * host, ip, port and version and opens a TCP socket to that address. It wraps the session in a new
 * TelviRixClient, starts a ReadThread for it and installs the client with TelviRix.setChannel.
 * Listeners then get onConnected on the main looper. If any step throws, the session is closed,
 * the exception is stored in error, and listeners get onError instead.
 */
package telvirix;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.Socket;

public class SessionConnector extends Thread {
    /**
     * Bound to the main looper, so every listener callback from this thread runs on the main
     * thread.
     */
    public Handler     handler      = new Handler(Looper.getMainLooper());
    public ServerInfo  searchResult = null;
    public Exception   error        = null;
    public Session     session      = null;

    public SessionConnector(ServerInfo searchResult) {
        this.searchResult = searchResult;
    }

    @Override
    public void run() {
        try {
            session = new Session();
            session.setLoginServer(searchResult.getHost());
            String ip = searchResult.getIp();
            int port = searchResult.getPort();
            session.setVersion(searchResult.getVersion());
            session.setIp(ip);
            session.setPort(port);
            // The Socket constructor connects and blocks on this worker thread. A refused or
            // unresolved address lands in the catch below.
            session.attachSocket(new Socket(InetAddress.getByName(ip), port));

            TelviRixClient client = new TelviRixClient();
            client.session = session;
            new ReadThread(client, client.session).start();
            TelviRix.setChannel(client);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : TelviRix.getListeners()) {
                        try {
                            listener.onConnected(SessionConnector.this.session);
                        } catch (Exception e) {
                            // Whether any blocked plug-in does not affect other plug-in
                        }
                    }
                }
            });
        } catch (Exception e) {
            // If the socket never attached, close returns at once, so listeners see only onError
            // and no onDisconnected.
            session.close();
            error = e;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : TelviRix.getListeners()) {
                        try {
                            listener.onError(SessionConnector.this.error);
                        } catch (Exception e) {
                            // catch exception then continue procession.
                        }
                    }
                }
            });
        }
    }
}
