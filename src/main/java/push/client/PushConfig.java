package push.client;

import android.text.TextUtils;

public class PushConfig {

    public String host;
    public int port;
    public String[] topics;
    public String clientName;

    public String subject;
    public String payload;

    public String userName;
    public String password;

    public boolean persistent;
    public int keepAlive;
    public boolean willEnabled;

    /**
     * host and port form the broker address; clientName serves as the connect client id, the
     * filter for incoming clientid and the fallback will payload. persistent=true makes
     * PushManager.connect ask for a non-clean session.
     */
    public PushConfig(String host, int port, String[] topics, String clientName, String userName, String password, boolean persistent) {
        this.host = host;
        this.port = port;
        this.topics = topics;
        this.clientName = clientName;
        this.userName = userName;
        this.password = password;
        this.persistent = persistent;
    }

    public PushConfig(String host, int port, String topic, String clientName, String userName, String password, boolean persistent) {
        // Wraps the single topic in a one-element array; a null topic still gives a non-null
        // array.
        this(host, port, new String[]{topic}, clientName, userName, password, persistent);
    }

    public int getKeepAlive() {
        // Zero or negative becomes 120 and is written back, so the default sticks after the first
        // read.
        if (keepAlive <= 0) {
            keepAlive = 120;
        }
        return keepAlive;
    }

    public byte[] getPayloadBytes() {
        if (TextUtils.isEmpty(payload)) {
            // An empty payload falls back to clientName and is stored. If both are null, getBytes
            // throws. Bytes use the platform default charset.
            payload = clientName;
        }
        return payload.getBytes();
    }

    public String getSubject() {
        if (TextUtils.isEmpty(subject)) {
            // Default will topic when subject is empty; the default is not stored.
            return "monitor_subject";
        }
        return subject;
    }

    public String getClientName() {
        return clientName;
    }

    public String getHost() {
        return host;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isWillEnabled() {
        return willEnabled;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public String[] getTopics() {
        return topics;
    }

    public String getUserName() {
        return userName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setWillEnabled(boolean willEnabled) {
        this.willEnabled = willEnabled;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTopics(String[] topics) {
        this.topics = topics;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
