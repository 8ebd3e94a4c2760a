/*
 * Gives typed references to the views of the push-picture layout, either by inflating that layout
 * or by attaching to a view already inflated from it. Every inflate overload ends in
 * ViewDataBinding.inflateInternal and every bind overload in the base bind, both with
 * R.layout.layout_push_picture, so the returned object is created by the data binding library,
 * which picks the concrete subclass for that layout.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.CamomileSpinner;

/**
 * Binding for R.layout.layout_push_picture: the grid of local pictures and the spinner shown while
 * they load.
 */
public abstract class LayoutPushPictureBinding extends ViewDataBinding {
    /**
     * Assigned once in the constructor; LayoutPushPictureBindingImpl passes the view it found in
     * slot 1.
     */
    @NonNull
    public final RecyclerView photoGrid;

    @NonNull
    public final CamomileSpinner loadingSpinner;

    /**
     * Subclasses call this with the views already located in the inflated tree; _localFieldCount
     * goes to the base class, and the Impl passes 0 because the layout observes no fields.
     */
    public LayoutPushPictureBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RecyclerView photoGrid, CamomileSpinner loadingSpinner) {
        super(_bindingComponent, _root, _localFieldCount);
        this.photoGrid = photoGrid;
        this.loadingSpinner = loadingSpinner;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static LayoutPushPictureBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static LayoutPushPictureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static LayoutPushPictureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root only supplies layout parameters and the returned binding's
        // root view stays without a parent.
        return ViewDataBinding.<LayoutPushPictureBinding>inflateInternal(inflater, R.layout.layout_push_picture, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static LayoutPushPictureBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // A null parent means the root view is inflated with no parent layout parameters and is
        // not attached anywhere.
        return ViewDataBinding.<LayoutPushPictureBinding>inflateInternal(inflater, R.layout.layout_push_picture, null, false, component);
    }

    public static LayoutPushPictureBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.layout_push_picture inflation.
     */
    @Deprecated
    public static LayoutPushPictureBinding bind(@NonNull View view, @Nullable Object component) {
        return (LayoutPushPictureBinding)bind(component, view, R.layout.layout_push_picture);
    }
}
