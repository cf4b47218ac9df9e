/*
 * Adapts a list of MCCategoryItem into RecyclerView rows and adds one blank spacer row after the
 * last item. getItemViewType marks the spacer as 2, items with a null description as 1 and the
 * rest as 0. onCreateViewHolder turns type 1 into a holder with the disclosure indicator shown,
 * and onBindViewHolder writes titles and hides the spacer's separator. All rows share one cell
 * layout.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView$Adapter;
import androidx.recyclerview.widget.RecyclerView$ViewHolder;

import com.syvirex.dmp.R;
import com.zalnolin.moblcontent.data.MCCategoryItem;
import com.zalnolin.moblcontent.ui.fragments.MCCategoryTreeListFragment;

import java.util.ArrayList;

public final class MCCategoriesTreeRecyclerAdapter extends RecyclerView$Adapter {

    /**
     * Public and reassignable; the adapter does not notify RecyclerView itself when it changes.
     */
    public ArrayList dataSet;
    public final MCCategoryTreeListFragment listener;

    public MCCategoriesTreeRecyclerAdapter(final ArrayList arrayList, final MCCategoryTreeListFragment listener) {
        dataSet = arrayList;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        // One extra trailing row for spacing.
        return dataSet.size() + 1;
    }

    @Override
    public final int getItemViewType(final int position) {
        // With 3 items, getItemCount is 4 and position 3 is the spacer, so dataSet is never
        // indexed at that position.
        if (position == dataSet.size()) {
            return 2;
        } else if(((MCCategoryItem) dataSet.get(position)).description == null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final void onBindViewHolder(final RecyclerView$ViewHolder holder, final int position) {
        if (holder instanceof MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder) {
            final MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder castedHolder = (MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder) holder;
            // The spacer is detected again from the position. Clearing its text and hiding its
            // separator keeps a reused holder from showing a stale title.
            final boolean isLastSpace = getItemViewType(position) == 2;
            final int separatorVisibility;

            if (isLastSpace) {
                separatorVisibility = View.GONE;
            } else {
                separatorVisibility = View.VISIBLE;
            }

            castedHolder.separator.setVisibility(separatorVisibility);
            final TextView textViewTitle = castedHolder.textViewTitle;

            if (isLastSpace) {
                textViewTitle.setText("");
            } else {
                textViewTitle.setText(((MCCategoryItem) dataSet.get(position)).title);
            }
        }
    }

    @Override
    public final RecyclerView$ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int typeView) {
        // Types 0 and 2 both create holders without the indicator.
        boolean hasSubCategories = typeView == 1;
        final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        final LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.fms_table_view_cell, viewGroup, false);
        return new MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder(itemView, listener, hasSubCategories);
    }
}
