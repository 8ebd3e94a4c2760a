package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container of an advert on a page. AdvertsManager activates every AdvertsView of an activity
 * when the activity resumes and deactivates them when it is destroyed; a deactivated view is
 * hidden.
 */
public class AdvertsView extends FrameLayout {

    public boolean active = false;

    public AdvertsView(Context context) {
        super(context);
    }

    public AdvertsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void activate() {
        active = true;
        setVisibility(VISIBLE);
    }

    public void deactivate() {
        active = false;
        setVisibility(GONE);
    }
}
