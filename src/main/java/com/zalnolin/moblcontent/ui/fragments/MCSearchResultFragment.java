/*
 * Shows the results of one search in two tabs, a classic full-text search and a DynaAI
 * conversation, switched by a segmented control placed in the navigation bar. onCreateView builds
 * both result controllers, seeding the DynaAI one with a stored conversation when one is named in
 * the arguments. onViewCreated wires the buttons, builds the segments and picks the first tab.
 * showClassicSearch and showDynaAISearch swap the visible layouts and start each tab's search at
 * most once. The right bar button opens a history panel that lists past classic searches or past
 * DynaAI conversations, depending on the selected tab. onDestroyView cancels running work and
 * unregisters every observer registered for this view.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.MenuHostHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.auth0.android.Auth0;
import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMPJWT;
import com.zalnolin.dmx.DMXDynaAIConversationItem;
import com.zalnolin.dmx.DMXDynaAIConversationResponse;
import com.zalnolin.dmx.DMXDynaAIHistoryItem;
import com.zalnolin.dmx.DMXDynaAIHistoryView;
import com.zalnolin.dmx.DMXDynaAISearchResultsAdapter;
import com.zalnolin.dmx.DMXDynaAISearchResultsController;
import com.zalnolin.dmx.DMXDynaAISearchResultsController$$ExternalSyntheticLambda5;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter$Observer;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity$1;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser$4;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.DMXDynaAIHistory;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.MCFullSearchAsyncTask;
import com.zalnolin.moblcontent.ui.controllers.MCSearchResultsController;
import com.zalnolin.moblcontent.ui.controls.DMXDynaAISegmentedControl;

import io.sentry.PropagationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import okhttp3.FormBody$Builder;

import org.json.JSONObject;

/**
 * Each view creation rebuilds both controllers; the observer and listener fields below are shared
 * with those controllers and must be released in onDestroyView and onPause.
 */
public class MCSearchResultFragment extends MCBaseFragment {

    public TextView searchEditText;
    public MCMainActivity activity;
    public  MCSearchResultsController searchResultsController;
    public DMXDynaAISearchResultsController dynaAIResultsController;
    public ProgressBar progressBar;
    public DMXDynaAISegmentedControl segmentedControl;
    /**
     * Raw map of search filters; the code here only empties it before navigating back.
     */
    public LinkedHashMap filters;
    public View view;
    /**
     * Position of the classic segment: 0 when only the classic segment exists, 1 when the DynaAI
     * segment takes position 0.
     */
    public int classicSearchTabIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A fresh map on every view creation, so filters never carry over from an earlier view of
        // this fragment.
        filters= new LinkedHashMap<>();

        view = inflater.inflate(R.layout.fragment_dmx_search_results, container, false);

        ArrayList<DMXDynaAIConversationItem> items = null;
        // Only a String value counts; a missing id, another type or an unknown conversation leaves
        // items null, and the DynaAI controller then starts without history.
        if(getArguments() != null && getArguments().get("dynaAIConversationId") instanceof String) {
            String dynaAIConversationId = (String)getArguments().get("dynaAIConversationId");
            DMXDynaAIConversationResponse response = DMXDynaAIHistory.getInstance().conversationWithId(dynaAIConversationId);
            if (response != null) {
                // Copies the response array into a mutable list for the controller.
                items = new ArrayList<>(Arrays.asList(response.items));
            }
        }

