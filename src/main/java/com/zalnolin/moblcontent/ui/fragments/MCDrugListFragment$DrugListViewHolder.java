/*
 * Holds one list row's title text view and disclosure indicator. Both are looked up by id in the
 * inflated cell so binding can set text and hide the indicator without searching again.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView$ViewHolder;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public final class MCDrugListFragment$DrugListViewHolder extends RecyclerView$ViewHolder {
    public final FMSTextView textView;
    public final ImageView disclosureIndicator;

    public MCDrugListFragment$DrugListViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.textView);
        final FMSTextView detailTextView = itemView.findViewById(R.id.detailTextView);
        disclosureIndicator = itemView.findViewById(R.id.disclosureIndicator);
    }
}
