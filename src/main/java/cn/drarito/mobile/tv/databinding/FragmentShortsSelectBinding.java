/*
 * Gives typed access to the single list view of the fragment_shorts_select layout, obtained by
 * inflating the layout or by binding a root already inflated from it. Each inflate overload ends
 * in ViewDataBinding.inflateInternal and each bind overload ends in ViewDataBinding.bind, always
 * with R.layout.fragment_shorts_select. The concrete binding the library creates for that layout
 * passes the list view to the constructor.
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

/**
 * Binding for R.layout.fragment_shorts_select: the grid of local videos to pick from.
 */
public abstract class FragmentShortsSelectBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView recyclerView;

    /**
     * The list is stored once in a final field; _localFieldCount goes to ViewDataBinding unchanged
     * and sets how many observed fields it tracks.
     */
    public FragmentShortsSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RecyclerView recyclerView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.recyclerView = recyclerView;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentShortsSelectBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentShortsSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentShortsSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot true and a non-null root, the inflated view is added to root; with
        // false, adding it is left to the caller, while root is still used for layout parameters.
        return ViewDataBinding.<FragmentShortsSelectBinding>inflateInternal(inflater, R.layout.fragment_shorts_select, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentShortsSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentShortsSelectBinding>inflateInternal(inflater, R.layout.fragment_shorts_select, null, false, component);
    }

    public static FragmentShortsSelectBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_shorts_select inflation.
     */
    @Deprecated
    public static FragmentShortsSelectBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentShortsSelectBinding)bind(component, view, R.layout.fragment_shorts_select);
    }
}
