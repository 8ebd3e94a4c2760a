package app.playback;

public class StreamUrlParser {
    public String bakIp = "";
    public int bakPort = -1;
    public String ip = "";
    public int mcachePort = -1;
    public String mcacheHost = "";
    public int port = -1;
    public int frequency = 0;

    /**
     * Scheme checks are case-insensitive, but values are cut from the original string, so host
     * text keeps its case.
     */
    public static StreamUrlParser parse(String str) {
        StreamUrlParser stream = new StreamUrlParser();
        if (str.toLowerCase().startsWith("udp://")) {
            String value = str.substring(6);
            if (value.startsWith("@")) {
                value = value.substring(1);
            }
            // The ]: test selects the bracketed form, and cutting at the last colon keeps the
            // brackets, e.g. [ff02::1]:1234 gives ip [ff02::1] and port 1234. With no colon at
            // all, ip and port stay at their defaults.
            if (value.contains("]:")) {
                //路由服务器为IPV6地址时，理论上用户这样写udp://[ipv6地址]:port2
                stream.ip = value.substring(0, value.lastIndexOf(":"));
                // A non-numeric port makes Integer.valueOf throw out of parse; only the freq item
                // below is caught.
                stream.port = Integer.valueOf(value.substring(value.lastIndexOf(":") + 1), 10);
            } else if (value.contains(":")) {
                //路由服务器为IPV4地址时，用户一般这样写：udp://ipv4地址:port2
                stream.ip = value.split(":")[0];
                stream.port = Integer.valueOf(value.split(":")[1], 10);
            }
        } else if (str.toLowerCase().startsWith("multi://")) {
            String[] items = str.substring(8).split("/");
            for (String item : items) {
                // Keys are matched on a lowercased copy, and items without a colon are ignored.
                // Text values are cut from the original item after the fixed key: prefix, so they
                // keep their case and any further colons, e.g. ip:fe80::1 gives fe80::1. Numeric
                // values use only the text up to the next colon.
                String[] variables = item.toLowerCase().split(":");
                if (variables.length > 1) {
                    if (variables[0].equalsIgnoreCase("freq")) {
                        try {
                            // substring(5) skips "freq:"; a bad number leaves frequency at 0.
                            stream.frequency = Integer.parseInt(item.substring(5), 10);
                        } catch (Exception ignored) {
                        }
                    } else if (variables[0].equalsIgnoreCase("ip")) {
                        stream.ip = item.substring(3);
                    } else if (variables[0].equalsIgnoreCase("port")) {
                        // port, mcacheport and bakport are parsed without a catch, so a
                        // non-numeric value throws out of parse.
                        stream.port = Integer.parseInt(variables[1], 10);
                    } else if (variables[0].equalsIgnoreCase("mcache")) {
                        stream.mcacheHost = item.substring(7);
                    } else if (variables[0].equalsIgnoreCase("mcacheport")) {
                        stream.mcachePort = Integer.parseInt(variables[1], 10);
                    } else if (variables[0].equalsIgnoreCase("bakip")) {
                        stream.bakIp = item.substring(6);
                    } else if (variables[0].equalsIgnoreCase("bakport")) {
                        stream.bakPort = Integer.parseInt(variables[1], 10);
                    }
                }
            }
        }
        return stream;
    }
}
