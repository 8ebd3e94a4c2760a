/*
 * Holds the views of the fragment_shorts_main layout and creates that holder by inflating the
 * layout or by binding a root already inflated from it. Both paths go through ViewDataBinding
 * keyed by R.layout.fragment_shorts_main. The concrete subclass the library returns casts its
 * id-mapped slots to the four view types the constructor expects. The views are fixed at
 * construction, and nothing here changes them later.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.fragment_shorts_main: the pull-to-refresh video list, the back button and
 * the first-use guide.
 */
public abstract class FragmentShortsMainBinding extends ViewDataBinding {
    @NonNull
    public final SwipeRefreshLayout refreshLayout;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final ImageView backView;

    @NonNull
    public final View guideView;

    /**
     * The subclass fills these from slots 1 to 4 of its id map, in the same order as the
     * parameters, and casts each slot to the parameter's type.
     */
    public FragmentShortsMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
            SwipeRefreshLayout refreshLayout, RecyclerView recyclerView, ImageView backView,
            View guideView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
        this.backView = backView;
        this.guideView = guideView;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentShortsMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentShortsMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentShortsMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentShortsMainBinding>inflateInternal(inflater, R.layout.fragment_shorts_main, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentShortsMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Passing a null root and false means the inflated root keeps no layout parameters from
        // the XML until a parent gives it some.
        return ViewDataBinding.<FragmentShortsMainBinding>inflateInternal(inflater, R.layout.fragment_shorts_main, null, false, component);
    }

    public static FragmentShortsMainBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_shorts_main inflation.
     */
    @Deprecated
    public static FragmentShortsMainBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast holds because the library creates the subclass for this layout id, and that
        // subclass extends this class.
        return (FragmentShortsMainBinding)bind(component, view, R.layout.fragment_shorts_main);
    }
}
