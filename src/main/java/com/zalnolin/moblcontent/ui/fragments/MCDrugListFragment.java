/*
 * Shows a searchable, letter-indexed drug list for one or more content ids, optionally split into
 * tabs. onViewCreated reads the arguments with single-value fallbacks and builds the tab control,
 * search field and fast-scroll list. It then creates the adapter, which loads the unfiltered list
 * in the background. Typing or switching tabs goes through updateDataset, which hides the list and
 * shows the progress bar until the adapter's main-thread callback reverses that.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;

public class MCDrugListFragment extends MCBaseFragment {
    public String[] titles;
    public String[] contentIds;
    public String[] pubtypes;
    public String[] hints;
    public String[] tabNames;
    public FMSSegmentedControl segmentedControl;
    public FMSEditText editText;
    public IndexFastScrollRecyclerView recyclerView;
    public ProgressBar progressBar;
    public MCDrugListFragment$DrugListAdapter adapter;
    public boolean didUpdateRecyclerIndexBottomMargin;

    @Override
    public final boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_drug_list, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle arguments = this.mArguments;

        // A content id array takes precedence; without one, the single "contentId" string becomes
        // a one-element array.
        contentIds = arguments.getStringArray("contentIdsArray");

        if (contentIds == null) {
            contentIds = new String[1];
            contentIds[0] = arguments.getString("contentId");
        }

        pubtypes = arguments.getStringArray("pubTypesArray");

        // Unlike the other arrays, pubtypes stays null when neither key is given, and the adapter
        // then queries with a null pubtype.
        if (pubtypes == null) {
            String pubtype = arguments.getString("pubtype");
            if (pubtype != null) {
                pubtypes = new String[1];
                pubtypes[0] = pubtype;
            }
        }

        hints = arguments.getStringArray("hintsArray");

        // The default gives one hint only, which covers the single-tab case.
        if (hints == null) {
            hints = new String[1];
            hints[0] = getString(R.string.dmp_filter_drug_list);
        }

        tabNames = arguments.getStringArray("tabsArray");

        // Without tab names, one empty segment is created and the control stays hidden below.
        if (tabNames == null) {
            tabNames = new String[1];
            tabNames[0] = "";
        }

        titles = arguments.getStringArray("titlesArray");

        // When titles are given, the first one becomes the fragment title; otherwise the current
        // title is wrapped, so titles is never null.
        if (titles == null) {
            titles = new String[1];
            titles[0] = mFragmentTitle;
        } else {
            mFragmentTitle = titles[0];
        }

        segmentedControl = view.findViewById(R.id.segmentedControl);
        // The control's views and its item and button lists are emptied first, so the segments
        // match tabNames by index.
        segmentedControl.removeAllViews();
        segmentedControl.items = new ArrayList<>();
        segmentedControl.buttons = new ArrayList<>();
        for (String tabName : tabNames) {
            segmentedControl.insertSegment(999, tabName);
        }
        segmentedControl.setSelectedSegmentIndex(0);

        // The control is shown and the listener attached only when there is more than one tab.
        if (tabNames.length > 1) {
            segmentedControl.setVisibility(View.VISIBLE);

            segmentedControl.setOnValueChangedListener(new MCDrugListFragment$$ExternalSyntheticLambda0(this));
        } else {
            segmentedControl.setVisibility(View.GONE);
        }

        editText = view.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDataset(s);
            }
        });
        editText.setHint(hints[0]);

        recyclerView = view.findViewById(R.id.fast_scroller_recycler);
        recyclerView.setIndexBarTextColor(R.color.fmsTextColor);
        recyclerView.setIndexBarTransparentValue(0);
        recyclerView.setIndexBarStrokeVisibility(false);

        progressBar = view.findViewById(R.id.progress);

        // Built after contentIds and pubtypes are set, because its constructor reads them and
        // starts the first query.
        adapter = new MCDrugListFragment$DrugListAdapter(this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Reset before the insets listener is attached, so the index bar gets the bottom inset
        // once for this view.
        didUpdateRecyclerIndexBottomMargin = false;
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, new MCDrugListFragment$$ExternalSyntheticLambda0(this));

        setTitle(mFragmentTitle);
    }

    public final void updateDataset(Editable s) {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Empty text becomes the empty filter; any other text is passed through as typed.
        if (s.length() == 0) {
            adapter.generateDataSetWithFilter("");
        } else {
            adapter.generateDataSetWithFilter(s.toString());
        }
    }
}
