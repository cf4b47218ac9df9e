/*
 * Routes update and migration notifications to one of four owners chosen by the index given at
 * construction, casting the stored receiver to that owner's type: 0 a document controller, 1 an
 * initial-install progress fragment, 2 an update-status fragment, and any other value a migration
 * task. Each branch tests the notification's runtime type and ignores kinds it does not handle.
 * The receiver must match the index, because each branch casts it directly and a mismatch throws
 * ClassCastException. Fields on the owners (current slide, last progress, availability counter,
 * recorded phase) carry state from one notification to the next.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.content.Context;

import androidx.core.app.ActivityCompatLambda1;
import androidx.core.content.res.ResourcesCompatFontCallbackLambda0;
import androidx.core.view.MenuHostHelper;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.MiddlewareRunner;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationHandler;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.ui.fragments.MCInitialInstallProgressFragment;
import com.zalnolin.moblcontent.ui.fragments.MCUpdateStatusFragment;
import com.zalnolin.moblcontent.ui.fragments.MCUpdateStatusFragmentLambda0;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsDownloadStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsUnzipStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsZipDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAssetsZipDownloadStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateAvailable;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDBDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDBDownloadStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateIncrementalDownloadComplete;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateInitialDownloadComplete;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandWaitingForConnectionStop;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdatePhaseStart;
import com.zalnolin.moblcontent.updates.MCUpdateState$UpdateContentState;
import com.zalnolin.moblcontent.updates.model.MCIncrementalMigration$MCMigrateEvent;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.updates.task.MCIncrementalMigrationTask;
import com.google.android.gms.measurement.internal.zzkg;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds a fixed owner index and receiver so one handler class can serve several notification
 * sources.
 */
public final class MCDocumentControllerLambda1 implements FMSNotificationHandler {
    /**
     * Selects the branch in handleNotification; every value other than 0, 1 and 2 falls to the
     * migration-task branch.
     */
    public final int classId;
    /**
     * Owner the handler acts on; its runtime type must be the one the branch for classId casts to.
     */
    public final Object receiver;

    public MCDocumentControllerLambda1(int classId, Object receiver) {
        this.classId = classId;
        this.receiver = receiver;
    }

