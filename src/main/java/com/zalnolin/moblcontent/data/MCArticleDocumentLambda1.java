/*
 * Holds an activity and two string resource ids so the alert is only built when run() is called;
 * run creates the controller in alert style, attaches one OK action of cancel style and shows it.
 */
package com.zalnolin.moblcontent.data;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionStyle;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSAlertController$FMSAlertControllerStyle;

/**
 * Shows an alert with the given title and message and a single OK button.
 */
public final class MCArticleDocumentLambda1 implements Runnable {
    public final FMSActivity activity;
    public final int titleResId;
    public final int messageResId;

    public MCArticleDocumentLambda1(FMSActivity activity, int titleResId, int messageResId) {
        this.activity = activity;
        this.titleResId = titleResId;
        this.messageResId = messageResId;
    }

    @Override
    public final void run() {
        FMSAlertController alertController = new FMSAlertController(this.activity, this.titleResId, this.messageResId, FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        // Passes null as the third argument; this is the only action added to the dialog.
        FMSAlertAction alertAction = new FMSAlertAction(R.string.fms_ok, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
        alertController.actions.add(alertAction);
        alertController.show();
    }
}
