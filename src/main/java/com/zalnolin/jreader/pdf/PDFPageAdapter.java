/*
 * Adapts a PDFRenderManager to an adapter view: the item count is the core's number of displays.
 * getView fills a reused or new PageView with the display's index and size. Sizes are cached by
 * display index, and the cache is cleared whenever the core or the one/two-page mode changes,
 * since the same index then refers to other pages.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Gives the reader one PageView per display of the document.
 */
public class PDFPageAdapter extends BaseAdapter {
    private final Context mContext;
    private PDFRenderManager mCore;
    private final SparseArray<PointF> mPageSizes = new SparseArray<>();

    public PDFPageAdapter(Context context, PDFRenderManager core) {
        mContext = context;
        mCore = core;
    }

    @Override
    public int getCount() {
        // No core, as after onDestroy, means an empty list.
        return mCore == null ? 0 : mCore.countDisplays();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageView pageView = convertView instanceof PageView ? (PageView) convertView
                : new PageView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()));
        PointF size = mPageSizes.get(position);
        if (size == null) {
            size = mCore.getPageSize(position);
            mPageSizes.put(position, size);
        }
        pageView.setPage(position, size);
        return pageView;
    }

    /** Size of a single page (the first one). */
    public PointF getVerticalPageSize() {
        // Display 0 is the first page alone in both modes.
        return mCore.getPageSize(0);
    }

    /** Size of a two-page spread (pages 1 and 2) as landscape mode shows it. */
    public PointF getHorizontalPageSize() {
        PointF first = mCore.getPageSize(0);
        // Twice the first page's width at its height, so a 612×792 first page gives 1224×792.
        return new PointF(first.x * 2, first.y);
    }

    public void setCore(PDFRenderManager core) {
        mCore = core;
        mPageSizes.clear();
        notifyDataSetChanged();
    }

    public void setLandscapeMode(boolean isLandscapeMode) {
        // Two pages per display in landscape, one otherwise. Notifying makes the view ask again
        // for the count and for views of the new displays.
        mCore.setDisplayPages(isLandscapeMode ? 2 : 1);
        mPageSizes.clear();
        notifyDataSetChanged();
    }

    public void onDestroy() {
        mPageSizes.clear();
        mCore = null;
    }
}
