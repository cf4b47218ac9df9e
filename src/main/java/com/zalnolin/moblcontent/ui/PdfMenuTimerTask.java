/*
 * Timer task that PdfViewActivity schedules for its two hide delays. It runs on the Timer's
 * background thread, so it only hands the work back to the main thread and does not touch views
 * itself.
 */
package com.zalnolin.moblcontent.ui;

import androidx.core.app.ActivityCompatLambda0;

import java.util.TimerTask;

public final class PdfMenuTimerTask extends TimerTask {
    // 0 for the preview bar timer, anything else for the menu timer
    private final int taskType;
    private final PdfViewActivity activity;

    public PdfMenuTimerTask(PdfViewActivity activity, int taskType) {
        this.taskType = taskType;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                // Type 0, armed by showThumbMenu, posts a task built from this object to the UI
                // thread. Any other type, armed by menuDisappearanceTimerRun, messages the
                // hide-label handler.
                activity.runOnUiThread(new ActivityCompatLambda0(18, this));
                return;
            default:
                activity.handlerHideLabel.sendEmptyMessage(0);
                return;
        }
    }
}
