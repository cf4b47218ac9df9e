/*
 * Builds the app's home screen: a search bar with optional voice input and a language picker, a
 * bottom toolbar of navigation shortcuts, and a list of recent changes to the user's followed
 * documents that two switches filter. onViewCreated looks up the views, wires the listeners,
 * installs the changes adapter and then calls updateUI, which viewDidAppear calls again together
 * with refreshChangesList. The two switches share state through FMSPreferences: their listeners
 * write the followed-only and practice-changing-only flags, and updateUI reads them back into the
 * switches. The CME credit fetch runs on its own thread, and both it and the pull-to-refresh
 * callbacks post their view updates through the activity's runOnUiThread.
 */
package com.syvirex.dmp.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.changes.DMPChangesListAdapter;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DMPHomeFragment extends DMPBaseHomeFragment {

    /**
     * Preference keys in the default preferences store; the switch listeners write them and
     * updateUI reads them back, so both sides must use these same constants.
     */
    private static final String kPreferenceFollowedOnly = "showAlertsForFollowedTopicsOnly";
    private static final String kPreferencePPCOnly = "showPracticeChangingAlertsOnly";
    ConstraintLayout rootView;
    ImageView hamburgerButton;
    ImageView watsonButton;
    FMSTextView buttonSearch;
    ImageView searchLanguageButton;
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    Switch followedToggle;
    Switch ppcToggle;
    ListView changesListView;
    FMSTextView changesListEmpty;
    FMSTextView changesFilterDescription;
    LinearLayout changesViewToggleContainer;
    ImageView changesSettingsImage;
    /**
     * Whether the settings panel holding the two switches is expanded; the click handler flips it
     * before animating, so it names the state being animated toward.
     */
    boolean changesSettingsOpen = false;
    private String searchButtonPlaceholder;
    /**
     * Right-hand compound drawable of the search button, captured in onViewCreated so
     * updateSpeechRecognitionButtonState can put the microphone back after removing it; stays null
     * when voice search is not supported.
     */
    private Drawable searchButtonRightDrawable;
    boolean supportsVoiceSearch;
    DMPAccountHelper accountHelper;
    DMPTelemetry telemetry;

    private SwipeRefreshLayout swipeContainer;

    DMPBookmarkStorage mBookmarksManager;

    /**
     * Reads the voice-search capability from resources and obtains the shared helpers; the
     * database manager is the one for the default content id, so search languages and placeholders
     * come from that content set.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final DMPMainActivity activity = (DMPMainActivity) requireActivity();

        Resources resources = getResources();
        supportsVoiceSearch = resources.getBoolean(R.bool.dmp_supports_voice_search);

        accountHelper = DMPAccountHelper.getInstance();
        telemetry = DMPTelemetry.getInstance();
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());

        mBookmarksManager = DMPBookmarkStorage.getInstance();
    }

    /**
     * Only inflates and keeps the layout; view lookup and wiring happen in onViewCreated, which
     * receives this root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ConstraintLayout) inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    /**
     * Shows the microphone only when the build enables voice search and the device reports a
     * speech recognizer; otherwise the right slot is cleared. Does nothing once the fragment has
     * no activity.
     */
    private void updateSpeechRecognitionButtonState() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
        // slot that holds the microphone.
        Drawable[] drawables = buttonSearch.getCompoundDrawables();
        if (supportsVoiceSearch && SpeechRecognizer.isRecognitionAvailable(activity)) {
            // Use the microphone button.
            drawables[2] = searchButtonRightDrawable;
        } else {
            // Remove the microphone button.
            drawables[2] = null;
        }
        // Setting all four drawables keeps the left, top and bottom ones as they were while
        // applying the new right one.
        buttonSearch.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Refreshes everything that can change while the screen is hidden: bar visibility, the search
     * placeholder for the chosen language, the voice button, the bottom toolbar and the filter
     * switches. It runs at the end of onViewCreated and again from viewDidAppear, so each step
     * here must be safe to repeat; it returns early when the fragment has no activity.
     */
    public void updateUI() {
        final DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        FMSNavigationController controller = getNavigationController();
        if (controller != null) {
            controller.setToolbarHidden(true, false);
            controller.setNavigationBarHidden(true, false);
            getNavigationItem().setTitleView(null);
        }

        // An empty stored language code falls back to "en", so the placeholder lookup always
        // receives a code.
        String localeCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (localeCode.isEmpty()) {
            localeCode = "en";
        }

        // With no search languages in the database the language picker is hidden and the search
        // text is left as laid out; otherwise the placeholder for the code is shown after a
        // non-breaking space and a regular space, and a null placeholder leaves the text
        // unchanged.
        if (DMPSearchLanguage.searchLanguages(sqLiteDatabaseManager).isEmpty()) {
            if (searchLanguageButton != null) {
                searchLanguageButton.setVisibility(View.GONE);
            }
        } else {
            searchButtonPlaceholder = DMPSearchLanguage.placeholderForCode(localeCode, sqLiteDatabaseManager);
            if (searchButtonPlaceholder != null) {
                buttonSearch.setText("\u00A0" + " " + searchButtonPlaceholder);
            }
        }

        // showHamburgerOnNextResume is a one-shot flag: clearing it before opening the menu keeps
        // the next updateUI call from opening it again.
        if (showHamburgerOnNextResume) {
            showHamburgerOnNextResume = false;
            activity.showDMPMenu();
        }

        // The touch listener decides by which compound drawable was hit: index 2, the right-hand
        // microphone, starts voice search when it is enabled and passes the recognised phrase on
        // with fromSpeech true; any other touch opens plain search.
        buttonSearch.setOnTouchListener(new FMSCompoundDrawableClickListener(10) {
            @Override
            protected void onDrawableClick(View v, int drawableIndex) {
                if (supportsVoiceSearch && (drawableIndex == 2)) {
                    // Microphone icon tapped.
                    activity.showVoiceSearchAlert(rootView, phrase -> redirectToSearch(phrase, true));
                } else {
                    // Rest of the button tapped.
                    redirectToSearch();
                }
            }
        });

        // Runs on every updateUI so the microphone matches the recognizer availability each time
        // the screen is shown.
        updateSpeechRecognitionButtonState();

        setupToolbar();


        updateFilterDescription();
        // Restoring the saved switch states goes through setChecked, which fires the change
        // listeners when the value differs, so the adapter filters and the empty-list message
        // update too; the adapter must therefore already be installed.
        followedToggle.setChecked(FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kPreferenceFollowedOnly));
        ppcToggle.setChecked(FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kPreferencePPCOnly));
    }

    /**
     * Binds views and listeners in a fixed order: the search drawable is captured before updateUI
     * can clear it, initRecyclerView installs the adapter before initModeControl and updateUI use
     * it, and updateUI runs last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final DMPMainActivity activity = (DMPMainActivity) getActivity();

        hamburgerButton = view.findViewById(R.id.hamburgerButton);
        hamburgerButton.setOnClickListener(v -> activity.showDMPMenu());

        buttonSearch = view.findViewById(R.id.searchButton);
        buttonSearch.setOnClickListener(v -> redirectToSearch());

        searchLanguageButton = view.findViewById(R.id.searchLanguageButton);
        searchLanguageButton.setOnClickListener(v -> {
            // Tapping the language button presents the language picker over this screen.
            DMPSelectSearchLanguageFragment fragment = new DMPSelectSearchLanguageFragment();
            present(fragment, true, null);
        });

        watsonButton = view.findViewById(R.id.watsonButton);

        Resources resources = getResources();
        // The assistant button keeps its layout visibility unless the resource enables it; when
        // enabled, a tap opens the assistant fragment only while online and otherwise shows an
        // offline alert whose single OK action has no handler.
        boolean supportsWatson = resources.getBoolean(R.bool.dmp_supports_watson_fragment);
        if (supportsWatson) {
            watsonButton.setVisibility(View.VISIBLE);
            watsonButton.setOnClickListener(v -> {
                if (FMSUtils.isOnline()) {
                    DMPAmplitudeAnalytics.logEvent("Watson - widget_initiated");
                    present(activity.getWatsonFragment(), true, null);
                } else {
                    FMSAlertController alert = new FMSAlertController(activity,
                            R.string.dmp_watson_unavailable_offline_title,
                            R.string.dmp_watson_unavailable_offline_message,
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
                    alert.show();
                }
            });
        }

        ImageView imageView = view.findViewById(R.id.dmpLogo);
        DMPApplication.getInstance().clearTintOnImageViewIfNecessary(imageView);
        // Must run after buttonSearch is bound, because it resizes that view.
        this.makeProperWidth(activity);

        // Captured once here, before updateUI may clear the right slot; captured any later, a
        // hidden microphone could never be restored.
        if (supportsVoiceSearch) {
            Drawable[] drawables = buttonSearch.getCompoundDrawables();
            searchButtonRightDrawable = drawables[2];
        }


        changesListView = (ListView) view.findViewById(R.id.changes_list);
        changesListEmpty = view.findViewById(R.id.changes_list_empty);
        followedToggle = view.findViewById(R.id.changes_followed_toggle);
        followedToggle.setOnCheckedChangeListener(this::onFollowedSwitchValueChanged);

        ppcToggle = view.findViewById(R.id.changes_ppc_toggle);
        ppcToggle.setOnCheckedChangeListener(this::onPPCSwitchValueChanged);

        changesFilterDescription = view.findViewById(R.id.changesFilterDescription);

        changesViewToggleContainer = view.findViewById(R.id.changesViewToggleContainer);
        changesSettingsImage = view.findViewById(R.id.changesSettingsImage);

        // Each tap flips changesSettingsOpen first, then rotates the settings icon and expands or
        // collapses the switch panel to match the new state.
        View.OnClickListener onClickImageButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changesSettingsOpen = !changesSettingsOpen;
                if (changesSettingsOpen) {
                    Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.dmp_changes_open_settings);
                    changesSettingsImage.startAnimation(rotation);
                    expand(changesViewToggleContainer);

                } else {
                    Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.dmp_changes_close_settings);
                    changesSettingsImage.startAnimation(rotation);
                    contract(changesViewToggleContainer);
                }
            }
        };

        changesSettingsImage.setOnClickListener(onClickImageButton);

        //Needed for Swipe To Refresh
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline refreshes stop the spinner at once so it never keeps spinning with no
                // request behind it.
                if (!com.zalnolin.fmslib.FMSUtils.isOnline()) {
                    swipeContainer.setRefreshing(false);
                    return;
                }
                DMPUpdateHelper.getInstance().checkForUpdates();
                // Download the latest changes for each content set
                for (final String contentId : DMPApplication.getInstance().getContentIds()) {
                    Runnable completionBlock = new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshChangesList();
                                    swipeContainer.setRefreshing(false);
                                }
                            });
                        }
                    };
                    Runnable errorBlock = new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeContainer.setRefreshing(false);
                                }
                            });
                        }
                    };
                    DMPUpdateHelper.getInstance().downloadChangesForContentId(contentId, completionBlock, errorBlock);
                }
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.dmpPrimaryColor,
                R.color.dmpAccentColor);

        // Hides the support action bar while this screen is set up; the checks skip this when the
        // fragment is detached, the host is a different activity or it has no action bar.
        if (getActivity() != null && getActivity() instanceof DMPMainActivity) {
            DMPMainActivity mainActivity = (DMPMainActivity) getActivity();
            if (mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().hide();
            }
        }

        // initRecyclerView must come before initModeControl, which casts and uses the adapter it
        // installs.
        initRecyclerView();
        initModeControl();

        updateUI();
    }

    /**
     * Animates v open from zero height: measures the full height once, then over 400 ms sets the
     * height to target times the animated fraction, e.g. 200 px at fraction 0.5 gives 100 px. At
     * the end the height returns to WRAP_CONTENT so later changes in the panel's content can
     * resize it.
     */
    void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // The height is zeroed before the view becomes visible so the panel does not flash at full
        // size before the first frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(v.getMeasuredHeight(), targetHeight);
        valueAnimator.setInterpolator(new AccelerateInterpolator());

        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = (int) (targetHeight * animation.getAnimatedFraction());
            v.setLayoutParams(layoutParams);
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });

        valueAnimator.start();

    }

    /**
     * Mirror of expand: the height runs from the measured height down to zero as target times one
     * minus the fraction, e.g. 200 px at fraction 0.25 gives 150 px. At the end the view is GONE
     * with height 0, leaving it collapsed until the next expand.
     */
    void contract(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // Fixing the height to the measured value replaces WRAP_CONTENT so the animation starts
        // from a concrete size.
        v.getLayoutParams().height = targetHeight;
        v.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(v.getMeasuredHeight(), targetHeight);
        valueAnimator.setInterpolator(new AccelerateInterpolator());

        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = (int) (targetHeight * (1 - animation.getAnimatedFraction()));
            v.setLayoutParams(layoutParams);
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                v.setVisibility(View.GONE);
                layoutParams.height = 0;
            }
        });

        valueAnimator.start();

    }

    /**
     * Reloads the followed document ids into the adapter, then re-runs the followed-switch handler
     * with the adapter's own mode, which re-applies the filter, updates the empty message and
     * saves the preference again. Passing null works because the handler never reads buttonView.
     * Needs the adapter set by initRecyclerView.
     */
    private void refreshChangesList() {
        final DMPChangesListAdapter adapter = (DMPChangesListAdapter) changesListView.getAdapter();
        adapter.setMyUpdatesList(getListHistoryAndBookMarks());
        onFollowedSwitchValueChanged(null, adapter.isFollowedOnly());
    }

    /**
     * Refreshes the list before updateUI so that any switch changes updateUI restores act on
     * current data.
     */
    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        refreshChangesList();
        updateUI();
    }

    /**
     * On non-phone devices sets the search button to three quarters of the shorter screen side, so
     * the width is the same in both orientations; e.g. 1200 by 1920 pixels gives 900. Phones keep
     * the layout width.
     */
    private void makeProperWidth(Context context) {
        if (!FMSDevice.isPhone()) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.heightPixels < displayMetrics.widthPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
            int width = (int) (screenWidth * 0.75f);
            buttonSearch.getLayoutParams().width = width;
        }
    }

    private void redirectToSearch() {
        this.redirectToSearch(null, false);
    }

    /**
     * Does nothing once detached; phrase is null and fromSpeech false for a plain tap, or the
     * recognised text and true after voice input.
     */
    private void redirectToSearch(String phrase, boolean fromSpeech) {
        DMPMainActivity activity = (DMPMainActivity) this.getActivity();
        if (activity != null) {
            activity.showSearchFragment(phrase, fromSpeech);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns an empty list so the home screen shows no right-hand bar items.
     */
    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        return new ArrayList<>();
    }

    /**
     * Inflates one toolbar cell with its label and icon; with no parent passed, the cell is not
     * attached and takes its layout params from wherever it is later added.
     */
    LinearLayout createToolbarItem(String label, Drawable icon) {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dmp_toolbar_item, null, false);
        FMSTextView tv = layout.findViewById(R.id.menu_title);
        tv.setText(label);
        ImageView imageView = layout.findViewById(R.id.menu_icon);
        imageView.setImageDrawable(icon);
        return layout;
    }

    /**
     * Rebuilds the bottom toolbar each time updateUI runs: five shortcuts, each logging a
     * "Navigation Item - clicked" event with affordance and destination before navigating, with
     * flexible spaces between and around them for eleven items in all.
     */
    void setupToolbar() {

        // Every shortcut uses the default content id, read once here for the click handlers.
        final String contentId = DMPApplication.getInstance().getDefaultContentId();

        Activity activity = this.getFragmentActivity();

        ArrayList<FMSBarButtonItem> items = new ArrayList<>();

        FMSBarButtonItem specialtiesButton = new FMSBarButtonItem(activity, createToolbarItem("Specialties", activity.getResources().getDrawable((R.drawable.dmp_toolbar_specialties))));
        specialtiesButton.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("affordance", "app-nav");
            params.put("navigate_to", "Specialties");
            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", params);
            startCategoryListFragment(contentId, getString(R.string.view_all_specialties_uuid), "Specialties");
        });

        FMSBarButtonItem followedButton = new FMSBarButtonItem(activity, createToolbarItem("My Topics", activity.getResources().getDrawable((R.drawable.dmp_toolbar_followed))));
        followedButton.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("affordance", "app-nav");
            params.put("navigate_to", "Followed");
            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", params);
            startBookmarks();
        });

        FMSBarButtonItem drugsButton = new FMSBarButtonItem(activity, createToolbarItem("Drugs", activity.getResources().getDrawable((R.drawable.dmp_toolbar_drugs))));
        drugsButton.setOnClickListener(v -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("affordance", "app-nav");
            params.put("navigate_to", "Drugs A\u2013Z");
            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", params);
            startDrugListFragment(contentId, getString(R.string.uuid_home_button_drug_list), "Drugs A\u2013Z", "drug");
        });

        FMSBarButtonItem calcsButton = new FMSBarButtonItem(activity, createToolbarItem("Calcs", activity.getResources().getDrawable((R.drawable.dmp_toolbar_calculators))));
        calcsButton.setOnClickListener(v -> { HashMap<String, Object> params = new HashMap<>(); params.put("affordance", "app-nav"); params.put("navigate_to", "Calculators");
            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", params);
            startCalculatorsList(); });

        // The CME cell is built as a bare layout first so its overlay label can be handed to the
        // credit fetch before the layout is wrapped in a button.
        LinearLayout cmeLayout = createToolbarItem("CME", activity.getResources().getDrawable((R.drawable.dmp_toolbar_ce)));

        fetchAvailableCMECreditsForButton(cmeLayout);

        FMSBarButtonItem cmeButton = new FMSBarButtonItem(activity, cmeLayout);
        cmeButton.setOnClickListener(v -> { HashMap<String, Object> params = new HashMap<>(); params.put("affordance", "app-nav"); params.put("navigate_to", "CME");
            DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", params);
            startCME(); });

        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        items.add(specialtiesButton);
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        items.add(followedButton);
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        items.add(drugsButton);
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        items.add(calcsButton);
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        items.add(cmeButton);
        items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));

        // Shows the toolbar that updateUI hid earlier in the same pass, then installs the items.
        getNavigationController().setToolbarHidden(false);
        //noinspection ConstantConditions
        getNavigationController().getToolbar().setItems(items);
    }


    /**
     * Pushes a category tree for the given node; the title travels in the arguments while the
     * newInstance title is left empty.
     */
    public void startCategoryListFragment(String contentId, String uuid, String title) {
        Bundle args = new Bundle();
        args.putString("identifier", uuid);
        args.putString("title", title);
        args.putString("contentId", contentId);
        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPCategoryTreeListFragment.class, "", args);
        getNavigationController().push(fragment, true);
    }

    /**
     * Works like startCategoryListFragment but pushes a drug list, also passing pubtype and giving
     * the title to newInstance.
     */
    public void startDrugListFragment(String contentId, String uuid, String title, String pubtype) {
        Bundle args = new Bundle();
        args.putString("identifier", uuid);
        args.putString("title", title);
        args.putString("pubtype", pubtype);
        args.putString("contentId", contentId);
        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPDrugListFragment.class, title, args);
        getNavigationController().push(fragment, true);
    }

    public void startCalculatorsList() {
        DMPCalculatorListFragment fragment = new DMPCalculatorListFragment();
        getNavigationController().push(fragment, true);
    }

    /**
     * PUA accounts go straight to the credit-claiming page; any other account first sees an alert,
     * where only Continue opens the about page and Cancel does nothing.
     */
    public void startCME() {
        DMPMainActivity activity = (DMPMainActivity) this.getFragmentActivity();
        if (accountHelper.isAuth0PUAAccount()) {
            // No need to ask the user anything, just forward them on.
            reallyStartCME(true);
        } else {
            FMSAlertController alert = new FMSAlertController(activity, R.string.dmp_cme_network_login_title, R.string.dmp_cme_network_login_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alert.addAction(new FMSAlertAction(R.string.dmp_cme_network_login_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> reallyStartCME(false)));
            alert.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
            alert.show();
        }
    }

    /**
     * Opens the chosen page in a Custom Tab coloured with the primary colour: the claim page when
     * isPUA is true, the about page otherwise.
     */
    private void reallyStartCME(boolean isPUA) {
        DMPMainActivity activity = (DMPMainActivity) this.getFragmentActivity();
        String ceURLString = isPUA ? activity.getString(R.string.syvirex_claim_cme_url) : activity.getString(R.string.syvirex_about_cme_url);
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(activity.getResources().getColor(R.color.dmpPrimaryColor));
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl(activity, Uri.parse(ceURLString));
    }

    /**
     * Fills the CME icon overlay with the user's available credits. The overlay reads "CME" at
     * once and keeps it when either token is empty, the response is not successful, the body lacks
     * a non-negative "available" value, or any exception occurs. OkHttp's execute blocks, so the
     * request runs on a new thread and the text update is posted back through runOnUiThread.
     */
    public void fetchAvailableCMECreditsForButton(final LinearLayout cmeLayout) {

        final FMSTextView cmeButtonOverlay = cmeLayout.findViewById(R.id.menu_icon_overlay);

        // Until we get data, we want to show something in it.
        cmeButtonOverlay.setText("CME");

        final DMPMainActivity activity = (DMPMainActivity) this.getFragmentActivity();
        String authToken = accountHelper.getAuth0AccessToken();
        String idToken = accountHelper.getAuth0IdToken();

        // Both tokens are required; a signed-out user triggers no request at all.
        if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(idToken))
            return;

        FMSApplication app = FMSApplication.getInstance();

        OkHttpClient httpClient = app.sharedHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(app.getString(R.string.syvirex_cme_credits_url));
        requestBuilder.get();
        final Request request = requestBuilder.build();

        Thread thr = new Thread(() -> {
            try {
                Response response = httpClient.newCall(request).execute();
                String json = null;
                // The body is read and closed by try-with-resources before the status check, so it
                // is released whether or not the response succeeded.
                try (ResponseBody responseBody = response.body()) {
                    json = responseBody.string();
                }

                if (response.isSuccessful()) {
                    JSONObject tree = new JSONObject(json);
                    // A missing or non-numeric value becomes -1 and is skipped, as is any real
                    // negative.
                    double available = tree.optDouble("available", -1);
                    if (available >= 0) {

                        // We want to display an appropriate amount of decimal places
                        String creditsDisplay;
                        // Values of 1000 or more are shown with no decimals and smaller ones with
                        // one: 1234.56 becomes "1235" and 12.34 becomes "12.3".
                        if (available >= 1000) {
                            creditsDisplay = String.format("%.0f", available);
                        } else {
                            creditsDisplay = String.format("%.1f", available);
                        }

                        if (activity != null) {
                            // Copied into an effectively final local so the lambda can capture it.
                            String finalCreditsDisplay = creditsDisplay;
                            activity.runOnUiThread(() -> {
                                if (null != cmeButtonOverlay) {
                                    cmeButtonOverlay.setText(finalCreditsDisplay);
                                }
                            });
                        }
                    }
                }

            } catch (Exception e) {
                // Network, parsing and formatting failures are only printed; the overlay stays at
                // "CME".
                e.printStackTrace();
            }
        });
        thr.start();
    }

    public void startBookmarks() {
        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPBookmarksFragment.class,
                null, null);
        getNavigationController().push(fragment, true);
    }

    /**
     * Creates the changes adapter with the followed document ids and installs it on the list view;
     * the other list methods cast getAdapter back to DMPChangesListAdapter, so this must run
     * first.
     */
    private void initRecyclerView() {

        final DMPChangesListAdapter adapter = new DMPChangesListAdapter(this);

        ArrayList<String> listMyUpdates = getListHistoryAndBookMarks();
        adapter.setMyUpdatesList(listMyUpdates);
        changesListView.setAdapter(adapter);
    }

    /**
     * Turns each bookmarked integer document id into its string identifier under the default
     * content id, in the order getAllDocumentIds returns; no bookmarks give an empty list.
     */
    private ArrayList<String> getListHistoryAndBookMarks() {
        final ArrayList<Integer> myFollowsDocumentIds = mBookmarksManager.getAllDocumentIds();
        String defaultContentId = DMPApplication.getInstance().getDefaultContentId();
        final ArrayList<String> myUpdatesList = new ArrayList<>();
        for (Integer docId : myFollowsDocumentIds) {
            DMPDocumentId documentId = new DMPDocumentId(defaultContentId, docId.intValue());
            myUpdatesList.add(documentId.getSyvirexId());
        }
        return myUpdatesList;
    }

    /**
     * Seeds the adapter's followed-only mode from the switch's current state, which at this point
     * is the layout default; updateUI then restores the saved value.
     */
    private void initModeControl() {
        boolean isFollowedOnly = followedToggle.isChecked();
        final DMPChangesListAdapter adapter = (DMPChangesListAdapter) changesListView.getAdapter();
        adapter.setFollowedOnly(isFollowedOnly);
    }

    /**
     * Fills the format resource with the PPC status first and the followed status second, each
     * chosen by its switch, so the format's placeholders must follow that order.
     */
    private String formatFilterLabel() {
        DMPApplication application = DMPApplication.getInstance();
        Resources resources = application.getResources();

        String surroundFormat = resources.getString(R.string.changes_filter_mode_format);
        String ppcStatus = ppcToggle.isChecked() ? resources.getString(R.string.changes_filter_ppc_on) : resources.getString(R.string.changes_filter_ppc_off);
        String followedStatus = followedToggle.isChecked() ? resources.getString(R.string.changes_filter_followed_on) : resources.getString(R.string.changes_filter_followed_off);

        return String.format(surroundFormat, ppcStatus, followedStatus);
    }

    private void updateFilterDescription() {
        String label = formatFilterLabel();
        changesFilterDescription.setText(label);
    }

    /**
     * Applies the followed-only filter, saves it, and chooses between list and empty message: the
     * list is shown first, and only when followed-only is on and the filtered adapter is empty is
     * it swapped for a message that depends on whether PPC-only is also on. With followed-only off
     * the list stays visible even when empty.
     */
    public void onFollowedSwitchValueChanged(CompoundButton buttonView, boolean isChecked) {
        final DMPChangesListAdapter adapter = (DMPChangesListAdapter) changesListView.getAdapter();
        adapter.setFollowedOnly(isChecked);
        changesListView.setVisibility(View.VISIBLE);
        changesListEmpty.setVisibility(View.INVISIBLE);

        FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kPreferenceFollowedOnly, isChecked);

        if (isChecked && adapter.getCount() == 0) {
            changesListEmpty.setVisibility(View.VISIBLE);
            changesListView.setVisibility(View.INVISIBLE);
            if (adapter.isPPCOnly()) {
                changesListEmpty.setText(R.string.changes_no_filtered_ppc_alerts);
            } else {
                changesListEmpty.setText(R.string.changes_no_filtered_alerts);
            }
        }

        updateFilterDescription();
    }

    /**
     * Same pattern for the PPC filter, except the preference is saved before the adapter changes;
     * the empty message still appears only when followed-only is on, and its text follows the new
     * PPC state.
     */
    public void onPPCSwitchValueChanged(CompoundButton buttonView, boolean isChecked) {
        FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kPreferencePPCOnly, isChecked);

        final DMPChangesListAdapter adapter = (DMPChangesListAdapter) changesListView.getAdapter();
        adapter.setPPCOnly(isChecked);
        changesListView.setVisibility(View.VISIBLE);
        changesListEmpty.setVisibility(View.INVISIBLE);

        if (adapter.isFollowedOnly() && adapter.getCount() == 0) {
            changesListEmpty.setVisibility(View.VISIBLE);
            changesListView.setVisibility(View.INVISIBLE);
            if (isChecked) {
                changesListEmpty.setText(R.string.changes_no_filtered_ppc_alerts);
            } else {
                changesListEmpty.setText(R.string.changes_no_filtered_alerts);
            }
        }

        updateFilterDescription();
    }

    /**
     * Tries docId under each content id in order and opens the first whose packed id is non-zero,
     * then stops; returns true on every path, including when no content id matched and nothing was
     * opened.
     */
    public boolean loadDocumentFromUpdate(String docId, String sectionUUID, String searchTerm) {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        for (String contentId : DMPApplication.getInstance().getContentIds()) {
            DMPDocumentId dmpDocumentId = new DMPDocumentId(contentId, docId);
            if (dmpDocumentId.getPackedId() != 0) {
                activity.openDocumentWithAnchorTitleAndSearchTerm(dmpDocumentId, sectionUUID, searchTerm, null, false, null);
                break;
            }
        }
        return true;
    }
}
