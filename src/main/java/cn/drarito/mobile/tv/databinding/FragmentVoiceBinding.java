/*
 * Typed handle for the fragment_voice layout: three public final views (an ImageView, a
 * LinearLayout and a FontTextView), plus static factories that either inflate the layout or attach
 * to a view that already holds it. Every inflate overload ends in inflateInternal with
 * R.layout.fragment_voice. The shorter overloads only fill in the default binding component or a
 * null parent with no attach. A concrete subclass passes the views into the constructor, so each
 * field is set once and keeps that view for the life of the binding.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.FontTextView;

public abstract class FragmentVoiceBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final FontTextView textView;

  /**
   * _localFieldCount goes straight to ViewDataBinding, where it sizes the per-field listener
   * storage; FragmentVoiceBindingImpl passes 0.
   */
  public FragmentVoiceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imageView, LinearLayout linearLayout, FontTextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageView = imageView;
    this.linearLayout = linearLayout;
    this.textView = textView;
  }

  @NonNull
  public static FragmentVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses whatever DataBindingUtil holds as the default component, which may be null when none
    // was set.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static FragmentVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // A null parent with attachToRoot false returns the tree detached, so its root gets no layout
    // params from a parent.
    return ViewDataBinding.<FragmentVoiceBinding>inflateInternal(inflater, R.layout.fragment_voice, null, false, bindingComponent);
  }

  @NonNull
  public static FragmentVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument form with the default component filled in; with attachToRoot true
    // the tree is added to root, but the binding still wraps the layout's own root view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static FragmentVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<FragmentVoiceBinding>inflateInternal(inflater, R.layout.fragment_voice, root, attachToRoot, bindingComponent);
  }

  public static FragmentVoiceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static FragmentVoiceBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // Looks the view up against R.layout.fragment_voice and casts the result, so callers get the
    // typed fields without inflating again.
    return (FragmentVoiceBinding)bind(bindingComponent, view, R.layout.fragment_voice);
  }
}
