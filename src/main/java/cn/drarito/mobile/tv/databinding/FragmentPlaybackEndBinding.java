/*
 * Gives typed access to the fragment_playback_end layout and exposes the tip text and two buttons
 * as final fields. Inflate overloads end in ViewDataBinding.inflateInternal and bind overloads end
 * in the layout-id bind, both with R.layout.fragment_playback_end. FragmentPlaybackEndBindingImpl
 * finds the three views by id and passes them to the constructor.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * Binding for R.layout.fragment_playback_end: the end-of-playback tip and its two buttons.
 */
public abstract class FragmentPlaybackEndBinding extends ViewDataBinding {
    /**
     * Set from slot 1, the view with id ep_end_tips.
     */
    @NonNull
    public final TextView endTipsText;

    /**
     * Set from slot 2, the view with id ep_next_playback_btn.
     */
    @NonNull
    public final Button nextPlaybackButton;

    /**
     * Set from slot 3, the view with id ep_to_live_btn.
     */
    @NonNull
    public final Button toLiveButton;

    /**
     * The three views arrive in slot order 1, 2, 3. The two Button parameters share a type, so
     * swapping them would bind the fields to the wrong views without any compile error.
     */
    public FragmentPlaybackEndBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView endTipsText, Button nextPlaybackButton, Button toLiveButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.endTipsText = endTipsText;
        this.nextPlaybackButton = nextPlaybackButton;
        this.toLiveButton = toLiveButton;
    }

    /**
     * Overloads without a component use DataBindingUtil's default component.
     */
    @NonNull
    public static FragmentPlaybackEndBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and leaves the root unattached.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentPlaybackEndBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static FragmentPlaybackEndBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot true and a non-null root, the inflated view is added to root;
        // otherwise root only supplies layout params.
        return ViewDataBinding.<FragmentPlaybackEndBinding>inflateInternal(inflater, R.layout.fragment_playback_end, root, attachToRoot, component);
    }

    @Deprecated
    @NonNull
    public static FragmentPlaybackEndBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentPlaybackEndBinding>inflateInternal(inflater, R.layout.fragment_playback_end, null, false, component);
    }

    public static FragmentPlaybackEndBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an R.layout.fragment_playback_end inflation.
     */
    @Deprecated
    public static FragmentPlaybackEndBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentPlaybackEndBinding)bind(component, view, R.layout.fragment_playback_end);
    }
}
