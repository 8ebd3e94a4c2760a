/*
 * Binds the shorts main layout, whose RelativeLayout root holds a SwipeRefreshLayout, a
 * RecyclerView, an ImageView and a plain View. The four ids registered in the static block let
 * mapBindings place those views in slots 1-4 of a five-slot array. The array constructor casts
 * slots 1-4 for the superclass and keeps slot 0 as the root. The single dirty bit in mDirtyFlags
 * links invalidateAll, hasPendingBindings and executeBindings under the instance lock.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class FragmentShortsMainBindingImpl extends FragmentShortsMainBinding {
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view ids to binding slots. Slot 0 is the root (tagged "layout/fragment_shorts_main_0"),
     * and slots 1-4 are the id'd views, hence the count of 5 in mapBindings.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    public long mDirtyFlags = -1L;

    @NonNull
    public final android.widget.RelativeLayout mboundView0;

    static {
        // Each number is a bindings index, so reordering these entries also requires reordering
        // the casts passed to super.
        sViewsWithIds.put(R.id.refreshLayout, 1);
        sViewsWithIds.put(R.id.recyclerView, 2);
        sViewsWithIds.put(R.id.shorts_main_back_btn, 3);
        sViewsWithIds.put(R.id.shorts_first_guide, 4);
    }

    public FragmentShortsMainBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    public FragmentShortsMainBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // The casts go in the superclass constructor's parameter order, so slot 1 must be the
        // SwipeRefreshLayout and slot 4 the View; a type mismatch throws ClassCastException.
        super(bindingComponent, root, 0
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.view.View) bindings[4]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
