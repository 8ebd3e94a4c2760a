/*
 * Gives typed access to the views of the fragment_shorts_login layout, built either by inflating
 * that layout or by attaching to a root that was already inflated. Each inflate overload ends in
 * ViewDataBinding.inflateInternal and each bind overload ends in ViewDataBinding.bind, both keyed
 * by R.layout.fragment_shorts_login, so callers get back the concrete subclass the library picks
 * for that layout. That subclass finds the views by id and passes them to the constructor, which
 * stores them in final fields.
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
 * Binding for R.layout.fragment_shorts_login: the login page and its network-error layout (which
 * holds error_layout_refresh_btn).
 */
public abstract class FragmentShortsLoginBinding extends ViewDataBinding {
    @NonNull
    public final WebView shortsLoginWebview;

    @NonNull
    public final View errorLayout;

    /**
     * The shown subclass passes 0 for _localFieldCount because the layout observes no fields.
     */
    public FragmentShortsLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
            WebView shortsLoginWebview, View errorLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.shortsLoginWebview = shortsLoginWebview;
        this.errorLayout = errorLayout;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentShortsLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentShortsLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentShortsLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root only supplies layout parameters and the caller adds the
        // view itself; with true and a non-null root, the view is added to root at once.
        return ViewDataBinding.<FragmentShortsLoginBinding>inflateInternal(inflater, R.layout.fragment_shorts_login, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentShortsLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentShortsLoginBinding>inflateInternal(inflater, R.layout.fragment_shorts_login, null, false, component);
    }

    public static FragmentShortsLoginBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_shorts_login inflation.
     */
    @Deprecated
    public static FragmentShortsLoginBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentShortsLoginBinding)bind(component, view, R.layout.fragment_shorts_login);
    }
}
