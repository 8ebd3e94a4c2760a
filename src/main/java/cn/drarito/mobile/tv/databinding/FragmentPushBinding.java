/*
 * Gives typed access to the fragment_push layout and exposes its three RelativeLayout entries as
 * final fields. Inflate overloads end in ViewDataBinding.inflateInternal and bind overloads end in
 * the layout-id bind, both with R.layout.fragment_push. FragmentPushBindingImpl finds the entries
 * by id and hands them to the constructor in slot order.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.fragment_push: one entry each for pictures, music and videos.
 */
public abstract class FragmentPushBinding extends ViewDataBinding {
    /**
     * Slot 1, the view with id relativeLayoutPicture.
     */
    @NonNull
    public final RelativeLayout pictureLayout;

    /**
     * Slot 2, the view with id relativeLayoutMusic.
     */
    @NonNull
    public final RelativeLayout musicLayout;

    /**
     * Slot 3, the view with id relativeLayoutVedio.
     */
    @NonNull
    public final RelativeLayout vedioLayout;

    /**
     * All three parameters share one type, so the order must follow slots 1 to 3; otherwise the
     * entries are silently swapped.
     */
    public FragmentPushBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RelativeLayout pictureLayout, RelativeLayout musicLayout, RelativeLayout vedioLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.pictureLayout = pictureLayout;
        this.musicLayout = musicLayout;
        this.vedioLayout = vedioLayout;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentPushBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the returned root is not attached and gets no parent layout
        // params.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentPushBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentPushBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // Inflates R.layout.fragment_push through the given component and returns the binding made
        // for it.
        return ViewDataBinding.<FragmentPushBinding>inflateInternal(inflater, R.layout.fragment_push, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentPushBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentPushBinding>inflateInternal(inflater, R.layout.fragment_push, null, false, component);
    }

    public static FragmentPushBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_push inflation.
     */
    @Deprecated
    public static FragmentPushBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the data binding mapper returning the subclass registered for
        // fragment_push.
        return (FragmentPushBinding)bind(component, view, R.layout.fragment_push);
    }
}
