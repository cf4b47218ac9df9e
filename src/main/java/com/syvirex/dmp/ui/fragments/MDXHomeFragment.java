/*
 * Shows the app's home screen: a search bar with an optional microphone icon, search-language and
 * optional Watson buttons, a bottom toolbar, and an A–Z fast-scroll list of drug articles read
 * from SQLite. onCreate fetches the shared singletons and onCreateView inflates the layout.
 * onViewCreated binds the views, saves the search bar's right-hand drawable before anything can
 * remove it, and builds the list adapter. updateUI runs from both onViewCreated and viewDidAppear
 * to refresh the placeholder, touch handling, microphone state and toolbar. The adapter loads rows
 * on a worker thread, groups them under letter headers and swaps in the result on the UI thread,
 * while a synchronized flag on the fragment stops overlapping loads.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.ui.DHAHomeButtonController;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MDXHomeFragment extends DMPBaseHomeFragment {
    /**
     * True from the moment a background list load starts until its results have been published on
     * the UI thread; generateFullDataSet checks it so that a second load is dropped while one is
     * running. It is read and written only through the synchronized accessors below.
     */
    private boolean isRegeneratingAfterViewDidAppear = false;

    /**
     * Database for the default content id, used here only to look up search languages and
     * placeholders; the adapter opens its own handle for the same id.
     */
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    DMPTelemetry telemetry;
    public DHAHomeButtonController homeButtonController;
    DMPAccountHelper accountHelper;

    LinearLayout rootView;
    ImageView hamburgerButton;
    FMSTextView buttonSearch;
    ImageView searchLanguageButton;
    /**
     * Placeholder for the current search language; it is shown only when the database has search
     * languages and the lookup returns non-null.
     */
    private String searchButtonPlaceholder;
    ImageView watsonButton;
    /**
     * Publication type bound into the list query's only parameter.
     */
    private String pubtype;
    private IndexFastScrollRecyclerView recyclerView;
    private DrugListAdapter adapter;
    /**
     * Read once from resources; when false, updateSpeechRecognitionButtonState strips the
     * microphone drawable and the touch listener ignores taps on it.
     */
    boolean supportsVoiceSearch;
    /**
     * The search bar's right compound drawable, saved in onViewCreated before updateUI can null
     * it, so it can be put back once the speech service reports the language as supported.
     */
    private Drawable searchButtonRightDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a DMPMainActivity; any other activity fails this cast.
        DMPMainActivity activity = (DMPMainActivity) requireActivity();
        homeButtonController = new DHAHomeButtonController(activity);
        supportsVoiceSearch = getResources().getBoolean(R.bool.dmp_supports_voice_search);

        accountHelper = DMPAccountHelper.getInstance();
        telemetry = DMPTelemetry.getInstance();
        sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout root must be a LinearLayout for this cast; the view is later handed to the
        // voice search alert as its anchor.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_mdx_home, container, false);
        return rootView;
    }

    /**
     * Decides whether the microphone, the search bar's right drawable (index 2 in the left, top,
     * right, bottom order), is shown. Without voice support it is removed at once. Otherwise the
     * saved language (default "en") is checked against the languages the Google speech service
     * reports, and the answer arrives later in the broadcast receiver. If recognition is
     * unavailable the drawable is left as it is.
     */
    private void updateSpeechRecognitionButtonState() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        if (!supportsVoiceSearch) {
            Drawable [] drawables = buttonSearch.getCompoundDrawables();
            drawables[2] = null;
            buttonSearch.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            return;
        }

        String searchLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (searchLanguageCode.isEmpty()) {
            searchLanguageCode = "en";
        }
        // Effectively final copy so the anonymous receiver can capture it.
        final String finalSearchLanguageCode = searchLanguageCode;

        if (SpeechRecognizer.isRecognitionAvailable(activity)) {
            // Ask the Google speech service which languages it supports and show the mic only if ours is among them
            Intent detailsIntent = new Intent("android.speech.action.GET_LANGUAGE_DETAILS");
            detailsIntent.setPackage("com.google.android.googlequicksearchbox");
            // The receiver is passed as the ordered broadcast's final result receiver, so it runs
            // after the speech service has filled in the result extras; with a null scheduler it
            // runs on the main thread.
            activity.sendOrderedBroadcast(detailsIntent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // With true, an empty Bundle is returned when no extras were set; no language
                    // list then means isSupported stays false and the microphone is removed.
                    android.os.Bundle results = getResultExtras(true);
                    if (results != null) {
                        boolean isSupported = false;
                        java.util.ArrayList<String> supportedLangs = results.getStringArrayList(
                                "android.speech.extra.SUPPORTED_LANGUAGES");
                        if (supportedLangs != null) {
                            if (supportedLangs.contains(finalSearchLanguageCode)) {
                                isSupported = true;
                            } else {
                                // Fall back: match by base language (e.g. "fr-FR" matches "fr")
                                String searchLangBase = finalSearchLanguageCode.replaceFirst("-.*", "");
                                for (String lang : supportedLangs) {
                                    // Both sides are cut at the first hyphen, so a saved "en-GB"
                                    // matches a reported "en-US" because both become "en".
                                    if (lang.replaceFirst("-.*", "").equals(searchLangBase)) {
                                        isSupported = true;
                                        break;
                                    }
                                }
                            }
                        }
                        Drawable[] drawables = buttonSearch.getCompoundDrawables();
                        if (isSupported) {
                            // Puts back the drawable saved in onViewCreated.
                            drawables[2] = searchButtonRightDrawable;
                        } else {
                            drawables[2] = null;
                        }
                        buttonSearch.setCompoundDrawables(drawables[0], drawables[1], drawables[2],
                                drawables[3]);
                    }
                }
            }, null, 1234, null, null);
        }
    }

    /**
     * Refreshes everything that can change while the screen is away: the navigation bars, the
     * placeholder for the current search language, a pending menu request, the search bar touch
     * handling, the microphone state and the toolbar. It does nothing while the fragment is
     * detached.
     */
    public void updateUI() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity == null) {
            return;
        }

        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            // Hides the toolbar along with the navigation bar; setupToolbar at the end of this
            // method shows it again with fresh items.
            navigationController.setToolbarHidden(true, false);
            navigationController.setNavigationBarHidden(true, false);
            FMSNavigationItem navigationItem = getNavigationItem();
            if (navigationItem != null) {
                navigationItem.setTitleView(null);
            }
        }

        String searchLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (searchLanguageCode.isEmpty()) {
            searchLanguageCode = "en";
        }

        // With no search languages in the database the language button is hidden and the
        // placeholder keeps its layout text.
        if (DMPSearchLanguage.searchLanguages(sqLiteDatabaseManager).isEmpty()) {
            if (searchLanguageButton != null) {
                searchLanguageButton.setVisibility(View.GONE);
            }
        }
        else {
            searchButtonPlaceholder = DMPSearchLanguage.placeholderForCode(searchLanguageCode, sqLiteDatabaseManager);
            if (searchButtonPlaceholder != null) {
                // A non-breaking space plus a space keeps a gap between the leading icon and the
                // text.
                buttonSearch.setText("\u00A0 " + searchButtonPlaceholder);
            }
        }

        // One-shot request: the flag is cleared before the menu opens, so it fires on one refresh
        // only.
        if (showHamburgerOnNextResume) {
            showHamburgerOnNextResume = false;
            activity.showDMPMenu();
        }

        // Reinstalled on every refresh. A tap reported on drawable index 2 (the microphone) opens
        // the voice prompt when voice search is supported and sends the spoken word to search
        // marked as voice input; a tap on any other drawable opens plain search.
        buttonSearch.setOnTouchListener(new FMSCompoundDrawableClickListener(10) {
            @Override
            protected void onDrawableClick(View v, int drawable) {
                if (supportsVoiceSearch && drawable == 2) {
                    activity.showVoiceSearchAlert(rootView, spokenWord -> {
                        redirectToSearch(spokenWord, true);
                    });
                } else {
                    redirectToSearch();
                }
            }
        });

        updateSpeechRecognitionButtonState();

        setupToolbar();
    }

    //////////////////////////////////////////////////
    //
    // LIFECYCLE

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Binds the cells and list after the base setup, then calls updateUI. The order below
        // matters: pubtype is set before the adapter starts its query, and the microphone drawable
        // is saved before updateUI can remove it.
        super.onViewCreated(view, savedInstanceState);

        DMPMainActivity mainActivity = (DMPMainActivity) getActivity();

        //////////////////////////////////////////////////
        //
        // SETUP CELLS

        hamburgerButton = view.findViewById(R.id.hamburgerButton);
        hamburgerButton.setOnClickListener((View v) -> mainActivity.showDMPMenu());

        buttonSearch = view.findViewById(R.id.searchButton);
        // Plain taps open search with no term.
        buttonSearch.setOnClickListener(v -> redirectToSearch());

        searchLanguageButton = view.findViewById(R.id.searchLanguageButton);
        searchLanguageButton.setOnClickListener((View v) -> {
            present(new DMPSelectSearchLanguageFragment(), true, null);
        });

        ImageView logoView = view.findViewById(R.id.dmpLogo);
        DMPApplication.getInstance().clearTintOnImageViewIfNecessary(logoView);

        watsonButton = view.findViewById(R.id.watsonButton);
        // Without this resource flag the Watson button keeps its layout visibility and gets no
        // listener.
        if (getResources().getBoolean(R.bool.dmp_supports_watson_fragment)) {
            watsonButton.setVisibility(View.VISIBLE);
            watsonButton.setOnClickListener(v -> {
                DMPAmplitudeAnalytics.logEvent("Watson - widget_initiated");
                present(mainActivity.getWatsonFragment(), true, null);
            });
        }

        // Must be set before the adapter is built, because its constructor starts the background
        // query that reads this field.
        pubtype = "drug";

        //////////////////////////////////////////////////
        //
        // SETUP AZ LIST

        recyclerView = view.findViewById(R.id.fast_scroller_recycler);
        recyclerView.setIndexBarTextColor(R.color.dmpAccentColor);
        recyclerView.setIndexBarTransparentValue(0f);
        recyclerView.setIndexBarStrokeVisibility(false);
        recyclerView.setPreviewColor(R.color.dmpAccentColor);
        recyclerView.setPreviewTextColor(R.color.fmsPanelBackgroundColor);

        // The constructor starts the first background load at once.
        adapter = new DrugListAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Needs buttonSearch already bound, since it resizes that view's layout params.
        makeProperWidth(mainActivity);

        if (supportsVoiceSearch) {
            // Saved before updateUI runs, because updateSpeechRecognitionButtonState may set this
            // slot to null.
            searchButtonRightDrawable = buttonSearch.getCompoundDrawables()[2];
        }

        updateUI();
    }

    @Override
    public void viewDidAppear(boolean viewControllerAppeared) {
        super.viewDidAppear(viewControllerAppeared);
        updateUI();
        adapter.generateFullDataSet();
    }

    //////////////////////////////////////////////////
    //
    // WIDTH LAYOUT

    private void makeProperWidth(Context context) {
        // On non-phones the search button spans 75% of the shorter screen side
        if (!FMSDevice.isPhone()) {
            // For example, a 1080 x 1920 display gives min 1080, so the button becomes (int) (1080
            // * 0.75) = 810 px wide.
            int deviceWidth = Math.min(context.getResources().getDisplayMetrics().heightPixels, context.getResources().getDisplayMetrics().widthPixels);
            buttonSearch.getLayoutParams().width = (int) (deviceWidth * 0.75f);
        }
    }

    //////////////////////////////////////////////////
    //
    // SEARCH

    private synchronized boolean isRegeneratingAfterViewDidAppear() {
        return isRegeneratingAfterViewDidAppear;
    }

    private synchronized void setRegeneratingAfterViewDidAppear(boolean value) {
        isRegeneratingAfterViewDidAppear = value;
    }

    /**
     * Opens search with no term, as typed input.
     */
    private void redirectToSearch() {
        redirectToSearch(null, false);
    }

    /**
     * Forwards to the activity; the request is dropped when the fragment is detached.
     */
    private void redirectToSearch(String term, boolean isVoiceSearch) {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity != null) {
            activity.showSearchFragment(term, isVoiceSearch);
        }
    }

    //////////////////////////////////////////////////
    //
    // LIFECYCLE

    @Override
    public void onResume() {
        super.onResume();
    }

    //////////////////////////////////////////////////
    //
    //  TOOLBAR

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        // This screen adds no right bar items.
        return new ArrayList<>();
    }

    LinearLayout createToolbarItem(String text, Drawable icon) {
        // Inflated with a null parent, so the item's root layout params are not applied until the
        // toolbar adds it.
        LinearLayout itemView = (LinearLayout) getLayoutInflater().inflate(R.layout.dmp_toolbar_item, null, false);
        FMSTextView textView = itemView.findViewById(R.id.menu_title);
        textView.setText(text);

        ImageView imageView = itemView.findViewById(R.id.menu_icon);
        imageView.setImageDrawable(icon);

        return itemView;
    }

    /**
     * Fills the bottom toolbar with flexible space, Drug Reference, flexible space, Followed,
     * flexible space, so the spacers spread the two items across the bar. Both items log a
     * navigation event; Followed also pushes the bookmarks screen.
     */
    void setupToolbar() {
        // set toolbar items
        DMPApplication.getInstance().getDefaultContentId();
        final Activity activity = getFragmentActivity();

        List<FMSBarButtonItem> items = new ArrayList<>();

        {
            FMSBarButtonItem item = new FMSBarButtonItem(activity, createToolbarItem("Drug Reference", activity.getResources().getDrawable(R.drawable.dmp_toolbar_drugs)));
            item.setOnClickListener((View view) -> {

                {
                    HashMap<String, Object> eventProperties = new HashMap<>();
                    eventProperties.put("affordance", "app-nav");
                    // The event value carries an en-dash between "Drugs" and "A–Z".
                    eventProperties.put("navigate_to", "Drugs A\u2013Z");// a en-dash, not a dash
                    DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", eventProperties);
                }
            });
            items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
            items.add(item);
            items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        }

        {
            FMSBarButtonItem item = new FMSBarButtonItem(activity, createToolbarItem(getString(R.string.bookmarks_title), activity.getResources().getDrawable(R.drawable.dmp_toolbar_followed)));
            item.setOnClickListener((View view) -> {

                {
                    HashMap<String, Object> eventProperties = new HashMap<>();
                    eventProperties.put("affordance", "app-nav");
                    eventProperties.put("navigate_to", "Followed");
                    DMPAmplitudeAnalytics.logEvent("Navigation Item - clicked", eventProperties);
                }

                // Runs after the analytics event is logged.
                startBookmarks();
            });
            items.add(item);
            items.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        }

        getNavigationController().setToolbarHidden(false);
        getNavigationController().getToolbar().setItems(items);
    }

    public void startBookmarks() {
        // Built with null arguments and pushed onto this fragment's navigation stack.
        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPBookmarksFragment.class, null, null);
        getNavigationController().push(fragment, true);
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    /**
     * Shared by header and entry rows, so both layouts must contain a textView; the disclosure
     * indicator is touched only for entry rows.
     */
    private static class DrugListViewHolder extends RecyclerView.ViewHolder {
        public FMSTextView textView;
        ImageView disclosureIndicator;

        DrugListViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            disclosureIndicator = itemView.findViewById(R.id.disclosureIndicator);
        }
    }

    /**
     * Presents the drugs as one flat list in which each letter section is a header row followed by
     * that section's entries, and it implements SectionIndexer so the index bar can jump between
     * letters. The four data fields are replaced together on the UI thread after each load.
     */
    private class DrugListAdapter extends RecyclerView.Adapter<DrugListViewHolder> implements SectionIndexer {
        @IntDef({HEADER, ITEM})
        @Retention(RetentionPolicy.SOURCE)
        private @interface CellType{}

        private static final int HEADER = 0;
        private static final int ITEM = 1;

        /**
         * Used both to open the database and to build the document id when a row is tapped.
         */
        String contentId = "";
        DMPSQLiteDatabaseManager sqLiteDatabaseManager;
        /**
         * Header rows plus entry rows across all sections.
         */
        int itemCount;

        /**
         * Keyed by an uppercase ASCII letter, or '#' for titles that start with anything else.
         */
        HashMap<Character, ArrayList<Entry>> sections = new HashMap<>();
        /**
         * In the order each section's first title appears in the query results.
         */
        ArrayList<String> sectionTitles = new ArrayList<>();
        /**
         * Flat list position of each section's header, parallel to sectionTitles.
         */
        ArrayList<Integer> sectionPositions = new ArrayList<>();

        DrugListAdapter() {
            contentId = DMPApplication.getInstance().getDefaultContentId();
            sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
            generateFullDataSet();
        }

        /**
         * Builds new section data in local variables on the calling thread, closes the cursor,
         * then swaps all four fields in a single UI-thread task so the list never sees a
         * half-built state. A null cursor produces an empty list.
         */
        private synchronized void generateDataSetForCursor(Cursor cursor) {
            HashMap<Character, ArrayList<Entry>> newSections = new HashMap<>();
            ArrayList<String> newSectionTitles = new ArrayList<>();
            ArrayList<Integer> newSectionPositions = new ArrayList<>();
            int newItemCount = 0;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 0 is article_id and column 1 is title, in the query's select
                        // order.
                        int articleId = cursor.getInt(0);
                        String title = cursor.getString(1);
                        Entry entry = new Entry(articleId, title);

                        // Every title must be non-empty for charAt(0).
                        char character = title.charAt(0);
                        // Lowercase ASCII is shifted to uppercase, so 'b' becomes 'B'; digits,
                        // punctuation and non-ASCII letters such as 'é' fall under '#'.
                        if (character >= 'a' && character <= 'z') {
                            character -= 'a';
                            character += 'A';
                        }
                        else if (character < 'A' || character > 'Z') {
                            character = '#';
                        }

                        ArrayList<Entry> entries = newSections.get(character);
                        if (entries == null) {
                            entries = new ArrayList<>();
                            newSections.put(character, entries);
                            newSectionTitles.add("" + character);
                            // A new section adds one header row to the count.
                            newItemCount += 1;
                        }

                        entries.add(entry);
                        ++newItemCount;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // For example, section A with 3 entries and section B with 2 give header positions 0
            // and 0 + 1 + 3 = 4, and an item count of 1 + 3 + 1 + 2 = 7.
            int position = 0;
            for (String newSectionTitle : newSectionTitles) {
                newSectionPositions.add(position);
                position += 1 + newSections.get(newSectionTitle.charAt(0)).size();
            }

            final int finalItemCount = newItemCount;
            runOnUiThread(() -> {
                sections = newSections;
                sectionTitles = newSectionTitles;
                sectionPositions = newSectionPositions;
                itemCount = finalItemCount;
                notifyDataSetChanged();
            });
        }

        /**
         * Starts a load unless one is already running; calls made during a load are dropped, not
         * queued. The query runs on a new thread, and the flag is cleared only on the UI thread.
         */
        void generateFullDataSet() {
            if (isRegeneratingAfterViewDidAppear()) {
                return;
            }
            setRegeneratingAfterViewDidAppear(true);

            new Thread(() -> {
                // Joins articles to their types, keeps those whose pubtype matches the bound value
                // and sorts by title, ignoring case.
                Cursor cursor = sqLiteDatabaseManager.executeRequest(
                        "select a.article_id, a.title from article a, article_types at where a.article_type_id = at.article_type_id and at.pubtype = ? order by a.title collate nocase;",
                        new String[] { pubtype });
                generateDataSetForCursor(cursor);

                // Posted after the swap task from generateDataSetForCursor, so the flag clears
                // only after the new data has been published.
                runOnUiThread(() -> {
                    // Inside this lambda, this is the adapter, not the fragment.
                    synchronized (this) {
                        notifyDataSetChanged();
                        setRegeneratingAfterViewDidAppear(false);
                    }
                });
            }).start();
        }

        // ---------------------------------------------
        // Manage the indexer

        @NonNull
        @Override
        public Object[] getSections() {
            // Copies the titles into an array for the index bar.
            int count = sectionTitles.size();
            String[] items = new String[count];
            for (int i = 0; i < count; i++) {
                items[i] = sectionTitles.get(i);
            }
            return items;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // sectionIndex must lie within the number of sections.
            return sectionPositions.get(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Scans backwards for the last header at or before position. With headers at [0, 4],
            // position 5 gives section 1 and position 3 gives section 0; an empty list yields 0.
            for (int i = sectionPositions.size() - 1; i >= 0; --i) {
                int sectionPosition = sectionPositions.get(i);
                if (sectionPosition <= position) {
                    return i;
                }
            }
            return 0;
        }

        // ---------------------------------------------
        // Manage the table

        @Override
        public DrugListViewHolder onCreateViewHolder(ViewGroup parent, @CellType int viewType) {
            // viewType comes from getItemViewType, so headers get the section header layout and
            // all other rows get the cell layout.
            LayoutInflater inflater = getLayoutInflater();

            if (viewType == HEADER) {
                View view = inflater.inflate(R.layout.fms_table_view_section_header, parent, false);
                return new DrugListViewHolder(view);
            }
            else {
                View view = inflater.inflate(R.layout.fms_table_view_cell, parent, false);
                return new DrugListViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(DrugListViewHolder holder, final int position) {
            // entryIndex 0 is the header row; otherwise the row shows entries[entryIndex - 1].
            // With B's header at 4, position 5 gives entryIndex 1, which is B's first entry.
            int sectionIndex = getSectionForPosition(position);
            String sectionTitle = sectionTitles.get(sectionIndex);
            char sectionCharacter = sectionTitle.charAt(0);
            ArrayList<Entry> entries = sections.get(sectionCharacter);
            if (entries == null) {
                return;
            }

            int sectionPosition = sectionPositions.get(sectionIndex);
            int entryIndex = position - sectionPosition;

            if (entryIndex == 0) {
                holder.textView.setText(sectionTitle);
                // Cleared because holders are recycled and may still hold an entry's click
                // listener.
                holder.itemView.setOnClickListener(null);
            }
            else {
                Entry entry = entries.get(entryIndex - 1);
                String title = entry.title;
                holder.textView.setText(title);
                holder.itemView.setOnClickListener((View view) -> {
                    DMPMainActivity activity = (DMPMainActivity) getActivity();
                    if (activity != null)
                    {
                        DMPDocumentId documentId = new DMPDocumentId(contentId, entry.articleId);
                        // Opens the article with an empty anchor and its title.
                        activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, "", title, null, false, null);
                    }
                });
                // Hidden on entry rows only; header rows use their own layout.
                holder.disclosureIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same position mapping as onBindViewHolder, so it returns HEADER for offset
            // 0 or a missing section and ITEM otherwise.
            int sectionIndex = getSectionForPosition(position);
            String sectionTitle = sectionTitles.get(sectionIndex);
            char sectionCharacter = sectionTitle.charAt(0);
            ArrayList<Entry> entries = sections.get(sectionCharacter);
            if (entries != null) {
                int sectionPosition = sectionPositions.get(sectionIndex);
                int entryIndex = position - sectionPosition;
                if (entryIndex != 0) {
                    return ITEM;
                }
            }
            return HEADER;
        }

        @Override
        public int getItemCount() {
            // Changes only in the UI-thread swap, so it always matches the published sections.
            return itemCount;
        }
    }

    /**
     * Pairs a list row's article id with the title it shows and opens.
     */
    private static class Entry {
        int articleId;
        String title;

        Entry(int articleId, String title) {
            this.articleId = articleId;
            this.title = title;
        }
    }
}
