/*
 * Binding for the activity_push_select layout: it holds typed references to nine views of that
 * layout and offers static factories to inflate the layout or wrap an existing tree. The short
 * inflate and bind forms pass DataBindingUtil.getDefaultComponent() to the deprecated overloads.
 * Those call inflateInternal or bind with R.layout.activity_push_select and let the data binding
 * library build the concrete binding.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.CamomileSpinner;
import cn.drarito.mobile.tv.widget.FontTextView;

public abstract class ActivityPushSelectBinding extends ViewDataBinding {
  @NonNull
  public final View centerLine;

  @NonNull
  public final ImageView searchAnimImage;

  @NonNull
  public final ImageView searchCloseButton;

  @NonNull
  public final CamomileSpinner searchLoading;

  @NonNull
  public final FontTextView searchTips;

  @NonNull
  public final ImageView searchTipsIcon;

  @NonNull
  public final TextView searchTipsText1;

  @NonNull
  public final TextView searchTipsText2;

  @NonNull
  public final RecyclerView selectDeviceRecyclerView;

  /**
   * Each view argument is stored as-is in its final field; _localFieldCount is the number of
   * observed fields the subclass tracks.
   */
  public ActivityPushSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View centerLine, ImageView searchAnimImage, ImageView searchCloseButton,
      CamomileSpinner searchLoading, FontTextView searchTips, ImageView searchTipsIcon,
      TextView searchTipsText1, TextView searchTipsText2, RecyclerView selectDeviceRecyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.centerLine = centerLine;
    this.searchAnimImage = searchAnimImage;
    this.searchCloseButton = searchCloseButton;
    this.searchLoading = searchLoading;
    this.searchTips = searchTips;
    this.searchTipsIcon = searchTipsIcon;
    this.searchTipsText1 = searchTipsText1;
    this.searchTipsText2 = searchTipsText2;
    this.selectDeviceRecyclerView = selectDeviceRecyclerView;
  }

  @NonNull
  public static ActivityPushSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the tree is not attached anywhere and the caller places
    // binding.getRoot() itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityPushSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPushSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot false, root only supplies layout parameters; with
    // true, the inflated tree is added to it.
    return ViewDataBinding.<ActivityPushSelectBinding>inflateInternal(inflater, R.layout.activity_push_select, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityPushSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPushSelectBinding>inflateInternal(inflater, R.layout.activity_push_select, null, false, component);
  }

  /**
   * Wraps a view already inflated from activity_push_select, as after setContentView with that
   * layout.
   */
  public static ActivityPushSelectBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPushSelectBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the library returning the binding class registered for this layout id.
    return (ActivityPushSelectBinding)bind(component, view, R.layout.activity_push_select);
  }
}
