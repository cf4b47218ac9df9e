/*
 * Builds the home screen: a feed list with a swipe-to-refresh spinner, search and settings
 * buttons, and navigation to drug, calculator, followed, specialty and CME screens. onCreate
 * registers three notification-center observers for taps raised by the feed adapter, and onDestroy
 * removes them. onViewCreated binds the views, installs the adapter and restores the saved
 * followed-only filter. updateUI syncs bar visibility and DynaAI button visibility; it runs on
 * every scroll, on appearance and after view setup. refreshChangesList re-applies the filter,
 * persists it and toggles the empty-state text; it runs on appearance and on swipe refresh.
 */
package com.zalnolin.dmx;

import androidx.browser.customtabs.CustomTabsIntent;
import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.zalnolin.fmslib.FMSPreferences;
import com.syvirex.dmp.ui.fragments.DMPDrugListFragment;
import com.syvirex.dmp.ui.fragments.DMPCategoryTreeListFragment;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.syvirex.dmp.ui.fragments.DMPCalculatorListFragment;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.fragments.DMPBaseHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.DMPApplication;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;


public class DMXHomeFragment extends DMPBaseHomeFragment {

    public RelativeLayout searchButtonLayout;
    public ImageView classicSearchButton;
    public ImageView dynaAISearchButton;
    public ImageView settingsButton;
    public ImageView scrollToTopButton;
    public ListView feedListView;
    public FMSTextView feedEmptyTextView;
    public SwipeRefreshLayout swipeContainer;
    /**
     * The three observer handles are kept so onDestroy can remove exactly the observers onCreate
     * registered; the singleton center would otherwise keep calling lambdas that capture this
     * fragment.
     */
    public FMSNotificationCenter.Observer listSearchButtonObserver;
    public FMSNotificationCenter.Observer listDynaAIButtonObserver;
    public FMSNotificationCenter.Observer listResourceButtonObserver;

    public DMPBookmarkStorage mBookmarksManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireActivity throws rather than returning null, so the casts and getString calls
        // below always have an activity during onCreate.
        DMPMainActivity activity = (DMPMainActivity) requireActivity();

