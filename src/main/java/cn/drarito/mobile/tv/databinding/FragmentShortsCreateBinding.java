/*
 * Gives typed access to the fragment_shorts_create layout with no child view exposed. Every
 * inflate overload ends in ViewDataBinding.inflateInternal and every bind overload ends in the
 * layout-id bind, both with R.layout.fragment_shorts_create. FragmentShortsCreateBindingImpl keeps
 * the dirty state.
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
 * Binding for R.layout.fragment_shorts_create. The fragment only starts the camera; no view is bound.
 */
public abstract class FragmentShortsCreateBinding extends ViewDataBinding {
    /**
     * FragmentShortsCreateBindingImpl passes 0 as _localFieldCount because it tracks no observable
     * field.
     */
    public FragmentShortsCreateBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentShortsCreateBinding inflate(@NonNull LayoutInflater inflater) {
        // Ends in the component overload below, so the root is inflated with no parent and is not
        // attached.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentShortsCreateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentShortsCreateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot true and a non-null root, the inflated view is added to root;
        // otherwise root only supplies layout params.
        return ViewDataBinding.<FragmentShortsCreateBinding>inflateInternal(inflater, R.layout.fragment_shorts_create, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentShortsCreateBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentShortsCreateBinding>inflateInternal(inflater, R.layout.fragment_shorts_create, null, false, component);
    }

    public static FragmentShortsCreateBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_shorts_create inflation.
     */
    @Deprecated
    public static FragmentShortsCreateBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the data binding mapper returning the subclass registered for this
        // layout id.
        return (FragmentShortsCreateBinding)bind(component, view, R.layout.fragment_shorts_create);
    }
}
