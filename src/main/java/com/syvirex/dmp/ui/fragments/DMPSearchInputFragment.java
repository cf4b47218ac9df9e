/*
 * Runs a search screen: each edit of the search field starts a search through the search manager,
 * whose callbacks fill a "search for" list of suggestions and a "go to" list of document titles,
 * while an empty field shows the stored search history instead. The keyboard search action, a
 * history row, a suggestion row, voice input or a search text passed in the arguments all end in
 * openSearchResults, which records telemetry and pushes a result fragment onto the hosting search
 * fragment. A go-to row dismisses the search and then opens its document. The field's end compound
 * drawable acts as microphone when the text is empty and as clear button otherwise. onViewCreated
 * must assign the views and the search manager before any text is set, because the text listener
 * uses them.
 */
package com.syvirex.dmp.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;
import com.syvirex.dmp.search.DMPSearchHistory;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.search.DMPSearchManager;
import com.syvirex.dmp.ui.controllers.search.iOnSearchListener;
import com.syvirex.dmp.utils.DMPKeyboardHelper;
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

public class DMPSearchInputFragment extends DMPBaseFragment implements iOnSearchListener
{

    /**
     * Argument keys read in onViewCreated: the text to search at once, and whether that text came
     * from voice input.
     */
    public static final String KEY_SEARCH_TEXT = "key_search_text";
    public static final String KEY_VOICE_SEARCH = "key_voice_search";
    DMPTelemetry telemetry;
    protected DMPMainActivity activity;
    /**
     * Latest non-null result from onSearchFinished; showGoToResults reads its titles, ids and
     * slugs.
     */
    protected DMPSearchResultItem mSearchResult;
    protected RelativeLayout    mInflateView;
    protected DMPSearchManager  mSearchManager;
    ListView                    mListViewPreviousSearch;
    FMSEditText                 mSearchEditText;
    LinearLayout                mResultsContainerLayout;
    LinearLayout                mPreviousLayoutContainer;
    RelativeLayout              mProgressBar;
    TextView                    mNoMatchesTextView;
    protected LinearLayout goToContainer;
    protected LinearLayout searchForContainer;
    protected DMPSearchFragment searchFragment;
    /**
     * Passed to every startSearch call; it starts true when no completions URL is configured and
     * is set true after a slow or null result, and nothing here sets it back to false.
     */
    boolean                     onlySearchOffline = false;
    long                        onlineResponseTimeThreshold = 800;  // Online response time (ms) above which searches switch to offline only.

    private boolean                 supportsVoiceSearch;
    private boolean                 isVoiceSearch = false;
    /**
     * Captured from the layout's compound drawables on the first
     * updateSpeechRecognitionButtonState call and then swapped into the end slot as the text
     * changes; micDrawable stays null when voice search is unsupported.
     */
    private Drawable                micDrawable = null;
    private Drawable                clearDrawable = null;

    /**
     * Only the first result fragment is pushed with true; openSearchResults passes false after
     * that.
     */
    private boolean firstPush = true;




