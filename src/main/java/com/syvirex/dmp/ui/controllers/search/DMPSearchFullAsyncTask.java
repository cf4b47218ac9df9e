/*
 * Runs a full-text search on a background thread and hands a DMPFullSearchResultItem to a listener
 * when it finishes. Sources are tried in order. Paged online MedsAPI requests run first, when
 * online search is supported and an access token exists. If they yield nothing, a pre-built phrase
 * table in each content database is used, but only when the language preference is empty or
 * English. A concordance word search runs last, while needToPerformOfflineSearch is still set.
 * Each MedsAPI page response is appended to a per-type list, and the last entry drives the URL,
 * page number and token of the next request; the copy constructor passes those same lists to a new
 * task so it can continue paging. Found documents are mapped to weights, may be reweighted for the
 * whole phrase within a time limit, are logged as metrics and telemetry, and are sorted by
 * descending weight.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.data.fragments.search.DMPPerformanceMetrics;
import com.syvirex.dmp.search.DHAMedsApiSearchRequest;
import com.syvirex.dmp.search.DMPBaseMedsApiSearchRequest;
import com.syvirex.dmp.search.DMPMedsApiSearchRequest;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;
import com.syvirex.dmp.ui.controllers.searchResult.DMPFullSearchResultProvider;
import com.syvirex.dmp.utils.DMTimer;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import io.sentry.Breadcrumb;
import io.sentry.ITransaction;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.SpanStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance can run only once, as AsyncTask requires. The only-fetch flags must therefore be
 * set before execute, because doInBackground reads them on the worker thread.
 */
public class DMPSearchFullAsyncTask extends AsyncTask<JSONObject, Void, DMPFullSearchResultItem> {
    // Notified when the search starts and when it finishes
    public interface iOnFullSearchListener {
        /**
         * Receives the sorted result on the main thread, from onPostExecute.
         */
        void onSearchFinished(DMPFullSearchResultItem result);
        /**
         * Called on the main thread from onPreExecute, before any background work starts.
         */
        void onSearchStart();
    }
    /**
     * Search type values. medsApiArticleState and performDMPMedsApiSearch treat any value other
     * than kImageSearch and kCalculatorSearch as an article search.
     */
    public static final int kArticleSearch = 0;
    public static final int kImageSearch = 1;
    public static final int kCalculatorSearch = 2;

    /**
     * Marker for int parameters that hold one of the constants above. It declares no members and
     * performs no check by itself.
     */
    public @interface SearchType {}

    /**
     * Prefix for the performance metrics log line.
     */
    private final String TAG =  "DMPSearchFullAsyncTask";

    private final String searchTerm;
    private String translatedSearchTerm;
    private final iOnFullSearchListener mSearchListener;
    DMPTelemetry telemetry = DMPTelemetry.getInstance();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

    /**
     * Maps a filter name to its allowed values. Only the DHA request variant sends these, with the
     * values in set insertion order.
     */
    LinkedHashMap<String, LinkedHashSet<String>> filters;

    /**
     * One parsed response per fetched page, oldest first; the last entry holds the paging metadata
     * for the next request of that type. The copy constructor shares these list objects, so pages
     * added by a later task are seen by every task holding them.
     */
    private ArrayList<DMPMedsApiSearchResponse> medsApiArticleSearchResponses;
    private ArrayList<DMPMedsApiSearchResponse> medsApiImageSearchResponses;
    private ArrayList<DMPMedsApiSearchResponse> medsApiCalculatorSearchResponses;
    /**
     * When one of these is set, the online requests for the other two types are skipped.
     * performDMPMedsApiSearch still rebuilds its result from the pages already held.
     */
    private boolean onlyFetchArticles;
    private boolean onlyFetchImages;
    private boolean onlyFetchCalculators;
    /**
     * Starts true when online search is unsupported or the device is offline. Each attempted
     * MedsAPI request sets it and a successful one clears it. Any non-empty result clears it
     * before the concordance fallback is chosen, and shouldShowOfflineSearchIndicator reads it.
     */
    private boolean needToPerformOfflineSearch;
    private final boolean supportsOnlineSearch;

    /**
     * Builds a fresh task that carries over the term, filters, listener, translated term,
     * only-fetch flags and the same response list objects, so a follow-up run requests the next
     * page of each type. The offline flag is not copied; it is recomputed from connectivity at the
     * time of this call.
     */
    public DMPSearchFullAsyncTask(DMPSearchFullAsyncTask searchFullAsyncTask) {
        this(searchFullAsyncTask.searchTerm, searchFullAsyncTask.filters, searchFullAsyncTask.mSearchListener);

        translatedSearchTerm = searchFullAsyncTask.translatedSearchTerm;
        medsApiArticleSearchResponses = searchFullAsyncTask.medsApiArticleSearchResponses;
        medsApiImageSearchResponses = searchFullAsyncTask.medsApiImageSearchResponses;
        medsApiCalculatorSearchResponses = searchFullAsyncTask.medsApiCalculatorSearchResponses;
        onlyFetchArticles = searchFullAsyncTask.onlyFetchArticles;
        onlyFetchImages = searchFullAsyncTask.onlyFetchImages;
        onlyFetchCalculators = searchFullAsyncTask.onlyFetchCalculators;
    }

