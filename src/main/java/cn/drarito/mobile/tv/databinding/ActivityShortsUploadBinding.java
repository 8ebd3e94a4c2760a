/*
 * Holds typed references to the nine id'd views of an inflated activity_shorts_upload layout. They
 * are the back controls, an upload button, an image with a delete button, a text field, and a row
 * with a SeekBar and a progress label. A subclass resolves the views and hands them to the
 * constructor, which stores each in a final field. The static factories route through the data
 * binding library with R.layout.activity_shorts_upload and cast the result back to this type.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.activity_shorts_upload: title bar, cover, description and the upload
 * progress row.
 */
public abstract class ActivityShortsUploadBinding extends ViewDataBinding {
    /**
     * Slot 1 in ActivityShortsUploadBindingImpl, found by R.id.shorts_upload_back. The fields
     * below follow in slots 2 to 9, in declaration order.
     */
    @NonNull
    public final ImageView backButton;

    @NonNull
    public final TextView backText;

    /**
     * Slot 3 and declared as a Button, so the view behind R.id.shorts_upload_btn must be a Button
     * or the subclass cast fails.
     */
    @NonNull
    public final Button uploadButton;

    @NonNull
    public final ImageView uploadImage;

    @NonNull
    public final ImageView deleteButton;

    /**
     * Slot 6; editText holds an EditText, so any text it shows is read and written through this
     * field.
     */
    @NonNull
    public final EditText editText;

    /**
     * Slot 7 (R.id.shorts_upload_seek_layout); seekBar and progressText come from slots 8 and 9.
     */
    @NonNull
    public final LinearLayout seekLayout;

    @NonNull
    public final SeekBar seekBar;

    @NonNull
    public final TextView progressText;

    /**
     * Arguments are positional. ActivityShortsUploadBindingImpl passes bindings[1] through
     * bindings[9] in exactly this order, so with 10 slots, slot 0 (the root) is the only one not
     * stored here. Reordering these parameters without the subclass would swap views between
     * fields or break its casts.
     */
    public ActivityShortsUploadBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView backButton, TextView backText, Button uploadButton, ImageView uploadImage,
            ImageView deleteButton, EditText editText, LinearLayout seekLayout, SeekBar seekBar,
            TextView progressText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backButton = backButton;
        this.backText = backText;
        this.uploadButton = uploadButton;
        this.uploadImage = uploadImage;
        this.deleteButton = deleteButton;
        this.editText = editText;
        this.seekLayout = seekLayout;
        this.seekBar = seekBar;
        this.progressText = progressText;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static ActivityShortsUploadBinding inflate(@NonNull LayoutInflater inflater) {
        // Chains to the component overload, which inflates with no parent and attachToRoot false.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityShortsUploadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // Keeps the caller's parent and attach choice and adds only the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityShortsUploadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // If attachToRoot is true, the root is added to root. Otherwise root only supplies layout
        // parameters, as with LayoutInflater.
        return ViewDataBinding.<ActivityShortsUploadBinding>inflateInternal(inflater, R.layout.activity_shorts_upload, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ActivityShortsUploadBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<ActivityShortsUploadBinding>inflateInternal(inflater, R.layout.activity_shorts_upload, null, false, component);
    }

    public static ActivityShortsUploadBinding bind(@NonNull View view) {
        // Uses the default component, then goes through the deprecated overload below.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.activity_shorts_upload inflation.
     */
    @Deprecated
    public static ActivityShortsUploadBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes view came from activity_shorts_upload.
        return (ActivityShortsUploadBinding)bind(component, view, R.layout.activity_shorts_upload);
    }
}
