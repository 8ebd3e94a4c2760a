package subtitle.model;

/**
 * One subtitle record: start and end time in milliseconds and its text (lines joined with "\n").
 */
public class SubtitleEntry {
    private long startTime;
    private long endTime;
    private String text;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * A record is kept when it has a time range that starts after 0 and ends after it starts, and
     * some text.
     */
    public boolean isValid() {
        return startTime > 0 && endTime > startTime && text != null;
    }
}
