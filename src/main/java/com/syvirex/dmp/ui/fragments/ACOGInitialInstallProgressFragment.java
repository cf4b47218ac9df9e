/*
 * Shows the screen for the first content download. It listens for "DMPNotification" notifications:
 * progress events record the current download phase, and the initial-download-complete event hides
 * the progress bar and shows the continue button. Pressing continue, or resuming after the update
 * data is already marked done, asks the activity to update its launch state. When resuming while
 * that flag is still false, it deletes the Documents and ProductsImages directories under the
 * app's files directory. The observer is added in onViewCreated and removed in onDestroyView.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.UpdateEvents;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.ui.FMSButton;

import java.io.File;

public class ACOGInitialInstallProgressFragment extends DMPBaseFragment {


    FMSButton continueButton;
    ProgressBar progressBar;

    /**
     * The update helper, the two preferences and telemetry are fetched when the fragment instance
     * is built, not in a lifecycle method.
     */
    DMPUpdateHelper updateHelper = DMPUpdateHelper.getInstance();
    DMPBooleanPreference updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
    DMPIntPreference localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();
    DMPTelemetry telemetry = DMPTelemetry.getInstance();

    /**
     * Holds the token returned by addObserver. onDestroyView needs it to unregister the listener.
     */
    Object notificationObserver;

    /**
     * The latest download phase, derived from progress events by updateState.
     */
    UpdateEvents.UpdatePhaseStart updatePhaseStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.fragment_acog_update_layout, null, false);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        continueButton = view.findViewById(R.id.continueButton);
        progressBar = view.findViewById(R.id.progressBar);

        // The button is revealed only by showInstallationComplete. Pressing it hands control back
        // to the activity's launch logic.
        continueButton.setOnClickListener(v -> {
                    DMPMainActivity activity = (DMPMainActivity) getActivity();

                    if (activity != null) {
                        activity.updateLaunchState();
                    }
                }
        );

        FMSNotificationCenter center = FMSNotificationCenter.getInstance();
        // Any other notification type posted under this name is ignored.
        notificationObserver = center.addObserver("DMPNotification", notification -> {
            if (notification instanceof UpdateEvents.UpdateDownloadProgress) {
                updateProgress((UpdateEvents.UpdateDownloadProgress) notification);
            } else if (notification instanceof UpdateEvents.UpdateInitialDownloadComplete) {
                showInstallationComplete();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the initial data is already marked done, the screen is skipped at once.
        if (updateDataDone.get()) {
            DMPMainActivity activity = (DMPMainActivity) getActivity();

            if (activity != null) {
                activity.updateLaunchState();
            }
        } else {
            // While the initial data is not done, any files under these two directories are
            // removed each time the screen resumes.
            File documents = DMPApplication.getInstance().getFilesDir();

            FMSFile.deleteFiles(new File(documents, "Documents"));
            FMSFile.deleteFiles(new File(documents, "ProductsImages"));
        }
    }

    private void showInstallationComplete() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity != null) {
            // The view changes are posted to the UI thread, so this works no matter which thread
            // delivers the notification.
            activity.runOnUiThread(() -> {
                continueButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    private void updateProgress(UpdateEvents.UpdateDownloadProgress progress) {
        updateState(progress);
    }

    /**
     * Maps each progress event type to its matching phase-start event. Unknown types map to null.
     */
    private void updateState(UpdateEvents.UpdateDownloadProgress progress) {
        UpdateEvents.UpdatePhaseStart updatePhaseStart = null;

        if (progress instanceof UpdateEvents.UpdateDBDownloadProgress) {
            updatePhaseStart = new UpdateEvents.UpdateDBDownloadStart();
        } else if (progress instanceof UpdateEvents.UpdateAssetsZipDownloadProgress) {
            updatePhaseStart = new UpdateEvents.UpdateAssetsZipDownloadStart();
        } else if (progress instanceof UpdateEvents.UpdateAssetsUnzipProgress) {
            updatePhaseStart = new UpdateEvents.UpdateAssetsUnzipStart();
        } else if (progress instanceof UpdateEvents.UpdateAssetsDownloadProgress) {
            updatePhaseStart = new UpdateEvents.UpdateAssetsDownloadStart();
        }

        // Replaces the stored phase when none is stored yet, or when the new phase is of a
        // different class. For example, a stored DB-download start followed by an unzip progress
        // event becomes an unzip start, while repeated events of the same phase keep the existing
        // object.
        if (this.updatePhaseStart == null || (updatePhaseStart != null && !this.updatePhaseStart.getClass().equals(updatePhaseStart.getClass()))) {
            this.updatePhaseStart = updatePhaseStart;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes away, so later notifications no longer reach views that
        // have been destroyed.
        FMSNotificationCenter.getInstance().removeObserver(notificationObserver);
        notificationObserver = null;

        super.onDestroyView();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
