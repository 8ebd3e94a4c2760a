/*
 * Gives typed references to the views of the push-video layout, either by inflating that layout or
 * by attaching to a view inflated from it earlier. All inflate overloads funnel into
 * ViewDataBinding.inflateInternal and all bind overloads into the base bind, each with
 * R.layout.layout_push_video, so the instance is built by the data binding library, which chooses
 * the subclass registered for that layout.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.layout_push_video: the grid of local videos and the progress bar shown
 * (show/hide) while they load.
 */
public abstract class LayoutPushVideoBinding extends ViewDataBinding {
    /**
     * Final and set only by the constructor; LayoutPushVideoBindingImpl supplies the view mapped
     * to slot 1.
     */
    @NonNull
    public final RecyclerView videoList;

    @NonNull
    public final ContentLoadingProgressBar loadingSpinner;

    /**
     * The view arguments must already come from the inflated tree; _localFieldCount is handed to
     * the base class, and the Impl passes 0 since nothing is observed.
     */
    public LayoutPushVideoBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RecyclerView videoList, ContentLoadingProgressBar loadingSpinner) {
        super(_bindingComponent, _root, _localFieldCount);
        this.videoList = videoList;
        this.loadingSpinner = loadingSpinner;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static LayoutPushVideoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static LayoutPushVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // Reaches the four-argument overload with the default component, so it behaves like that
        // overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static LayoutPushVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot true the inflated tree is added to root; with false, root only
        // supplies layout parameters.
        return ViewDataBinding.<LayoutPushVideoBinding>inflateInternal(inflater, R.layout.layout_push_video, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static LayoutPushVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is given, so the root view is inflated detached and without parent layout
        // parameters.
        return ViewDataBinding.<LayoutPushVideoBinding>inflateInternal(inflater, R.layout.layout_push_video, null, false, component);
    }

    public static LayoutPushVideoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.layout_push_video inflation.
     */
    @Deprecated
    public static LayoutPushVideoBinding bind(@NonNull View view, @Nullable Object component) {
        return (LayoutPushVideoBinding)bind(component, view, R.layout.layout_push_video);
    }
}
