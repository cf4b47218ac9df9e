/*
 * Opens a file read-only through PdfRenderer and answers page counts, sizes and bitmaps in terms
 * of displays, each holding one or two pages depending on mDisplayPages. pagesOfDisplay maps a
 * display index to its page indices, and getPageSize and drawPage both walk that list, opening and
 * closing each page in turn. The methods that touch the renderer are synchronized because
 * PdfRenderer allows only one open page at a time. A document the renderer rejects with
 * SecurityException is flagged as needing a password and has zero pages. After onDestroy, sizes
 * come back as 0×0 and bitmaps as null.
 */
package com.zalnolin.jreader.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * The open PDF document: page count, page sizes and page bitmaps through android.graphics.pdf.PdfRenderer.
 * In two-page mode display 0 is the first page alone and display k shows pages 2k-1 and 2k side by side.
 */
public class PDFRenderManager {

    public interface iCatchOutOfMemory {
        void catchOutOfMemoryException(int pageNumToShow);
    }

    private PdfRenderer mRenderer;
    private final iCatchOutOfMemory mOutOfMemoryListener;
    private boolean mNeedsPassword = false;
    private int mPageCount = 0;
    private int mDisplayPages = 1;

    public PDFRenderManager(String path, iCatchOutOfMemory outOfMemoryListener) throws IOException {
        mOutOfMemoryListener = outOfMemoryListener;
        try {
            // the renderer owns the descriptor and closes it
            mRenderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
            mPageCount = mRenderer.getPageCount();
        } catch (SecurityException e) {
            mNeedsPassword = true; // PdfRenderer refuses password-protected documents
        }
    }

    public boolean needsPassword() {
        return mNeedsPassword;
    }

    public int countPages() {
        return mPageCount;
    }

    public int getDisplayPages() {
        return mDisplayPages;
    }

    public void setDisplayPages(int displayPages) {
        mDisplayPages = displayPages;
    }

    public int countDisplays() {
        // Display 0 holds only page 0 and the rest hold pairs. So 5 pages give 5/2+1 = 3 displays
        // ([0], [1,2], [3,4]), and 4 pages also give 3 ([0], [1,2], [3]).
        return mDisplayPages == 2 && mPageCount > 0 ? mPageCount / 2 + 1 : mPageCount;
    }

    private int[] pagesOfDisplay(int display) {
        if (mDisplayPages == 1 || display == 0)
            return new int[]{display};
        // The last display holds a single page when the pair's second index would be past the end;
        // for example, display 2 of 4 pages holds only page 3.
        if (display * 2 < mPageCount)
            return new int[]{display * 2 - 1, display * 2};
        return new int[]{display * 2 - 1};
    }

    public synchronized PointF getPageSize(int display) {
        PointF size = new PointF(0, 0);
        if (mRenderer == null)
            return size;
        for (int page : pagesOfDisplay(display)) {
            PdfRenderer.Page pdfPage = mRenderer.openPage(page);
            // Pages sit side by side, so their widths add up and the taller height wins.
            size.x += pdfPage.getWidth();
            size.y = Math.max(size.y, pdfPage.getHeight());
            pdfPage.close();
        }
        return size;
    }

    /** Renders a display (one or two pages) into a bitmap of the given size; null when memory runs out. */
    public synchronized Bitmap drawPage(int display, int width, int height) {
        if (mRenderer == null || width <= 0 || height <= 0)
            return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            int[] pages = pagesOfDisplay(display);
            // One scale serves all pages of the display, taken from the bitmap height and the
            // display's tallest page. A 1397 px bitmap for pages 792 points high gives about
            // 1.764.
            float scale = height / getPageSize(display).y;
            float left = 0;
            for (int page : pages) {
                PdfRenderer.Page pdfPage = mRenderer.openPage(page);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                // Each page starts where the previous page's scaled width ends.
                matrix.postTranslate(left, 0);
                pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                left += pdfPage.getWidth() * scale;
                pdfPage.close();
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            // The listener gets the display that could not be drawn, and callers get null instead
            // of a bitmap.
            if (mOutOfMemoryListener != null)
                mOutOfMemoryListener.catchOutOfMemoryException(display);
            return null;
        }
    }

    public synchronized void onDestroy() {
        if (mRenderer != null)
            mRenderer.close();
        mRenderer = null;
    }
}
