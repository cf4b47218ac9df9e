/*
 * Shared AsyncTask type, so the search manager can hold either completion task.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.os.AsyncTask;

import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;

public abstract class DMPCompletionsAsyncTask extends AsyncTask<Void, Void, DMPSearchResultItem> {
}
