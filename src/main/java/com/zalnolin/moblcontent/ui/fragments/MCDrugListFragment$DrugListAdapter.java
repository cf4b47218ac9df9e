/*
 * Backs the drug list with entries grouped under the uppercased first letter of their term, and
 * tells the fast-scroll index where each letter group starts. Each filter request starts one
 * background thread. That thread queries the grouped-trigger data of every content id and buckets
 * the results into a letter map. It then posts to the main thread, which sorts the letters and
 * computes each group's first position. The main thread publishes the map, titles, positions and
 * count, refreshes the list and swaps the progress bar back for the list. Binding turns a position
 * into a group and a row inside it, bolds the first match of the search text, and opens a paged
 * document view on click.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView$Adapter;
import androidx.recyclerview.widget.RecyclerView$ViewHolder;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSFragmentController;
import com.zalnolin.moblcontent.MCConfig;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MCDrugListFragment$DrugListAdapter extends RecyclerView$Adapter implements SectionIndexer {
    public final MCDrugListFragment fragment;

    /**
     * One database manager per content id, filled once in the constructor. It is looked up by
     * content id both when querying and when a clicked row builds its controller.
     */
    public final HashMap databaseManagers = new HashMap();

    /**
     * Values computed on the main thread before they are copied into the fields below, which are
     * the ones binding and the section index read.
     */
    public HashMap workingSectionsMap;
    public ArrayList workingSectionTitles;
    public ArrayList workingSectionPositions;
    public int workingItemCount;

    public HashMap sectionsMap;
    public ArrayList sectionTitles;
    public ArrayList sectionPositions;
    public int itemCount;

    /**
     * The running query thread, or null; at most one is started at a time because each new request
     * first waits for the previous one.
     */
    public Thread thread;

    public MCDrugListFragment$DrugListAdapter(MCDrugListFragment fragment) {
        super();
        this.fragment = fragment;
        for (String contentId:fragment.contentIds) {
            MCSQLiteDatabaseManager db = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
            databaseManagers.put(contentId, db);
        }

        workingSectionsMap = new HashMap();
        workingSectionTitles = new ArrayList();
        workingSectionPositions = new ArrayList();
        workingItemCount = 0;

        sectionsMap = new HashMap();
        sectionTitles = new ArrayList();
        sectionPositions = new ArrayList();
        itemCount = 0;

        thread = null;

        // Loads the full unfiltered list at once, so the fragment's contentIds and pubtypes must
        // already be set when this adapter is built.
        generateDataSetWithFilter("");
    }

    public final void generateDataSetWithFilter(String filter) {
        // Blocks the caller until the previous query thread ends, so a new query never overlaps
        // it.
        if (thread != null) {
            try {
                thread.join();
                thread = null;
            } catch (Exception ex) {

            }
        }

        // Reached only when join threw and left the old thread in place; the request is then
        // dropped and the list keeps its current data.
        if (thread != null) {
            return;
        }

        // A filter of "ab" is passed on as "%ab%", wrapped in % on both sides before it goes to
        // each database's grouped-trigger query.
        final String addedWildcards = "%" + filter + "%";

        thread = new Thread(() -> {
            ArrayList<MCSQLiteDatabaseManager.GroupedTrigger> triggers = new ArrayList<MCSQLiteDatabaseManager.GroupedTrigger>();

            for (int i = 0; i < fragment.contentIds.length; i++) {
                String contentId = fragment.contentIds[i];
                String pubtype = null;
                // pubtypes pairs with contentIds by index; a null array or a shorter one leaves
                // the pubtype null for that content id.
                if (fragment.pubtypes != null && i < fragment.pubtypes.length) {
                    pubtype = fragment.pubtypes[i];
                }
                triggers.addAll(((MCSQLiteDatabaseManager) databaseManagers.get(contentId)).runGroupedTriggersQuery(addedWildcards, pubtype));
            }

            Map<Character, ArrayList<MCDrugListFragment$Entry>> _sectionsMap = new HashMap<>();
            for (MCSQLiteDatabaseManager.GroupedTrigger trigger : triggers) {
                MCDrugListFragment$Entry newTrigger = new MCDrugListFragment$Entry();
                newTrigger.title = trigger.triggerTerm;
                newTrigger.packedId = trigger.packedTriggerId;
                // Each entry is filed under its first character in upper case, so "aspirin" and
                // "Aspirin" land in the same 'A' group.
                final char sectionTrigger = Character.toUpperCase(newTrigger.title.charAt(0));

                ArrayList entries = _sectionsMap.get(sectionTrigger);
                if (entries == null) {
                    entries = new ArrayList<MCDrugListFragment$Entry>();
                    _sectionsMap.put(sectionTrigger, entries);
                }
                entries.add(newTrigger);
            }

            // A shallow copy of the map handed to the main thread; the per-letter lists inside it
            // are shared, not copied.
            final HashMap<Character, ArrayList<MCDrugListFragment$Entry>> sectionsMapCopy = new HashMap<Character, ArrayList<MCDrugListFragment$Entry>>(_sectionsMap);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, so the fields binding uses are replaced on the same
                    // thread that reads them.
                    workingSectionsMap = sectionsMapCopy;
                    workingSectionTitles.clear();
                    ArrayList<Character> sectionKeys = new ArrayList<Character>(_sectionsMap.keySet());
                    // Sorting the keys gives the list and the index bar ascending character order;
                    // the HashMap's own key order is unspecified.
                    Collections.sort(sectionKeys);

                    workingSectionPositions = new ArrayList();

                    int position = 0;

                    // section titles are single-letter strings, positions point at each section's first row
                    for (Character key:sectionKeys) {
                        workingSectionTitles.add(String.valueOf(key));
                        workingSectionPositions.add(Integer.valueOf(position));
                        // With 3 'A' entries and 2 'B' entries, the positions become [0, 3] and
                        // position ends at 5.
                        position += _sectionsMap.get(key).size();
                    }

                    // one extra row at the end for the bottom spacer cell
                    workingItemCount = position + 1;

                    // Publishing all four values together means binding always sees the count,
                    // titles and positions of one run; in the example itemCount is 6, with the
                    // spacer at position 5.
                    sectionsMap = workingSectionsMap;
                    sectionTitles = workingSectionTitles;
                    sectionPositions = workingSectionPositions;
                    itemCount = workingItemCount;

                    MCDrugListFragment$DrugListAdapter.this.notifyDataSetChanged();
                    // Undoes the hiding that the fragment's updateDataset does before each query.
                    fragment.recyclerView.setVisibility(View.VISIBLE);
                    fragment.progressBar.setVisibility(View.GONE);
                }
            });
        });

        thread.start();
    }

    @Override
    public final int getItemCount() {
        return itemCount;
    }

    @Override
    public final int getItemViewType(int position) {
        // The last position is the spacer row and gets type 2; every other row is type 1.
        if (position == itemCount - 1) {
            return 2;
        }

        return 1;
    }

    @Override
    public final RecyclerView$ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = fragment.getLayoutInflater();
        if (viewType == 0) {
            View itemView = layoutInflater.inflate(R.layout.fms_table_view_section_header, parent, false);
            return new MCDrugListFragment$DrugListViewHolder(itemView);
        }
        else if (viewType == 2) {
            View itemView = layoutInflater.inflate(R.layout.fms_table_view_cell, parent, false);
            itemView.findViewById(R.id.disclosureIndicator).setVisibility(View.GONE);
            itemView.findViewById(R.id.separator).setVisibility(View.GONE);

            // keep the last cell clear of the bottom system bars
            ViewCompat.setOnApplyWindowInsetsListener(itemView, (v, insets) -> {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return insets;
            });

            return new MCDrugListFragment$DrugListViewHolder(itemView);
        }

        // Ordinary entry rows (type 1) use the plain cell layout with its indicator and separator
        // left as laid out.
        View itemView = layoutInflater.inflate(R.layout.fms_table_view_cell, parent, false);
        return new MCDrugListFragment$DrugListViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView$ViewHolder rawViewHolder, int position) {
        MCDrugListFragment$DrugListViewHolder viewHolder = ((MCDrugListFragment$DrugListViewHolder) rawViewHolder);

        // The spacer row has no entry behind it, so nothing is bound to it.
        if (position == itemCount-1) {
            return;
        }

        final int section = getSectionForPosition(position);
        // With group starts [0, 3], position 4 falls in group 1 ('B') at row 4 - 3 = 1.
        final int row = position - (int) sectionPositions.get(section);
        final char sectionTrigger = sectionTitles.get(section).toString().charAt(0);
        // The single-letter title is turned back into the Character key to fetch that group's
        // entries.
        ArrayList entries = (ArrayList)sectionsMap.get(Character.valueOf(sectionTrigger));
        if (entries != null) {
            MCDrugListFragment$Entry trigger = (MCDrugListFragment$Entry)entries.get(row);
            String text = trigger.title;
            String detailText = null;
            if (!TextUtils.isEmpty(detailText)) {
                text += " (";
                text += detailText;
                text += ")";
            }

            // Both strings are lowercased with Locale.ROOT, so matching ignores case without
            // depending on the device language. Only the first occurrence is bolded: for "Aspirin"
            // and the query "pir", characters 2 to 5 become bold.
            String lowercasedText = text.toLowerCase(Locale.ROOT);
            String lowercasedQuery = fragment.editText.getText().toString().toLowerCase(Locale.ROOT);
            if (!lowercasedQuery.isEmpty()) {
                final int startIndex = lowercasedText.indexOf(lowercasedQuery);
                if (startIndex != -1) {
                    SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + lowercasedQuery.length(), 0);
                    viewHolder.textView.setText(spannableString);
                } else {
                    viewHolder.textView.setText(text);
                }
            } else {
                viewHolder.textView.setText(text);
            }

            final String title = text;
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click builds a new paged controller from the fragment's pubtypes and
                    // content ids and pushes it onto the fragment's navigation.
                    FMSFragment controller = FMSFragmentController.newInstance(FMSFragmentController.Type.FMSFragmentControllerTypeViewPager);
                    controller.setFragmentPages(MCConfig.shared(fragment.getContext()).dmp_getViewPagerPageItemsDocumentsListForDrugs(fragment.pubtypes, fragment.contentIds));
                    controller.setFragmentTitle(fragment.contentIds.length == 1 ? ((MCSQLiteDatabaseManager)databaseManagers.get(fragment.contentIds[0])).getTitle() : "");
                    controller.setFragmentTitle(title);

                    Bundle bundle = new Bundle();
                    // From API 18 the whole content id array is passed; below that only the first
                    // content id is passed, under a single key.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        bundle.putStringArray("contentIdsArray", fragment.contentIds);
                    } else {
                        bundle.putString("contentId", fragment.contentIds[0]);
                    }
                    // The packed id is passed as its decimal string under "triggerIDs".
                    bundle.putString("triggerIDs", String.valueOf(trigger.packedId));
                    bundle.putString("title", title);
                    controller.setFragmentArguments(bundle);
                    fragment.pushFragment(controller);
                }
            };
            viewHolder.itemView.setOnClickListener(onClickListener);
            viewHolder.disclosureIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public final Object[] getSections() {
        // Copies the group titles into a String array, one single-letter title per group, for the
        // index bar.
        int size = sectionTitles.size();
        String[] objects = new String[size];
        for (int i = 0; i < size; i++) {
            objects[i] = (String) sectionTitles.get(i);
        }
        return objects;
    }

    @Override
    public final int getPositionForSection(int sectionIndex) {
        // Unboxes the group's stored start position; an index outside the current groups throws
        // IndexOutOfBoundsException.
        return (int)sectionPositions.get(sectionIndex);
    }

    @Override
    public final int getSectionForPosition(int position) {
        // Scans from the last group backwards and returns the first one whose start is at or below
        // the position, which is the group containing it. With starts [0, 3], position 3 gives 1
        // and position 2 gives 0; with no groups the result is 0.
        for (int index = sectionPositions.size()-1; index >= 0; index--) {
            final int sectionPosition = (int)sectionPositions.get(index);
            if (sectionPosition <= position) {
                return index;
            }
        }
        return 0;
    }

}
