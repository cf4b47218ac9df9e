/*
 * Builds the home screen: a search button, an optional search-language picker, an optional Watson
 * button, a menu item on the left of the navigation bar and a followed-topics item on the right.
 * onCreate fetches the shared helpers and the voice-search flag, and onCreateView inflates the
 * layout. onViewCreated binds the views, saves the search button's right-hand drawable, hides the
 * action bar and calls updateUI, which viewDidAppear also calls. updateUI refreshes the navigation
 * items and placeholder text, replaces the search touch handler, and asks the Google search app
 * which speech languages it supports, so the microphone drawable shows only for a matching search
 * language.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NRCHomeFragment extends DMPBaseHomeFragment {

    private static final String kPreferencePPCOnly = "showPracticeChangingAlertsOnly";
    private static final String kPreferenceFollowedOnly = "showAlertsForFollowedTopicsOnly";

    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    DMPAccountHelper accountHelper;
    DMPBookmarkStorage mBookmarksManager;
    DMPTelemetry telemetry;

    // UI elements
    ConstraintLayout rootView;
    ImageView hamburgerButton;
    FMSTextView buttonSearch;
    ImageView searchLanguageButton;
    ImageView watsonButton;
    private String searchButtonPlaceholder;
    /**
     * Right-hand drawable from the layout, saved in onViewCreated only when voice search is
     * supported; it is the only way to put the drawable back once it has been cleared.
     */
    private Drawable searchButtonRightDrawable;
    /**
     * Read from a resource flag in onCreate; when false the right drawable is removed and every
     * drawable tap goes to plain text search.
     */
    boolean supportsVoiceSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportsVoiceSearch = getResources().getBoolean(R.bool.dmp_supports_voice_search);
        this.accountHelper = DMPAccountHelper.getInstance();
        telemetry = DMPTelemetry.getInstance();
        // The database for the application's default content id is used to look up the available
        // search languages and their placeholder text.
        this.sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(
                DMPApplication.getInstance().getDefaultContentId()
        );

        mBookmarksManager = DMPBookmarkStorage.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_nrc_home, container,false);
        rootView = (ConstraintLayout)view;

        return view;
    }

    /**
     * Does nothing when detached. Without voice search it strips the right drawable. Otherwise it
     * reads the stored search language and, if recognition is available, queries the Google search
     * app and decides the drawable in the result receiver; if recognition is unavailable the
     * drawable is left as it is.
     */
    private void updateSpeechRecognitionButtonState() {

        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if(activity == null) {
            return;
        }

        if(!supportsVoiceSearch) {
            Drawable[] drawables = buttonSearch.getCompoundDrawables();
            // Slot 2 is the right-hand drawable; the other three are passed back unchanged.
            drawables[2] = null;
            buttonSearch.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            return;
        }

        String languageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        // A missing or empty preference falls back to "en".
        if(languageCode.isEmpty()) {
            languageCode = "en";
        }
        // A final copy is needed because the anonymous receiver below captures it.
        final String finalLanguageCode = languageCode;

        if(SpeechRecognizer.isRecognitionAvailable(activity)) {
            Intent speechRecognitionDetails = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            speechRecognitionDetails.setPackage("com.google.android.googlequicksearchbox");
            // The ordered broadcast's result receiver runs after the recognizer has filled in the
            // result extras; the null scheduler runs it on the main thread, so it can touch
            // buttonSearch.
            activity.sendOrderedBroadcast(
                speechRecognitionDetails,
                null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Passing true yields an empty bundle rather than null, so when no
                            // language list was returned supportedLanguages is null and the
                            // drawable is cleared.
                            final Bundle extras = getResultExtras(true);
                            if (extras != null) {
                                ArrayList<String> supportedLanguages = extras.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

                                boolean languageSupported = false;
                                if(supportedLanguages != null) {
                                    // An exact code match is tried first, then a match on the part
                                    // before the first hyphen.
                                    if(supportedLanguages.contains(finalLanguageCode)) {
                                        languageSupported = true;
                                    }
                                    else {
                                        // For example "en-GB" becomes "en", which matches a
                                        // supported "en-US"; a plain "en" has no hyphen and stays
                                        // "en".
                                        String languagePrefix = finalLanguageCode.replaceFirst("-.*",  "");
                                        for(String supportedCode : supportedLanguages) {
                                            String supportedLanguagePrefix = supportedCode.replaceFirst("-.*", "");
                                            if(supportedLanguagePrefix.equals(languagePrefix)) {
                                                languageSupported = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Restores the saved microphone drawable or removes it, keeping
                                // the other three slots.
                                Drawable[] drawables = buttonSearch.getCompoundDrawables();
                                if(languageSupported) {
                                    drawables[2] = searchButtonRightDrawable;
                                }
                                else {
                                    drawables[2] = null;
                                }
                                buttonSearch.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                            }
                        }
                    },
                    null, 1234, null, null);
        }
    }

    /**
     * Does nothing when detached; otherwise rebuilds the navigation items, placeholder and touch
     * handling from the current preferences, so a language picked elsewhere shows the next time
     * the view appears.
     */
    public void updateUI() {

        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if(activity == null) {
            return;
        }

        FMSNavigationItem navigationItem = getNavigationItem();
        navigationItem.setTitleView(null);
        // The left items are rebuilt on every call, giving a fresh hamburger item each time.
        navigationItem.setLeftItems(this.getLeftItems());

        // Set up search language
        String languageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if(languageCode.isEmpty()) {
            languageCode = "en";
        }

        // With no search languages in the database the picker is hidden and the placeholder text
        // is left as it was.
        if(DMPSearchLanguage.searchLanguages(sqLiteDatabaseManager).isEmpty()) {
            if(searchLanguageButton != null) {
                searchLanguageButton.setVisibility(View.GONE);
            }
        } else {
            searchButtonPlaceholder = DMPSearchLanguage.placeholderForCode(languageCode, sqLiteDatabaseManager);
            if(searchButtonPlaceholder != null) {
                // The placeholder is prefixed with a no-break space and a space to leave a gap
                // before the text.
                buttonSearch.setText("\u00A0 " + searchButtonPlaceholder);
            }
        }

        // Open the menu if it was requested for this resume
        if(showHamburgerOnNextResume) {
            // The flag is reset before the menu is shown, so each request opens the menu once.
            showHamburgerOnNextResume = false;
            activity.showDMPMenu();
        }

        // A new handler replaces the old one on each call. A tap on the right drawable opens the
        // voice-search alert when voice search is supported, and its query goes to search flagged
        // as voice; any other drawable tap starts a plain search.
        buttonSearch.setOnTouchListener(new FMSCompoundDrawableClickListener(10) {
            @Override
            protected void onDrawableClick(View view, int drawableIndex) {
                // Index 2 is the right-hand (voice search) drawable
                if(supportsVoiceSearch && (drawableIndex == 2)) {
                    activity.showVoiceSearchAlert(rootView,
                            query -> redirectToSearch(query, true));
                }
                else {
                    redirectToSearch();
                }
            }
        });

        // Runs last so it uses the language code just read.
        updateSpeechRecognitionButtonState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final DMPMainActivity activity = (DMPMainActivity) getActivity();

        buttonSearch  = view.findViewById(R.id.searchButton);
        buttonSearch.setOnClickListener(v -> redirectToSearch());

        searchLanguageButton = view.findViewById(R.id.searchLanguageButton);
        // The picker is pushed as a new fragment; the placeholder is refreshed the next time
        // updateUI runs.
        searchLanguageButton.setOnClickListener(v -> present(new DMPSelectSearchLanguageFragment(), true, null));

        //WATSON WIDGET
        watsonButton = (ImageView) view.findViewById(R.id.watsonButton);
        // The Watson button is made visible and wired only when the resource flag is set.
        if(getResources().getBoolean(R.bool.dmp_supports_watson_fragment)) {
            watsonButton.setVisibility(View.VISIBLE);
            watsonButton.setOnClickListener(view1 -> {
                // Only load Watson if user is online
                if (FMSUtils.isOnline()) {
                    DMPAmplitudeAnalytics.logEvent("Watson - widget_initiated");
                    present(activity.getWatsonFragment(), true, null);
                } else {
                    FMSAlertController alert = new FMSAlertController(
                            activity,
                            R.string.dmp_watson_unavailable_offline_title,
                            R.string.dmp_watson_unavailable_offline_message,
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                    alert.show();
                }
            });
        }

        makeProperWidth(activity);
        if(this.supportsVoiceSearch) {
            // Saved before updateUI runs, because updateSpeechRecognitionButtonState may clear
            // slot 2 and later needs this reference to restore it.
            searchButtonRightDrawable = buttonSearch.getCompoundDrawables()[2];
        }

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof DMPMainActivity) {
            ActionBar actionBar = ((DMPMainActivity) fragmentActivity).getSupportActionBar();
            if(actionBar != null) {
                actionBar.hide();
            }
        }

        updateUI();
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);

        updateUI();
    }

    /**
     * On non-phone devices the search button gets 75 percent of the smaller screen side; for
     * example 1600 by 2560 pixels gives a width of 1200. Phones keep the layout width.
     */
    private void makeProperWidth(Context context) {
        if (!FMSDevice.isPhone()) {
            int height = context.getResources().getDisplayMetrics().heightPixels;
            int width = context.getResources().getDisplayMetrics().widthPixels;

            int smallerDimension = Math.min(height, width);

            float widthMultiplier = 0.75F;
            buttonSearch.getLayoutParams().width = (int) (smallerDimension * widthMultiplier);
        }
    }

    private void redirectToSearch() {
        // A typed search starts with no query and is not flagged as voice.
        redirectToSearch(null, false);
    }

    private void redirectToSearch(String searchQuery, boolean fromVoice) {

        DMPMainActivity activity = (DMPMainActivity) getActivity();
        // Ignored when the fragment is detached.
        if (activity != null) {
            activity.showSearchFragment(searchQuery, fromVoice);
        }
    }

    /**
     * One debounced hamburger item that opens the app menu; the activity is cast to
     * DMPMainActivity.
     */
    protected List<FMSBarButtonItem> getLeftItems() {

        final DMPMainActivity activity = (DMPMainActivity)getFragmentActivity();

        ArrayList<FMSBarButtonItem> items = new ArrayList<FMSBarButtonItem>();

        items.add(new FMSBarButtonItem(
                activity,
                activity.getResources().getDrawable(R.drawable.fms_hamburger), "Menu",
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        activity.showDMPMenu();
                    }
                }));

        return items;
    }

    /**
     * One debounced "My Topics" item that logs a navigation analytics event and then opens
     * bookmarks.
     */
    @Override
    protected List<FMSBarButtonItem> getRightItems() {

        final Activity activity = getFragmentActivity();

        ArrayList<FMSBarButtonItem> items = new ArrayList<FMSBarButtonItem>();

        items.add(new FMSBarButtonItem(
                activity,
                activity.getResources().getDrawable(R.drawable.dmp_toolbar_followed), "My Topics",
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        HashMap<String, Object> eventProperties = new HashMap<String, Object>();
                        eventProperties.put("affordance", "app-nav");
                        eventProperties.put("navigate_to", "Followed");
                        DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", eventProperties);
                        startBookmarks();
                    }
                }));

        return items;
    }

    /*
     * Internal methods to start fragments
     */
    public void startBookmarks() {

        // A new bookmarks fragment with no arguments is pushed onto this fragment's navigation
        // controller with animation.
        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPBookmarksFragment.class, null, null);
        getNavigationController().push(fragment, true);
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }
}
