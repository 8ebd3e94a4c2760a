/*
 * Keeps one shared set of view references, an image, a title, a message, a button and a root view,
 * together with an index. getInstance creates the object on first use and returns the same one
 * afterwards. Every view starts null and the index starts at -1 until the setters run.
 */
package update.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache {
    public static ViewCache instance;
    public int index = -1;
    public ImageView imageView = null;
    public TextView titleView = null;
    public TextView messageView = null;
    public TextView buttonView = null;
    public View rootView = null;

    /**
     * Returns the object stored in the public static field, creating it only while that field is
     * null.
     */
    public static ViewCache getInstance() {
        if (instance == null) {
            instance = new ViewCache();
        }
        return instance;
    }

    public TextView getButtonView() {
        return this.buttonView;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    public TextView getMessageView() {
        return this.messageView;
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public View getRootView() {
        return this.rootView;
    }

    public int getIndex() {
        return this.index;
    }

    public void setButtonView(TextView buttonView) {
        this.buttonView = buttonView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setMessageView(TextView messageView) {
        this.messageView = messageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
