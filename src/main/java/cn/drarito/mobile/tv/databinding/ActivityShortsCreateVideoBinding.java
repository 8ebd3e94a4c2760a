/*
 * Binding for the activity_shorts_create_video layout, exposing an ImageView, a
 * FragmentContainerView and a TextView as typed fields. Its static factories either inflate the
 * layout or wrap an existing tree. The short forms pass DataBindingUtil.getDefaultComponent() to
 * the deprecated overloads, which hand R.layout.activity_shorts_create_video to inflateInternal or
 * bind.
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
import androidx.fragment.app.FragmentContainerView;

import cn.drarito.mobile.tv.R;

public abstract class ActivityShortsCreateVideoBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final TextView textView;

  /**
   * _localFieldCount counts observed fields; the three views are stored in parameter order.
   */
  public ActivityShortsCreateVideoBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView imageView, FragmentContainerView fragmentContainer,
      TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageView = imageView;
    this.fragmentContainer = fragmentContainer;
    this.textView = textView;
  }

  @NonNull
  public static ActivityShortsCreateVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the tree unattached for the caller to place.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityShortsCreateVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityShortsCreateVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot false, root only supplies layout parameters; with
    // true, the tree is added to it.
    return ViewDataBinding.<ActivityShortsCreateVideoBinding>inflateInternal(inflater, R.layout.activity_shorts_create_video, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivityShortsCreateVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityShortsCreateVideoBinding>inflateInternal(inflater, R.layout.activity_shorts_create_video, null, false, component);
  }

  /**
   * Wraps a view already inflated from activity_shorts_create_video.
   */
  public static ActivityShortsCreateVideoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityShortsCreateVideoBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on the library returning the binding class registered for this layout id.
    return (ActivityShortsCreateVideoBinding)bind(component, view, R.layout.activity_shorts_create_video);
  }
}
