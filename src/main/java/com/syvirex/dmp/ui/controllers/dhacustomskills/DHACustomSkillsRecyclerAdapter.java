/*
 * Shows custom documents in a RecyclerView as one-line rows, each holding the document's title.
 * Rows are built from the fms_table_view_cell layout with the disclosure indicator hidden. Each
 * row's view holder forwards taps to the shared RecyclerViewCategoryClickListener together with
 * the row's adapter position. The caller maps that position back to a document through getItem,
 * which reads the same list that onBindViewHolder and getItemCount use.
 */
package com.syvirex.dmp.ui.controllers.dhacustomskills;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;

import java.util.List;

public class DHACustomSkillsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This field is not final because setCustomDocuments swaps it.
     */
    private List<DMPCustomDocument> customDocuments;
    private final RecyclerViewCategoryClickListener listener;

    public static class CustomDocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView textViewTitle;
        private final RecyclerViewCategoryClickListener listener;

        public CustomDocumentViewHolder(LinearLayout v, RecyclerViewCategoryClickListener listener) {
            super(v);
            // itemView is the same LinearLayout v that was passed to super.
            textViewTitle = (TextView) itemView.findViewById(R.id.textView);
            ImageView disclosureIndicator = (ImageView) v.findViewById(R.id.disclosureIndicator);
            // The indicator is hidden in every row this holder builds.
            disclosureIndicator.setVisibility(View.GONE);
            v.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the position at the moment of the tap.
            // RecyclerView.NO_POSITION is possible while the row is being removed or a layout is
            // pending.
            this.listener.onClick(view, getAdapterPosition());
        }
    }


    /**
     * Receives the tapped row view and its adapter position, which is an index into the current
     * document list.
     */
    public interface RecyclerViewCategoryClickListener {
        void onClick(View view, int position);
    }

    /**
     * Creates the adapter with the list of custom documents and the click listener.
     */
    public DHACustomSkillsRecyclerAdapter(List<DMPCustomDocument> customDocuments,
                                     RecyclerViewCategoryClickListener listener) {
        this.customDocuments = customDocuments;
        this.listener = listener;
    }

    /**
     * This reads the view defined in the fms_table_view_cell layout
     * into a Custom Document View holder so that this is displayed in the RecyclerView
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout customDocumentView = (LinearLayout) inflater.inflate(R.layout.fms_table_view_cell,
                parent, false);

        // Every holder shares the adapter's single listener.
        DHACustomSkillsRecyclerAdapter.CustomDocumentViewHolder viewHolder =
                new DHACustomSkillsRecyclerAdapter.CustomDocumentViewHolder(customDocumentView, this.listener);
        return viewHolder;

    }

    /**
     * This binds the data for a Custom Document to the the view used to display it
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int listPosition) {

        // listPosition indexes customDocuments directly, the same index that getItem takes.
        DMPCustomDocument toc = customDocuments.get(listPosition);
        DHACustomSkillsRecyclerAdapter.CustomDocumentViewHolder customDocumentVh =
                (DHACustomSkillsRecyclerAdapter.CustomDocumentViewHolder) viewHolder;

        TextView textViewTitle = customDocumentVh.textViewTitle;
        String titleString = toc.title();
        textViewTitle.setText(titleString);
    }

    //return the object for the given position
    public DMPCustomDocument getItem(int id) {
        // The argument is a list index, not an identifier, so an out-of-range value makes List.get
        // throw IndexOutOfBoundsException.
        return customDocuments.get(id);
    }

    /**
     * Standard method to get the item count
     */
    @Override
    public int getItemCount() {
        return customDocuments.size();
    }

    public void setCustomDocuments(List<DMPCustomDocument> customDocuments) {
        // Only replaces the reference; getItemCount and onBindViewHolder read the new list on
        // their next calls.
        this.customDocuments = customDocuments;
    }
}
