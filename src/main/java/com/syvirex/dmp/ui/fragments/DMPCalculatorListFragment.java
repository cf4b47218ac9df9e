/*
 * Shows a searchable list of calculators read from the default content database and opens the
 * tapped calculator as a document. onCreate picks the database manager, and onCreateView builds or
 * reuses the view, wires the search box and fills the list via initList, which queries the
 * calculators into sourceList and the full adapter. Each change of the search text builds a fresh
 * filtered adapter from sourceList, while an empty box swaps the full adapter back in. Cancelling
 * clears the text and hides both the cancel button and the keyboard.
 */
package com.syvirex.dmp.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.calculator.DMPAdapterItem;
import com.syvirex.dmp.ui.controllers.calculator.DMPCalculatorListAdapter;
import com.syvirex.dmp.ui.controls.ButtonTextView;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.ui.FMSEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class DMPCalculatorListFragment extends DMPBaseFragment {

    View mInflateView;
    ListView listView;
    FMSEditText searchView;
    ButtonTextView cancelBtn;

    /**
     * Maps the upper-cased first letter of a title to a list position; an entry is added only for
     * the first title with each letter, in query order.
     */
    LinkedHashMap<String, Integer> mapIndex;

    /**
     * Adapter holding every calculator with alphabetical section rows; built by initFullAdapter
     * and reused whenever the search text becomes empty.
     */
    DMPCalculatorListAdapter adapterFullList;

    /**
     * Every calculator as loaded from the database, in query order; the search filter scans this
     * list rather than the adapter.
     */
    ArrayList<DMPAdapterItem> sourceList;

    DMPSQLiteDatabaseManager sqLiteDatabaseManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DMPApplication application = DMPApplication.getInstance();
        // The database must be chosen here, before onCreateView runs initList, because
        // initFullAdapter queries it.
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(application.getDefaultContentId());

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If we already have a view, remove it from its parent
        if (null == mInflateView) {
            mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_calculator_list_fragment, container, false);
        } else if (null != mInflateView.getParent()) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }

        listView = mInflateView.findViewById(R.id.lv_calculator_list);
        searchView = mInflateView.findViewById(R.id.search_edittext);
        cancelBtn = mInflateView.findViewById(R.id.search_titlebar_button_cancel);
        cancelBtn.setOnClickListener(this::onCancelClick);
        searchView.addTextChangedListener((FMSTextChangedListener) editable -> {

            // An empty box restores the full list, building it first if it does not exist yet.
            if (editable.length() == 0) {
                if (adapterFullList == null) {
                    initFullAdapter();
                }
                listView.setAdapter(adapterFullList);
            } else {
                // Each text change gets a new adapter that receives the lowercased query; matching
                // lowercases both the titles and the query, so it ignores case.
                DMPCalculatorListAdapter adapterFiltered = new DMPCalculatorListAdapter(getActivity(), editable.toString().toLowerCase());
                // Titles that start with the search text come first
                for (DMPAdapterItem dmpAdapterProterty : sourceList) {
                    if (dmpAdapterProterty.getTitle().toLowerCase().startsWith(editable.toString().toLowerCase()))
                        adapterFiltered.addItemWithAutoAlphabeticalSection(dmpAdapterProterty);
                }
                // Second group: titles that contain the query but do not start with it, so no
                // title appears in both groups.
                List<DMPAdapterItem> adapterItemArrayList = new ArrayList<>();
                for (DMPAdapterItem dmpAdapterProterty : sourceList) {
                    String title = dmpAdapterProterty.getTitle();
                    if (title.toLowerCase().contains(editable.toString().toLowerCase()) && !title.toLowerCase().startsWith(editable.toString().toLowerCase())) {
                        adapterItemArrayList.add(dmpAdapterProterty);
                    }
                }
                // This group is sorted with String.compareTo, which is case-sensitive, while the
                // first group keeps the UPPER(title) order of the query. For the query "ra",
                // "Rate" is listed first, then "Drain" and "Heart rate" in that order.
                Collections.sort(adapterItemArrayList, (dmpAdapterProterty, t1) -> dmpAdapterProterty.getTitle().compareTo(t1.getTitle()));
                for (DMPAdapterItem item : adapterItemArrayList) {
                    adapterFiltered.addItemWithAutoAlphabeticalSection(item);
                }

                listView.setAdapter(adapterFiltered);
            }

        });
        // The cancel button appears once the box gains focus; in this class only onCancelClick
        // hides it again.
        searchView.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                cancelBtn.setVisibility(View.VISIBLE);
            }
        });

        // The index is reset before initList so a rebuilt view does not keep positions from an
        // earlier list.
        mapIndex = new LinkedHashMap<String, Integer>();
        initList();
        searchView.setHint(getString(R.string.search_filter_calculators_hint));
        // Starts in the idle state: empty text, which the text listener answers with the full
        // adapter, a hidden cancel button and no keyboard.
        onCancelClick(cancelBtn);
        return mInflateView;
    }

    /**
     * Also serves as the cancel button's click handler; v must be that button, because v is the
     * view that gets hidden.
     */
    public void onCancelClick(View v) {
        searchView.setText("");
        v.setVisibility(View.GONE);
        closeVirtualKeyboard();
        // Giving focus to the list takes it away from the search box.
        listView.requestFocus();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String title = getString(R.string.calculators_title);
        getNavigationItem().setTitle(title);
    }

    private void initList() {
        sourceList = new ArrayList<DMPAdapterItem>();
        initFullAdapter();
        listView.setAdapter(adapterFullList);
        // The adapter is read from the AdapterView at click time, so one handler serves both the
        // full and the filtered adapter.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            DMPCalculatorListAdapter adapter = (DMPCalculatorListAdapter) adapterView.getAdapter();
            // Only positions the adapter reports as items open a document; other positions are
            // ignored.
            if (adapter.isItemType(i)) {
                final String contentId = DMPApplication.getInstance().getDefaultContentId();
                // The item's integer file name is used as the document number within the default
                // content.
                int id = adapter.getItem(i).getFileName();
                String title1 = adapter.getItem(i).getTitle();
                DMPDocumentId documentId = new DMPDocumentId(contentId, id);
                DMPMainActivity mainActivity = (DMPMainActivity) getFragmentActivity();
                mainActivity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, title1, null, false, null);
            }
        });
    }

    private void initFullAdapter() {
        int sectionCount = 0;
        // UPPER in the ORDER BY makes the order ignore case, which keeps titles with the same
        // first letter together for the alphabetical sections.
        String query = "SELECT title, calculator_id FROM calculator ORDER by UPPER(title);";
        Cursor cursor = sqLiteDatabaseManager.executeRequest(query);
        adapterFullList = new DMPCalculatorListAdapter(getActivity(), "");

        if (cursor != null) {
            // The do-while needs at least one row, hence these checks before the loop.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    String safeTitleString = cursor.getString(cursor.getColumnIndex("title"));
                    int calculator_id = cursor.getInt(cursor.getColumnIndex("calculator_id"));
                    sourceList.add(new DMPAdapterItem(safeTitleString, calculator_id));
                    // Separate item objects go to sourceList and to the adapter.
                    adapterFullList.addItemWithAutoAlphabeticalSection(new DMPAdapterItem(safeTitleString, calculator_id));
                    // map alphabet letter to the position in the listview
                    String alphabet = safeTitleString.substring(0, 1).toUpperCase();
                    if (!mapIndex.containsKey(alphabet)) {
                        // Position = titles added before this one + sections so far - 1. For
                        // example, after "Abc" and "Acid", "Bmi" arrives with sectionCount 2; if
                        // the adapter then reports 2 sections, the letter B maps to 2 + 2 - 1 = 3.
                        mapIndex.put(alphabet, sectionCount + adapterFullList.getCountOfSections() - 1);
                    }
                    sectionCount++;
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }


            // The cursor is closed whether or not it returned rows.
            cursor.close();
        }
    }

    private void closeVirtualKeyboard() {
        if (searchView != null) {
            FMSDevice.hideVirtualKeyboard(searchView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the search box still exists.
        closeVirtualKeyboard();
        super.onDestroyView();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
