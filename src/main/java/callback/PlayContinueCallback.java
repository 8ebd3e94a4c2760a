package callback;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Locale;

/**
 * Resume-position prompt of a play request. The starter of the player reads it from the extra
 * "PLAY_CONTINUE_CALLBACK" and calls resumeAt when playback resumes from a saved position; the
 * prompt then shows "last played  hh:mm:ss" in the bound TextView for a few seconds.
 * It travels in a Bundle, so the activity, view and listener it holds are transient.
 */
public class PlayContinueCallback implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How long the resume tip stays visible. */
    private static final long TIP_DURATION_MS = 5000L;

    /** How a play request treats a saved position (extra "continueTag"). */
    public enum ContinueTag {
        /** Start from the beginning; no prompt. */
        NOCONTINUE,
        /** Resume without a prompt. */
        CONTINUE,
        /** Resume and show the prompt. */
        SHOWCONFIMCONTINUE
    }

    /** Told which tag the request ended with, so the next request of the screen can reuse it. */
    public interface TagListener {
        void onTag(ContinueTag tag);
    }

    private final transient Activity activity;
    private final ContinueTag tag;
    private final transient TagListener listener;
    private transient TextView tipView;

    public PlayContinueCallback(Activity activity) {
        this(activity, ContinueTag.SHOWCONFIMCONTINUE, null);
    }

    public PlayContinueCallback(Activity activity, ContinueTag tag, TagListener listener) {
        this.activity = activity;
        this.tag = tag;
        this.listener = listener;
    }

    /** The view that shows the resume tip; null shows none. */
    public void bind(TextView view) {
        this.tipView = view;
    }

    /**
     * Playback resumes at the given position (seconds). Shows the tip only when the tag is
     * SHOWCONFIMCONTINUE, and tells the listener that the request continued.
     */
    public void resumeAt(int position) {
        final TextView view = tipView;
        if (view != null && tag == ContinueTag.SHOWCONFIMCONTINUE) {
            final String text = tipText(position);
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setText(text);
                    view.setVisibility(View.VISIBLE);
                }
            });
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }, TIP_DURATION_MS);
        }
        if (listener != null) {
            listener.onTag(ContinueTag.CONTINUE);
        }
    }

    /**
     * "last played" (string play_continue_lastplay, as on the VOD detail page) and the position as
     * hh:mm:ss; the time alone when the string is not in the resources.
     */
    private String tipText(int position) {
        String time = String.format(Locale.US, "%02d:%02d:%02d",
                position / 3600, position % 3600 / 60, position % 60);
        if (activity == null) {
            return time;
        }
        int id = activity.getResources().getIdentifier("play_continue_lastplay", "string",
                activity.getPackageName());
        return id == 0 ? time : activity.getString(id) + "   " + time;
    }
}
