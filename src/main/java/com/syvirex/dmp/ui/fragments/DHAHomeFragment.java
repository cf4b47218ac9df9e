/*
 * Builds the app's home screen: a hamburger menu button, a search field with an optional voice
 * icon and a language picker, an optional Watson button, and a column of home buttons. onCreate
 * prepares the button controller, the voice-search flag and the database manager for the default
 * content id. onViewCreated binds the views, captures the search field's right drawable, builds
 * the buttons and calls updateUI. updateUI runs again on every viewDidAppear: it re-hides the
 * navigation bars, refreshes the search placeholder and voice icon, and rebuilds the home buttons
 * from the activity's placeholders. Each home button logs an analytics event and then asks
 * DHAHomeButtonController to open its destination.
 */
package com.syvirex.dmp.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.ui.DHAHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DHAHomeFragment extends DMPBaseHomeFragment {

    public DHAHomeButtonController homeButtonController;
    /**
     * Read once in onCreate from a boolean resource. It gates both showing the voice icon and
     * handling taps on it.
     */
    boolean supportsVoiceSearch;

    LinearLayout rootView;
    LinearLayout homeButtonsContainer;
    ImageView hamburgerButton;
    FMSTextView buttonSearch;
    ImageView watsonButton;
    private String searchButtonPlaceholder;

    /**
     * Captured in onViewCreated before updateSpeechRecognitionButtonState can clear the right
     * drawable. This lets the icon be put back later when recognition becomes available.
     */
    private Drawable searchButtonRightDrawable;

    DMPAccountHelper accountHelper;
    DMPTelemetry telemetry;
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;

    ImageView searchLanguageButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DMPMainActivity activity = (DMPMainActivity) requireActivity();
        homeButtonController = new DHAHomeButtonController(activity);

        Resources resources = getResources();
        supportsVoiceSearch = resources.getBoolean(R.bool.dmp_supports_voice_search);

        accountHelper = DMPAccountHelper.getInstance();

        telemetry = DMPTelemetry.getInstance();
        // Bound to the default content id. updateUI uses it to list the search languages and to
        // look up the placeholder text.
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_dha_home, container, false);

        return rootView;
    }

    private void updateSpeechRecognitionButtonState() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Compound drawables come back in the order left, top, right, bottom. Only index 2 is
        // swapped, and all four are passed back so the others stay unchanged. The voice icon shows
        // only when voice search is configured and the device reports a recognition service.
        Drawable[] drawables = this.buttonSearch.getCompoundDrawables();
        if (supportsVoiceSearch && SpeechRecognizer.isRecognitionAvailable(activity)) {
            drawables[2] = searchButtonRightDrawable;
        } else {
            drawables[2] = null;
        }
        this.buttonSearch.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public void updateUI() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Both bars are hidden and the title view is cleared, so the home layout supplies its own
        // header.
        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            navigationController.setToolbarHidden(true, false);
            navigationController.setNavigationBarHidden(true, false);

            FMSNavigationItem navigationItem = getNavigationItem();
            if (navigationItem != null) {
                navigationItem.setTitleView(null);
            }
        }

        String language = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        // An empty stored language code falls back to "en" before the placeholder lookup.
        if (language.isEmpty()) {
            language = "en";
        }

        List<DMPSearchLanguage> allSearchLanguages = DMPSearchLanguage.searchLanguages(sqLiteDatabaseManager);
        // With no search languages in the database, the language button is hidden and the search
        // text is left as it was. Otherwise the placeholder for the current code is shown,
        // prefixed by a no-break space and a space.
        if (allSearchLanguages.isEmpty()) {
            if (searchLanguageButton != null) {
                searchLanguageButton.setVisibility(View.GONE);
            }
        } else {
           searchButtonPlaceholder = DMPSearchLanguage.placeholderForCode(language, sqLiteDatabaseManager);

            if (searchButtonPlaceholder != null) {
                buttonSearch.setText("\u00A0 " + searchButtonPlaceholder);
            }
        }

        // The flag is cleared before the menu opens, so the menu opens only once per request and
        // not on every later updateUI.
        if (showHamburgerOnNextResume) {
            showHamburgerOnNextResume = false;
            activity.showDMPMenu();
        }

        // Index 2 is the right compound drawable (voice search)
        buttonSearch.setOnTouchListener(new FMSCompoundDrawableClickListener(10) {
            @Override
            protected void onDrawableClick(View view, int whichDrawable) {
                if (supportsVoiceSearch && whichDrawable == 2) {
                    activity.showVoiceSearchAlert(rootView, transcript -> {
                        redirectToSearch(transcript, true);
                    });
                } else {
                    redirectToSearch();
                }
            }
        });

        updateSpeechRecognitionButtonState();

        // The buttons are rebuilt here so that visibility rules, such as CME or custom skills,
        // reflect the current state.
        initHomeButtons();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        DMPMainActivity activity = (DMPMainActivity) getActivity();

        hamburgerButton = (ImageView) view.findViewById(R.id.hamburgerButton);
        hamburgerButton.setOnClickListener(v -> activity.showDMPMenu());

        buttonSearch = (FMSTextView) view.findViewById(R.id.searchButton);
        buttonSearch.setOnClickListener((v -> redirectToSearch()));

        searchLanguageButton = (ImageView) view.findViewById(R.id.searchLanguageButton);
        searchLanguageButton.setOnClickListener(v -> {
            DMPSelectSearchLanguageFragment destination = new DMPSelectSearchLanguageFragment();
            present(destination, true, null);
        });

        homeButtonsContainer = (LinearLayout) view.findViewById(R.id.homeButtonsContainer);

        ImageView dmpLogo = (ImageView) view.findViewById(R.id.dmpLogo);
        DMPApplication.getInstance().clearTintOnImageViewIfNecessary(dmpLogo);

        watsonButton = (ImageView) view.findViewById(R.id.watsonButton);

        Resources resources = getResources();
        // When this resource flag is false, the Watson button keeps whatever visibility the layout
        // gives it and gets no click handler.
        if (resources.getBoolean(R.bool.dmp_supports_watson_fragment))  {
            watsonButton.setVisibility(View.VISIBLE);

            watsonButton.setOnClickListener(v -> {
                DMPAmplitudeAnalytics.logEvent("Watson - widget_initiated");
                present(activity.getWatsonFragment(), true, null);
            });
        }

        makeProperWidth(activity);

        initHomeButtons();

        // This must happen before updateUI, because updateUI may set the right drawable to null.
        if (supportsVoiceSearch) {
            this.searchButtonRightDrawable = this.buttonSearch.getCompoundDrawables()[2];
        }

        updateUI();
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // Refreshing on every appearance picks up changes made on other screens, such as a new
        // search language.
        updateUI();
    }

    private void initHomeButtons() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Guards calls made before onViewCreated has bound the container, such as the call from
        // updateUI.
        if (homeButtonsContainer == null) {
            return;
        }

        // Clearing first keeps repeated calls from adding a second copy of every button.
        homeButtonsContainer.removeAllViews();

        ArrayList<DMPHomeButtonPlaceholder> placeholders = activity.getHomeButtonPlaceholders();

        LayoutInflater inflater = activity.getLayoutInflater();

        for (DMPHomeButtonPlaceholder placeholder : placeholders) {
            final String uuid = placeholder.identifier;
            final String title = placeholder.title;
            final String contentId = placeholder.contentId;
            final String pubtype = placeholder.pubtype;

            LinearLayout homeButton = (LinearLayout) inflater.inflate(R.layout.dmp_home_button, homeButtonsContainer, false);

            FMSTextView titleView = (FMSTextView) homeButton.findViewById(R.id.title);
            titleView.setText(title);

            ImageView iconView = (ImageView) homeButton.findViewById(R.id.icon);
            // An icon value of 0 means the placeholder has no drawable, so the image view is
            // removed from the layout.
            if (placeholder.icon == 0) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setImageResource(placeholder.icon);
            }

            if (uuid.equals(getString(R.string.uuid_home_button_bookmarks))) {
                homeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        logNavigationItemClickedEvent(title);
                        homeButtonController.startBookmarks();
                    }
                });
            } else if (uuid.equals(getString(R.string.uuid_home_button_calculators))) {
                homeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        logNavigationItemClickedEvent(title);
                        homeButtonController.startCalculatorsList();
                    }
                });
            } else if (uuid.equals(getString(R.string.uuid_home_button_cme))) {
                // When CME is enabled, the button is shown, wired to its click handler, and passed
                // to the controller to fetch the available credits for display.
                if (activity.shouldDisableCMEButton()) {
                    homeButton.setVisibility(View.GONE);
                } else {
                    homeButton.setVisibility(View.VISIBLE);
                    homeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            logNavigationItemClickedEvent(title);
                            homeButtonController.startCME();
                        }
                    });

                    homeButtonController.fetchAvailableCMECreditsForButton(homeButton);
                }
            } else if (uuid.equals(getString(R.string.uuid_home_button_drug_interaction_checker))) {
                homeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        logNavigationItemClickedEvent(title);
                        homeButtonController.startDrugInteractionChecker();
                    }
                });
            } else if (uuid.equals(getString(R.string.uuid_home_button_drug_list))) {
                homeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        logNavigationItemClickedEvent(title);
                        homeButtonController.startDrugListFragment(contentId, uuid, title, pubtype);
                    }
                });
            } else if (uuid.equals(getString(R.string.uuid_home_button_dha_custom_skills))) {
                homeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        logNavigationItemClickedEvent(title);
                        homeButtonController.startDHACustomSkills();
                    }
                });
                // The custom skills button is shown only while the application holds at least one
                // custom document.
                Set<DMPCustomDocument> skills = DMPApplication.getInstance().getCustomDocuments();
                if (skills != null && !skills.isEmpty()) {
                    homeButton.setVisibility(View.VISIBLE);
                } else {
                    homeButton.setVisibility(View.GONE);
                }
            } else if (placeholder.isAFoldedCategory) {
                homeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        logNavigationItemClickedEvent(title);
                        homeButtonController.startFoldedHomeButtonFragment(contentId, uuid, title);
                    }
                });
            } else {
                homeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        logNavigationItemClickedEvent(title);
                        homeButtonController.startCategoryListFragment(contentId, uuid, title);
                    }
                });
            }

            // The drug interaction checker button is always hidden on the home screen
            if (uuid.equals(getString(R.string.uuid_home_button_drug_interaction_checker)))
                homeButton.setVisibility(View.GONE);
            homeButtonsContainer.addView(homeButton);
        }

        // Finds the last button still visible after the visibility rules above. Example: with five
        // buttons where the last two are GONE, the third one gets the extra bottom margin.
        View lastVisibleChild = null;
        int count = homeButtonsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = homeButtonsContainer.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                lastVisibleChild = v;
            }
        }

        if (lastVisibleChild != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lastVisibleChild.getLayoutParams();
            // A 10 dp bottom margin, converted to pixels for the current screen density.
            layoutParams.bottomMargin = FMSDevice.dpToPx(FMSApplication.getInstance(), 10);
            lastVisibleChild.setLayoutParams(layoutParams);
        }
    }

    private void logNavigationItemClickedEvent(String title) {
        // Every home button sends the same event name, marked with the app-home affordance and the
        // button's title as its destination.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("affordance", "app-home");
        properties.put("navigate_to", title);
        DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", properties);
    }

    private void makeProperWidth(Context context) {
        // On non-phone devices, the search field width is 75% of the shorter screen side, whatever
        // the orientation. Example: a 1600×2560 px screen gives min 1600, so the width is 1200 px.
        if (!FMSDevice.isPhone()) {
            int width = context.getResources().getDisplayMetrics().heightPixels;
            int height = context.getResources().getDisplayMetrics().widthPixels;

            int measuredWidth = Math.min(width, height);
            ViewGroup.LayoutParams lp = buttonSearch.getLayoutParams();
            lp.width = (int) (0.75F * measuredWidth);
        }
    }

    /**
     * Opens search with no text and without running a query.
     */
    private void redirectToSearch() { redirectToSearch(null, false); }
    private void redirectToSearch(String searchString, boolean runImmediately) {

        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        activity.showSearchFragment(searchString, runImmediately);
    }

    /**
     * All screen refreshing happens in viewDidAppear; this override only calls through to the base
     * class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @androidx.annotation.Nullable
    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        // The home screen puts no buttons on the right side of the navigation bar.
        return new ArrayList<>();
    }
}
