/*
 * Shows folded home-button placeholders as a list of single-line rows, each with a disclosure
 * arrow. The list is held by reference and read on every bind and count. Row clicks go through a
 * debouncing listener on each holder, which forwards the view and its adapter position to the
 * listener given to the constructor. getItemViewType reports a category or document kind, but row
 * creation ignores it, so all rows share one layout.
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

public class ACOGFoldedHomeButtonRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<DMPHomeButtonPlaceholder> mDataSet;
    /**
     * Shared by every holder this adapter creates. Holders reach the owner of this adapter only
     * through it.
     */
    private RecyclerViewCategoryClickListener listener;

    public static interface RecyclerViewCategoryClickListener {
        void onClick(View view, final int position);
    }

    public ACOGFoldedHomeButtonRecyclerAdapter(List<DMPHomeButtonPlaceholder> dataSet, RecyclerViewCategoryClickListener listener) {
        super();
        mDataSet = dataSet;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The cell's root must be a LinearLayout, or this cast throws.
        LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.fms_table_view_cell, parent, false);
        // viewType is not consulted, so every row gets the disclosure arrow, whether it is a
        // category or a document.
        return new ACOGFoldedHomeButtonRecyclerAdapter.SimpleCategoryViewHolder(view, listener, true);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        DMPHomeButtonPlaceholder item = mDataSet.get(position);
        ((ACOGFoldedHomeButtonRecyclerAdapter.SimpleCategoryViewHolder)viewHolder)
                .textViewTitle.setText(item.title);
    }

    public DMPHomeButtonPlaceholder getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // type must be non-null, since equals is called on it. Only the exact lowercase "category"
        // gives the Category ordinal (1). Anything else gives Document (0).
        if (mDataSet.get(position).type.equals("category")) {
            return ACOGFoldedHomeButtonRecyclerAdapter.ItemType.Category.ordinal();
        } else {
            return ACOGFoldedHomeButtonRecyclerAdapter.ItemType.Document.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    enum ItemType {
        Document, Category
    }

    public static class SimpleCategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewTitle;
        private RecyclerViewCategoryClickListener listener;

        /**
         * Initialized before the constructor body runs, so it already exists when it is attached
         * to the row view.
         */
        FMSDebouncingOnClickListener debouncingOnClickListener =
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        FMSLog.v("SimpleCategoryViewHolder.doClick");
                        listener.onClick(view, getAdapterPosition());
                    }
                };

        public SimpleCategoryViewHolder(LinearLayout linearLayoutView,
                                        RecyclerViewCategoryClickListener listener, boolean showDisclosure) {
            super(linearLayoutView);
            textViewTitle = (TextView)linearLayoutView.findViewById(R.id.textView);
            ImageView disclosure = (ImageView)linearLayoutView.findViewById(R.id.disclosureIndicator);
            // With the constructor call above, showDisclosure is always true, so the GONE branch
            // is not reached from this adapter.
            if (showDisclosure) {
                disclosure.setVisibility(View.VISIBLE);
            } else {
                disclosure.setVisibility(View.GONE);
            }
            linearLayoutView.setOnClickListener(debouncingOnClickListener);
            this.listener = listener;
        }
    }

    /**
     * Replaces the list reference only. The caller must notify the adapter for the change to
     * appear on screen.
     */
    public void setmDataSet(List<DMPHomeButtonPlaceholder> mDataSet) {
        this.mDataSet = mDataSet;
    }
}
