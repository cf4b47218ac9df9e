/*
 * Builds a flat list of calculator entries with single-letter header rows between letter groups,
 * and shows it as a list with two row types. Callers append through
 * addItemWithAutoAlphabeticalSection, which records each header's position in sectionHeader.
 * getItemViewType reads that set so getView can pick the header or cell layout. getView also bolds
 * the first case-insensitive match of filterTerm in each title. A letter gets one header only if
 * items arrive sorted, because each item is compared only with the row just before it.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSActivity;

import java.util.ArrayList;
import java.util.TreeSet;

public final class MCCalculatorListAdapter extends BaseAdapter {

    /**
     * Holds header rows and calculator items in display order; a header is an MCAdapterItem whose
     * title is one character.
     */
    public final ArrayList mData = new ArrayList();
    /**
     * Indices in mData of header rows; rows are only appended, so stored indices stay valid.
     */
    public final TreeSet sectionHeader = new TreeSet();

    public final LayoutInflater mInflater;
    public final String filterTerm;

    public MCCalculatorListAdapter(FMSActivity activity, String filterTerm) {
        mInflater = LayoutInflater.from(activity);
        this.filterTerm = filterTerm;
    }

    /**
     * Titles must be non-empty because charAt(0) is read. Example on an empty list: adding Apgar
     * stores header A at 0 and the item at 1; adding anion gap adds no header; adding BMI stores
     * header B at 3 and the item at 4, leaving sectionHeader {0, 3}.
     */
    public void addItemWithAutoAlphabeticalSection(final MCAdapterItem item) {

        // Start a new section header whenever the first letter changes.
        if (mData.size() == 0 || ((MCAdapterItem) mData.get(mData.size() - 1)).title.toLowerCase().charAt(0) != item.title.toLowerCase().charAt(0)) {
            mData.add(new MCAdapterItem(String.valueOf(item.title.charAt(0)), 0));
            sectionHeader.add(mData.size() - 1);
            this.notifyDataSetChanged();
        }
        mData.add(item);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for header rows and 0 for items, which must stay below the 2 types
        // getViewTypeCount reports.
        return sectionHeader.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MCCalculatorListAdapter$ViewHolder holder = null;

        int type = getItemViewType(position);

        // Only new rows are inflated, chosen by view type; item rows get the text colour, while
        // headers keep their layout's styling.
        if (convertView == null) {
            holder = new MCCalculatorListAdapter$ViewHolder();
            switch (type) {
                case 0:
                    convertView = mInflater.inflate(R.layout.fms_table_view_cell, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.textView);
                    holder.textView.setTextColor(holder.textView.getContext().getColor(R.color.fmsTextColor));
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.fms_table_view_section_header, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.textView);
                    break;
            }
            convertView.setTag(holder);
        } else {
            // The list recycles views per view type, so the tag holds a holder for the matching
            // layout.
            holder = (MCCalculatorListAdapter$ViewHolder) convertView.getTag();
        }

        String title = ((MCAdapterItem) mData.get(position)).title;

        // Bold the first occurrence of the filter term.
        final int textPositionStart = title.toLowerCase().indexOf(filterTerm.toLowerCase());
        // The bold part is cut from title itself, so it keeps its case: title Anion Gap with
        // filter gap gives index 6 and Anion <b>Gap</b>. The result is parsed as HTML, so an empty
        // filter adds only an empty bold tag.
        if (textPositionStart != -1) {
            title = title.substring(0, textPositionStart) +
                    "<b>" +
                    title.substring(textPositionStart, textPositionStart + filterTerm.length()) +
                    "</b>" +
                    title.substring(textPositionStart + filterTerm.length());
        }

        holder.textView.setText(Html.fromHtml(title));
        return convertView;
    }

}
