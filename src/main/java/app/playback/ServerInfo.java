/*
 * Plain holder for a main URL and a backup URL, plus path, label and extra text.
 */
package app.playback;

public class ServerInfo {
    public String mainUrl;
    public String backupUrl;
    public String path;
    public String label;
    public String extra;
}
