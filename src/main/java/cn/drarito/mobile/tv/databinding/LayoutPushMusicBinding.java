/*
 * Wraps the music list view of the layout_push_music layout, created by inflating that layout or
 * by binding a root already inflated from it. The factory methods all resolve through
 * ViewDataBinding with R.layout.layout_push_music. The library returns the concrete subclass for
 * that layout, which maps slot 1 to the list and passes it to the constructor.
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
 * Binding for R.layout.layout_push_music: the list of local music.
 */
public abstract class LayoutPushMusicBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView musicList;

    /**
     * The shown subclass passes 0 for _localFieldCount, since the layout observes no fields.
     */
    public LayoutPushMusicBinding(Object _bindingComponent, View _root, int _localFieldCount,
            RecyclerView musicList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.musicList = musicList;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static LayoutPushMusicBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static LayoutPushMusicBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static LayoutPushMusicBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<LayoutPushMusicBinding>inflateInternal(inflater, R.layout.layout_push_music, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static LayoutPushMusicBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // A null root with attachToRoot false returns a detached view whose root has no layout
        // parameters from the XML.
        return ViewDataBinding.<LayoutPushMusicBinding>inflateInternal(inflater, R.layout.layout_push_music, null, false, component);
    }

    public static LayoutPushMusicBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.layout_push_music inflation.
     */
    @Deprecated
    public static LayoutPushMusicBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast holds because the subclass the library builds for this layout id extends this
        // class.
        return (LayoutPushMusicBinding)bind(component, view, R.layout.layout_push_music);
    }
}
