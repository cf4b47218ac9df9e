/*
 * Shows a non-cancellable dialog with a spinner and optional title and message lines. The dialog
 * is built on the first show and reused after that. Every change to the dialog goes through
 * runOnMainThread, so calls from other threads are posted to the main looper and take effect
 * later, while calls on the main thread act at once.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal spinner shown over the screen while work runs. show() and hide() may be called from any thread.
 */
public class FMSActivityIndicator {
    public final Context context;
    public final CharSequence title;
    public final CharSequence message;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Dialog dialog;

    public FMSActivityIndicator(final Context context) {
        this(context, null, null);
    }

    public FMSActivityIndicator(final Context context, final CharSequence title, final CharSequence message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public void show() {
        runOnMainThread(() -> {
            // Showing a dialog on a finishing activity fails with a bad window token, so the call
            // is dropped instead.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            // The dialog is made only once; hide keeps it, so a later show brings back the same
            // view.
            if (dialog == null) {
                dialog = newDialog();
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    public void hide() {
        runOnMainThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    // The window was already gone with its activity.
                }
            }
        });
    }

    public void dismiss() {
        hide();
    }

    /**
     * Reads the dialog directly, so right after show or hide on another thread it can still give
     * the old state until the posted work runs.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public Dialog newDialog() {
        final Dialog newDialog = new Dialog(context);
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // This is 24 dp in pixels: at density 2.0 the padding is 48 px on each side.
        final int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        for (final CharSequence text : new CharSequence[] {title, message}) {
            // A null or empty title or message adds no text view, so the one-argument constructor
            // shows only the spinner.
            if (!TextUtils.isEmpty(text)) {
                final TextView textView = new TextView(context);
                textView.setText(text);
                textView.setGravity(Gravity.CENTER);
                layout.addView(textView);
            }
        }
        newDialog.setContentView(layout);
        if (newDialog.getWindow() != null) {
            newDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Neither the back key nor a touch outside closes the dialog; only hide or dismiss does.
        newDialog.setCancelable(false);
        newDialog.setCanceledOnTouchOutside(false);
        return newDialog;
    }

    public void runOnMainThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