    //-------------
    // Life cycle
    //-------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mInflateView = (RelativeLayout)inflater.inflate(R.layout.fragment_search_layout, container, false);
        return mInflateView;
    }

    /**
     * Wires the field, history list and buttons, creates the search manager, shows history,
     * applies any argument text, then replaces the results container's contents with the go-to and
     * search-for layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageView languageButton = mInflateView.findViewById(R.id.searchLanguageButton);
        if (languageButton != null)
        {
            // The language picker is offered only when the default content's database lists at
            // least one search language.
            if (DMPSearchLanguage.searchLanguages(DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId())).isEmpty() == true)
            {
                languageButton.setVisibility(View.GONE);
            }
            else
            {
                languageButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v)
                    {
                        DMPBaseFragment fragment = new DMPSelectSearchLanguageFragment();
                        present(fragment, true, null);
                    }
                });
            }
        }

        activity = (DMPMainActivity) getActivity();
        searchFragment = (DMPSearchFragment) getNavigationController();
        supportsVoiceSearch = getResources().getBoolean(R.bool.dmp_supports_voice_search);

        // Wire up search edit text
        mSearchEditText = (FMSEditText) mInflateView.findViewById(R.id.search_edittext);
        // Every edit switches between two states: non-empty text starts a search and shows the
        // spinner over cleared results, empty text shows history, which also stops the search.
        mSearchEditText.addTextChangedListener(new FMSTextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable)
            {
                Drawable[] drawables = mSearchEditText.getCompoundDrawables();
                String searchText = mSearchEditText.getText().toString();
                if( searchText.length() > 0 )
                {
                    // Index 2 is the end (right) slot in the left, top, right, bottom order of
                    // getCompoundDrawables.
                    drawables[2] = clearDrawable;

                    mSearchManager.startSearch(mSearchEditText.getText().toString(), onlySearchOffline);
                    mResultsContainerLayout.setVisibility(View.VISIBLE);
                    mPreviousLayoutContainer.setVisibility(View.GONE);
                    mNoMatchesTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // On the argument path this runs before the go-to and search-for containers
                    // are inflated, which is why clearShowingData checks them for null.
                    clearShowingData();
                }
                else
                {
                    drawables[2] = micDrawable;
                    mProgressBar.setVisibility(View.GONE);

                    showPreviousSearches();
                }
                mSearchEditText.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        });

        // Only taps on the end drawable (index 2) are handled: with an empty field it starts voice
        // input, otherwise it clears the text.
        mSearchEditText.setOnTouchListener(new FMSCompoundDrawableClickListener(10) {
            @Override
            protected void onDrawableClick(View v, int num)
            {
                if( num == 2 )
                {
                    if( TextUtils.isEmpty(mSearchEditText.getText()) )
                    {
                        // With voice search unsupported, a tap on an empty field does nothing, as
                        // micDrawable is null and no icon is shown there.
                        if( supportsVoiceSearch)
                        {
                            activity.showVoiceSearchAlert(mInflateView, text -> {
                                // setText also fires afterTextChanged, which starts a search of
                                // its own before the explicit startSearch call below.
                                mSearchEditText.setText(text);
                                mSearchManager.startSearch(text, onlySearchOffline);

                                HashMap<String, Object> eventProperties = new HashMap<>();
                                eventProperties.put("affordance", "voice-to-text");
                                eventProperties.put("search_term", text);
                                DMPAmplitudeAnalytics.logEvent("Search - initiated", eventProperties);
                                openSearchResults(text, "voice-search");
                            });
                        }
                    }
                    else
                    {
                        // Clearing the text runs afterTextChanged, which puts the microphone back
                        // and shows history.
                        mSearchEditText.setText("");
                    }
                }
            }
        });



        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView groupTitle, int actionId, KeyEvent event)
            {
                // Only the search action is handled; returning false in both branches leaves the
                // event unconsumed, so default editor handling still runs.
                if( actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    String text = mSearchEditText.getText().toString();
                    // Whitespace-only input trims to an empty string and is ignored, for example "
                    // " gives "".
                    String searchTerm = trimString(text);
                    if( searchTerm.isEmpty() == false )
                    {
                        DMPKeyboardHelper.hideVirtualKeyboard(activity, groupTitle);

                        HashMap<String, Object> eventProperties = new HashMap<>();
                        eventProperties.put("affordance", "manual");
                        eventProperties.put("search_term", searchTerm);
                        DMPAmplitudeAnalytics.logEvent("Search - initiated", eventProperties);

                        openSearchResults(searchTerm, "search-button");
                    }
                    return false;
                }

                return false;
            }
        });

        mListViewPreviousSearch = (ListView) mInflateView.findViewById(R.id.search_previous_listview_view);
        // The row position indexes the history list directly, which matches because
        // showPreviousSearches builds the adapter from that same list.
        mListViewPreviousSearch.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                DMPKeyboardHelper.hideVirtualKeyboard(activity, (View) mSearchEditText);

                String searchTerm = trimString((String) DMPSearchHistory.getInstance().getSearchHistory().get(i));
                mSearchEditText.setText(searchTerm);
                openSearchResults(searchTerm, "history");
            }
        });

        mResultsContainerLayout = (LinearLayout) mInflateView.findViewById(R.id.search_listviews_layout);
        mPreviousLayoutContainer = (LinearLayout) mInflateView.findViewById(R.id.search_previous_layout);
        mNoMatchesTextView = (TextView) mInflateView.findViewById(R.id.search_no_matches);
        mProgressBar = (RelativeLayout) mInflateView.findViewById(R.id.search_progressbar);
        View cancelButton = mInflateView.findViewById(R.id.search_titlebar_button_cancel);
        // The cancel button is optional in the layout; when present it dismisses the whole search
        // with animation flag true and no completion callback.
        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(v -> {
                searchFragment.dismiss(true, null);
            });
        }

        // Setup Telemetry singleton
        this.telemetry = DMPTelemetry.getInstance();

        // If no completions URL is set, we can only search offline
        if (TextUtils.isEmpty(DMPApplication.getInstance().getString(R.string.syvirex_completions_url)) == true)
        {
            onlySearchOffline = true;
        }

        // Create our search manager
        mSearchManager = new DMPSearchManager(activity, this);

        // Disable suggestions on the search field
        mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Needs mSearchManager, since showPreviousSearches calls stopSearch on it.
        showPreviousSearches();

        // Runs before any argument text is set, so the drawables are captured while the field
        // still has its layout icons.
        updateSpeechRecognitionButtonState();

        // Apply search text passed in the arguments
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            if (arguments.containsKey(KEY_SEARCH_TEXT))
            {
                String searchText = arguments.getString(KEY_SEARCH_TEXT);
                // The flag only chooses the analytics affordance and the telemetry source,
                // voice-to-text and voice-search versus manual and search-button.
                isVoiceSearch = arguments.getBoolean(KEY_VOICE_SEARCH, false);
                mSearchEditText.setText(searchText);
                mSearchManager.startSearch(searchText, onlySearchOffline);

                HashMap<String, Object> eventProperties = new HashMap<>();
                eventProperties.put("affordance", (isVoiceSearch ? "voice-to-text" : "manual"));
                eventProperties.put("search_term", searchText);
                DMPAmplitudeAnalytics.logEvent("Search - initiated", eventProperties);
                openSearchResults(searchText, (isVoiceSearch ? "voice-search" : "search-button"));
            }
        }

        // Whatever the argument branch did, the spinner is hidden and the results container is
        // emptied before the results layout is added below.
        mProgressBar.setVisibility(View.GONE);
        mResultsContainerLayout.removeAllViews();


        // goToContainer and searchForContainer live inside this inflated layout, so they stay null
        // until this point.
        View v = activity.getLayoutInflater().inflate(R.layout.search_results_phone_part, null);
        goToContainer = (LinearLayout) v.findViewById(R.id.layout_goto);
        searchForContainer = (LinearLayout) v.findViewById(R.id.layout_search_for);
        mResultsContainerLayout.addView(v);
    }

    /**
     * Stops the running search before destroy hides the keyboard.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        this.getSearchManager().stopSearch();
        destroy();
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        // Tells the navigation host to hide the bottom bar while this screen is pushed.
        return true;
    }


    //----------------------
    // Voice Input Helpers
    //----------------------

    public void updateSpeechRecognitionButtonState()
    {
        // Takes no action until the fragment holds its activity, which onViewCreated assigns
        // before calling this.
        boolean speechRecognitionAvailable;

        if( activity == null )
        {
            return;
        }

        // First time: keep the end drawable as the clear button and move the start drawable to the end as the microphone
        if( clearDrawable == null )
        {
            Drawable[] drawables = mSearchEditText.getCompoundDrawables();
            // The layout's end drawable becomes the clear button; when voice is supported the
            // start drawable is moved into the end slot as the microphone, and the start slot is
            // emptied in both cases.
            clearDrawable = drawables[2];

            if (supportsVoiceSearch) {
                micDrawable = drawables[0];
                drawables[2] = micDrawable;
            }
            drawables[0] = null;

            mSearchEditText.setCompoundDrawables(null, drawables[1], drawables[2], drawables[3]);

        }


        // Hide the microphone if voice search is unsupported or recognition is unavailable
        if (supportsVoiceSearch == false) {
            Drawable[] drawables = mSearchEditText.getCompoundDrawables();
            drawables[2] = null;
            mSearchEditText.setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
            return;
        }

        // With voice supported, the microphone is shown only if the platform reports a speech
        // recognition service on this device.
        speechRecognitionAvailable = SpeechRecognizer.isRecognitionAvailable(activity);

        Drawable[] drawables = mSearchEditText.getCompoundDrawables();
        if( speechRecognitionAvailable)
        {
            drawables[2] = micDrawable;
        }
        else
        {
            drawables[2] = null;
        }
        mSearchEditText.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }



    /**
     * Uses the stored search language code to look up a hint text; when the lookup returns null
     * the current hint stays.
     */
    public void updateSearchPlaceholder()
    {
        String languageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        String placeholder = DMPSearchLanguage.placeholderForCode(languageCode, DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId()));
        if (placeholder != null)
        {
            mSearchEditText.setHint(placeholder);
        }
    }

    /**
     * Calls onResume directly, so focus, caret position and keyboard are applied each time the
     * view appears, not only on the lifecycle resume.
     */
    @Override
    public void viewDidAppear(boolean animated)
    {
        super.viewDidAppear(animated);

        updateSearchPlaceholder();
        onResume();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Give focus to the search edit text and open the virtual keyboard
        mSearchEditText.requestFocus();
        // Puts the caret after the last character, for example at 4 for "lung".
        mSearchEditText.setSelection(mSearchEditText.getText().length());
        DMPKeyboardHelper.showVirtualKeyboard(activity, mSearchEditText);
    }


    //-----------------------
    // Show previous search
    //-----------------------

    public void showPreviousSearches()
    {
        // The adapter wraps this history list for display, and the history row click reads the
        // same list by position.
        List<String> searchHistory = DMPSearchHistory.getInstance().getSearchHistory();

        // Fill the adapter with our search history
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.search_result_list_item, R.id.list_item, searchHistory);
        mListViewPreviousSearch.setAdapter(adapter);
        mResultsContainerLayout.setVisibility(View.GONE);
        mPreviousLayoutContainer.setVisibility(View.VISIBLE);
        mNoMatchesTextView.setVisibility(View.GONE);

        // Halts any search started for earlier text once the field is empty or history is shown.
        mSearchManager.stopSearch();
    }

    //---------------------
    // iOnSearchListener
    //---------------------

    @Override
    public void onSearchStart()
    {
        // Not used
    }

    @Override
    public void onSearchCancelled()
    {
        // Not used
    }

    /**
     * A null result, or an online result slower than the threshold, forces later searches offline;
     * either way the spinner and history hide and the results container shows.
     */
    @Override
    public void onSearchFinished(DMPSearchResultItem _result)
    {
        if (_result != null)
        {
            mSearchResult = _result;

            // If the online search response time is over our threshold, switch to force searching offline.
            if (_result.isOnline() && _result.getResponseTime() > onlineResponseTimeThreshold)
            {
                this.onlySearchOffline = true;
            }

            ArrayList<String>  suggestionResults = mSearchResult.getSuggested();
            ArrayList<String>  documentResults = mSearchResult.getDocumentTitles();
            // If neither list has entries, the go-to area shows the no-matches row and the
            // search-for area is left as it was.
            if((suggestionResults != null && suggestionResults.isEmpty() == false) || (documentResults != null && documentResults.isEmpty() == false))
            {
                mNoMatchesTextView.setVisibility(View.GONE);

                if (suggestionResults != null && suggestionResults.isEmpty() == false)
                {
                    showSuggestedResults(mSearchResult.getSuggested());
                }

                if (documentResults != null && documentResults.isEmpty() == false)
                {
                    showGoToResults();
                }
                else
                {
                    showNoGoToResults();
                }

            }
            else
            {
                showNoGoToResults();
            }
            mProgressBar.setVisibility(View.GONE);
            mPreviousLayoutContainer.setVisibility(View.GONE);
            mResultsContainerLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            FMSLog.v("Result: ------------------------------null");

            // We know we need to force query offline for this app runtime session
            this.onlySearchOffline = true;

            // Re-show no match
            showNoGoToResults();
            mProgressBar.setVisibility(View.GONE);
            mPreviousLayoutContainer.setVisibility(View.GONE);
            mResultsContainerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The result is posted to the UI thread before touching views; a null result or one with no
     * suggestions changes nothing on screen.
     */
    @Override
    public void onSearchSuggestedFinished(DMPSearchResultItem _result)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (_result != null)
                {
                    // Got some suggestions
                    if (_result.getSuggested() != null && _result.getSuggested().size() > 0)
                    {
                        // Show them
                        showSuggestedResults(_result.getSuggested());
                        mPreviousLayoutContainer.setVisibility(View.GONE);
                        mResultsContainerLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Hides the keyboard from the search field; onDestroyView calls it after stopping the search.
     */
    public void destroy()
    {
        DMPKeyboardHelper.hideVirtualKeyboard(activity, mSearchEditText);
    }


    //-----------------
    // Open Navigation
    //-----------------

    protected void clearShowingData()
    {
        // Both containers must exist; before the results layout is inflated in onViewCreated this
        // does nothing.
        if (searchForContainer != null && goToContainer != null)
        {
            searchForContainer.removeAllViews();
            goToContainer.removeAllViews();
        }
    }

    /**
     * Puts a single row with the no-matches text into the go-to area, with its divider hidden,
     * instead of showing mNoMatchesTextView.
     */
    protected void showNoGoToResults()
    {
        goToContainer.removeAllViews();
        View v = activity.getLayoutInflater().inflate(R.layout.search_result_list_item, null);
        TextView tv = (TextView) v.findViewById(R.id.list_item);
        tv.setText(activity.getString(R.string.search_no_matches));
        v.findViewById(R.id.list_divider).setVisibility(View.GONE);
        goToContainer.addView(v);
    }


    /**
     * Shows at most srLimit titles; the method is synchronized on this fragment instance. Titles,
     * ids and slugs are read at the same index, so the three lists are used as parallel.
     */
    protected synchronized void showGoToResults()
    {
        int srLimit = 5;
        goToContainer.removeAllViews();
        ArrayList<String> searchResultsSlugs = mSearchResult.getDocumentTitles();
        ArrayList<DMPDocumentId> searchResultsSlugIds = mSearchResult.getDocumentIDs();
        ArrayList<String> searchResultsSlugKeys = mSearchResult.getDocumentSlugs();
        // For example 8 titles gives 5 rows and 3 titles gives 3 rows.
        int maxShow = Math.min(searchResultsSlugs.size(), srLimit);

        for (int i = 0; i < maxShow; ++i)
        {
            View v = activity.getLayoutInflater().inflate(R.layout.search_result_list_item, null);

            final String name = searchResultsSlugs.get(i);

            TextView tv = (TextView) v.findViewById(R.id.list_item);
            tv.setText(name);

            // The divider is hidden only on the row whose index is the last title; with 3 titles
            // row 2 loses it, with 8 titles no shown row does.
            if (i == searchResultsSlugs.size() - 1)
            {
                v.findViewById(R.id.list_divider).setVisibility(View.GONE);
            }

            final int index = i;
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // A tap does nothing when the result has no document ids.
                    if (searchResultsSlugIds.size() > 0)
                    {
                        final DMPDocumentId sId = searchResultsSlugIds.get(index);
                        final String sName = searchResultsSlugs.get(index);
                        final String sNKey = searchResultsSlugKeys.get(index);

                        FMSLog.v(name);

                        // AMPLITUDE: Track that a user initiated a search by "Go to"
                        HashMap<String, Object> eventProperties = new HashMap<>();
                        eventProperties.put("affordance", "go-to");
                        // The analytics search term here is the document's slug, not the typed
                        // text.
                        eventProperties.put("search_term", sNKey);
                        DMPAmplitudeAnalytics.logEvent("Search - initiated", eventProperties);

                        // Open the document once the search card has been dismissed
                        searchFragment.dismiss(false, new Runnable() {
                            @Override
                            public void run()
                            {

                                // Runs only after the search fragment finishes dismissing, with
                                // animation flag false.
                                openDocument(sId, sName);
                            }
                        });
                    }

                }
            });
            goToContainer.addView(v);
        }

    }

    /**
     * Records a go-to telemetry entry with the document's ids and the trimmed field text, then
     * opens the document with that text as its search term.
     */
    protected void openDocument(DMPDocumentId documentId, String groupTitle)
    {
        DMPKeyboardHelper.hideVirtualKeyboard(activity, (View) mSearchEditText);
        String searchTerm = trimString(mSearchEditText.getText().toString());

        // LinkedHashMap keeps the entries in the order they are put.
        LinkedHashMap<String, String> metaData = new LinkedHashMap<String, String>();
        metaData.put("document-id", "" + documentId.getPackedId());
        metaData.put("syvirex-id", documentId.getSyvirexId());
        metaData.put("content-id", documentId.getContentId());
        metaData.put("search-term", searchTerm);
        telemetry.addTelemetryEntry("dm-opened-from-go-to", metaData);

        activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, null, searchTerm, false, null);
    }

    /**
     * Logs the full-search telemetry entry with the term, its source and the current reachability,
     * then opens the result screen.
     */
    public void openSearchResults(String searchTerms, String from)
    {
        LinkedHashMap<String, String> metaData = new LinkedHashMap<String, String>();
        metaData.put("search-term", searchTerms);
        metaData.put("from", from);
        metaData.put("reachability", telemetry.getReachability());
        telemetry.addTelemetryEntry("dm-initiated-full-search", metaData);

        openSearchResults(searchTerms);
    }

    /**
     * Each call pushes a new result fragment that receives the terms under the "searchTerms"
     * argument key.
     */
    protected void openSearchResults(String searchTerms)
    {
        DMPKeyboardHelper.hideVirtualKeyboard(activity, (View) mSearchEditText);

        Bundle args  = new Bundle();
        args.putString("searchTerms", searchTerms);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPSearchResultFragment.class, "", args);
        searchFragment.push(fragment, firstPush);
        firstPush = false;
    }

    /**
     * Rebuilds the search-for area with one row per suggestion and no row limit, unlike the
     * five-row go-to list.
     */
    protected void showSuggestedResults(ArrayList<String> suggestion)
    {
        searchForContainer.removeAllViews();

        for (int i = 0; i < suggestion.size(); i++)
        {
            View v = activity.getLayoutInflater().inflate(R.layout.search_result_list_item, null);
            TextView tv = (TextView) v.findViewById(R.id.list_item);
            tv.setText(suggestion.get(i));

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    TextView tv2 = (TextView) v.findViewById(R.id.list_item);

                    // The term is read back from the tapped row's own text view, so each listener
                    // needs no captured index.
                    String searchTerm = tv2.getText().toString();

                    if( searchTerm.length() > 0 )
                    {
                        mSearchEditText.setText(searchTerm);

                        HashMap<String, Object> eventProperties = new HashMap<>();
                        eventProperties.put("affordance", "search-for");
                        eventProperties.put("search_term", searchTerm);
                        DMPAmplitudeAnalytics.logEvent("Search - initiated", eventProperties);

                        openSearchResults(searchTerm, "search-for");
                    }
                }
            });
            searchForContainer.addView(v);
        }

    }

    public DMPSearchManager getSearchManager()
    {
        return mSearchManager;
    }

    /**
     * Splits only on the space character and joins the tokens with single spaces, so "  heart
     * rate " becomes "heart rate"; tabs and other whitespace stay inside tokens, and an empty or
     * all-space string gives "".
     */
    public String trimString(String str)
    {

        StringTokenizer tk = new StringTokenizer(str, " ");
        String res = "";

        while (tk.hasMoreElements())
        {
            res += tk.nextToken() + " ";
        }
        res = res.trim();

        return res;
    }

}
