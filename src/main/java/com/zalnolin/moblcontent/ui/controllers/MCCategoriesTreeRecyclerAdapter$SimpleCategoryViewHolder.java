/*
 * Holds the title and separator views of one category row and attaches a shared click handler to
 * the whole row. The disclosure indicator's visibility is fixed from hasSubCategories when the
 * holder is created and is never changed afterwards. Rows with and without sub-categories must
 * therefore come from different view types, or a reused row would show the wrong indicator. The
 * fragment is kept in listener for the click handler, which receives this holder.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView$ViewHolder;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.moblcontent.ui.fragments.MCCategoryTreeListFragment;

public final class MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder extends RecyclerView$ViewHolder {

    public final TextView textViewTitle;
    public final View separator;
    public final MCCategoryTreeListFragment listener;

    public MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder(final LinearLayout itemView,
                                                                    final MCCategoryTreeListFragment listener,
                                                                    final boolean hasSubCategories) {

        super(itemView);
        // Shared row click handler, variant 11.
        final View.OnClickListener clickListener = new DMXDynaAIHistoryView$1(this, 11);
        textViewTitle = (TextView) itemView.findViewById(R.id.textView);
        this.separator = itemView.findViewById(R.id.separator);

        final ImageView disclosureIndicator = (ImageView) itemView.findViewById(R.id.disclosureIndicator);

        if (hasSubCategories) {
            disclosureIndicator.setVisibility(View.VISIBLE);
        } else {
            disclosureIndicator.setVisibility(View.GONE);
        }

        itemView.setOnClickListener(clickListener);
        this.listener = listener;
    }
}