    public DMPSearchFullAsyncTask(String searchTerm, LinkedHashMap<String, LinkedHashSet<String>> filters, iOnFullSearchListener listener) {
        this.searchTerm = searchTerm;
        this.mSearchListener = listener;

        this.filters = filters;
        // Both values are fixed at construction. A connectivity change during the run only affects
        // the per-request online check in performDMPMedsApiSearch.
        supportsOnlineSearch = DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_online_search);
        needToPerformOfflineSearch = !supportsOnlineSearch || !FMSUtils.isOnline();

        this.translatedSearchTerm = null;
        // Empty lists mean no page has been fetched yet, so the first request goes to the
        // configured search URL with no paging fields.
        medsApiArticleSearchResponses = new ArrayList<>();
        medsApiImageSearchResponses = new ArrayList<>();
        medsApiCalculatorSearchResponses = new ArrayList<>();
    }

    /**
     * Returns the newest page response for the given type, or null when none has been fetched. It
     * serves images and calculators too, and an unknown type falls back to articles.
     */
    private DMPMedsApiSearchResponse medsApiArticleState(@SearchType int searchType) {
        ArrayList<DMPMedsApiSearchResponse> searchResponses;
        if (searchType == kImageSearch) {
            searchResponses = medsApiImageSearchResponses;
        } else if (searchType == kCalculatorSearch) {
            searchResponses = medsApiCalculatorSearchResponses;
        } else {
            searchResponses = medsApiArticleSearchResponses;
        }
        int articleSearchResponsesCount = searchResponses.size();
        if (articleSearchResponsesCount == 0) {
            return null;
        }
        return searchResponses.get(articleSearchResponsesCount - 1);
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // The listener is optional; without one, the start and finish of the search go unreported.
        if( mSearchListener != null) {
            mSearchListener.onSearchStart();
        };
    }

    @Override
    protected DMPFullSearchResultItem doInBackground(JSONObject... jsonObjects) {
        FMSLog.i("DMPSearchFullAsyncTask.doInBackground()");
        ITransaction transaction = Sentry.startTransaction(DMPSearchFullAsyncTask.class.getSimpleName(), "task");
        try {
            // Ends early when cancel was requested before the worker started; the finally block
            // still finishes the transaction.
            if(isCancelled()) return null;

            // Extract the search phrase from the search terms
            StringTokenizer tok = new StringTokenizer (searchTerm," ");
            // Tokens split on spaces only are rejoined with single spaces. For example, "  heart
            // failure " becomes the phrase "heart failure" and the term list [heart, failure].
            // Tabs and other whitespace stay inside tokens.
            String searchPhrase = "";

            ArrayList<String> searchTerms = new ArrayList<>();

            while( tok.hasMoreElements() ) {
                String nextElement = tok.nextElement().toString();
                searchTerms.add(nextElement);
                // The separator is added only when another token follows, so the phrase has no
                // trailing space.
                searchPhrase += nextElement + (tok.hasMoreElements() ? " " : "");

                // Throw this async task in the trash if it isn't needed anymore
                if(isCancelled()) return null;
            }

            FMSLog.i("Search phrase is: " + searchPhrase);

            // Adds a Sentry breadcrumb with the normalized phrase, so later Sentry events show
            // which search preceded them.
            Breadcrumb searchBreadcrumb = new Breadcrumb();
            searchBreadcrumb.setLevel(SentryLevel.INFO);
            searchBreadcrumb.setCategory("search");
            searchBreadcrumb.setMessage(String.format("Initiated search for %s.", searchPhrase));
            Sentry.addBreadcrumb(searchBreadcrumb);

            // Counters start at zero, and only the phrase-weighting step receives this object.
            // When that step is skipped, the logged averages and counts keep these starting
            // values; documentsFetchTime is set below either way.
            DMPPerformanceMetrics metrics = new DMPPerformanceMetrics();
            metrics.documentCount = 0;
            metrics.averageAmountForFetch = 0f;
            metrics.averageAmountForUncompress = 0f;
            metrics.averageAmountForSearch = 0f;
            metrics.uncompressDocumentCount = 0;
            metrics.documentsFetchTime = 0f;
            metrics.searchPhrase = searchPhrase;

            // Set up the deadline
            final DMTimer timer = DMTimer.createWithDuration(10);
            // Filled by getResultsFromSearchTable with section JSON keyed by raw document id, then
            // attached to the result.
            LinkedHashMap<Integer, String> searchTableSections = new LinkedHashMap<>();

            FMSLog.i("App supports online search: " + supportsOnlineSearch);
            FMSLog.i("Device is considered online: " + FMSUtils.isOnline());

            LinkedHashMap<DMPDocumentId, Integer> resultSet = null;
            // Online results need both the build flag and a non-empty access token. Without a
            // token the task goes straight to the local sources.
            if(supportsOnlineSearch && !TextUtils.isEmpty(accountHelper.getAuth0AccessToken())) {
                FMSLog.i("We have an auth0 token");

                // Article pages come first. This call skips the network when only images or only
                // calculators are wanted.
                resultSet = performDMPMedsApiSearch(searchPhrase, kArticleSearch,
                            onlyFetchImages || onlyFetchCalculators);

                // With the DHA variant, a single request carries the caller's filters, so no
                // separate image and calculator requests are made.
                if (!DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_dha_medsapi_search)) {
                    LinkedHashMap<DMPDocumentId, Integer> imageSearchDocumentIDs = performDMPMedsApiSearch(searchPhrase, kImageSearch,
                            onlyFetchArticles || onlyFetchCalculators);
                    // Each call returns documents from every page of every type held so far.
                    // putAll therefore overwrites the weights of keys already present without
                    // moving them, because a LinkedHashMap keeps each key's first insertion
                    // position.
                    if (resultSet == null) {
                        resultSet = imageSearchDocumentIDs;
                    } else if (imageSearchDocumentIDs != null) {
                        resultSet.putAll(imageSearchDocumentIDs);
                    }

                    LinkedHashMap<DMPDocumentId, Integer> calculatorSearchDocumentIDs = performDMPMedsApiSearch(searchPhrase, kCalculatorSearch,
                            onlyFetchArticles || onlyFetchImages);
                    if (resultSet == null) {
                        resultSet = calculatorSearchDocumentIDs;
                    } else if (calculatorSearchDocumentIDs != null) {
                        resultSet.putAll(calculatorSearchDocumentIDs);
                    }
                }
            }

            // Read here for the table gate; performDMPMedsApiSearch reads the same preference
            // again to set queryLanguage.
            String preferredLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");

            // The pre-built table is consulted only when online search produced nothing, including
            // when it was skipped or every request failed.
            if (resultSet == null || resultSet.size() == 0) {
                FMSLog.i("No online results. Consulting the pre-built search table.");

                // Tables are used only for an unset or English language preference; other
                // languages go on to the concordance search when it is needed.
                if(TextUtils.isEmpty(preferredLanguageCode) || preferredLanguageCode.contentEquals("en")) {
                    for (String contentId : DMPApplication.getInstance().getContentIds()) {
                        // getResultsFromSearchTable never returns null, so after this loop
                        // resultSet is non-null whenever at least one content id exists.
                        LinkedHashMap<DMPDocumentId, Integer> searchTableResultSet = getResultsFromSearchTable(contentId, searchPhrase, searchTableSections);
                        if (resultSet == null) {
                            resultSet = searchTableResultSet;
                        } else {
                            resultSet.putAll(searchTableResultSet);
                        }
                    }
                }
            }

            // Any result from the online or table sources cancels the concordance fallback, even
            // if a MedsAPI request failed.
            if(resultSet != null && resultSet.size() != 0 ) {
                needToPerformOfflineSearch = false;
            }

            // Fall back to searching the local concordance databases
            if (needToPerformOfflineSearch) {
                // Reached in either of two cases when neither earlier source found anything:
                // online search was unsupported or the device was offline at construction, or the
                // last attempted MedsAPI request failed.
                FMSLog.i("No pre-built results. Performing local search.");

                // Get concordance DB for this content ID
                for (String contentId : DMPApplication.getInstance().getContentIds()) {
                    // Returns null only on cancellation, which is skipped here; the later cancel
                    // check then ends the task.
                    LinkedHashMap<DMPDocumentId, Integer> nextDocumentIDs = performSearchTerms(contentId, searchTerms);
                    if (resultSet == null) {
                        resultSet = nextDocumentIDs;
                    } else if (nextDocumentIDs != null) {
                        resultSet.putAll(nextDocumentIDs);
                    }
                }
            }

            // resultSet can still be null here, when no source ran or produced a map.
            DMPFullSearchResultItem result = DMPFullSearchResultProvider.provideSearchResultPerBuild(resultSet, searchTerm, translatedSearchTerm);

            result.medsApiArticleSearchResponses = medsApiArticleSearchResponses;
            result.medsApiImageSearchResponses = medsApiImageSearchResponses;
            result.medsApiCalculatorSearchResponses = medsApiCalculatorSearchResponses;

            result.searchTableSections = searchTableSections;

            // Each state is the newest page of its type, the same value medsApiArticleState
            // returns for that type; it is null when no page was fetched.
            if(medsApiArticleSearchResponses.isEmpty()) {
                result.medsApiArticleState = null;
            } else {
                result.medsApiArticleState = medsApiArticleSearchResponses.get(medsApiArticleSearchResponses.size() - 1);
            }
            if(medsApiImageSearchResponses.isEmpty()) {
                result.medsApiImageState = null;
            } else {
                result.medsApiImageState = medsApiImageSearchResponses.get(medsApiImageSearchResponses.size() - 1);
            }
            if(medsApiCalculatorSearchResponses.isEmpty()) {
                result.medsApiCalculatorState = null;
            } else {
                result.medsApiCalculatorState = medsApiCalculatorSearchResponses.get(medsApiCalculatorSearchResponses.size() - 1);
            }

            // Captured before phrase weighting, so it measures only the time spent gathering
            // documents.
            metrics.documentsFetchTime = timer.timeSinceStart();

            if(isCancelled()) {
                return null;
            }

            // Flattened document list, used for weighting and for the match count in metrics and
            // telemetry.
            ArrayList<DMPDocument> allResults = DMPFullSearchResultProvider.provideAllDocumentsResult(result);

            // Phrase reweighting runs only for concordance results, only for queries of more than
            // one word, and only while the deadline has not passed.
            if( needToPerformOfflineSearch && !timer.isExpired() && searchTerms.size() > 1) {
                // Adjust the weight of the documents based on search phrase
                for (DMPDocument document : allResults) {
                    final String documentContentId = document.getDocumentId().getContentId();
                    // Each document is reweighted against the database of its own content id,
                    // since the results can span several databases.
                    final DMPSQLiteDatabaseManager dbManager = DMPSQLiteDatabaseManager.getInstanceForContentId(documentContentId);
                    DMPFullSearchResultProvider.adjustWeightForFullPhraseSearch(document, dbManager, searchPhrase, timer, metrics);
                    // Stops once the deadline passes; the remaining documents keep their
                    // concordance weights.
                    if (timer.isExpired()) {
                        break;
                    }
                }
            }

            // Total time is read when this line is logged, so it includes the weighting step.
            FMSLog.i(TAG + " " + String.format("Search performance metric: search phrase: %s; total search time:%fs; documents count: %d; fetch documents time: %fs; actually searched documents: %d; actually uncompressed documents: %d; average amount of time to perform fetch: %fs; average amount of time to perform uncompress: %fs; average amount of time to perform search: %fs",
                    metrics.searchPhrase,
                    timer.timeSinceStart(),
                    allResults.size(),
                    metrics.documentsFetchTime,
                    metrics.documentCount,
                    metrics.uncompressDocumentCount,
                    metrics.averageAmountForFetch,
                    metrics.averageAmountForUncompress,
                    metrics.averageAmountForSearch));

            // All values are sent as strings. total-search-time is read again here, slightly later
            // than the value logged above.
            HashMap<String, String> telemetryData = new HashMap<>();
            telemetryData.put("average-document-fetch-time", Double.valueOf(metrics.averageAmountForFetch).toString());
            telemetryData.put("average-time-for-document-search", Double.valueOf(metrics.averageAmountForSearch).toString());
            telemetryData.put("time-to-query-concordance", Double.valueOf(metrics.documentsFetchTime).toString());
            telemetryData.put("average-time-to-uncompress-document", Double.valueOf(metrics.averageAmountForUncompress).toString());
            telemetryData.put("documents-actually-searched", metrics.documentCount.toString());
            telemetryData.put("number-of-matches-that-required-uncompression", metrics.uncompressDocumentCount.toString());
            telemetryData.put("number-of-matching-documents", Integer.valueOf(allResults.size()).toString());
            telemetryData.put("total-search-time", Double.valueOf(timer.timeSinceStart()).toString());
            telemetryData.put("search-phrase", metrics.searchPhrase);
            telemetry.addTelemetryEntry("full-text-search-metrics", telemetryData);

            // Sorting comes last, so weights changed by phrase weighting are reflected in the
            // order.
            return sortCollectionsByWeight(result);
        } catch (Exception e) {
            // The error is recorded on the Sentry transaction and rethrown. The finally block
            // finishes the transaction on every exit, including the early null returns on
            // cancellation.
            transaction.setThrowable(e);
            transaction.setStatus(SpanStatus.INTERNAL_ERROR);
            throw e;
        } finally {
            transaction.finish();
        }
    }

    /**
     * Sorts each of the three item lists in place, from highest to lowest search weight, then sets
     * them back on the result. ArrayList.sort is stable, so documents with equal weight keep their
     * earlier relative order.
     */
    private DMPFullSearchResultItem sortCollectionsByWeight(DMPFullSearchResultItem result){
        Comparator<DMPDocument> comparator = (first, second) -> second.getSearchWeight() - first.getSearchWeight();
        ArrayList<DMPDocument> articles = result.getArticleItems();
        articles.sort(comparator);
        result.setArticleItems(articles);

        ArrayList<DMPDocument> images = result.getImageItems();
        images.sort(comparator);
        result.setImageItems(images);

        ArrayList<DMPDocument> calculators = result.getCalcItems();
        calculators.sort(comparator);
        result.setCalcItems(calculators);

        return result;
    }

    /**
     * Builds nested filters that require a document to contain every word id ?1 to ?numTerms, each
     * matched directly or through word_synonyms. For numTerms 2 it yields AND document_id IN (...
     * word_id = ?2 ... AND document_id IN (... word_id = ?1 ...)). For 0 it yields an empty
     * string, which ends the recursion.
     */
    private String subqueryForTermCount(int numTerms)
    {
        String termSubquery = "";
        if (numTerms > 0) {
            String prefixTerms = subqueryForTermCount(numTerms - 1);
            termSubquery = String.format(" AND document_id IN (SELECT DISTINCT document_id FROM concordance_docmap WHERE (word_id = ?%d OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = ?%d)) %s)", numTerms, numTerms, prefixTerms);
        }
        return termSubquery;
    }

    /**
     * Sends one MedsAPI page request for the given type unless webOnly is set or no token exists,
     * and appends a successful response to that type's list. It then rebuilds a document map from
     * every page of all three types fetched so far. Weights fall with position: the first resolved
     * item gets Integer.MAX_VALUE, the next MAX_VALUE - 1, and so on. Returns null only when the
     * device is offline, and in that case leaves the offline flag untouched.
     */
    private LinkedHashMap<DMPDocumentId, Integer> performDMPMedsApiSearch(String searchQuery, @SearchType int searchType, boolean webOnly) {
        FMSLog.i("performDMPMedsApiSearch(" + searchQuery + ", " + searchType + ", " + webOnly + ")");

        Context context = DMPApplication.getInstance();

        if (!FMSUtils.isOnline()) {
            return null;
        }

        LinkedHashMap<DMPDocumentId, Integer> resultSet = null;
        boolean requestSucceeded = false;

        if (!webOnly && !TextUtils.isEmpty(accountHelper.getAuth0AccessToken())) {
            String urlString = null;
            // The newest page of this type supplies both the next link and the paging fields
            // below.
            DMPMedsApiSearchResponse state = medsApiArticleState(searchType);

            if (state != null) {
                // Uses the response link whose rel is next. When there is none, the configured
                // search URL is used, though the paging fields below are still sent.
                for (DMPMedsApiSearchResponse.Link linkObject : state.metadata.links) {
                    if (linkObject.rel.equals("next")) {
                        urlString = linkObject.href;
                        break;
                    }
                }
            }

            if(urlString == null){
                urlString = context.getString(R.string.syvirex_search_url);
            }

            // execute below is a blocking call on this shared client, which is acceptable because
            // this method runs on the worker thread.
            OkHttpClient client = DMPApplication.getInstance().sharedHttpClient();

            DMPBaseMedsApiSearchRequest medsApiSearchRequest;

            if (context.getResources().getBoolean(R.bool.dmp_supports_dha_medsapi_search)) {
                DHAMedsApiSearchRequest dhaMedsApiSearchRequest = new DHAMedsApiSearchRequest();
                medsApiSearchRequest = dhaMedsApiSearchRequest;

                // Filters are copied into arrays under the key that is sent: categoryPath is sent
                // as categoryPaths, and other keys are sent unchanged.
                if (filters != null) {
                    LinkedHashMap<String, String[]> filtersToSend = new LinkedHashMap<>();

                    for (String key : filters.keySet()) {
                        String keyToSend = key.equals("categoryPath") ? "categoryPaths" : key;

                        filtersToSend.put(keyToSend, filters.get(key).toArray(new String[0]));

                    }
                    dhaMedsApiSearchRequest.filters = filtersToSend;
                }
            } else {
                DMPMedsApiSearchRequest dmpMedsApiSearchRequest = new DMPMedsApiSearchRequest();
                medsApiSearchRequest = dmpMedsApiSearchRequest;

                // The non-DHA request narrows results by pubTypeGroup: images, calculators, or
                // articles plus drugs for any other type.
                DMPMedsApiSearchRequest.Filter filter = new DMPMedsApiSearchRequest.Filter();
                filter.field = "pubTypeGroup";
                if(searchType == kImageSearch){
                    filter.values = new String[]{"images"};
                } else if (searchType == kCalculatorSearch) {
                    filter.values = new String[]{"calculators"};
                } else {
                    filter.values = new String[]{"articles", "drugs"};
                }
                dmpMedsApiSearchRequest.filters = new DMPMedsApiSearchRequest.Filter[] { filter };
            }

            medsApiSearchRequest.query = searchQuery;
            medsApiSearchRequest.fields = new String[] {"title", "pubType", "description"};
            medsApiSearchRequest.sort = "relevancy";
            medsApiSearchRequest.aggregations = context.getResources().getStringArray(R.array.dmp_search_aggregations);

            String preferredLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
            // queryLanguage is set only when a preference exists; otherwise this code leaves it
            // unset.
            if(!TextUtils.isEmpty(preferredLanguageCode)) {
                medsApiSearchRequest.queryLanguage = preferredLanguageCode;
            }

            // Continues paging with the next page number, the same page size and the token from
            // the previous response.
            if (state != null) {
                medsApiSearchRequest.page = state.metadata.page + 1;
                medsApiSearchRequest.pageSize = state.metadata.pageSize;
                medsApiSearchRequest.pageToken = state.metadata.pageToken;
            }
            Gson gson = new Gson();
            String json = gson.toJson(medsApiSearchRequest);
            // Gson serializes the request fields as the JSON body of a POST.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlString);
            requestBuilder.post(body);
            Request request = requestBuilder.build();

            // Set before the call so that any failure path leaves it set; only a successful
            // request clears it at the end.
            needToPerformOfflineSearch = true;

            try {
                Response response = client.newCall(request).execute();

                String responseString;

                // try-with-resources closes the body even if reading it throws. The text is read
                // before the status check, so it can be logged when the request fails.
                try (ResponseBody responseBody = response.body(); ) {
                    responseString = responseBody.string();
                }

                if (response.isSuccessful()) {
                    DMPMedsApiSearchResponse medsApiSearchResponse = gson.fromJson(responseString, DMPMedsApiSearchResponse.class);
                    // The request is stored with its response, keeping the parameters that
                    // produced this page.
                    medsApiSearchResponse.metadata.request = medsApiSearchRequest;
                    requestSucceeded = true;
                    if (searchType == kImageSearch) {
                        medsApiImageSearchResponses.add(medsApiSearchResponse);
                    } else if (searchType == kCalculatorSearch) {
                        // Strip the leading "EC" prefix from calculator ids
                        for (DMPMedsApiSearchResponse.Item item : medsApiSearchResponse.items) {
                            // For example, EC123 becomes 123. Only a leading match is removed, and
                            // ids without the prefix are unchanged.
                            item.id = item.id.replaceFirst("^EC", "");
                        }
                        medsApiCalculatorSearchResponses.add(medsApiSearchResponse);
                    } else {
                        medsApiArticleSearchResponses.add(medsApiSearchResponse);
                    }
                } else {
                    FMSLog.i("Response was unsuccessful. Response code is: " + response.code() + ". Response JSON is: " + responseString);
                }
            } catch (Exception ex) {
                // Network and parse errors are only logged; the document map below is still built
                // from pages fetched earlier.
                FMSLog.e("Exception while searching", ex);
            }
        }

        // Parse the result and build a document list
        resultSet = new LinkedHashMap<>();
        DMPDocumentId documentID;
        // All three lists are walked whatever the searchType, so the returned map covers every
        // page of every type.
        ArrayList<DMPMedsApiSearchResponse>[] responses = new ArrayList[]{
                medsApiArticleSearchResponses,
                medsApiImageSearchResponses,
                medsApiCalculatorSearchResponses
        };
        String defaultDocContentId = DMPApplication.getInstance().getDefaultContentId();
        Set<DMPCustomDocument> customDocuments = DMPApplication.getInstance().getCustomDocuments();
        boolean documentFound = false;
        for (ArrayList<DMPMedsApiSearchResponse> left : responses) {
            for (int i = 0; i < left.size(); i++) {
                for (DMPMedsApiSearchResponse.Item item : left.get(i).items) {
                    String syvirexId = item.id;
                    // Reset for each item; it stops the content-id loop at the first match.
                    documentFound = false;
                    for (String contentId : DMPApplication.getInstance().getContentIds()) {

                        // Tries each content id in order. A non-zero packed id counts as the
                        // document existing in that content, and the first such id wins.
                        documentID = new DMPDocumentId(contentId, syvirexId);
                        if (documentID.getPackedId() != 0) {
                            documentFound = true;
                            // The weight is MAX_VALUE minus the map size, so earlier items rank
                            // higher. An id seen again does not grow the map, so it gets a lower
                            // weight but keeps its first position.
                            resultSet.put(documentID, Integer.MAX_VALUE - resultSet.size());
                            break;
                        }
                        // Custom documents are checked only while trying the default content id,
                        // and they are matched by syvirex id.
                        if (customDocuments != null && contentId.equals(defaultDocContentId)) {
                            for(DMPCustomDocument customDocument : customDocuments) {
                                documentID = customDocument.documentId();
                                if(documentID.getSyvirexId().equals(syvirexId)){
                                    documentFound = true;
                                    resultSet.put(documentID, Integer.MAX_VALUE - resultSet.size());
                                    break;
                                }
                            }
                            if(documentFound) {
                                break;
                            }
                        }
                    }
                    // Unresolved items are reported and skipped, and they do not use up a weight
                    // slot.
                    if(!documentFound) {
                        // Track documents that were not found
                        telemetry.addTelemetryEntry("dm-online-search", "not_found_documents", syvirexId);
                        FMSLog.i("Not found: " + syvirexId);
                    }
                }
            }
        }

        // Reports the number of documents in the map along with the raw search term as typed, not
        // the normalized phrase.
        Map<String, String> docCountInfo = new HashMap<String, String>();
        docCountInfo.put("documents_count", String.valueOf(resultSet.size()));
        docCountInfo.put("term", searchTerm);
        telemetry.addTelemetryEntry("dm-online-search", docCountInfo);

        // A skipped request leaves the flag as it was, and a failed one leaves it set. When
        // several calls run in one search, the last attempted request decides the flag.
        if (requestSucceeded) {
            needToPerformOfflineSearch = false;
        }
        return resultSet;
    }

    /**
     * Looks up results stored for the exact phrase in one content database, in ordinal order, and
     * turns each row into a packed document id weighted by rank. Section data for each result is
     * written into searchTableSections as JSON holding the path array and the anchor. Returns an
     * empty map, never null, when the query fails or nothing matches.
     */
    private LinkedHashMap<DMPDocumentId, Integer> getResultsFromSearchTable(String contentId, String searchPhrase, LinkedHashMap<Integer, String> searchTableSections) {
        LinkedHashMap<DMPDocumentId, Integer> resultSet = new LinkedHashMap<DMPDocumentId, Integer>();

        final String SEARCH_RESULTS_SQL = "SELECT search_results.search_id, " +
                "              search_results.document_id, search_results.type, search_results.ordinal " +
                "FROM search, search_results  \n" +
                "WHERE search_results.search_id = search.id \n" +
                "AND search.phrase = ? " +
                "ORDER BY search_results.ordinal;";

        DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);

        Cursor cursor = null;

        try {
            // A query error is printed and treated as no results.
            cursor = db.executeRequest(SEARCH_RESULTS_SQL, new String[] { searchPhrase });
        } catch (Exception e) {
            e.printStackTrace();
        }

        Integer[] documentIDs = null;
        Integer[] typeIDs = null;
        List<Integer> ordinals = null;

        if( cursor != null && cursor.moveToFirst() ) {
            documentIDs = new Integer[cursor.getCount()];
            typeIDs = new Integer[cursor.getCount()];
            ordinals = new ArrayList<>(cursor.getCount());

            for (int i = 0; i < documentIDs.length; i++) {

                // Column indices are looked up by name on every row.
                Integer nextDocId = cursor.getInt(cursor.getColumnIndex("document_id"));
                int searchId = cursor.getInt(cursor.getColumnIndex("search_id"));

                try {
                    final String SEARCH_SECTIONS_SQL = "select path, anchor from search_result_sections " +
                            "where search_id = ? and document_id = ? order by ordinal;";
                    // Sections are read for each result. A failure here is printed and skips the
                    // remaining sections, but the document is still kept.
                    Cursor searchTableSectionsCursor = db.executeRequest(SEARCH_SECTIONS_SQL, new String[]{Integer.toString(searchId), nextDocId.toString()});
                    if( searchTableSectionsCursor != null  ) {
                        if (searchTableSectionsCursor.moveToFirst()) {
                            while (!searchTableSectionsCursor.isAfterLast()) {
                                String path = searchTableSectionsCursor.getString(0);
                                String anchor = searchTableSectionsCursor.getString(1);
                                // The path column holds JSON array text; parsing it makes the path
                                // nest as an array rather than a string.
                                JSONArray pathAsJsonArray = new JSONArray(path);
                                JSONObject object = new JSONObject();
                                object.put("path", pathAsJsonArray);
                                object.put("anchor", anchor);
                                // Keyed by raw document id, without content id or type, so each
                                // later section row replaces the earlier one and only the last by
                                // ordinal remains.
                                searchTableSections.put(nextDocId, object.toString());
                                searchTableSectionsCursor.moveToNext();
                            }
                        }
                        searchTableSectionsCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                documentIDs[i] = nextDocId;
                typeIDs[i] = cursor.getInt(cursor.getColumnIndex("type"));
                ordinals.add(cursor.getInt(cursor.getColumnIndex("ordinal")));

                cursor.moveToNext();
            }
        }

        if(cursor != null) {
            cursor.close();
        }

        if (ordinals != null) {
            // ordinals is non-null only when at least one row was read, so max always has a value.
            // The weight is max minus ordinal: ordinals 0, 1 and 4 give weights 4, 3 and 0, so the
            // first-ranked row scores highest.
            int maxValue = Collections.max(ordinals);
            for (int i = 0; i < documentIDs.length; i++) {
                // A repeated packed id keeps its first position in the map but takes the later
                // weight.
                DMPDocumentId docId = new DMPDocumentId(contentId, packedDocumentId(documentIDs[i], typeIDs[i]));
                resultSet.put(docId, maxValue - ordinals.get(i));
            }
        }

        return resultSet;
    }

    /**
     * Searches one concordance database for documents containing every word id found for the first
     * seven tokens, weighting each document by its matches on the first id. Returns null when
     * cancelled, and an empty map when no word ids were found.
     */
    private LinkedHashMap<DMPDocumentId, Integer> performSearchTerms(String contentId, ArrayList<String> searchTerms) {
        // Get word IDs for up to seven search terms
        ArrayList<Integer> wordIdsToLookup = new ArrayList<>();

        int searchTermsCount = Math.min(searchTerms.size(), 7);

        for(int i = 0; i < searchTermsCount; i++) {

            if (isCancelled()) {
                return null;
            }

            // A token may yield several word ids, and each one becomes its own required condition
            // in the query.
            ArrayList<Integer> wordIds = DMPConcordanceDBRequestGetter.wordIdForSingleWord(contentId, searchTerms.get(i));
            wordIdsToLookup.addAll(wordIds);
        }

        if (isCancelled()) {
            return null;
        }

        LinkedHashMap<DMPDocumentId, Integer> resultSet = new LinkedHashMap<DMPDocumentId, Integer>();

        // The outer select weights by ?N, while the nested subquery requires ?1 to ?N-1, so a
        // document must contain every looked-up word or a synonym of it. The weight sums
        // title_count * 1000 + body_count over the outer word's rows; for example, 2 title hits
        // and 5 body hits give 2005. At most 250 documents are returned per content id.
        if (wordIdsToLookup.size() > 0) {
            // Now query for all of the word IDs
            String query = String.format("SELECT document_id, SUM((title_count * 1000 + body_count)) AS weight FROM concordance_docmap WHERE (concordance_docmap.word_id = ?%d OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = ?%d)) %s GROUP BY document_id ORDER BY weight DESC LIMIT 250",
                    wordIdsToLookup.size(), wordIdsToLookup.size(), subqueryForTermCount(wordIdsToLookup.size() - 1));

            String args[] = new String[wordIdsToLookup.size()];

            for(int i = 0; i < wordIdsToLookup.size(); i++) {
                // Ids are placed in reverse, so ?N, the outer weighted term, binds the first word
                // id and ?1 binds the last. With ids [10, 20, 30], args becomes [30, 20, 10].
                args[args.length - i - 1] = String.format("%d", wordIdsToLookup.get(i));
            }

            DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
            Cursor cursor = db.executeRequest(query, args);

            if( cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        int documentId = cursor.getInt(0);
                        Integer weight = cursor.getInt(1);
                        DMPDocumentId docId = new DMPDocumentId(contentId, documentId);
                        // Rows are grouped by document_id, so this check only guards against
                        // repeats, and the first weight seen is kept.
                        if (!resultSet.containsKey(docId)) {
                            resultSet.put(docId, weight);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

        }

        return resultSet;
    }

    @Override
    protected void onPostExecute(DMPFullSearchResultItem result){
        super.onPostExecute(null);
        if( mSearchListener != null) {
            mSearchListener.onSearchFinished(result);
        };
    }

    /**
     * Places the type in bits 24 and up, above the document number. For example, document 5 with
     * type 2 gives 5 | 33554432 = 33554437. Document numbers must stay below 16777216, or they
     * overlap the type bits.
     */
    private int packedDocumentId(int document, int type) {
        return document | (type << 24);
    }

    public String getSearchTerm() {
        return searchTerm;
    }
    
    public String getTranslatedSearchTerm() {
        return translatedSearchTerm;
    }

    /**
     * Call before execute. The image and calculator requests then skip the network. The copy
     * constructor carries this flag over.
     */
    public void onlyFetchArticles(){
        onlyFetchArticles = true;
    }

    /**
     * Call before execute; the article and image requests then skip the network.
     */
    public void onlyFetchCalculators() { onlyFetchCalculators = true; }

    /**
     * Call before execute; the article and calculator requests then skip the network.
     */
    public void onlyFetchImages(){
        onlyFetchImages = true;
    }

    /**
     * Returns whether or not the offline search indicator should be shown.
     */
    public boolean shouldShowOfflineSearchIndicator() {
        // True only when online search is supported and the task fell back to, or is flagged for,
        // offline search. Before execution it reflects connectivity at construction.
        if (supportsOnlineSearch && needToPerformOfflineSearch) {
            return true;
        }

        return false;
    }
}
