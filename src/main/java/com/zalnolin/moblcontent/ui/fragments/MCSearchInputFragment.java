/*
 * Runs a search entry screen with two modes picked on a segmented control: a classic completion
 * search and a DynaAI prompt. In classic mode, each edit of the search field stops the running
 * completion search. It then either starts a new one or lists the stored previous searches, and
 * onSearchFinished fills the "search for" and "go to" lists. Submitting a term, tapping a
 * suggestion or tapping a placeholder prompt builds an argument bundle and pushes an
 * MCSearchResultFragment on the navigation controller. The chosen mode is written back into the
 * fragment arguments under "isDynaAI" so onViewCreated and onResume can restore it, and
 * updateHistoryView fills a history panel from previous searches or stored DynaAI conversations.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;
import androidx.core.view.ViewCompat;
import androidx.metrics.performance.JankStatsApi24Impl$$ExternalSyntheticLambda0;
import androidx.tracing.Trace;
import androidx.work.impl.WorkerWrapper$Builder;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIConversationItem;
import com.zalnolin.dmx.DMXDynaAIConversationResponse;
import com.zalnolin.dmx.DMXDynaAIHistoryDetailsFragment;
import com.zalnolin.dmx.DMXDynaAIHistoryItem;
import com.zalnolin.dmx.DMXDynaAIHistoryTipsFragment;
import com.zalnolin.dmx.DMXDynaAIHistoryView;
import com.zalnolin.dmx.DMXDynaAISearchResultsFragment;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFirebaseMessagingService$$ExternalSyntheticLambda0;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSAlertDialog;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.fmslib.ui.FMSTableViewCell;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.DMXDynaAIHistory;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.data.MCSearchLanguage;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controls.DMXDynaAISegmentedControl;

import io.sentry.PropagationContext;
import io.sentry.RequestDetails;
import io.sentry.Sentry$$ExternalSyntheticLambda2;
import io.sentry.android.core.AnrIntegration$$ExternalSyntheticLambda1;
import io.sentry.hints.SessionStartHint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.core.HeaderReader;
import net.lingala.zip4j.crypto.AESDecrypter;

import okhttp3.FormBody$Builder;

/**
 * Listens for global layout passes of the activity content view while resumed, from onResume to
 * onPause, and re-attaches the window insets listeners on each pass.
 */
public class MCSearchInputFragment extends MCBaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {
    public MCMainActivity activity;
    public LinearLayout goToContainer;
    public ListView mListViewPreviousSearch;
    public TextView mNoMatchesTextView;
    public LinearLayout mPreviousLayoutContainer;
    public RelativeLayout mProgressBar;
    public LinearLayout mResultsContainerLayout;
    public FMSEditText mSearchEditText;
    /**
     * Completion search driver created in onViewCreated with this fragment. Its headers field
     * holds the running task, whose storedMac flag is set to cancel it.
     */
    public RequestDetails mSearchManager;
    /**
     * Last non-null result passed to onSearchFinished; the go-to list is rebuilt from its labels
     * and commands.
     */
    public ViewPropertyAnimatorCompatSet mSearchResult;
    public LinearLayout searchForContainer;
    public DMXDynaAISegmentedControl segmentedControl;
    public SessionStartHint telemetry;
    public RelativeLayout view;
    /**
     * Compared with a result's mDuration in onSearchFinished. A started search whose mDuration is,
     * for example, 950 exceeds this and makes every later completion search offline only.
     */
    public final long onlineResponseTimeThreshold = 800;
    /**
     * Passed to every startSearch call. It starts true when the online completions URL string is
     * empty, and a null or slow result sets it; nothing in this class sets it back to false.
     */
    public boolean onlySearchOffline = false;
    /**
     * Passed as the second argument of navigation pushes. Both push paths clear it after pushing,
     * and the DynaAI branch clears it before pushing, so that push already gets false.
     */
    public boolean firstPush = true;
    /**
     * Blocks repeated submits: fullTextSearch sets it and ignores later calls until viewDidAppear
     * clears it when this screen shows again.
     */
    public boolean debounceSearchButton = false;
    /**
     * Read once per view creation in onCreateView; decides whether a DynaAI segment is inserted at
     * index 0 and whether pushes may carry the isDynaAI flag.
     */
    public boolean useDynaAI = false;
    /**
     * Index of the classic segment: 0 when only the classic segment exists, 1 when the DynaAI
     * segment takes index 0.
     */
    public int classicSearchTabIndex = 0;

    @Override
    public final boolean hidesBottomBarWhenPushed() {
        return true;
    }

