/*
 * Concrete binding for the item_shorts_video layout. The constructor taking a root view has
 * mapBindings fill twenty-three slots, the root at 0 and twenty-two tagged views at 1 to 22. The
 * second constructor casts each slot into the parent's parameter list, whose order differs from
 * the slot order. The root is passed on as rootLayout instead of being kept in a private field.
 * Only a dirty-flag word holds state: invalidateAll sets it to 1, hasPendingBindings tests it, and
 * executeBindings clears it.
 */
package cn.drarito.mobile.tv.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.drarito.mobile.tv.R;

public class ItemShortsVideoBindingImpl extends ItemShortsVideoBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots run in id order from 1 to 22; each number here is the index the constructor below
        // casts.
        sViewsWithIds.put(R.id.iv_surface_parent, 1);
        sViewsWithIds.put(R.id.iv_surface_view, 2);
        sViewsWithIds.put(R.id.iv_subtitle_tv, 3);
        sViewsWithIds.put(R.id.iv_cover, 4);
        sViewsWithIds.put(R.id.iv_play, 5);
        sViewsWithIds.put(R.id.it_video_position, 6);
        sViewsWithIds.put(R.id.it_video_info_layout, 7);
        sViewsWithIds.put(R.id.it_video_name, 8);
        sViewsWithIds.put(R.id.it_video_des, 9);
        sViewsWithIds.put(R.id.shorts_collection_layout, 10);
        sViewsWithIds.put(R.id.shorts_collection_img, 11);
        sViewsWithIds.put(R.id.shorts_collection_text, 12);
        sViewsWithIds.put(R.id.shorts_collection_up_img, 13);
        sViewsWithIds.put(R.id.iv_author_seekbar, 14);
        sViewsWithIds.put(R.id.iv_loading_line, 15);
        sViewsWithIds.put(R.id.author_layout, 16);
        sViewsWithIds.put(R.id.iv_author_avatar, 17);
        sViewsWithIds.put(R.id.iv_author_like, 18);
        sViewsWithIds.put(R.id.iv_author_fav, 19);
        sViewsWithIds.put(R.id.iv_author_share, 20);
        sViewsWithIds.put(R.id.shorts_adapter_space, 21);
        sViewsWithIds.put(R.id.shorts_series_buy_tip_layout, 22);
    }

    public ItemShortsVideoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 equals the highest slot, 22, plus one, so every bindings read stays in range; adding
        // an id means raising this count.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    public ItemShortsVideoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[17]
            , (cn.drarito.mobile.tv.widget.ShortAuthorView) bindings[19]
            , (cn.drarito.mobile.tv.widget.ShortAuthorView) bindings[18]
            , (cn.drarito.mobile.tv.widget.HeightChangeSeekBar) bindings[14]
            , (cn.drarito.mobile.tv.widget.ShortAuthorView) bindings[20]
            , (android.widget.ImageView) bindings[4]
            , (cn.drarito.mobile.tv.widget.ShortsLoadingLine) bindings[15]
            , (android.widget.ImageView) bindings[5]
            , (cn.drarito.mobile.tv.widget.OutlinedTextView) bindings[3]
            , (android.widget.FrameLayout) bindings[1]
            , (android.view.TextureView) bindings[2]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.RelativeLayout) bindings[21]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.LinearLayout) bindings[22]
            );
        // Clears the inflation tag through rootLayout, because no separate root field exists;
        // setRootTag then stores this binding on the root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs after the all-ones field initializer, leaving the word at 1 with a rebind queued.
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
        // Returns true for any id and stores nothing, so no expression waits on a variable.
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
            // Zeroing under the same lock as invalidateAll keeps the two from interleaving;
            // afterwards hasPendingBindings reports false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
