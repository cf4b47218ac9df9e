/*
 * Shows image search results in a list, two per row, with each thumbnail loaded from local
 * storage, and fetches more images when the list reaches its end. The search result item in
 * searchResponse drives both the row count and what each row shows, and getCount adds one extra
 * row while the image search reports more results. When getView is asked for that extra row, it
 * shows a progress bar. If the controller's current search task has finished, it also replaces
 * that task with a new one that fetches images only. Each thumbnail and title carries its document
 * id as its view tag and shares one click listener.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMPMedsApiSearchResponse;
import com.zalnolin.dmx.DMXDynaAIHistoryViewClickListener;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCFullSearchResultItem;
import com.zalnolin.moblcontent.data.MCImageDocument;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.utils.MCStorageHelper;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public final class MCImageSearchResultsAdapter extends BaseAdapter {

    public final DMXDynaAIHistoryViewClickListener onClickListener;
    public final MCMainActivity activity;
    public final LayoutInflater mLayoutInflater;
    /**
     * This is set from outside and read on every call. getCount reports zero rows while it is
     * null, and getView uses it without a check, so it must be set before any row is drawn.
     */
    public MCFullSearchResultItem searchResponse;
    /**
     * This owns the running search task. getView swaps in a new task on it and locks on the
     * controller while doing so.
     */
    public final MCSearchResultsController searchResultsController;

    public MCImageSearchResultsAdapter(MCMainActivity activity, MCSearchResultsController searchResultsController) {
        this.onClickListener = new DMXDynaAIHistoryViewClickListener(this, 12);
        this.activity = activity;
        this.searchResultsController = searchResultsController;
        this.mLayoutInflater = LayoutInflater.from(activity);
    }

    // Two images per row, plus one loading row while more image results can be fetched.
    @Override
    public final int getCount() {
        int i;

        MCFullSearchResultItem response = this.searchResponse;
        // This stays 0 and is returned as the count when no response is set.
        int i2 = 0;
        if (response != null) {
            DMPMedsApiSearchResponse imageState = response.medsApiImageState;
            if (imageState != null) {
                if (MCFullSearchResultItem.hasMoreResultsForResponses(response.medsApiImageSearchResponses)) {
                    i = this.searchResponse.imageItems.size();
                    i2 = imageState.metadata.totalItems;
                    // Example: 5 loaded images out of 20 in total gives min 5, then 5/2 + 1 = 3.5,
                    // which rounds to 4. That is three image rows plus the loading row at position
                    // 3. Capping by totalItems keeps the count from passing the total the metadata
                    // reports.
                    return ((int) Math.round((((double) Math.min(i, i2)) / 2.0d) + 1.0d));
                }
            }
            i = this.searchResponse.imageItems.size();
            // With no more results, the count is half the list rounded up. For example, 5 images
            // give 3 rows, and the last row holds one image.
            return ((int) Math.round(((double) i) / 2.0d));
        }
        return i2;
    }

    @Override
    public final Object getItem(int i) {
        return null;
    }

    @Override
    public final long getItemId(int i) {
        return (long) i;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View searchResultItemView;
        // A recycled row keeps its ViewHolder in the view tag, so the child lookups run only when
        // a row is first inflated.
        if (view == null) {
            view = this.mLayoutInflater.inflate(R.layout.dmp_image_search_result_list_item, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.imgView1 = view.findViewById(R.id.list_item_result_img1);
            viewHolder.imgView2 = view.findViewById(R.id.list_item_result_img2);
            viewHolder.textView1 = view.findViewById(R.id.textView1);
            viewHolder.textView2 = view.findViewById(R.id.textView2);
            viewHolder.progressBar = view.findViewById(R.id.list_item_result_progress);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        List<MCImageDocument> imageDocuments = this.searchResponse.imageItems;
        // This is the same image-row count as in getCount but without the loading row, so any
        // position from here on is the extra row.
        int imageDocumentsSize = (int) Math.round(((double) imageDocuments.size()) / 2.0d);
        boolean isBeyondImages = position >= imageDocumentsSize;
        boolean isLoadingRow = position == imageDocumentsSize;
        searchResultItemView = view;
        // 0 and 8 are View.VISIBLE and View.GONE. Only the row right after the last image row
        // shows the spinner, and that row hides every image and title.
        viewHolder.progressBar.setVisibility(isLoadingRow ? 0 : 8);
        int visibility = isBeyondImages ? 8 : 0;
        viewHolder.imgView1.setVisibility(visibility);
        viewHolder.imgView2.setVisibility(visibility);
        viewHolder.textView1.setVisibility(visibility);
        // The second column's container is then set back to visible, because a recycled view may
        // have hidden it for a single-image list.
        viewHolder.textView2.setVisibility(visibility);
        ((LinearLayout) viewHolder.imgView2.getParent()).setVisibility(View.VISIBLE);
        if (isBeyondImages) {
            if (MCFullSearchResultItem.hasMoreResultsForResponses(this.searchResponse.medsApiImageSearchResponses)) {
                // Start fetching the next page of images once the previous search has finished.
                MCSearchResultsController controller = this.searchResultsController;
                // Under the controller's lock, a new task starts only once the current one has
                // finished. Redrawing the loading row while a fetch is running therefore starts
                // nothing more.
                synchronized (controller) {
                    if (controller.searchFullAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        // The new task is built from the previous one and marked to fetch images
                        // only, then run on the shared thread pool.
                        MCFullSearchAsyncTask fullSearchAsyncTask = new MCFullSearchAsyncTask(controller.searchFullAsyncTask);
                        controller.searchFullAsyncTask = fullSearchAsyncTask;
                        fullSearchAsyncTask.onlyFetchImages = true;
                        fullSearchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                    }
                }
            }
        } else {
            DMPMedsApiSearchResponse articleState = this.searchResponse.medsApiArticleState;

            // Row p holds images 2p and 2p+1; for example, row 2 shows items 4 and 5.
            int itemIndex = position * 2;
            MCImageDocument document = imageDocuments.get(itemIndex);
            // Thumbnails are found by file name in the thumbnail folder under the reader data
            // path. A missing file clears the image, so a recycled row does not keep an old
            // bitmap.
            File imageFile = new File(MCStorageHelper.getvReaderDataPath() + "/thumbnail/" + document.mThumbnailFilename);
            MCDocumentId documentId = document.documentId;

            if (imageFile.exists()) {
                Bitmap decodeFile = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                viewHolder.imgView1.setImageBitmap(decodeFile);
            } else {
                viewHolder.imgView1.setImageBitmap(null);
            }
            // The thumbnail and the title both get the document id as their tag and the same
            // listener.
            viewHolder.imgView1.setTag(documentId);
            viewHolder.imgView1.setOnClickListener(this.onClickListener);
            viewHolder.textView1.setText(document.title);
            viewHolder.textView1.setTag(documentId);
            viewHolder.textView1.setOnClickListener(this.onClickListener);

            itemIndex = itemIndex + 1;
            // An odd image count leaves the last row with one image. For a list of exactly one
            // image, the whole container of the second column is hidden; otherwise only its image
            // and title are hidden.
            if (itemIndex >= imageDocuments.size()) {
                if (imageDocuments.size() == 1) {
                    ((LinearLayout) viewHolder.imgView2.getParent()).setVisibility(View.GONE);
                } else {
                    viewHolder.imgView2.setVisibility(View.GONE);
                    viewHolder.textView2.setVisibility(View.GONE);
                }
            } else {
                MCImageDocument document2 = imageDocuments.get(itemIndex);
                File imageFile2 = new File(MCStorageHelper.getvReaderDataPath() + "/thumbnail/" + document2.mThumbnailFilename);
                MCDocumentId documentId2 = document2.documentId;
                if (imageFile2.exists()) {
                    Bitmap decodeFile2 = BitmapFactory.decodeFile(imageFile2.getAbsolutePath());
                    viewHolder.imgView2.setImageBitmap(decodeFile2);
                } else {
                    viewHolder.imgView2.setImageBitmap(null);
                }
                viewHolder.imgView2.setTag(documentId2);
                viewHolder.imgView2.setOnClickListener(this.onClickListener);
                viewHolder.textView2.setText(document2.title);
                viewHolder.textView2.setTag(documentId2);
                viewHolder.textView2.setOnClickListener(this.onClickListener);
            }
        }
        return searchResultItemView;
    }
}
