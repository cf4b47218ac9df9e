/*
 * Builds the home screen: a search field with an optional voice-search icon, a search-language
 * button, a list of home buttons and a bottom toolbar. onCreate sets up the button controller, the
 * voice-search flag and a database manager for the default content. onViewCreated finds the views,
 * sizes the search field, builds the buttons and calls updateUI, which viewDidAppear calls again
 * each time the screen appears. updateUI reads the stored search language code, sets the
 * placeholder text and the touch handling, refreshes the voice icon and rebuilds the buttons. Each
 * home button either opens a feature through the controller, sometimes only after a login prompt,
 * or is a plain category header.
 */
package com.syvirex.dmp.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.ui.DMPHomeButtonController;
import com.syvirex.dmp.ui.DMPHomeButtonPlaceholder;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.acog.ACOGFirebaseAnalytics;
import com.zalnolin.acog.ACOGMember;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen fragment whose buttons come from the hosting activity's placeholders and whose
 * navigation goes through homeButtonController.
 */
public class ACOGHomeFragment extends DMPBaseHomeFragment {

    FMSTextView buttonSearch;
    /**
     * Created in onCreate with the hosting activity, before any view exists. Every home button
     * click delegates its navigation to it.
     */
    public DMPHomeButtonController homeButtonController;
    ImageView searchLanguageButton;
    LinearLayout homeButtonsContainer;

    // This is the current translated placeholder text for the search text input
    private String searchButtonPlaceholder;
    // This is a drawable temporally holder. There is one start image in layout xml file but
    // depending on language detector result, image should be shown/hidden.
    private Drawable searchButtonRightDrawable;
    private boolean showHamburgerOnNextResume;
    LinearLayout rootView;

    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    DMPTelemetry telemetry;
    /**
     * Read once from a boolean resource. When false, the right-hand drawable is stripped from the
     * search field and drawable taps fall through to a text search.
     */
    boolean supportsVoiceSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DMPMainActivity activity = (DMPMainActivity) requireActivity();
        homeButtonController = new DMPHomeButtonController(activity);

        supportsVoiceSearch = getResources().getBoolean(R.bool.dmp_supports_voice_search);

        telemetry = DMPTelemetry.getInstance();
        // updateUI looks up the search languages and the placeholder text through this manager,
        // which is bound to the application's default content id.
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_acog_home, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonSearch = rootView.findViewById(R.id.searchButton);
        buttonSearch.setOnClickListener(v -> redirectToSearch());

        searchLanguageButton = rootView.findViewById(R.id.searchLanguageButton);
        searchLanguageButton.setOnClickListener(v -> present(new DMPSelectSearchLanguageFragment(), true, null));

        homeButtonsContainer = rootView.findViewById(R.id.homeButtonsContainer);

        // Must run after buttonSearch is assigned, because it resizes that view's layout params.
        makeProperWidth((DMPMainActivity) getActivity());

        initHomeButtons();

        if (supportsVoiceSearch) {
            // Keeps the right-hand drawable from the layout before updateUI runs.
            // updateSpeechRecognitionButtonState may set index 2 to null, and this saved copy is
            // the only way to put the icon back later.
            searchButtonRightDrawable = buttonSearch.getCompoundDrawables()[2];
        }

