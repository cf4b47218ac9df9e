/*
 * Fetches search completions from a remote completions endpoint and turns them into a
 * DMPSearchResultItem. onPreExecute tells the listener a search has started. doInBackground sends
 * the typed text as the "query" parameter of a GET request, then parses the "title" and "term"
 * suggestion groups. It reports the terms early through onSearchSuggestedFinished on the worker
 * thread, then returns the full item. onPostExecute delivers that item, or null when the device is
 * offline, the status is not successful, anything throws, or the task was cancelled.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPCompletionsAPIAsyncTask extends DMPCompletionsAsyncTask {

    String mSearchValue;
    iOnSearchListener mSearchListener;
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    long startTime;

    public DMPCompletionsAPIAsyncTask(String s, iOnSearchListener listener) {
        super();
        mSearchValue = s;
        mSearchListener = listener;
        // The clock starts at construction, so every reported response time also includes any wait
        // before the executor runs the task.
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mSearchListener != null)
            mSearchListener.onSearchStart();
    }

    @Override
    protected DMPSearchResultItem doInBackground(Void... params) {
        FMSLog.i("DHACompletionsAPIAsyncTask.doInBackground()");
        FMSLog.i("Device is considered online: " + FMSUtils.isOnline());

        // Connectivity is checked again here because it can change after the manager picked this
        // task; a null result still reaches onSearchFinished in onPostExecute.
        if(!FMSUtils.isOnline()) {
            return null;
        }

        DMPApplication application = DMPApplication.getInstance();
        try {
            OkHttpClient requestHttpClient = application.sharedHttpClient();
            Uri uri = Uri.parse(application.getString(R.string.syvirex_completions_url)).buildUpon()
                    .appendQueryParameter("query", mSearchValue)
                    .build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(uri.toString());
            requestBuilder.get();
            Request request = requestBuilder.build();
            Call call = requestHttpClient.newCall(request);
            Response response = call.execute();
            if (isCancelled())
                return null;
            DMPSearchResultItem resultItem = new DMPSearchResultItem(mSearchValue, true);
            String payload;
            // The body is read fully into a string and closed before the status is checked, so it
            // is released on both success and failure.
            try (ResponseBody body = response.body()) {
                payload = body.string();
            }
            if (response.isSuccessful()) {
                JSONObject resp = new JSONObject(payload);
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<DMPDocumentId> ids = new ArrayList<>();
                ArrayList<String> slugs = new ArrayList<>();
                ArrayList<String> terms = new ArrayList<>();
                JSONArray arr = resp.getJSONArray("items");
                int strLength = arr.length();
                for (int i = 0; i < strLength; i++) {
                    JSONObject item = arr.getJSONObject(i);
                    // Only "title" and "term" groups are used and any other suggestionType is
                    // ignored; a missing key throws JSONException, which makes the whole result
                    // null.
                    if (item.getString("suggestionType").equals("title")) {

                        Set<String> categoryExclusions = application.getCategoryExclusions();

                        JSONArray arr2 = item.getJSONArray("suggestions");
                        for (int z = 0; z < arr2.length(); z++) {
                            JSONObject suggestion = arr2.getJSONObject(z);
                            String title = suggestion.getString("completedPhrase");
                            JSONObject resource = suggestion.getJSONObject("resource");
                            String syvirexId = resource.getString("id");
                            // A prefixed id keeps only its last colon-separated segment and is
                            // uppercased before the exclusion check, e.g. "ns:x12" becomes "X12".
                            if (syvirexId.contains(":")) {
                                String[] parts = syvirexId.split(":");
                                syvirexId = parts[parts.length - 1];
                            }
                            syvirexId = syvirexId.toUpperCase();
                            if (!categoryExclusions.contains(syvirexId)) {
                                String slug = resource.getString("slug");
                                // search all content packages for this title
                                for (String contentId : application.getContentIds()) {
                                    // create the id
                                    DMPDocumentId id = new DMPDocumentId(contentId, syvirexId);
                                    // The first content package that yields a non-zero packed id
                                    // claims the suggestion, and break stops the search, so
                                    // titles, ids and slugs get one entry each and stay
                                    // index-aligned; a title no package recognises is dropped.
                                    if (id.getPackedId() != 0) {
                                        titles.add(title);
                                        ids.add(id);
                                        slugs.add(slug);
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (item.getString("suggestionType").equals("term")) {
                        JSONArray arr2 = item.getJSONArray("suggestions");
                        for (int z = 0; z < arr2.length(); z++) {
                            JSONObject suggestion = arr2.getJSONObject(z);
                            String term = suggestion.getString("completedPhrase");
                            terms.add(term);
                        }
                    }
                }

                if (isCancelled())
                    return null;

                resultItem.setSuggested(terms);
                // This early callback carries only the terms, because the document ids and titles
                // are set after it; the response time set here is overwritten before returning.
                if (mSearchListener != null) {
                    resultItem.setResponseTime(System.currentTimeMillis() - startTime);
                    mSearchListener.onSearchSuggestedFinished(resultItem);
                }

                resultItem.setDocumentIdsAndTitles(ids, titles);
                resultItem.setDocumentSlugs(slugs);

                if (isCancelled())
                    return null;

                resultItem.setResponseTime(System.currentTimeMillis() - startTime);
                return resultItem;
            }
        } catch (Exception e) {
        }
        // Any exception, including network I/O and JSON errors, is swallowed and gives the same
        // null result as an offline or failed request.
        return null;
    }

    @Override
    protected void onPostExecute(final DMPSearchResultItem dmpSearchResultItem) {
        super.onPostExecute(null);
        if (isCancelled()) {
            if(mSearchListener != null)
                mSearchListener.onSearchCancelled();
            return;
        }
        // The listener receives whatever doInBackground returned, which may be null.
        if (mSearchListener != null)
            mSearchListener.onSearchFinished(dmpSearchResultItem);
    }
}
