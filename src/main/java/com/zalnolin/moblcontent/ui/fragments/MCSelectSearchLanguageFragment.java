/*
 * Screen listing the available search languages. The constructor loads the languages from the
 * database of the default content id and reads the saved search language code, both once per
 * instance. onCreateView inflates the layout and fills its own navigationBar with the close button
 * and title. It then hands the list to a DMPSelectLocationFragment$1 adapter built with this, the
 * inflater and 1.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.view.ViewKt;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMPSelectLocationFragment$1;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.data.MCSearchLanguage;
import com.zalnolin.moblcontent.ui.MCMainActivity;

import java.util.ArrayList;
import java.util.List;

public class MCSelectSearchLanguageFragment extends MCBaseFragment {
    public final ArrayList<MCSearchLanguage> languages;
    public final String selectedLanguageCode;

    public MCSelectSearchLanguageFragment() {
        super();

        // Runs on construction, before any lifecycle call, so the database is queried when the
        // fragment object is created and the list is not refreshed later.
        languages = MCSearchLanguage.searchLanguages(MCSQLiteDatabaseManager.getInstanceForContentId(((MCApplication) FMSApplication.getInstance()).getDefaultContentId()));
        String anyString = ViewKt.preferenceString("kSearchLanguageCode");
        // TextUtils.isEmpty is true for both null and an empty string, so a missing preference
        // falls back to "en".
        selectedLanguageCode = TextUtils.isEmpty(anyString) ? "en" : anyString;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                MCMainActivity mainActivity = (MCMainActivity) getActivity();
                mainActivity.handleHamburgerClose();
            }
        }));
        return rightItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_select_search_language, container, false);
        MCMainActivity mainActivity = (MCMainActivity) getActivity();

        FMSNavigationBar navigationBar = rootView.findViewById(R.id.navigationBar);
        // The bar is part of this fragment's own layout, so its items and title are set directly
        // here, reusing getRightItems.
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(getString(R.string.dmp_select_search_language_title));

        ListView listView = rootView.findViewById(R.id.listView);

        DMPSelectLocationFragment$1 arrayAdapter = new DMPSelectLocationFragment$1(this, inflater, 1);
        listView.setAdapter(arrayAdapter);

        return rootView;
    }
}
