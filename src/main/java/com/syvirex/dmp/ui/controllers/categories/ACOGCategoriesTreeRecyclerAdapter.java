/*
 * Adapts a list of ACOG category items into RecyclerView rows of two kinds: plain category cells
 * and richer document cells. getItemViewType chooses the kind from whether an item has a topic
 * type label, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. The
 * fragment is shared by every holder: it decides whether the content type is shown, and it
 * receives row clicks as the click listener. Clicks carry the holder's current adapter position,
 * which the fragment maps back to an item, for example through getItem.
 */
package com.syvirex.dmp.ui.controllers.categories;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.zalnolin.acog.data.ACOGCategoryItem;
import com.zalnolin.acog.ui.fragments.ACOGCategoryTreeListFragment;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.List;

public class ACOGCategoriesTreeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Also passed to each view holder as its RecyclerViewCategoryClickListener, so the fragment
     * class must implement that interface for this code to compile.
     */
    private ACOGCategoryTreeListFragment fragment;
    private List<ACOGCategoryItem> mDataSet;

    public static interface RecyclerViewCategoryClickListener {
        void onClick(View view, final int position);
    }

    public ACOGCategoriesTreeRecyclerAdapter(List<ACOGCategoryItem> dataSet,
                                             ACOGCategoryTreeListFragment fragment) {
        super();
        mDataSet = dataSet;
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Category items get the shared table cell with a disclosure arrow. Any other view type
        // gets the tree item layout with title, type and date fields.
        if (viewType == ACOGCategoriesTreeRecyclerAdapter.ItemType.Category.ordinal()) {
            View view = layoutInflater.inflate(R.layout.fms_table_view_cell, parent, false);
            return new ACOGCategoriesTreeRecyclerAdapter.SimpleCategoryViewHolder(
                    view, fragment);
        } else {
            View view = layoutInflater.inflate(R.layout.acog_category_tree_item, parent, false);
            return new ACOGCategoriesTreeRecyclerAdapter.ACOGCategoryTreeItemViewHolder(
                    view, fragment);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        ACOGCategoryItem item = mDataSet.get(position);
        // Uses the same null test as getItemViewType, so the cast always matches the holder
        // created for this position's view type.
        if (item.getTopicTypeLabel() == null) {
            ((ACOGCategoriesTreeRecyclerAdapter.SimpleCategoryViewHolder) viewHolder)
                    .textViewTitle.setText(item.getTitle());
        } else {
            ACOGCategoryTreeItemViewHolder tree = (ACOGCategoryTreeItemViewHolder)viewHolder;
            tree.title.setText(item.getTitle());

            // Built from up to two parts. For example, with the content type hidden and pubNumber
            // "12", the result is " No. 12", with a leading space. With the type shown, label "X"
            // and no number, it is just "X".
            String type = "";
            if (fragment.showContentTypeInCategoryBrowser()) {
                type += item.getTopicTypeLabel();
            }
            String pubNumber = item.getPubNumber();
            if (pubNumber != null) {
                type += " No. " + pubNumber;
            }

            // If the label is hidden and there is no number, the string stays empty and the type
            // row is collapsed instead of left blank.
            if (!TextUtils.isEmpty(type)) {
                tree.type.setText(type);
                tree.type.setVisibility(View.VISIBLE);
            } else {
                tree.type.setVisibility(View.GONE);
            }

            // The date row is collapsed when the date is null or empty, so recycled holders don't
            // keep a previous item's date.
            String pubDate = item.getPubDate();
            if (!TextUtils.isEmpty(pubDate)) {
                tree.pubdate.setText(pubDate);
                tree.pubdate.setVisibility(View.VISIBLE);
            } else {
                tree.pubdate.setVisibility(View.GONE);
            }
        }
    }

    public ACOGCategoryItem getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // A null topic type label marks a category. Any non-null label, even an empty one, makes
        // the row a document.
        if (mDataSet.get(position).getTopicTypeLabel() == null) {
            return ACOGCategoriesTreeRecyclerAdapter.ItemType.Category.ordinal();
        } else {
            return ACOGCategoriesTreeRecyclerAdapter.ItemType.Document.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    enum ItemType {
        Document, Category
    }

    private static class SimpleCategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView textViewTitle;
        private RecyclerViewCategoryClickListener listener;

        /**
         * Instance initializers run after super() and before the constructor body, so this field
         * is set before it is registered on the item view. The listener field is assigned later,
         * but it is read only when a click happens.
         */
        FMSDebouncingOnClickListener onClickListener =
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        FMSLog.v("SimpleCategoryViewHolder.doClick");
                        // The holder has no adapter position while it is being removed or while a
                        // data change is pending layout, so the click is dropped rather than
                        // passing -1 to the fragment.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        listener.onClick(view, getAdapterPosition());
                    }
                };

        public SimpleCategoryViewHolder(View itemView,
                                        RecyclerViewCategoryClickListener listener) {
            super(itemView);
            textViewTitle = (TextView)itemView.findViewById(R.id.textView);
            ImageView disclosure = (ImageView)itemView.findViewById(R.id.disclosureIndicator);
            // Category rows always show the disclosure arrow, which hints that tapping opens a
            // deeper level.
            disclosure.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(onClickListener);
            this.listener = listener;
        }
    }

    private static class ACOGCategoryTreeItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView type;
        private TextView pubdate;
        private RecyclerViewCategoryClickListener listener;

        FMSDebouncingOnClickListener onClickListener =
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        FMSLog.v("ACOGCategoryTreeItemViewHolder.doClick");
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        listener.onClick(view, getAdapterPosition());
                    }
                };

        public ACOGCategoryTreeItemViewHolder(View itemView,
                                              RecyclerViewCategoryClickListener listener) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            type = (TextView)itemView.findViewById(R.id.type);
            pubdate = (TextView)itemView.findViewById(R.id.pubdate);
            itemView.setOnClickListener(onClickListener);
            this.listener = listener;
        }
    }

    /**
     * Swaps the backing list without notifying the adapter, so the caller must trigger a refresh
     * before the RecyclerView shows the new items.
     */
    public void setmDataSet(List<ACOGCategoryItem> mDataSet) {
        this.mDataSet = mDataSet;
    }
}
