/*
 * Defines the typed binding for the search screen layout: fields for the back and search buttons,
 * the keyword input, a loading view, a no-data label, a retry view and the results RecyclerView.
 * The static inflate overloads all end in inflateInternal with R.layout.search, and both bind
 * overloads end in the inherited bind with the same layout id. SearchBindingImpl supplies the view
 * lookup and the binding life cycle.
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

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.FontEditText;
import cn.drarito.mobile.tv.widget.FontTextView;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

public abstract class SearchBinding extends ViewDataBinding {
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final FontEditText inputKeyword;

  @NonNull
  public final ItvLoadingView loading;

  @NonNull
  public final FontTextView noData;

  @NonNull
  public final View retry;

  @NonNull
  public final ImageView searchAction;

  @NonNull
  public final RecyclerView searchRecyclerView;

  /**
   * Stores the views located by the subclass; every field is final and set only here.
   */
  public SearchBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView btnBack, FontEditText inputKeyword, ItvLoadingView loading, FontTextView noData,
      View retry, ImageView searchAction, RecyclerView searchRecyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBack = btnBack;
    this.inputKeyword = inputKeyword;
    this.loading = loading;
    this.noData = noData;
    this.retry = retry;
    this.searchAction = searchAction;
    this.searchRecyclerView = searchRecyclerView;
  }

  /**
   * Inflates without a parent, using the default component from DataBindingUtil.
   */
  @NonNull
  public static SearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Supplies the default component and delegates to the four-argument overload.
   */
  @NonNull
  public static SearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * attachToRoot only has an effect when root is non-null.
   */
  @Deprecated
  @NonNull
  public static SearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SearchBinding>inflateInternal(inflater, R.layout.search, root, attachToRoot, component);
  }

  /**
   * Passes a null root and attachToRoot false, so the result is not attached to any parent.
   */
  @Deprecated
  @NonNull
  public static SearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<SearchBinding>inflateInternal(inflater, R.layout.search, null, false, component);
  }

  /**
   * Wraps an existing view with the default component.
   */
  @NonNull
  public static SearchBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast holds only for a view inflated from R.layout.search.
   */
  @Deprecated
  @NonNull
  public static SearchBinding bind(@NonNull View view, @Nullable Object component) {
    return (SearchBinding)bind(component, view, R.layout.search);
  }
}
