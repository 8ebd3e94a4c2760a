/*
 * Static facade that owns the single local server. That server is a channel sending messages to
 * connected sessions, an acceptor for incoming connections, and a UDP searcher that advertises the
 * acceptor's address. startServerWithStatus starts these plus a watchdog, and restartServer tears
 * them down and rebuilds them from the saved login details. Start, stop and restart all serialise
 * on lock. The class also runs the discovery pair of request sender and reply receiver, and holds
 * the registered listeners.
 */
package telvirix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import config2.AppState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TelviRix {

	public static final String VERSION = "1.0";
	
	public static final String CHARSET = "UTF-8";
	
	public static final int SEARCH_PORT = 45231;

	public static int SEARCH_PORT2 = 45232;

	// 本机TCP服务的起始端口，被占用时ConnectAcceptor逐个加一
	public static int fallbackPort = 12121;

	/**
	 * Monitor shared with StatusCheckThread, so a status check never interleaves with a start,
	 * stop or restart.
	 */
	public static Object lock = new Object();
	
	// 主线程队列
	public static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public static Set<Listener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<Listener, Boolean>());
	public static SearchRequestSender pusher = null;
	public static SearchReplyReceiver puller = null;
	public static ServerSearchManager serverSearcher = null;
	public static ConnectAcceptor serverConnector = null;
	public static StatusCheckThread checkThread = null;

	public static TelviRixClient channel = null;
	public static Context context = null;
	public static String usr = null;
	public static String pwd = null;
	public static String mcId = null;
	public static String remoteIp = null;
	/**
	 * Marks the desired state, not the observed one. It is set before startServer and stays true
	 * even if startup fails, so the watchdog keeps retrying.
	 */
	public static volatile boolean localServerRunning = false;
	
	public static void startServerWithStatus(Context c, String usr, String pwd, String mcId, String remoteIp) {
		synchronized (lock) {
			// A second start while running is ignored, so the login details from the first call
			// stay in use.
			if (localServerRunning) return;
			localServerRunning = true;
			startServer(c, usr, pwd, mcId, remoteIp);
			checkThread = new StatusCheckThread();
			checkThread.start();
		}
	}
	
	public static void stopServerWithStatus() {
		synchronized (lock) {
			if (!localServerRunning) return;
			if (checkThread != null) {
				checkThread.shutdown();
				checkThread = null;
			}
			// Cleared before stopping, so a restart already waiting on lock returns without
			// rebuilding.
			localServerRunning = false;
			stopServer();
		}
	}
	
	public static void startServer(Context c, String u, String p, String m, String r) {
		usr = u;
		pwd = p;
		mcId = m;
		remoteIp = r;
		context = c;
		
		try {
			// The acceptor must be listening before the searcher is built, because the searcher's
			// reply embeds the acceptor's local IP and port.
			channel = new ServerChannel(context);
			serverConnector = new ConnectAcceptor((ServerChannel)channel);
			serverConnector.startListening();
	
			serverSearcher = new ServerSearchManager(u, p, m, r, serverConnector.getLocalIp(), serverConnector.getPort(), c);
			serverSearcher.startSearch();
			
			log("TelviRix ServerStart OK");
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure tears down whatever was created and leaves the three fields null, which
			// the watchdog treats as a reason to restart.
			if (channel != null) { try { channel.close(); } catch (Exception exc) {} channel = null; }
			if (serverConnector != null) { try { serverConnector.stopListening(); } catch (Exception exc) {} serverConnector = null; }
			if (serverSearcher != null) { try { serverSearcher.stopSearch(); } catch (Exception exc) {} serverSearcher = null; }
			log("TelviRix ServerStart Error");
		}
	}
	
	public static void stopServer() {
		if (channel != null) { try { channel.close(); } catch (Exception e) {} channel = null; }
		if (serverConnector != null) { try { serverConnector.stopListening(); } catch (Exception e) {} serverConnector = null; }
		if (serverSearcher != null) { try { serverSearcher.stopSearch(); } catch (Exception e) {} serverSearcher = null; }
		
		// The saved details are cleared, so only a new startServer call supplies them again.
		context = null;
		usr = null;
		pwd = null;
		mcId = null;
		remoteIp = null;
		channel = null;
	}
	
	public static void sendServerInfo(String username, String host, String ip, int port, String loginServer) {
		ServerInfo server = new ServerInfo();
		server.username = username;
		server.host = host;
		server.ip = ip;
		server.port = port;
		// The login server is carried in the key field.
		server.key = loginServer;
		connect(server);
	}
	
	public static void connect(ServerInfo s) {
		if (s == null) throw new RuntimeException("Server is null");
		TelviRixClient.connect(s);
	}
	
	public static void disconnectChannel() {
		if (channel != null) {
			channel.close();
		}
	}
	
	public static void dispatchMessage(JSONObject j) {
		if (j != null && channel != null) {
			channel.sendMessage(j);
		}
	}
	
	public static void setChannel(TelviRixClient c) {
		// Closes the previous channel before replacing it, so the old one does not stay open
		// alongside the new one.
		if (channel != null) {
			channel.close();
			channel = null;
		}
		channel = c;
	}
	
	public static Set<Session> getConnections() {
		// With no channel, returns a fresh empty set rather than null.
		if (channel == null) return new HashSet<Session>();
		return channel.getSessions();
	}
	
	public static void addListener(Listener l) {
		if (l != null) {
			listeners.add(l);
		}
	}
	
	public static void removeListener(Listener l) {
		if (l != null) listeners.remove(l);
	}
	
	public static void clearListeners() {
		listeners.clear();
	}
	
	public static Set<Listener> getListeners() {
		return listeners;
	}
	
	/**
	 * 启动广播
	 */
	public static void startSearch(Context c) {
		Log.d("itvappremote", "TelviRix.startSearche()");
		try {
			// Starts only when either half is missing; the receiver starts first because the
			// sender is given the receiver's port.
			if (pusher == null || puller == null) {
				pusher = new SearchRequestSender(c);
				puller = new SearchReplyReceiver();
				puller.startReceiving();
				int port = puller.getPort();
				pusher.startSending(port);
			}
		} catch (Exception e) {
			// If any step throws, both halves are stopped and cleared so a later call starts over.
			if (pusher != null) {
				try {
					pusher.stopSending();
				} catch (Exception ex) {
				}
				pusher = null;
			}
			if (puller != null) {
				try {
					puller.stopReceiving();
				} catch (Exception ex) {
				}
				puller = null;
			}
		}
	}
	
	public static boolean isRunning() {
		return localServerRunning;
	}

	/**
	 * 停止广播
	 */
	public static void stopSearch() {
		if (pusher != null) {
			try {
				pusher.stopSending();
			} catch (Exception e) {
			}
			pusher = null;
		}
		if (puller != null) {
			try {
				puller.stopReceiving();
			} catch (Exception e) {
			}
			puller = null;
		}
	}
	
	public static Context getContext() {
		return context;
	}

	public static String getUsername() {
		return usr;
	}

	public static String getPassword() {
		return pwd;
	}

	public static String getMcId() {
		return mcId;
	}

	public static String getIp() {
		return remoteIp;
	}

	public static void log(String s) {
		if (AppState.isDebug()) {
			System.out.println("TelviRix:"+s);
		}
		LogBuffer.getInstance().log("TelviRix:"+s);
	}

	public static void restartServer() {
		synchronized (lock) {
			if (!localServerRunning) return;
			try {
				// Runs only while localServerRunning is already true; the details are read before
				// stopServer clears them and are passed back into startServer.
				localServerRunning = true;
				Context c = getContext();
				String u = getUsername();
				String p = getPassword();
				String m = getMcId();
				String r = getIp();
				stopServer();
				startServer(c, u, p, m, r);
				log("TelviRix.restartServer()");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
