/*
 * Server-side client that sends each outgoing message to every registered session. addConnection
 * admits a session only while it is connected. Sessions sit in a concurrent set so sends can
 * iterate while others are added, and close closes and drops all of them.
 */
package telvirix;

import android.content.Context;

import config2.AppState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ServerChannel extends TelviRixClient {
	public Set<Session> connections = Collections.newSetFromMap(new ConcurrentHashMap<Session, Boolean>());

	public ServerChannel(Context context) {
		this.context = context;
	}

	@Override
	public void close() {
		super.close();
		// Copies and clears the shared set first, so sendMessage stops seeing these sessions
		// before they are closed.
		Set<Session> connections = new HashSet<Session>(this.connections);
		this.connections.clear();
		
		for (Session conn : connections) {
			try {
				conn.close();
				log("disConnect "+conn.getLoginServer()+","+conn.getIp()+":"+conn.getPort());
			} catch (Exception e) { }
		}
	}

	@Override
	public void sendMessage(JSONObject message) {
		if (message == null || connections.isEmpty()) return;
		
		for (Session connection : connections) {
			try {
				// A failure on one session is swallowed so the remaining sessions still receive
				// the message.
				postMessage(message, connection);
			} catch (Exception e) {	}
		}
	}

	public void addConnection(Session conn) {
		if (conn != null && conn.isConnected()) {
			connections.add(conn);
			log("addConnect "+conn.getLoginServer()+","+conn.getIp()+":"+conn.getPort());
		}
	}

	public final void log(String s) {
		if (AppState.isDebug()) {
			System.out.println("ServerChannel:"+s);
		}
	}

	@Override
	public Set<Session> getSessions() {
		return this.connections;
	}
}
