/*
 * Keeps one lazily created shared LogBuffer holding a list of text lines. log has an empty body
 * and stores nothing, so getRecentLines only returns lines added to the list directly.
 */
package telvirix;

import java.util.ArrayList;
import java.util.List;

public class LogBuffer {
    public static final boolean DEBUG = false;

    public static LogBuffer instance = null;

    public List<String>     lines    = new ArrayList<String>();

    public static LogBuffer getInstance() {
        if (instance == null) {
            instance = new LogBuffer();
        }
        return instance;
    }

    public void log(String line) {
    }

    /**
     * A count that is above the list size or not positive returns every line. Lines are taken from
     * the start of the list.
     */
    public String getRecentLines(int count) {
        if (count > lines.size() || count <= 0) {
            count = lines.size();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            sb.append(lines.get(i));
            sb.append("\n");
        }
        return sb.toString();
    }
}
