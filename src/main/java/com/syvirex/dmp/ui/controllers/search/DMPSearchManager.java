/*
 * Runs one completion search at a time for a single listener. Each new search cancels the previous
 * task before creating a new one. The remote task is used only when the search is not local-only,
 * the account check passes and the device is online; otherwise the local database task runs. Tasks
 * execute on the shared thread pool, so a cancelled task may still be finishing while its
 * successor starts.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.content.Context;
import android.os.AsyncTask;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.search.DMPSearchHistory;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;

public class DMPSearchManager {

    private final String TAG = "DMPSearchManager";
    private final iOnSearchListener mSearchListener;
    private DMPCompletionsAsyncTask mSearchAsyncTask;
    DMPSearchHistory searchHistory;
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

    public DMPSearchManager(Context context, iOnSearchListener listener) {
        mSearchListener = listener;
    }

    public void startSearch(final String searchValue, boolean localOnly) {
        FMSLog.v(TAG + ": String to search = " + searchValue);

        if(mSearchAsyncTask != null) {
            // cancel(true) also interrupts the worker thread; both tasks poll isCancelled, and the
            // local one also checks the interrupt flag.
            mSearchAsyncTask.cancel(true);
            FMSLog.v(TAG + ": cancel previous asynctask");
        }

        if (!localOnly && accountHelper.isAuth0PUAAccount() && FMSUtils.isOnline()) {
            mSearchAsyncTask = new DMPCompletionsAPIAsyncTask(searchValue, mSearchListener);
        } else {
            mSearchAsyncTask = new DMPLocalCompletionsAsyncTask(searchValue, mSearchListener);
        }

        // THREAD_POOL_EXECUTOR lets the new search start without waiting for the cancelled one to
        // return.
        mSearchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopSearch() {
        if(mSearchAsyncTask != null) {
            mSearchAsyncTask.cancel(true);
        }
    }
}