    /**
     * Rebuilds the adapter from the names list of the FormBody$Builder instance on every call, so
     * the list shows that list's current contents. Needs mSearchManager and the list and container
     * views, which onViewCreated sets before its first call. Callers are the empty-text branch of
     * the watcher, a touch on an empty field, and onViewCreated.
     */
    public final void showPreviousSearches() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.activity, R.layout.dmx_search_previous_searches_item, R.id.list_item, (ArrayList<String>) FormBody$Builder.getInstance().names);
        this.mListViewPreviousSearch.setAdapter(adapter);
        this.mResultsContainerLayout.setVisibility(View.GONE);
        this.mPreviousLayoutContainer.setVisibility(View.VISIBLE);
        this.mNoMatchesTextView.setVisibility(View.GONE);
        // cancel the running completion search, if any
        AESDecrypter searchTask = (AESDecrypter) this.mSearchManager.headers;
        // Null when no completion task has been started yet, so there is nothing to flag.
        if (searchTask != null) {
            ((AtomicBoolean) searchTask.storedMac).set(true);
        }
    }

    /**
     * Submit path for both the keyboard search action and the search button. trimString collapses
     * runs of spaces, and empty input is ignored. Otherwise the initiation event is logged and the
     * results screen opens with the same text as original and search terms. Example: "  heart
     * rate " is submitted as "heart rate".
     */
    public final void fullTextSearch(TextView v) {
        if (!this.debounceSearchButton) {
            String searchText = trimString(v.getText().toString());
            if (!searchText.isEmpty()) {
                // Set before opening results, so a second tap or key press before viewDidAppear
                // does nothing.
                this.debounceSearchButton = true;
                FMSDate.hideVirtualKeyboard(v);
                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("affordance", "manual");
                eventParams.put("search_term", searchText);
                Trace.logEvent("Search - initiated", eventParams);
                openSearchResults(searchText, searchText, "search-button");
            }
        }
    }

    /**
     * Applies the view state for the selected segment. The classic index shows the classic bar and
     * gradient, plus previous searches when the field is empty or results otherwise. Any other
     * index shows the DynaAI placeholder, gradient and bar and hides every classic list. Both
     * branches focus the matching edit text and record the choice in the arguments under
     * "isDynaAI", which onViewCreated and onResume read back.
     */
    public final void showHideDyna(FMSSegmentedControl segmentedControls) {
        if (segmentedControls.getSelectedSegmentIndex() == this.classicSearchTabIndex) {
            this.view.findViewById(R.id.dynaAIPlaceholder).setVisibility(View.GONE);
            this.view.findViewById(R.id.dynaAIBottomGradient).setVisibility(View.GONE);
            this.view.findViewById(R.id.dynaAISearchBar).setVisibility(View.GONE);
            this.view.findViewById(R.id.bottomGradient).setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
            if (this.mSearchEditText.getText().length() == 0) {
                this.mPreviousLayoutContainer.setVisibility(View.VISIBLE);
            } else {
                this.mResultsContainerLayout.setVisibility(View.VISIBLE);
            }
            this.mSearchEditText.postDelayed(new Sentry$$ExternalSyntheticLambda2(this.mSearchEditText, 1), 300L);
            this.mSearchEditText.requestFocus();
            Bundle arguments = this.mArguments;
            // With no arguments bundle the choice is simply not remembered.
            if (arguments != null) {
                arguments.putBoolean("isDynaAI", false);
                return;
            }
            return;
        }
        this.view.findViewById(R.id.dynaAIPlaceholder).setVisibility(View.VISIBLE);
        this.view.findViewById(R.id.dynaAIBottomGradient).setVisibility(View.VISIBLE);
        this.view.findViewById(R.id.dynaAISearchBar).setVisibility(View.VISIBLE);
        this.view.findViewById(R.id.bottomGradient).setVisibility(View.GONE);
        this.view.findViewById(R.id.searchBar).setVisibility(View.GONE);
        this.mPreviousLayoutContainer.setVisibility(View.GONE);
        this.mResultsContainerLayout.setVisibility(View.GONE);
        this.mNoMatchesTextView.setVisibility(View.GONE);
        FMSEditText editText = (FMSEditText) this.view.findViewById(R.id.searchResultDynaAIEditText);
        editText.postDelayed(new Sentry$$ExternalSyntheticLambda2(editText, 1), 300L);
        editText.requestFocus();
        Bundle arguments2 = this.mArguments;
        if (arguments2 != null) {
            arguments2.putBoolean("isDynaAI", true);
        }
    }

    @Override
    public final ArrayList getRightItems() {
        ArrayList items = new ArrayList<>();
        items.add(newDynaAIPanelBarButtonItem(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MCSearchInputFragment.this.onDynaAIPanelButtonClicked(view);
            }
        }));
        return items;
    }

    void onDynaAIPanelButtonClicked(View v) {
        showHideDyna(this.segmentedControl);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Read here, before onViewCreated, because onViewCreated uses it to build the segments.
        this.useDynaAI = WorkerWrapper$Builder.getInstance().useDynaAI();
        this.view = (RelativeLayout) inflater.inflate(R.layout.fragment_dmx_search_layout, container, false);
        return this.view;
    }

    @Override
    public final void onDestroyView() {
        // Flags the running completion task the same way showPreviousSearches does and hides the
        // keyboard before the views are gone.
        super.onDestroyView();
        AESDecrypter searchTask = (AESDecrypter) this.mSearchManager.headers;
        if (searchTask != null) {
            ((AtomicBoolean) searchTask.storedMac).set(true);
        }
        FMSDate.hideVirtualKeyboard(this.mSearchEditText);
    }

    /**
     * Splits on the space character only and rejoins the tokens with one space, then trims.
     * Example: "  a   b  " yields tokens "a" and "b", builds "a b ", and returns "a b". Tabs and
     * newlines are not separators here, so they stay inside tokens and are removed only at the
     * ends by trim. Input of only spaces returns "".
     */
    public static String trimString(String sourceString) {
        String trimmedString = "";
        StringTokenizer st = new StringTokenizer(sourceString, " ");
        while (st.hasMoreElements()) {
            trimmedString = trimmedString + st.nextToken() + " ";
        }
        return trimmedString.trim();
    }

    /**
     * Logs a full-search entry with the terms, the origin and the reachability, then pushes
     * MCSearchResultFragment with originalSearchTerms and searchTerms. With DynaAI enabled and
     * segment 0 selected, the bundle also carries isDynaAI true.
     */
    public final void openSearchResults(String originalSearchTerms, String searchTerms, String from) {
        LinkedHashMap<String, String> telemetryParams = new LinkedHashMap<>();
        telemetryParams.put("original-search-term", originalSearchTerms);
        telemetryParams.put("search-term", searchTerms);
        telemetryParams.put("from", from);
        // Reachability is "WiFi" when a Wi-Fi network is connected or connecting, otherwise
        // "Cellular" for a mobile network, otherwise "None". A null NetworkInfo counts as not
        // connected.
        NetworkInfo wifiInfo = ((ConnectivityManager) MCApplication.getInstance().getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String mode;
        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
            mode = "WiFi";
        } else {
            NetworkInfo mobileInfo = ((ConnectivityManager) MCApplication.getInstance().getSystemService("connectivity")).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            mode = (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) ? "Cellular" : "None";
        }
        telemetryParams.put("reachability", mode);
        HeaderReader.addEntry("dm-initiated-full-search", telemetryParams);
        FMSDate.hideVirtualKeyboard(this.mSearchEditText);
        Bundle arguments = new Bundle();
        arguments.putString("originalSearchTerms", originalSearchTerms);
        arguments.putString("searchTerms", searchTerms);
        if (this.useDynaAI && this.segmentedControl.getSelectedSegmentIndex() == 0) {
            arguments.putBoolean("isDynaAI", true);
            this.firstPush = false;
        }
        MCBaseFragment fragment = MCBaseFragment.newInstance(MCSearchResultFragment.class, "", arguments);
        FMSNavigationController nav = getNavigationController();
        // With no navigation controller nothing is pushed, but firstPush is still cleared below.
        if (nav != null) {
            nav.push(fragment, this.firstPush);
        }
        this.firstPush = false;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView search_language_button_right_view = (ImageView) this.view.findViewById(R.id.searchLanguageButton);
        if (search_language_button_right_view != null) {
            search_language_button_right_view.setVisibility(View.GONE);
        }
        this.activity = (MCMainActivity) getActivity();
        this.mSearchEditText = (FMSEditText) this.view.findViewById(R.id.search_edittext);
        this.mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                View view2 = view.findViewById(R.id.search_titlebar_button_clear);
                if (view2 != null) {
                    // The clear button shows only while the field has text.
                    if (s.length() <= 0) {
                        view2.setVisibility(View.GONE);
                    } else {
                        view2.setVisibility(View.VISIBLE);
                    }
                }
                // 4 is View.INVISIBLE, so the search button keeps its space while hidden; 0 is
                // View.VISIBLE.
                view.findViewById(R.id.searchButton).setVisibility(s.length() == 0 ? 4 : 0);
                // Each change stops the previous search before starting one for the new text, so
                // results for older text are not awaited.
                MCSearchInputFragment.this.mSearchManager.stopSearch();
                if (s.length() == 0) {
                    MCSearchInputFragment.this.showPreviousSearches();
                } else {
                    MCSearchInputFragment.this.mSearchManager.startSearch(s.toString(), MCSearchInputFragment.this.onlySearchOffline);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a press (action 0, ACTION_DOWN) on an empty field reopens the previous
                // searches. Returning false in both cases lets the edit text still handle the
                // touch itself.
                if (event.getAction() != 0 || MCSearchInputFragment.this.mSearchEditText.getText().length() != 0) {
                    return false;
                }
                MCSearchInputFragment.this.showPreviousSearches();
                return false;
            }
        });
        this.mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                return MCSearchInputFragment.this.onSearchEditorAction(textView, actionId, keyEvent);
            }
        });
        this.mListViewPreviousSearch = (ListView) this.view.findViewById(R.id.search_previous_listview_view);
        this.mListViewPreviousSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view2, int position, long id) {
                TextView textView = (TextView) view2.findViewById(R.id.list_item);
                String s = textView.getText().toString();
                MCSearchInputFragment.this.mSearchEditText.setText(s);
                if (MCSearchInputFragment.this.segmentedControl.getSelectedSegmentIndex() == 0) {
                    MCSearchInputFragment.this.searchRequestForDynaAI(s);
                } else {
                    MCSearchInputFragment.this.mSearchEditText.setSelection(s.length());
                }
            }
        });
        this.mResultsContainerLayout = (LinearLayout) this.view.findViewById(R.id.search_listviews_layout);
        this.mPreviousLayoutContainer = (LinearLayout) this.view.findViewById(R.id.search_previous_layout);
        this.mNoMatchesTextView = (TextView) this.view.findViewById(R.id.search_no_matches);
        this.mProgressBar = (RelativeLayout) this.view.findViewById(R.id.search_progressbar);
        view.findViewById(R.id.searchBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                MCSearchInputFragment.ignoreClick(view2);
            }
        });
        Bundle bundle = this.mArguments;
        View tempView = this.view.findViewById(R.id.search_titlebar_button_cancel);
        if (tempView != null) {
            // A true "hideCancelButton" argument removes the cancel button; otherwise its click
            // goes to onCancelClicked.
            if (bundle != null && bundle.getBoolean("hideCancelButton")) {
                tempView.setVisibility(View.GONE);
            } else {
                tempView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view2) {
                        MCSearchInputFragment.this.onCancelClicked(view2);
                    }
                });
            }
        }
        this.telemetry = SessionStartHint.getInstance();
        // An empty online completions URL string means completion searches run offline only from
        // the start.
        if (TextUtils.isEmpty(MCApplication.getInstance().getString(R.string.mc_online_completions_url))) {
            this.onlySearchOffline = true;
        }
        this.mSearchManager = new RequestDetails(this);
        this.mSearchEditText.setInputType(524288);
        showPreviousSearches();
        // A "key_search_text" argument prefills the field and submits it at once, logging the same
        // event as fullTextSearch.
        if (bundle != null && bundle.containsKey("key_search_text")) {
            String tempSearchText = bundle.getString("key_search_text");
            this.mSearchEditText.setText(tempSearchText);
            this.mSearchManager.startSearch(tempSearchText, this.onlySearchOffline);
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("affordance", "manual");
            eventParams.put("search_term", tempSearchText);
            Trace.logEvent("Search - initiated", eventParams);
            openSearchResults(tempSearchText, tempSearchText, "search-button");
        }
        this.mProgressBar.setVisibility(View.GONE);
        // The phone results part is inflated without a parent and added to the emptied results
        // container. goToContainer and searchForContainer come from it and are refilled by
        // onSearchFinished.
        this.mResultsContainerLayout.removeAllViews();
        MCMainActivity mainActivity = this.activity;
        View searchResultsViewForPhone = mainActivity.getLayoutInflater().inflate(R.layout.dmx_search_results_phone_part, (ViewGroup) null);
        this.goToContainer = (LinearLayout) searchResultsViewForPhone.findViewById(R.id.layout_goto);
        this.searchForContainer = (LinearLayout) searchResultsViewForPhone.findViewById(R.id.layout_search_for);
        this.mResultsContainerLayout.addView(searchResultsViewForPhone);
        this.segmentedControl = new DMXDynaAISegmentedControl(this.activity, null);
        float widthDp = this.activity.getWidthDp();
        // Width is the smaller of the screen width less 120 dp and three quarters of the screen
        // width. Example: at 400 dp, min(280, 300) gives 280 dp; at 800 dp, min(680, 600) gives
        // 600 dp.
        int segmentWidth = FMSDate.dpToPx(this.activity, Math.min(widthDp - 120.0f, widthDp * 0.75f));
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(segmentWidth, -2);
        int margin = FMSDate.dpToPx(this.activity, 2.0f);
        params.setMargins(margin, 0, margin, margin);
        this.segmentedControl.setLayoutParams(params);
        if (this.useDynaAI) {
            this.classicSearchTabIndex = 1;
            SpannableStringBuilder dynaAISegmentText = new SpannableStringBuilder();
            dynaAISegmentText.append((CharSequence) "\ufffc", new ImageSpan(this.activity, R.drawable.dmx_segment_dyna_ai, 1), 0);
            dynaAISegmentText.append((CharSequence) " ");
            dynaAISegmentText.append((CharSequence) getString(R.string.search_result_dyna_ai));
            this.segmentedControl.insertSegment(0, dynaAISegmentText);
        }
        SpannableStringBuilder classicSegmentText = new SpannableStringBuilder();
        classicSegmentText.append((CharSequence) "\ufffc", new ImageSpan(this.activity, R.drawable.dmx_segment_classic, 1), 0);
        classicSegmentText.append((CharSequence) " ");
        classicSegmentText.append((CharSequence) getString(R.string.search_result_classic));
        // Inserted after any DynaAI segment so it lands at classicSearchTabIndex.
        this.segmentedControl.insertSegment(this.classicSearchTabIndex, classicSegmentText);
        this.segmentedControl.setOnValueChangedListener(new AnrIntegration$$ExternalSyntheticLambda1(6, this, view));
        // show the segmented control as the title view and refresh the bars
        PropagationContext navigationItem = getNavigationItem();
        navigationItem.baggage = this.segmentedControl;
        ((FMSNavigationController) navigationItem.traceId).updateBars();
        // Restores the last chosen tab from the arguments written by showHideDyna; a missing
        // bundle or flag selects classic.
        if (bundle != null ? bundle.getBoolean("isDynaAI", false) : false) {
            this.segmentedControl.setSelectedSegmentIndex(0);
        } else {
            this.segmentedControl.setSelectedSegmentIndex(this.classicSearchTabIndex);
        }
        showHideDyna(this.segmentedControl);
        // Both bars get bottom inset margins, although only one of them is visible at a time.
        addBottomInsetsToViewMargins(view.findViewById(R.id.dynaAISearchBar));
        addBottomInsetsToViewMargins(view.findViewById(R.id.searchBar));
        view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                MCSearchInputFragment.this.fullTextSearch(MCSearchInputFragment.this.mSearchEditText);
            }
        });
        final FMSEditText dynaSearchEditText = (FMSEditText) view.findViewById(R.id.searchResultDynaAIEditText);
        final ImageView sendButton = (ImageView) view.findViewById(R.id.sendButton);
        // Send submits the trimmed DynaAI text and then clears the field.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                MCSearchInputFragment.this.onSendButtonClicked(dynaSearchEditText, sendButton, view2);
            }
        });
        dynaSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filled plane icon shows only while the DynaAI field has text.
                sendButton.setImageResource(s.length() > 0 ? R.drawable.dmx_icon_paper_plane_filled : R.drawable.dmx_icon_paper_plane);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Each of the three placeholder prompts is sent as a DynaAI request using its displayed
        // text.
        int[] placeholders = {R.id.dmxDynaAIPlaceholder1, R.id.dmxDynaAIPlaceholder2, R.id.dmxDynaAIPlaceholder3};
        for (int i = 0; i < placeholders.length; i++) {
            ((FMSTextView) view.findViewById(placeholders[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    MCSearchInputFragment.this.searchRequestForDynaAI(((TextView) view2).getText().toString());
                }
            });
        }
    }

    /**
     * 3 is EditorInfo.IME_ACTION_SEARCH. Other actions return false so the editor handles them in
     * its default way.
     */
    boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != 3) {
            return false;
        }
        fullTextSearch(v);
        return true;
    }

    // consumes taps on the search bar so they don't reach the views behind it
    static void ignoreClick(View v) {
    }

    void onCancelClicked(View v) {
        // Finishes the activity only when handleBackButton returns true.
        if (this.activity.handleBackButton(v)) {
            this.activity.finish();
        }
    }

    void onSendButtonClicked(TextView textViewQuery, ImageView button, View v) {
        // The query is read and trimmed before the field is cleared. The icon is reset here, and
        // again by the DynaAI watcher when the text becomes empty.
        searchRequestForDynaAI(textViewQuery.getText().toString().trim());
        button.setImageResource(R.drawable.dmx_icon_paper_plane);
        textViewQuery.setText("");
    }

    /**
     * Hands the query to addQueryIfNeeded on the FormBody$Builder instance, logs a prompted
     * full-search entry, and pushes MCSearchResultFragment with "from" set to "prompted-screen".
     * Unlike openSearchResults it sends no reachability. The isDynaAI flag and firstPush follow
     * the same rules as there.
     */
    private void searchRequestForDynaAI(String query) {
        FormBody$Builder.getInstance().addQueryIfNeeded(query);
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("prompted-search", query);
        HeaderReader.addEntry("dm-initiated-full-search", eventParams);
        FMSDate.hideVirtualKeyboard(this.mSearchEditText);
        Bundle arguments = new Bundle();
        arguments.putString("originalSearchTerms", query);
        arguments.putString("searchTerms", query);
        arguments.putString("from", "prompted-screen");
        if (this.useDynaAI && this.segmentedControl.getSelectedSegmentIndex() == 0) {
            arguments.putBoolean("isDynaAI", true);
            this.firstPush = false;
        }
        MCBaseFragment fragment = MCBaseFragment.newInstance(MCSearchResultFragment.class, "", arguments);
        FMSNavigationController nav = getNavigationController();
        if (nav != null) {
            nav.push(fragment, this.firstPush);
        }
        this.firstPush = false;
    }

    @Override
    public final void viewDidAppear(boolean animated) {
        this.debounceSearchButton = false;
        String langCode = FMSDate.preferenceString("kSearchLanguageCode");
        String placeholderText = MCSearchLanguage.placeholderForCode(langCode, MCSQLiteDatabaseManager.getInstanceForContentId(MCApplication.getInstance().getDefaultContentId()));
        if (placeholderText != null) {
            this.mSearchEditText.setHint(placeholderText);
        }
        onResume();
    }

    @Override
    public final void viewDidDisappear(boolean animated) {
        // The keyboard is hidden only when this fragment was popped, not when another screen is
        // pushed over it.
        if (this.wasPoppedFromNavigationController) {
            FMSDate.hideVirtualKeyboard(this.view);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        FMSEditText editText = this.mSearchEditText;
        editText.setSelection(editText.getText().length());
        FMSNavigationController nav = getNavigationController();
        if (nav != null && nav.getTopFragment() == this) {
            Bundle bundle = this.mArguments;
            String searchTerms = bundle != null ? bundle.getString("searchTerm", "") : "";
            this.mSearchEditText.setText(searchTerms);
            // Registered here and removed in onPause, so onGlobalLayout runs only between the two.
            this.activity.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(this);
            this.view.findViewById(R.id.searchButton).setVisibility(this.mSearchEditText.getText().length() == 0 ? 4 : 0);
            boolean useDyna = bundle != null ? bundle.getBoolean("isDynaAI", false) : false;
            if (useDyna) {
                this.segmentedControl.setSelectedSegmentIndex(0);
            } else {
                this.segmentedControl.setSelectedSegmentIndex(this.classicSearchTabIndex);
            }
            showHideDyna(this.segmentedControl);
            this.mSearchEditText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) MCApplication.getInstance().getSystemService("input_method");
            if (inputMethodManager != null) {
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                inputMethodManager.showSoftInput(this.mSearchEditText, 1);
            }
        }
        Window window = getActivity().getWindow();
        // Makes the navigation bar transparent with no contrast scrim on every resume, whichever
        // branch ran above.
        window.setNavigationBarContrastEnforced(false);
        window.setNavigationBarColor(0);
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.activity.findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public final void onGlobalLayout() {
        FMSFirebaseMessagingService$$ExternalSyntheticLambda0 insetsListener = new FMSFirebaseMessagingService$$ExternalSyntheticLambda0(9);
        FMSFirebaseMessagingService$$ExternalSyntheticLambda0 insetsListener2 = new FMSFirebaseMessagingService$$ExternalSyntheticLambda0(8);
        View searchBar = this.view.findViewById(R.id.searchBar);
        ViewCompat.setOnApplyWindowInsetsListener(searchBar, insetsListener2);
        ViewCompat.setOnApplyWindowInsetsListener(this.view.findViewById(R.id.bottomGradient), insetsListener);
        ViewCompat.setOnApplyWindowInsetsListener(this.view.findViewById(R.id.dynaAISearchBar), insetsListener2);
        ViewCompat.setOnApplyWindowInsetsListener(this.view.findViewById(R.id.dynaAIBottomGradient), insetsListener);
    }

    /**
     * Handles a finished completion search. A null result, or a started result whose mDuration
     * exceeds onlineResponseTimeThreshold, switches to offline-only searching. The search-for list
     * comes from mAnimators. The go-to list comes from the mInterpolator labels with matching
     * mProxyListener commands, capped at five cells. When both lists are empty only the no-match
     * row is shown. In every case the progress bar and previous searches are hidden and the
     * results container shown.
     */
    public final void onSearchFinished(ViewPropertyAnimatorCompatSet searchResult) {
        ArrayList<String> suggestedSearch;
        if (searchResult == null) {
            FMSLog.v("Result: ------------------------------" + searchResult);
            this.onlySearchOffline = true;
            showNoGoToResults();
        } else {
            this.mSearchResult = searchResult;
            if (this.mSearchResult.mIsStarted && this.mSearchResult.mDuration > this.onlineResponseTimeThreshold) {
                this.onlySearchOffline = true;
            }
            ArrayList searchFor = searchResult.mAnimators;
            // mInterpolator, like mProxyListener below, is read while holding the result's lock.
            synchronized (searchResult) {
                suggestedSearch = (ArrayList) searchResult.mInterpolator;
            }
            if ((searchFor == null || searchFor.isEmpty()) && (suggestedSearch == null || suggestedSearch.isEmpty())) {
                showNoGoToResults();
            } else {
                this.mNoMatchesTextView.setVisibility(View.GONE);
                if (searchFor != null && !searchFor.isEmpty()) {
                    showSuggestedResults(this.mSearchResult.mAnimators);
                }
                if (suggestedSearch != null && !suggestedSearch.isEmpty()) {
                    synchronized (this) {
                        this.goToContainer.removeAllViews();
                        ViewPropertyAnimatorCompatSet currentResult = this.mSearchResult;
                        ArrayList<String> labels;
                        synchronized (currentResult) {
                            labels = (ArrayList) currentResult.mInterpolator;
                        }
                        ViewPropertyAnimatorCompatSet currentResult2 = this.mSearchResult;
                        ArrayList<String> suggestedCommand;
                        synchronized (currentResult2) {
                            suggestedCommand = (ArrayList) currentResult2.mProxyListener;
                        }
                        // At most five go-to cells: with 8 labels, only labels 0 to 4 get cells.
                        int count = Math.min(labels.size(), 5);
                        this.activity.getLayoutInflater();
                        this.mSearchEditText.getText().toString().toLowerCase(Locale.ROOT);
                        for (int i = 0; i < count; i++) {
                            final String title = labels.get(i);
                            FMSTableViewCell cell = prepareTableViewCell(title);
                            // Each click listener captures its own index and this command list, so
                            // replacing mSearchResult later does not change what an existing cell
                            // opens.
                            final ArrayList<String> commands = suggestedCommand;
                            final int index = i;
                            cell.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View view) {
                                    MCSearchInputFragment.this.onGoToResultClicked(index, commands, title, view);
                                }
                            });
                            this.goToContainer.addView(cell);
                        }
                    }
                } else {
                    // A non-empty search-for list with no go-to labels still puts the no-match row
                    // in the go-to list.
                    showNoGoToResults();
                }
            }
        }
        this.mProgressBar.setVisibility(View.GONE);
        this.mPreviousLayoutContainer.setVisibility(View.GONE);
        this.mResultsContainerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Labels and commands come from separate lists, so the index is checked against the command
     * list. With 3 labels and 2 commands, tapping the third cell does nothing. Otherwise it opens
     * MCSearchResultFragment with the command and the current field text.
     */
    void onGoToResultClicked(int index, ArrayList<String> suggestedCommand, String title, View v) {
        LinkedHashMap<String, String> entryParams = new LinkedHashMap<>();
        if (index < suggestedCommand.size()) {
            entryParams.put("command", suggestedCommand.get(index));
            entryParams.put("search-term", this.mSearchEditText.getText().toString());
            MCSearchResultFragment.open(this, title, entryParams, 0, false, "search-results");
        }
    }

    /**
     * Builds a row with a disclosure indicator, no separator and a 12 dp text indent; used for
     * both search-for and go-to rows.
     */
    public final FMSTableViewCell prepareTableViewCell(String text) {
        FMSTableViewCell tableViewCell = new FMSTableViewCell(this.activity, null);
        tableViewCell.setText(text);
        tableViewCell.setDisclosureIndicatorVisible(true);
        tableViewCell.setSeparatorVisible(false);
        ((ViewGroup.MarginLayoutParams) tableViewCell.getTextView().getLayoutParams()).leftMargin = FMSDate.dpToPx(this.activity, 12.0f);
        return tableViewCell;
    }

    /**
     * Replaces the go-to list with one row showing the no-matches string, with its divider hidden.
     * The search-for list is left as it is.
     */
    public final void showNoGoToResults() {
        this.goToContainer.removeAllViews();
        View noMatch = this.activity.getLayoutInflater().inflate(R.layout.search_result_list_item, (ViewGroup) null);
        TextView text = (TextView) noMatch.findViewById(R.id.list_item);
        text.setText(this.activity.getString(R.string.search_no_matches));
        noMatch.findViewById(R.id.list_divider).setVisibility(View.GONE);
        this.goToContainer.addView(noMatch);
    }

    /**
     * Replaces the search-for list with one cell per entry, with no cap on the count.
     */
    public final void showSuggestedResults(ArrayList searchFor) {
        int max = Math.min(searchFor.size(), searchFor.size());
        this.searchForContainer.removeAllViews();
        for (int i = 0; i < max; i++) {
            final FMSTableViewCell suggestion = prepareTableViewCell((String) searchFor.get(i));
            suggestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MCSearchInputFragment.this.onSuggestionClicked(suggestion, view);
                }
            });
            this.searchForContainer.addView(suggestion);
        }
    }

    void onSuggestionClicked(FMSTableViewCell suggestion, View vv) {
        // On segment 0 the suggestion is sent as a DynaAI request. Otherwise it replaces the field
        // text, which starts a new completion search through the watcher.
        if (this.segmentedControl.getSelectedSegmentIndex() == 0) {
            searchRequestForDynaAI(suggestion.getText().toString());
        } else {
            this.mSearchEditText.setText(suggestion.getText().toString());
        }
    }

    /**
     * Fills a history panel for the current tab, emptying the container first so repeated calls do
     * not duplicate entries. Classic lists each stored previous search and sends a tapped one as a
     * DynaAI request. DynaAI lists stored conversations titled by their first item's query, opens
     * details on tap and offers deletion on long press. It also wires the new-conversation and
     * tips rows.
     */
    public final void updateHistoryView(final DMXDynaAIHistoryView historyView) {
        final boolean isClassic = this.segmentedControl.getSelectedSegmentIndex() == this.classicSearchTabIndex;
        historyView.post(new JankStatsApi24Impl$$ExternalSyntheticLambda0(historyView, isClassic, 1));
        ViewGroup historyContainer = historyView.getHistoryContainer();
        historyContainer.removeAllViews();
        if (isClassic) {
            ArrayList<String> previousSearches = (ArrayList<String>) FormBody$Builder.getInstance().names;
            Iterator<String> searchIterator = previousSearches.iterator();
            while (searchIterator.hasNext()) {
                final String query = searchIterator.next();
                DMXDynaAIHistoryItem historyItem = new DMXDynaAIHistoryItem(getContext());
                historyItem.setTitle(query);
                historyItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MCSearchInputFragment.this.onHistorySearchClicked(historyView, query, v);
                    }
                });
                historyContainer.addView(historyItem);
            }
            return;
        }
        historyView.getNewConversationLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MCSearchInputFragment.this.onNewConversationClicked(historyView, view);
            }
        });
        historyView.getTipsLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MCSearchInputFragment.this.onTipsClicked(view);
            }
        });
        DMXDynaAIHistory historyData = DMXDynaAIHistory.getInstance();
        Iterator<DMXDynaAIConversationResponse> conversationIterator = ((ArrayList<DMXDynaAIConversationResponse>) historyData.getConversations()).iterator();
        while (conversationIterator.hasNext()) {
            final DMXDynaAIConversationResponse conversationResponse = conversationIterator.next();
            // Only the first item is read, so each stored conversation must have at least one.
            DMXDynaAIConversationItem conversationItem = conversationResponse.items[0];
            final String conversationQuery = conversationItem.query;
            final String conversationId = conversationItem.conversationId;
            final DMXDynaAIHistoryItem conversationHistoryItem = new DMXDynaAIHistoryItem(getContext());
            conversationHistoryItem.setTitle(conversationQuery);
            conversationHistoryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DMXDynaAIHistoryDetailsFragment.open(MCSearchInputFragment.this, conversationId);
                }
            });
            conversationHistoryItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    return MCSearchInputFragment.this.onConversationLongClicked(historyView, conversationQuery, conversationResponse, view);
                }
            });
            historyContainer.addView(conversationHistoryItem);
        }
    }

    void onNewConversationClicked(DMXDynaAIHistoryView historyView, View v) {
        // Hides the panel and replaces this fragment with a new DynaAISearchResultsFragment titled
        // with the DynaAI label. A navigation controller must exist here, since its result is used
        // without a null check.
        historyView.hidePannel();
        getNavigationController().replace(this, MCBaseFragment.newInstance(DMXDynaAISearchResultsFragment.class, this.activity.getString(R.string.search_result_dyna_ai), (Bundle) null), false);
    }

    void onHistorySearchClicked(DMXDynaAIHistoryView historyView, String query, View v) {
        historyView.hidePannel();
        searchRequestForDynaAI(query);
    }

    void onTipsClicked(View v) {
        DMXDynaAIHistoryTipsFragment.open(this);
    }

    boolean onConversationLongClicked(final DMXDynaAIHistoryView historyView, final String query, DMXDynaAIConversationResponse conversationResponse, View v) {
        // Asks before deleting. Yes deletes the conversation by its query and rebuilds the panel;
        // no only rebuilds it.
        FMSAlertDialog dialog = FMSAlertDialog.newInstance(getString(R.string.delete_conversation), getString(R.string.delete_conversation_detail), "", getString(R.string.general_alert_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                DMXDynaAIHistory.getInstance().deleteConversation(historyView.getContext(), query);
                MCSearchInputFragment.this.updateHistoryView(historyView);
            }
        }, getString(R.string.general_alert_no), new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                MCSearchInputFragment.this.updateHistoryView(historyView);
            }
        });
        dialog.show(getParentFragmentManager(), "dialog");
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
