/*
 * Lists the articles of one publication type from a per-content SQLite database, grouped into
 * alphabetical sections for a fast-scroll index bar, and narrows the list as the user types. Each
 * query runs on a single shared background thread and builds a fresh set of section maps into the
 * "pending" fields. It then posts to the UI thread, which swaps those maps into the live fields,
 * hides the progress bar and refreshes the list. Every text change shows the progress bar first,
 * so it stays up until a result is applied. Tapping a row asks the main activity to open that
 * article.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DMPDrugListFragment extends DMPBaseFragment
{
    private String contentId;
    private String pubtype;

    private FMSEditText editText;
    private IndexFastScrollRecyclerView recyclerView;
    private ProgressBar progressBar;
    private DrugListAdapter adapter;

    /**
     * Static, so every instance of this fragment shares one thread; queries run one at a time, in
     * the order they were submitted.
     */
    private static final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();

    /**
     * One list row: packedId is column 0 of the query, later used with contentId as the document
     * number; title is column 1.
     */
    private static class Entry
    {
        Entry(int packedId, String title)
        {
            this.packedId = packedId;
            this.title = title;
        }

        int packedId;
        String title;
    }

    private static class DrugListViewHolder extends RecyclerView.ViewHolder
    {
        public FMSTextView textView;
        ImageView disclosureIndicator;

        DrugListViewHolder(View itemView)
        {
            super(itemView);

            textView = itemView.findViewById(R.id.textView);
            disclosureIndicator = itemView.findViewById(R.id.disclosureIndicator);
        }
    }

    /**
     * Serves both the rows and, through SectionIndexer, the letters and jump positions for the
     * index bar.
     */
    private class DrugListAdapter
        extends RecyclerView.Adapter<DrugListViewHolder>
        implements SectionIndexer
    {
        /**
         * The database is picked once, when the adapter is constructed, so contentId must already
         * be set by then.
         */
        DMPSQLiteDatabaseManager sqLiteDatabaseManager =
            DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);

        /**
         * Live data, read by the binding and indexing methods: sections maps a letter to its
         * entries, sectionTitles lists letters in order of first appearance, and sectionPositions
         * holds each section's starting row.
         */
        HashMap<Character, ArrayList<Entry>> sections = new HashMap<>();
        ArrayList<String> sectionTitles = new ArrayList<>();
        ArrayList<Integer> sectionPositions = new ArrayList<>();
        int itemCount;

        /**
         * Written by the background thread and copied into the live fields by applyPendingDataSet.
         * Both methods are synchronized on the adapter, so a swap never sees a half-written set.
         */
        HashMap<Character, ArrayList<Entry>> pendingSections = new HashMap<>();
        ArrayList<String> pendingSectionTitles = new ArrayList<>();
        ArrayList<Integer> pendingSectionPositions = new ArrayList<>();
        int pendingItemCount;

        DrugListAdapter()
        {
            generateFullDataSet();
        }

        /**
         * Builds into local collections, so the live lists are never modified while the UI reads
         * them. A null cursor yields an empty set with zero items. The cursor is closed here once
         * it has been read.
         */
        private synchronized void generateDataSetForCursor(Cursor cursor)
        {
            HashMap<Character, ArrayList<Entry>> sections = new HashMap<>();
            ArrayList<String> sectionTitles = new ArrayList<>();
            ArrayList<Integer> sectionPositions = new ArrayList<>();

            int itemCount = 0;

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        int packedId = cursor.getInt(0);
                        String title = cursor.getString(1);

                        Entry entry = new Entry(packedId, title);

                        // Assumes every title has at least one character.
                        char c = title.charAt(0);

                        // Lowercase letters are grouped under their uppercase section, everything else under '#'
                        if (c >= 'a' && c <= 'z')
                        {
                            c = (char) ('A' + (c - 'a'));
                        }
                        else if (c < 'A' || c > 'Z')
                        {
                            c = '#';
                        }

                        ArrayList<Entry> entries = sections.get(c);

                        if (entries == null)
                        {
                            entries = new ArrayList<>();
                            sections.put(c, entries);
                            sectionTitles.add("" + c);
                        }

                        entries.add(entry);

                        itemCount++;

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // '#' gathers titles from both ends of the sorted list, so positions follow the sections' sizes
            int position = 0;
            for (String sectionTitle : sectionTitles)
            {
                // Example: sorted titles "2x", "Aspirin", "Zinc", "éclair" give sections #, A, Z,
                // with '#' holding two entries, so the positions are 0, 2, 3. Row 1 therefore
                // shows "éclair".
                sectionPositions.add(position);
                position += sections.get(sectionTitle.charAt(0)).size();
            }

            pendingSections = sections;
            pendingSectionTitles = sectionTitles;
            pendingSectionPositions = sectionPositions;
            pendingItemCount = itemCount;
        }

        /**
         * Swaps references only; it is called on the UI thread right before notifyDataSetChanged,
         * so the item count and the data change together.
         */
        private synchronized void applyPendingDataSet()
        {
            sections = pendingSections;
            sectionTitles = pendingSectionTitles;
            sectionPositions = pendingSectionPositions;
            itemCount = pendingItemCount;
        }

        void generateFullDataSet()
        {
            // Loads every article of the pubtype, sorted without regard to case, which keeps each
            // letter's entries in alphabetical order within their section.
            queryExecutor.execute(() -> {
                DMPSQLiteDatabaseManager database = sqLiteDatabaseManager;
                Cursor cursor = database.executeRequest(
                    "select a.article_id, a.title from article a, article_types at where a.article_type_id = at.article_type_id and " +
                        "at.pubtype = ? order by a.title collate nocase;",
                    new String[]{pubtype});

                generateDataSetForCursor(cursor);

                // If the fragment is detached, the new set stays pending and is not shown until a
                // later query applies it.
                Activity activity = getActivity();

                if (activity != null)
                {
                    activity.runOnUiThread(() -> {
                        // Inside the lambda, this is still the adapter, so this block holds the
                        // same lock as the generate and apply methods. A background query cannot
                        // replace the pending set between the swap and the refresh.
                        synchronized (this)
                        {
                            applyPendingDataSet();
                            hideProgress();
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        /**
         * The filter is wrapped in % so that LIKE matches it anywhere in the title. For example,
         * "asp" becomes "%asp%" and matches "Aspirin". The wrapped text is copied into request
         * because the lambda needs an effectively final variable.
         */
        void generateDataSetWithFilter(String filter)
        {
            filter = "%" + filter + "%";
            String request = filter;

            queryExecutor.execute(() -> {
                DMPSQLiteDatabaseManager database = sqLiteDatabaseManager;
                String[] args = new String[]{pubtype, request};
                Cursor cursor = database.executeRequest(
                    "select a.article_id, a.title from article a, article_types at where a.article_type_id = at.article_type_id and " +
                        "at.pubtype = ?  and a.title like ? order by a.title collate nocase;",
                    args);

                generateDataSetForCursor(cursor);

                Activity activity = getActivity();

                if (activity != null)
                {
                    activity.runOnUiThread(() -> {
                        synchronized (this)
                        {
                            applyPendingDataSet();
                            hideProgress();
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        /**
         * Returns a copy of the letters for the index bar, in the same order as sectionPositions.
         */
        @Override
        public Object[] getSections()
        {
            String[] sections = new String[sectionTitles.size()];
            for (int i = 0; i < sectionTitles.size(); i++)
            {
                sections[i] = sectionTitles.get(i);
            }
            return sections;
        }

        @Override
        public int getPositionForSection(int i)
        {
            return sectionPositions.get(i);
        }

        /**
         * Scans from the last section down and returns the first one whose start is at or before
         * the row. With positions 0, 2, 3, row 2 gives section 1. With no sections at all, it
         * returns 0.
         */
        @Override
        public int getSectionForPosition(int i)
        {
            for (int j = sectionPositions.size() - 1; j >= 0; j--)
            {
                if (sectionPositions.get(j) <= i)
                {
                    return j;
                }
            }

            return 0;
        }

        @Override
        public DrugListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = getLayoutInflater().inflate(R.layout.fms_table_view_cell, parent, false);
            return new DrugListViewHolder(itemView);
        }

        /**
         * Maps a flat row to its section and an index within it. With positions 0, 2, 3, row 3 is
         * section 2, index 0.
         */
        @Override
        public void onBindViewHolder(DrugListViewHolder holder, final int position)
        {
            int sectionIndex = getSectionForPosition(position);
            int indexInSection = position - sectionPositions.get(sectionIndex);
            Character key = sectionTitles.get(sectionIndex).charAt(0);
            final ArrayList<Entry> entries = sections.get(key);
            if (entries != null)
            {
                final Entry entry = entries.get(indexInSection);

                final String title = entry.title;

                holder.textView.setText(title);

                // Opens the article with an empty anchor and no navigation controller, using the
                // row title as the document title.
                holder.itemView.setOnClickListener(v -> {
                    DMPMainActivity activity = (DMPMainActivity) getActivity();

                    if (activity != null)
                    {
                        activity.openDocumentWithAnchorTitleAndSearchTerm(
                            new DMPDocumentId(contentId, entry.packedId),
                            "",
                            title,
                            null,
                            false,
                            null);
                    }
                });
            }

            // Rows never show the disclosure arrow.
            holder.disclosureIndicator.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount()
        {
            return itemCount;
        }
    }

    /**
     * The list and the progress bar are shown one at a time; hideProgress reverses this swap.
     */
    void showProgress()
    {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress()
    {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_drug_list, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // contentId and pubtype must be read before the adapter is created below, because its
        // constructor starts a query that uses both values.
        Bundle args = getArguments();
        contentId = args.getString("contentId");
        pubtype = args.getString("pubtype");

        editText = (FMSEditText) view.findViewById(R.id.editText);
        // An empty field reloads the full list; any other text runs a filtered query. Either way,
        // the progress bar stays visible until the result is applied.
        editText.addTextChangedListener((FMSTextChangedListener) s -> {
            showProgress();
            if (s.length() == 0)
            {
                adapter.generateFullDataSet();
            }
            else
            {
                adapter.generateDataSetWithFilter(s.toString());
            }
        });

        recyclerView = (IndexFastScrollRecyclerView) view.findViewById(R.id.fast_scroller_recycler);
        recyclerView.setIndexBarTextColor(R.color.fmsTextColor);
        recyclerView.setIndexBarTransparentValue(0.0f);
        recyclerView.setIndexBarStrokeVisibility(false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        // Constructing the adapter starts the full query at once.
        adapter = new DrugListAdapter();
        LinearLayoutManager layoutManager =
            new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        setTitle(mFragmentTitle);
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }
}
