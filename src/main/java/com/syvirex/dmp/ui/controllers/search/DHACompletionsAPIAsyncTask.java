/*
 * Fetches autocomplete suggestions for one search string from the completions endpoint and splits
 * them into suggested terms and instant-result titles. The constructor records the query, the
 * listener and the start time. onPreExecute notifies the listener, doInBackground does the
 * authenticated GET and parses the JSON, and onPostExecute reports either cancellation or the
 * final item. Suggested terms are pushed to the listener from doInBackground before the title
 * results are attached, so a listener sees the terms first and then the complete item in
 * onSearchFinished. Any exception, non-success status or cancellation inside doInBackground yields
 * a null result.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;
import com.zalnolin.fmslib.FMSLog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 All autoComplete(completions) loads - aspect of the response (what we need from the completions API:
 suggested terms and instant results titles) are processed in this task
 */
public class DHACompletionsAPIAsyncTask extends DMPCompletionsAsyncTask {

    /**
     * Supplies the bearer token attached to each completions request.
     */
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

    String mSearchValue;

    iOnSearchListener mSearchListener;

    /**
     * Taken in the constructor, so reported response times also include any time the task waits
     * before it runs.
     */
    long startTime;

    public DHACompletionsAPIAsyncTask(String searchValue, iOnSearchListener searchListener) {

        mSearchValue = searchValue;
        mSearchListener = searchListener;

        startTime = System.currentTimeMillis();

    }

    /**
     * Gives the listener a start signal before the background request is issued; a null listener
     * is tolerated everywhere in the class.
     */
    protected void onPreExecute() {

        super.onPreExecute();

        if (mSearchListener != null) {
            mSearchListener.onSearchStart();
        }

    }

    @Override
    protected DMPSearchResultItem doInBackground(Void... voids) {

        FMSLog.v("DHACompletionsAPIAsyncTask.doInBackground()");

        DMPApplication application = DMPApplication.getInstance();

        try {
            String lv_authToken = accountHelper.getAuth0AccessToken();
            OkHttpClient client = application.sharedHttpClient();
            // The search text is added as an encoded query parameter, so spaces and symbols in it
            // do not break the URL.
            Uri callUri = Uri.parse(application.getString(R.string.syvirex_completions_url)).buildUpon()
                    .appendQueryParameter("query", mSearchValue)
                    .build();

            Request.Builder b = new Request.Builder();
            b.addHeader("Authorization", "Bearer " + lv_authToken);
            b.url(callUri.toString());
            b.get();

            Response response = client.newCall(b.build()).execute();

            // Checked right after the blocking call returns, so a cancelled search skips reading
            // and parsing the body.
            if (isCancelled()) { return null; }

            DMPSearchResultItem searchResultItem = new DMPSearchResultItem(mSearchValue, true);
            // The body is read before the status check; for a non-success status nothing is parsed
            // and the method falls through to return null.
            String respAsString = response.body().string();
            if (response.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(respAsString);
                ArrayList<String> instantResultItems = new ArrayList<>();
                ArrayList<DMPDocumentId> instantResultDocIds = new ArrayList<>();
                ArrayList<String> suggestedItems = new ArrayList<>();
                JSONObject suggestionJson;
                String sugPhrase;
                String sugGroupType;
                JSONObject docJson;
                DMPDocumentId dmpDocumentId;
                // Expects a top-level "items" array of groups tagged by suggestionType; groups
                // other than "title" and "term" are ignored, and a missing key throws, which ends
                // the task with null.
                JSONArray itemsArray = jsonObject.getJSONArray("items");
                int count = itemsArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject suggestionGroupJson = itemsArray.getJSONObject(i);
                    sugGroupType = suggestionGroupJson.getString("suggestionType");
                    if (sugGroupType.equals("title")) {
                        // the last part of the resource id is matched against each content id;
                        // the first valid document id is taken for the title
                        Set<String> categoriesToExclude = application.getCategoryExclusions();
                        JSONArray titlesJSONArray = suggestionGroupJson.getJSONArray("suggestions");
                        int sg = titlesJSONArray.length();
                        for (int k = 0; k < sg; k++) {
                            suggestionJson = titlesJSONArray.getJSONObject(k);
                            sugPhrase = suggestionJson.getString("completedPhrase");
                            docJson = suggestionJson.getJSONObject("resource");
                            String categoryTitle = docJson.getString("id");
                            // Only the text after the last colon is kept, then upper-cased for the
                            // exclusion check, so "x:y:book" becomes "BOOK"; an id without a colon
                            // is upper-cased whole.
                            if (categoryTitle.contains(":")) {
                                String[] splitCat =  categoryTitle.split((":"));
                                categoryTitle = splitCat[splitCat.length-1];
                            }
                            categoryTitle = categoryTitle.toUpperCase();
                            if (categoriesToExclude.contains(categoryTitle)) {
                                continue;
                            }
                            // Content ids are tried in iteration order; if none gives a nonzero
                            // packed id, the title is dropped without a phrase or id being added.
                            Iterator<String> catIDs = application.getContentIds().iterator();
                            while (catIDs.hasNext()) {
                                String catId = catIDs.next();
                                dmpDocumentId = new DMPDocumentId(catId, categoryTitle);
                                if (dmpDocumentId.getPackedId() != 0) {
                                    // Phrase and id are added together, so index i of both lists
                                    // always describes the same instant result.
                                    instantResultItems.add(sugPhrase);
                                    instantResultDocIds.add(dmpDocumentId);
                                    break;
                                }
                            }

                        }
                    } else if (sugGroupType.equals("term")){
                        JSONArray termsJSONArray = suggestionGroupJson.getJSONArray("suggestions");
                        int tg = termsJSONArray.length();
                        for (int m = 0; m < tg; m++) {
                            suggestionJson = termsJSONArray.getJSONObject(m);
                            sugPhrase = suggestionJson.getString("completedPhrase");
                            suggestedItems.add(sugPhrase);
                        }
                    }
                }
                // A cancel during parsing discards everything before the listener hears about any
                // suggestions.
                if (isCancelled()) {
                    return null;
                }
                searchResultItem.setSuggested(suggestedItems);

                // Terms reach the listener here, still inside doInBackground, while the item's
                // document ids and titles are not yet set.
                if (mSearchListener != null) {
                    searchResultItem.setResponseTime(System.currentTimeMillis() - startTime);
                    mSearchListener.onSearchSuggestedFinished(searchResultItem);
                }

                searchResultItem.setDocumentIdsAndTitles(instantResultDocIds, instantResultItems);

                // Final cancel check after the listener call, so a late cancel returns null even
                // though the suggested terms were already delivered.
                if (!isCancelled()) {

                    searchResultItem.setResponseTime(System.currentTimeMillis() - startTime);

                    return searchResultItem;

                }

            }

        }

        catch (Exception e) { }

        return null;
    }

    @Override
    protected void onPostExecute(DMPSearchResultItem result) {

        super.onPostExecute(null);

        // When cancelled, only onSearchCancelled fires and onSearchFinished is skipped.
        if (isCancelled()) {

            if (mSearchListener != null) {
                mSearchListener.onSearchCancelled();
            }

            return;

        }

        // result can be null after an exception, an error status or a cancel inside
        // doInBackground, so listeners must handle null.
        if (mSearchListener != null) {
            mSearchListener.onSearchFinished(result);
        }

    }


}
