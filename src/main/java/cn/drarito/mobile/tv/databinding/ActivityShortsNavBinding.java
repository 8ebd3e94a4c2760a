/*
 * Exposes the views of an inflated activity_shorts_nav layout as typed final fields: a FrameLayout
 * content area, a LinearLayout bar, two TextView menu entries and one ImageView entry. The
 * constructor stores views that a subclass has already located, once each. The static inflate and
 * bind overloads pass R.layout.activity_shorts_nav to the data binding library and cast the result
 * back to this type.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.activity_shorts_nav: the fragment container and the bottom menu (main,
 * create, my).
 */
public abstract class ActivityShortsNavBinding extends ViewDataBinding {
    /**
     * Filled from slot 1 of ActivityShortsNavBindingImpl, which is looked up by
     * R.id.shorts_content.
     */
    @NonNull
    public final FrameLayout contentFragment;

    /**
     * Slot 2, found by R.id.shorts_nav_view; the three menu fields below come from slots 3 to 5.
     */
    @NonNull
    public final LinearLayout navView;

    @NonNull
    public final TextView mainMenuText;

    /**
     * The middle menu entry is an ImageView, unlike its two TextView neighbours, so it takes no
     * text.
     */
    @NonNull
    public final ImageView createMenuIcon;

    @NonNull
    public final TextView myMenuText;

    /**
     * Parameters are positional. ActivityShortsNavBindingImpl passes bindings[1] through
     * bindings[5] in this order, so reordering them without changing the subclass would put views
     * in the wrong fields or fail its casts.
     */
    public ActivityShortsNavBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FrameLayout contentFragment, LinearLayout navView, TextView mainMenuText,
            ImageView createMenuIcon, TextView myMenuText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentFragment = contentFragment;
        this.navView = navView;
        this.mainMenuText = mainMenuText;
        this.createMenuIcon = createMenuIcon;
        this.myMenuText = myMenuText;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static ActivityShortsNavBinding inflate(@NonNull LayoutInflater inflater) {
        // Chains to the component overload, which inflates with no parent and attachToRoot false.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityShortsNavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // Keeps the caller's parent and attach choice and only adds the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityShortsNavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // If attachToRoot is true, the root is added to root. Otherwise root only supplies layout
        // parameters, as with LayoutInflater.
        return ViewDataBinding.<ActivityShortsNavBinding>inflateInternal(inflater, R.layout.activity_shorts_nav, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static ActivityShortsNavBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<ActivityShortsNavBinding>inflateInternal(inflater, R.layout.activity_shorts_nav, null, false, component);
    }

    public static ActivityShortsNavBinding bind(@NonNull View view) {
        // Uses the default component, then goes through the deprecated overload below.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.activity_shorts_nav inflation.
     */
    @Deprecated
    public static ActivityShortsNavBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes view was inflated from activity_shorts_nav.
        return (ActivityShortsNavBinding)bind(component, view, R.layout.activity_shorts_nav);
    }
}
