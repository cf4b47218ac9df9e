/*
 * Lists DMP category items in one cell layout, with the disclosure arrow shown only on category
 * rows. An item with no description is a category, and one with any description is a document.
 * That kind is returned as an IntDef-checked int and used when holders are created. Row clicks,
 * debounced, forward the adapter position to the listener given at construction, and clicks on
 * holders without a valid position are ignored.
 */
package com.syvirex.dmp.ui.controllers.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCategoryItem;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class DMPCategoriesTreeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * SOURCE retention keeps this annotation for lint only, so it is not stored in the compiled
     * classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Document, Category})
    public @interface ItemType {}

    private List<DMPCategoryItem> mDataSet;
    public static final int Document = 0;
    public static final int Category = 1;

    private final RecyclerViewCategoryClickListener listener;

    public interface RecyclerViewCategoryClickListener {
        void onClick(View view, final int position);
    }

    public DMPCategoriesTreeRecyclerAdapter(List<DMPCategoryItem> dataSet, RecyclerViewCategoryClickListener listener) {
        super();
        mDataSet = dataSet;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @ItemType int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.dmp_categories_tree_cell, parent, false);
        // The disclosure arrow is shown only for the Category view type. Because holders are
        // created per view type, a recycled holder keeps the arrow setting of its own kind.
        return new SimpleCategoryViewHolder(view, listener, viewType == Category);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Binding sets only the title, since the arrow was fixed when the holder was created.
        DMPCategoryItem item = mDataSet.get(position);
        ((SimpleCategoryViewHolder)viewHolder).textViewTitle.setText(item.getTitle());
    }

    public DMPCategoryItem getItem(int position) {
        return mDataSet.get(position);
    }

    @ItemType
    @Override
    public int getItemViewType(int position) {
        // A null description means a category. Even an empty description makes the item a
        // Document, with no arrow.
        if (mDataSet.get(position).getDescription() == null) {
            return DMPCategoriesTreeRecyclerAdapter.Category;
        } else {
            return DMPCategoriesTreeRecyclerAdapter.Document;
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class SimpleCategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewTitle;
        private final RecyclerViewCategoryClickListener listener;

        FMSDebouncingOnClickListener debouncingOnClickListener =
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        FMSLog.v("SimpleCategoryViewHolder.doClick");
                        // Skips clicks on a holder that is being removed or is waiting for a
                        // layout pass, when its position would be -1.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        listener.onClick(view, getAdapterPosition());
                    }
                };

        public SimpleCategoryViewHolder(LinearLayout linearLayoutView,
                                        RecyclerViewCategoryClickListener listener, boolean showDisclosure) {
            super(linearLayoutView);
            textViewTitle = linearLayoutView.findViewById(R.id.textView);
            ImageView disclosure = linearLayoutView.findViewById(R.id.disclosureIndicator);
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
     * Only the reference changes. The caller must notify the adapter so the counts and view types
     * are read again.
     */
    public void setmDataSet(List<DMPCategoryItem> mDataSet) {
        this.mDataSet = mDataSet;
    }
}
