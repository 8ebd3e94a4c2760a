/*
 * Acts as the channel for one client-side session. connect validates a ServerInfo and hands it to
 * a SessionConnector thread. sendMessage and postMessage queue JSON messages onto a lazily started
 * HandlerThread, which writes each encoded packet to the session's output stream. notifyListeners
 * posts received messages to listeners on the main handler, and close closes the session and quits
 * the send thread. All sends for one client go through one looper, so they are written in the
 * order they were posted.
 */
package telvirix;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class TelviRixClient {
    public Context          context        = null;
    public Handler          handler        = null;
    public HandlerThread    handlerThread  = null;
    public Session          session        = null;

    public static void connect(ServerInfo searchResult) {
        if (searchResult == null) {
            return;
        }

        String id = searchResult.getIp();
        int port = searchResult.getPort();
        // Only a null ip or a negative port is rejected. The connection itself is made on
        // SessionConnector's thread, so this method returns at once.
        if (id == null || port < 0) {
            return;
        }

        new SessionConnector(searchResult).start();
    }

    public void close() {
        if (session != null) {
            session.close();
            session = null;
        }
        // handler is set only after the send thread has started, so a non-null handler implies
        // there is a thread to quit.
        if (handler != null) {
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
    }

    /**
     * Returns a one-element set. When there is no session, that element is null.
     */
    public Set<Session> getSessions() {
        Set<Session> sessions = new HashSet<Session>();
        sessions.add(session);
        return sessions;
    }

    public final void postMessage(JSONObject message, Session session) {
        // Messages for a missing or disconnected session are dropped silently.
        if (message == null || session == null || !session.isConnected()) {
            return;
        }

        // The send thread is created on the first post. Its handler exists only once its looper is
        // prepared, which is why the caller waits below.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("TelviRix Send") {
                @Override
                public void onLooperPrepared() {
                    handler = new Handler(getLooper());
                    synchronized (TelviRixClient.this) {
                        TelviRixClient.this.notifyAll();
                    }
                }
            };
            handlerThread.start();
        }
        // Wait until the send thread has created its handler.
        boolean interrupted = false;
        // The loop checks handler again after each wakeup, which covers spurious wakeups and a
        // notifyAll sent before this wait began. An interrupt is remembered and restored once the
        // handler exists, so the send is not abandoned.
        synchronized (TelviRixClient.this) {
            while (handler == null) {
                try {
                    TelviRixClient.this.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        handler.post(new SendTask(message, session));
    }

    public void notifyListeners(JSONObject message) {
        if (message == null) {
            return;
        }
        TelviRix.mainHandler.post(new JsonEventNotifier(message));
    }

    public void sendMessage(JSONObject message) {
        postMessage(message, this.session);
    }

    /**
     * Runs on the main handler. A listener that throws does not stop the remaining listeners from
     * receiving the message.
     */
    public static class JsonEventNotifier implements Runnable {
        public JSONObject message = null;

        public JsonEventNotifier(JSONObject message) {
            this.message = message;
        }

        @Override
        public void run() {
            for (Listener listener : TelviRix.getListeners()) {
                try {
                    listener.onMessage(message);
                } catch (Exception e) {
                    // Whether any blocked plug-in does not affect other plug-in
                }
            }
        }
    }

    /**
     * Runs on the send thread. It encodes the message with PacketUtils and sends it in one write
     * followed by a flush. A null encoding sends nothing, and any failure closes the session,
     * which posts onDisconnected to listeners.
     */
    public static class SendTask implements Runnable {
        public JSONObject message = null;
        public Session session = null;

        public SendTask(JSONObject message, Session session) {
            this.message = message;
            this.session = session;
        }

        @Override
        public void run() {
            try {
                byte[] bytes = PacketUtils.encodePacket(message);
                if (bytes != null) {
                    OutputStream output = session.getOutput();
                    output.write(bytes);
                    output.flush();
                }
            } catch (Exception e) {
                session.close();
            }
        }
    }

}
