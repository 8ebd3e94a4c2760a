package core.lib.mobile.app.bean;

/**
 * Result of probing one domain on the network diagnosis screen. The times are display texts
 * ("12ms"); null means the step did not happen or failed.
 */
public class DomainTestInfo {

    private String domain;
    private String ip;
    private String parseTime;
    private String connectTime;
    private String responseTime;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getParseTime() {
        return parseTime;
    }

    public void setParseTime(String parseTime) {
        this.parseTime = parseTime;
    }

    public String getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(String connectTime) {
        this.connectTime = connectTime;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }
}
