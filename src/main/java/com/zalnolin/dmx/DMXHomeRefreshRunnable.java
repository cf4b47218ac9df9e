/*
 * Runs one of two UI-thread actions for the home screen's swipe-to-refresh: re-apply the feed
 * filter and then stop the spinner, or only stop the spinner. The variant passed at construction
 * picks which one.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.ui.DMPMainActivity;

// Runnable for refreshing the home screen
public final class DMXHomeRefreshRunnable implements Runnable {
    /**
     * 0 selects refresh-then-stop; any other value only stops the spinner.
     */
    private final int variant;
    private final DMXHomeFragment homeFragment;
    private final DMPMainActivity activity;

    public DMXHomeRefreshRunnable(DMXHomeFragment homeFragment, DMPMainActivity activity, int variant) {
        this.variant = variant;
        this.homeFragment = homeFragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.variant) {
            case 0:
                DMPMainActivity activity = this.activity;
                DMXHomeFragment fragment = this.homeFragment;
                Runnable refreshRunnable = () -> {
                    refreshAndStopSpinner(fragment);
                };
                // runOnUiThread runs the action at once when called on the UI thread and posts it
                // otherwise, so views are only touched on that thread.
                activity.runOnUiThread(refreshRunnable);
                return;

            default:
                DMPMainActivity activity2 = this.activity;
                DMXHomeFragment fragment2 = this.homeFragment;
                Runnable stopRunnable = () -> {
                    stopSpinner(fragment2);
                };
                activity2.runOnUiThread(stopRunnable);
                return;


        }
    }

    private static void refreshAndStopSpinner(DMXHomeFragment homeFragment) {
        homeFragment.refreshChangesList();
        // The spinner stops only after refreshChangesList returns, so it stays visible for the
        // whole refresh.
        homeFragment.swipeContainer.setRefreshing(false);
    }

    private static void stopSpinner(DMXHomeFragment homeFragment) {
        homeFragment.swipeContainer.setRefreshing(false);
    }
}
