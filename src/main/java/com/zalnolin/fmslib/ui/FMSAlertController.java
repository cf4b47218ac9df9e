/*
 * Builds an Android AlertDialog from a title, a message or content view, and a list of actions,
 * and shows the actions as buttons or as a list depending on style and count. show builds a fresh
 * dialog on each call and keeps it in dialog; perform and dismiss close it and clear the field.
 * Work that touches the dialog runs on the main thread, either directly or posted from other
 * threads.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * An alert (or action sheet) with a title, a message or a custom view, and a button for each action.
 * Tapping a button dismisses the alert and runs the action's handler.
 */
public class FMSAlertController implements DialogInterface {
    public enum FMSAlertControllerStyle {
        FMSAlertControllerStyleActionSheet,
        FMSAlertControllerStyleAlert
    }

    public final Context context;
    public final CharSequence title;
    public final CharSequence message;
    public final View contentView;
    public final FMSAlertControllerStyle style;
    public final ArrayList<FMSAlertAction> actions = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AlertDialog dialog;

    public FMSAlertController(final Context context, final int titleId, final int messageId, final FMSAlertControllerStyle style) {
        this(context, context.getString(titleId), context.getString(messageId), style);
    }

    public FMSAlertController(final Context context, final String title, final String message, final FMSAlertControllerStyle style) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.contentView = null;
        this.style = style;
    }

    public FMSAlertController(final Context context, final String title, final View contentView, final FMSAlertControllerStyle style) {
        this.context = context;
        this.title = title;
        this.message = null;
        this.contentView = contentView;
        this.style = style;
    }

    public void addAction(final FMSAlertAction action) {
        actions.add(action);
    }

    public void show() {
        runOnMainThread(() -> {
            // A finishing activity can no longer show windows, so the alert is not shown.
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            dialog = newDialog();
            dialog.show();
        });
    }

    @Override
    public void cancel() {
        // Closing through cancel runs no action, because dismissing the dialog does not fire the
        // OnCancelListener.
        dismiss();
    }

    @Override
    public void dismiss() {
        runOnMainThread(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        });
    }

    public AlertDialog newDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (contentView != null) {
            // A fresh dialog is built on each show, so the content view may still sit in an
            // earlier dialog's layout. It must be detached first, or adding it again throws
            // IllegalStateException.
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            builder.setView(contentView);
        }

        final ArrayList<FMSAlertAction> buttonActions = new ArrayList<>();
        FMSAlertAction cancelAction = null;
        for (final FMSAlertAction action : actions) {
            // Only the first cancel-style action becomes the negative button; any later one is
            // treated as an ordinary action.
            if (action.style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel && cancelAction == null) {
                cancelAction = action;
            } else {
                buttonActions.add(action);
            }
        }

        // For example, three default actions and one cancel action give three list rows plus a
        // Cancel button, while two default actions in alert style give a positive and a neutral
        // button.
        if (style == FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet || buttonActions.size() > 2) {
            // Action sheets and long lists of actions show the actions as a list.
            final String[] titles = new String[buttonActions.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = buttonActions.get(i).getTitle(context);
            }
            if (message != null) {
                // A dialog with a message does not also show the item list, so the message joins
                // the title: title "Delete" and message "Sure?" become "Delete", a blank line,
                // then "Sure?".
                builder.setTitle(title == null ? message : title + "\n\n" + message);
            }
            builder.setItems(titles, (dialogInterface, which) -> perform(buttonActions.get(which)));
        } else {
            builder.setMessage(message);
            if (buttonActions.size() > 0) {
                final FMSAlertAction action = buttonActions.get(0);
                builder.setPositiveButton(action.getTitle(context), (dialogInterface, which) -> perform(action));
            }
            if (buttonActions.size() > 1) {
                final FMSAlertAction action = buttonActions.get(1);
                builder.setNeutralButton(action.getTitle(context), (dialogInterface, which) -> perform(action));
            }
        }
        if (cancelAction != null) {
            final FMSAlertAction action = cancelAction;
            builder.setNegativeButton(action.getTitle(context), (dialogInterface, which) -> perform(action));
        }
        // Only an alert with a cancel action can be cancelled by the back key.
        builder.setCancelable(cancelAction != null || actions.isEmpty());
        // Copied to a final local so the cancel listener lambda can capture it.
        final FMSAlertAction cancel = cancelAction;
        // Fires when the dialog is cancelled, e.g. by the back key. With no actions at all, the
        // alert stays cancelable but nothing runs.
        builder.setOnCancelListener((DialogInterface dialogInterface) -> {
            if (cancel != null) {
                perform(cancel);
            }
        });
        return builder.create();
    }

    public void perform(final FMSAlertAction action) {
        // The dialog closes before the handler runs, so a handler can show another alert without
        // this one still on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so a later dismiss finds nothing to close.
        dialog = null;
        if (action.handler != null) {
            action.handler.handler(action);
        }
    }

    public void runOnMainThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
