/*
 * Implements the search-layout binding by locating its views once and handing them to
 * SearchBinding, keeping the root LinearLayout and the header RelativeLayout as extra fields.
 * mapBindings fills a nine-slot array from the root using the id table. The dirty-flag methods run
 * the data-binding life cycle with no expressions to evaluate, and they read and write mDirtyFlags
 * only under the instance lock.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class SearchBindingImpl extends SearchBinding {

    /**
     * Null, so mapBindings looks for no included sub-layouts.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Ids fill slots 2 to 8. Slot 0 is the root, and slot 1 is the header, which is absent
        // from this table.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.retry, 2);
        sViewsWithIds.put(R.id.btn_back, 3);
        sViewsWithIds.put(R.id.input_keyword, 4);
        sViewsWithIds.put(R.id.search_action, 5);
        sViewsWithIds.put(R.id.search_recycler_view, 6);
        sViewsWithIds.put(R.id.loading, 7);
        sViewsWithIds.put(R.id.no_data, 8);
    }
    @NonNull
    public final android.widget.LinearLayout rootLayout;
    @NonNull
    public final android.widget.RelativeLayout headerLayout;

    public SearchBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots: the root, the header and the seven id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    public SearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the superclass order: for example btnBack comes from slot 3 and
        // retry, typed as a plain View, from slot 2.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (cn.drarito.mobile.tv.widget.FontEditText) bindings[4]
            , (cn.drarito.mobile.tv.widget.ItvLoadingView) bindings[7]
            , (cn.drarito.mobile.tv.widget.FontTextView) bindings[8]
            , (android.view.View) bindings[2]
            , (android.widget.ImageView) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Slot 1 has no id entry, so mapBindings fills it from the view's binding tag; that tag is
        // cleared on the next line, as with the root.
        this.headerLayout = (android.widget.RelativeLayout) bindings[1];
        this.headerLayout.setTag(null);
        // Registers this binding on the root view for later lookups.
        setRootTag(root);
        // Runs after the field initializer, leaving mDirtyFlags at 1 with a rebind requested.
        invalidateAll();
    }

    /**
     * Sets the single dirty bit under the lock, then schedules executeBindings through the base
     * class.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Stays true until executeBindings clears the flags.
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
     * Accepts any variable id by returning true, and stores nothing.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    /**
     * There are no observed fields, because zero local fields were passed to the superclass.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Only clears the flags; there are no views to update.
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
