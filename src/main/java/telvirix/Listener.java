/*
 * Callback contract for connection events; ListenerAdapter gives every callback an empty body, so
 * a subclass overrides only the events it needs.
 */
package telvirix;

import org.json.JSONObject;

public interface Listener {
	
	abstract class ListenerAdapter implements Listener {
		@Override
		public void onServerInfo(ServerInfo server) { }

		@Override
		public void onConnected(Session conn) { }

		@Override
		public void onError(Exception e) { }

		@Override
		public void onDisconnected(Session conn) { }

		@Override
		public void onMessage(JSONObject message) { }
	}
	
	void onServerInfo(ServerInfo server);
	void onConnected(Session conn);
	void onDisconnected(Session conn);
	void onMessage(JSONObject message);
	void onError(Exception e);
}
