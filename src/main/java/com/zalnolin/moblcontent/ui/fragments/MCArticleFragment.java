/*
 * Shows one stored article in a WebView. onViewCreated reads the title, compressed body and
 * template from the content's SQLite database, or starts a network fetch when the stored body is
 * empty. It then builds the section-title-to-anchor map, may load a topic note, and records
 * history and analytics. After that it wires up the find-on-page bar, the toolbar and the more
 * panel, and loadContent renders the HTML. The WebView client and chrome client delegate back to
 * this fragment, which routes the custom link schemes, hosts fullscreen video and replays a
 * pending URL once the page finishes; observers registered in onCreate and
 * startDownloadMissingAssets react to section selection, text size changes and finished asset
 * downloads, and onDestroy removes them.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.MenuHostHelper;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.tracing.Trace;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXAboutThisDocFragment;
import com.zalnolin.dmx.DMXArticleMoreView;
import com.zalnolin.dmx.DMXSettingsFeedbackFragment;
import com.zalnolin.dmx.DMXTextSizeSettingsFragment;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDelegatingWebChromeClient;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.FMSWebChromeClientDelegate;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCTopicFeedbackDetails;
import com.zalnolin.moblcontent.data.MCArticleDocument;
import com.zalnolin.moblcontent.data.MCBookmark;
import com.zalnolin.moblcontent.data.MCBookmarkStorage;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCHistoryStorage;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.data.MCStandardTopicNote;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.net.request.MCDocumentRequest;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.JavaScriptInterface;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelItem;
import com.zalnolin.moblcontent.updates.model.MCEnvironment;
import com.zalnolin.moblcontent.updates.model.MCOnDemandAssetsDownloader;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.zalnolin.moblcontent.utils.MCTimer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.sentry.hints.SessionStartHint;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import kankan.wheel.widget.WheelScroller;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Implements four interfaces so that one object can act as the WebView client delegate, the chrome
 * client delegate, the listener for page JavaScript calls, and the global layout listener that
 * keeps the search bar above the system bars.
 */
