/*
 * Defines the typed binding for the main activity layout: it holds one field per view the layout
 * exposes (two frames, a navigation RadioGroup and its seven FontRadioButton tabs) and offers
 * static entry points that inflate or attach that layout. All inflate overloads end in
 * inflateInternal with R.layout.activity_main, and both bind overloads end in the inherited bind
 * with the same layout id. The layout-specific logic lives in ActivityMainBindingImpl.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.FontRadioButton;

public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final FrameLayout h5Frame;

  @NonNull
  public final RadioGroup navigationBar;

  @NonNull
  public final FontRadioButton radioChannel;

  @NonNull
  public final FontRadioButton radioCommunity;

  @NonNull
  public final FontRadioButton radioFavorite;

  @NonNull
  public final FontRadioButton radioHome;

  @NonNull
  public final FontRadioButton radioLibrary;

  @NonNull
  public final FontRadioButton radioMyItv;

  @NonNull
  public final FontRadioButton radioVod;

  /**
   * Takes the views already located by the subclass and stores them in the final fields, so every
   * field is set once and never reassigned.
   */
  public ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout contentFrame, FrameLayout h5Frame, RadioGroup navigationBar,
      FontRadioButton radioChannel, FontRadioButton radioCommunity, FontRadioButton radioFavorite,
      FontRadioButton radioHome, FontRadioButton radioLibrary, FontRadioButton radioMyItv,
      FontRadioButton radioVod) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentFrame = contentFrame;
    this.h5Frame = h5Frame;
    this.navigationBar = navigationBar;
    this.radioChannel = radioChannel;
    this.radioCommunity = radioCommunity;
    this.radioFavorite = radioFavorite;
    this.radioHome = radioHome;
    this.radioLibrary = radioLibrary;
    this.radioMyItv = radioMyItv;
    this.radioVod = radioVod;
  }

  /**
   * Inflates without a parent, using the default binding component set on DataBindingUtil.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Fills in the default component, then delegates to the four-argument overload.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * With a null root the layout params come from no parent, and attachToRoot only takes effect
   * when root is non-null.
   */
  @Deprecated
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  /**
   * Same as inflating with a null root and attachToRoot false, so the returned root view is
   * detached.
   */
  @Deprecated
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  /**
   * Wraps an already inflated activity_main view, using the default component.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast assumes the view was inflated from R.layout.activity_main, since the inherited bind
   * chooses the binding class from that layout id.
   */
  @Deprecated
  @NonNull
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
