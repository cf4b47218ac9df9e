/*
 * Drives a search screen inside a search fragment made of a text field, a list of past searches,
 * and a results area. The results area holds a "search for" suggestion list and a "go to" document
 * list. Each text change hands the query to a DMPSearchManager built with this controller as its
 * listener, and the manager's callbacks fill the two result containers. A query can be submitted
 * from the keyboard, history, a suggestion, voice or startup arguments; each path dismisses the
 * fragment first, then logs analytics and opens a results fragment in the dismiss callback. The
 * onlySearchOffline flag is passed to every startSearch call and in this class only ever moves
 * from false to true.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPFirebaseAnalytics;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;
import com.syvirex.dmp.search.DMPSearchHistory;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.syvirex.dmp.ui.fragments.FragmentLoader;
import com.syvirex.dmp.utils.DMPKeyboardHelper;
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * Receives the manager's search callbacks; the fields hold the views found in the constructor plus
 * the most recent result.
 */
public class DMPSearchUIController implements iOnSearchListener {

    protected final String TAG = DMPSearchUIController.class.getSimpleName();
    /**
     * Read once from a boolean resource; when false, drawable taps are ignored and the right-hand
     * icon is removed.
     */
    private boolean supportsVoiceSearch;
    /**
     * Set true when no completions URL is configured, when a result comes back null, or when an
     * online result is slower than onlineResponseTimeThreshold; nothing here sets it back to
     * false.
     */
    boolean onlySearchOffline = false;
    /**
     * Compared with a result's getResponseTime(), so it is in whatever unit that returns; an
     * online result above 800 switches later searches to offline.
     */
    long onlineResponseTimeThreshold = 800;
    private boolean isVoiceSearch = false;
    /**
     * micDrawable and clearDrawable stay null until updateSpeechRecognitionButtonState first runs;
     * the text watcher writes them into the right-hand slot, so before that call it empties the
     * slot either way.
     */
    private Drawable micDrawable = null;
    private Drawable clearDrawable = null;

    FMSEditText mSearchEditText;
    ListView mListViewPreviousSearch;
    LinearLayout mPreviousLayoutContainer;
    LinearLayout mResultsContainerLayout;
    TextView mNoMatchesTextView;
    RelativeLayout mProgressBar;
    DMPTelemetry telemetry;
    protected DMPSearchManager mSearchManager;
    protected DMPSearchResultItem mSearchResult;
    /**
     * Assigned only at the end of the constructor from the inflated results layout; code that runs
     * before that, such as the text watcher fired by setText on startup, sees them as null.
     */
    protected final LinearLayout goToContainer;
    protected final LinearLayout searchForContainer;
    protected DMPSearchFragment searchFragment;

    protected DMPMainActivity activity;

