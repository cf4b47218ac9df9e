/*
 * Shows one display as a ViewGroup of two full-size children: an ImageView with the bitmap from
 * PDFRenderManager and, above it, a plain View whose onDraw paints that page's figures from
 * CommandManagersHistory. setPage fits the display's size inside the parent size given at
 * construction, then renders a bitmap of exactly that size and replaces the previous one. mSize is
 * the fitted size that figure coordinates and measuring go by.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;

/**
 * One display of the document: the rendered page bitmap and, above it, the surface that draws the page's figures.
 */
public class PageView extends ViewGroup {
    public final Context mContext;
    private final PDFRenderManager mCore;
    private final Point mParentSize;
    public Point mSize;
    public PointF originalSize;
    protected int mPageNumber;
    private final ImageView mEntire;
    private Bitmap mEntireBitmap;
    private View mEditingSurface;

    public PageView(Context context, PDFRenderManager core, Point parentSize) {
        super(context);
        mContext = context;
        mCore = core;
        mParentSize = parentSize;
        setBackgroundColor(Color.WHITE);
        mEntire = new ImageView(context);
        mEntire.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mEntire);
    }

    public void setPage(int page, PointF size) {
        mPageNumber = page;
        originalSize = size;
        // The smaller of the two ratios fits the page inside the parent: a 612×792 page in
        // 1080×1920 gives min(1.765, 2.424) = 1.765 and an mSize of 1080×1397.
        float scale = Math.min((float) mParentSize.x / size.x, (float) mParentSize.y / size.y);
        mSize = new Point((int) (size.x * scale), (int) (size.y * scale));
        // The ImageView lets go of the old bitmap before it is recycled, so it does not draw a
        // recycled bitmap.
        mEntire.setImageBitmap(null);
        if (mEntireBitmap != null)
            mEntireBitmap.recycle();
        mEntireBitmap = mCore.drawPage(page, mSize.x, mSize.y);
        mEntire.setImageBitmap(mEntireBitmap);
        // Creates the figure surface on first use, after the ImageView so it is drawn on top, and
        // invalidates it for the new page.
        getPdfEditingSurface();
        requestLayout();
    }

    public int getPage() {
        return mPageNumber;
    }

    public View getPdfEditingSurface() {
        if (mEditingSurface == null) {
            mEditingSurface = new View(mContext) {
                @Override
                protected void onDraw(Canvas canvas) {
                    if (mSize != null)
                        CommandManagersHistory.getInstance(mContext).getCommandManager(mPageNumber).draw(canvas, (float) getWidth() / mSize.x);
                }
            };
            addView(mEditingSurface);
        }
        mEditingSurface.invalidate();
        return mEditingSurface;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an unconstrained parent gets the fitted size; otherwise the view takes the size it
        // is offered.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED && mSize != null
                ? mSize.x : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED && mSize != null
                ? mSize.y : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, right - left, bottom - top);
    }

    public void releaseResources() {
        mEntire.setImageBitmap(null);
        if (mEntireBitmap != null)
            mEntireBitmap.recycle();
        mEntireBitmap = null;
    }
}
