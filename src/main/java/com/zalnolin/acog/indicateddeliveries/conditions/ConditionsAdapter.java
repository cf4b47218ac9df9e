/*
 * Feeds a multiple-choice ListView from the conditions model: each id in getObjectIDTree is one
 * adapter position, categories become bold rows that can't be tapped, and conditions become
 * checkable rows. The adapter keeps its own list of checked condition ids, starting from the
 * manager's chosen conditions, and updateData copies that list onto the ListView's check state by
 * position.
 */
package com.zalnolin.acog.indicateddeliveries.conditions;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the conditions list: category headers and the conditions that can be checked.
 */
public class ConditionsAdapter extends BaseAdapter {

    private final Activity activity;
    private final IDConditionsModel model;
    private final ListView listView;
    /**
     * A copy returned by the manager's getCheckedConditions, so the add, remove and clear methods
     * here change only this adapter's list.
     */
    private final List<String> checkedConditions;

    public ConditionsAdapter(Activity activity, IDConditionsModel model, ListView listView) {
        this.activity = activity;
        this.model = model;
        this.listView = listView;
        this.checkedConditions = IDConditionsManager.getInstance().getCheckedConditions();
        // The list clears its checks when it gets this adapter: check the chosen conditions after that
        listView.post(this::updateData);
    }

    @Override
    public int getCount() {
        return model.getObjectIDTree().size();
    }

    @Override
    public Object getItem(int position) {
        return model.getItem(model.getObjectIDTree().get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only condition rows can be tapped; a category id, or an id the model doesn't know, gives
        // false.
        return model.isItemDocument(model.getObjectIDTree().get(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 0 and conditions type 1, so a recycled convertView always comes from a
        // row of the same kind and keeps the header styling it got when it was inflated.
        return isEnabled(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IDConditionsModel.Item item = (IDConditionsModel.Item) getItem(position);
        CheckedTextView row = (CheckedTextView) convertView;
        if (row == null) {
            row = (CheckedTextView) LayoutInflater.from(activity)
                    .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            if (!item.document) {
                // Category headers have no check mark
                row.setCheckMarkDrawable(null);
                row.setTypeface(null, Typeface.BOLD);
            }
        }
        row.setText(item.title);
        return row;
    }

    public void addCheckedConditions(String id) {
        // Ignores a duplicate id, so each condition is in the list at most once.
        if (!checkedConditions.contains(id)) {
            checkedConditions.add(id);
        }
    }

    public void removeCheckedCondition(String id) {
        checkedConditions.remove(id);
    }

    public void clearAllCheckedConditions() {
        checkedConditions.clear();
    }

    public List<String> getCheckedConditions() {
        return new ArrayList<>(checkedConditions);
    }

    /** Shows the checked conditions in the list. */
    public void updateData() {
        List<String> ids = model.getObjectIDTree();
        for (int i = 0; i < ids.size(); i++) {
            // Position i matches the i-th id, the same order that getCount and getItem use; ids
            // not in the list are unchecked.
            listView.setItemChecked(i, checkedConditions.contains(ids.get(i)));
        }
        notifyDataSetChanged();
    }
}
