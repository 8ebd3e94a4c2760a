/*
 * Builds the fragment_remote binding from an inflated view tree. The two-argument constructor has
 * mapBindings walk the tree and fill a 27-entry array, placing each view it finds by id at the
 * slot sViewsWithIds gives it. The array constructor then casts each slot to its field type,
 * clears and tags the root, and marks the binding dirty. invalidateAll, hasPendingBindings and
 * executeBindings share mDirtyFlags, and each touches it under the object's lock.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

/**
 * The layout declares no variables, so the only binding state is a single dirty flag.
 */
public class FragmentRemoteBindingImpl extends FragmentRemoteBinding {
    /**
     * Null because the layout pulls in no included binding layouts for mapBindings to resolve.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view ids to binding slots. Slot 0 is the root (tagged "layout/fragment_remote_0"), and
     * slots 1-26 are the id'd views, hence the count of 27 in mapBindings.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * Starts fully dirty until invalidateAll runs in the constructor.
     */
    public long mDirtyFlags = -1L;

    /**
     * Slot 0, the root LinearLayout; only this class holds it.
     */
    @NonNull
    public final android.widget.LinearLayout mboundView0;

    static {
        // Each slot here must match the position of its cast in the constructor. For example,
        // remote_num1_btn at slot 15 is cast to Button and becomes num1Button. A wrong slot throws
        // ClassCastException or binds the wrong key.
        sViewsWithIds.put(R.id.remote_power_btn, 1);
        sViewsWithIds.put(R.id.remote_home_btn, 2);
        sViewsWithIds.put(R.id.remote_menu_btn, 3);
        sViewsWithIds.put(R.id.remote_back_btn, 4);
        sViewsWithIds.put(R.id.remote_up_btn, 5);
        sViewsWithIds.put(R.id.remote_left_btn, 6);
        sViewsWithIds.put(R.id.remote_ok_btn, 7);
        sViewsWithIds.put(R.id.remote_right_btn, 8);
        sViewsWithIds.put(R.id.remote_down_btn, 9);
        sViewsWithIds.put(R.id.remote_volup_btn, 10);
        sViewsWithIds.put(R.id.remote_voldown_btn, 11);
        sViewsWithIds.put(R.id.remote_epg_btn, 12);
        sViewsWithIds.put(R.id.remote_channelup_btn, 13);
        sViewsWithIds.put(R.id.remote_channeldown_btn, 14);
        sViewsWithIds.put(R.id.remote_num1_btn, 15);
        sViewsWithIds.put(R.id.remote_num2_btn, 16);
        sViewsWithIds.put(R.id.remote_num3_btn, 17);
        sViewsWithIds.put(R.id.remote_num4_btn, 18);
        sViewsWithIds.put(R.id.remote_num5_btn, 19);
        sViewsWithIds.put(R.id.remote_num6_btn, 20);
        sViewsWithIds.put(R.id.remote_num7_btn, 21);
        sViewsWithIds.put(R.id.remote_num8_btn, 22);
        sViewsWithIds.put(R.id.remote_num9_btn, 23);
        sViewsWithIds.put(R.id.remote_numdot_btn, 24);
        sViewsWithIds.put(R.id.remote_num0_btn, 25);
        sViewsWithIds.put(R.id.remote_numdel_btn, 26);
    }

    public FragmentRemoteBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count sizes the array that mapBindings fills: the largest slot is 26, so 26 plus one
        // gives 27.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }

    public FragmentRemoteBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Passing 0 local fields means no observable is ever registered, so onFieldChange has
        // nothing to react to.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.Button) bindings[15]
            , (android.widget.Button) bindings[16]
            , (android.widget.Button) bindings[17]
            , (android.widget.Button) bindings[18]
            , (android.widget.Button) bindings[19]
            , (android.widget.Button) bindings[20]
            , (android.widget.Button) bindings[21]
            , (android.widget.Button) bindings[22]
            , (android.widget.Button) bindings[23]
            , (android.widget.Button) bindings[24]
            , (android.widget.Button) bindings[25]
            , (android.widget.FrameLayout) bindings[26]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the plain tag that marked the root slot for mapBindings; setRootTag below stores
        // the binding itself.
        this.mboundView0.setTag(null);
        // Tags root with this binding so a later bind on the same view can find it.
        setRootTag(root);
        // Moves mDirtyFlags from -1 to 1 and schedules the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Only the flag write is locked; requestRebind runs after the lock is released.
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any nonzero value means a rebind is pending. This holds from construction, and after any
        // invalidateAll, until executeBindings stores 0.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Nothing is stored; every id and value gets true because the layout has no variables.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, so a change never requires a rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        // Runs from the rebind that requestRebind schedules or from executePendingBindings.
        // Afterwards hasPendingBindings returns false until the next invalidateAll.
        synchronized(this) {
            // There are no expressions to evaluate, so executing only clears the dirty state.
            mDirtyFlags = 0;
        }
    }
}
