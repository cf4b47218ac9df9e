/*
 * Runs one of two deferred actions, chosen by lambdaId, against a target and two int values. For
 * id 0 it fits every laid-out page to the given width and height while keeping the page's original
 * aspect ratio. It then passes each new size to every command manager in the shared history and
 * rescales the reader's zoom by the factor left from the last page visited. Finally it requests a
 * layout. Any other id shows a one-button alert on an activity, built from two string resource
 * ids.
 */
package com.zalnolin.jreader.views;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.jreader.editingTools.controls.CommandManager;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.pdf.PageView;

public final class ReaderViewLambda1 implements Runnable {
    // 0: resize the reader's pages to the given width and height; otherwise: show an alert with the given title and message
    public final int lambdaId;
    /**
     * Typed only as a key event callback so that both a ReaderView and an FMSActivity fit; run
     * casts it according to lambdaId.
     */
    public final KeyEvent.Callback target;
    /**
     * Target width in pixels for id 0, or the alert title resource id otherwise.
     */
    public final int firstValue;
    /**
     * Target height in pixels for id 0, or the alert message resource id otherwise.
     */
    public final int secondValue;

    public ReaderViewLambda1(KeyEvent.Callback target, int firstValue, int secondValue, int lambdaId) {
        this.lambdaId = lambdaId;
        this.target = target;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        switch (this.lambdaId) {
            case 0:
                ReaderView readerView = (ReaderView) this.target;
                int width = this.firstValue;
                int height = this.secondValue;
                // Reset for each child and overwritten per page, so after the loop it holds the
                // value from the last child visited; it stays 1.0 when there are no children.
                float scaleFactor = 1.0f;
                int index = 0;
                while (true) {
                    SparseArray<View> childViews = readerView.mChildViews;
                    if (index < childViews.size()) {
                        View view = (View) childViews.get(childViews.keyAt(index));
                        int current = readerView.mCurrent;
                        // Pages with no recorded original size cannot be fitted, so the factor
                        // falls back to 1.0 for them.
                        if (!(view == null || ((PageView) view).originalSize == null)) {
                            PageView pageView = (PageView) view;
                            scaleFactor = 1.0f;
                            Point point = pageView.mSize;
                            Point oldSize = new Point(point.x, point.y);
                            PointF originalSize = pageView.originalSize;
                            // The smaller axis ratio keeps the whole page inside the box: a
                            // 600x800 original in a 1200x1200 box gives min(2.0, 1.5) = 1.5 and a
                            // new size of 900x1200.
                            float min = Math.min(((float) width) / originalSize.x, ((float) height) / originalSize.y);
                            Point newSize = new Point((int) (pageView.originalSize.x * min), (int) (min * pageView.originalSize.y));
                            pageView.mSize = newSize;
                            // Old height over new height: shrinking a page from 2400 to 1200
                            // pixels high gives 2.0.
                            float ratio = (1.0f * ((float) oldSize.y)) / (((float) newSize.y) * 1.0f);
                            CommandManagersHistory instance = CommandManagersHistory.getInstance(pageView.mContext);
                            int newWidth = newSize.x;
                            int newHeight = newSize.y;
                            PointF correction = new PointF(1.0f, 1.0f);
                            // Every command manager is told the new page size, but only the one at
                            // the reader's current index supplies the returned correction.
                            for (int managerIndex = 0; managerIndex < CommandManagersHistory.commandManagers.size(); managerIndex++) {
                                if (managerIndex == current) {
                                    correction = ((CommandManager) CommandManagersHistory.commandManagers.get(managerIndex)).checkNeedToREcalculateCoordinates(instance.mContext, newWidth, newHeight);
                                } else {
                                    ((CommandManager) CommandManagersHistory.commandManagers.get(managerIndex)).checkNeedToREcalculateCoordinates(instance.mContext, newWidth, newHeight);
                                }
                            }
                            if (!(correction.x == 1.0f || correction.y == 1.0f)) {
                                CommandManagersHistory.getInstance(instance.mContext);
                                CommandManagersHistory.getInstance(instance.mContext);
                            }
                            CommandManagersHistory.getInstance(instance.mContext).setWidthHeight(newWidth, newHeight);
                            // A zero ratio, from a page whose previous height was 0, leaves the
                            // factor at 1.0 instead of zeroing the zoom.
                            if (ratio != 0.0f) {
                                scaleFactor = ratio;
                            }
                            pageView.invalidate();
                        } else {
                            scaleFactor = 1.0f;
                        }
                        index++;
                    } else {
                        // Only a reader that is already zoomed in is rescaled, e.g. mScale 1.5
                        // with factor 2.0 becomes 3.0; the next check lifts any result below 1.0
                        // back to 1.0.
                        if (readerView.mScale > 1.0f) {
                            readerView.mScale *= scaleFactor;
                        }
                        if (readerView.mScale < 1.0f) {
                            readerView.mScale = 1.0f;
                        }
                        // Asks each non-null page, and then the current page, for its editing
                        // surface before layout is requested.
                        for (int j = 0; j < childViews.size(); j++) {
                            View child = (View) childViews.get(childViews.keyAt(j));
                            if (child != null) {
                                ((PageView) child).getPdfEditingSurface();
                            }
                        }
                        // Looked up by key rather than by position, so this finds the page stored
                        // under mCurrent.
                        View currentView = (View) childViews.get(readerView.mCurrent);
                        if (currentView != null) {
                            ((PageView) currentView).getPdfEditingSurface();
                        }
                        readerView.requestLayout();
                        return;
                    }
                }
            // For any id other than 0, target must be an FMSActivity and both values must be
            // string resource ids.
            default:
                FMSActivity activity = (FMSActivity) this.target;
                int titleId = this.firstValue;
                int messageId = this.secondValue;
                FMSAlertController alertController = new FMSAlertController(activity, titleId, messageId, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                // A single OK button in cancel style, added before show so it is present when the
                // alert appears.
                FMSAlertAction okAction = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                alertController.actions.add(okAction);
                alertController.show();
                return;
        }
    }
}