        // Get reference to the database
        DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());

        // Get reference to the bookmarks manager
        mBookmarksManager = DMPBookmarkStorage.getInstance();

        // Get Special Content Ids
        String drugListContentId = DMPApplication.getInstance().getDefaultContentId();
        // Specialties use the same default content id as the drug list; the drug screen itself
        // picks its id separately in startDrugListFragment.
        String specialtyContentId = drugListContentId;

        String specialtiesTitle = activity.getString(R.string.dmp_view_all_specialties_title);

        // Each tap event carries a "uuid" in its user info, which is compared with button
        // identifier strings to pick the destination; a uuid that matches none of them does
        // nothing.
        listResourceButtonObserver = FMSNotificationCenter.getInstance().addObserver("DMXHomeFeedListAdapter.resourceButtonTapped",
                dictionary -> {
                    try {
                        String buttonUuid = (String) dictionary.getUserInfo().get("uuid");

                        if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_iv_compatibility))) {

                            if (FMSUtils.isOnline()) {
                                present(null, true, null);
                            } else {
                                alertBecauseOffline();
                            }
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_drug_interactions))) {

                            if (FMSUtils.isOnline()) {
                                present(null, true, null);
                            } else {
                                alertBecauseOffline();
                            }
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_drugs))) {
                            HashMap<String, Object> eventAttributes = new HashMap<>();
                            eventAttributes.put("affordance", "app-nav");
                            eventAttributes.put("navigate_to", "Drugs A–Z");
                            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", eventAttributes);


                            // Navigation goes through startDrugListFragment, which may swap the
                            // default content id for a drug-specific one.
                            startDrugListFragment(getString(R.string.uuid_home_button_drug_list));
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_calculators))) {
                            HashMap<String, Object> eventAttributes = new HashMap<>();
                            eventAttributes.put("affordance", "app-nav");
                            eventAttributes.put("navigate_to", "Calculators");
                            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", eventAttributes);

                            DMPCalculatorListFragment calculatorListFragment = new DMPCalculatorListFragment();
                            getNavigationController().push(calculatorListFragment, true);
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_followed))) {
                            HashMap<String, Object> eventAttributes = new HashMap<>();
                            eventAttributes.put("affordance", "app-nav");
                            eventAttributes.put("navigate_to", "Followed");
                            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", eventAttributes);


                            DMPBaseFragment bookmarksFragment = DMPBaseFragment.newInstance(DMPBookmarksFragment.class, null, null);
                            getNavigationController().push(bookmarksFragment, true);
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_cme))) {
                            if(FMSUtils.isOnline()) {
                                HashMap<String, Object> eventAttributes = new HashMap<>();
                                eventAttributes.put("affordance", "app-nav");
                                eventAttributes.put("navigate_to", "CME");
                                DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", eventAttributes);

                                // The CME flow needs the network, so it is only reached after the
                                // online check above.
                                String transferTokenURLString = ((DMPMainActivity) getFragmentActivity()).getString(R.string.dmp_transfer_token_url);
                                if (!TextUtils.isEmpty(transferTokenURLString)) {
                                    // A non-empty transfer-token URL is handed to a helper started
                                    // on a new thread. When the URL string is empty,
                                    // reallyStartCME(null) opens the general CME page instead.
                                    new Thread(new DMXHomeFragmentLambda9(this, transferTokenURLString, 0)).start();
                                } else {
                                    reallyStartCME(null);
                                }
                            } else {
                                alertBecauseOffline();
                            }
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_specialties))) {
                            HashMap<String, Object> eventAttributes = new HashMap<>();
                            eventAttributes.put("affordance", "app-nav");
                            eventAttributes.put("navigate_to", "Specialties");
                            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", eventAttributes);


                            // The specialties screen gets its root identifier, title and content
                            // id through the args bundle, under the same keys the drug list uses.
                            String identifier = getString(R.string.dmp_view_all_specialties_uuid);

                            Bundle args = new Bundle();

                            args.putString("identifier", identifier);
                            args.putString("title", specialtiesTitle);
                            args.putString("contentId", specialtyContentId);

                            DMPBaseFragment categoryTreeListFragment = DMPBaseFragment.newInstance(DMPCategoryTreeListFragment.class, "", args);
                            getNavigationController().push(categoryTreeListFragment, true);
                        }

                    } catch (Exception exception) {

                    }
                });

        // The classic and DynaAI header taps both open the same search screen; getActivity is
        // null-checked because a notification may arrive while the fragment is detached.
        listSearchButtonObserver = FMSNotificationCenter.getInstance().addObserver("DMXHomeFeedListAdapter.searchButtonTapped",
                dictionary -> {
                    DMPMainActivity activity1 = (DMPMainActivity) getActivity();

                    if (activity1 != null) {
                        activity1.showSearchFragment();
                    }
                });

        listDynaAIButtonObserver = FMSNotificationCenter.getInstance().addObserver("DMXHomeFeedListAdapter.dynaAIButtonTapped",
                dictionary -> {
                    DMPMainActivity activity1 = (DMPMainActivity) getActivity();

                    if (activity1 != null) {
                        activity1.showSearchFragment();
                    }
                });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return (RelativeLayout) inflater.inflate(R.layout.fragment_dmx_home, container, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Each removal pairs with one addObserver call in onCreate, and uses the handle that call
        // returned.
        FMSNotificationCenter.getInstance().removeObserver(listSearchButtonObserver);
        FMSNotificationCenter.getInstance().removeObserver(listDynaAIButtonObserver);
        FMSNotificationCenter.getInstance().removeObserver(listResourceButtonObserver);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activity captured here is used by the click lambdas below, so those lambdas keep
        // calling the activity that was current when the view was created.
        DMPMainActivity activity = (DMPMainActivity) getActivity();

        // settingsButton
        settingsButton = view.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(v -> {
            // Show the Settings Fragment
            DMPBaseFragment settingsFragment = DMPBaseFragment.newInstance(DMXSettingsFragment.class, activity.getString(R.string.settings_title), null);
            getNavigationController().push(settingsFragment, true);
        });


        // searchButtonLayout
        searchButtonLayout = view.findViewById(R.id.searchButtonLayout);
        searchButtonLayout.setVisibility(View.GONE);
        // Swallow taps on the layout
        searchButtonLayout.setOnClickListener(v -> {
        });


        // classicSearchButton
        classicSearchButton = view.findViewById(R.id.classicSearchButton);
        classicSearchButton.setOnClickListener(v -> {
            activity.showSearchFragment();
        });

        dynaAISearchButton = view.findViewById(R.id.dynaAISearchButton);
        dynaAISearchButton.setOnClickListener(v -> {
            activity.showSearchFragment();
        });

        // Scrolls back to row 0, which is the header row that updateUI inspects.
        scrollToTopButton = view.findViewById(R.id.scrollToTopButton);
        scrollToTopButton.setOnClickListener(v -> {
            feedListView.smoothScrollToPosition(0);
        });

        ImageView dynaAILogo = view.findViewById(R.id.dmpLogo);

        feedListView = view.findViewById(R.id.feedListView);
        feedEmptyTextView = view.findViewById(R.id.feedEmptyTextView);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // The runnable is run directly with variant 0, which posts the list refresh and the
        // spinner stop onto the UI thread.
        swipeContainer.setOnRefreshListener(() -> new DMXHomeRefreshRunnable(this, activity, 0).run());

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.mcAccentColor, R.color.mcTintColor);

        DMXHomeFeedListAdapter adapter = new DMXHomeFeedListAdapter(this);
        // getListHistoryAndBookMarks needs mBookmarksManager, which onCreate set before the view
        // exists.
        getListHistoryAndBookMarks();

        feedListView.setAdapter(adapter);
        // Every scroll calls updateUI, so the header's DynaAI button follows the search bar as the
        // header row scrolls in and out.
        feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                updateUI();
            }
        });

        // The adapter is read back from the list, so it must be set first; the filter defaults to
        // false when no value has been stored yet.
        DMXHomeFeedListAdapter dmxHomeFeedListAdapter = (DMXHomeFeedListAdapter) feedListView.getAdapter();
        dmxHomeFeedListAdapter.setFollowedOnly(FMSPreferences.getPreferences("fms_preferences").getBoolean("showAlertsForFollowedTopicsOnly", false));

        // updateUI runs only after all buttons and the list are bound, because it reads their
        // visibility.
        updateUI();

        // Adjust margins of the dynaAILogo, search buttons and settingsButton
        int statusBarHeight = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Grow the search button layout by the status bar height
        searchButtonLayout.getLayoutParams().height += statusBarHeight;
        ImageView[] icons = {dynaAILogo, dynaAISearchButton,classicSearchButton,settingsButton};

        for (ImageView imageView : icons) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            lp.topMargin += statusBarHeight;
        }
    }

    @Override
    public final void viewDidAppear(boolean animated) {
        // Re-applying the filter on each appearance picks up bookmark or setting changes made on
        // screens pushed on top of the home screen.
        refreshChangesList();
        updateUI();
    }

    @Override
    public final ArrayList getRightItems() {
        // A new empty list is returned on each call, so the home screen adds no right-hand bar
        // items.
        return new ArrayList();
    }

    //*********************************************************************************
    // Misc convenience methods
    //*********************************************************************************
    public final void alertBecauseOffline() {
        FMSActivity context = (FMSActivity) requireActivity();
        // The alert has a single cancel-style OK action with no handler, so it only dismisses.
        FMSAlertController alertController = new FMSAlertController(context, R.string.mc_item_unavailable_offline_title, R.string.mc_item_unavailable_offline_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        FMSAlertAction defaultAction = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
        alertController.actions.add(defaultAction);
        alertController.show();
    }

    public final void reallyStartCME(String transferToken) {

        DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();

        String url;

        // With a token, it is added to the claim URL as a query parameter: token "abc" gives the
        // claim URL plus "?transfertoken=abc", or "&transfertoken=abc" if the URL already has a
        // query. Without one, the about-CME page is opened.
        if(transferToken != null) {
            Uri.Builder builder = Uri.parse(activity.getString(R.string.syvirex_claim_cme_url)).buildUpon();
            builder.appendQueryParameter("transfertoken", transferToken);
            url = builder.build().toString();
        } else {
            url = activity.getString(R.string.syvirex_about_cme_url);
        }

        // The page opens in a Custom Tab whose toolbar uses the app's primary colour.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        int toolbarColor = activity.getResources().getColor(R.color.mcPrimaryColor);
        builder.setToolbarColor(toolbarColor);

        builder.build().launchUrl(activity, Uri.parse(url));
    }

    //This method will make the call to database and fetch the data for the bookmarks
    public final void getListHistoryAndBookMarks() {
        // Each stored bookmark id is looked up in the default content's document table to find its
        // syvirex id.
        ArrayList<Integer> iDs = mBookmarksManager.getAllDocumentIds();

        String contentId = DMPApplication.getInstance().getDefaultContentId();

        ArrayList<String> syvirexIDs = new ArrayList<>();

        for(int docID: iDs) {
            // Only the low 24 bits hold the document id
            String query = "select syvirex_id from document where document_id = " + " " + (docID & 0xffffff);
            Cursor cursor = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId).executeRequest(query);

            String syvirexID = null;
            // A null cursor or an empty result leaves syvirexID null, and that null is still
            // added, so the list keeps one entry per bookmark id, in the same order.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    syvirexID = cursor.getString(0);
                }
                cursor.close();
            }
            syvirexIDs.add(syvirexID);
        }
    }

    public final void refreshChangesList() {
        DMXHomeFeedListAdapter adapter = (DMXHomeFeedListAdapter) feedListView.getAdapter();
        getListHistoryAndBookMarks();
        // The adapter's current filter value is the source of truth; it is re-applied and then
        // written back to preferences, so the setting survives restarts.
        boolean followedOnly = adapter.followedOnly;

        adapter = (DMXHomeFeedListAdapter) feedListView.getAdapter();
        adapter.setFollowedOnly(followedOnly);
        // The list is shown by default; the empty-state text replaces it only when the
        // followed-only filter leaves zero rows. An empty unfiltered list stays visible.
        feedListView.setVisibility(View.VISIBLE);
        feedEmptyTextView.setVisibility(View.INVISIBLE);

        FMSPreferences.setPreferenceBoolean("fms_preferences", "showAlertsForFollowedTopicsOnly", followedOnly);

        if (followedOnly && adapter.getCount() == 0) {
            feedEmptyTextView.setVisibility(View.VISIBLE);
            feedListView.setVisibility(View.INVISIBLE);
            feedEmptyTextView.setText(R.string.changes_no_filtered_alerts);
        }
    }

    public final void loadDocumentFromUpdate(String syvirexID, String contentID, String title) {
        DMPMainActivity activity = (DMPMainActivity) getActivity();

        Set<String> contentIDs = DMPApplication.getInstance().getContentIds();
        DMPDocumentId documentId = null;

        // Content ids are tried in the set's iteration order, and the first one giving a non-zero
        // packed id is opened. If no content id gives one, nothing opens.
        for(String contentId : contentIDs) {
            documentId = new DMPDocumentId(contentId, syvirexID);
            if(documentId.getPackedId() != 0) {
                // The contentID argument is passed through to the opener, not the loop's contentId
                // that produced the match.
                activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, contentID, title, null, false, null);
                break;
            }
        }
    }

    public final void updateUI() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        // getActivity is null while detached, and scroll callbacks can still arrive then, so this
        // early return avoids the casts and view lookups below.
        if(activity == null) {
            return;
        }

        FMSNavigationController navigationController = getNavigationController();

        if(navigationController != null) {
            // The home screen draws its own header, so both bars are hidden, and the title view is
            // cleared before the bars are redrawn.
            navigationController.setToolbarHidden(true);
            navigationController.setNavigationBarHidden(true);

            FMSNavigationItem navigationItem = getNavigationItem();
            navigationItem.titleView = null;
            navigationItem.navigationController.updateBars();

        }

        DMPUserSettings settings = DMPUserSettings.getInstance();
        boolean useDynaAI = settings.useDynaAI();


        if(useDynaAI) {
            // When DynaAI is enabled, its button copies the classic search button's visibility
            // instead of being forced visible, so the two appear and hide together.
            dynaAISearchButton.setVisibility(classicSearchButton.getVisibility());
        } else {
            dynaAISearchButton.setVisibility(View.GONE);
        }

        // Keep the DynaAI button in the list header in step with the search bar
        if(feedListView.getFirstVisiblePosition() == 0) {
            LinearLayout linearLayout = (LinearLayout) feedListView.getChildAt(0);

            if(linearLayout != null) {

                FMSTextView viewByID = linearLayout.findViewById(R.id.dynaAIButton);
                RelativeLayout childViewByID = linearLayout.findViewById(R.id.searchBar);

                if(useDynaAI) {
                    // Same rule as the top buttons: the header's DynaAI button follows the search
                    // bar's visibility, or stays gone when DynaAI is off.
                    viewByID.setVisibility(childViewByID.getVisibility());
                } else {
                    viewByID.setVisibility(View.GONE);
                }
            }
        }
    }

    public final void startDrugListFragment(String identifier) {
        Bundle args = new Bundle();

        args.putString("identifier", identifier);

        // Get Special Content Ids
        String defaultContentId = DMPApplication.getInstance().getDefaultContentId();
        String drugListContentId = defaultContentId;

        // See if there is a non-default content id that starts with "drug" and use it instead of the default content id
        Optional<String> matchingContentId = DMPApplication.getInstance().getContentIds().stream().filter(s -> !s.equals(defaultContentId)).filter(s -> s.startsWith("drug")).findFirst();

        if (matchingContentId.isPresent()) {
            drugListContentId = matchingContentId.get();
        }

        args.putString("title", "Drugs A–Z");
        args.putString("contentId", drugListContentId);

        // The title is passed both as the fragment title and in args under "title".
        DMPBaseFragment drugListFragment = DMPBaseFragment.newInstance(DMPDrugListFragment.class, "Drugs A–Z", args);
        getNavigationController().push(drugListFragment, true);
    }
}
