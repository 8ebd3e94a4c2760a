package app.download;

/**
 * Progress of one download thread: the byte range it loads from url and how much of it is done.
 */
public class ThreadInfo {
    public final int threadId;
    public final int startPos;
    public final int endPos;
    public final int completeSize;
    public final String url;

    public ThreadInfo(int threadId, int startPos, int endPos, int completeSize, String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.completeSize = completeSize;
        this.url = url;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getCompleteSize() {
        return completeSize;
    }

    public String getUrl() {
        return url;
    }
}
