/*
 * Describes one discovered server endpoint. Equality and hash come only from the "ip : port" text
 * of toString, so user, host, key, timestamp and version are ignored, while compareTo orders by ip
 * alone.
 */
package telvirix;

import java.io.Serializable;

public class ServerInfo implements Serializable, Comparable<ServerInfo>, Cloneable {
	private static final long serialVersionUID = 1L;
	
	public String username = null;
	public String password = null;
	public String host = null;
	public String ip = null;
	public int port = -1;
	public String key = null;
	public long timestamp = -1;
	public int version = 1;

	@Override
	public int compareTo(ServerInfo o) {
		// A null argument sorts after this object, an object with a null ip sorts after one with
		// an ip, and two null ips compare equal.
		if (o == null) return -1;
		
		String oId = o.getIp();
		String myId = this.getIp();
		if (oId == null && myId == null)
			return 0;
		if (oId == null)
			return -1;
		if (myId == null)
			return 1;
		
		return myId.compareTo(oId);
	}

	@Override
	public Object clone() {
		ServerInfo o = null;
		try {
			o = (ServerInfo) super.clone();
			o.ip = this.ip;
			o.username = this.username;
			o.password = this.password;
			o.host = this.host;
			o.port = this.port;
			o.key = this.key;
			o.timestamp = this.timestamp;
			o.version = this.version;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Null is returned only if cloning fails, which implementing Cloneable rules out here.
		return o;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ServerInfo) {
			// Example: two infos with ip "a" and port 80 are equal even when their usernames
			// differ, because both render as "a : 80".
			return toString().equals(o.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public String getIp() {
		return ip;
	}

	public String getKey() {
		return key;
	}

	public String getHost() {
		return host;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUsername() {
		return username;
	}

	public int getVersion() {
		return version;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return ip+" : "+port;
	}
}
