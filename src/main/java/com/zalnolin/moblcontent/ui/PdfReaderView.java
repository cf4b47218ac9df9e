/*
 * Page view for PdfViewActivity that reports gestures and page changes back to it through the
 * activity's public fields. A double tap toggles the thumbnail strip, and each move to a page
 * sends the page number to the activity's label handler.
 */
package com.zalnolin.moblcontent.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.view.MotionEvent;

import com.zalnolin.jreader.views.DocumentReaderView;

public final class PdfReaderView extends DocumentReaderView {
    private final PdfViewActivity activity;

    public PdfReaderView(PdfViewActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        PackageManager mngr = activity.getPackageManager();
        // The double tap toggles the strip only on devices without the multitouch feature.
        // Returning false leaves the event unconsumed.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
            if (activity.isThumbMenuVisible)
                activity.hideThumbMenu();
            else
                activity.showThumbMenu();
        }
        return false;
    }

    @Override
    public final void onMoveToChild(int i) {
        // Before a document core has loaded, the label is not updated.
        if (activity.core == null) {
            return;
        }
        if (activity.docView != null) {
            int tipoView = activity.docView.getDisplayedViewIndex();
        }

        Message msg = new Message();
        // Child indices start at 0 and the label starts at 1, so index 4 sends "5".
        msg.obj = String.valueOf(i+1);
        activity.handlerShowLabel.sendMessage(msg);
    }
}
