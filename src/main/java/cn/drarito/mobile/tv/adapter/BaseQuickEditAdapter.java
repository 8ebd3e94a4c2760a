/*
 * Adds multi-select editing to BaseQuickAdapter. Positions chosen in edit mode are kept in a set,
 * and the optional edit menu's select-all and delete buttons act on that set. Subclasses supply
 * deleteItems to remove the chosen rows. Each change made here is followed by toggleSelection(-1),
 * which refreshes the button labels, and switching edit mode clears the selection.
 */
package cn.drarito.mobile.tv.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.drarito.mobile.tv.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseQuickEditAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> implements View.OnClickListener {

    /**
     * Holds adapter positions, not items, so it is cleared after a deletion and on each change of
     * edit mode.
     */
    public Set<Integer> selectedPositions = new HashSet<>();
    public boolean editMode = false;
    public Button selectAllButton;
    public Button deleteButton;

    public BaseQuickEditAdapter(int layoutResId, @Nullable List<T> data, View editMenu) {
        super(layoutResId, data);
        // With no edit menu both buttons stay null, and toggleSelection then skips the labels.
        if (editMenu != null) {

            selectAllButton = editMenu.findViewById(R.id.btn_select_all);
            selectAllButton.setOnClickListener(this);
            deleteButton = editMenu.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select_all:
                // Select-all works as a toggle: with 5 rows and 5 selected it clears the set, and
                // with 5 rows and 3 selected it selects all 5.
                if (getItemCount() == selectedPositions.size()) {
                    // 已经全部选中，此时需要反选
                    selectedPositions.clear();
                    notifyDataSetChanged();
                } else {
                    selectAll();
                }
                break;
            case R.id.btn_delete:
                deleteSelected(true);
                break;
        }
        // Runs after either button to refresh the labels; -1 leaves the selection unchanged.
        toggleSelection(-1);
    }

    public abstract void deleteItems(Set<Integer> selectedPositions);

    /**
     * A position of 0 or more is flipped in the set. Every call then relabels delete with the
     * current count, and the select-all button reads unselect when every row is chosen, for
     * example 4 of 4.
     */
    public void toggleSelection(int position) {
        if (position >= 0) {
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position);
            } else {
                selectedPositions.add(position);
            }
        }
        if (deleteButton == null || selectAllButton == null) {
            return;
        }
        deleteButton.setText(String.format(getContext().getString(R.string.delete_with_number), selectedPositions.size()));
        // The highlight colour is used only while at least one row is selected.
        deleteButton.setTextColor(Color.parseColor(selectedPositions.size() > 0 ? "#F6C117" : "#FFFFFF"));

        if (getItemCount() == selectedPositions.size()) {
            selectAllButton.setText(R.string.unselect_all);
        } else {
            selectAllButton.setText(R.string.select_all);
        }
    }

    public void deleteSelected(boolean showAlert) {
        // With nothing selected there is no dialog and deleteItems is not called.
        if (selectedPositions.size() <= 0)
            return;

        if (showAlert) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getContext().getResources().getString(R.string.delete))
                    .setPositiveButton(getContext().getResources().getString(R.string.yes), (dialog, which) -> {
                        // The subclass removes rows using the set's positions before the set is
                        // cleared; then the labels and the list are refreshed.
                        deleteItems(selectedPositions);
                        selectedPositions.clear();
                        toggleSelection(-1);
                        notifyDataSetChanged();
                        dialog.cancel();
                        Toast.makeText(getContext(), getContext().getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                    })
                    .setNegativeButton(getContext().getResources().getString(R.string.no), (dialog, which) -> {
                        dialog.cancel();
                    }).create().show();
        } else {
            deleteItems(selectedPositions);
            selectedPositions.clear();
            toggleSelection(-1);
            notifyDataSetChanged();
        }
    }


    public boolean isEditMode() {
        return editMode;
    }

    public void selectAll() {
        // Adds positions 0 to count-1; positions already in the set stay, since the HashSet
        // ignores duplicates.
        for (int i = 0; i < getItemCount(); i ++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        // The selection is cleared only when the mode really changes, so a repeated call with the
        // same value keeps the current selection.
        if (this.editMode != editMode) {
            selectedPositions.clear();
            toggleSelection(-1);
            notifyDataSetChanged();
        }
        this.editMode = editMode;
    }
}
