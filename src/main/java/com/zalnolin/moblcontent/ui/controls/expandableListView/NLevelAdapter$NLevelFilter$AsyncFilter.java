/*
 * Recomputes the adapter's visible rows off the UI thread. doInBackground calls filterItems, and
 * onPostExecute, which AsyncTask runs on the UI thread, swaps the result into filtered and
 * refreshes the list.
 */
package com.zalnolin.moblcontent.ui.controls.expandableListView;

import android.os.AsyncTask;

import com.amplitude.api.MiddlewareRunner;

import java.util.ArrayList;

public final class NLevelAdapter$NLevelFilter$AsyncFilter extends AsyncTask<Void, Void, ArrayList<NLevelListItem>> {
    /**
     * Its middlewares field must hold the NLevelAdapter to filter, because both callbacks cast it.
     */
    public final MiddlewareRunner adapter;

    public NLevelAdapter$NLevelFilter$AsyncFilter(MiddlewareRunner middlewareRunner) {
        this.adapter = middlewareRunner;
    }

    @Override // android.os.AsyncTask
    public final ArrayList<NLevelListItem> doInBackground(Void[] voidArr) {
        return ((NLevelAdapter) this.adapter.middlewares).filterItems();
    }

    @Override // android.os.AsyncTask
    public final void onPostExecute(ArrayList<NLevelListItem> arrayList) {
        ArrayList<NLevelListItem> arrayList2 = arrayList;
        NLevelAdapter nLevelAdapter = (NLevelAdapter) this.adapter.middlewares;
        nLevelAdapter.filtered = arrayList2;
        nLevelAdapter.notifyDataSetChanged();
    }
}