    /**
     * Called for each posted notification; each branch returns without acting on notification
     * kinds it does not recognise.
     */
    @Override // com.zalnolin.fmslib.FMSNotificationHandler
    public final void handleNotification(MenuHostHelper helper) {
        int i = this.classId;
        Object obj = this.receiver;
        // classId selects which owner's notification handling runs
        switch (i) {
            case 0:
                MCDocumentController controller = (MCDocumentController) obj;
                // A start event needs no action; only progress and waiting-for-connection events
                // change the document's images.
                if (!(helper instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadStart)) {
                    MCDocument document = controller.document;
                    if (helper instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress) {
                        MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress assetProgress = (MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress) helper;
                        Integer idInDoc = assetProgress.idInDoc;
                        // The event names the asset by id, and its cached source replaces the
                        // image at the event's position only when one exists, an empty string
                        // meaning none yet.
                        String cachedSrc = document.getCachedSrc(assetProgress.assets.assetId);
                        if (!cachedSrc.isEmpty()) {
                            controller.changeImgSrc(idInDoc, cachedSrc);
                        }
                    } else if (!(helper instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadError) && !(helper instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete)) {
                        if (helper instanceof MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart) {
                            // When waiting for a connection starts, every pending image is pointed
                            // at whatever local file exists for it.
                            if (!document.getAssetsToDownload().isEmpty()) {
                                String contentId = document.documentId.contentId;
                                HashMap assetsToDownload = document.getAssetsToDownload();
                                for (Integer idInDoc : (Set<Integer>) assetsToDownload.keySet()) {
                                    MCAsset asset = (MCAsset) assetsToDownload.get(idInDoc);
                                    // A null entry is logged and skipped instead of ending the
                                    // loop, so the remaining images still get updated.
                                    if (asset == null) {
                                        FMSLog.e("MCDocumentController.updateAllImagesSrc: Asset for id " + idInDoc + " was null");
                                    } else {
                                        MCAssetCategories imageCategory = MCAssetCategories.AssetCategoryImage;
                                        MiddlewareRunner storageHelper = controller.storageHelper;
                                        // Searches the content's image folder and the shared
                                        // cached image folder for the asset; an empty result means
                                        // neither holds it.
                                        String newSrc = document.findFileAndGetNewSrc(storageHelper.getCategoryFolderForContentId(contentId, imageCategory), storageHelper.getCachedCategoryFolder(imageCategory), asset.assetId);
                                        if (newSrc.isEmpty()) {
                                            // Fallback image for an asset with no local file.
                                            newSrc = "placeholderImgUnavailable.png";
                                        }
                                        controller.changeImgSrc(idInDoc, newSrc);
                                    }
                                }
                            }
                        } else if (helper instanceof MCUpdateEvents$UpdateOnDemandWaitingForConnectionStop) {
                            // When the wait ends, downloading of the still-missing assets is
                            // started.
                            controller.startDownloadMissingAssets();
                        }
                    }
                }
                return;
            case 1:
                MCInitialInstallProgressFragment installFragment = (MCInitialInstallProgressFragment) obj;
                if (helper instanceof MCUpdateEvents$UpdateDownloadProgress) {
                    MCUpdateEvents$UpdateDownloadProgress downloadProgress = (MCUpdateEvents$UpdateDownloadProgress) helper;
                    zzkg progressEvent = downloadProgress.downloadProgressEvent;
                    // Percent from the event's two counters, e.g. 30 and 120 give 3000 / 120 =
                    // 25.0; the product is cast to double, so the division keeps the fraction.
                    double percent = (double) (progressEvent.zza * 100L) / progressEvent.zzb;
                    // When both of the other two values are present, the event's partial-progress
                    // figure replaces the plain ratio.
                    if (((Integer) progressEvent.zzd) != null && ((Integer) progressEvent.zzc) != null) {
                        percent = progressEvent.getPartialProgress();
                    }
                    // Maps the percent to a slide index with integer division: with 4 slides each
                    // covers 100 / 4 = 25 percent, so 60 percent gives slide 2.
                    int slide = ((int) percent) / (100 / installFragment.countOfSlides);
                    // The pager only moves forward, so a lower or repeated index leaves the
                    // current slide in place.
                    if (slide > installFragment.currentPart) {
                        installFragment.currentPart = slide;
                        ViewPager viewPager = installFragment.viewPagerProgress;
                        // Clears the pending-populate flag before switching to the new slide.
                        viewPager.mPopulatePending = false;
                        viewPager.setCurrentItemInternal(slide, 0, true, false);
                    }
                    // The cap applies only to the text and bar below; the slide index was already
                    // computed from the uncapped value.
                    if (percent > 100.0d) {
                        percent = 100.0d;
                    }
                    installFragment.textViewProgress.setText(((int) percent) + "%");
                    installFragment.progressBarDownload.setProgress((int) percent);
                    // Infers the phase from the progress kind: database progress gives a database
                    // start, asset-zip progress a zip start, anything else null.
                    MCUpdateEvents$UpdatePhaseStart phaseStart = downloadProgress instanceof MCUpdateEvents$UpdateDBDownloadProgress ? new MCUpdateEvents$UpdateDBDownloadStart() : downloadProgress instanceof MCUpdateEvents$UpdateAssetsZipDownloadProgress ? new MCUpdateEvents$UpdateAssetsZipDownloadStart() : null;
                    MCUpdateEvents$UpdatePhaseStart currentPhaseStart = installFragment.updatePhaseStart;
                    // Status text changes only when no phase is recorded yet or the inferred phase
                    // differs in class from the recorded one; a null inferred phase never replaces
                    // a recorded one.
                    if (currentPhaseStart == null || (phaseStart != null && !currentPhaseStart.getClass().equals(phaseStart.getClass()))) {
                        // Without an attached activity the string resources can't be read, so the
                        // text is left alone, but the phase is still recorded below.
                        Context activity = installFragment.getActivity();
                        if (activity != null) {
                            if (phaseStart != null) {
                                FMSLog.i("RX phase: " + ((Object) phaseStart.getClass()));
                            }
                            // Zip and asset downloads share one label, unzip and database have
                            // their own, and any other phase, including null, clears the text.
                            String status = ((phaseStart instanceof MCUpdateEvents$UpdateAssetsZipDownloadStart) || (phaseStart instanceof MCUpdateEvents$UpdateAssetsDownloadStart)) ? activity.getString(R.string.status_install_content) : phaseStart instanceof MCUpdateEvents$UpdateAssetsUnzipStart ? activity.getString(R.string.status_extract_content) : phaseStart instanceof MCUpdateEvents$UpdateDBDownloadStart ? activity.getString(R.string.status_install_database) : "";
                            installFragment.textViewStatus.setText(status);
                        }
                        installFragment.updatePhaseStart = phaseStart;
                        return;
                    }
                    return;
                }
                if (helper instanceof MCUpdateEvents$UpdateInitialDownloadComplete) {
                    // Completion of the first install is handed to the UI thread.
                    installFragment.runOnUiThread(new ActivityCompatLambda1(23, installFragment));
                    return;
                }
                return;
            case 2:
                MCUpdateStatusFragment statusFragment = (MCUpdateStatusFragment) obj;
                if (helper instanceof MCUpdateEvents$UpdateDownloadProgress) {
                    zzkg statusProgressEvent = ((MCUpdateEvents$UpdateDownloadProgress) helper).downloadProgressEvent;
                    // Same percent calculation as the install branch.
                    double statusPercent = (double) (statusProgressEvent.zza * 100L) / statusProgressEvent.zzb;
                    if (((Integer) statusProgressEvent.zzd) != null && ((Integer) statusProgressEvent.zzc) != null) {
                        statusPercent = statusProgressEvent.getPartialProgress();
                    }
                    int progress = (int) statusPercent;
                    // Only a change in the whole-number percent posts a UI update, so many small
                    // events don't each queue work on the UI thread.
                    if (progress != statusFragment.previousProgress) {
                        statusFragment.previousProgress = progress;
                        statusFragment.runOnUiThread(new ResourcesCompatFontCallbackLambda0(progress, 2, statusFragment));
                        return;
                    }
                    return;
                }
                if (helper instanceof MCUpdateEvents$UpdateAvailable) {
                    MCUpdateEvents$UpdateAvailable updateAvailable = (MCUpdateEvents$UpdateAvailable) helper;
                    FMSLog.i("MCUpdateStatusFragment, UpdateAvailable: " + updateAvailable.state);
                    // Counts one availability answer per notification; once the count equals the
                    // number of content ids, the result is posted.
                    int availabilityCount = statusFragment.updateAvailabilityCounter + 1;
                    statusFragment.updateAvailabilityCounter = availabilityCount;
                    MCUpdateState$UpdateContentState contentState = updateAvailable.state;
                    // Any state other than NONE records that at least one update was available.
                    if (contentState != MCUpdateState$UpdateContentState.NONE) {
                        statusFragment.anUpdateWasAvailable = true;
                    }
                    // Counts below the total return early, and a count past it also posts nothing,
                    // since only equality triggers the UI step.
                    if (availabilityCount != ((MCApplication) FMSApplication.getInstance()).getContentIds().size()) {
                        return;
                    } else {
                        statusFragment.runOnUiThread(new MCUpdateStatusFragmentLambda0(statusFragment, 0));
                        return;
                    }
                }
                if (helper instanceof MCUpdateEvents$UpdateError) {
                    // Errors post the fragment's UI action with index 1.
                    statusFragment.runOnUiThread(new MCUpdateStatusFragmentLambda0(statusFragment, 1));
                    return;
                } else if (helper instanceof MCUpdateEvents$UpdateIncrementalDownloadComplete) {
                    // Incremental completion posts nothing.
                    return;
                } else {
                    // Every other notification kind posts the action with index 2.
                    statusFragment.runOnUiThread(new MCUpdateStatusFragmentLambda0(statusFragment, 2));
                    return;
                }
            default:
                // Branch for any classId other than 0, 1 and 2.
                MCIncrementalMigrationTask migrationTask = (MCIncrementalMigrationTask) obj;
                if (helper instanceof MCIncrementalMigration$MCMigrateEvent) {
                    // A successful migration stores the current time as the last update date
                    // before finishing; a failure reports an error and leaves the date unchanged.
                    if (((MCIncrementalMigration$MCMigrateEvent) helper).success) {
                        long timeInMillis = Calendar.getInstance().getTimeInMillis();
                        migrationTask.lastUpdateDateLong.set(timeInMillis);
                        migrationTask.finish();
                        return;
                    }
                    migrationTask.error();
                    return;
                }
                return;
        }
    }
}
