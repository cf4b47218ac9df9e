/*
 * Displays one article from a per-content SQLite database in a WebView and links the page's
 * JavaScript to native section navigation, in-page search, following, sharing, feedback and
 * fullscreen video. onCreate and onViewCreated load the document, record history and analytics,
 * configure the WebView and call loadContent. The page then calls back through
 * JavaScriptInterface; domReady sets isPageFinished, requests the section list and restores the
 * scroll position or jumps to a section. isPageFinished, urlToLoadWhenFinished and scrollY are
 * shared between these steps. Missing images download on demand, and notifications from the
 * downloader rewrite the img src attributes in the page.
 */
package com.syvirex.dmp.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.DMPStandardTopicNote;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.vReader.DMPOnDocumentChangedListener;
import com.syvirex.dmp.ui.controllers.vReader.JavaScriptInterface;
import com.syvirex.dmp.ui.controllers.vReader.article.DMPDocumentIndexFragment;
import com.syvirex.dmp.ui.controls.expandableListView.NLevelItem;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.model.DMPOnDemandAssetsDownloader;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPKeyboardHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.DMTimer;
import com.syvirex.dmp.utils.network.DMPTopicFeedbackDetails;
import com.zalnolin.acog.ACOGFirebaseAnalytics;
import com.zalnolin.acog.ACOGMember;
import com.zalnolin.fmslib.FMSDelegatingWebChromeClient;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotification;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotificationHandler;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.FMSWebChromeClientDelegate;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPArticleFragment extends DMPBaseFragment implements
        FMSWebViewClientDelegate,
        FMSWebChromeClientDelegate,
        JavaScriptInterface.DocumentInteractionsListener,
        DMPOnDocumentChangedListener {

    /**
     * Bundle key for a section URL that was requested but not yet loaded, so it survives
     * recreation and domReady can load it.
     */
    private static final String kUrlToLoadWhenFinished = "DMPArticleFragment.urlToLoadWhenFinished";
    /**
     * Bundle key for the web view's vertical scroll offset, read back in onCreate and applied in
     * domReady.
     */
    private static final String kScrollY = "DMPArticleFragment.scrollY";

    private DMPMainActivity activity;
    private ImageView sectionsImageView;
    private ImageView searchBarUpButton;
    private ImageView searchBarDownButton;
    private ImageView searchBarCloseButton;
    LinearLayout searchBarContainer;
    FMSEditText searchBarEditText;
    public FMSWebView mWebview;
    /**
     * Match count from the latest find-listener callback; findNextSearchMatch and
     * findPreviousSearchMatch do nothing while it is 0, which includes before any search has run.
     */
    int mSearchAmount;
    /**
     * One-based index of the active match, computed from the zero-based index that the find
     * listener reports.
     */
    int mCurrentSearchMatch;
    private FrameLayout fullscreenVideoView;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Raw section JSON as received, passed unchanged to the index fragment when the sections
     * button is tapped.
     */
    private String sectionsJson;
    /**
     * Flattened section tree; it stays null until sections arrive, and sectionsClicked does
     * nothing until then.
     */
    private List<NLevelItem> nestedList;
    private Object sectionSelectedNotificationObserver;
    private Object assetsDownloadObserver;

    /**
     * Set to true only in domReady, not in onPageFinished, so section jumps wait until the page
     * script says the DOM is ready.
     */
    private boolean isPageFinished;

    /**
     * Started before sections are requested so that onSectionsReceived can log how long they took
     * to arrive.
     */
    DMTimer timer;

    private FMSActivityIndicator activityIndicator;

    private DMPArticleDocument document;

    // Database manager instance
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    private DMPOnDemandAssetsDownloader assetDownloadManager;
    DMPBookmarkStorage bookmarkStorage;
    DMPBookmark bookmark;
    FMSNotificationCenter notificationCenter;
    DMPStorageHelper storageHelper;

    DMPTelemetry telemetry;
    DMPHistoryStorage historyStorage;

    /**
     * Section last reported by the page or read in sectionsClicked; it is sent as the section
     * field of topic feedback.
     */
    String currentSection = "";

    private DMPStandardTopicNote topicNote;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationCenter = FMSNotificationCenter.getInstance();
        telemetry = DMPTelemetry.getInstance();
        storageHelper = DMPStorageHelper.getInstance();
        historyStorage = DMPHistoryStorage.getInstance();
        bookmarkStorage = DMPBookmarkStorage.getInstance();

        // The index fragment posts this notification with a "urlToLoad" entry when the user picks
        // a section; the observer is removed again in onDestroy.
        sectionSelectedNotificationObserver =
                FMSNotificationCenter.getInstance().addObserver("DMPDocumentIndexFragment.sectionSelectedNotification",
                        notification -> {
                            Map<String, Object> userInfo = notification.getUserInfo();
                            if (userInfo != null) {
                                String urlToLoad = (String) userInfo.get("urlToLoad");
                                if (urlToLoad != null) {
                                    jumpToSectionViaURL(urlToLoad);
                                }
                            }
                        });

        // Restores only on recreation. scrollY becomes non-null even when the saved value was 0,
        // and in domReady that takes precedence over any pending section jump.
        if (savedInstanceState != null) {
            scrollY = savedInstanceState.getInt(kScrollY);
            urlToLoadWhenFinished = savedInstanceState.getString(
                    kUrlToLoadWhenFinished);
        }
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only when a jump is still pending, so a restored fragment does not
        // replay a section that was already reached.
        if (urlToLoadWhenFinished != null) {
            outState.putString(kUrlToLoadWhenFinished, urlToLoadWhenFinished);
        }

        // Read back in onCreate as scrollY and applied once the page reports that its DOM is
        // ready.
        outState.putInt(kScrollY, mWebview.getScrollY());
    }

    public void onDestroy() {
        super.onDestroy();

        // Both observers are unregistered here. assetsDownloadObserver is also nulled so that
        // subscribeToAssetsDownload can register again if the fragment is reused.
        FMSNotificationCenter.getInstance().removeObserver(sectionSelectedNotificationObserver);
        if (assetsDownloadObserver != null) {
            notificationCenter.removeObserver(assetsDownloadObserver);
            assetsDownloadObserver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_article_layout, container, false);
    }

    /**
     * Reads from the document built in onViewCreated, so it may only be called after the arguments
     * held a "contentId" and a "docId".
     */
    protected String getDocumentTitle() {
        return document.getTitle();
    }

    protected String getDocumentSyvirexId() {
        return document.getSyvirexId();
    }

    /**
     * Builds a call such as "initNavigation(true);" and runs it with no result callback.
     */
    private void initJSNavigation(WebView webView, final boolean freePreview) {
        String javascript = "initNavigation(" + freePreview + ");";
        webView.evaluateJavascript(javascript, null);
    }

    private LinearLayout titleLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (DMPMainActivity) getActivity();

        // The indicator shown here stays up until domReady dismisses it after the page has been
        // set up.
        activityIndicator = new FMSActivityIndicator(activity);
        activityIndicator.show();


        Bundle args = getArguments();
        if (args != null) {
            // Both keys are required. Without them document stays null, and later calls that read
            // the title or content would have nothing to read.
            if (args.containsKey("contentId") && args.containsKey("docId")) {

                int docId = args.getInt("docId");
                String contentId = args.getString("contentId");
                DMPDocumentId documentId = new DMPDocumentId(contentId, docId);
                FMSLog.i("DMPArticleFragment(" + documentId.getContentId() + ", " + documentId.getSyvirexId() + ")");

                // The database manager is chosen per content id, and the same manager fills the
                // document here and later renders its HTML in getContent.
                sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());
                document = new DMPArticleDocument(documentId, activity);
                document.fillFullArticleViewData(sqLiteDatabaseManager);
                document.fillSearchData(sqLiteDatabaseManager);
                document.setOnDocumentChangedListener(this);

                DMPApplication dmpApplication = DMPApplication.getInstance();
                // Topic notes are looked up only for documents in the default content set; for any
                // other content topicNote stays null.
                if(contentId.equals(dmpApplication.getDefaultContentId())) {
                    this.topicNote = dmpApplication.getTopicNoteForSyvirexId(this.getDocumentSyvirexId());
                }

                String documentTitle = document.getTitle();
                // Times the history write and logs only when it takes more than 10 ms.
                long first = System.currentTimeMillis();
                historyStorage.addToHistory(documentId, documentTitle);
                long second = System.currentTimeMillis();
                long diff = second - first;
                if (diff > 10) {
                    FMSLog.i("DMPArticleFragment.onViewCreated() : addToHistory took " + (diff) +"ms");
                }

                // The bookmark is built once per view; the follow menu item tests it against
                // storage each time the menu opens.
                bookmark = new DMPBookmark(documentId, documentTitle, new Date());

                String docTypeBase = document.getTopicTypeLabel().trim();
                Map<String, Object> eventProperties = new HashMap<String, Object>();
                eventProperties.put("pub_type", docTypeBase);
                eventProperties.put("title", document.getTitle());
                // Builds the record identifier from a string-resource prefix and the document id,
                // then lowercases it.
                eventProperties.put("record_an",
                        (getString(R.string.dmp_an_prefix) + documentId.getSyvirexId()).toLowerCase());
                // is_free_preview is sent as false only when the default content id differs from
                // "dha"; otherwise the key is left out.
                if (!DMPApplication.getInstance().getDefaultContentId().equals("dha")) {
                    eventProperties.put("is_free_preview", false);
                }
                eventProperties.put("segment", "content");
                // Appearance is reported only for builds that support dark mode, as "dark" when
                // the system is in night mode and "light" otherwise.
                if (dmpApplication.getResources().getBoolean(R.bool.dmp_supports_dark_mode)) {
                    String appearance = "";
                    int uiMode = dmpApplication.getSystemDarkMode();
                    if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
                        appearance = "dark";
                    } else {
                        appearance = "light";
                    }
                    eventProperties.put("appearance", appearance);
                }
                DMPAmplitudeAnalytics.logEvent("Topic - viewed", eventProperties);
            }
        }

        sectionsImageView = (ImageView) view.findViewById(R.id.sectionsImageView);
        sectionsImageView.setOnClickListener(new FMSDebouncingOnClickListener() {
            public void doClick(View v) {
                sectionsClicked(true);
            }
        });

        searchBarContainer = view.findViewById(R.id.searchBarContainer);
        searchBarEditText = (FMSEditText) view.findViewById(R.id.searchBarEditText);

        // Each edit starts a new search for the full text, and an empty field clears the
        // highlights.
        searchBarEditText.addTextChangedListener(new FMSTextChangedListener() {
            public void afterTextChanged(Editable s) {
                findAndHighlightItems(s.toString());
            }
        });

        searchBarUpButton = (ImageView) view.findViewById(R.id.searchBarUpButton);
        searchBarUpButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            public void doClick(View v) {
                findPreviousSearchMatch();
            }
        });

        searchBarDownButton = (ImageView) view.findViewById(R.id.searchBarDownButton);
        searchBarDownButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            public void doClick(View v) {
                findNextSearchMatch();
            }
        });

        searchBarCloseButton = (ImageView) view.findViewById(R.id.searchBarCloseButton);
        // Closing search hides the bar and keyboard, empties the field (which also fires
        // afterTextChanged with ""), clears highlights and shows the index button again.
        searchBarCloseButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            public void doClick(View v) {
                searchBarContainer.setVisibility(View.GONE);
                DMPKeyboardHelper.hideVirtualKeyboard(activity, searchBarEditText);
                searchBarEditText.setText("");
                mWebview.clearMatches();
                showIndexButton();
            }
        });

        fullscreenVideoView = (FrameLayout) view.findViewById(R.id.fullscreenVideoView);

        FMSTextView title = (FMSTextView) view.findViewById(R.id.document_title_textview);
        title.setText(getDocumentTitle());

        titleLayout = (LinearLayout) view.findViewById(R.id.document_root_titlebar);


        mWebview = (FMSWebView) view.findViewById(R.id.document_article_webview);

        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The page reaches this object as window.JavaScriptInterface; its listener is this
        // fragment, which receives the page callbacks such as domReady and onSectionsReceived.
        JavaScriptInterface jsi = new JavaScriptInterface();
        jsi.setListener(this);

        mWebview.addJavascriptInterface(jsi, "JavaScriptInterface");
        FMSDelegatingWebViewClient webViewClient = new FMSDelegatingWebViewClient(this);
        mWebview.setWebViewClient(webViewClient);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        // Returning true consumes long presses, so the WebView does not start its own selection or
        // context menu.
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        FMSDelegatingWebChromeClient webChromeClient = new FMSDelegatingWebChromeClient(this);
        mWebview.setWebChromeClient(webChromeClient);
        mWebview.getSettings().setUseWideViewPort(true);
        // This later call sets the scroll bar style that takes effect, replacing the one set
        // above.
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.setScrollbarFadingEnabled(false);

        // Reset before loading so that a jump requested now is held in urlToLoadWhenFinished until
        // domReady.
        isPageFinished = false;

        loadContent();

        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            navigationController.setToolbarHidden(false);
            navigationController.setNavigationBarHidden(false);
            getNavigationItem();

        }

        // When the page does not supply sections, they are built here from the document's anchor
        // titles. A title starting with six spaces becomes a child of the last top-level title.
        if(!activity.getResources().getBoolean(R.bool.dmp_supports_sections_from_javascript)) {
            int TIMEOUT_SEC = 20;

            try {
                // Started here so that the elapsed time logged in onSectionsReceived covers this
                // native build.
                timer = new DMTimer(TIMEOUT_SEC);
                timer.start();

                LinkedHashMap<String,String> theSections = document.getAnchorTitleVersusAnchorName();
                JSONArray jsonSectionArray = new JSONArray();
                JSONObject lastTopLevelItem = null;
                for(String sectionTitleWithWhiteSpaces : theSections.keySet()) {
                    // Example: keys "Intro" then "      Dosing" give
                    // [{"title":"Intro","anchor_name":…,"Items":[{"title":"Dosing","anchor_name":…}],"hasItems":true}].
                    if(sectionTitleWithWhiteSpaces.startsWith("      ")) {
                        if(lastTopLevelItem != null) {
                            JSONObject sectionObject = new JSONObject();
                            sectionObject.put("title", sectionTitleWithWhiteSpaces.substring(6));
                            sectionObject.put("anchor_name", theSections.get(sectionTitleWithWhiteSpaces));
                            JSONArray lastTopLevelItems = lastTopLevelItem.getJSONArray("Items");
                            lastTopLevelItems.put(sectionObject);
                            lastTopLevelItem.put("hasItems", true);
                        } else {
                            // An indented title before any top-level title has no parent, so it is
                            // logged and dropped.
                            FMSLog.e("Got a nested section with no parent: \"" + sectionTitleWithWhiteSpaces + "\"");
                        }
                    } else {
                        JSONObject sectionObject = new JSONObject();
                        lastTopLevelItem = sectionObject;
                        sectionObject.put("title", sectionTitleWithWhiteSpaces);
                        sectionObject.put("anchor_name", theSections.get(sectionTitleWithWhiteSpaces));
                        sectionObject.put("Items", new JSONArray());
                        jsonSectionArray.put(sectionObject);
                    }
                }
                // Hands the JSON to the same interface method that the page calls through
                // "JavaScriptInterface.getSections(getSections())", so both paths share one
                // handling route.
                jsi.getSections(jsonSectionArray.toString(2));
            } catch (Exception e) {
                FMSLog.e("Error creating sections list", e);
            }
        }

    }



    @Override
    public ArrayList<FMSBarButtonItem> getToolbarItems() {
        ArrayList<FMSBarButtonItem> toolbarItems = new ArrayList<FMSBarButtonItem>();

        DMPMainActivity activity = (DMPMainActivity)getActivity();

        return toolbarItems;
    }

    @Override
    public void onDocumentChanged() {
        // The document may report changes off the main thread, and WebView calls have to run on
        // the UI thread.
        runOnUiThread(() -> {
            loadContent();
        });
    }

    private String urlToLoadWhenFinished = null;

    /**
     * The URL is always remembered. It is loaded now only if the page is ready; otherwise domReady
     * loads it later, unless a restored scrollY takes precedence.
     */
    public void jumpToSectionViaURL(String urlToLoad) {
        urlToLoadWhenFinished = urlToLoad;

        if (isPageFinished) {
            mWebview.loadUrl(urlToLoad);
        }
    }

    /**
     * Does nothing until sections have arrived. Otherwise it presents the index and then asks the
     * page which section is visible, so the index can mark it.
     */
    void sectionsClicked(boolean animated) {
        if (nestedList != null) {
            ACOGFirebaseAnalytics.topic_open_toc(getDocumentSyvirexId(), getDocumentTitle());
            DMPDocumentIndexFragment documentIndexFragment = new DMPDocumentIndexFragment();
            Bundle args = new Bundle();
            args.putString("DMPDocumentIndexFragment.title", getDocumentTitle());
            args.putString("DMPDocumentIndexFragment.sectionsJSON", sectionsJson);
            documentIndexFragment.setArguments(args);
            present(documentIndexFragment, animated, null);

            // evaluateJavascript returns a JSON-encoded result, so a string comes back quoted;
            // "\"dosing\"" becomes "dosing" once the first and last characters are cut.
            mWebview.evaluateJavascript("GetVisibleSectionID()", sectionId -> {
                if (sectionId != null && !sectionId.isEmpty()) {
                    sectionId = sectionId.substring(1, sectionId.length() - 1);
                }

                currentSection = sectionId;

                // Null is stored in currentSection as it is, but the index view receives "" in its
                // place.
                if (sectionId == null) {
                    sectionId = "";
                }
                documentIndexFragment.loadSectionsIntoView(sectionId);
            });


        }
    }

    /**
     * Depth-first: each node is appended before its children, and each child keeps a link to its
     * parent, so the flat list follows the order of the tree.
     */
    private void attachItemToParent(NLevelItem iOutHead, List<NLevelItem> mainItemList) {
        mainItemList.add(iOutHead);
        // Children are visited only when the hasItems flag is present; an Items list without that
        // flag is ignored.
        if (iOutHead.getWrappedObject().getHasItems() != null) {
            ArrayList<JavaScriptInterface.HtmlSections> listOfSections = iOutHead.getWrappedObject().getItemsList();
            for (JavaScriptInterface.HtmlSections tempHeader : listOfSections) {
                NLevelItem iMainSubItem = new NLevelItem(tempHeader, iOutHead, activity);
                attachItemToParent(iMainSubItem, mainItemList);
            }
        }
    }
    /**
     * A null or empty input returns an empty list, not null.
     */
    private List<NLevelItem> getNestedListFromSectionList(ArrayList<JavaScriptInterface.HtmlSections> itemList_array) {
        List<NLevelItem> mainItemList = new ArrayList<NLevelItem>();
        {
            if (itemList_array != null && itemList_array.size() > 0) {
                for (JavaScriptInterface.HtmlSections tempHeader : itemList_array) {
                    NLevelItem iOutHead = new NLevelItem(tempHeader, null, activity);
                    attachItemToParent(iOutHead, mainItemList);
                }
            }
        }
        return mainItemList;
    }

    /**
     * This overload reads timer without checking it, so it relies on one of the section requests
     * having started the timer first.
     */
    public void onSectionsReceived(ArrayList<JavaScriptInterface.HtmlSections> itemList_array) {
        nestedList = getNestedListFromSectionList(itemList_array);
        FMSLog.v("Sections for docId: " +document.getDocumentId().getPackedId()+ " loaded in: " + timer.timeSinceStart());
    }

    @Override
    public void onSectionsReceived(String jsonSections) {
        sectionsJson = jsonSections;
        Gson objectMapper = new Gson();
        ArrayList<JavaScriptInterface.HtmlSections> itemList_array = null;
        try {
            // On malformed JSON the stack trace is printed and itemList_array stays null before
            // the tree is built.
            itemList_array = objectMapper.fromJson(jsonSections,
                    new TypeToken<ArrayList<JavaScriptInterface.HtmlSections>>() {
                    }.getType());
        } catch (JsonSyntaxException jsonException) {
            jsonException.printStackTrace();
        }

        nestedList = NLevelItem.getNestedListFromSectionList(activity, itemList_array);
        if (document != null) {
            FMSLog.v("Sections for docId: " +document.getDocumentId().getPackedId()+ " loaded in: " + timer.timeSinceStart());
        }

        // When the build supports it and the user setting asks for it, the index opens at once and
        // without animation whenever sections arrive.
        if (getResources().getBoolean(R.bool.dmp_supports_auto_toc)) {
            if (DMPUserSettings.getInstance().shouldOpenTopicToIndex()) {
                sectionsClicked(false);
            }
        }
    }

    /**
     * The interface callbacks come from the page and may run off the main thread, so view changes
     * are posted to the UI thread. The methods below do the same.
     */
    @Override
    public void showIndexButton() {
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                sectionsImageView.setVisibility(View.VISIBLE);
            });
        }
    }

    @Override
    public void hideIndexButton() {
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                sectionsImageView.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void fullScreenOn() {
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                getNavigationController().setNavigationBarHidden(true);
                titleLayout.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void fullScreenOff() {
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                getNavigationController().setNavigationBarHidden(false);
                titleLayout.setVisibility(View.VISIBLE);
            });
        }
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);

        Bundle args = getArguments();
        if (args != null) {
            String urlToLoad = args.getString("urlToLoad");

            if (urlToLoad != null) {
                jumpToSectionViaURL(urlToLoad);
            }
        }
    }

    @Override
    public void sectionsDidChange() {
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Waits 100 ms and then asks the page to send its sections again through the
                // interface, which replaces nestedList and sectionsJson.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript: JavaScriptInterface.getSections( getSections() );");
                    }
                }, 100);
            });
        }
    }


    @Override
    public void addAnalyticsEvent(String eventName, Map<String, Object> eventParameters) {
        DMPAmplitudeAnalytics.logEvent(eventName, eventParameters);
    }


    @Override
    public void openPercLink(String db, String an) {
        DMPApplication dmpApplication = DMPApplication.getInstance();
        String token = dmpApplication.getTrustedAppTokenForType("ehostdm");
        if (token != null) {
            Uri.Builder uriBuilder = Uri.parse("https://search.publisher.example/login.aspx")
                    .buildUpon();
            uriBuilder.appendQueryParameter("direct", "true");
            uriBuilder.appendQueryParameter("db", db);
            uriBuilder.appendQueryParameter("AN", an);
            uriBuilder.appendQueryParameter("site", "perc-live");
            uriBuilder.appendQueryParameter("authType", "trustedApp");
            uriBuilder.appendQueryParameter("appToken", token);
            Uri url = uriBuilder.build();

            activity.showWebBrowser(url);
        } else {
            FMSAlertController alertController = new FMSAlertController(activity,
                    R.string.dmp_perc_link_failed_alert_title,
                    R.string.dmp_perc_link_failed_alert_message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertController.addAction(new FMSAlertAction(R.string.fms_ok,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
            alertController.show();
        }
    }

    @Override
    public void domReady() {
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isPageFinished = true;
                        // The navigation script is always started with true here.
                        boolean freePreview = true;
                        initJSNavigation(mWebview, freePreview);

                        // Sections are requested from the page only if none were built natively in
                        // onViewCreated or received earlier; the timer is restarted to time this
                        // request.
                        if (nestedList == null || nestedList.isEmpty()) {
                            int TIMEOUT_SEC = 20;

                            timer = new DMTimer(TIMEOUT_SEC);
                            timer.start();

                            mWebview.loadUrl("javascript: JavaScriptInterface.getSections( getSections() );");

                        }
                        // Priority: a restored scroll offset, then a pending section URL, then an
                        // "anchorName" argument, then a "javascriptToCall" argument. Only the
                        // first that applies runs.
                        if (scrollY != null)
                        {
                            mWebview.setScrollY(scrollY);
                        }
                        else if (urlToLoadWhenFinished != null) {
                            jumpToSectionViaURL(urlToLoadWhenFinished);
                        }
                        else {
                            Bundle bundle = getArguments();
                            if (bundle != null) {
                                String anchorName = bundle.getString("anchorName");
                                if (anchorName != null) {
                                    // Anchors are normalized to a selector; for example "dosing"
                                    // becomes "#dosing" and runs scrollToDiv('#dosing',0,0);.
                                    if (!anchorName.startsWith("#")) {
                                        anchorName = "#" + anchorName;
                                    }
                                    String jsString = "scrollToDiv('"+anchorName+"',0,0);";
                                    mWebview.evaluateJavascript(jsString,null);
                                }
                                else {
                                    String jsString = bundle.getString("javascriptToCall");
                                    if (jsString !=  null)
                                    {
                                        mWebview.evaluateJavascript(jsString,null);
                                    }
                                }
                            }
                        }
                        // Closes the indicator shown in onViewCreated on every path through this
                        // callback, once the fragment is still attached.
                        activityIndicator.dismiss();

                    }
                }, 100);
            });
        }
    }

    protected String getContent() {
        // Renders through the same database manager that filled the document, adding the topic
        // note when one was found.
        return document.getHtmlContent(sqLiteDatabaseManager, topicNote);
    }

    public void loadContent() {
        String htmlContent = getContent();

        // Uses the document's content id when a document exists, otherwise the app's default
        // content id.
        String contentId = document != null ?
                document.getDocumentId().getContentId() :
                DMPApplication.getInstance().getDefaultContentId();
        File databaseFolder = DMPStorageHelper.getInstance().getDatabaseFolderForContentId(contentId);
        // The base URL is the file URI of the content's database folder plus "/", so relative img
        // and script paths in the HTML resolve inside that folder.
        String basePath = Uri.fromFile(databaseFolder).toString() + "/";
        mWebview.loadDataWithBaseURL(basePath,htmlContent,"text/html",
                "utf-8",null);

        // Runs after every load, including reloads from onDocumentChanged, so newly missing assets
        // start downloading.
        startDownloadMissingAssets();

        // Clears the web view when the back key is pressed.
        mWebview.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // The listener returns false, so the back key still goes on to its normal handling
                // after this.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    FMSLog.v("DMPDocumentController loadContent(): onKeyListener");
                    mWebview.loadUrl("");
                }
                return false;
            }
        });

    }


    /**
     * Registers at most once: a non-null observer means it is already subscribed, and onDestroy
     * removes it.
     */
    private void subscribeToAssetsDownload() {
        if (assetsDownloadObserver != null) {
            return;
        }
        assetsDownloadObserver = notificationCenter.addObserver("DMPNotification", new FMSNotificationHandler() {
            @Override
            public void handleNotification(FMSNotification notification) {
                // Only progress and the start and stop of waiting for a connection change the
                // page; the start, error and complete events are ignored.
                if (notification instanceof UpdateEvents.UpdateOnDemandAssetsDownloadStart) {
                } else if (notification instanceof UpdateEvents.UpdateOnDemandAssetsDownloadProgress) {
                    UpdateEvents.UpdateOnDemandAssetsDownloadProgress downloadProgress = (UpdateEvents.UpdateOnDemandAssetsDownloadProgress) notification;
                    updateImgSrc(downloadProgress.idInDoc, downloadProgress.assets);
                } else if (notification instanceof UpdateEvents.UpdateOnDemandAssetsDownloadError) {
                } else if (notification instanceof UpdateEvents.UpdateOnDemandAssetsDownloadComplete) {
                } else if (notification instanceof UpdateEvents.UpdateOnDemandWaitingForConnectionStart) {
                    // While offline, every pending image is pointed at whatever file can be found,
                    // or at the placeholder.
                    updateAllImagesSrc();
                } else if (notification instanceof UpdateEvents.UpdateOnDemandWaitingForConnectionStop) {
                    // When the connection returns, downloading resumes for the assets still
                    // missing.
                    startDownloadMissingAssets();
                }
            }
        });
    }

    /**
     * Does nothing when there is no document or nothing to download. A running downloader is left
     * alone, and an idle one is reused with a fresh item list.
     */
    private void startDownloadMissingAssets() {
        Activity activity = getActivity();
        if (document != null && !document.getAssetsToDownload().isEmpty()) {
            subscribeToAssetsDownload();

            if ((assetDownloadManager != null)
                    && (assetDownloadManager.isRunning)) {
                return;
            }

            if (assetDownloadManager == null) {
                String contentId = document.getDocumentId().getContentId();
                // The downloader is tied to the content id of this document and is created only
                // once per fragment.
                assetDownloadManager = new DMPOnDemandAssetsDownloader(contentId);
            }
            assetDownloadManager.setItemsForDownload(document.getAssetsToDownload());
            assetDownloadManager.startDownload();

        }
    }

    private void updateImgSrc(Integer idInDoc, DMPAsset asset) {
        // An empty cached name means the asset is not available locally yet, so the img keeps its
        // current src.
        String cachedName = document.getCachedSrc(asset.getAssetId());
        if( !cachedName.isEmpty()) {
            changeImgSrc(idInDoc, cachedName);
        }
    }

    private void changeImgSrc(Integer idInDoc, String cachedName) {
        // The page returns the string "null" when it cannot change the src yet. The call is then
        // retried once after 1000 ms, and the retry has no callback so it is not repeated.
        ValueCallback<String> callback = (value) -> {
            if (value.equals("null")) {
                // failed to change src, retry
                new Handler().postDelayed(() ->  {
                    mWebview.evaluateJavascript("changeImgSrc('" + idInDoc.toString() + "','" + cachedName + "');", null);
                }, 1000);
            }
        };
        mWebview.evaluateJavascript("changeImgSrc('" + idInDoc.toString() + "','" + cachedName + "');", callback);
    }

    private void updateAllImagesSrc() {
        // Each key is the image's id in the page, used as the first argument of changeImgSrc.
        HashMap<Integer, DMPAsset> assets = document.getAssetsToDownload();
        for(Integer idInDoc : assets.keySet() ) {
            DMPAsset asset = assets.get(idInDoc);
            if (asset != null) {
                File fromFolder = storageHelper.getCategoryFolderForContentId(
                        document.getDocumentId().getContentId(), AssetCategories.AssetCategoryImage);
                File toFolder = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);
                // Asks the document for a src resolved between the content image folder and the
                // cached image folder; an empty result falls back to the placeholder image name.
                String fixedName = document.findFileAndGetNewSrc(fromFolder, toFolder,asset.getAssetId() );

                if(fixedName.isEmpty()) {
                    fixedName = "placeholderImgUnavailable.png";
                }
                changeImgSrc(idInDoc, fixedName);

            } else {
                FMSLog.e("DMPArticleFragment.updateAllImagesSrc: Asset for id " + idInDoc + " was null");
            }
        }
    }


    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        ArrayList<FMSBarButtonItem> rightBarItems = new ArrayList<>();

        // The overflow button builds a fresh popup on each tap, so the follow title and item
        // visibility reflect the current state and resource flags.
        FMSBarButtonItem moreButton = newVerticalMoreBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                Activity activity = getActivity();
                PopupMenu popupMenu = new PopupMenu(activity, v);
                popupMenu.setOnMenuItemClickListener((MenuItem menuItem) -> {
                    int itemId = menuItem.getItemId();
                    if(itemId == R.id.about_this_topic) {
                        showAboutThisTopic();
                    } else if(itemId == R.id.topic_feedback) {
                        showTopicFeedbackAlert();
                    } else if(itemId == R.id.follow_unfollow) {
                        // Manage follow/unfollow disable/enabled
                        if(bookmarkStorage.contains(bookmark)) {
                            bookmarkStorage.deleteFromBookmarks(bookmark);

                        } else {
                            bookmarkStorage.addToBookmarks(bookmark, 0);
                        }
                    } else if(itemId == R.id.find) {
                        // Opening search hides the index button, and the close button shows it
                        // again. The keyboard is requested 100 ms after focus so the field is
                        // ready for it.
                        hideIndexButton();
                        searchBarContainer.setVisibility(View.VISIBLE);
                        searchBarEditText.requestFocus();
                        searchBarEditText.postDelayed(() -> DMPKeyboardHelper.showVirtualKeyboard(activity, searchBarEditText), 100);
                    } else if(itemId == R.id.share) {
                        // The share URL comes from a format resource filled with the document's
                        // id; the plain and HTML bodies each take the URL and the title.
                        String topicUrl = (String.format(getString(R.string.dmp_share_topic_url_format), getDocumentSyvirexId()));
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        String subject = String.format(getString(R.string.dmp_share_topic_subject_format),getDocumentTitle());
                        String bodyPlain = String.format(getString(R.string.dmp_share_topic_body_format_plain), topicUrl, getDocumentTitle());
                        String bodyHtml = String.format(getString(R.string.dmp_share_topic_body_format_html), topicUrl, getDocumentTitle());

                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyPlain);
                        // The HTML body is turned into plain text through Html.fromHtml before it
                        // is attached.
                        sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(bodyHtml).toString());

                        String title = "";
                        Intent shareIntent = Intent.createChooser(sendIntent, title);
                        startActivity(shareIntent);
                    }
                    // Returning false means the click is reported as not handled.
                    return false;
                });
                MenuInflater inflater = popupMenu.getMenuInflater();
                Menu menu = popupMenu.getMenu();
                inflater.inflate(R.menu.document_fragment_menu, menu);
                MenuItem item = menu.findItem(R.id.follow_unfollow);

                if(bookmarkStorage.contains(bookmark)) {
                    item.setTitle(R.string.document_fragment_unfollow_topic);
                } else {
                    item.setTitle(R.string.document_fragment_follow_topic);
                }

                // Hidden when no bookmark could be built, which happens when the arguments lacked
                // a document id.
                item.setVisible(bookmark != null);

                if (!getResources().getBoolean(R.bool.dmp_supports_about_this_topic)) {
                    menu.findItem(R.id.about_this_topic).setVisible(false);
                }

                if (!getResources().getBoolean(R.bool.dmp_supports_share_this_topic)) {
                    menu.findItem(R.id.share).setVisible(false);
                }

                if (!getResources().getBoolean(R.bool.dmp_supports_feedback)) {
                    menu.findItem(R.id.topic_feedback).setVisible(false);
                }

                popupMenu.show();
            }
        });

        rightBarItems.add(moreButton);

        return rightBarItems;
    }

    /**
     * Percentage position to restore after a search finds nothing; -1 means none is saved, and
     * isPosWebViewSaved tests for that.
     */
    int currentPosWebView;
    public boolean isPosWebViewSaved() {
        return currentPosWebView != -1;
    }
    /**
     * Set once the active match becomes the first match, which stops the automatic backward
     * stepping in the find listener.
     */
    boolean blockSearch = false;
    /**
     * Scroll offset restored from saved state; null means none, and domReady then falls back to
     * section jumps or anchors.
     */
    private Integer scrollY;


    @SuppressLint("WrongConstant")
    private void findAndHighlightItems(String text) {

        if (text== null || text.isEmpty()) {
            mWebview.clearMatches();
        } else {
            // The search runs asynchronously, and the listener is set again on each call,
            // replacing the previous one.
            mWebview.findAllAsync(text);

            mWebview.setFindListener((currentMatch, amountOfMatchesInDoc, wasFoundCompletely) -> {

                mCurrentSearchMatch = currentMatch + 1;
                mSearchAmount = amountOfMatchesInDoc;
                // When the search is complete and the active match is between 2 and 49, the code
                // steps back one match. Example: active 4 steps to 3, then 2, then 1, where
                // blockSearch is set and stepping stops.
                if(wasFoundCompletely) {
                    if (mCurrentSearchMatch == 1) {
                        blockSearch = true;
                    } else if (mCurrentSearchMatch > 1 && mCurrentSearchMatch < 50 && amountOfMatchesInDoc > 0 && !blockSearch) {
                        findPreviousSearchMatch();
                    }
                }

                // A finished search with no matches scrolls back to the saved percentage position,
                // if one is set.
                if (amountOfMatchesInDoc == 0) {
                    if(isPosWebViewSaved() && wasFoundCompletely) {
                        setSavedPosWebView();
                    }
                }
            });
        }
    }

    public void findNextSearchMatch() {
        if ( mSearchAmount > 0 ) {
            mWebview.findNext(true);
        }
    }

    public void findPreviousSearchMatch() {
        if ( mSearchAmount > 0 ) {
            mWebview.findNext(false);
        }
    }

    /**
     * Treats currentPosWebView as a percentage of the scaled content height. Example: 25 with
     * content height 4000 and scale 1.5 scrolls to 0.25 × 4000 × 1.5 = 1500.
     */
    public void setSavedPosWebView() {
        if (mWebview != null && currentPosWebView > 0) {
            float progressPercentage = (currentPosWebView)/100.0f;
            float position = mWebview.getContentHeight()*mWebview.getScale()*progressPercentage;
            mWebview.setScrollY((int)position);

        }
    }


    @Override
    public void requestAuthorization() {
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if (activity != null) {
            activity.requestLogin(() -> {
                activity.runOnUiThread(() -> {
                    ACOGMember member = ACOGMember.member();
                    boolean isAuthed = member.isValidUser() && !member.isNonMember();
                    String jsToCall = "set_authorized_status(" + (isAuthed ? 1 : 0) + ");";
                    mWebview.evaluateJavascript(jsToCall, null);
                });
            }, getNavigationController());
        }
    }

    public void showAboutThisTopic() {
        mWebview.evaluateJavascript("showAboutThisTopic();", null);
    }

    /**
     * Draws the window's root view into a full-size ARGB_8888 bitmap and writes it to
     * screenshot.png in the cache directory, replacing any earlier one.
     */
    private void takeScreenshotAndShowTopicFeedback() {
        try {
            View v = activity.getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(bitmap);
            v.draw(c);

            File screenShotFile = new File(activity.getCacheDir(), "screenshot.png");

            FileOutputStream fileOutputStream = new FileOutputStream(screenShotFile);
            // PNG is lossless, so the quality argument of 100 does not affect the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

            // close
            fileOutputStream.flush();
            fileOutputStream.close();

            showTopicFeedback(screenShotFile);
        } catch (Exception e) {
            showTopicFeedback(null);
        }
    }

    /**
     * The feedback screen receives the document's id, its title and the last known section, and is
     * pushed only when a navigation controller exists.
     */
    private void showTopicFeedback(File screenShot) {
        DMPFeedbackFragment feedbackFragment = new DMPFeedbackFragment();

        feedbackFragment.setScreenshotFile(screenShot);

        DMPTopicFeedbackDetails topicFeedbackDetails = new DMPTopicFeedbackDetails();
        topicFeedbackDetails.id = getDocumentSyvirexId();
        topicFeedbackDetails.title = getDocumentTitle();
        topicFeedbackDetails.section = currentSection;

        feedbackFragment.setFeedbackDetails(topicFeedbackDetails);

        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            navigationController.setNavigationBarHidden(false);
            navigationController.push(feedbackFragment, true);
        }
    }

    /**
     * Asks whether to attach a screenshot: yes captures one first, and no opens feedback with
     * none.
     */
    public void showTopicFeedbackAlert() {
        FMSAlertController alertController = new FMSAlertController(activity,
                R.string.dmp_topic_feedback_alert_title,
                R.string.dmp_topic_feedback_alert_message,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alertController.addAction(new FMSAlertAction(R.string.fms_yes,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
            takeScreenshotAndShowTopicFeedback();
        }));
        alertController.addAction(new FMSAlertAction(R.string.fms_no,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
            showTopicFeedback(null);
        }));
        alertController.show();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(@NonNull FMSDelegatingWebViewClient webViewClient,
                                            WebView view,
                                            WebResourceRequest request) {
        Uri url = request.getUrl();
        String urlStr = url.toString();
        switch(url.getScheme()) {
            case "dmpr": {
                // dmpr://12345#anchor
                String anchor = "";
                String urlPrefixRemoved = urlStr.replace("dmpr://","");
                String[] temp = urlPrefixRemoved.split("#");
                if (temp[0].length() > 0) {
                    int relativeSyvirexId;
                    try {
                        relativeSyvirexId = Integer.parseInt(temp[0]);
                        if (temp.length >  1) {
                            anchor = temp[1];
                        }
                        // The numeric id is paired with the default content id; other content sets
                        // are not searched for this scheme.
                        DMPDocumentId newDocumentId = new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), relativeSyvirexId);
                        activity.openDocumentWithAnchorTitleAndSearchTerm(newDocumentId, anchor,null, null, false, null);

                        Map<String, String> eventAttrs = new LinkedHashMap<String, String>();
                        eventAttrs.put("document-id", String.valueOf(relativeSyvirexId));
                        eventAttrs.put("syvirex-id", newDocumentId.getSyvirexId());
                        eventAttrs.put("content-id", newDocumentId.getContentId());
                        if(anchor != null && anchor.length() > 0) {
                            eventAttrs.put("anchor", anchor);
                        }
                        telemetry.addTelemetryEntry("dm-opened-from-results", eventAttrs);

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case "dmpe": {
                // dmpe://syvirexId#anchor
                String documentSyvirexId = url.getHost();
                String anchor = url.getFragment();
                if (anchor != null) {
                    anchor = "#"+anchor;
                }
                // Tries each content id in order and opens the first one that yields a non-zero
                // packed id; if none matches, nothing opens.
                for(String contentId : DMPApplication.getInstance().getContentIds()) {
                    DMPDocumentId documentId = new DMPDocumentId(contentId, documentSyvirexId);
                    if (documentId.getPackedId() != 0) {
                        activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, anchor,null, null, false, null);
                        return true;
                    }
                }
            }
            break;
            case "http":
            case "https": {
                // Web links open in a Custom Tab coloured with the app's primary colour instead of
                // inside the article view.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));
                CustomTabsIntent intent = builder.build();
                intent.launchUrl(activity, url);
            }
            break;
        }
        return true;
    }

    @Override
    public void onPageFinished(@NonNull FMSDelegatingWebViewClient webViewClient, WebView view, String url) {
        FMSWebViewClientDelegate.super.onPageFinished(webViewClient, view, url);
        // The page is made visible once loading finishes; readiness for navigation waits for
        // domReady.
        mWebview.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onConsoleMessage(@NonNull FMSDelegatingWebChromeClient webChromeClient, ConsoleMessage consoleMessage) {
        if (consoleMessage != null && consoleMessage.message() != null) {
            String sourceInfo = "";
            if (consoleMessage.sourceId() != null && !consoleMessage.sourceId().isEmpty()) {
                sourceInfo = "\nsource: " + consoleMessage.sourceId() + " line: " + consoleMessage.lineNumber();
            }
            FMSLog.d("Chrome console message: " + consoleMessage.message() + sourceInfo);
        }
        // Returning true marks the console message as handled, after it has been logged together
        // with its source and line when a source is known.
        return true;
    }

    @Override
    public void onShowCustomView(@NonNull FMSDelegatingWebChromeClient webChromeClient, View view, WebChromeClient.CustomViewCallback callback) {
        // While a custom view is already showing, a second request dismisses the current one
        // through its stored callback and does not show the new view.
        if (customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }

        customView = view;
        fullscreenVideoView.addView(view);
        fullscreenVideoView.setVisibility(View.VISIBLE);

        customViewCallback = callback;

        // Fullscreen video may rotate freely, and onHideCustomView returns to portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        getNavigationController().setNavigationBarHidden(true);

        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN);

    }

    @Override
    public void onHideCustomView(@NonNull FMSDelegatingWebChromeClient webChromeClient) {
        // Nothing to undo when no custom view is showing.
        if (customView == null) {
            return;
        }

        fullscreenVideoView.removeView(customView);
        fullscreenVideoView.setVisibility(View.GONE);

        // The callback is notified before the fields are cleared, so the WebView learns that the
        // fullscreen view has closed.
        customViewCallback.onCustomViewHidden();

        customView = null;
        customViewCallback = null;

        getNavigationController().setNavigationBarHidden(false);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Clearing the system UI flags brings back the status bar that was hidden by
        // SYSTEM_UI_FLAG_FULLSCREEN.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    @Override
    public void onSectionSelected(String currentSection) {
        this.currentSection = currentSection;
    }
}
