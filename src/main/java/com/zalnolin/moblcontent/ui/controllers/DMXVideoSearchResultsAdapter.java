/*
 * Shows video search results as two-column rows, with a trailing loading row while the search
 * responses report more results. getCount sizes the list from the current search response. getView
 * fills each row from the video items, decoding poster files from disk and tagging views with
 * document ids for the shared click listener. Drawing the loading row starts a videos-only search
 * task through the controller. The task starts only while the controller's current task is
 * finished, and that check runs under a lock on the controller.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.dmx.DMXVideoDocument;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCFullSearchResultItem;
import com.zalnolin.moblcontent.ui.MCMainActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public final class DMXVideoSearchResultsAdapter extends BaseAdapter {

    public final MCMainActivity activity;
    public final LayoutInflater mLayoutInflater;
    public final MCSearchResultsController searchResultsController;
    /**
     * Null until a response is assigned; getCount returns 0 while it is null, so getView is only
     * reached once it is set.
     */
    public MCFullSearchResultItem searchResponse;

    /**
     * Shared by every poster and title view; each view's tag carries the document id of the video
     * it shows.
     */
    public final DMXDynaAIHistoryView$1 onClickListener = new DMXDynaAIHistoryView$1(this, 10);

    public DMXVideoSearchResultsAdapter(MCMainActivity activity, MCSearchResultsController searchResultsController) {
        this.activity = activity;
        this.searchResultsController = searchResultsController;
        mLayoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        if (searchResponse == null) {
            return 0;
        }
        int videoCount = searchResponse.videoItems.size();
        // Example: 5 videos with totalItems 20 give min 5, and 5/2.0+1 = 3.5 rounds to 4 rows,
        // three of content and one for loading; without more results, 5 videos give round(2.5) = 3
        // rows.
        if (searchResponse.medsApiVideoState != null
                && MCFullSearchResultItem.hasMoreResultsForResponses(searchResponse.medsApiVideoSearchResponses)) {
            // One extra row shows the loading indicator while more videos are fetched
            return (int) Math.round(Math.min(videoCount, searchResponse.medsApiVideoState.metadata.totalItems) / 2.0 + 1.0);
        }
        return (int) Math.round(videoCount / 2.0);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DMXVideoSearchResultsAdapter$ViewHolder holder;
        // Only a null convertView inflates a new row; any other view is expected to carry the
        // holder tag set below.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.dmp_image_search_result_list_item, parent, false);
            holder = new DMXVideoSearchResultsAdapter$ViewHolder();
            holder.imgView1 = (ImageView) view.findViewById(R.id.list_item_result_img1);
            holder.imgView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imgView2 = (ImageView) view.findViewById(R.id.list_item_result_img2);
            holder.imgView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.textView1 = (FMSTextView) view.findViewById(R.id.textView1);
            holder.textView2 = (FMSTextView) view.findViewById(R.id.textView2);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.list_item_result_progress);
            view.setTag(holder);
        } else {
            holder = (DMXVideoSearchResultsAdapter$ViewHolder) view.getTag();
        }

        ArrayList videoItems = searchResponse.videoItems;
        // Each row shows two videos
        int itemRowCount = (int) Math.round(videoItems.size() / 2.0);
        // Rows at or past itemRowCount draw no videos, and only the row exactly at itemRowCount
        // shows the progress bar.
        boolean isLoadingRow = position >= itemRowCount;
        boolean showProgress = position == itemRowCount;
        int contentVisibility = isLoadingRow ? View.GONE : View.VISIBLE;

        holder.progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        holder.imgView1.setVisibility(contentVisibility);
        holder.imgView2.setVisibility(contentVisibility);
        holder.textView1.setVisibility(contentVisibility);
        holder.textView2.setVisibility(contentVisibility);
        ((LinearLayout) holder.imgView2.getParent()).setVisibility(View.VISIBLE);

        if (isLoadingRow) {
            if (MCFullSearchResultItem.hasMoreResultsForResponses(searchResponse.medsApiVideoSearchResponses)) {
                synchronized (searchResultsController) {
                    // Start fetching the next page of videos unless a search is still running
                    if (searchResultsController.searchFullAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        // The new task is built from the finished one and replaces it on the
                        // controller, so the next status check sees a running task.
                        MCFullSearchAsyncTask task = new MCFullSearchAsyncTask(searchResultsController.searchFullAsyncTask);
                        searchResultsController.searchFullAsyncTask = task;
                        task.onlyFetchVideos = true;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                    }
                }
            }
            return view;
        }

        // Row n shows items 2n and 2n+1; for example, row 2 shows items 4 and 5.
        int firstIndex = position * 2;
        DMXVideoDocument firstDocument = (DMXVideoDocument) videoItems.get(firstIndex);
        MCDocumentId firstDocumentId = firstDocument.documentId;
        File firstPoster = new File(firstDocument.poster);
        // A missing poster file clears the image so a recycled row does not keep the previous
        // video's picture.
        if (firstPoster.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(firstPoster.getAbsolutePath());
            holder.imgView1.setImageBitmap(bitmap);
        } else {
            holder.imgView1.setImageBitmap(null);
        }
        holder.imgView1.setTag(firstDocumentId);
        holder.imgView1.setOnClickListener(onClickListener);
        holder.textView1.setText(firstDocument.title);
        holder.textView1.setTag(firstDocumentId);
        holder.textView1.setOnClickListener(onClickListener);

        int secondIndex = firstIndex + 1;
        // An odd count leaves the last row with one video: with 5 items, row 2 has secondIndex 5,
        // so its second title is hidden.
        if (secondIndex >= videoItems.size()) {
            holder.textView2.setVisibility(View.GONE);
            // With exactly one video the whole second-column container is hidden; otherwise only
            // its image view is hidden.
            if (videoItems.size() == 1) {
                ((LinearLayout) holder.imgView2.getParent()).setVisibility(View.GONE);
                return view;
            }
            holder.imgView2.setVisibility(View.GONE);
            return view;
        }

        DMXVideoDocument secondDocument = (DMXVideoDocument) videoItems.get(secondIndex);
        MCDocumentId secondDocumentId = secondDocument.documentId;
        File secondPoster = new File(secondDocument.poster);
        // The second column's image, title, tags and listener are only updated when its poster
        // file exists.
        if (secondPoster.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(secondPoster.getAbsolutePath());
            holder.imgView2.setImageBitmap(bitmap);
            holder.imgView2.setTag(secondDocumentId);
            holder.imgView2.setOnClickListener(onClickListener);
            holder.textView2.setText(secondDocument.title);
            holder.textView2.setTag(secondDocumentId);
            holder.textView2.setOnClickListener(onClickListener);
        }
        return view;
    }
}
