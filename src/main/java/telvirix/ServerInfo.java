package telvirix;

import java.io.Serializable;

public class ServerInfo implements Serializable, Comparable<ServerInfo>, Cloneable {
	private static final long serialVersionUID = 1L;
	
	public String type = null;
	public String name = null;
	public String host = null;
	public String id = null;
	public int port = -1;
	public String key = null;
	public long timestamp = -1;
	public int priority = 1;

	@Override
	public int compareTo(ServerInfo o) {
		if (o == null) return -1;
		
		String oId = o.getId();
		String myId = this.getId();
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
			o.id = this.id;
			o.type = this.type;
			o.name = this.name;
			o.host = this.host;
			o.port = this.port;
			o.key = this.key;
			o.timestamp = this.timestamp;
			o.priority = this.priority;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ServerInfo) {
			return toString().equals(o.toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getType() {
		return type;
	}

	public int getPriority() {
		return priority;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public String toString() {
		return id+" : "+port;
	}
}
