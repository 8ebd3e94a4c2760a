package app.tag;

/**
 * Decodes the payload of a URI entry ("U"): the first byte selects a prefix such as "http://www."
 * (the abbreviations of the NFC Forum URI record), the rest is the UTF-8 remainder of the URI.
 */
public final class SimpleTextDecoder {

    public static final String[] URI_PREFIXES = {
            null,
            "http://www.",
            "https://www.",
            "http://",
            "https://",
            "tel:",
            "mailto:",
            "ftp://anonymous:anonymous@",
            "ftp://ftp.",
            "ftps://",
            "sftp://",
            "smb://",
            "nfs://",
            "ftp://",
            "dav://",
            "news:",
            "telnet://",
            "imap:",
            "rtsp://",
            "urn:",
            "pop:",
            "sip:",
            "sips:",
            "tftp:",
            "btspp://",
            "btl2cap://",
            "btgoep://",
            "tcpobex://",
            "irdaobex://",
            "file://",
            "urn:epc:id:",
            "urn:epc:tag:",
            "urn:epc:pat:",
            "urn:epc:raw:",
            "urn:epc:",
            "urn:nfc:",
    };

    /**
     * An unknown prefix code adds no prefix. An empty payload throws on data[0].
     */
    public static String decode(byte[] data) {
        int code = data[0] & 0xFF;
        String prefix = null;
        if (code < URI_PREFIXES.length) {
            prefix = URI_PREFIXES[code];
        }
        String rest = TagCodec.readString(data, 1, data.length - 1, "UTF8");
        return prefix == null ? rest : prefix + rest;
    }
}
