/*
 * Wraps the inflated layout whose root is a RelativeLayout and whose one other tracked view is the
 * RecyclerView with id shorts_list_recycle. The two-argument constructor has mapBindings fill a
 * two-slot array, with slot 0 holding the root and slot 1 the list. It then hands that array to
 * the three-argument constructor, which casts the slots into fields. All binding state is one
 * dirty-flag word: invalidateAll sets it, hasPendingBindings reads it, and executeBindings clears
 * it without touching any view.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class FragmentShortsSelectBindingImpl extends FragmentShortsSelectBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The value is the slot index in the bindings array, not a view count; slot 0 is kept for
        // the root view, so the list is stored in slot 1.
        sViewsWithIds.put(R.id.shorts_list_recycle, 1);
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout mboundView0;

    public FragmentShortsSelectBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 2 must be larger than every slot index in sViewsWithIds, or the bindings[1]
        // read below would fall outside the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    public FragmentShortsSelectBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the tag that inflation left on the root view; setRootTag then records this
        // binding on the root so a later bind on the same view can find it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets the dirty word to 1 and asks for a rebind; this runs after the field initializer,
        // so it replaces the all-ones start value.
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
            // Reports any variable id as set but stores nothing, so executeBindings has nothing to
            // apply.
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
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
