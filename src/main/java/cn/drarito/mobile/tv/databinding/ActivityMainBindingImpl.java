/*
 * Implements the main-layout binding by locating its views once and passing them to
 * ActivityMainBinding. The static table maps view ids to slots in a bindings array, and
 * mapBindings fills that array from the root view. The dirty-flag methods keep the data-binding
 * life cycle going even though executeBindings has no expressions to evaluate. mDirtyFlags is read
 * and written only under the instance lock.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class ActivityMainBindingImpl extends ActivityMainBinding {

    /**
     * Null, so mapBindings looks for no included sub-layouts.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array; slot 0 is left for the root
        // LinearLayout, so ids fill slots 1 to 10.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.h5_frameLayout, 1);
        sViewsWithIds.put(R.id.content, 2);
        sViewsWithIds.put(R.id.navigation_bar, 3);
        sViewsWithIds.put(R.id.radio_home, 4);
        sViewsWithIds.put(R.id.radio_channel, 5);
        sViewsWithIds.put(R.id.radio_vod, 6);
        sViewsWithIds.put(R.id.radio_community, 7);
        sViewsWithIds.put(R.id.radio_library, 8);
        sViewsWithIds.put(R.id.radio_favorite, 9);
        sViewsWithIds.put(R.id.radio_myitv, 10);
    }
    @NonNull
    public final android.widget.LinearLayout rootLayout;

    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 11 is the root slot plus the ten id slots; every index the other constructor
        // reads must be below it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    public ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order matches the superclass parameters, not the slot order: for example
        // contentFrame is slot 2 (R.id.content) and h5Frame is slot 1.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.RadioGroup) bindings[3]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[5]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[7]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[9]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[4]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[8]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[10]
            , (cn.drarito.mobile.tv.widget.FontRadioButton) bindings[6]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Clears the root's tag, so the tag no longer marks the view once the binding has taken it
        // over.
        this.rootLayout.setTag(null);
        // Attaches this binding to the root view, which later bind or getBinding calls on that
        // view rely on.
        setRootTag(root);
        // Runs after the field initializer, so mDirtyFlags becomes 1 and a rebind is scheduled.
        invalidateAll();
    }

    /**
     * Marks the single dirty bit under the lock, then asks the base class to schedule
     * executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * True from construction until executeBindings has cleared the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores nothing and returns true for every variable id.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    /**
     * With zero local fields passed to the superclass, no observable field is watched, so there is
     * nothing to react to.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Clearing the flags is all it does, which makes hasPendingBindings report false afterwards.
     */
    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    /**
     * All bits set until the constructor's invalidateAll reduces them to 1.
     */
    public long mDirtyFlags = 0xffffffffffffffffL;
}
