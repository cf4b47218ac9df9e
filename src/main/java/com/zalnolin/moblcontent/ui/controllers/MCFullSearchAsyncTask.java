/*
 * Runs a search for the user's entry off the UI thread and hands the merged results to the search
 * results screen. doInBackground splits the entry into words. It asks the remote search service
 * for each document type through performDMPMedsApiSearch, when not in offline mode and a token is
 * present. It searches each local content database through performSearchTerms when that yields
 * nothing. provideSearchResultPerBuild turns the merged id-to-weight map into typed documents,
 * then a full-phrase scan boosts local matches and the lists are sorted. The per-type response
 * lists and the needToPerformOfflineSearch flag are shared by these steps, the copy constructor
 * and onPostExecute.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.core.view.MenuHostHelper;
import androidx.emoji2.text.MetadataRepo;
import androidx.fragment.app.Fragment$$ExternalSyntheticLambda0;
import androidx.tracing.Trace;
import androidx.work.impl.WorkerWrapper$Builder;

import com.amplitude.api.DeviceInfo;
import com.amplitude.api.MiddlewareRunner;
import com.auth0.android.Auth0;
import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMPMedsApiSearchRequest;
import com.zalnolin.dmx.DMPMedsApiSearchResponse;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.dmx.DMXVideoDocument;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCArticleDocument;
import com.zalnolin.moblcontent.data.MCCalculatorDocument;
import com.zalnolin.moblcontent.data.MCCustomDocument;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCFullSearchResultItem;
import com.zalnolin.moblcontent.data.MCImageDocument;
import com.zalnolin.moblcontent.data.MCPerformanceMetrics;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.utils.MCTimer;
import com.google.firebase.messaging.Store;
import com.google.gson.Gson;

import de.greenrobot.dao.internal.LongHashMap$Entry;

import io.sentry.Breadcrumb;
import io.sentry.IScopes;
import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.SpanStatus;
import io.sentry.TransactionContext;
import io.sentry.TransactionOptions;
import io.sentry.hints.SessionStartHint;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.lingala.zip4j.core.HeaderReader;

import okhttp3.FormBody$Builder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class MCFullSearchAsyncTask extends AsyncTask<JSONObject, Void, MCFullSearchResultItem>
{  
  /**
   * The raw entry as typed; doInBackground splits it into words, performSearchTerms uses it as the
   * title prefix, and it is stored on the result for recent searches and analytics.
   */
  public final String             searchTerm;
  public final LinkedHashMap      filters;
  /**
   * Read once at construction; when true, doInBackground never contacts the remote service and the
   * results come from the local search.
   */
  public final boolean            isOfflineMode;
  public final SessionStartHint   telemetry = SessionStartHint.getInstance();
  public final Auth0              accountHelper = Auth0.getInstance();
  /**
   * True when results must come from the local databases; performDMPMedsApiSearch sets it before
   * each request and doInBackground clears it only when the online map is non-empty. onPostExecute
   * reads it through the controller's task to decide on the offline indicator.
   */
  public boolean                  needToPerformOfflineSearch;
  /**
   * Pages of service responses for one document type, oldest first; performDMPMedsApiSearch
   * appends each successful page and uses the last one to request the next, and doInBackground
   * exposes the last one as that type's state.
   */
  public ArrayList                medsApiImageSearchResponses;
  public ArrayList                medsApiVideoSearchResponses;
  public ArrayList                medsApiArticleSearchResponses;
  public ArrayList                medsApiCalculatorSearchResponses;

  /**
   * onPostExecute casts its middlewares field to MCSearchResultsController, so the results can
   * only be shown when that controller is stored there; a null listener skips all UI work.
   */
  public final MiddlewareRunner mSearchListener;
  
  /**
   * When one of these is true, the service requests for the other three types are skipped, while
   * the pages already held for them are still resolved to documents.
   */
  public boolean onlyFetchImages;
  public boolean onlyFetchCalculators;
  public boolean onlyFetchVideos;
  public boolean onlyFetchArticles;
  
  /**
   * Builds a follow-up task for the same search that shares the response lists of the given task
   * (plain field assignment, so both tasks append to the same lists), letting
   * performDMPMedsApiSearch continue from the last page of each type. Offline mode and
   * needToPerformOfflineSearch are evaluated again by the delegated constructor rather than
   * copied.
   */
  public MCFullSearchAsyncTask(MCFullSearchAsyncTask item)
  {
    this(item.searchTerm, item.filters, item.mSearchListener);
    this.medsApiArticleSearchResponses     = item.medsApiArticleSearchResponses;
    this.medsApiImageSearchResponses       = item.medsApiImageSearchResponses;
    this.medsApiVideoSearchResponses       = item.medsApiVideoSearchResponses;
    this.medsApiCalculatorSearchResponses  = item.medsApiCalculatorSearchResponses;
    this.onlyFetchArticles                 = item.onlyFetchArticles;
    this.onlyFetchImages                   = item.onlyFetchImages;
    this.onlyFetchVideos                   = item.onlyFetchVideos;
    this.onlyFetchCalculators              = item.onlyFetchCalculators;
  }
  
  public MCFullSearchAsyncTask(String searchEntry, LinkedHashMap filters,
      MiddlewareRunner mS)
  {
    this.searchTerm = searchEntry;
    this.mSearchListener = mS;
    this.filters = filters;
    // Offline mode is read only here, so changing that setting does not affect a task already
    // built.
    this.isOfflineMode = ((DeviceInfo) WorkerWrapper$Builder.getInstance().mSchedulers).get();
    // Example: offline mode off but no connectivity gives true, so the search starts out local and
    // performDMPMedsApiSearch returns null for every type.
    this.needToPerformOfflineSearch = this.isOfflineMode || !FMSUtils.isOnline();
    this.medsApiArticleSearchResponses    = new ArrayList();
    this.medsApiImageSearchResponses      = new ArrayList();
    this.medsApiVideoSearchResponses      = new ArrayList();
    this.medsApiCalculatorSearchResponses = new ArrayList();
  }
  
  /** Called on the UI thread when the thread is started. */
  @Override public final void onPreExecute()
  {
    super.onPreExecute();

    if (this.mSearchListener != null)
    {
      this.mSearchListener.getClass();
    }
  }
  
  /** Called on the background thread when the thread is started. */
  @Override public final MCFullSearchResultItem doInBackground(JSONObject... arg0)
  {
    // Local copies of the fields; the lists are the same objects performDMPMedsApiSearch appends
    // to, so they already hold the new pages when they are read below.
    ArrayList articleResponses        = this.medsApiArticleSearchResponses;
    boolean offlineMode               = this.isOfflineMode;
    ArrayList calculatorResponses     = this.medsApiCalculatorSearchResponses;
    ArrayList videoResponses          = this.medsApiVideoSearchResponses;
    ArrayList imageResponses          = this.medsApiImageSearchResponses;
    String    searchEntry             = this.searchTerm;

    FMSLog.i("MCFullSearchAsyncTask.doInBackground()");

    MCFullSearchResultItem result = null;
    
    // Start a new Sentry transaction since this runs on a separate thread.
    IScopes scopes = Sentry.getCurrentScopes();
    ISpan   span   = scopes.startTransaction(new TransactionContext("MCFullSearchAsyncTask", "task"), new TransactionOptions());
    
    // Every exit, including the early returns on cancellation, passes through finally, so the span
    // is finished on each path.
    try 
    {
      if (this.isCancelled() == true)
      {
        return result;
      }

      // Splits on runs of non-word characters. Example: "heart  attack-risk" gives heart, attack
      // and risk, and the phrase "heart attack risk"; a leading separator, as in " cat", yields an
      // empty first word.
      String[] searchTerms = searchEntry.split("\\W+");
      int wordCount = searchTerms.length;
      ArrayList<String> individualWords = new ArrayList<String>();

      String searchPhrase = "";

      for (int i = 0; i < wordCount; i++)
      {
        String word = searchTerms[i];

        individualWords.add(word);

        // The last word gets no trailing space, so words are separated by single spaces only.
        if (i == (wordCount - 1))
          searchPhrase += word;
        else
          searchPhrase += word + " ";

        // Checked per word so that a cancelled task returns its null result before any query runs.
        if (this.isCancelled() == true)
        {
          return result;
        }
      }

      FMSLog.i("Search phrase is: " + searchPhrase);

      // The breadcrumb is added to the current scopes so that later error events carry the phrase
      // that was searched.
      Breadcrumb breadcrumb = new Breadcrumb();
      breadcrumb.setLevel(SentryLevel.INFO);
      breadcrumb.setCategory("search");
      breadcrumb.setMessage("Initiated search for " + searchPhrase + ".");
      Sentry.getCurrentScopes().addBreadcrumb(breadcrumb);

      // metrics
      MCPerformanceMetrics metrics = new MCPerformanceMetrics();
      // Counters and averages start at zero because adjustWeightForFullPhraseSearch folds each
      // document into them as count-weighted running means.
      metrics.documentCount = 0;
      metrics.averageAmountForFetch = 0.0;
      metrics.averageAmountForUncompress = 0.0;
      metrics.averageAmountForSearch = 0.0;
      metrics.uncompressDocumentCount = 0;
      metrics.documentsFetchTime = 0.0;
      metrics.searchPhrase = searchPhrase;

      LinkedHashMap searchTableEntries = new LinkedHashMap();

      // The full phrase pass stops once this many seconds have passed.
      MCTimer timeoutTimer = new MCTimer(10);
      double timeout = timeoutTimer.duration;
      // The start time is set in seconds so that it matches the duration given to the timer above.
      timeoutTimer.startTime = System.currentTimeMillis() / 1000.0;

      LinkedHashMap onlineResults = null;

      FMSLog.i("App supports online search: true");
      FMSLog.i("Device is in offline mode:" + offlineMode);
      FMSLog.i("Device is considered online: " + FMSUtils.isOnline());

      // The service is queried only outside offline mode and with a non-empty token from the
      // account helper; otherwise onlineResults stays null and the local search supplies the
      // results.
      if (this.isOfflineMode == false
          && TextUtils.isEmpty(((MenuHostHelper) this.accountHelper.domainUrl).get_2()) == false)
      {
        FMSLog.i("We have an auth0 token");

        LinkedHashMap articleResults, imageResults , videoResults, calcResults;
        
        // Each type is skipped when only other types are to be fetched.
        boolean onlyArticles = onlyFetchImages      || onlyFetchVideos || onlyFetchCalculators;
        // Each call returns a map built from every page received so far for all four types, not
        // only its own, so the maps overlap and putAll keeps the latest score for a repeated id.
        // Example: with onlyFetchImages set, the article, video and calculator requests are
        // skipped and only the image request is sent.
        articleResults = this.performDMPMedsApiSearch(searchPhrase, 0, onlyArticles);
                
        boolean onlyImages = onlyFetchArticles      || onlyFetchVideos || onlyFetchCalculators;
        imageResults = performDMPMedsApiSearch(searchPhrase, 1, onlyImages);
        
        onlineResults = articleResults;
        
        // Results are null when the device went offline.
        if ( onlineResults == null )
        {
          onlineResults = imageResults;
        }
        else if ( imageResults != null )
        {
          onlineResults.putAll(imageResults);
        }
        
        boolean onlyVideos = onlyFetchImages || onlyFetchArticles || onlyFetchCalculators;
        // Only this call, with codeType 3, turns video ids unknown to the content databases into
        // video documents; the calculator call that follows leaves them out of its map, and putAll
        // keeps the ones added here.
        videoResults = performDMPMedsApiSearch(searchPhrase, 3, onlyVideos);
        
        if ( onlineResults == null )
        {
          onlineResults = videoResults;
        }
        else if ( videoResults != null )
        {
          onlineResults.putAll(videoResults);
        }
        
        boolean onlyCalcs = onlyFetchImages        || onlyFetchArticles || onlyFetchVideos;
        calcResults = performDMPMedsApiSearch(searchPhrase, 2, onlyCalcs);
        
        if ( onlineResults == null )
        {
          onlineResults = calcResults;        
        }
        else if ( calcResults != null )
        {
          onlineResults.putAll(calcResults);  
        }
      }

      // A non-empty online map replaces the local search; an empty one leaves the flag as the
      // requests set it, so the local databases are still searched.
      if (onlineResults != null)
      {
        if (onlineResults.isEmpty() == false )
        {
          this.needToPerformOfflineSearch = false;
        }
      }
    
      if (this.needToPerformOfflineSearch == true)
      {
        FMSLog.i("No pre-built results. Performing local search.");

        // Perform the search across the various database instances managed by MCApplication
        MCApplication application = MCApplication.getInstance();

        // This loop runs only when the online map was null or empty, so the local maps merged here
        // supply the results.
        Iterator iterator = application.getContentIds().iterator();
        while (iterator.hasNext() == true)
        {
          String contentId = (String) iterator.next();

          // A null map means the task was cancelled during the lookup, and it is not merged.
          LinkedHashMap searchResults = this.performSearchTerms(contentId, searchEntry, individualWords);

          if (searchResults != null)
          {
            // if we have pre built result, we want to use it in search results
            if (onlineResults != null)
              onlineResults.putAll(searchResults);
            else
              onlineResults = searchResults;
          }
        }
      } 
      
      // Provide search result per build
      result = provideSearchResultPerBuild(searchEntry, onlineResults);
      // Add online search results
      result.medsApiArticleSearchResponses      = articleResponses;
      result.medsApiImageSearchResponses        = imageResponses;
      result.medsApiVideoSearchResponses        = videoResponses;
      result.medsApiCalculatorSearchResponses   = calculatorResponses;
      
      // Add extra search table entries to result
      result.searchTableSections = searchTableEntries;
      
      // MEDS API state for each type
      if (articleResponses.isEmpty())
      {
        result.medsApiArticleState = null;
      }
      else
      {
        // The newest page of each type is its state; onPostExecute reads the article state for
        // analytics, and null marks a type with no pages.
        result.medsApiArticleState = (DMPMedsApiSearchResponse)articleResponses.get(articleResponses.size()-1);
      }
      
      if (imageResponses.isEmpty())
      {
        result.medsApiImageState = null;
      }
      else
      {
        result.medsApiImageState = (DMPMedsApiSearchResponse)imageResponses.get(imageResponses.size()-1);
      }
      
      if (videoResponses.isEmpty())
      {
        result.medsApiVideoState = null;
      }
      else
      {
        result.medsApiVideoState = (DMPMedsApiSearchResponse)videoResponses.get(videoResponses.size()-1);
      }
      
      if (calculatorResponses.isEmpty())
      {
        result.medsApiCalculatorState = null;
      }
      else
      {
        result.medsApiCalculatorState = (DMPMedsApiSearchResponse)calculatorResponses.get(calculatorResponses.size()-1);
      }
      
      // Taken after the documents are built, so this time covers the online requests, the local
      // queries and provideSearchResultPerBuild.
      metrics.documentsFetchTime = (double) timeoutTimer.timeSinceStart();

      // A cancellation at this point returns null instead of the result that was built.
      if (this.isCancelled() == true)
      {
        return null;
      }

      ArrayList<MCDocument> items = result.allItems;

      // At this point, only documents that are associated to the terms passed
      // by the user in the search field ("cat", "dog", etc) have been retrieved.
      // Now we need to do a final pass and look for documents that might
      // contain the exact phrase (and not just the terms)
      boolean performAdditionalSearch = this.needToPerformOfflineSearch == true
                                      && (timeoutTimer.timeSinceStart() > timeout) == false
                                      && individualWords.size() > 1;

      // The phrase pass runs only for local results, while time remains, and with at least two
      // words; a one-word entry skips it.
      if (performAdditionalSearch == true)
      {
        for (MCDocument item : items)
        {
          // Weights of 1000000 and above are skipped; title matches score 10000000 or just below,
          // so only concordance matches are rescanned. The timeout is checked after each document,
          // so one slow document can run past the limit.
          if (item.searchWeight < 1000000)
          {
            adjustWeightForFullPhraseSearch(item, searchPhrase, timeoutTimer, metrics);
            if (timeoutTimer.timeSinceStart() > timeout)
            {
              break;
            }
          }
        }
      }

      // output metrics 
      FMSLog.i("MCFullSearchAsyncTask: " + String.format("Search performance metric: search phrase: %s; total search time:%fs; documents count: %d; fetch documents time: %fs; actually searched documents: %d; actually uncompressed documents: %d; average amount of time to perform fetch: %fs; average amount of time to perform uncompress: %fs; average amount of time to perform search: %fs",
          metrics.searchPhrase,
          /* total search time */
          timeoutTimer.timeSinceStart(),
          /* documents count */
          items.size(),
          /* fetch documents time */
          metrics.documentsFetchTime,
          /* actually searched documents */
          metrics.documentCount,
          /* actually uncompressed documents */
          metrics.uncompressDocumentCount,
          /* average amount of time to perform fetch */
          metrics.averageAmountForFetch,
          /* average amount of time to perform uncompress */
          metrics.averageAmountForUncompress,
          /* average amount of time to perform search */
          metrics.averageAmountForSearch
          ));

      // The same figures go as string values to HeaderReader.addEntry under the key
      // full-text-search-metrics.
      HashMap metricsEntries = new HashMap();  
      metricsEntries.put("average-document-fetch-time", Double.valueOf(metrics.averageAmountForFetch).toString());
      metricsEntries.put("average-time-for-document-search", Double.valueOf(metrics.averageAmountForSearch).toString());
      metricsEntries.put("time-to-query-concordance", Double.valueOf(metrics.documentsFetchTime).toString());
      metricsEntries.put("average-time-to-uncompress-document", Double.valueOf(metrics.averageAmountForUncompress).toString());
      metricsEntries.put("documents-actually-searched", metrics.documentCount.toString());
      metricsEntries.put("number-of-matches-that-required-uncompression", metrics.uncompressDocumentCount.toString());
      metricsEntries.put("number-of-matching-documents", Integer.valueOf(items.size()).toString());
      metricsEntries.put("total-search-time", Double.valueOf(timeoutTimer.timeSinceStart()).toString());
      metricsEntries.put("search-phrase", metrics.searchPhrase);

      HeaderReader.addEntry("full-text-search-metrics", metricsEntries);

      // Sorting comes after the phrase pass has raised weights, so boosted documents move up in
      // every list.
      sortCollectionsByWeight(result);
    }
    catch (Exception e)
    {
      // Capture any exceptions in Sentry
      span.setThrowable(e);
      // The failure is recorded on the span and then rethrown, so the task still fails; only
      // unchecked exceptions can reach this point, which lets doInBackground rethrow without
      // declaring them.
      span.setStatus(SpanStatus.INTERNAL_ERROR);
      throw e;
    }
    finally
    {
      span.finish();
    }

    return result;
  }
  
  /**
   * Turns a map of document id to weight into typed documents in map order; a null map gives an
   * empty result. Type 1 becomes an article, 2 an image, 3 a calculator and 64 a video document,
   * and any other type is dropped. Each document goes into its type list and into allItems with
   * the map's weight as its searchWeight, and sorting is left to sortCollectionsByWeight.
   */
  public static MCFullSearchResultItem provideSearchResultPerBuild(String searchTerm, LinkedHashMap results) 
  {
    MCFullSearchResultItem result = new MCFullSearchResultItem();
    result.searchTerm = searchTerm;
    if ( results == null )
    {
      results = new LinkedHashMap();
    }

    HashSet categoryIds = MCApplication.getInstance().getCategoryExclusions();
    MCApplication.getInstance().getCustomDocuments();

    for (Iterator i = results.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();

      MCDocumentId documentId = (MCDocumentId) entry.getKey();

      MCSQLiteDatabaseManager.getInstanceForContentId(documentId.contentId);

      // A document whose moblId is in the category exclusions is left out of every list, allItems
      // included.
      boolean hasCategories = categoryIds.isEmpty() == false;
      boolean containsCategory = hasCategories && categoryIds.contains(documentId.moblId());
      if (categoryIds.isEmpty() == false && containsCategory == true)
          continue;
      
      switch (documentId.getType())
      {
        case 1:
        {
          MCArticleDocument item = new MCArticleDocument(documentId);
          item.fillSearchData();
          item.searchWeight = ((Integer) (entry.getValue())).intValue();
          result.articleItems.add(item);
          result.allItems.add(item);
          break;
        }
        case 2:
        {
          MCImageDocument item = new MCImageDocument(documentId);
          item.fillSearchData();
          item.searchWeight = ((Integer) (entry.getValue())).intValue();
          result.imageItems.add(item);
          result.allItems.add(item); 
          break;
        }
        case 64:
        {
          MCDocument item = DMXVideoDocument.videoDocumentForDocumentId(documentId);
          item.searchWeight = ((Integer) (entry.getValue())).intValue();
          result.videoItems.add(item);
          result.allItems.add(item);
          break;
        }
        case 3:
        {
          MCCalculatorDocument item = new MCCalculatorDocument(documentId);
          item.fillFullArticleViewData();
          item.searchWeight = ((Integer) (entry.getValue())).intValue();
          result.calcItems.add(item);
          result.allItems.add(item);
          break;
        }
      }
    }

    return result;
  }

  /**
   * Sorts all five lists in place with one comparator. Example: weights 500 "B", 500 "A" and 900
   * "C" sort as C, A, B.
   */
  public static void sortCollectionsByWeight(MCFullSearchResultItem inOutSearchResultItem)
  {
    // Highest weight first, then by title
    final Comparator<MCDocument> comparator = new Comparator<MCDocument>()
    {
      @Override
      public int compare(MCDocument obj1, MCDocument obj2)
      {
        // The arguments are swapped so higher weights come first; Integer.compare avoids the
        // overflow a subtraction would hit near Integer.MAX_VALUE, where the online scores sit.
        int comparingResult = Integer.compare(obj2.searchWeight, obj1.searchWeight);
        if (comparingResult == 0)
        {
          comparingResult = obj1.title.compareTo(obj2.title);
        }
        return comparingResult;
      }
    };
    
    inOutSearchResultItem.allItems.sort(comparator);
    inOutSearchResultItem.articleItems.sort(comparator);
    inOutSearchResultItem.imageItems.sort(comparator);
    inOutSearchResultItem.videoItems.sort(comparator);
    inOutSearchResultItem.calcItems.sort(comparator);
  }

  /** Called on the UI thread when thread is completed. */
  @Override 
  public final void onPostExecute(MCFullSearchResultItem result) 
  {
    super.onPostExecute(null);
    
    int                 selectedSegmentIndex            = 0;
    HashMap             analyticsEvent                  = null;
    SharedPreferences   preferences                     = null;
    Resources           resources                       = null;
    String              offlineSearchIndicatorResource  = null;
    String              lastSearchedDateResource        = null;
    
    // Prepare the UI items that will be shown based on the results from the search
    if (this.mSearchListener != null)
    {
      // The listener's middlewares field holds the controller, and the cast fails if anything else
      // is stored there.
      final MCSearchResultsController resultsController = (MCSearchResultsController)mSearchListener.middlewares;

      // A null tab list marks the first delivery to this controller, and the segments are rebuilt
      // from scratch. Later deliveries, such as a further page from a follow-up task, only refresh
      // the selected tab.
      if (resultsController.tabs == null) 
      {
         resultsController.tabs = new ArrayList<>(); 
         resultsController.segmentedControl.removeAllViews();
         resultsController.segmentedControl.items = new ArrayList<>();
         resultsController.segmentedControl.buttons = new ArrayList<>();

         resultsController.resultsItem = result;

         if (result != null) 
         {
           if (result.articleItems.isEmpty() == false) 
           {
             // Tab codes match performDMPMedsApiSearch's codeType values (0 articles, 3 videos, 1
             // images, 2 calculators). One tab is added per non-empty list, in this order, so the
             // i-th tab matches the i-th insertSegment call.
             resultsController.tabs.add(Integer.valueOf(0));
             resultsController.segmentedControl.insertSegment(99,resultsController.activity.getString(R.string.search_result_results));
           }
           if ( result.videoItems.isEmpty() == false ) 
           {
            resultsController.tabs.add(Integer.valueOf(3));
            resultsController.segmentedControl.insertSegment(99,resultsController.activity.getString(R.string.search_result_videos));
           }
           if ( result.imageItems.isEmpty() == false ) 
           {
             resultsController.tabs.add(Integer.valueOf(1));
             resultsController.segmentedControl.insertSegment(99, resultsController.activity.getString(R.string.search_result_images));
           }
           if ( result.calcItems.isEmpty() == false ) 
           {
             resultsController.tabs.add(Integer.valueOf(2));
             resultsController.segmentedControl.insertSegment(99, resultsController.activity.getString(R.string.search_result_calculators));
           }

           // If the parent view is available we want to hide/display it so that
           // the segmented control displays properly
           ViewParent parent = resultsController.segmentedControl.getParent();

           // The tab and list changes happen only when the control's parent is a LinearLayout; the
           // parent is hidden while they are made and shown again at the end.
           if (parent instanceof LinearLayout) 
           {
             View parentView = (LinearLayout) parent;
             parentView.setVisibility(View.GONE);

             if (resultsController.tabs.isEmpty() == true) 
             {
               // With no tabs, every list view is hidden and only the no-results views are shown.
               resultsController.imageListView.setVisibility(View.GONE);
               resultsController.videoListView.setVisibility(View.GONE);
               resultsController.articleListView.setVisibility(View.GONE);
               resultsController.calculatorListView.setVisibility(View.GONE);
               resultsController.noResultsLayout.setVisibility(View.VISIBLE);
               resultsController.noResultsTextView.setVisibility(View.VISIBLE);
             } 
             else 
             {
               // Move the search term to the head of the recent searches list
               FormBody$Builder recentSearches = FormBody$Builder.getInstance();
               String recentTerm = result.searchTerm;
               // The list is changed under the recentSearches lock. Example: with ["flu", "cold"]
               // and term "cold", the list becomes ["cold", "flu"] and a background thread is
               // started; searching "flu" again changes nothing and starts no thread.
               synchronized (recentSearches)
               {
                 ArrayList terms = (ArrayList) recentSearches.names;
                 if (terms.isEmpty() || ((String) terms.get(0)).compareTo(recentTerm) != 0)
                 {
                   terms.remove(recentTerm);
                   terms.add(0, recentTerm);
                   new Thread(new Fragment$$ExternalSyntheticLambda0(recentSearches, 24)).start();
                 }
               }

               resultsController.noResultsTextView.setVisibility(View.GONE);
               if (resultsController.tabs.isEmpty() == false)
                 resultsController.segmentedControl.setSelectedSegmentIndex(0);
               // tabs is non-empty in this branch, so the first tab's type is shown with the full
               // result.
               resultsController.showWithDataResult((Integer) resultsController.tabs.get(0), result);
             }

             parentView.setVisibility(View.VISIBLE);
           }
         }
        } 
        else if (resultsController.tabs.isEmpty() == false) 
        {
          // A negative selection index falls back to the first tab; for example, -1 shows
          // tabs.get(0).
          selectedSegmentIndex = resultsController.segmentedControl.getSelectedSegmentIndex();
          selectedSegmentIndex = selectedSegmentIndex < 0 ? 0 : selectedSegmentIndex;
          resultsController.showWithDataResult((Integer) resultsController.tabs.get(selectedSegmentIndex), result);
        }
        
        // The indicator depends on the flag of the controller's searchFullAsyncTask, and appears
        // only when there are results.
        if (result.allItems.isEmpty() == false)
        {
          // Display offline search indicator if we need to
          if (resultsController.searchFullAsyncTask.needToPerformOfflineSearch == true)
          { 
              resultsController.offlineSearchIndicator.setVisibility(View.VISIBLE);

              // The last update time comes from the LastUpdateDate preference, and the entry's key
              // serves as the default when none is stored.
              LongHashMap$Entry lastUpdateEntry = Store.getInstance().provideLastUpdateDatePreferences();
              long defaultLastUpdate = lastUpdateEntry.key;
              preferences = (SharedPreferences) lastUpdateEntry.value;
              long lastDateUpdateValue = preferences.getLong("LastUpdateDate", defaultLastUpdate);
              
              Date searchDate = new Date(lastDateUpdateValue);
              Calendar currentDate = Calendar.getInstance();
              Calendar yesterdayDate = Calendar.getInstance();
              // Yesterday is found by stepping back 24 hours from now and comparing year, month
              // and day. Example: at 08:00, a stored time of 22:00 the previous evening shows
              // "yesterday", and one from 06:00 today shows the short time.
              yesterdayDate.setTimeInMillis(System.currentTimeMillis() - 24 * 60 * 60 * 1000);

              Calendar searchDateCalendar = Calendar.getInstance();
              searchDateCalendar.setTime(searchDate);
                      
              // Show the time for today, "yesterday" for yesterday, otherwise the date
              if (currentDate.get(Calendar.YEAR) == searchDateCalendar.get(Calendar.YEAR) &&
                      currentDate.get(Calendar.MONTH) == searchDateCalendar.get(Calendar.MONTH) &&
                      currentDate.get(Calendar.DAY_OF_MONTH) == searchDateCalendar.get(Calendar.DAY_OF_MONTH)) {
                  lastSearchedDateResource = DateFormat.getTimeInstance(DateFormat.SHORT).format(searchDate);
              }
              else {
                  if (yesterdayDate.get(Calendar.YEAR) == searchDateCalendar.get(Calendar.YEAR) &&
                          yesterdayDate.get(Calendar.MONTH) == searchDateCalendar.get(Calendar.MONTH) &&
                          yesterdayDate.get(Calendar.DAY_OF_MONTH) == searchDateCalendar.get(Calendar.DAY_OF_MONTH)) {
                      lastSearchedDateResource = "yesterday";
                  }
                  else {
                      lastSearchedDateResource = DateFormat.getDateInstance().format(searchDate);
                  }
              }

              resources = resultsController.fragment.getResources();

              // The format string is filled with the date text further down, before it is set on
              // the text view.
              offlineSearchIndicatorResource = resources.getString(R.string.offline_search_low_risk_format);

              resultsController.offlineSearchImageView.setOnClickListener(new DMXDynaAIHistoryView$1(resultsController, 13));

              offlineSearchIndicatorResource = String.format(offlineSearchIndicatorResource, lastSearchedDateResource);
              resultsController.offlineSearchTextView.setText(offlineSearchIndicatorResource);
          }
        }
        
        // Hide progress indicator
        resultsController.fragment.progressBar.setVisibility(View.GONE);  
        
        // The event carries the term and a language, with "en" used when no search language is
        // stored.
        analyticsEvent = new HashMap<String, Object>();
        analyticsEvent.put("search_term", result.searchTerm);
        String langCode = FMSDate.preferenceString("kSearchLanguageCode");
        analyticsEvent.put("language", langCode.isEmpty() ? "en" : langCode);
        
        DMPMedsApiSearchResponse medsResults = result.medsApiArticleState;
        // When article pages from the service are present, the count and result set id come from
        // the newest page's metadata; otherwise the local article count is reported and the search
        // is marked offline.
        if (medsResults != null)
        {
          analyticsEvent.put("result_count", medsResults.metadata.totalItems);
          analyticsEvent.put("result_set_id", medsResults.metadata.pageToken);
          analyticsEvent.put("search_offline", false);
        }
        else
        {
          analyticsEvent.put("result_count", result.articleItems.size());
          analyticsEvent.put("search_offline", true);
        }
        
        Trace.logEvent("Search Results - viewed", analyticsEvent);
    }
    
  } 
  
  /** Builds nested conditions requiring a document to contain each of the first termCount words or a synonym. */
  public static String subqueryForTermCount(int termCount)
  {
    String result = "";

    // Recurses down to 1, nesting each condition inside the previous one. Example: 2 gives an IN
    // clause on ?2 or its synonyms that contains an IN clause on ?1, and 0 gives the empty string,
    // so the caller's %s drops out.
    if (termCount > 0)
    {
      result = String.format(
        Locale.ENGLISH,
        " AND document_id IN (SELECT DISTINCT document_id FROM concordance_docmap WHERE (word_id = ?%d OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = ?%d)) %s)",
        Integer.valueOf(termCount),
        Integer.valueOf(termCount),
        subqueryForTermCount(termCount - 1));
    }

    return result;
  }
  
  /**
   * Adds 10000 per occurrence of the full phrase in the document's stored text to its weight, and
   * updates the running timing metrics. Only types 1, 2 and 3 have a query, so other types, such
   * as videos, keep their weight. The phrase matches case-insensitively with any run of
   * whitespace, of the listed punctuation or of HTML tags between its words.
   */
  public static void adjustWeightForFullPhraseSearch(MCDocument item, String searchTerm, MCTimer timeoutTimer, MCPerformanceMetrics metrics)
  {
    int searchWeight = 0;
    String query = null;
    
    boolean compressed = true;

    // Pick the column holding the searchable text; article bodies are compressed
    switch (item.documentId.getType())
    {
      case 1:
        query = "select body from article where article_id = ?";
        compressed = true;
        break;
      case 2:
        query = "select description from image where image_id = ?";
        compressed = false;
        break;
      case 3:
        query = "select description from calculator where calculator_id = ?";
        compressed = false;
        break;
    }

    if (query != null) 
    {
      // metrics
      double queryStartTime = timeoutTimer.timeSinceStart();

      // The packed id is bound as the value of the table's id column.
      String[] values = {Integer.valueOf(item.documentId.packedId()).toString()};

      Cursor cursor = item.sqLiteDatabaseManager.executeRequest(query, values);

      if (cursor != null) 
      {
        if (cursor.moveToFirst() == true) 
        {
          // metrics
          double queryDuration = (double) timeoutTimer.timeSinceStart() - queryStartTime;
          // Running mean over the documentCount earlier documents. Example: an average of 0.2 over
          // 4 documents and a new fetch of 0.7 gives (0.8 + 0.7) / 5 = 0.3.
          metrics.averageAmountForFetch = ((metrics.averageAmountForFetch * metrics.documentCount.intValue()) + queryDuration) / (metrics.documentCount.intValue() + 1);
          
          // Fetch the body contents of the article as well as any other
          // content stored in the first column
          double unzipStartTime = timeoutTimer.timeSinceStart();

          String innerHtml;

          if (compressed) 
          {
            byte[] bodyData = cursor.getBlob(0);
            innerHtml = MCDocument.unzipContent(bodyData); 
            
            // metrics
            double unzipDuration = (double) timeoutTimer.timeSinceStart() - unzipStartTime;
            metrics.averageAmountForUncompress = ((metrics.averageAmountForUncompress * metrics.uncompressDocumentCount.intValue()) + unzipDuration) 
                / (metrics.uncompressDocumentCount.intValue() + 1);
            metrics.uncompressDocumentCount = metrics.uncompressDocumentCount.intValue() + 1;

            // Restarting the clock here keeps the decompression time out of the search time
            // measured below.
            unzipStartTime = timeoutTimer.timeSinceStart();
          } 
          else 
          {
            innerHtml = cursor.getString(0);
          }

          // Perform search for the full search phrase
          String pattern = searchTerm.replaceAll("\\s+", "(\\\\s|[>,.\\(\\)-]|\\<[^\\>]+\\>)+");
          String[] searchResults = null;

          try
          {
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one
            // equals the number of matches. Example: "heart attack" against "Heart <b>attack</b>
            // and heart, attack" gives three pieces, 2 matches and 20000 added weight.
            searchResults = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).split(innerHtml, -1);
          } catch (PatternSyntaxException e)
          {
            searchResults = null;
            e.printStackTrace();
          }

          // A pattern that fails to compile counts as zero matches and leaves the weight
          // unchanged.
          int numberOfResults = searchResults == null ? 0 : searchResults.length - 1;

          // metrics
          double searchDuration = (double) timeoutTimer.timeSinceStart() - unzipStartTime;
          // This average also uses documentCount before the increment below, so it stays aligned
          // with the fetch average.
          metrics.averageAmountForSearch = ((metrics.averageAmountForSearch * metrics.documentCount.intValue()) + searchDuration) / (metrics.documentCount.intValue() + 1);

          timeoutTimer.timeSinceStart();

          metrics.documentCount = metrics.documentCount.intValue() + 1;

          if (numberOfResults != 0)
          {
            searchWeight = numberOfResults * 10000;
            cursor.close();
            cursor = null;
          } 
          else 
          {
            cursor.close();
            cursor = null;
          }
        } else {
          cursor.close();
          cursor = null;
        }
      } 

      if (searchWeight > 0)
      {
        item.searchWeight += searchWeight;
      }
    }
  }

  /**
   * Sends one page request for the given type (0 articles, 1 images, 2 calculators, 3 videos)
   * unless onlyFetch is true or there is no token. It then resolves every page received so far,
   * for all four types, into a map of document id to descending score. It returns null when the
   * device is offline; a failed request is logged and the map is still built from the earlier
   * pages.
   */
  public final LinkedHashMap performDMPMedsApiSearch(String searchEntry, int codeType , boolean onlyFetch)
  {
    FMSLog.i("performDMPMedsApiSearch(" + searchEntry + ", " + codeType + ", " + onlyFetch + ")");

    if (FMSUtils.isOnline() == false)
    {
      return null;
    }

    MCApplication     application               = MCApplication.getInstance();
    ArrayList         articleSearchResponses    = this.medsApiArticleSearchResponses;
    ArrayList         calculatorSearchResponses = this.medsApiCalculatorSearchResponses;
    ArrayList         imageSearchResponses      = this.medsApiImageSearchResponses;
    ArrayList         videoSearchResponses      = this.medsApiVideoSearchResponses;
    
    // Default content GUID, used for looking up DMX documents.
    String defaultContentId = application.getDefaultContentId();
    
    // Get the list of app pack DMX documents
    HashSet<MCCustomDocument> appPackDMXDocuments = application.getCustomDocuments();

    // Only query the service when this type is wanted and we have an auth0 token;
    // cached search responses are resolved to documents below either way.
    if (onlyFetch == false && TextUtils.isEmpty(((MenuHostHelper) this.accountHelper.domainUrl).get_2()) == false)
    {
      ArrayList searchResponses = null;

      // Any codeType other than 1, 2 or 3 is treated as articles.
      if (codeType == 1)
      {
        searchResponses = imageSearchResponses;
      }
      else if (codeType == 3)
      {
        searchResponses = videoSearchResponses;
      }
      else if (codeType == 2)
      {
        searchResponses = calculatorSearchResponses;
      }
      else
      {
        searchResponses = articleSearchResponses;
      }
        
      // If the search response list contains entries, it implies we need to load
      // more entries.  Query the meta data for the last search response to see
      // if we should retrieve the next page of data.
      DMPMedsApiSearchResponse lastResponse = null;

      if (searchResponses.size() > 0)
      {
        lastResponse = (DMPMedsApiSearchResponse)searchResponses.get(searchResponses.size()-1);
      }
      
      // Use the next page link of the last response, or the search URL otherwise.
      String nextPageURL = null;

      if( lastResponse != null )
      {
        for (DMPMedsApiSearchResponse.Link link : lastResponse.metadata.links)
        {
          if (link.rel.equals("next") == true)
          {
            nextPageURL = link.href;                          
            break;
          }
        }
      }

      // Without a previous page or a "next" link, the configured search URL is used; the page
      // fields below are still set from the last response when one exists.
      if (nextPageURL == null)
      {
        nextPageURL = application.getString(R.string.syvirex_search_url);
      }

      // Create the SYVIREX request payload.
      DMPMedsApiSearchRequest request = new DMPMedsApiSearchRequest();

      // pubType.group selects the document type; article searches are also
      // filtered by the selected population.
      Set filter_set = new HashSet();

      DMPMedsApiSearchRequest.Filter document_type_filter = new DMPMedsApiSearchRequest.Filter();
      document_type_filter.field = "pubType.group";

      if (codeType == 1) 
      {
        document_type_filter.values = new String[]{"images"};
      } 
      else if (codeType == 3) 
      {
        document_type_filter.values = new String[]{"videos"};
        request.posterSize = "small";
      } 
      else if (codeType == 2) 
      {
        document_type_filter.values = new String[]{"calculators"};
      }
      else
      {
        document_type_filter.values = new String[]{"articles", "drugs"};
                
        String populations = ((MenuHostHelper) WorkerWrapper$Builder.getInstance().mTags).get_2();
        if (  populations.isEmpty() == false)
        {
          DMPMedsApiSearchRequest.Filter population_filter = new DMPMedsApiSearchRequest.Filter();
          population_filter.field = "population";
          population_filter.values = new String[]{populations};

          filter_set.add(population_filter);
        }
      }

      filter_set.add(document_type_filter);

      // The filters are collected in a HashSet, so their order in the request is not fixed.
      request.filters = (DMPMedsApiSearchRequest.Filter[])filter_set.toArray(new DMPMedsApiSearchRequest.Filter[0]);

      request.query = searchEntry;

      request.fields = new String[]{"title", "pubType", "description", "sections", "population"};

      request.sort = "relevancy";

      request.aggregations = application.getResources().getStringArray(R.array.dmp_search_aggregations);

      // Set the query language used for the form response.
      String language = FMSDate.preferenceString("kSearchLanguageCode");

      if (TextUtils.isEmpty(language) == false)
      {
        request.queryLanguage = language;
      }

      // When continuing, the page number is one past the last response, and its page size and
      // token are reused. Example: after page 2 of size 20, the request asks for page 3 of size
      // 20.
      if (lastResponse != null) 
      {
        request.page = lastResponse.metadata.page + 1;
        request.pageSize = lastResponse.metadata.pageSize;
        request.pageToken = lastResponse.metadata.pageToken;
      }

      Gson gson = new Gson();

      String httpBody = gson.toJson(request);

      RequestBody body = RequestBody.create(httpBody, MediaType.parse("application/json"));

      // Send the constructed request
      Request.Builder httpRequestBuilder = new Request.Builder();
      httpRequestBuilder.url(nextPageURL);
      httpRequestBuilder.method("POST", body);

      Request httpRequest = httpRequestBuilder.build();
      OkHttpClient httpClient = application.sharedHttpClient();

      // Fall back to the local search unless results are found
      this.needToPerformOfflineSearch = true;
      
      try 
      { 
        // The call is synchronous and blocks the calling thread, which here is the task's
        // background thread.
        Response httpResponse = httpClient.newCall(httpRequest).execute();
        String json;
        // The body is read inside try-with-resources so that it is closed even when reading fails;
        // an error body is read too, so that it can be logged.
        try (ResponseBody responseBody = httpResponse.body())
        {
          json = responseBody.string();
        }
        
        if (httpResponse.isSuccessful() == true) 
        {
          // Only a successful response is parsed; its page is appended to the list for its type
          // and becomes the last response used for the next page.
          DMPMedsApiSearchResponse searchResponse = gson.fromJson(json, DMPMedsApiSearchResponse.class);
          searchResponse.metadata.request = request;

          if (codeType == 1)
          {
             imageSearchResponses.add(searchResponse);
          }
          else if ( codeType == 3 )
          {
            videoSearchResponses.add(searchResponse);
          }
          else if ( codeType == 2 )
          {
            // Calculator ids carry an "EC" prefix that local ids don't have
            for (DMPMedsApiSearchResponse.Item item : searchResponse.items)
            {
              item.id = item.id.replaceFirst("^EC", "");
            }

            calculatorSearchResponses.add(searchResponse);
          }
          else
          {
            articleSearchResponses.add(searchResponse);
          }
        } 
        else 
        {
          // Log the error, but otherwise don't do anything.
          FMSLog.i("Response was unsuccessful. Response code is: " + httpResponse.code() + ". Response JSON is: " + json);
        }
      } 
      catch (Exception e) 
      {
        // Network and parse errors are logged and swallowed, so the flag stays true and the
        // earlier pages are still resolved below.
        FMSLog.log("Exception while searching", 1, e);
      }
    }

    // Resolve the ids of all responses received so far to documents.  HashMap<MCDocumentId, Integer>
    LinkedHashMap result = new LinkedHashMap();
    // Pages are walked type by type in this order, oldest first within a type, so earlier ids get
    // higher scores; section 2 is the video list, which the video branch below depends on.
    ArrayList[] listResponses = new ArrayList[]{articleSearchResponses, imageSearchResponses, videoSearchResponses, calculatorSearchResponses};

    for (int section = 0; section < listResponses.length; section++) 
    {
      ArrayList searchResponses = listResponses[section];
      
      for (int j = 0; j < searchResponses.size(); j++)
      {
        DMPMedsApiSearchResponse searchResponse = (DMPMedsApiSearchResponse)searchResponses.get(j);
        
        for (DMPMedsApiSearchResponse.Item item : searchResponse.items)
        {
          String documentIdString = item.id;
          boolean notFound = true;

          // Content ids are tried in order, and the first database that gives a nonzero packed id
          // wins.
          Iterator itrContentIds = application.getContentIds().iterator();
          while (itrContentIds.hasNext() == true)
          {
            String contentId = (String) itrContentIds.next();
            MCDocumentId documentId = new MCDocumentId(contentId, documentIdString);

            // Scores count down from Integer.MAX_VALUE so that the documents
            // keep the order received from the service.
            if (documentId.packedId() != 0)
            {
              // Example: the first resolved id scores 2147483647 and the second 2147483646.
              result.put(documentId, Integer.valueOf(Integer.MAX_VALUE - result.size()));
              notFound = false;
              break;
            }

            // App pack documents are matched by moblId, and only while the default content id is
            // being tried.
            if (appPackDMXDocuments != null && contentId.equals(defaultContentId))
            {
              // Try to resolve the id as an app pack document
              for (MCCustomDocument customDocument : appPackDMXDocuments)
              {
                MCDocumentId customDocumentId = customDocument.documentId;
                if (customDocumentId.moblId().equals(documentIdString) == true)
                {
                  result.put(customDocumentId, Integer.valueOf(Integer.MAX_VALUE - result.size()));
                  notFound = false;
                  break;
                }
              }

              if (notFound == false)
              {
                break;
              }
            }
            // Only on the video request, while walking the video pages, and when the default
            // content id is reached, does an id still unresolved become a type 64 document,
            // numbered by the map's current size.
            if ( codeType == 3 
               && section == 2
               && contentId.equals(defaultContentId))
            {
              // Build a video document from the search result itself
              documentId.setId(result.size());
              documentId.setType(64);
              DMXVideoDocument dmxVideoDocument = DMXVideoDocument.videoDocumentForDocumentId(documentId);
              dmxVideoDocument.title = item.title;
              dmxVideoDocument.description = item.description;
              dmxVideoDocument.copyright = item.copyright;

              // The poster path is set before any download starts and points into the cache
              // directory as "<id>.poster".
              String posterUri = documentIdString + ".poster";
              File posterFile = new File(FMSDate.fileForCaches(), posterUri);
              String posterPath = posterFile.getAbsolutePath();
              dmxVideoDocument.poster = posterPath;

              for (DMPMedsApiSearchResponse.Link link : item.links)
              {
                // A poster link starts a download only when the file is missing; any other link
                // type sets src, so the last non-poster link wins.
                if (TextUtils.equals(link.type, "poster") == true) 
                {
                  // Download the poster if it isn't already there
                  if (posterFile.exists() == false)
                  {
                   Uri fromUri = Uri.parse(link.href);
                   Uri toUri = Uri.fromFile(posterFile);

                   FMSDownloadManager.FMSDownload fmsDownload4 = new FMSDownloadManager.FMSDownload(fromUri, toUri, 4, new FMSDownloadManager.FMSDownloadListener() {
                          @Override
                          public boolean downloadFinished(FMSDownloadManager.FMSDownload download)
                          {
                             FMSLog.i("poster from uri: " + download.fromUri + " isCompleted: " + download.isCompleted());
                             FMSLog.i("poster toUri: " + download.toUri + " exists: " + new File(download.toUri.getPath()).exists());
                             return false;
                          }});
                    // The download goes to the shared download manager, so the poster can arrive
                    // after this search has returned.
                    MetadataRepo.sharedDownloadManager().addDownloads(List.of(fmsDownload4));
                  }
                }
                else {
                  dmxVideoDocument.src = link.href;
                } 
              }
              
              result.put(documentId, Integer.valueOf(Integer.MAX_VALUE - result.size()));
              notFound = false;
              break;
            }
          }
          
          // Ids that nothing resolved are recorded in telemetry and the log; on the non-video
          // requests this includes every video id that no database knows.
          if (notFound) 
          {
            // Record ids that could not be resolved to any document
            SessionStartHint.addTelemetryEntry("dm-online-search", "not_found_documents", documentIdString);
            FMSLog.i("Not found: " + documentIdString);
          }
        }
      }
    }
    
    // Report how many documents the online search resolved
    HashMap telemetryEntries = new HashMap();

    // The count covers each resolved id across all types, and the term is the task's raw entry
    // rather than the phrase.
    telemetryEntries.put("documents_count", String.valueOf(result.size()));
    telemetryEntries.put("term", searchTerm);

    HeaderReader.addEntry("dm-online-search", telemetryEntries);
    
    return result;
  }
  
  /**
   * Searches one content database for documents matching the first words of the entry, and returns
   * their ids mapped to weights, or null if cancelled. In the article, calculator and image
   * tables, titles that start with the raw entry score 10000000 minus their rank. Other documents
   * that contain every found word or a synonym score title_count * 1000 + body_count, summed over
   * the rows of the first found word.
   */
  public final LinkedHashMap performSearchTerms(String contentId, String searchTerm, ArrayList searchTerms)
  {
    ArrayList indexes = new ArrayList();

    // Only the first words of the phrase are looked up in the concordance.
    final int LIMITWORD = 7;
    // Example: a nine-word entry looks up only its first seven words; words missing from the
    // concordance add no id, so the id count can be lower than the word count.
    int firstNWords = Math.min(searchTerms.size(), LIMITWORD);

    // Iterate through the words and capture their concordance ids
    for (int i = 0; i < firstNWords; i++)
    {
      if (this.isCancelled() == true)
      {
        return null;
      }

      String word = (String) searchTerms.get(i);

      String[] values = {word};

      MCSQLiteDatabaseManager sqLiteDatabaseManager = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
      ArrayList wordIndexes = new ArrayList();

      Cursor cursor = sqLiteDatabaseManager.executeRequest("SELECT word_id FROM concordance_wordmap where word = ?;", values);

      if (cursor != null) 
      {
        if (cursor.moveToFirst() == true) 
        {
          // Only the first row's word_id is taken for each word.
          int index = cursor.getInt(0);

          wordIndexes.add(Integer.valueOf(index));
        }
        cursor.close();
      } 

      indexes.addAll(wordIndexes);
    } 

    if (this.isCancelled() == true)
    {
      return null;
    }

    LinkedHashMap result = new LinkedHashMap();

    LinkedHashMap projectionByTableName = new LinkedHashMap();

    projectionByTableName.put("article", "article_id");
    projectionByTableName.put("calculator", "calculator_id");
    projectionByTableName.put("image", "image_id");

    // The title prefix uses the raw entry, not the split phrase, so punctuation typed by the user
    // stays in the LIKE pattern.
    String bindValue = searchTerm + "%";
    int searchTermCount = indexes.size();

    Iterator iterator = projectionByTableName.keySet().iterator();

    while (iterator.hasNext() == true) 
    {
      String tableName = (String) iterator.next();
      String projection = (String) projectionByTableName.get(tableName);
      String query = null;

      if (searchTermCount > 0)
      {
        // Title matches come first with a fixed weight, followed by documents
        // containing all of the words, weighted by their occurrences.
        query = "WITH documents as (" +
                    "SELECT document_id, SUM((title_count * 1000 + body_count)) AS weight " +
                    "FROM concordance_docmap WHERE (concordance_docmap.word_id = ?%d " +
                    "OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = ?%d)) %s " +
                    "GROUP BY document_id) " +
               "\nselect " + projection + ", 10000000 as weight, title from " + tableName + " where title like ?%d " +
               "\nunion\n" +
               "SELECT " + tableName + "." + projection + ", documents.weight, " + tableName + 
               ".title from " + tableName + ", documents \n" + 
               "where " + tableName + "." + projection + " = documents.document_id and\n" +
               projection + 
               " not in (select " + projection + " from " + tableName + " where title like ?%d)\n" +
               "order by weight desc, title\n";

        // ?n takes the first word id in the documents clause, ?n-1 down to ?1 go to the nested
        // subqueries, and ?n+1 is the title pattern in both title clauses, so title matches are
        // left out of the weighted part. Example: with ids 17 and 42, ?2 is 17, ?1 is 42 and ?3 is
        // the prefix.
        query = String.format(Locale.ENGLISH, query,
            Integer.valueOf(searchTermCount),
            Integer.valueOf(searchTermCount),
            MCFullSearchAsyncTask.subqueryForTermCount(searchTermCount - 1),
            Integer.valueOf(searchTermCount + 1),
            Integer.valueOf(searchTermCount + 1));
      } 
      else
      {
        // With no word ids, only title prefix matches are returned, with the pattern bound as ?1.
        query = "select " + projection + ", 10000000 as weight, title from " + tableName + " where title like ?%d order by title\n";
        query = String.format(Locale.ENGLISH, query, Integer.valueOf(1));
      }

      // Bind the word ids in reverse order
      String[] values = new String[searchTermCount+1];
      for (int i = 0; i < searchTermCount; i++)
      {
        Object object = indexes.get(i);
        values[searchTermCount-i-1] = String.format(Locale.ENGLISH,"%d", object);
      }
    
      // The title is matched by prefix.
      values[searchTermCount] = bindValue;

      MCSQLiteDatabaseManager sqLiteDatabaseManager = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
      Cursor cursor = sqLiteDatabaseManager.executeRequest(query, values);

      if (cursor != null) 
      {
        // Reset for each table, so every table's title matches count down from 10000000 on their
        // own. Example: three title matches get 10000000, 9999999 and 9999998.
        int promotion = 0;

        if (cursor.moveToFirst() == true) 
        {
          do 
          {
            int documentId = cursor.getInt(0);
            int score = cursor.getInt(1);

            MCDocumentId packedDocumentId = new MCDocumentId(contentId, documentId);

            // Rows arrive ordered by weight, so the first row seen for a document keeps its score
            // and any later row for the same id is ignored.
            if (result.containsKey(packedDocumentId) == false) {
              // Title matches step down from the fixed weight to keep their title order
              if (score == 10000000)
              {
                score += promotion;
                promotion--;
              }

              result.put(packedDocumentId, Integer.valueOf(score));
            }
          } 
          while (cursor.moveToNext() == true);
        }
        cursor.close();
      }
    }
    return result;
  }
}