        updateUI();

    }

    /**
     * Shows or hides the voice icon (compound drawable index 2) on the search field. The icon is
     * shown only when a recognizer reports support for the stored search language, or for its base
     * language.
     */
    private void updateSpeechRecognitionButtonState() {


        DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity == null) {
            return;
        }
        if (!supportsVoiceSearch) {
            Drawable[] drawables = buttonSearch.getCompoundDrawables();
            drawables[2] = null;
            buttonSearch.setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
            return;
        }

        // An empty stored code falls back to "en". updateUI applies the same default.
        String preferredLanguageSpeech = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (preferredLanguageSpeech.isEmpty()) {
            preferredLanguageSpeech = "en";
        }
        // This is an effectively final copy, so that the anonymous receiver below can capture it.
        String finalPreferredLanguageSpeech = preferredLanguageSpeech;
        // If no recognition service is available, the icon is left in whatever state it already
        // has.
        if (SpeechRecognizer.isRecognitionAvailable(activity)) {
            // Sends an ordered broadcast that asks the recognizer package set on the intent for
            // its language details. The answer arrives in the result extras seen by the final
            // receiver passed here.
            Intent detailsIntent = new Intent("android.speech.action.GET_LANGUAGE_DETAILS");
            detailsIntent.setPackage("com.google.android.googlequicksearchbox");
            activity.sendOrderedBroadcast(detailsIntent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle results = getResultExtras(true);
                    if (results == null) {
                        return;
                    }
                    ArrayList<String> languages =
                            results.getStringArrayList("android.speech.extra.SUPPORTED_LANGUAGES");
                    // First tries an exact match. Failing that, it compares only the text before
                    // the first hyphen. For example, a stored "es-MX" becomes "es", and a listed
                    // "es-ES" also becomes "es", so they match. A stored "en" likewise matches a
                    // listed "en-US".
                    boolean hasResult = languages != null && languages.contains(finalPreferredLanguageSpeech);
                    if (!hasResult && languages != null) {
                        String languagePackage = finalPreferredLanguageSpeech.replaceFirst("-.*", "");
                        for (String language : languages) {
                            String languageNoLocal = language.replaceFirst("-.*", "");
                            if (languageNoLocal.equals(languagePackage)) {
                                hasResult = true;
                                break;
                            }
                        }
                    }
                    // Runs on the main thread, because no scheduler handler is passed to
                    // sendOrderedBroadcast, so it can change the view directly.
                    Drawable[] drawables = buttonSearch.getCompoundDrawables();
                    if (hasResult) {
                        drawables[2] = searchButtonRightDrawable;
                    } else {
                        drawables[2] = null;
                    }
                    // setCompoundDrawables reuses the bounds each drawable already has. The saved
                    // drawable came from this same view, so its bounds are set.
                    buttonSearch.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                }
            }, null, 1234, null, null);
        }
    }

    /**
     * Refreshes the screen each time it appears. Returns early when the fragment is detached,
     * because the touch listener and button building below need the activity.
     */
    public void updateUI() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity == null) {
            return;
        }

        FMSNavigationController nav = getNavigationController();
        if (nav != null) {
            // Shows the toolbar, which holds the items from getToolbarItems, and hides the
            // navigation bar, both without animation.
            nav.setToolbarHidden(false, false);
            nav.setNavigationBarHidden(true, false);
            FMSNavigationItem item = getNavigationItem();

            if (item != null) {
                item.setTitleView(null);
            }
        }

        String preferredLanguage = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (preferredLanguage.isEmpty()) {
            preferredLanguage = "en";
        }

        final List<DMPSearchLanguage> languages = DMPSearchLanguage.searchLanguages(sqLiteDatabaseManager);


        // With no search languages, the language button is hidden and the search text is left
        // unchanged. Otherwise the placeholder for the stored code is shown, if one exists.
        if (languages.isEmpty()) {
            if (searchLanguageButton != null) {
                searchLanguageButton.setVisibility(View.GONE);
            }
        } else {
            searchButtonPlaceholder = DMPSearchLanguage.placeholderForCode(preferredLanguage, sqLiteDatabaseManager);

            if (searchButtonPlaceholder != null) {
                buttonSearch.setText("\u00A0 " + searchButtonPlaceholder);
            }
        }


        // Set again on every updateUI, replacing the previous listener. Taps on a compound
        // drawable arrive in onDrawableClick with that drawable's index.
        buttonSearch.setOnTouchListener(new FMSCompoundDrawableClickListener(10) {
            @Override
            protected void onDrawableClick(View view, int index) {
                // index 2 is the right-hand (voice search) drawable
                if (supportsVoiceSearch && index == 2) {
                    // The voice alert's result is passed on as the search query, with isVoice set
                    // to true.
                    activity.showVoiceSearchAlert(rootView, suggestion -> redirectToSearch(suggestion, true));
                    return;
                }
                redirectToSearch();
            }
        });

        // Runs after the touch listener is in place, so the icon it may restore is already handled
        // by the voice branch.
        updateSpeechRecognitionButtonState();

        // Buttons are also built in onViewCreated, so they are rebuilt here on every appearance.
        // removeAllViews at the start of initHomeButtons prevents duplicates.
        initHomeButtons();
    }

    @Override
    public void viewDidAppear(boolean isFirstTime) {
        super.viewDidAppear(isFirstTime);

        updateUI();

    }

    /**
     * Shows an action sheet asking the user to log in. validUser picks the message: a valid user
     * who is a non-member gets one text, and anyone else gets the guest text. Cancel only closes
     * the sheet.
     */
    private void alertForLoginAndRun(Runnable runnable, boolean validUser) {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        int message = validUser ? R.string.acog_login_required_nm : R.string.acog_login_required_guest;

        FMSAlertController ac = new FMSAlertController(activity, R.string.acog_login_required_title, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
        ac.addAction(new FMSAlertAction(R.string.acog_login_required_button, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction.FMSAlertActionHandler() {
            @Override
            public void handler(FMSAlertAction fmsAlertAction) {
                // The callback given to requestLogin posts the runnable to the UI thread. Callers
                // pass a re-run of their own click, which checks membership again.
                activity.requestLogin(() -> activity.runOnUiThread(runnable), null);
            }
        }));
        ac.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
        ac.show();
    }

    /**
     * Rebuilds the home button list from the activity's placeholders, in their order. Returns
     * quietly before onViewCreated has found the container, or when the fragment is detached.
     */
    private void initHomeButtons() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity == null || homeButtonsContainer == null) {
            return;
        }

        // Clears the previous build so that repeated calls from updateUI don't stack copies.
        homeButtonsContainer.removeAllViews();

        ArrayList<DMPHomeButtonPlaceholder> placeholders = activity.getHomeButtonPlaceholders();

        final LayoutInflater inflater = activity.getLayoutInflater();

        for (DMPHomeButtonPlaceholder placeholder : placeholders) {
            final String uuid = placeholder.identifier;
            final String title = placeholder.title;
            final String contentId = placeholder.contentId;
            final String pubtype = placeholder.pubtype;

            LinearLayout buttonView;
            // Category placeholders become title rows with no click listener. All other types
            // become clickable buttons.
            if (placeholder.type.equals("category")) {
                buttonView = (LinearLayout) inflater.inflate(R.layout.acog_home_category_title, homeButtonsContainer, false);
                FMSTextView titleView = buttonView.findViewById(R.id.title);
                titleView.setText(title);
            } else {
                buttonView = (LinearLayout) inflater.inflate(R.layout.acog_home_button, homeButtonsContainer, false);
                FMSTextView titleView = buttonView.findViewById(R.id.title);
                titleView.setText(title);
                ImageView iconView = buttonView.findViewById(R.id.icon);
                // An icon value of 0 means the placeholder has no icon, so the image view is
                // hidden rather than left blank.
                if (placeholder.icon == 0) {
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setImageResource(placeholder.icon);
                }
                // The identifier is compared against string resources in a fixed order. The
                // specific features come first, then folded categories, and any other identifier
                // opens a category list.
                if (uuid.equals(getString(R.string.uuid_home_button_bookmarks))) {
                    buttonView.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            ACOGFirebaseAnalytics.home_button_selected(title);
                            homeButtonController.startBookmarks();
                        }
                    });
                } else if (uuid.equals(getString(R.string.uuid_home_button_calculators))) {
                    buttonView.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            ACOGFirebaseAnalytics.home_button_selected(title);
                            homeButtonController.startCalculatorsList();
                        }
                    });
                } else if (uuid.equals(getString(R.string.uuid_home_button_indicated_deliveries))) {
                    buttonView.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            ACOGFirebaseAnalytics.home_button_selected(title);
                            if (placeholder.requireAccount) {
                                ACOGMember member = ACOGMember.member();
                                boolean validUser = member.isValidUser();
                                boolean nonMember = member.isNonMember();
                                // Access is blocked for non-members and for users who aren't
                                // valid. After login, doClick runs again and repeats this check,
                                // so a user who is still blocked sees the alert again.
                                if (nonMember || !validUser) {
                                    alertForLoginAndRun(() -> doClick(view), validUser);
                                } else {
                                    homeButtonController.startIndicatedDeliveries();
                                }
                            } else {
                                homeButtonController.startIndicatedDeliveries();
                            }
                        }
                    });
                } else if (uuid.equals(getString(R.string.uuid_home_button_edd_calculator))) {
                    buttonView.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            ACOGFirebaseAnalytics.home_button_selected(title);
                            homeButtonController.startEDDCalculator();
                        }
                    });

                } else if (uuid.equals(getString(R.string.uuid_home_button_drug_list))) {
                    buttonView.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            ACOGFirebaseAnalytics.home_button_selected(title);
                            homeButtonController.startDrugListFragment(contentId, uuid, title, pubtype);
                        }
                    });

                } else if (uuid.equals(getString(R.string.uuid_home_button_link))) {

                    buttonView.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            ACOGFirebaseAnalytics.home_button_selected(title);
                            Uri uri = Uri.parse(placeholder.url);
                            if (placeholder.requireAccount) {
                                ACOGMember member = ACOGMember.member();
                                boolean validUser = member.isValidUser();
                                boolean nonMember = member.isNonMember();
                                if (nonMember || !validUser) {
                                    alertForLoginAndRun(() -> doClick(view), validUser);
                                } else {
                                    // Adds acogid set to the member's user id as a query
                                    // parameter. buildUpon keeps the URL's existing parameters, so
                                    // this one is appended after them.
                                    uri = uri.buildUpon().appendQueryParameter("acogid", member.userid()).build();
                                    homeButtonController.startBrowser(uri);
                                }
                            } else {
                                homeButtonController.startBrowser(uri);
                            }
                        }
                    });
                } else if (placeholder.isAFoldedCategory) {
                    buttonView.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            ACOGFirebaseAnalytics.home_button_selected(title);
                            homeButtonController.startFoldedHomeButtonFragment(contentId, uuid, title);
                        }
                    });

                } else {
                    buttonView.setOnClickListener(new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            ACOGFirebaseAnalytics.home_button_selected(title);
                            homeButtonController.startCategoryListFragment(contentId, uuid, title, placeholder.showContentTypeInCategoryBrowser);
                        }
                    });
                }

                // The view is hidden but still added and wired. Because it is not visible, the
                // margin step below skips it.
                if (uuid.equals(getString(R.string.uuid_home_button_drug_interaction_checker))) {
                    buttonView.setVisibility(View.GONE);
                }
            }
            homeButtonsContainer.addView(buttonView);
        }
        // Adjust last visible button margin
        int childCount = homeButtonsContainer.getChildCount();
        // Finds the last child that is visible. Hidden buttons, such as the drug interaction
        // checker, are skipped so that the margin lands on the button actually shown at the
        // bottom.
        View lastChild = null;
        for (int i = 0; i < childCount; i++) {
            View child = homeButtonsContainer.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                lastChild = child;
            }
        }
        if (lastChild != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lastChild.getLayoutParams();
            // The 10 dp value is converted for the screen's density. For example, at density 2.0
            // it gives 20 px.
            layoutParams.bottomMargin = FMSDevice.dpToPx(FMSApplication.getInstance(), 10);
            lastChild.setLayoutParams(layoutParams);
        }
    }

    /**
     * On anything other than a phone, sets the search field width to three quarters of the shorter
     * screen side. For example, a 1200×1920 display gives min 1200 and a width of 900 px.
     */
    private void makeProperWidth(Context context) {
        if (!FMSDevice.isPhone()) {
            int minSide = Math.min(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);
            buttonSearch.getLayoutParams().width = (int) (0.75f * minSide);
        }
    }

    private void redirectToSearch() {
        // A plain text search starts with no query and isVoice set to false.
        redirectToSearch(null, false);
    }

    private void redirectToSearch(String s, boolean isVoice) {
        // Does nothing when the fragment is detached.
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity != null) {
            activity.showSearchFragment(s, isVoice);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The home screen shows no right-hand navigation bar items.
     */
    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<FMSBarButtonItem> getToolbarItems() {

        ArrayList<FMSBarButtonItem> items = new ArrayList<>();

        final DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity != null) {
            items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));

            items.add(new FMSBarButtonItem(activity, activity.getDrawable(R.drawable.fms_search), "Search", new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    redirectToSearch();
                }
            }));

            items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));

            items.add(new FMSBarButtonItem(activity, activity.getDrawable(R.drawable.fms_i), "About", new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    FMSFragment fragment = activity.getAboutFragment();
                    present(fragment, true, null);
                }
            }));

            items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));

            items.add(new FMSBarButtonItem(activity, activity.getDrawable(R.drawable.fms_settings), activity.getString(R.string.settings_title), new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    activity.showACOGMenu();
                }
            }));

            items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        }

        return items;
    }

    @Override
    public void showHamburgerOnNextResume(boolean showHamburgerOnNextResume) {
        this.showHamburgerOnNextResume = showHamburgerOnNextResume;
    }
}
