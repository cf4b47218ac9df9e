/*
 * Lays the adapter's views out as pages in a row: the current page is centred and offset by
 * mXScroll and mYScroll, its previous page sits to its left and its next page to its right, each
 * GAP pixels apart. Each layout keeps only the current page and its two neighbours in mChildViews;
 * it moves the rest to mViewCache, which getOrCreateChild hands back to the adapter for reuse.
 * Drags and pinches change the offsets and mScale directly, and a fling runs a Scroller through
 * repeated posts of run(). When a gesture or fling ends, settle() decides whether the page changes
 * and clamps the offsets. Nothing is laid out until setAdapter has been called with a non-empty
 * adapter and the view has a width.
 */
package com.zalnolin.jreader.views;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.zalnolin.jreader.controls.SimpleTwoFingerDoubleTapDetector;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PageView;

import java.util.LinkedList;

/**
 * Shows the adapter's pages one at a time, side by side: swipe or fling to page, pinch to zoom, drag a zoomed page.
 */
public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, Runnable {
    /**
     * Pixels left between a neighbouring page and the current page, or between a neighbour and the
     * screen edge.
     */
    private static final int GAP = 20;
    /**
     * mScale is kept between these two bounds, where 1.0 is the size that fits the page inside the
     * view.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;

    /**
     * Null until setAdapter runs; onLayout and setDisplayedViewIndex do nothing while it is null.
     */
    public Adapter mAdapter;
    /**
     * Index of the centred page; setDisplayedViewIndex and settle only move it to a position
     * inside 0..count-1.
     */
    public int mCurrent;
    /**
     * Views keyed by adapter position; after each layout it holds only mCurrent-1, mCurrent and
     * mCurrent+1.
     */
    public final SparseArray<View> mChildViews = new SparseArray<>();
    /**
     * Views that onLayout has taken off screen; getOrCreateChild passes the first one to the
     * adapter as the view to reuse.
     */
    public final LinkedList<View> mViewCache = new LinkedList<>();
    public float mScale = 1.0f;
    public GestureDetector mGestureDetector;
    public ScaleGestureDetector mScaleGestureDetector;
    public Scroller mScroller;
    /**
     * Pixel offset of the current page's centre from the view's centre; positive values move the
     * page right or down.
     */
    private int mXScroll, mYScroll;
    /**
     * Last Scroller position that run() has applied, so each run adds only the new delta; onFling
     * resets both to 0 because each fling starts at 0,0.
     */
    private int mScrollerLastX, mScrollerLastY;
    /**
     * True between onScaleBegin and onScaleEnd; while it is set, onTouchEvent skips the gesture
     * detector so a pinch is not also read as a drag.
     */
    private boolean mScaling;
    private SimpleTwoFingerDoubleTapDetector mTwoFingerTapListener;

    public ReaderView(Context context) {
        super(context);
        // Both detectors report back to this view, which implements their listener interfaces.
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    public void setDisplayedViewIndex(int i) {
        // An out-of-range index, or an index given before an adapter is set, is ignored, so
        // moveToNext on the last page does nothing.
        if (mAdapter != null && i >= 0 && i < mAdapter.getCount()) {
            mCurrent = i;
            // A new page always starts centred.
            mXScroll = mYScroll = 0;
            // The view may be null when the page is not laid out yet, because SparseArray.get
            // returns null for a missing key.
            onMoveToChild(mChildViews.get(i), i);
            requestLayout();
        }
    }

    public void moveToNext() {
        setDisplayedViewIndex(mCurrent + 1);
    }

    public void moveToPrevious() {
        setDisplayedViewIndex(mCurrent - 1);
    }

    public float getScaleValue() {
        return mScale;
    }

    public void setOnTwoFingerTapListener(SimpleTwoFingerDoubleTapDetector listener) {
        mTwoFingerTapListener = listener;
    }

    /**
     * Empty hook, called by setDisplayedViewIndex and settle on each page change.
     */
    protected void onMoveToChild(View view, int i) {
    }

    /**
     * Runs through a ReaderViewLambda0 with id 1, which settle posts for the page that is current
     * after settling; views other than PageView are left alone.
     */
    void onSettle(View view) {
        if (view instanceof PageView)
            ((PageView) view).getPdfEditingSurface();
    }

    /**
     * Runs through a ReaderViewLambda0 with id 0 and redraws the page.
     */
    void onUnsettle(View view) {
        view.invalidate();
    }

    public void onConfigurationChanged() {
        // Posts two ReaderViewLambda2 runnables, id 0 at once and id 1 one second later.
        post(new ReaderViewLambda2(this, 0));
        postDelayed(new ReaderViewLambda2(this, 1), 1000);
    }

    /** Drops the page views so the next layout builds them again at the current size. */
    public void updateAfterLayoutChanged() {
        // Every PageView gives up its resources before its view is dropped.
        for (int i = 0; i < mChildViews.size(); i++) {
            View view = mChildViews.valueAt(i);
            if (view instanceof PageView)
                ((PageView) view).releaseResources();
        }
        mChildViews.clear();
        // The cache is cleared as well, so the next layout gets every page from the adapter with
        // no view to reuse.
        mViewCache.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Changes the adapter's landscape mode, then maps mCurrent onto the new page count. If the
     * count shrinks, index 5 becomes (5+1)/2 = 3. If it grows, index 3 becomes 3*2-1 = 5, and
     * index 0 stays 0 because of Math.max. The new scale is applied centred, and the views are
     * rebuilt only when resetViews is true.
     */
    public void updateAdapterConfigChanged(boolean resetViews, float scale, boolean isLandscapeMode) {
        if (mAdapter instanceof PDFPageAdapter) {
            int before = mAdapter.getCount();
            ((PDFPageAdapter) mAdapter).setLandscapeMode(isLandscapeMode);
            if (mAdapter.getCount() < before)
                mCurrent = (mCurrent + 1) / 2;
            else if (mAdapter.getCount() > before)
                mCurrent = Math.max(mCurrent * 2 - 1, 0);
        }
        mScale = scale;
        mXScroll = mYScroll = 0;
        if (resetViews)
            updateAfterLayoutChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Acts only on a resize from an earlier non-zero size, not on the first sizing, and posts
        // a ReaderViewLambda1 carrying the new size.
        if (oldw > 0 && oldh > 0)
            post(new ReaderViewLambda1(this, w, h, 0));
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        // Drops all views, so no view built by an earlier adapter is reused.
        updateAfterLayoutChanged();
    }

    @Override
    public View getSelectedView() {
        // Returns null while the current page has not been laid out.
        return mChildViews.get(mCurrent);
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    /**
     * Returns the view for position i, made by the adapter if needed and measured to its scaled
     * size. The first measure with UNSPECIFIED gives the natural size that scaledSize falls back
     * on, and the second measure fixes the exact size that onLayout reads.
     */
    private View getOrCreateChild(int i) {
        View view = mChildViews.get(i);
        if (view == null) {
            view = mAdapter.getView(i, mViewCache.isEmpty() ? null : mViewCache.removeFirst(), this);
            LayoutParams params = view.getLayoutParams();
            if (params == null)
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // addViewInLayout adds the child without requesting another layout, which matters
            // because this runs inside onLayout.
            addViewInLayout(view, 0, params, true);
            mChildViews.put(i, view);
        }
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        Point size = scaledSize(view);
        view.measure(MeasureSpec.makeMeasureSpec(size.x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.y, MeasureSpec.EXACTLY));
        return view;
    }

    /**
     * Scales a page to fit inside the view, then by mScale. A PageView's mSize is used when it is
     * set, and a measured size is raised to at least 1 to avoid dividing by zero. Example: a
     * 1080x1920 view and an 800x600 page give fit = min(1.35, 3.2) = 1.35, so 1080x810 at scale 1
     * and 2160x1620 at scale 2.
     */
    private Point scaledSize(View view) {
        Point natural = view instanceof PageView && ((PageView) view).mSize != null ? ((PageView) view).mSize
                : new Point(Math.max(view.getMeasuredWidth(), 1), Math.max(view.getMeasuredHeight(), 1));
        float fit = Math.min((float) getWidth() / natural.x, (float) getHeight() / natural.y);
        return new Point((int) (natural.x * fit * mScale), (int) (natural.y * fit * mScale));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The width check also keeps fit in scaledSize from being zero.
        if (mAdapter == null || mAdapter.getCount() == 0 || getWidth() == 0)
            return;
        // keep only the current page and its neighbours
        for (int i = mChildViews.size() - 1; i >= 0; i--) {
            // The loop walks backwards because removeAt shifts the entries after the one removed.
            int key = mChildViews.keyAt(i);
            if (key < mCurrent - 1 || key > mCurrent + 1) {
                View view = mChildViews.valueAt(i);
                mViewCache.add(view);
                removeViewInLayout(view);
                mChildViews.removeAt(i);
            }
        }
        View current = getOrCreateChild(mCurrent);
        int cw = current.getMeasuredWidth(), ch = current.getMeasuredHeight();
        // Example: view width 1080, page width 2160 and mXScroll 0 give cl = -540, so half of the
        // page overflows on each side.
        int cl = (getWidth() - cw) / 2 + mXScroll;
        int ct = (getHeight() - ch) / 2 + mYScroll;
        current.layout(cl, ct, cl + cw, ct + ch);
        if (mCurrent > 0) {
            View previous = getOrCreateChild(mCurrent - 1);
            int pw = previous.getMeasuredWidth(), ph = previous.getMeasuredHeight();
            // The previous page ends GAP pixels left of whichever is further left, the screen edge
            // or the current page's left edge. With cl = -540 its right edge is at -20, off
            // screen; dragging the current page to cl = 200 brings its right edge to 180, so it
            // slides into view.
            int pl = Math.min(cl, 0) - GAP - pw, pt = (getHeight() - ph) / 2;
            previous.layout(pl, pt, pl + pw, pt + ph);
        }
        if (mCurrent + 1 < mAdapter.getCount()) {
            View next = getOrCreateChild(mCurrent + 1);
            int nw = next.getMeasuredWidth(), nh = next.getMeasuredHeight();
            // Mirrors the previous page: the next page starts GAP pixels right of whichever is
            // further right, the screen edge or the current page's right edge.
            int nl = Math.max(cl + cw, getWidth()) + GAP, nt = (getHeight() - nh) / 2;
            next.layout(nl, nt, nl + nw, nt + nh);
        }
    }

    /** How far the current page may be dragged off its centred place before it shows blank space. */
    private int maxScroll(int pageSize, int viewSize) {
        // Example: a 2160-pixel page in a 1080-pixel view may move 540 pixels each way; a page no
        // larger than the view gets 0, so it is held centred.
        return Math.max((pageSize - viewSize) / 2, 0);
    }

    /**
     * Called when a drag ends and when a fling stops.
     */
    private void settle() {
        View current = mChildViews.get(mCurrent);
        if (current == null)
            return;
        int maxX = maxScroll(current.getMeasuredWidth(), getWidth());
        // Changes page only after the drag passes the clamp limit by more than half the view
        // width. For a fitted page in a 1080-pixel view, maxX is 0, so mXScroll below -540 goes to
        // the next page and above 540 goes to the previous one.
        if (mXScroll < -maxX - getWidth() / 2 && mCurrent + 1 < mAdapter.getCount()) {
            mCurrent++;
            mXScroll = 0;
            onMoveToChild(mChildViews.get(mCurrent), mCurrent);
        } else if (mXScroll > maxX + getWidth() / 2 && mCurrent > 0) {
            mCurrent--;
            mXScroll = 0;
            onMoveToChild(mChildViews.get(mCurrent), mCurrent);
        }
        int maxY = maxScroll(current.getMeasuredHeight(), getHeight());
        // The clamp is applied after any page change, which has already reset mXScroll to 0.
        mXScroll = Math.max(-maxX, Math.min(maxX, mXScroll));
        mYScroll = Math.max(-maxY, Math.min(maxY, mYScroll));
        requestLayout();
        // Posted so onSettle runs after the layout requested above.
        post(new ReaderViewLambda0(this, mChildViews.get(mCurrent), 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the two-finger detector and the scale detector; the gesture detector
        // gets it only while no pinch is running.
        if (mTwoFingerTapListener != null)
            mTwoFingerTapListener.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);
        if (!mScaling)
            mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A fling started by onFling during this same ACTION_UP leaves the Scroller running, so
        // settling is left to run() when the fling ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished())
            settle();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void run() {
        // Each run applies the Scroller's movement since the previous run and posts itself again
        // until the fling ends, then settles.
        if (mScroller.computeScrollOffset()) {
            mXScroll += mScroller.getCurrX() - mScrollerLastX;
            mYScroll += mScroller.getCurrY() - mScrollerLastY;
            mScrollerLastX = mScroller.getCurrX();
            mScrollerLastY = mScroller.getCurrY();
            requestLayout();
            post(this);
        } else {
            settle();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch stops a running fling, so the page stays where the finger catches it.
        mScroller.forceFinished(true);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // GestureDetector reports distance as the previous position minus the current one, so
        // subtracting it moves the page with the finger; fractions of a pixel are dropped.
        mXScroll -= (int) distanceX;
        mYScroll -= (int) distanceY;
        requestLayout();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        View current = mChildViews.get(mCurrent);
        if (current == null)
            return false;
        int maxX = maxScroll(current.getMeasuredWidth(), getWidth());
        // a page that shows its whole width pages on a horizontal fling
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX < 0 && mXScroll <= -maxX && mCurrent + 1 < mAdapter.getCount()) {
                moveToNext();
                return true;
            }
            if (velocityX > 0 && mXScroll >= maxX && mCurrent > 0) {
                moveToPrevious();
                return true;
            }
        }
        // Otherwise the fling moves the page within two view widths and two view heights of where
        // it started, and run() applies the movement.
        mScrollerLastX = mScrollerLastY = 0;
        mScroller.fling(0, 0, (int) velocityX, (int) velocityY, -getWidth() * 2, getWidth() * 2, -getHeight() * 2, getHeight() * 2);
        post(this);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float previousScale = mScale;
        // Example: scale 4.5 and factor 1.2 give 5.4, which is cut to 5.0, so the factor actually
        // applied below is 5.0/4.5, about 1.11.
        mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
        float factor = mScale / previousScale;
        // keep the point under the fingers in place
        int focusX = (int) detector.getFocusX() - getWidth() / 2;
        int focusY = (int) detector.getFocusY() - getHeight() / 2;
        // The gap between the focus and the page centre grows by the factor, so the point under
        // the fingers stays put. Example: focus 100, mXScroll 0 and factor 2 give mXScroll = 100 -
        // 200 = -100.
        mXScroll = (int) (focusX - (focusX - mXScroll) * factor);
        mYScroll = (int) (focusY - (focusY - mYScroll) * factor);
        requestLayout();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScaling = false;
    }
}
