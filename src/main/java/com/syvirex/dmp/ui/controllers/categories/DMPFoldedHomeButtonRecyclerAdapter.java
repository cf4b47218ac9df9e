/*
 * Lists home-button placeholders as single-line table cells, each showing a title and a disclosure
 * arrow. Clicks go through a debouncing listener in the view holder. That listener reports the
 * view and the row's current adapter position to the RecyclerViewCategoryClickListener given to
 * the adapter, and the caller can map the position back to a placeholder with getItem. setmDataSet
 * swaps the backing list that getItem, getItemCount and binding all read from.
 */
package com.syvirex.dmp.ui.controllers.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.List;

public class DMPFoldedHomeButtonRecyclerAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface RecyclerViewCategoryClickListener {
        public void onClick(View view, int position);
    }

    /**
     * Row kinds derived from a placeholder's type string; only their ordinals are used, as view
     * type codes.
     */
    enum ItemType {
        Document, Category
    }

    private RecyclerViewCategoryClickListener listener;

    private List<DMPHomeButtonPlaceholder> mDataSet;

    public DMPFoldedHomeButtonRecyclerAdapter(List<DMPHomeButtonPlaceholder> dataSet,
            RecyclerViewCategoryClickListener listener) {

        mDataSet = dataSet;
        this.listener = listener;
    }

    public static class SimpleCategoryViewHolder
        extends RecyclerView.ViewHolder {

        private TextView textViewTitle;
        private RecyclerViewCategoryClickListener listener;

        /**
         * Created along with the holder. The listener field it reads is assigned at the end of the
         * constructor, before any click can arrive.
         */
        FMSDebouncingOnClickListener debouncingOnClickListener =
            new FMSDebouncingOnClickListener() {

                @Override
                public void doClick(View v) {
                    FMSLog.v("SimpleCategoryViewHolder.doClick");
                    // getAdapterPosition is read at click time, so a recycled or moved holder
                    // reports the row it currently shows.
                    listener.onClick(v, getAdapterPosition());
                }
            };

        public SimpleCategoryViewHolder(LinearLayout layout,
                RecyclerViewCategoryClickListener listener,
                boolean showDisclosureIndicator) {

            super(layout);
            textViewTitle = itemView.findViewById(R.id.textView);
            ImageView disclosureIndicator =
                layout.findViewById(R.id.disclosureIndicator);
            // Visible for every holder this adapter creates, because onCreateViewHolder passes
            // true.
            if (true == showDisclosureIndicator) {
                disclosureIndicator.setVisibility(View.VISIBLE);
            } else {
                disclosureIndicator.setVisibility(View.GONE);
            }

            layout.setOnClickListener(debouncingOnClickListener);
            this.listener = listener;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {

        SimpleCategoryViewHolder vh;

        // Inflated against the parent without attaching it, so the root's layout params are kept
        // and RecyclerView adds the view itself.
        LinearLayout itemLayoutView =
            (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fms_table_view_cell, parent, false);

        // create ViewHolder
        vh = new SimpleCategoryViewHolder(itemLayoutView, listener, true);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
            int position) {

        // Binding sets the title only; the placeholder's type plays no part here.
        DMPHomeButtonPlaceholder homeButton = mDataSet.get(position);

        ((SimpleCategoryViewHolder) holder).textViewTitle.setText(homeButton.title);
    }

    public DMPHomeButtonPlaceholder getItem(int position) {
        return mDataSet.get(position);
    }

    /**
     * Replaces the list reference only, and positions, counts and getItem follow the new list at
     * once.
     */
    public void setmDataSet(List<DMPHomeButtonPlaceholder> data) {

        mDataSet = data;
    }

    @Override
    public int getItemViewType(int position) {
        DMPHomeButtonPlaceholder item = mDataSet.get(position);
        ItemType itemType;
        // "category" maps to ordinal 1 and any other type to Document, 0. Both view types still
        // get the same holder and layout in onCreateViewHolder.
        if (item.type.equals("category")) {
            itemType = ItemType.Category;
        } else {
            itemType = ItemType.Document;
        }
        return itemType.ordinal();
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
