package com.zalnolin.dmx;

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

import androidx.core.view.MenuHostHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.tracing.Trace;
import androidx.work.impl.WorkerWrapper$Builder;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSNotificationCenter$Observer;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionStyle;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSAlertController$FMSAlertControllerStyle;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.DMXDynaAIHistory;
import com.zalnolin.moblcontent.data.MCBookmarkStorage;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment;
import com.zalnolin.moblcontent.ui.fragments.MCBaseHomeFragment;
import com.zalnolin.moblcontent.ui.fragments.MCBookmarksFragment;
import com.zalnolin.moblcontent.ui.fragments.MCCalculatorListFragment;
import com.zalnolin.moblcontent.ui.fragments.MCCategoryTreeListFragment;
import com.zalnolin.moblcontent.ui.fragments.MCDrugListFragment;

import io.sentry.PropagationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Optional;

import kankan.wheel.widget.WheelScroller;

public class DMXHomeFragment extends MCBaseHomeFragment {

    public RelativeLayout searchButtonLayout;
    public ImageView classicSearchButton;
    public ImageView dynaAISearchButton;
    public ImageView settingsButton;
    public ImageView scrollToTopButton;
    public ListView feedListView;
    public FMSTextView feedEmptyTextView;
    public SwipeRefreshLayout swipeContainer;
    public FMSNotificationCenter$Observer listSearchButtonObserver;
    public FMSNotificationCenter$Observer listDynaAIButtonObserver;
    public FMSNotificationCenter$Observer listResourceButtonObserver;

    public MCBookmarkStorage mBookmarksManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MCMainActivity activity = (MCMainActivity) requireActivity();

        // Load the DynaAI conversation history
        DMXDynaAIHistory.getInstance().getConversations();

        // Get reference to the database
        MCSQLiteDatabaseManager.getInstanceForContentId(MCApplication.getInstance().getDefaultContentId());

        // Get reference to the bookmarks manager
        mBookmarksManager = MCBookmarkStorage.getInstance();

        // Get Special Content Ids
        String drugListContentId = MCApplication.getInstance().getDefaultContentId();
        String specialtyContentId = drugListContentId;

        String specialtiesTitle = activity.getString(R.string.dmp_view_all_specialties_title);

