/*
 * Shows one thumbnail per PDF page, built in code as a vertical LinearLayout holding an image 150
 * px high and a page number. Bitmaps are rendered on first bind and kept in mBitmapCache by page
 * index. The currently viewed item is shaded light grey, and a tap passes the display index
 * holding that page to the listener. destroy recycles every cached bitmap and drops the core,
 * after which the list is empty.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The strip of page thumbnails; a tap opens that page in the reader.
 */
public class PDFPreviewPagerAdapter extends RecyclerView.Adapter<PDFPreviewPagerAdapter.PreviewHolder> {

    public interface iOnPreviewClick {
        void onPreviewClick(int displayIndex);
    }

    private static final int THUMB_HEIGHT = 150;

    private final Context mContext;
    private PDFRenderManager mCore;
    private final iOnPreviewClick mListener;
    public final SparseArray<Bitmap> mBitmapCache = new SparseArray<>();
    private int mCurrentlyViewing = 0;

    public PDFPreviewPagerAdapter(Context context, PDFRenderManager core, iOnPreviewClick listener) {
        mContext = context;
        mCore = core;
        mListener = listener;
    }

    static class PreviewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView pageNumber;

        PreviewHolder(LinearLayout view) {
            super(view);
            // The children are taken by position, matching the order onCreateViewHolder adds them:
            // image first, then text.
            thumbnail = (ImageView) view.getChildAt(0);
            pageNumber = (TextView) view.getChildAt(1);
        }
    }

    @Override
    public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(8, 8, 8, 8);
        layout.addView(new ImageView(mContext), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, THUMB_HEIGHT));
        TextView pageNumber = new TextView(mContext);
        pageNumber.setGravity(Gravity.CENTER);
        layout.addView(pageNumber, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new PreviewHolder(layout);
    }

    @Override
    public void onBindViewHolder(PreviewHolder holder, int position) {
        Bitmap thumbnail = mBitmapCache.get(position);
        // Rendering happens only in one-page mode, where a display index equals the page index. In
        // two-page mode an uncached page shows no image.
        if (thumbnail == null && mCore != null && mCore.getDisplayPages() == 1) {
            PointF size = mCore.getPageSize(position);
            // The width keeps the page's aspect ratio: a 612×792 page gives (int)(150*612/792) =
            // 115 px wide by 150 px high.
            thumbnail = mCore.drawPage(position, (int) (THUMB_HEIGHT * size.x / size.y), THUMB_HEIGHT);
            // A null bitmap, as after running out of memory, is not cached, so the next bind tries
            // again.
            if (thumbnail != null)
                mBitmapCache.put(position, thumbnail);
        }
        holder.thumbnail.setImageBitmap(thumbnail);
        holder.pageNumber.setText(String.valueOf(position + 1));
        holder.itemView.setBackgroundColor(position == mCurrentlyViewing ? Color.LTGRAY : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> {
            if (mCore != null)
                mListener.onPreviewClick(mCore.getDisplayPages() == 2 ? (position + 1) / 2 : position);
        });
    }

    @Override
    public int getItemCount() {
        // Counts pages, not displays, so each page has its own thumbnail in both modes.
        return mCore == null ? 0 : mCore.countPages();
    }

    public void setCurrentlyViewing(int position) {
        mCurrentlyViewing = position;
        // Rebinds every item so that both the old and the new highlight are updated.
        notifyDataSetChanged();
    }

    public void destroy() {
        for (int i = 0; i < mBitmapCache.size(); i++)
            mBitmapCache.valueAt(i).recycle();
        mBitmapCache.clear();
        mCore = null;
    }
}
