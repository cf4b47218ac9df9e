/*
 * Lays out image search hits two per row in a list, decoding each thumbnail from the thumbnail
 * folder under the app's data path, and opens the tapped image's document in the main activity.
 * The top bar controller hands it results through setSearchResponse, which also refreshes the
 * list. While more images can be fetched, getCount adds one trailing loader row. When getView
 * binds that row it shows a progress bar and asks the results controller for more, whose reply
 * later comes back through setSearchResponse and grows the list.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.io.File;
import java.util.List;

public class DMPImageSearchResultsAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private final DMPMainActivity activity;
    private final DMPSearchFragment searchFragment;
    private final DMPSearchResultsController searchResultsController;

    private DMPFullSearchResultItem searchResponse;
    /**
     * Shared by both image views of every row; each view's tag holds the DMPDocumentId set in
     * getView, so a tap opens the document of the image that was tapped.
     */
    FMSDebouncingOnClickListener onClickListener = new FMSDebouncingOnClickListener() {
        @Override
        public void doClick (View view) {
            FMSLog.v("DMPImageSearchResultsAdapter getView(): onClickListener");
            DMPDocumentId documentId = (DMPDocumentId) view.getTag();
            activity.openDocumentWithAnchorTitleAndSearchTerm(
                documentId, null, null, null, false, searchFragment
            );
        }
    };
    /**
     * Row r holds items 2r and 2r+1.
     */
    private static final int kItemsPerRow = 2;

    public DMPImageSearchResultsAdapter(DMPMainActivity activity, DMPSearchFragment searchFragment,
                                        DMPSearchResultsController searchResultsController) {
        this.activity = activity;
        this.searchFragment = searchFragment;
        this.searchResultsController = searchResultsController;
        mLayoutInflater = LayoutInflater.from(activity);
    }

    public void setSearchResponse(DMPFullSearchResultItem searchResponse) {
        this.searchResponse = searchResponse;
        notifyDataSetChanged();
    }

    /**
     * Rows are the image count divided by two, rounded half up, plus one loader row when more
     * images exist and state is present, with the count capped at the server's total. Example: 5
     * images, 20 total, more available gives min(5,20)/2.0 + 1 = 3.5, rounded to 4 rows (three
     * image rows and one loader); with no more results 2.5 rounds to 3. No response gives 0 rows.
     */
    @Override
    public int getCount() {
        // +1 for loader view
        return (int) Math.round(searchResponse != null
            ? (searchResponse.medsApiImageState != null && searchResponse.hasMoreImageResults()
                ? Math.min(
                searchResponse.getImageItems().size(),
                searchResponse.medsApiImageState.metadata.totalItems
            ) / (double) kItemsPerRow + 1
                : searchResponse.getImageItems().size() / (double) kItemsPerRow)
            : 0);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reads searchResponse directly, so it expects setSearchResponse to have supplied one; before
     * that getCount is 0 and no rows are bound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.dmp_image_search_result_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        List<? extends DMPDocument> imageItems = searchResponse.getImageItems();
        // Same rounding as getCount, so lastIndex is the first row past the images; with 5 images
        // it is 3.
        int lastIndex = (int) Math.round((double) imageItems.size() / kItemsPerRow);
        // rows past the last image row show the loading indicator
        boolean isExtraLastItem = position >= lastIndex;
        // The spinner shows only on the row exactly at lastIndex, while images are hidden on that
        // row and any later one; on image rows both image views are set visible again, undoing a
        // GONE left on a recycled view.
        holder.setVisibility(position == lastIndex, isExtraLastItem);
        ((LinearLayout) holder.imgView2.getParent()).setVisibility(View.VISIBLE);
        if (isExtraLastItem) {
            // The controller ignores this while its previous fetch is still running, so rebinding
            // the loader row does not start parallel requests.
            if (searchResponse.hasMoreImageResults()) {
                searchResultsController.requestMoreImageResults();
            }
        } else {
            // Every row before lastIndex has its first image, since 2 * position stays below the
            // list size (5 images: rows 0 to 2 start at 0, 2 and 4).
            String vReaderStorageAbsPath = DMPStorageHelper.getvReaderDataPath();

            // Always Set at least one
            int positionImg1 = position * kItemsPerRow;
            String lastImgFullPath = vReaderStorageAbsPath
                + "/thumbnail/"
                + ((DMPImageDocument) imageItems.get(positionImg1)).getThumbnailFilename();
            DMPDocumentId documentId1 = imageItems.get(positionImg1).getDocumentId();
            holder.imgView1.setTag(documentId1);
            holder.imgView1.setOnClickListener(onClickListener);
            File file = new File(lastImgFullPath);
            // A missing thumbnail file clears the view rather than leaving a recycled row's old
            // bitmap.
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                holder.imgView1.setImageBitmap(bitmap);
            } else {
                holder.imgView1.setImageBitmap(null);
            }

            int positionImg2 = position * kItemsPerRow + 1;
            // An odd count leaves the last row with one image, e.g. index 5 of 5 items.
            if (positionImg2 < imageItems.size()) {
                String lastImgFullPath2 = DMPStorageHelper.getvReaderDataPath()
                    + "/thumbnail/"
                    + ((DMPImageDocument) imageItems.get(positionImg2)).getThumbnailFilename();
                DMPDocumentId documentId2 = imageItems.get(positionImg2).getDocumentId();
                File file2 = new File(lastImgFullPath2);
                if (file2.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file2.getAbsolutePath());

                    holder.imgView2.setImageBitmap(bitmap);
                } else {
                    holder.imgView2.setImageBitmap(null);
                }
                holder.imgView2.setTag(documentId2);
                holder.imgView2.setOnClickListener(onClickListener);
            } else {
                // With a single result overall, the second slot's whole container is removed;
                // otherwise only that image view is hidden and its container stays in the row.
                if (imageItems.size() == 1) {
                    ((LinearLayout) holder.imgView2.getParent()).setVisibility(View.GONE);
                } else {
                    holder.imgView2.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Caches the row's two image views and progress bar so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView imgView1;
        ImageView imgView2;
        ProgressBar progressBar;

        ViewHolder(View view) {
            imgView1 = (ImageView) view.findViewById(R.id.list_item_result_img1);
            imgView2 = (ImageView) view.findViewById(R.id.list_item_result_img2);
            progressBar = (ProgressBar) view.findViewById(R.id.list_item_result_progress);
        }

        /**
         * The first flag shows the spinner and the second hides both images; getView passes them
         * separately so rows past the loader row show neither.
         */
        public void setVisibility(boolean isProgressBar, boolean isHiddenImage) {
            int progressVisibility = isProgressBar ? View.VISIBLE : View.GONE;
            int imageVisibility = isHiddenImage ? View.GONE : View.VISIBLE;
            progressBar.setVisibility(progressVisibility);
            imgView1.setVisibility(imageVisibility);
            imgView2.setVisibility(imageVisibility);
        }
    }
}
