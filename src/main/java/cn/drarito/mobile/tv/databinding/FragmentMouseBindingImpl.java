/*
 * Binds a layout whose root FrameLayout is the only view it holds. The first constructor walks the
 * inflated tree with mapBindings into a one-slot array and passes that array to the second
 * constructor. The second constructor stores the root, tags it and marks the binding dirty.
 * mDirtyFlags is the shared state: invalidateAll sets bit 0 and asks for a rebind,
 * hasPendingBindings reports it, and executeBindings clears it, each under the instance lock.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class FragmentMouseBindingImpl extends FragmentMouseBinding {
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view ids to binding slots. Slot 0 is the root (tagged "layout/fragment_mouse_0"), the only
     * slot.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds = null;

    public long mDirtyFlags = -1L;

    @NonNull
    public final android.widget.FrameLayout mboundView0;

    public FragmentMouseBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    public FragmentMouseBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // The 0 is the count of observable local fields, so none are tracked and onFieldChange
        // never has anything to react to.
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs last so the rebind it requests sees every field already set.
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
