/*
 * Typed handle for the item_shorts_episodes layout, exposing a TextView and the RelativeLayout
 * root as public final fields. The static inflate overloads all end in inflateInternal with
 * R.layout.item_shorts_episodes; the shorter ones supply the default binding component or a null,
 * unattached parent. The bind overloads wrap a view that already holds this layout. The subclass
 * passes the views through the constructor, which stores them once.
 */
package cn.drarito.mobile.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public abstract class ItemShortsEpisodesBinding extends ViewDataBinding {
  @NonNull
  public final TextView textView;

  /**
   * Holds the layout's top view itself, so code reaching for the item root uses this field rather
   * than getRoot with a cast.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  /**
   * Parameter order is textView then rootLayout; ItemShortsEpisodesBindingImpl passes bindings[1]
   * then bindings[0] to match.
   */
  public ItemShortsEpisodesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textView, RelativeLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textView = textView;
    this.rootLayout = rootLayout;
  }

  @NonNull
  public static ItemShortsEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent, which suits an item view that an adapter
    // attaches later.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemShortsEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Passing null and false returns the tree detached, with no layout params taken from a parent.
    return ViewDataBinding.<ItemShortsEpisodesBinding>inflateInternal(inflater, R.layout.item_shorts_episodes, null, false, bindingComponent);
  }

  @NonNull
  public static ItemShortsEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true the tree is added to root, but the returned binding still wraps
    // the item's own top view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ItemShortsEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<ItemShortsEpisodesBinding>inflateInternal(inflater, R.layout.item_shorts_episodes, root, attachToRoot, bindingComponent);
  }

  public static ItemShortsEpisodesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ItemShortsEpisodesBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
    // Looks the view up against R.layout.item_shorts_episodes and casts the result to this type.
    return (ItemShortsEpisodesBinding)bind(bindingComponent, view, R.layout.item_shorts_episodes);
  }
}