public class MCArticleFragment extends MCBaseFragment
		implements FMSWebViewClientDelegate, FMSWebChromeClientDelegate,
		JavaScriptInterface.DocumentInteractionsListener, ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * The article on screen. It is set in onViewCreated only when the arguments hold both
	 * contentId and docId, and most methods below dereference it.
	 */
	public MCArticleDocument document;
	/**
	 * Match count last reported by the find listener that isTextMatch installs.
	 */
	public int mSearchAmount;
	public FMSWebView mWebview;
	/**
	 * Topic note passed to getHtmlContent on every render. It stays null for non-default content,
	 * when offline, or when no note could be read or fetched.
	 */
	public MCStandardTopicNote topicNote;
	/**
	 * Section tree built from the page's section JSON in onSectionsReceived.
	 * regulatoryAuthorityChanged resets it to null.
	 */
	public ArrayList<NLevelItem> nestedList;
	/**
	 * Anchor of the last selected section. It is passed to the index screen and to topic feedback.
	 */
	public String currentSection = "";
	/**
	 * Raw section JSON from the page, forwarded unchanged to the index activity.
	 */
	public String sectionsJson;
	/**
	 * Non-null only while the chrome client is showing a fullscreen custom view. onShowCustomView
	 * and onHideCustomView test it to decide what to do.
	 */
	public View customView;
	public WebChromeClient.CustomViewCallback customViewCallback;
	public FrameLayout fullscreenVideoView;
	public LinearLayout searchBarContainer;
	public FMSEditText searchBarEditText;
	/**
	 * False until onPageFinished runs. viewDidAppear uses it to choose between loading a requested
	 * URL now or leaving it pending.
	 */
	public boolean isPageFinished;
	public MenuHostHelper notificationCenter;
	public DMXArticleMoreView moreView;
	public MCHistoryStorage historyStorage;
	public MCBookmarkStorage bookmarkStorage;
	public MCBookmark bookmark;
	public MCOnDemandAssetsDownloader assetDownloadManager;
	public MCTimer timer;
	public SessionStartHint telemetry;
	public DeviceInfo activityIndicator;
	public MCMainActivity activity;
	public LinearLayout titleLayout;
	public FMSNotificationCenter.Observer sectionSelectedNotificationObserver;
	public FMSNotificationCenter.Observer textSizeChangedNotificationObserver;
	private FMSNotificationCenter.Observer assetDownloadObserver;
	public Set<String> pubTypesToHideAbout;
	/**
	 * While true, textDidChange always takes the clearing branch, so clearing the field
	 * programmatically logs no search.
	 */
	public boolean blockSearch = false;
	/**
	 * URL to load once the current page finishes. It is saved in onSaveInstanceState and restored
	 * in onCreate, so a rotation does not lose it.
	 */
	public String urlToLoadWhenFinished = null;
	/**
	 * Starts in the distant past so that the first find-on-page event always passes the
	 * three-second throttle.
	 */
	public long lastFindOnPageEventTime = FMSDate.distantPast().getTime();
	public String lastFindOnPageEventSearchTerm = "";

	public MCStorageHelper storageHelper;

	/**
	 * WebView scroll offset read back from saved state in onCreate. Bundle.getInt yields 0 if the
	 * key is absent.
	 */
	public Integer scrollY;

	@Override
	public boolean hidesBottomBarWhenPushed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publication types whose About entry is hidden in the more panel.
		pubTypesToHideAbout = Set.of("ahfsdruggen", "ahfsdrugmono", "drug", "drugneonatal", "drugpediatric", "lab");
		notificationCenter = MenuHostHelper.getInstance();
		telemetry = SessionStartHint.getInstance();
		storageHelper = MCStorageHelper.getInstance();
		historyStorage = MCHistoryStorage.getInstance();
		bookmarkStorage = MCBookmarkStorage.getInstance();

		// Removing any earlier observer before adding a new one keeps a single section observer
		// registered for this instance.
		notificationCenter.removeObserver(sectionSelectedNotificationObserver);
		sectionSelectedNotificationObserver = null;

		// The notification object carries the anchor string of the section picked in the index
		// screen.
		sectionSelectedNotificationObserver = notificationCenter
				.addObserver("MCDocumentIndexFragment.sectionSelectedNotification", notification -> {
					String anchor = (String) notification.object;

					onSectionSelected(anchor);
				});

		textSizeChangedNotificationObserver = notificationCenter
				.addObserver("DMXTextSizeSettingsFragment.textSizeChangedNotification", notification -> {
					loadContent(); // need to reload content for the new size to be applied
				});

		// Both keys are written by onSaveInstanceState. The URL is restored only if it was
		// non-null when saved, otherwise getString returns null.
		if (savedInstanceState != null) {
			scrollY = savedInstanceState.getInt("MCArticleFragment.scrollY");
			urlToLoadWhenFinished = savedInstanceState.getString("MCArticleFragment.urlToLoadWhenFinished");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each observer added in onCreate or startDownloadMissingAssets is removed here, so no
		// notification reaches a destroyed fragment.
		notificationCenter.removeObserver(sectionSelectedNotificationObserver);
		sectionSelectedNotificationObserver = null;
		notificationCenter.removeObserver(textSizeChangedNotificationObserver);
		notificationCenter.removeObserver(assetDownloadObserver);
		assetDownloadObserver = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_article_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Kept in a field because many callbacks below use it without fetching the activity again.
		activity = (MCMainActivity)getActivity();
		// A progress indicator is created and shown from the activity before the synchronous
		// database work below.
		activityIndicator = new DeviceInfo(activity);
		activityIndicator.show();

		Bundle args = this.getArguments();
		// All document loading depends on both arguments being present. Without them, document
		// stays null.
		if (args != null && args.containsKey("contentId") && args.containsKey("docId")) {
			int documentId = args.getInt("docId");
			String contentId = args.getString("contentId");
			MCDocumentId mcDocumentId = new MCDocumentId(contentId, documentId);
			FMSLog.i("MCArticleFragment(" + contentId + ", " + mcDocumentId.moblId() + ")");
			// Called only for its effect for this content id. The returned manager is not kept
			// here; the document's own manager is used below.
			MCSQLiteDatabaseManager.getInstanceForContentId(contentId);

			document = new MCArticleDocument(mcDocumentId);
			// A LinkedHashMap keeps the insertion order, which the section query below fixes to
			// index_id order.
			document.mTitleAnchorNameAnchor = new LinkedHashMap<>();

			// Joins the article with its type to get the title, the compressed body and the
			// template name for the article's packed id.
			String sqlDocument = "SELECT a.title, a.body, at.template FROM article a, article_types at " +
					"WHERE a.article_type_id = at.article_type_id AND a.article_id=" + mcDocumentId.packedId() + ";";

			MCSQLiteDatabaseManager sqLiteDatabaseManager = document.sqLiteDatabaseManager;
			Cursor cursor = sqLiteDatabaseManager.executeRequest(sqlDocument);
			if(cursor != null) {
				if (cursor.moveToFirst()) {
					// Each returned row overwrites title, template and content, so if there were
					// several rows the last one would win.
					do {
						document.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
						document.mTemplateName = cursor.getString(cursor.getColumnIndexOrThrow("template"));
						byte[] contentBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("body"));

						// A body of zero or one byte means the article is not stored locally. For
						// example, a one-byte blob takes the online branch, while a longer blob is
						// unzipped into mContent.
						if (contentBytes.length > 1) {
							document.mContent = MCDocument.unzipContent(contentBytes);
						} else {
							// online document handling
							if (FMSUtils.isOnline()) {
								// Builds a JSON POST to the "document" endpoint and sends it on a
								// new thread. The reply goes to onDocumentContentReceived of the
								// document captured at this moment.
								MCEnvironment environment = new MCEnvironment(mcDocumentId.contentId);
								FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(environment);
								MCDocumentRequest request = new MCDocumentRequest(mcDocumentId.moblId());
								payload.request = request;

								MCArticleDocument loadingDocument = document;
								Request.Builder builder = MCProtocol.commonBuilderForURL(Uri.withAppendedPath(MCProtocol.getMoblContentUrl(), "document"));
								builder.post(RequestBody.create(new Gson().toJson(payload), MediaType.parse("application/json; charset=utf-8")));
								Request req = builder.build();
								new Thread(() -> MCProtocol.performRequest(req, loadingDocument::onDocumentContentReceived)).start();
							} else {
								// display error dialog
								FMSActivity activity = FMSActivity.foregroundActivity;
								if (activity != null) {
									int titleId;
									int messageId;
									if ((document.newOperatingMode.get() == 2) || (document.newOperatingMode.get() == 3)) {
										titleId = R.string.alert_install_incomplete_title;
										messageId = R.string.alert_install_incomplete_message;
									} else {
										titleId = R.string.alert_online_only_title;
										messageId = R.string.alert_online_only_message;
									}
									activity.runOnUiThread(() -> {
										FMSAlertController alertController = new FMSAlertController(activity, titleId, messageId, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
										alertController.actions.add(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
										alertController.show();
									});
								}
							}
						}
					} while (cursor.moveToNext() && !cursor.isAfterLast());
				}
				cursor.close();
			}
			// Runs right after the synchronous load. For an article fetched online, the content
			// has not arrived yet at this point.
			document.processHTML(sqLiteDatabaseManager);

			// Orders rows by index_id, so the anchor map follows document order. If two sections
			// share a title, the later anchor replaces the earlier one but keeps the first
			// position.
			String sqlDocumentMap =
					"SELECT afs.title, asa.anchor_name FROM article_full_section afs, article_section_anchor asa WHERE afs.article_id = "
							+ mcDocumentId.packedId() + "  and asa.article_id = afs.article_id and asa.anchor_id = afs.anchor_id order by afs.index_id;";

			Cursor mapCursor = sqLiteDatabaseManager.executeRequest(sqlDocumentMap);
			if(mapCursor != null) {
				if (mapCursor.moveToFirst()) {
					do {
						// Stops filling the map early if the current thread has been interrupted.
						if (Thread.currentThread().isInterrupted())
							break;

						String title = mapCursor.getString(mapCursor.getColumnIndexOrThrow("title"));
						String anchorName = mapCursor.getString(mapCursor.getColumnIndexOrThrow("anchor_name"));
						document.mTitleAnchorNameAnchor.put(title, anchorName);
					} while (mapCursor.moveToNext() && !mapCursor.isAfterLast());
				}
				mapCursor.close();
			}

			// Search data is prepared and this fragment is registered for document change
			// callbacks before any rendering happens.
			document.fillSearchData();
			document.onDocumentChangedListener = this;

			// Load topic note
			MCApplication application = MCApplication.getInstance();
			// Topic notes are loaded only for the application's default content id.
			if (contentId.equals(application.getDefaultContentId())) {
				String documentAn = document.documentId.moblId();
				String noteFilename = "articleNote_" + documentAn + ".json";
				AtomicReference<MCStandardTopicNote> topicNoteObj = new AtomicReference<>();
				// do-while(false) lets each precondition break straight out to the point where the
				// reference is read.
				do {
					if (!FMSUtils.isOnline()) {
						break;
					}

					MCStandardTopicNote oldTopicNote = null;

					// A cached note file lets the first render use the cached note without
					// waiting. With no file, wait stays true and the network fetch is joined. An
					// empty cached file still clears wait, even though no note is set.
					File noteFile = new File(application.getUserCacheDirectory(), noteFilename);
					boolean wait = true;
					if (noteFile.exists()) {
						String oldStringTopicNote = FMSDate.stringFromFile(noteFile);
						if (!oldStringTopicNote.isEmpty()) {
							Gson gsonUtil = new Gson();
							oldTopicNote = gsonUtil.fromJson(oldStringTopicNote, MCStandardTopicNote.class);
							topicNoteObj.set(oldTopicNote);
						}

						wait = false;
					}

					String topicNoteUrl = application.getResources().getString(R.string.syvirex_topic_note_url_format);
					// Stops before any request if the URL format resource is empty or no
					// authorization token is cached.
					if (TextUtils.isEmpty(topicNoteUrl)) {
						break;
					}

					if (application.getAccountHelper().getCachedAuthorizationToken() == null) {
						break;
					}

					String url = String.format(topicNoteUrl, documentAn);
					Request.Builder builder = new Request.Builder();
					builder.url(url);
					if (oldTopicNote != null) {
						// The header asks only for a note newer than the cached lastUpdate plus
						// one second. getTimeZone does not recognise the ID "Z" and returns GMT,
						// so the header is formatted in GMT.
						Date date = FMSDate.dateFromISO8601String(oldTopicNote.getLastUpdate(), null);
						if (date != null) {
							date.setTime(date.getTime() + 1000); // make 1 second bigger
							// format the date to the correct if-modified-since header value
							DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
							format.setTimeZone(TimeZone.getTimeZone("Z"));
							String dateString = format.format(date);
							builder.addHeader("If-Modified-Since", dateString);
						}
					}
					builder.get();

					Request request = builder.build();
					OkHttpClient client = application.sharedHttpClient();

					// The fetch thread gets the reference and the cache file. When wait is true
					// the UI thread blocks in join until the thread finishes.
					Thread t = new Thread(() -> MCStandardTopicNote.fetch(client, request, topicNoteObj, noteFile));
					t.start();
					if (wait) {
						try {
							t.join();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} while (false);

				// After a join this holds whatever the fetch stored. Without a join it holds the
				// cached note, and a later update by the background thread is not read again here.
				topicNote = topicNoteObj.get();
			}

			String title = document.title;

			// Times the history insert and logs it only when it takes more than 10 ms.
			long time = System.currentTimeMillis();
			// add to recent articles
			historyStorage.addToHistory(mcDocumentId, title);
			long millis = System.currentTimeMillis() - time;
			if (millis > 10) {
				FMSLog.i("MCArticleFragment.onViewCreated() : addToHistory took " + millis + "ms");
			}
			// create bookmark
			bookmark = new MCBookmark(mcDocumentId, title, new Date());

			// log article view
			String pubType = document.topicTypeLabel.trim();
			HashMap<String, Object> eventMap = new HashMap<>();
			eventMap.put("pub_type", pubType);
			eventMap.put("title", document.title);
			// The record identifier is the prefix resource followed by the mobl id, lowercased.
			String an = (getString(R.string.dmp_an_prefix) + mcDocumentId.moblId()).toLowerCase();
			eventMap.put("record_an", an);
			// is_free_preview is added as false only when the default content id is not "dha".
			if (!MCApplication.getInstance().getDefaultContentId().equals("dha")) {
				eventMap.put("is_free_preview", Boolean.FALSE);
			}
			eventMap.put("segment", "content");
			eventMap.put("appearance", application.systemDarkMode == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light");
			addAnalyticsEvent("Topic - viewed", eventMap);
		}

		// Hidden at start. fullScreenOff makes it visible again.
		ImageView imageView = view.findViewById(R.id.sectionsImageView);
		imageView.setVisibility(View.GONE);

		searchBarContainer = view.findViewById(R.id.searchBarContainer);
		searchBarEditText = view.findViewById(R.id.searchBarEditText);
		// Non-empty text, when not blocked, logs the search, highlights every match and moves to
		// the next one. Empty or blocked text clears the search; clearMatches is called only on
		// API 18 and above, and an extra redraw sequence runs only on API 19.
		searchBarEditText.addTextChangedListener(new FMSClearableEditText.TextWatcher(searchBarEditText) {
			@Override
			public void textDidChange(String oldText, String newText) {
				if (!blockSearch && !newText.isEmpty()) {
					logFindOnPageInitiatedEvent(newText);

					mWebview.findAllAsync(newText);
					mWebview.findNext(true);
				} else {
					mWebview.findAllAsync(null);
					int sdk = Build.VERSION.SDK_INT;
					if (sdk >= 18)
						mWebview.clearMatches();
					// 4.4.2 workaround
					if (sdk == 19) {
						mWebview.invokeZoomPicker();
						mWebview.dispatchWindowVisibilityChanged(View.GONE);
						mWebview.dispatchWindowVisibilityChanged(View.VISIBLE);
						mWebview.invokeZoomPicker();
					}
				}
			}
		});
		ImageView searchBarUpButton = view.findViewById(R.id.searchBarUpButton);
		searchBarUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logFindOnPageClickedEvent(false);

				mWebview.findNext(false);
			}
		});
		ImageView searchBarDownButton = view.findViewById(R.id.searchBarDownButton);
		searchBarDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logFindOnPageClickedEvent(true);

				mWebview.findNext(true);
			}
		});
		ImageView searchBarCloseButton = view.findViewById(R.id.searchBarCloseButton);
		// blockSearch is raised around clearing the text so that the watcher clears the matches
		// without logging an analytics event.
		searchBarCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				blockSearch = true;
				searchBarEditText.setText("");
				blockSearch = false;
				stopClassicSearch();
			}
		});

		fullscreenVideoView = view.findViewById(R.id.fullscreenVideoView);
		FMSTextView title = view.findViewById(R.id.document_title_textview);
		title.setText(document.title);

		titleLayout = view.findViewById(R.id.document_root_titlebar);
		mWebview = view.findViewById(R.id.document_article_webview);
		// Set again to SCROLLBARS_OUTSIDE_OVERLAY further down, and the later call is the one that
		// takes effect.
		mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		JavaScriptInterface jsi = new JavaScriptInterface();
		jsi.setListener(this);
		// Page scripts reach this fragment's DocumentInteractionsListener methods through the
		// global object named "JavaScriptInterface".
		mWebview.addJavascriptInterface(jsi, "JavaScriptInterface");

		// Tell the client to use the delegate methods
		FMSDelegatingWebViewClient client = new FMSDelegatingWebViewClient(this);
		mWebview.setWebViewClient(client);

		// Make the browser capable of mimicing what we need
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// File access stays on because loadContent uses a file: base URL in the content's database
		// folder. Universal and file-URL cross access stay off.
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(true);

		// Returning true consumes every long press on the WebView.
		mWebview.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// disable long click for webview
				return true;
			}
		});

		FMSDelegatingWebChromeClient fmsDelegatingWebChromeClient = new FMSDelegatingWebChromeClient(this);
		mWebview.setWebChromeClient(fmsDelegatingWebChromeClient);

		mWebview.getSettings().setUseWideViewPort(true);

		mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.setScrollbarFadingEnabled(false);

		moreView = view.findViewById(R.id.moreView);
		if (moreView != null) {
			moreView.setVisibility(View.GONE);

			// The more panel's bottom padding follows the bottom system bar inset, and the insets
			// are consumed there.
			ViewCompat.setOnApplyWindowInsetsListener(moreView.bottomPadding, new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
					v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBarInsets.bottom);

					return WindowInsetsCompat.CONSUMED;
				}
			});

			moreView.setAboutRunnable(new Runnable() {
				@Override
				public void run() {
					FMSNavigationController navigationController = getNavigationController();
					if (navigationController != null) {
						DMXAboutThisDocFragment fragment = new DMXAboutThisDocFragment();
						fragment.setDocId(document.documentId);
						fragment.setTitle(document.title);
						fragment.setResources(document.mResources);
						navigationController.setNavigationBarHidden(false);
						navigationController.push(fragment, true);
					}
				}
			});

			// The About row is hidden for the publication types listed in onCreate.
			if (pubTypesToHideAbout.contains(document.pubType)) {
				moreView.aboutLayout.setVisibility(View.GONE);
			}

			moreView.setTopicFeedbackRunnable(new Runnable() {
				@Override
				public void run() {
					showTopicFeedback(null);
				}
			});

			// Shares plain text, with the article title used as both the subject and the body.
			moreView.setShareRunnable(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, document.title);
					intent.putExtra(Intent.EXTRA_TEXT, document.title);
					startActivity(Intent.createChooser(intent, null));
				}
			});

			moreView.setCloseRunnable(new Runnable() {
				@Override
				public void run() {
					moreView.setVisibility(View.GONE);
				}
			});
		}

		// Cleared before rendering so that viewDidAppear defers any requested URL until
		// onPageFinished.
		isPageFinished = false;
		loadContent();

		// Shows the toolbar and navigation bar for the article. The result of getNavigationItem is
		// not used.
		FMSNavigationController navigationController = getNavigationController();
		if (navigationController != null) {
			navigationController.setToolbarHidden(false);
			navigationController.setNavigationBarHidden(false);
			getNavigationItem();
		}
	}

	@Override
	public void viewDidAppear(boolean animated) {
		// A "urlToLoad" argument is always stored as pending. It is loaded here only if the page
		// has already finished; otherwise onPageFinished loads it.
		Bundle args = this.getArguments();
		if (args != null && args.containsKey("urlToLoad")) {
			String urlString = args.getString("urlToLoad");
			if (urlString != null) {
				urlToLoadWhenFinished = urlString;
				if (isPageFinished) {
					mWebview.loadUrl(urlToLoadWhenFinished);
				}
			}
		}
	}

	@Override
	public boolean handleBackButton() {
		// An open more panel is closed first and the back press is consumed. Otherwise
		// fullScreenOff restores the sections image and the default handling runs.
		if (moreView != null && moreView.getVisibility() == View.VISIBLE) {
			Runnable closeRunnable = moreView.getCloseRunnable();
			if (closeRunnable != null) {
				closeRunnable.run();
				return true;
			}
		}
		fullScreenOff();

		return super.handleBackButton();
	}

	@Override
	public ArrayList<FMSBarButtonItem> getToolbarItems() {
		// Five buttons, in the order index, find, bookmark, text size and more, separated and
		// bordered by six flexible spaces.
		ArrayList<FMSBarButtonItem> toolbarItems = new ArrayList<>();

		MCMainActivity activity = (MCMainActivity)getActivity();
		if (activity != null) {
			toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
			Drawable drawableIndex = activity.getDrawable(R.drawable.dmx_article_toolbar_index);
			toolbarItems.add(new FMSBarButtonItem(activity, drawableIndex, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCArticleFragment.this.index();
				}
			}));
			toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
			Drawable drawableFind = activity.getDrawable(R.drawable.dmx_article_toolbar_find);
			toolbarItems.add(new FMSBarButtonItem(activity, drawableFind, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startClassicSearch();
					updateToolbar();
				}
			}));
			toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
			Drawable drawableBookmark;
			// The icon reflects the bookmark state at the moment the items are built.
			if (bookmarkStorage.getBookmarks().contains(bookmark)) {
				drawableBookmark = activity.getDrawable(R.drawable.dmx_article_toolbar_remove_bookmark);
			} else {
				drawableBookmark = activity.getDrawable(R.drawable.dmx_article_toolbar_add_bookmark);
			}
			toolbarItems.add(new FMSBarButtonItem(activity, drawableBookmark, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adding or removing the bookmark runs on a separate thread. updateToolbar
					// then rebuilds the items, which runs the contains check again.
					MCBookmarkStorage.MCBookmarkThread thread = new MCBookmarkStorage.MCBookmarkThread(activity);
					if (bookmarkStorage.getBookmarks().contains(bookmark)) {
						thread.setRunnableType(MCBookmarkStorage.MCBookmarkThread.RunnableType.REMOVE);
					} else {
						thread.setRunnableType(MCBookmarkStorage.MCBookmarkThread.RunnableType.ADD);
					}
					thread.setBookmark(bookmark);
					thread.start();
					updateToolbar();
				}
			}));
			toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
			Drawable drawableTextSize = activity.getDrawable(R.drawable.dmx_article_toolbar_text_size);
			toolbarItems.add(new FMSBarButtonItem(activity, drawableTextSize, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCArticleFragment.this.textSize();
				}
			}));
			toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
			Drawable drawableMore = activity.getDrawable(R.drawable.dmx_article_toolbar_more);
			toolbarItems.add(new FMSBarButtonItem(activity, drawableMore, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCArticleFragment.this.more();
				}
			}));
			toolbarItems.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
		}

		return toolbarItems;
	}

	@Override
	public ArrayList<FMSBarButtonItem> getRightItems() {
		// The DynaAI button appears only when the application enables it. The classic search
		// button is always added.
		ArrayList<FMSBarButtonItem> items = new ArrayList<>();
		MCApplication application = MCApplication.getInstance();
		if (application.useDynaAI()) {
			FMSBarButtonItem item = newDynaAIBarButtonItem(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyDynaAISearchStarted();
				}
			});
			items.add(item);
		}
		// classic search always visible
		items.add(newClassicSearchBarButtonItem(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyClassicSearchStarted();
			}
		}));

		return items;
	}

	/**
	 * Registers this fragment as a global layout listener on the activity's content root, so
	 * onGlobalLayout can install the search bar insets handler.
	 */
	void startClassicSearch() {
		MCMainActivity mainActivity = (MCMainActivity)getActivity();
		if (mainActivity != null) {
			mainActivity.onClassicSearchStarted();
			searchBarContainer.setVisibility(View.VISIBLE);

			searchBarEditText.requestFocus();
			mainActivity.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(this);
		}
	}

	/**
	 * Hides the search bar and clears highlights. It does not remove the layout listener, which is
	 * removed in onPause.
	 */
	public void stopClassicSearch() {
		MCMainActivity mainActivity = (MCMainActivity)getActivity();
		if (mainActivity != null) {
			mainActivity.onClassicSearchStopped();
			searchBarContainer.setVisibility(View.GONE);
			mWebview.clearMatches();
		}
	}

	public void logFindOnPageClickedEvent(boolean findNext) {
		HashMap<String, Object> eventMap = new HashMap<>();
		eventMap.put("search_term", searchBarEditText.getText().toString());
		eventMap.put("record_an", document.documentId.moblId());
		eventMap.put("title", document.title);
		if (findNext) {
			eventMap.put("affordance", "next");
		} else {
			eventMap.put("affordance", "previous");
		}
		addAnalyticsEvent("Find on Page - clicked", eventMap);

		FMSLog.v("Find on Page - clicked" + eventMap);
	}

	/**
	 * For example, typing "a" and then "ab" one second later logs only "a". "ab" is logged if
	 * typed three or more seconds after "a". The same term twice in a row is never logged.
	 */
	public void logFindOnPageInitiatedEvent(String searchTerm) {
		long now = System.currentTimeMillis();

		// log at most every three seconds and never the same term twice in a row
		if (now >= lastFindOnPageEventTime + 3000 && !this.lastFindOnPageEventSearchTerm.equals(searchTerm)) {
			lastFindOnPageEventTime = now;
			lastFindOnPageEventSearchTerm = searchTerm;

			HashMap<String, Object> eventMap = new HashMap<>();
			eventMap.put("search_term", searchTerm);
			eventMap.put("record_an", document.documentId.moblId());
			eventMap.put("title", document.title);
			addAnalyticsEvent("Find on Page - initiated", eventMap);

			FMSLog.v("Find on Page - initiated" + eventMap);

			// Three seconds after a logged search, isTextMatch runs the search again to record the
			// match count.
			Handler handler = new Handler();
			handler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							MCArticleFragment.this.isTextMatch();
						}
					},
					3000);
		}
	}

	public void changeImgSrc(Integer element, String base64) {
		ValueCallback<String> valueCallback = new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				FMSLog.v("value return: " + value);
			}
		};
		// Calls the page function changeImgSrc with the element index and the base64 data, both as
		// single-quoted strings. The result is only logged.
		final String javascriptCommand = "changeImgSrc('" + element.toString() + "','" + base64 + "');";
		mWebview.evaluateJavascript(javascriptCommand, valueCallback);
	}

	public void loadContent() {
		String content;
		// The topic note is merged into the HTML on every render, so a reload picks up the current
		// note and text size.
		content = document.getHtmlContent(topicNote);

		String contentId;
		if (document != null) {
			contentId = document.documentId.contentId;
		} else {
			MCApplication application = MCApplication.getInstance();
			contentId = application.getDefaultContentId();
		}

		// The base URL is the content's database folder as a file URI with a trailing slash. A
		// relative path such as img/a.png therefore resolves inside that folder.
		File databaseFolder = MCStorageHelper.getInstance().getDatabaseFolderForContentId(contentId);
		Uri baseUri = Uri.fromFile(databaseFolder);
		String baseUrl = baseUri.toString() + "/";
		mWebview.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
		// Every render rechecks for missing assets, and a finished download triggers another
		// render.
		startDownloadMissingAssets();

		// Installed again on each load and replacing the previous listener. On key-up of Back it
		// steps back in WebView history when there is history to go back to.
		mWebview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()
						== KeyEvent.ACTION_UP && mWebview.canGoBack()) {
					mWebview.goBack();
					return true;
				}

				return false;
			}
		});
	}

	@Override
	public void sectionsDidChange() {
		// Listener calls from the page may arrive off the main thread, so this and the following
		// view updates are posted with runOnUiThread.
		final Activity activity = (MCMainActivity) getActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					loadContent();
				}
			});
	}

	@Override
	public void domReady() {
		final Activity activity = (MCMainActivity) getActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The native title bar is shown only until the page reports that its DOM is
					// ready.
					titleLayout.setVisibility(View.GONE);
				}
			});
	}

	@Override
	public void openPercLink(String Database, String AN) {
		MCApplication application = MCApplication.getInstance();
		// Retrieve App token
		String appToken = application.getAppToken();
		// With an app token, the login URL gets the database, the accession number and the token
		// as query parameters, and it opens in the activity's web browser. Without a token, an
		// alert is shown instead.
		if (appToken != null) {
			Uri.Builder builder = Uri.parse("https://search.vendor.example/login.aspx").buildUpon();
			builder.appendQueryParameter("direct", "true");
			builder.appendQueryParameter("db", Database);
			builder.appendQueryParameter("AN", AN);
			builder.appendQueryParameter("site", "perc-live");
			builder.appendQueryParameter("authType", "trustedApp");
			builder.appendQueryParameter("appToken", appToken);
			Uri uri = builder.build();
			activity.showWebBrowser(uri);
		} else {
			FMSAlertController alertController = new FMSAlertController(activity, R.string.dmp_perc_link_failed_alert_title, R.string.dmp_perc_link_failed_alert_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

			FMSAlertAction action = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
			alertController.actions.add(action);
			alertController.show();
		}
	}

	@Override
	public void fullScreenOn() {
		final Activity activity = (MCMainActivity) getActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					ImageView imageView = (ImageView)getActivity().findViewById(R.id.sectionsImageView);
					if (imageView != null)
						imageView.setVisibility(View.GONE);
				}
			});
	}

	@Override
	public void fullScreenOff() {
		final Activity activity = (MCMainActivity) getActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					ImageView imageView = (ImageView)getActivity().findViewById(R.id.sectionsImageView);
					if (imageView != null)
						imageView.setVisibility(View.VISIBLE);
				}
			});
	}

	@Override
	public void regulatoryAuthorityChanged() {
		// Drops the section tree and re-renders, using the activity field without a null check.
		nestedList = null;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				loadContent();
			}
		});
	}

	@Override
	public void requestAuthorization() {
		final MCMainActivity activity = (MCMainActivity) getActivity();
		if (activity != null) {
			getNavigationController();
		}
	}

	/**
	 * Searches the page again for the current term and records the number of matches.
	 */
	private void isTextMatch() {
		View view = getView();
		if (view == null)
			return;
		// The search field is looked up again from the current view. If the view is gone, nothing
		// happens.
		FMSEditText searchBarEditText = (FMSEditText)view.findViewById(R.id.searchBarEditText);
		String mSearchWords = "";
		if (searchBarEditText != null)
			mSearchWords = searchBarEditText.getText().toString();
		mWebview.findAll(mSearchWords);
		try {
			// The find listener is installed through reflection and stores the total number of
			// matches. Any reflection failure is ignored.
			Class.forName("android.webkit.WebView")
					.getMethod("setFindListener", WebView.FindListener.class)
					.invoke(mWebview, new WebView.FindListener() {
						public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
							mSearchAmount = numberOfMatches;
						}
					});
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onPageFinished(FMSDelegatingWebViewClient client, WebView view, final String url) {
		// The base handling runs first. Then the WebView becomes visible and the page is marked
		// finished.
		client.super_onPageFinished(view, url);
		mWebview.setVisibility(View.VISIBLE); // We now show the WebView, after load is finished
		isPageFinished = true;
		// The pending URL is cleared before it is loaded, so finishing that load does not load it
		// a second time.
		if (urlToLoadWhenFinished != null) {
			String urlToLoad = urlToLoadWhenFinished;
			urlToLoadWhenFinished = null;
			mWebview.loadUrl(urlToLoad);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
		Uri uri = request.getUrl();
		String urlString = uri.toString();
		String scheme = uri.getScheme();
		// Every scheme case returns true, so the WebView itself never navigates to a link.
		switch (scheme) {
			case "dmpr": {
				String linkString = urlString.replace("dmpr://", "");
				String idString = linkString.split("#")[0];
				if (idString.length() > 0) {
					int documentId = 0;
					try {
						documentId = Integer.parseInt(idString.split("#")[0]);

						String anchor = "";
						if (linkString.split("#").length > 1)
							anchor = linkString.split("#")[1];
						MCApplication application = MCApplication.getInstance();
						String defaultContentId = application.getDefaultContentId();
						MCDocumentId relatedmcDocumentId = new MCDocumentId(defaultContentId, documentId);
						activity.openDocumentWithAnchorTitleAndSearchTerm(relatedmcDocumentId, anchor, null, null);
						LinkedHashMap<String, String> editedMetaData = new LinkedHashMap<>();
						editedMetaData.put("document-id", String.valueOf(documentId));
						editedMetaData.put("syvirex-id", relatedmcDocumentId.moblId());
						editedMetaData.put("mobl-id", relatedmcDocumentId.moblId());
						editedMetaData.put("content-id", defaultContentId);
						if (anchor != null && anchor.length() > 0) {
							editedMetaData.put("anchor", anchor);
						}
						telemetry.addEntry("dm-opened-from-results", editedMetaData);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				return true;
			}
			case "dmpe": {
				// host identifies the document, fragment is the anchor
				String linkString = uri.getHost();
				ArrayList<String> contentIds = MCApplication.getInstance().getContentIds();
				Iterator<String> iterator = contentIds.iterator();

				MCDocumentId relatedmcDocumentId = null;
				do {
					if (iterator.hasNext()) {
						String contentId = (String)iterator.next();
						relatedmcDocumentId = new MCDocumentId(contentId, linkString);
					} else {
						// can't find a proper content id for this link
						return true;
					}
				} while (relatedmcDocumentId.packedId() == 0);

				String anchor = null;
				String fragment = uri.getFragment();
				if (fragment != null) {
					// Unlike dmpr links, this anchor is passed on with a leading "#".
					anchor = "#" + fragment;
				}
				activity.openDocumentWithAnchorTitleAndSearchTerm(relatedmcDocumentId, anchor, null, null);
				break;
			}
			case "http":
			case "https": {
					// Web links open through an external builder with the primary color on its
					// toolbar.
					WheelScroller intent = new WheelScroller();
					intent.setToolbarColor(getResources().getColor(R.color.mcPrimaryColor));
					intent.build().launchUrl(activity, uri);
				}
				break;
		}

		return true;
	}

	public void startDownloadMissingAssets() {
		if (document != null) {
			// The observer is replaced rather than added, so at most one download observer exists.
			ArrayList<MCDocumentId> assetsToDownload = document.getAssetsToDownload();
			if (!assetsToDownload.isEmpty()) {
				notificationCenter.removeObserver(assetDownloadObserver);
				assetDownloadObserver = notificationCenter.addObserver("MCNotification", notification -> MCArticleFragment.this.assetDownloadFinished());
				// The downloader is created once for this fragment. A new download list is applied
				// only when no download is running; otherwise the running download continues and
				// the new list is not applied.
				if (assetDownloadManager == null || !assetDownloadManager.isRunning) {
					if (assetDownloadManager == null) {
						String contentId = document.documentId.contentId;
						assetDownloadManager = new MCOnDemandAssetsDownloader(contentId);
					}
					assetDownloadManager.itemsForDownload = assetsToDownload;
					assetDownloadManager.startDownload();
				}
			}
		}
	}

	private void assetDownloadFinished() {
		final MCMainActivity activity = (MCMainActivity) getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					loadContent();
				}
			});
		}
	}

	/* Index button toolbar */
	protected void index() {
		// The single-top flag reuses an index activity already on top. The section JSON, current
		// anchor and title go along as extras.
		Intent intent = new Intent(this.getActivity(), MCDocumentIndexActivity.class);
		intent.setAction(Intent.ACTION_RUN);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(MCDocumentIndexFragment.PASSED_VALUE_SECTIONS, sectionsJson);
		intent.putExtra(MCDocumentIndexFragment.PASSED_VALUE_SECTION, currentSection);
		intent.putExtra(MCDocumentIndexFragment.PASSED_VALUE_TITLE, document.title);
		startActivity(intent);
	}

	/* Text button in toolbar */
	protected void textSize() {
		FMSNavigationController navController = getNavigationController();
		if (navController != null) {
			DMXTextSizeSettingsFragment textFragment = new DMXTextSizeSettingsFragment();
			navController.push(textFragment, true);
		}
	}

	/* More button in toolbar */
	protected void more() {
		// Closes find-on-page before showing the more panel.
		stopClassicSearch();

		if (moreView != null) {
			moreView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSectionSelected(String sectionAnchor) {
		currentSection = sectionAnchor;
	}

	@Override
	public void onSectionsReceived(String jsonSections) {
		sectionsJson = jsonSections;

		// If the JSON is malformed, the list stays null and null is passed on to build the section
		// tree.
		ArrayList<JsonModelSection> jsonModelSections = null;
		try {
			Gson gson = new Gson();
			jsonModelSections = gson.fromJson(jsonSections, new TypeToken<ArrayList<JsonModelSection>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		nestedList = NLevelItem.getNestedListFromSectionList(activity, jsonModelSections);
		
		if (document != null && timer != null)
			FMSLog.v("Sections for docId: " + document.documentId.packedId() + " loaded in: " + timer.timeSinceStart());
	}

	/*
     * WebChromeClient Methods
     */

	@Override
	public void onHideCustomView() {
		// Reverses onShowCustomView. Screens under 7 inches return to sensor portrait, while
		// larger screens keep the full-sensor orientation set while the video was shown.
		if (customView != null) {
			// Remove the custom view from its container.
			fullscreenVideoView.removeView(customView);
			fullscreenVideoView.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
			customView = null;
			customViewCallback = null;
			getNavigationController().setNavigationBarHidden(false);

			boolean largeScreen = activity.getScreenSizeInInches() >= 7.0;
			if (!largeScreen) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}

			Window window = activity.getWindow();
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			// On API 30 and above, the system bars are also shown through the insets controller.
			if (Build.VERSION.SDK_INT >= 30) {
				// Use WindowInsetsController methods
				WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, fullscreenVideoView);
				insetsController.show(WindowInsetsCompat.Type.systemBars());
			}
		}
	}

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
		// If a custom view is already showing, the stored callback is told it is hidden and the
		// new view is ignored.
		if (customView != null) {
			this.customViewCallback.onCustomViewHidden();
			return;
		}
		// Add the custom view to its container.
		this.customView = view;
		fullscreenVideoView.addView(customView);
		fullscreenVideoView.setVisibility(View.VISIBLE);

		this.customViewCallback = customViewCallback;

		// allow any orientation while showing custom view
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		getNavigationController().setNavigationBarHidden(true);

		Window window = activity.getWindow();
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= 30) {
			// Use WindowInsetsController methods
			WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, fullscreenVideoView);
			insetsController.hide(WindowInsetsCompat.Type.systemBars());
		}
	}

	@Override
	public boolean onConsoleMessage(FMSDelegatingWebChromeClient client, ConsoleMessage message) {
		if (message != null && message.message() != null) {
			String string = "Chrome console message: " + message.message();
			if(message.sourceId() != null && !message.sourceId().isEmpty()) {
				string += "\nsource: " + message.sourceId() + " line: " + message.lineNumber();
			}
			FMSLog.d(string);
		}
		return true;
	}

	@Override
	public void addAnalyticsEvent(String eventType, HashMap<String, Object> attributeMap) {
		Trace.logEvent(eventType, attributeMap);
	}

	/**
	 * The screenshot may be null, which is what the more panel passes. The feedback carries the
	 * article id, the title and the current section anchor.
	 */
	public void showTopicFeedback(File screenshot) {
		DMXSettingsFeedbackFragment feedback = new DMXSettingsFeedbackFragment();
		feedback.screenshotFile = screenshot;
		final MCTopicFeedbackDetails feedbackDetails = new MCTopicFeedbackDetails();
		feedbackDetails.id = document.documentId.moblId();
		feedbackDetails.title = document.title;
		feedbackDetails.section = currentSection;
		feedback.feedbackDetails = feedbackDetails;

		FMSNavigationController navigationController = getNavigationController();
		if (navigationController != null) {
			navigationController.setNavigationBarHidden(false);
			navigationController.push(feedback, true);
		}
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so the layout listener lives only while the
		// fragment is resumed.
		activity.findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		ViewCompat.setOnApplyWindowInsetsListener(searchBarContainer, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBarInsets.bottom);

				return WindowInsetsCompat.CONSUMED;
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (urlToLoadWhenFinished != null) {
			outState.putString("MCArticleFragment.urlToLoadWhenFinished", urlToLoadWhenFinished);
		}

		// The scroll offset is always saved, so the WebView must exist by the time state is saved.
		outState.putInt("MCArticleFragment.scrollY", mWebview.getScrollY());
	}
}