        dynaAIResultsController = new DMXDynaAISearchResultsController(this, view, items);
        searchResultsController = new MCSearchResultsController(this, view);
        // The returned observer is kept in a field so onDestroyView can remove exactly this
        // registration.
        searchPopulationDidChangeObserver = MenuHostHelper.getInstance().addObserver(
                "MCPopulationSearchResultListItem.searchPopulationDidChange",
                new DMXDynaAISearchResultsController$$ExternalSyntheticLambda5(this, 4));


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) may interrupt the background search, so its listener does not deliver
        // results into a destroyed view.
        AsyncTask searchFullAsyncTask = searchResultsController.searchFullAsyncTask;
        if (searchFullAsyncTask != null) {
            searchFullAsyncTask.cancel(true);
            FMSLog.v("MCSearchResultsController: cancel previous asynctask");
        }
        MenuHostHelper.getInstance().removeObserver(null);
        MenuHostHelper.getInstance().removeObserver(dynaAIResultsController.dynaAIRecommendedQuestionObserver);
        dynaAIResultsController.dynaAIRecommendedQuestionObserver = null;
        MenuHostHelper.getInstance().removeObserver(dynaAIResultsController.dynaAIReRunObserver);
        dynaAIResultsController.dynaAIReRunObserver = null;
        // The thread is only flagged as cancelled, so it has to check the flag itself; the
        // controller's reference is dropped either way.
        FMSThread dynaAIThread = dynaAIResultsController.dynaAIThread;
        if (dynaAIThread != null) {
            dynaAIThread.cancelled = true;
            dynaAIResultsController.dynaAIThread = null;
        }
        // Each adapter observer is removed and its field nulled, so stream, question, completion
        // and error notifications stop reaching an adapter whose views are gone.
        DMXDynaAISearchResultsAdapter adapter = dynaAIResultsController.adapter;
        if (adapter != null) {
            MenuHostHelper instance = MenuHostHelper.getInstance();
            instance.removeObserver(adapter.dynaAIAnswerStreamObserver);
            adapter.dynaAIAnswerStreamObserver = null;
            instance.removeObserver(adapter.dynaAIQuestionObserver);
            adapter.dynaAIQuestionObserver = null;
            instance.removeObserver(adapter.dynaAIStreamCompleteObserver);
            adapter.dynaAIStreamCompleteObserver = null;
            instance.removeObserver(adapter.dynaAIErrorObserver);
            adapter.dynaAIErrorObserver = null;
            dynaAIResultsController.adapter = null;
        }
        MenuHostHelper.getInstance().removeObserver(searchPopulationDidChangeObserver);
        searchPopulationDidChangeObserver = null;
    }

    @Override
    public void onPause(){
        // Paired with the add in onResume; the DynaAI controller itself is the global layout
        // listener on the activity's content view.
        activity.findViewById(android.R.id.content).getViewTreeObserver().
                removeOnGlobalLayoutListener(dynaAIResultsController);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.findViewById(android.R.id.content).getViewTreeObserver().
                addOnGlobalLayoutListener(dynaAIResultsController);
        // Reapplied on every resume: the navigation bar becomes transparent with no enforced
        // contrast.
        Window window = getActivity().getWindow();
        window.setNavigationBarContrastEnforced(false);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    @Override
    public void viewDidAppear(boolean animated) {
        // Routes viewDidAppear through onResume, so the layout listener and window settings are
        // applied again.
        onResume();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() { return true; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws if the host activity is not an MCMainActivity.
        this.activity =(MCMainActivity)getActivity();
        searchEditText = view.findViewById(R.id.searchResultEditText);

        View cancelView = view.findViewById(R.id.search_titlebar_button_cancel);
        if(cancelView != null) {
            cancelView.setOnClickListener(v -> {
                activity.onBackPressed();
            });
        }

        if(getArguments() != null) {
            String searchTerms = getArguments().getString("searchTerms");
            if(searchTerms != null) {
                // Shows the trimmed search terms; with no terms argument the field keeps its
                // layout text.
                String str = MCSearchResultsController.trimString(searchTerms);
                searchEditText.setText(str);
            }
        }

        // Tapping the read-only search text clears the filters and leaves through the activity's
        // back handling.
        searchEditText.setOnClickListener(v -> {
            clearFilters();
            activity.onBackPressed();
        });

        // Uses the view field set in onCreateView rather than the parameter.
        progressBar = this.view.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        ImageView searchLanguageButton = view.findViewById(R.id.searchLanguageButton);
        String defaultContentId = MCApplication.getInstance().getDefaultContentId();
        MCSQLiteDatabaseManager.getInstanceForContentId(defaultContentId);
        if (searchLanguageButton != null) {
            searchLanguageButton.setVisibility(View.GONE);
        }

        segmentedControl =  new DMXDynaAISegmentedControl(activity, null);

        float widthDp = (float)activity.getWidthDp();
        // Caps the control at 75% of the screen while leaving at least 120dp free; a 400dp screen
        // gives min(280, 300) = 280dp, a 600dp screen gives min(480, 450) = 450dp.
        float width = Math.min(widthDp-120, widthDp * 0.75f);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                FMSDate.dpToPx(activity, width), ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = FMSDate.dpToPx(activity, 2);
        params.setMargins(padding, 0, padding, padding);
        segmentedControl.setLayoutParams(params);

        // When DynaAI is enabled its segment is inserted first, moving the classic segment to
        // position 1.
        boolean useDynaAI = WorkerWrapper$Builder.getInstance().useDynaAI();
        if(useDynaAI) {
            classicSearchTabIndex = 1;
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // The object replacement character is a placeholder that the ImageSpan draws as the
            // segment icon, aligned with the text baseline.
            ssb.append("\uFFFC", new ImageSpan(activity, R.drawable.dmx_segment_dyna_ai,
                    DynamicDrawableSpan.ALIGN_BASELINE), 0);
            ssb.append(" ");
            ssb.append(getString(R.string.search_result_dyna_ai));
            segmentedControl.insertSegment(0, ssb);
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("\uFFFC", new ImageSpan(activity, R.drawable.dmx_segment_classic,
                DynamicDrawableSpan.ALIGN_BASELINE), 0);
        ssb.append(" ");
        ssb.append(getString(R.string.search_result_classic));
        segmentedControl.insertSegment(classicSearchTabIndex, ssb);
        // With two segments, position 0 means DynaAI and any other position means classic; with
        // one segment no listener is needed and classic is shown straight away.
        if(useDynaAI) {
            segmentedControl.setOnValueChangedListener(selectedSegmentIndex -> {
                if (selectedSegmentIndex == 0) {
                    showDynaAISearch();
                } else {
                    showClassicSearch();
                }
            });
        } else {
            showClassicSearch();
        }

        ImageView newButton = view.findViewById(R.id.newConversationButton);
        newButton.setOnClickListener(v -> {
            clearFilters();
            activity.onBackPressed();
        });

        // Pushes both search bars up by the bottom system inset.
        FMSFragment.addBottomInsetsToViewMargins(view.findViewById(R.id.dynaAISearchBar));
        FMSFragment.addBottomInsetsToViewMargins(view.findViewById(R.id.searchBar));

        // Hands the segmented control to the navigation item and asks the controller to redraw its
        // bars, so the control appears in the title area.
        PropagationContext navigationItem = getNavigationItem();
        navigationItem.baggage = segmentedControl;
        ((FMSNavigationController) navigationItem.traceId).updateBars();

        // The isDynaAI argument selects position 0 and shows DynaAI; otherwise the classic
        // position is selected and shown.
        if(getArguments() != null && getArguments().getBoolean("isDynaAI", false)) {
            segmentedControl.setSelectedSegmentIndex(0);
            showDynaAISearch();
        } else {
            segmentedControl.setSelectedSegmentIndex(classicSearchTabIndex);
            showClassicSearch();
        }

    }

    @Override
    public ArrayList<View> getRightItems() {
        ArrayList<View> items = new ArrayList<>();
        items.add(newDynaAIPanelBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMXDynaAIHistoryView historyView = view.findViewById(R.id.historyView);
                if(historyView.getVisibility() == View.VISIBLE) {
                    historyView.hide();
                } else {
                    FMSDate.hideVirtualKeyboard(historyView);
                    updateHistoryView(historyView);
                }
            }
        }));
        return items;
    }

    public FMSNotificationCenter$Observer searchPopulationDidChangeObserver;
    /**
     * The firstShow flag makes the full search run only on the first display of the classic tab,
     * and only when the controller has search terms; later calls just swap layouts.
     */
    public void showClassicSearch() {
        //start classic
        dynaAIResultsController.searchResultDynaAIRelativeLayout.setVisibility(View.GONE);
        dynaAIResultsController.searchResultRelativeLayout.setVisibility(View.VISIBLE);
        if(searchResultsController.firstShow){
            searchResultsController.firstShow = false;
            if (searchResultsController.searchTerms != null) {
                AsyncTask searchFullAsyncTask = searchResultsController.searchFullAsyncTask;
                if (searchFullAsyncTask != null) {
                    // Cancels any earlier task so that two searches never deliver into the same
                    // list.
                    searchFullAsyncTask.cancel(true);
                }
                MCFullSearchAsyncTask task = new MCFullSearchAsyncTask(searchResultsController.searchTerms,
                        null, searchResultsController.fullSearchListener);
                searchResultsController.searchFullAsyncTask = task;
                // The thread pool executor lets this search run in parallel with other AsyncTasks
                // instead of waiting on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
            }
        }
        searchResultsController.searchResultLinearLayout.setVisibility(View.VISIBLE);

    }

    public void showDynaAISearch() {
        // The DynaAI search starts once. hasDynaAIResults is set only when the JWT carries the
        // "interface:read:dynadm" scope, so without that scope every later call checks again and
        // starts nothing.
        searchResultsController.searchResultLinearLayout.setVisibility(View.GONE);
        if(!dynaAIResultsController.hasDynaAIResults) {
            String jwtString = ((MenuHostHelper) Auth0.getInstance().domainUrl).get_2();
            DMPJWT dmpjwt = new DMPJWT(jwtString);
            if(dmpjwt.getScopes().contains("interface:read:dynadm")){
                dynaAIResultsController.hasDynaAIResults = true;
                dynaAIResultsController.startDynaAISearch();
            }
        }
        dynaAIResultsController.searchResultDynaAIRelativeLayout.setVisibility(View.VISIBLE);
        dynaAIResultsController.searchResultRelativeLayout.setVisibility(View.GONE);
    }

    private void clearFilters(){
        filters.clear();
    }

    public void updateHistoryView(DMXDynaAIHistoryView historyView) {
        // The panel is in classic mode exactly when the selected segment is the classic one, so
        // with DynaAI off it is always classic.
        boolean showClassicHistory = (segmentedControl.getSelectedSegmentIndex() == classicSearchTabIndex);
        // setClassicMode runs later on the UI thread via post, after the container has been
        // rebuilt below.
        historyView.post(()->{
            historyView.setClassicMode(showClassicHistory);
        });
        ViewGroup historyContainer = historyView.getHistoryContainer();
        // Emptied first so reopening the panel does not duplicate entries.
        historyContainer.removeAllViews();
        if(showClassicHistory) {
            FormBody$Builder formBody$Builder = FormBody$Builder.getInstance();
            // One row per stored classic search string, in list order; tapping a row goes to a
            // listener that holds this fragment and the string.
            for (String searchString : (ArrayList<String>) formBody$Builder.names) {
                Context context = getContext();
                DMXDynaAIHistoryItem historyItem = new DMXDynaAIHistoryItem(context);
                historyItem.setTitle(searchString);
                historyItem.setOnClickListener(new FMSSimpleWebBrowser$4(5, this, searchString));
                historyContainer.addView(historyItem);
            }
        } else {
            // The new-conversation row pops this fragment without animation, and does nothing when
            // no navigation controller is attached.
            historyView.getNewConversationLayout().setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    FMSNavigationController controller = MCSearchResultFragment.this.getNavigationController();
                    if(controller != null) {
                        controller.popFragment(false);
                    }
                }
            });
            historyView.getTipsLayout().setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    DMXDynaAITipsFragment tipsFragment = new DMXDynaAITipsFragment();
                    // The tips screen is presented over this fragment.
                    MCSearchResultFragment.this.present(tipsFragment, true);
                }
            });

            ArrayList<DMXDynaAIConversationResponse> conversations = DMXDynaAIHistory.getInstance().getConversations();
            for (DMXDynaAIConversationResponse conversation : conversations) {
                // Each conversation is listed by its first item, whose query becomes the row title
                // and whose conversation id is handed to the tap listener.
                DMXDynaAIConversationItem item = conversation.items[0];
                String query = item.query;
                String conversationId = item.conversationId;
                Context context = getContext();
                DMXDynaAIHistoryItem historyItem = new DMXDynaAIHistoryItem(context);
                historyItem.setTitle(query);
                historyItem.setOnClickListener(new FMSPromptForFeedbackActivity$1(this, historyView, conversationId, 2));
                // A long press gets the panel, the query and the whole conversation through a
                // separate listener.
                historyItem.setOnLongClickListener(new MCSearchInputFragment$$ExternalSyntheticLambda11(this, historyView, query, conversation, 1));
                historyContainer.addView(historyItem);
            }
        }
    }

}
