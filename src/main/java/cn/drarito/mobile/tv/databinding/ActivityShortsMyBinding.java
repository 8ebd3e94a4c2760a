/*
 * Gives typed access to an inflated activity_shorts_my layout, whose only bound view is its root.
 * Each inflate and bind overload hands off to a version that takes a component. That version
 * passes R.layout.activity_shorts_my to the data binding library and casts the result back to this
 * type. Subclasses such as ActivityShortsMyBindingImpl supply the constructor arguments.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.activity_shorts_my. The root is the container (shorts_my_fragment) that
 * ShortsMyActivity adds its fragment to; no other view is bound.
 */
public abstract class ActivityShortsMyBinding extends ViewDataBinding {
    /**
     * ActivityShortsMyBindingImpl passes 0 here, because the layout has no observable fields to
     * watch.
     */
    public ActivityShortsMyBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static ActivityShortsMyBinding inflate(@NonNull LayoutInflater inflater) {
        // Chains to the component overload, which inflates with no parent and attachToRoot false.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityShortsMyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // Keeps the caller's parent and attach choice and only fills in the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityShortsMyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // If attachToRoot is true, the inflated root is added to root. If it is false, root only
        // supplies layout parameters, as with LayoutInflater.
        return ViewDataBinding.<ActivityShortsMyBinding>inflateInternal(inflater, R.layout.activity_shorts_my, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ActivityShortsMyBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null parent and attachToRoot false, the returned root is detached and carries no
        // parent layout parameters.
        return ViewDataBinding.<ActivityShortsMyBinding>inflateInternal(inflater, R.layout.activity_shorts_my, null, false, component);
    }

    public static ActivityShortsMyBinding bind(@NonNull View view) {
        // Marked non-deprecated, yet it routes through the deprecated overload below with the
        // default component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.activity_shorts_my inflation.
     */
    @Deprecated
    public static ActivityShortsMyBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the library produced a binding for this layout id, so view must come
        // from activity_shorts_my.
        return (ActivityShortsMyBinding)bind(component, view, R.layout.activity_shorts_my);
    }
}