    /**
     * Listeners are attached before most views are looked up, so they only touch those views when
     * they fire; by the startup setText call every view except the two result containers is set.
     */
    public DMPSearchUIController(DMPSearchFragment searchFragment, ViewGroup viewGroup) {
        this.activity = (DMPMainActivity) searchFragment.getActivity();

        Resources r = searchFragment.getResources();
        supportsVoiceSearch = r.getBoolean(R.bool.dmp_supports_voice_search);

        mSearchEditText = viewGroup.findViewById(R.id.search_edittext);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs on every edit, including programmatic setText: a non-empty field shows the
            // clear icon, starts a search with the raw untrimmed text and shows the spinner; an
            // empty field shows the mic icon and returns to the history list, which also stops any
            // search.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable[] compoundDrawables;
                compoundDrawables = mSearchEditText.getCompoundDrawables();
                if (mSearchEditText.getText().toString().length() > 0) {
                    compoundDrawables[2] = clearDrawable;
                    mSearchManager.startSearch(mSearchEditText.getText().toString(), onlySearchOffline);
                    mResultsContainerLayout.setVisibility(View.VISIBLE);
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    mNoMatchesTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);

                    // Removes rows left from the previous query; the search just started fills
                    // them again through onSearchFinished.
                    clearShowingData();

                } else {
                    compoundDrawables[2] = micDrawable;
                    mProgressBar.setVisibility(View.GONE);
                    showPreviousSearches();
                }
                // Drawables from getCompoundDrawables already carry bounds, which
                // setCompoundDrawables needs because it does not set bounds itself.
                mSearchEditText.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
            }
        });


        mSearchEditText.setOnTouchListener(new FMSCompoundDrawableClickListener(10) {
            @Override
            protected void onDrawableClick(View v, int whichDrawable) {
                // With voice search off, taps on any drawable do nothing, the clear icon included.
                if (supportsVoiceSearch) {
                    // Right-hand drawable: microphone when empty, clear button otherwise
                    if (whichDrawable == 2) {
                        if (TextUtils.isEmpty(mSearchEditText.getText())) {
                            // An empty field means the mic is showing, so the tap opens the voice
                            // dialog; its callback writes the recognised text, which also fires
                            // the text watcher, then dismisses the fragment and opens full
                            // results.
                            activity.showVoiceSearchAlert(viewGroup, voiceSearchText -> {

                                //Update Search Text
                                mSearchEditText.setText(voiceSearchText);
                                mSearchManager.startSearch(voiceSearchText, onlySearchOffline);

                                searchFragment.dismiss(true, () -> {
                                    HashMap<String, Object> attributes = new HashMap<String, Object>();
                                    attributes.put("affordance", "voice-to-text");
                                    attributes.put("search_term", voiceSearchText);
                                    DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                                    openSearchResults(voiceSearchText, "voice-search");
                                });
                            });
                        } else {
                            // Clearing the text runs the watcher's empty branch, which restores
                            // the mic icon and the history list.
                            mSearchEditText.setText("");
                        }
                    }
                }
            }
        });

        // Only the search action is handled, and a query that is all spaces is ignored after
        // trimming. Returning false leaves the event unconsumed, so the default editor handling
        // still runs.
        mSearchEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String text = trimString(mSearchEditText.getText().toString());

                if (!text.isEmpty()) {
                    DMPKeyboardHelper.hideVirtualKeyboard(activity, v);
                    HashMap<String, Object> attributes = new HashMap<String, Object>();
                    attributes.put("affordance", "manual");
                    attributes.put("search_term", text);
                    DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                    // The results fragment opens only after the dismiss completes, from its
                    // callback.
                    searchFragment.dismiss(true, () -> openSearchResults(text, "search-button"));
                }
            }
            return false;
        });

        mListViewPreviousSearch = viewGroup.findViewById(R.id.search_previous_listview_view);
        // position indexes the same history list the adapter was built from in
        // showPreviousSearches, so that list must not change between building and the click.
        mListViewPreviousSearch.setOnItemClickListener((parent, view, position, id) -> {
            DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);
            String item = DMPSearchHistory.getInstance().getSearchHistory().get(position);
            item = trimString(item);
            final String finalItem = item;
            searchFragment.dismiss(true, () -> {
                DMPFirebaseAnalytics.search_from_history(
                        finalItem, FMSPreferences.preferenceString("fms_preferences", "kSearchLanguageCode"));
                openSearchResults(finalItem, "history");
            });
        });

        mResultsContainerLayout = viewGroup.findViewById(R.id.search_listviews_layout);
        mPreviousLayoutContainer = viewGroup.findViewById(R.id.search_previous_layout);
        mNoMatchesTextView = viewGroup.findViewById(R.id.search_no_matches);
        mProgressBar = viewGroup.findViewById(R.id.search_progressbar);

        View closeBar = viewGroup.findViewById(R.id.search_titlebar_button_cancel);
        // A null callback dismisses without opening anything.
        closeBar.setOnClickListener(v -> searchFragment.dismiss(true, null));

        telemetry = DMPTelemetry.getInstance();

        // Without a completions URL, only search offline
        if (TextUtils.isEmpty(DMPApplication.getInstance().getString(R.string.syvirex_completions_url))) {
            onlySearchOffline = true;
        }

        this.searchFragment = searchFragment;
        // Built after onlySearchOffline is settled and the views are found, because the text
        // watcher and the startup path below call it.
        mSearchManager = new DMPSearchManager(activity, this);
        mSearchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Starts in history mode; this also calls stopSearch on the new manager.
        showPreviousSearches();

        Bundle arguments = searchFragment.getArguments();

        // A startup query in the arguments skips typing: the text is shown and searched, and the
        // fragment is dismissed at once to open full results. key_voice_search, default false,
        // picks the voice or manual analytics labels.
        if (arguments != null && arguments.containsKey("key_search_text")) {
            final String startupSearchText = arguments.getString("key_search_text");
            isVoiceSearch = arguments.getBoolean("key_voice_search", false);
            // setText fires the text watcher while goToContainer and searchForContainer are still
            // null, which is why clearShowingData checks them.
            mSearchEditText.setText(startupSearchText);
            mSearchManager.startSearch(startupSearchText, onlySearchOffline);

            searchFragment.dismiss(true, () -> {
                HashMap<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("affordance", isVoiceSearch ? "voice-to-text" : "manual");
                attributes.put("search_term", startupSearchText);
                DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                openSearchResults(startupSearchText, isVoiceSearch ? "voice-search" : "search-button");

            });
        }

        // Fill the appropriate views
        mProgressBar.setVisibility(View.GONE);
        // Replaces whatever the layout held with the inflated results part containing the go-to
        // and search-for containers.
        mResultsContainerLayout.removeAllViews();
        View root = activity.getLayoutInflater().inflate(R.layout.search_results_phone_part, null);

        goToContainer = root.findViewById(R.id.layout_goto);
        searchForContainer = root.findViewById(R.id.layout_search_for);

        //show
        mResultsContainerLayout.addView(root);
    }

    /**
     * On the first call, takes the field's layout drawables: the right one becomes the clear icon
     * and, with voice support, the left one becomes the mic and moves to the right. The left slot
     * is then emptied. Later calls skip that step while clearDrawable is non-null. Without voice
     * support the right slot is emptied and the method returns.
     */
    public void updateSpeechRecognitionButtonState() {

        if (activity == null) {
            return;
        }

        if (clearDrawable == null) {
            Drawable[] compoundDrawables = mSearchEditText.getCompoundDrawables();
            clearDrawable = compoundDrawables[2];
            if (supportsVoiceSearch) {
                micDrawable = compoundDrawables[0];
                compoundDrawables[2] = micDrawable;
            }
            compoundDrawables[0] = null;
            mSearchEditText.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }

        if (!supportsVoiceSearch) {
            Drawable[] compoundDrawables = mSearchEditText.getCompoundDrawables();
            compoundDrawables[2] = null;
            mSearchEditText.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
            return;
        }


        // An empty stored language code falls back to en before matching.
        String searchLanguageCode = FMSPreferences.preferenceString("fms_preferences", "kSearchLanguageCode");

        if (searchLanguageCode.isEmpty()) {
            searchLanguageCode = "en";
        }

        // With no recognizer available, the method returns and keeps whatever icon the first-call
        // setup left in the right slot.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            return;
        }

        // Sends an ordered broadcast to one package asking for recognizer language details; the
        // result receiver below reads the supported languages from the final extras and shows or
        // hides the mic.
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        detailsIntent.setPackage("com.google.android.googlequicksearchbox");

        final String finalSearchLanguageCode = searchLanguageCode;

        activity.sendOrderedBroadcast(detailsIntent, null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // getResultExtras(true) creates an empty Bundle when none was set, so a
                        // missing list reaches the null check below and leaves the icon unchanged.
                        Bundle results = getResultExtras(true);
                        if (results != null) {
                            ArrayList<String> supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                            if (supportedLanguages == null) {
                                return;
                            }

                            // If we didn't find the exact string, compare only the language part
                            // of each code, e.g. set SUPPORTED = true if we find af-ZA or af-NA when looking for af
                            boolean SUPPORTED = false;
                            if (supportedLanguages.contains(finalSearchLanguageCode)) {
                                SUPPORTED = true;
                            } else {
                                // replaceFirst with -.* drops everything from the first hyphen: a
                                // search code pt-BR becomes pt, and a supported entry pt-PT also
                                // becomes pt, so they match.
                                String specificLanguage = finalSearchLanguageCode.replaceFirst("-.*", "");
                                for (String languageCode : supportedLanguages) {
                                    String supportedSpecificLanguage = languageCode.replaceFirst("-.*", "");
                                    if (supportedSpecificLanguage.equals(specificLanguage)) {
                                        SUPPORTED = true;
                                        break;
                                    }
                                }
                            }

                            Drawable[] compoundDrawables = mSearchEditText.getCompoundDrawables();

                            // With no match the right icon is removed entirely, so voice input
                            // cannot be started for that language.
                            if (SUPPORTED) {
                                compoundDrawables[2] = micDrawable;
                            } else {
                                compoundDrawables[2] = null;
                            }


                            mSearchEditText.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);

                        }
                    }
                },
                null, 1234, null, null);
    }

    /**
     * Looks up a hint for the stored search language through the default content's database; a
     * null result keeps the current hint.
     */
    public void updateSearchPlaceholder() {
        final String languageCode = FMSPreferences.preferenceString("fms_preferences", "kSearchLanguageCode");
        final DMPSQLiteDatabaseManager dbManager = DMPSQLiteDatabaseManager.getInstanceForContentId(
                DMPApplication.getInstance().getDefaultContentId());
        String placeholder = DMPSearchLanguage.placeholderForCode(languageCode, dbManager);

        if (placeholder != null) {
            mSearchEditText.setHint(placeholder);
        }
    }

    /**
     * Focuses the field and raises the keyboard so typing can start at once.
     */
    public void onResume() {
        mSearchEditText.requestFocus();
        DMPKeyboardHelper.showVirtualKeyboard(activity, mSearchEditText);
    }

    /**
     * Rebuilds the history adapter from the current history list each time, switches the screen to
     * history mode and tells the manager to stop searching.
     */
    public void showPreviousSearches() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                R.layout.search_result_list_item, R.id.list_item, DMPSearchHistory.getInstance().getSearchHistory());
        mListViewPreviousSearch.setAdapter(adapter);

        mResultsContainerLayout.setVisibility(View.GONE);
        mPreviousLayoutContainer.setVisibility(View.VISIBLE);
        mNoMatchesTextView.setVisibility(View.GONE);

        mSearchManager.stopSearch();
    }

    /**
     * Records the opening in telemetry and Firebase with the trimmed query, then asks the activity
     * to open the document with no anchor, title or search term.
     */
    protected void openDocument(DMPDocumentId dmpDocumentId, String linkName) {
        DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);
        String searchString = trimString(mSearchEditText.getText().toString());
        LinkedHashMap<String, String> telemetryValues = new LinkedHashMap<>();

        // Concatenation with an empty string turns the packed id into its decimal text.
        telemetryValues.put("document-id", "" + dmpDocumentId.getPackedId());
        String syvirexId = dmpDocumentId.getSyvirexId();
        telemetryValues.put("syvirex-id", syvirexId);
        telemetryValues.put("content-id", dmpDocumentId.getContentId());
        telemetryValues.put("search-term", searchString);

        telemetry.addTelemetryEntry("dm-opened-from-go-to", telemetryValues);
        DMPFirebaseAnalytics.search_goto_topic(
                searchString, syvirexId, linkName, FMSPreferences.preferenceString("fms_preferences", "kSearchLanguageCode"));

        activity.openDocumentWithAnchorTitleAndSearchTerm(dmpDocumentId, null, null, null, false, null);

    }

    /**
     * Logs a full-search telemetry entry with the query, the entry-point label and the current
     * reachability, then opens the results.
     */
    public void openSearchResults(String searchStr, String accessedFor) {
        LinkedHashMap<String, String> telemetryValues = new LinkedHashMap<>();
        telemetryValues.put("search-term", searchStr);
        telemetryValues.put("from", accessedFor);
        telemetryValues.put("reachability", telemetry.getReachability());
        telemetry.addTelemetryEntry("dm-initiated-full-search", telemetryValues);

        openSearchResults(searchStr);
    }

    /**
     * Hands the query to a new DMPSearchResultFragment under the key searchTerms and starts it
     * through FragmentLoader.
     */
    protected void openSearchResults(String searchTerms) {
        DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);

        final Bundle arguments = new Bundle();
        arguments.putString("searchTerms", searchTerms);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPSearchResultFragment.class, "", arguments);
        FragmentLoader.startFragment(activity, fragment);
    }

    /**
     * Splits on the space character only and rejoins the tokens with single spaces, so "  a   b "
     * becomes "a b". Tabs and other whitespace stay inside tokens, and input made only of spaces
     * returns an empty string.
     */
    public String trimString(String input) {
        StringTokenizer st = new StringTokenizer(input, " ");
        String sb = "";
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            sb += token + " ";

        }
        return sb.trim();
    }

    public DMPSearchManager getSearchManager() {
        return mSearchManager;
    }

    /**
     * No work is needed here; the text watcher has already shown the spinner.
     */
    @Override
    public void onSearchStart() {

    }

    /**
     * Stores the result for showGoToResults, then shows suggestions when present and either up to
     * five go-to rows or a single no-match row; the progress bar is hidden on every path. A null
     * result also forces offline searching.
     */
    @Override
    public void onSearchFinished(final DMPSearchResultItem result) {
        if (null != result) {
            mSearchResult = result;
            // A slow online answer, e.g. a response time of 950 against the threshold of 800,
            // makes every later search offline-only.
            if(result.isOnline() && result.getResponseTime() > onlineResponseTimeThreshold) {
                onlySearchOffline = true;
            }
            // Either a non-empty suggestion list or a non-empty title list counts as a match;
            // otherwise the go-to area shows the no-match row.
            if ((result.getSuggested() != null && result.getSuggested().size() > 0) || (result.getDocumentTitles() != null && result.getDocumentTitles().size() > 0)) {

                mNoMatchesTextView.setVisibility(View.GONE);
                mPreviousLayoutContainer.setVisibility(View.GONE);
                mResultsContainerLayout.setVisibility(View.VISIBLE);

                if (result.getSuggested().size() > 0) {
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    showSuggestedResults(result.getSuggested());
                }

                boolean bHaveDocTitles = result.getDocumentTitles().size() > 0;
                if (bHaveDocTitles) {
                    showGoToResults();
                    mProgressBar.setVisibility(View.GONE);
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    mResultsContainerLayout.setVisibility(View.VISIBLE);
                } else {
                    showNoGoToResults();
                    mProgressBar.setVisibility(View.GONE);
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    mResultsContainerLayout.setVisibility(View.VISIBLE);
                }


            } else {
                showNoGoToResults();
                mProgressBar.setVisibility(View.GONE);
                mPreviousLayoutContainer.setVisibility(View.GONE);
                mResultsContainerLayout.setVisibility(View.VISIBLE);
            }
        } else {
            FMSLog.v("Result: ------------------------------null");
            onlySearchOffline = true;

            showNoGoToResults();
            mProgressBar.setVisibility(View.GONE);
            mPreviousLayoutContainer.setVisibility(View.GONE);
            mResultsContainerLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Both containers are checked because the text watcher can run from the constructor before
     * they are assigned.
     */
    protected void clearShowingData() {
        if (searchForContainer != null && goToContainer != null) {
            searchForContainer.removeAllViews();
            goToContainer.removeAllViews();
        }

    }

    /**
     * Replaces the go-to rows with one row holding the no-match string and no divider.
     */
    protected void showNoGoToResults() {
        goToContainer.removeAllViews();
        View view = activity.getLayoutInflater().inflate(R.layout.search_result_list_item, null);
        TextView tv = view.findViewById(R.id.list_item);
        tv.setText(activity.getString(R.string.search_no_matches));
        view.findViewById(R.id.list_divider).setVisibility(View.GONE);
        goToContainer.addView(view);

    }

    /**
     * Treats the titles and document ids of mSearchResult as parallel lists, so the row at index i
     * opens the id at index i. At most five rows are built.
     */
    protected synchronized void showGoToResults() {
        goToContainer.removeAllViews();
        final ArrayList<String> final_showingDocIDsItems = mSearchResult.getDocumentTitles();
        final ArrayList<DMPDocumentId> final_showingDocIDs = mSearchResult.getDocumentIDs();


        int docCount = Math.min(final_showingDocIDsItems.size(), 5);

        for (int i = 0; i < docCount; i++) {
            View view = activity.getLayoutInflater().inflate(R.layout.search_result_list_item, null);
            final String docTitle = final_showingDocIDsItems.get(i);
            TextView tv = view.findViewById(R.id.list_item);
            tv.setText(docTitle);
            // Compares with the full title count, not docCount, so the last row loses its divider
            // only when there are five or fewer titles: with three titles row 2 hides it, while
            // with eight titles all five rows keep theirs.
            if (i == final_showingDocIDsItems.size() - 1) {
                View lv = view.findViewById(R.id.list_divider);
                lv.setVisibility(View.GONE);
            }
            final int ii = i;
            view.setOnClickListener(v -> {
                // An empty id list leaves the row inert.
                if (final_showingDocIDs.size() > 0) {
                    final DMPDocumentId dmpDocumentId = final_showingDocIDs.get(ii);

                    FMSLog.v(final_showingDocIDsItems.get(ii));


                    HashMap<String, Object> attributes = new HashMap<String, Object>();
                    attributes.put("affordance", "go-to");
                    attributes.put("search_term", mSearchEditText.getText().toString());
                    DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);

                    searchFragment.dismiss(true, () -> {
                        openDocument(dmpDocumentId, docTitle);
                    });


                }
            });
            goToContainer.addView(view);
        }

    }

    /**
     * Cancellation needs no change to the screen here.
     */
    @Override
    public void onSearchCancelled() {

    }

    @Override
    public void onSearchSuggestedFinished(final DMPSearchResultItem result) {

        // The update is posted with runOnUiThread, so this callback may arrive on any thread; a
        // null or empty suggestion list changes nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (result != null && result.getSuggested() != null && result.getSuggested().size() > 0) {
                    showSuggestedResults(result.getSuggested());
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    mResultsContainerLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Only hides the keyboard.
     */
    public void destroy() {
        DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);
    }

    /**
     * Rebuilds the search-for rows, one per suggestion. A tap reads the text back from its row and
     * skips empty rows; after dismissal it logs the trimmed search box text as the query and opens
     * full results for the suggestion itself.
     */
    protected void showSuggestedResults(final ArrayList<String> final_suggested) {
        searchForContainer.removeAllViews();
        for (int i = 0; i < final_suggested.size(); i++) {
            View view = activity.getLayoutInflater().inflate(R.layout.search_result_list_item, null);
            TextView tv = view.findViewById(R.id.list_item);
            tv.setText(final_suggested.get(i));
            view.setOnClickListener(v -> {
                String searchForText = ((TextView) view.findViewById(R.id.list_item)).getText().toString();
                if (searchForText.length() > 0) {

                    searchFragment.dismiss(true, () -> {
                        String searchBoxText = trimString(mSearchEditText.getText().toString());

                        DMPFirebaseAnalytics.search_searchfor_topic(
                                searchBoxText, searchForText, FMSPreferences.preferenceString("fms_preferences", "kSearchLanguageCode"));
                        HashMap<String, Object> attributes = new HashMap<String, Object>();
                        attributes.put("affordance", "search-for");
                        attributes.put("search_term", searchBoxText);
                        DMPAmplitudeAnalytics.logEvent("Search - initiated", attributes);
                        openSearchResults(searchForText, "search-for");
                    });

                }
            });
            searchForContainer.addView(view);
        }
    }

}
