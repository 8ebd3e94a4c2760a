/*
 * Exposes the views of the fragment_shorts_my layout to callers and produces them either by
 * inflating that layout or by wrapping a root inflated from it earlier. The inflate overloads
 * funnel into ViewDataBinding.inflateInternal and the bind overloads into ViewDataBinding.bind,
 * each with R.layout.fragment_shorts_my. The object returned is the subclass the library builds
 * for that layout, and its constructor supplies the two views found by id.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.fragment_shorts_my: the "my" page and its network-error layout (which holds
 * error_layout_refresh_btn).
 */
public abstract class FragmentShortsMyBinding extends ViewDataBinding {
    @NonNull
    public final WebView shortsMyWebview;

    @NonNull
    public final View errorLayout;

    /**
     * The shown subclass passes 0 for _localFieldCount, as the layout observes nothing; the two
     * views are stored once and never reassigned.
     */
    public FragmentShortsMyBinding(Object _bindingComponent, View _root, int _localFieldCount,
            WebView shortsMyWebview, View errorLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.shortsMyWebview = shortsMyWebview;
        this.errorLayout = errorLayout;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentShortsMyBinding inflate(@NonNull LayoutInflater inflater) {
        // Goes through the deprecated component overload, so this call inflates without a parent
        // and the root gets no layout parameters from the XML.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentShortsMyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentShortsMyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentShortsMyBinding>inflateInternal(inflater, R.layout.fragment_shorts_my, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentShortsMyBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentShortsMyBinding>inflateInternal(inflater, R.layout.fragment_shorts_my, null, false, component);
    }

    public static FragmentShortsMyBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_shorts_my inflation.
     */
    @Deprecated
    public static FragmentShortsMyBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentShortsMyBinding)bind(component, view, R.layout.fragment_shorts_my);
    }
}
