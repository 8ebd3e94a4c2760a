/*
 * Concrete binding for the fragment_voice layout. The constructor that takes a root view has
 * mapBindings collect the root and three tagged views into a four-slot array. The second
 * constructor casts those slots in the order FragmentVoiceBinding expects and keeps slot 0 as the
 * RelativeLayout root. Only a dirty-flag word tracks state: it starts with all bits set,
 * invalidateAll resets it to 1 and requests a rebind, and executeBindings sets it to zero.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class FragmentVoiceBindingImpl extends FragmentVoiceBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots 1 to 3 go to the image, the toast layout and the toast text; slot 0 is left for
        // the root.
        sViewsWithIds.put(R.id.imageBtn, 1);
        sViewsWithIds.put(R.id.linearLayoutToast, 2);
        sViewsWithIds.put(R.id.textViewToast, 3);
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout mboundView0;

    public FragmentVoiceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: the root plus the three ids above, so the highest index, 3, is still inside
        // the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    public FragmentVoiceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.LinearLayout) bindings[2]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[3]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs after the field initializer, so the dirty word ends as 1, not all ones, and a
        // rebind is queued.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value makes hasPendingBindings return true until executeBindings
                // runs.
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
            // Claims every variable id without storing it; executeBindings has no expressions to
            // update.
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Clearing the word under the same lock as invalidateAll means a concurrent invalidate
            // is either seen as cleared or left pending, never half-written.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