        listResourceButtonObserver = MenuHostHelper.getInstance().addObserver("DMXHomeFeedListAdapter.resourceButtonTapped",
                dictionary -> {
                    try {
                        String buttonUuid = (String) ((HashMap) dictionary.mProviderToLifecycleContainers).get("uuid");

                        if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_iv_compatibility))) {

                            if (FMSUtils.isOnline()) {
                                present(null, true);
                            } else {
                                alertBecauseOffline();
                            }
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_drug_interactions))) {

                            if (FMSUtils.isOnline()) {
                                present(null, true);
                            } else {
                                alertBecauseOffline();
                            }
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_drugs))) {
                            HashMap<String, String> eventAttributes = new HashMap<>();
                            eventAttributes.put("affordance", "app-nav");
                            eventAttributes.put("navigate_to", "Drugs A–Z");
                            Trace.logEvent("Navigation Item - clicked", eventAttributes);


                            startDrugListFragment(getString(R.string.uuid_home_button_drug_list));
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_calculators))) {
                            HashMap<String, String> eventAttributes = new HashMap<>();
                            eventAttributes.put("affordance", "app-nav");
                            eventAttributes.put("navigate_to", "Calculators");
                            Trace.logEvent("Navigation Item - clicked", eventAttributes);

                            MCCalculatorListFragment calculatorListFragment = new MCCalculatorListFragment();
                            getNavigationController().push(calculatorListFragment, true);
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_followed))) {
                            HashMap<String, String> eventAttributes = new HashMap<>();
                            eventAttributes.put("affordance", "app-nav");
                            eventAttributes.put("navigate_to", "Followed");
                            Trace.logEvent("Navigation Item - clicked", eventAttributes);


                            MCBaseFragment bookmarksFragment = MCBaseFragment.newInstance(MCBookmarksFragment.class, null, null);
                            getNavigationController().push(bookmarksFragment, true);
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_cme))) {
                            if(FMSUtils.isOnline()) {
                                HashMap<String, String> eventAttributes = new HashMap<>();
                                eventAttributes.put("affordance", "app-nav");
                                eventAttributes.put("navigate_to", "CME");
                                Trace.logEvent("Navigation Item - clicked", eventAttributes);

                                String transferTokenURLString = ((MCMainActivity) getFragmentActivity()).getString(R.string.dmp_transfer_token_url);
                                if (!TextUtils.isEmpty(transferTokenURLString)) {
                                    new Thread(() -> DMPAuthUtilities.attemptTransferTokenLogin(transferTokenURLString, this::reallyStartCME)).start();
                                } else {
                                    reallyStartCME(null);
                                }
                            } else {
                                alertBecauseOffline();
                            }
                        } else if(buttonUuid.equals(getResources().getString(R.string.dmx_home_button_specialties))) {
                            HashMap<String, String> eventAttributes = new HashMap<>();
                            eventAttributes.put("affordance", "app-nav");
                            eventAttributes.put("navigate_to", "Specialties");
                            Trace.logEvent("Navigation Item - clicked", eventAttributes);


                            String identifier = getString(R.string.dmp_view_all_specialties_uuid);

                            Bundle args = new Bundle();

                            args.putString("identifier", identifier);
                            args.putString("title", specialtiesTitle);
                            args.putString("contentId", specialtyContentId);

                            MCBaseFragment categoryTreeListFragment = MCBaseFragment.newInstance(MCCategoryTreeListFragment.class, "", args);
                            getNavigationController().push(categoryTreeListFragment, true);
                        }

                    } catch (Exception exception) {

                    }
                });

        listSearchButtonObserver = MenuHostHelper.getInstance().addObserver("DMXHomeFeedListAdapter.searchButtonTapped",
                dictionary -> {
                    MCMainActivity activity1 = (MCMainActivity) getActivity();

                    if (activity1 != null) {
                        activity1.showSearchFragment(false);
                    }
                });

        listDynaAIButtonObserver = MenuHostHelper.getInstance().addObserver("DMXHomeFeedListAdapter.dynaAIButtonTapped",
                dictionary -> {
                    MCMainActivity activity1 = (MCMainActivity) getActivity();

                    if (activity1 != null) {
                        activity1.showSearchFragment(true);
                    }
                });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        return (RelativeLayout) inflater.inflate(R.layout.fragment_dmx_home, container, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        MenuHostHelper.getInstance().removeObserver(listSearchButtonObserver);
        MenuHostHelper.getInstance().removeObserver(listDynaAIButtonObserver);
        MenuHostHelper.getInstance().removeObserver(listResourceButtonObserver);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MCMainActivity activity = (MCMainActivity) getActivity();

        // settingsButton
        settingsButton = view.findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(v -> {
            // Show the Settings Fragment
            MCBaseFragment settingsFragment = MCBaseFragment.newInstance(DMXSettingsFragment.class, activity.getString(R.string.settings_title), null);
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
            activity.showSearchFragment(false);
        });

        dynaAISearchButton = view.findViewById(R.id.dynaAISearchButton);
        dynaAISearchButton.setOnClickListener(v -> {
            activity.showSearchFragment(true);
        });

        scrollToTopButton = view.findViewById(R.id.scrollToTopButton);
        scrollToTopButton.setOnClickListener(v -> {
            feedListView.smoothScrollToPosition(0);
        });

        ImageView dynaAILogo = view.findViewById(R.id.dmpLogo);

        feedListView = view.findViewById(R.id.feedListView);
        feedEmptyTextView = view.findViewById(R.id.feedEmptyTextView);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(() -> new DMXHomeRefreshRunnable(this, activity, 0).run());

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.mcAccentColor, R.color.mcTintColor);

        DMXHomeFeedListAdapter adapter = new DMXHomeFeedListAdapter(this);
        getListHistoryAndBookMarks();

        feedListView.setAdapter(adapter);
        feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                updateUI();
            }
        });

        DMXHomeFeedListAdapter dmxHomeFeedListAdapter = (DMXHomeFeedListAdapter) feedListView.getAdapter();
        dmxHomeFeedListAdapter.setFollowedOnly(FMSDate.getPreferences("fms_preferences").getBoolean("showAlertsForFollowedTopicsOnly", false));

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
        refreshChangesList();
        updateUI();
    }

    @Override
    public final ArrayList getRightItems() {
        return new ArrayList();
    }

    //*********************************************************************************
    // Misc convenience methods
    //*********************************************************************************
    public final void alertBecauseOffline() {
        FMSActivity context = requireActivity();
        FMSAlertController alertController = new FMSAlertController(context, R.string.mc_item_unavailable_offline_title, R.string.mc_item_unavailable_offline_message, FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        FMSAlertAction defaultAction = new FMSAlertAction(R.string.fms_ok, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
        alertController.actions.add(defaultAction);
        alertController.show();
    }

    public final void reallyStartCME(String transferToken) {

        MCMainActivity activity = (MCMainActivity) getFragmentActivity();

        String url;

        if(transferToken != null) {
            Uri.Builder builder = Uri.parse(activity.getString(R.string.syvirex_claim_cme_url)).buildUpon();
            builder.appendQueryParameter("transfertoken", transferToken);
            url = builder.build().toString();
        } else {
            url = activity.getString(R.string.syvirex_about_cme_url);
        }

        WheelScroller builder = new WheelScroller();

        int toolbarColor = activity.getResources().getColor(R.color.mcPrimaryColor);
        builder.setToolbarColor(toolbarColor);

        builder.build().launchUrl(activity, Uri.parse(url));
    }

    //This method will make the call to database and fetch the data for the bookmarks
    public final void getListHistoryAndBookMarks() {
        ArrayList<Integer> iDs = mBookmarksManager.getAllDocumentIds();

        String contentId = MCApplication.getInstance().getDefaultContentId();

        ArrayList<String> syvirexIDs = new ArrayList<>();

        for(int docID: iDs) {
            // Only the low 24 bits hold the document id
            String query = "select syvirex_id from document where document_id = " + " " + (docID & 0xffffff);
            Cursor cursor = MCSQLiteDatabaseManager.getInstanceForContentId(contentId).executeRequest(query);

            String syvirexID = null;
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
        boolean followedOnly = adapter.followedOnly;

        adapter = (DMXHomeFeedListAdapter) feedListView.getAdapter();
        adapter.setFollowedOnly(followedOnly);
        feedListView.setVisibility(View.VISIBLE);
        feedEmptyTextView.setVisibility(View.INVISIBLE);

        FMSDate.setPreferenceBoolean("fms_preferences", "showAlertsForFollowedTopicsOnly", followedOnly);

        if (followedOnly && adapter.getCount() == 0) {
            feedEmptyTextView.setVisibility(View.VISIBLE);
            feedListView.setVisibility(View.INVISIBLE);
            feedEmptyTextView.setText(R.string.changes_no_filtered_alerts);
        }
    }

    public final void loadDocumentFromUpdate(String syvirexID, String contentID, String title) {
        MCMainActivity activity = (MCMainActivity) getActivity();

        LinkedHashSet<String> contentIDs = MCApplication.getInstance().getContentIds();
        MCDocumentId documentId = null;

        for(String contentId : contentIDs) {
            documentId = new MCDocumentId(contentId, syvirexID);
            if(documentId.packedId() != 0) {
                activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, contentID, title, null);
                break;
            }
        }
    }

    public final void updateUI() {
        MCMainActivity activity = (MCMainActivity) getActivity();
        if(activity == null) {
            return;
        }

        FMSNavigationController navigationController = getNavigationController();

        if(navigationController != null) {
            navigationController.setToolbarHidden(true);
            navigationController.setNavigationBarHidden(true);
            navigationController.runOnUiThread(navigationController::hideAlert);

            PropagationContext navigationItem = getNavigationItem();
            navigationItem.baggage = null;
            ((FMSNavigationController) navigationItem.traceId).updateBars();

        }

        WorkerWrapper$Builder settings = WorkerWrapper$Builder.getInstance();
        boolean useDynaAI = settings.useDynaAI();


        if(useDynaAI) {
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
        String defaultContentId = MCApplication.getInstance().getDefaultContentId();
        String drugListContentId = defaultContentId;

        // See if there is a non-default content id that starts with "drug" and use it instead of the default content id
        Optional<String> matchingContentId = MCApplication.getInstance().getContentIds().stream().filter(s -> !s.equals(defaultContentId)).filter(s -> s.startsWith("drug")).findFirst();

        if (matchingContentId.isPresent()) {
            drugListContentId = matchingContentId.get();
        }

        args.putString("title", "Drugs A–Z");
        args.putString("contentId", drugListContentId);

        MCBaseFragment drugListFragment = MCBaseFragment.newInstance(MCDrugListFragment.class, "Drugs A–Z", args);
        getNavigationController().push(drugListFragment, true);
    }
}
