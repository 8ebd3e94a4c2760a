/*
 * Playlist entry made of a URL, a priority and a title; the constructor leaves the title null.
 */
package app.playback;

public class PlaylistItem {

    public String url;
    public String title;
    public int priority;

    public PlaylistItem(String url, int priority) {
        this.url = url;
        this.priority = priority;
    }
}
