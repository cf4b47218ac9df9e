/*
 * Builds a flat ListView list that mixes section header rows with item rows. The positions of
 * header rows are recorded in a sorted set, so each position maps to one of two view types. Rows
 * are only appended. addItemWithAutoAlphabeticalSection puts a one-letter header before an item
 * whose first letter, ignoring case, differs from that of the last row. When shown, each title has
 * its first case-insensitive match of filterTerm wrapped in bold tags and is rendered as HTML.
 */
package com.syvirex.dmp.ui.controllers.calculator;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syvirex.dmp.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class DMPCalculatorListAdapter extends BaseAdapter {

    private final ArrayList<DMPAdapterItem> mData = new ArrayList<>();
    /**
     * Indices of header rows in mData. They stay valid because rows are only appended.
     */
    private final TreeSet<Integer> sectionHeader = new TreeSet<>();

    private final LayoutInflater mInflater;
    /**
     * Must be non-null, since getView calls toLowerCase on it. An empty term matches at index 0
     * and bolds nothing.
     */
    String filterTerm;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    public DMPCalculatorListAdapter(Context context, String filterTerm) {
        mInflater = LayoutInflater.from(context);
        this.filterTerm = filterTerm;
    }

    public void addItem(final DMPAdapterItem item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final DMPAdapterItem item) {
        mData.add(item);
        // The header's index is the position of the row just appended.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * When adding an item using this method, also add a section header in alphabetical sequence if necessary.
     * @param item The item to add.
     */
    public void addItemWithAutoAlphabeticalSection(final DMPAdapterItem item) {
        // If the list is empty or the last entry starts with a different letter than the current item
        if (getCount() == 0 || getItem(getCount() - 1).getFieldForSections().toLowerCase().charAt(0) != item.getFieldForSections().toLowerCase().charAt(0)) {
            // For example, last row "Apple" and new item "avocado" share 'a', so no header is
            // added. "Banana" adds header "B", taken from the item's own case. An empty field
            // would make charAt(0) throw.
            addSectionHeaderItem(new DMPAdapterItem(String.valueOf(item.getFieldForSections().charAt(0)), 0));
        }
        addItem(item);
    }

    public int getCountOfSections() {
        return sectionHeader.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A TreeSet lookup decides whether the row at this position is a header.
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }
    public boolean isItemType(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView recycle headers and items separately, so a reused view
        // always has the matching layout and holder.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DMPAdapterItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    // Item rows get their text color once at inflation, and recycled item rows
                    // keep it.
                    convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
                    holder.textView = convertView.findViewById(android.R.id.text1);
                    holder.textView.setTextColor(ContextCompat.getColor(holder.textView.getContext(), R.color.fmsTextColor));
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.list_item_calc_section_header, null);
                    holder.textView = convertView.findViewById(android.R.id.text1);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String text;

        // Get text from dataset
        text = mData.get(position).getTitle();

        // Bold the part of the text matching the filter term
        int hitWordStartIndex = text.toLowerCase().indexOf(filterTerm.toLowerCase());
        // For example, title "Loan payment" with term "pay" gives index 5 and end 8, producing
        // "Loan <b>pay</b>ment". The original casing is kept because the substring comes from
        // text.
        if (hitWordStartIndex != -1) {
            int end = hitWordStartIndex + filterTerm.length();
            String hitWord = text.substring(hitWordStartIndex, end);
            text = text.substring(0, hitWordStartIndex) + "<b>" + hitWord + "</b>" + text.substring(end);
        }

        // Set text
        holder.textView.setText(Html.fromHtml(text));

        return convertView;
    }

    /**
     * Caches the one text view per row, found at inflation.
     */
    public static class ViewHolder {
        public TextView textView;
    }
}
