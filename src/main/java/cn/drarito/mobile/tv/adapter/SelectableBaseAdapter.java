/*
 * Base list adapter that keeps a set of selected row positions and an edit-mode flag, and drives
 * the select-all and delete buttons in an optional bar view. Subclasses supply deleteItems.
 * deleteSelected calls it with the current selection, then clears the selection, refreshes the
 * labels and redraws. Labels change only in toggleSelection, so callers pass -1 to refresh them
 * without changing the selection.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.drarito.mobile.tv.R;

import java.util.HashSet;
import java.util.Set;

public abstract class SelectableBaseAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Holds positions rather than items, so it only matches the current list; it is cleared after
     * each deletion and each mode change.
     */
    public Set<Integer> selectedPositions = new HashSet<Integer>();
    public Button selectAllButton, deleteButton;
    public boolean editMode = false;
    public Context context;

    public SelectableBaseAdapter(Context context, View bar) {
        this.context = context;
        // Without a bar both buttons stay null, and toggleSelection then skips its label updates.
        if (bar != null) {
            selectAllButton = bar.findViewById(R.id.btn_select_all);
            selectAllButton.setOnClickListener(this);
            deleteButton = bar.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(this);
        }
    }

    public abstract void deleteItems(Set<Integer> set);

    public boolean isEditMode() {
        return editMode;
    }

    public void toggleSelection(int position) {
        // A negative position changes nothing and only refreshes the labels below.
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
        // The delete label shows the selection count and is highlighted while anything is
        // selected; select-all reads unselect_all when every row is selected (3 of 3) and
        // select_all otherwise.
        deleteButton.setText(String.format(context.getString(R.string.delete_with_number), selectedPositions.size()));
        if (selectedPositions.size() > 0) {
            deleteButton.setTextColor(Color.parseColor("#F6C117"));
        } else {
            deleteButton.setTextColor(Color.parseColor("#FFFFFF"));
        }
        if (getCount() == selectedPositions.size()) {
            selectAllButton.setText(R.string.unselect_all);
        } else {
            selectAllButton.setText(R.string.select_all);
        }
    }

    public void deleteSelected(boolean showAlert) {
        // Nothing selected: no dialog and no deletion.
        if (selectedPositions.size() <= 0) {
            return;
        }
        if (showAlert) {
            new AlertDialog.Builder(context).setMessage(context.getResources().getString(R.string.delete))
                    .setPositiveButton(context.getResources().getString(R.string.yes), (dialog, which) -> {
                        // deleteItems reads the set, so it must run before the set is cleared.
                        deleteItems(selectedPositions);
                        selectedPositions.clear();
                        toggleSelection(-1);
                        notifyDataSetChanged();
                        dialog.cancel();
                        Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_LONG).show();
                    }).setNegativeButton(context.getResources().getString(R.string.no), SelectableBaseAdapter::dismissDialog).create().show();
        } else {
            deleteItems(selectedPositions);
            selectedPositions.clear();
            toggleSelection(-1);
            notifyDataSetChanged();
        }
    }

    /**
     * Adds every position but leaves the button labels untouched; callers needing updated labels
     * follow with toggleSelection(-1).
     */
    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    /**
     * 更改编辑模式
     *
     * @param editMode
     */
    public void setEditMode(boolean editMode) {
        // The selection is cleared only on a real mode change; the flag is assigned either way.
        if (this.editMode != editMode) {
            this.selectedPositions.clear();
            toggleSelection(-1);
            notifyDataSetChanged();
        }
        this.editMode = editMode;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_select_all) {
            // Select-all toggles: with every row selected it clears the selection, otherwise it
            // selects all; the toggleSelection(-1) below then updates both labels.
            if (getCount() == selectedPositions.size()) {
                selectedPositions.clear();
                notifyDataSetChanged();
            } else {
                selectAll();
            }
        } else if (id == R.id.btn_delete) {
            deleteSelected(true);
        }
        toggleSelection(-1);
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
