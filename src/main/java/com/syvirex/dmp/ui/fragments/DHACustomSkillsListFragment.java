/*
 * Lists the application's custom documents in a recycler view, sorted by title, and opens the
 * tapped one through the main activity. The layout and recycler are set up in onCreateView.
 * onViewCreated then copies the application's document set into a list and builds the adapter with
 * this fragment as its click listener. A tap shows a progress indicator whose hide method is
 * handed to the activity as a callback, and the indicator is also hidden when this screen
 * disappears. The navigation bar carries a search button.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.dhacustomskills.DHACustomSkillsRecyclerAdapter;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DHACustomSkillsListFragment extends DMPBaseFragment
        implements DHACustomSkillsRecyclerAdapter.RecyclerViewCategoryClickListener {


    private LinearLayoutManager mLayoutManager;
    private DHACustomSkillsRecyclerAdapter mAdapter;
    /**
     * Sorted copy of the application's document set; the adapter is built on this list.
     */
    private ArrayList<DMPCustomDocument> customDocuments;
    private FMSActivityIndicator activityIndicator;
    RecyclerView recyclerView;
    TextView titleView;
    View mInflateView;

    public DHACustomSkillsListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                     Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mInflateView = inflater.inflate(R.layout.fragment_dha_custom_skills, container, false);
        recyclerView  = mInflateView.findViewById(R.id.custom_skills_recycler_view);
        titleView = mInflateView.findViewById(R.id.document_title_textview);
        String title = getString((R.string.dha_custom_skills));
        titleView.setText(title);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // Divider orientation follows the layout manager, which is vertical by default.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DMPApplication application = DMPApplication.getInstance();
        Set<DMPCustomDocument> set = application.getCustomDocuments();

        // A null set becomes an empty list, so the adapter always receives a list.
        if (set == null) {

            customDocuments = new ArrayList<DMPCustomDocument>();
        }
        else {

            customDocuments = new ArrayList<DMPCustomDocument>(set);

            // Case is ignored, so "apple" sorts before "Banana"; a plain compareTo would put
            // "Banana" first because uppercase letters come before lowercase ones.
            Collections.sort(customDocuments, (a, b) -> a.title().compareToIgnoreCase(b.title()));
        }

        mAdapter = new DHACustomSkillsRecyclerAdapter(customDocuments, this);
        recyclerView.setAdapter(mAdapter);
    }

    public void onClick(View view, int position) {

        DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();
        if (activity == null)
            return;

        // Created on the first tap and reused on later taps.
        if (activityIndicator == null)
            activityIndicator = new FMSActivityIndicator(activity);

        activityIndicator.show();


        DMPCustomDocument customDocument;
        customDocument = mAdapter.getItem(position);
        if (customDocument == null)
            return;

        // The indicator's hide method is passed to the activity as a callback, so hiding it after
        // the document opens depends on the activity calling it.
        activity.openDHACustomSkill(customDocument, activityIndicator::hide, null);
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        // Hides the indicator when the screen goes away, in case that callback has not run yet.
        if (activityIndicator != null)
            activityIndicator.hide();
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {

        List<FMSBarButtonItem> rightItems = new ArrayList<>();

        // The search button opens search through the activity and does nothing if the fragment is
        // no longer attached.
        FMSBarButtonItem barButtonItem =
                newSearchBarButtonItem(
                        new FMSDebouncingOnClickListener() {
                            @Override
                            public void doClick(View view) {
                                DMPMainActivity activity =
                                        (DMPMainActivity) getActivity();

                                if (activity != null)
                                    activity.showSearchFragment();

                            }
                        });

        rightItems.add(barButtonItem);

        return rightItems;
    }

    public boolean hidesBottomBarWhenPushed() {

        return true;
    }
}
