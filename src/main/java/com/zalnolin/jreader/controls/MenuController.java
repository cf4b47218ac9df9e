/*
 * Wires the previous, next and thumbnails buttons of the menu layout to a listener and toggles the
 * menu's visibility. When the pdf_timers_enable string is "1", showing the menu or paging starts a
 * three-second Timer. Its task hops to the UI thread and hides the menu if it is still visible.
 * Every restart cancels the earlier timer first, so only one is pending.
 */
package com.zalnolin.jreader.controls;

import android.app.Activity;
import android.view.View;

import com.zalnolin.jreader.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The reader's bottom menu (previous, thumbnails, next). With the PDF timers enabled it hides itself after a while.
 */
public class MenuController {

    public interface iOnNextPrevListener {
        void onNextClick();

        void onPrevClick();

        void onThumbMenuClick();
    }

    private final Activity mActivity;
    private final View mMenuView;
    private Timer menuTimer;

    public MenuController(Activity activity, View buttonsView, final iOnNextPrevListener listener) {
        mActivity = activity;
        mMenuView = buttonsView.findViewById(R.id.TableLayout01_PDFVIewSection);
        buttonsView.findViewById(R.id.ImageButton01_previus).setOnClickListener(v -> {
            listener.onPrevClick();
            // Paging restarts the countdown, so the menu stays up for three seconds after the last
            // tap.
            startMenuTimer();
        });
        buttonsView.findViewById(R.id.ImageButton01_next).setOnClickListener(v -> {
            listener.onNextClick();
            startMenuTimer();
        });
        buttonsView.findViewById(R.id.ImageButton01_thumbnails).setOnClickListener(v -> listener.onThumbMenuClick());
    }

    public boolean isVisible() {
        return mMenuView.getVisibility() == View.VISIBLE;
    }

    public void showHideMenu() {
        // Cancelled on both branches, so hiding by hand leaves no timer that would act later.
        cancelMenuTimer();
        if (isVisible()) {
            mMenuView.setVisibility(View.GONE);
        } else {
            mMenuView.setVisibility(View.VISIBLE);
            startMenuTimer();
        }
    }

    public void cancelMenuTimer() {
        if (menuTimer != null)
            menuTimer.cancel();
        menuTimer = null;
    }

    private void startMenuTimer() {
        cancelMenuTimer();
        // The flag comes from a string resource; any value other than "1" leaves the menu up until
        // it is toggled.
        if (!mActivity.getString(R.string.pdf_timers_enable).equals("1"))
            return;
        menuTimer = new Timer();
        menuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer runs its task on its own thread, so the view change is posted to the UI
                // thread. The visibility check keeps a menu that was hidden meanwhile from being
                // shown again by the toggle.
                mActivity.runOnUiThread(() -> {
                    if (isVisible())
                        showHideMenu();
                });
            }
        }, 3000);
    }
}
