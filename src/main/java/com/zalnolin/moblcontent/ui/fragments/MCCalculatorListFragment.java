/*
 * Lists calculators from the database of the default content id, grouped under alphabetical
 * section headers, with a search field above the list. onCreate picks the database and
 * onCreateView inflates the layout once, reusing it later. onViewCreated creates fresh mapIndex
 * and sourceList and then calls initFullAdapter, which fills both and the adapter from one query.
 * mapIndex maps each first letter to a list position. Taps go to MCListItemClickListener with
 * CALCULATOR_FRAGMENT, which reads the adapter's items by position.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.ui.FMSClearableEditText$$ExternalSyntheticLambda0;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.ui.controllers.MCAdapterItem;
import com.zalnolin.moblcontent.ui.controllers.MCCalculatorListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MCCalculatorListFragment extends MCBaseFragment {

    public FMSEditText searchView;

    // This will be your list source list.
    public ArrayList sourceList;
    public MCCalculatorListAdapter adapterFullList;
    /**
     * Maps an uppercase first letter to the list position stored for its first calculator;
     * insertion order follows the query's alphabetical order.
     */
    public LinkedHashMap mapIndex;
    public ListView listView;
    public MCSQLiteDatabaseManager sqLiteDatabaseManager;
    /**
     * Kept across view recreation so the same inflated hierarchy is returned again.
     */
    public View mInflateView;

    public MCCalculatorListFragment() {

    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contentId = MCApplication.getInstance().getDefaultContentId();
        // The database is chosen once per fragment instance from the application's default content
        // id.
        sqLiteDatabaseManager = MCSQLiteDatabaseManager.getInstanceForContentId( contentId );
    }

    /**
     * sourceList and mapIndex must already exist, which onViewCreated ensures by creating them
     * just before this call.
     */
    public final void initFullAdapter() {
        // Ordering by UPPER(title) keeps titles with the same first letter next to each other
        // regardless of case, so the containsKey check records only the first row of each letter.
        Cursor cursor = sqLiteDatabaseManager.executeRequest("SELECT title, calculator_id" +
                " FROM calculator ORDER by UPPER(title);");
        adapterFullList = new MCCalculatorListAdapter(getActivity(), "");
        // moveToFirst is false for an empty result, which leaves the adapter empty.
        if( cursor != null && cursor.moveToFirst() && cursor.getCount() > 0 ) {
            int i = 0;
            do {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                int calculatorId = cursor.getInt(cursor.getColumnIndexOrThrow("calculator_id"));
                sourceList.add(new MCAdapterItem(title, calculatorId));
                adapterFullList.addItemWithAutoAlphabeticalSection(new MCAdapterItem(title, calculatorId));
                String index = title.substring(0, 1).toUpperCase();
                if (!mapIndex.containsKey(index)) {
                    // Position is the row count so far plus the headers added so far minus one;
                    // for the first title, i is 0, so if the adapter then holds one header the
                    // stored value is 0 + 1 - 1 = 0.
                    mapIndex.put(index, i + adapterFullList.sectionHeader.size() -1);
                }
                i = i + 1;
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        if( cursor != null ) {
            cursor.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated only on first use; afterwards the same view is returned.
        if ( mInflateView == null ) {
            mInflateView = LayoutInflater.from(getActivity() ).inflate(R.layout.fragment_calculator_list, container, false);
        }
        else {
            // A View can have only one parent, so it is detached from the old container before
            // being returned again; adding it while still attached throws IllegalStateException.
            if ( mInflateView.getParent() != null ) {
                ( (ViewGroup ) mInflateView.getParent() ).removeView( mInflateView );
            }
        }
        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getNavigationItem().setTitle(getString(R.string.calculators_title));
        listView = mInflateView.findViewById(R.id.lv_calculator_list);
        searchView = mInflateView.findViewById(R.id.search_edittext);
        // Built with this fragment and the value 4.
        searchView.addTextChangedListener(new FMSClearableEditText$$ExternalSyntheticLambda0(this, 4));

        // Recreated on every view creation so that the reused view does not gather duplicate rows
        // or letters.
        mapIndex = new LinkedHashMap();
        sourceList = new ArrayList();
        initFullAdapter();

        listView.setAdapter(adapterFullList);
        listView.setOnItemClickListener(new MCListItemClickListener(this, MCListItemClickListener.CALCULATOR_FRAGMENT));

        searchView.setHint(getString(R.string.search_filter_calculators_hint));
        searchView.setText("");
        if ( searchView != null ) {
            FMSDate.hideVirtualKeyboard(searchView);
        }
        // Focus moves to the list so the search field does not keep the keyboard up.
        listView.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the search field still exists, before the view is torn down.
        if ( searchView != null ) {
            FMSDate.hideVirtualKeyboard(searchView);
        }
        super.onDestroyView();
    }

}
