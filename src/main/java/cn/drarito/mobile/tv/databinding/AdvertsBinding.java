/*
 * Gives typed access to the five views of R.layout.adverts (an image, a linear layout, the root
 * relative layout, a surface view and a text view) and creates or attaches that binding. The
 * inflate overloads without a component fill in DataBindingUtil's default component and pass
 * through to the deprecated ones. Those inflate the layout through ViewDataBinding.inflateInternal
 * and cast the result. The bind overloads do the same for a view that is already inflated. The
 * fields are set once by the constructor and never change.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.FontTextView;

public abstract class AdvertsBinding extends ViewDataBinding {
  @NonNull
  public final ImageView advertsImage;

  @NonNull
  public final LinearLayout llAdverts;

  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final SurfaceView surfaceViewAd;

  @NonNull
  public final FontTextView tvTime;

  /**
   * _localFieldCount goes straight to ViewDataBinding; AdvertsBindingImpl passes 0 because it
   * observes nothing.
   */
  public AdvertsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView advertsImage, LinearLayout llAdverts, RelativeLayout rootLayout,
      SurfaceView surfaceViewAd, FontTextView tvTime) {
    super(_bindingComponent, _root, _localFieldCount);
    this.advertsImage = advertsImage;
    this.llAdverts = llAdverts;
    this.rootLayout = rootLayout;
    this.surfaceViewAd = surfaceViewAd;
    this.tvTime = tvTime;
  }

  @NonNull
  public static AdvertsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static AdvertsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AdvertsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    return (AdvertsBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.adverts, null, false, bindingComponent);
  }

  @Deprecated
  @NonNull
  public static AdvertsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return (AdvertsBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.adverts, root, attachToRoot, bindingComponent);
  }

  public static AdvertsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdvertsBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    return (AdvertsBinding)bind(bindingComponent, view, R.layout.adverts);
  }
}
