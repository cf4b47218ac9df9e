/*
 * Lets the user pick the search language from those listed in the default content database. The
 * choice is stored in the "kSearchLanguageCode" preference, the same key the search results screen
 * reads for analytics, and the screen is then dismissed. The language list and current code are
 * read once in the constructor. The adapter highlights the row whose code matches the current code
 * in the accent color.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;

public class DMPSelectSearchLanguageFragment extends DMPBaseFragment {
    private final ArrayList<DMPSearchLanguage> languages;
    /**
     * Never empty after construction: an unset or empty preference becomes "en".
     */
    private String selectedLanguageCode;

    public DMPSelectSearchLanguageFragment() {
        DMPApplication application = DMPApplication.getInstance();
        DMPSQLiteDatabaseManager sdb = DMPSQLiteDatabaseManager.getInstanceForContentId(application.getDefaultContentId());
        languages = DMPSearchLanguage.searchLanguages(sdb);

        selectedLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (TextUtils.isEmpty(selectedLanguageCode)) {
            selectedLanguageCode = "en";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_select_search_language, container, false);

        DMPMainActivity activity = (DMPMainActivity) getActivity();
        // This screen uses a navigation bar from its own layout rather than the navigation item
        // the location screen uses.
        FMSNavigationBar navigationBar = (FMSNavigationBar) view.findViewById(R.id.navigationBar);
        navigationBar.setRightItems(getRightItems());
        navigationBar.setTitle(getString(R.string.dmp_select_search_language_title));

        ListView listView = (ListView) view.findViewById(R.id.listView);

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return languages.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Uses onCreateView's inflater parameter, captured by the adapter; each row is
                // newly inflated, ignoring convertView.
                LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.dmp_select_search_language_row, parent, false);

                FMSTextView textView = (FMSTextView) rowView.findViewById(R.id.textView);

                textView.setText(languages.get(position).name);
                String code = languages.get(position).code;

                // Only the matching row is recolored; since rows are never reused, other rows keep
                // the layout's default color without a reset.
                if (selectedLanguageCode.equals(code)) {
                    textView.setTextColor(getResources().getColor(R.color.dmpAccentColor));
                }


                rowView.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        // Saves the tapped row's code, then dismisses; callers such as the results
                        // screen pick up the new value when they next read the preference.
                        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode", code);
                        dismiss(true, null);
                    }
                });


                return rowView;
            }

        };
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<>();

        items.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // Closing dismisses without touching the stored language.
                dismiss(true, null);
            }
        }));

        return items;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
