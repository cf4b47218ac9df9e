package com.zalnolin.dmx;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.MenuHostHelper;
import androidx.fragment.app.Fragment$$ExternalSyntheticLambda0;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationHandler;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.ui.controllers.MCFullSearchAsyncTask;
import com.zalnolin.moblcontent.ui.controllers.MCSearchResultsController;
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment;
import com.zalnolin.moblcontent.ui.fragments.MCInitialInstallProgressFragment;
import com.zalnolin.moblcontent.ui.fragments.MCSearchResultFragment;
import com.zalnolin.moblcontent.ui.fragments.MCUpdateStatusFragment;
import com.zalnolin.moblcontent.ui.fragments.MCUpdateStatusFragment$$ExternalSyntheticLambda3;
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
import com.zalnolin.moblcontent.updates.model.MCIncrementalMigration$MCMigrateEvent;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.updates.task.MCIncrementalMigrationTask;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.google.android.gms.measurement.internal.zzkg;
import com.google.android.material.button.MaterialButton$$ExternalSyntheticLambda2;
import com.google.android.material.shape.ShapeAppearanceModel$Builder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

// Shared notification handler; classId selects which kind of target receives the notification.
public final class DMXDynaAISearchResultsHandler implements FMSNotificationHandler {
    public final int classId;
    public final Object target;

    public DMXDynaAISearchResultsHandler(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void handleNotification(MenuHostHelper notification) {
        switch (this.classId) {
            case 0:
                DMXDynaAISearchResultsController dmxDynaAISearchResultsController = (DMXDynaAISearchResultsController) this.target;
                dmxDynaAISearchResultsController.getClass();
                Object searchPayload = notification.mMenuProviders;
                if (searchPayload instanceof String) {
                    String searchTerms = (String) searchPayload;
                    DMXDynaAISearchResultsController$$ExternalSyntheticLambda7 editTextAction = new DMXDynaAISearchResultsController$$ExternalSyntheticLambda7(dmxDynaAISearchResultsController, 1);
                    dmxDynaAISearchResultsController.editText.post(editTextAction);
                    dmxDynaAISearchResultsController.searchTerms = searchTerms;
                    dmxDynaAISearchResultsController.startDynaAISearch();
                    return;
                }
                return;
            case 1:
                Object navigationPayload = notification.mMenuProviders;
                if (navigationPayload instanceof String) {
                    String terms = (String) navigationPayload;
                    FMSNavigationController navigationController = (FMSNavigationController) this.target;
                    if (navigationController != null) {
                        navigationController.popFragment(false);
                        Bundle bundle = new Bundle();
                        bundle.putString("originalSearchTerms", terms);
                        bundle.putString("searchTerms", terms);
                        bundle.putBoolean("isDynaAI", true);
                        navigationController.push(MCBaseFragment.newInstance(MCSearchResultFragment.class, "", bundle), false);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                ShapeAppearanceModel$Builder documentController = (ShapeAppearanceModel$Builder) this.target;
                documentController.getClass();
                if (!(notification instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadStart)) {
                    MCDocument doc = (MCDocument) documentController.topRightCorner;
                    if (notification instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress) {
                        MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress downloadProgressEvent = (MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress) notification;
                        Integer idInDoc = downloadProgressEvent.idInDoc;
                        String cachedSrc = doc.getCachedSrc(downloadProgressEvent.assets.assetId);
                        if (!cachedSrc.isEmpty()) {
                            documentController.changeImgSrc$1(idInDoc, cachedSrc);
                            return;
                        }
                        return;
                    }
                    if (notification instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadError) {
                        return;
                    }
                    if (notification instanceof MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete) {
                        return;
                    }
                    else if (notification instanceof MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart) {
                        if (doc.getAssetsToDownload().isEmpty()) {
                            return;
                        }
                        String contentId = doc.documentId.contentId;
                        HashMap<Integer, MCAsset> assetsMap = doc.getAssetsToDownload();
                        for (Integer id : assetsMap.keySet()) {
                            MCAsset asset = assetsMap.get(id);
                            if (asset == null) {
                                FMSLog.e("MCDocumentController.updateAllImagesSrc: Asset for id " + id + " was null");
                            } else {
                                MCAssetCategories imageCategory = MCAssetCategories.AssetCategoryImage;
                                MCStorageHelper storageHelper = (MCStorageHelper) documentController.bottomLeftCorner;
                                String categoryFolderForContentId = storageHelper.getCategoryFolderForContentId(contentId, imageCategory);
                                String cachedCategoryFolder = storageHelper.getCachedCategoryFolder(imageCategory);
                                String newSrc = doc.findFileAndGetNewSrc(categoryFolderForContentId, cachedCategoryFolder, asset.assetId);
                                if (newSrc.isEmpty()) {
                                    newSrc = "placeholderImgUnavailable.png";
                                }
                                documentController.changeImgSrc$1(id, newSrc);
                            }
                        }
                        return;
                    } else if (notification instanceof MCUpdateEvents$UpdateOnDemandWaitingForConnectionStop) {
                        documentController.startDownloadMissingAssets$1();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 3:
                MCInitialInstallProgressFragment installFragment = (MCInitialInstallProgressFragment) this.target;
                installFragment.getClass();
                boolean isDownloadProgress = notification instanceof MCUpdateEvents$UpdateDownloadProgress;
                String phaseName = "";
                if (!isDownloadProgress) {
                    if (notification instanceof MCUpdateEvents$UpdateInitialDownloadComplete) {
                        installFragment.runOnUiThread(new Fragment$$ExternalSyntheticLambda0(installFragment, 29));
                        return;
                    }
                    return;
                }
                MCUpdateEvents$UpdateDownloadProgress updateDownloadProgress = (MCUpdateEvents$UpdateDownloadProgress) notification;
                long progressValue = updateDownloadProgress.downloadProgressEvent.zza;
                Object progressData = updateDownloadProgress.downloadProgressEvent.zzd;
                double partialProgress = updateDownloadProgress.downloadProgressEvent.getPartialProgress();
                int part = (int) partialProgress / (100 / installFragment.countOfSlides);
                if (part > installFragment.currentPart) {
                    installFragment.currentPart = part;
                    installFragment.viewPagerProgress.setCurrentItem(part, true);
                }
                double clampedProgress = partialProgress > 100.0d ? 100.0d : partialProgress;
                installFragment.textViewProgress.setText(((int) clampedProgress) + "%");
                installFragment.progressBarDownload.setProgress((int) clampedProgress);
                MCUpdateEvents$UpdatePhaseStart phaseStart = null;
                if (updateDownloadProgress instanceof MCUpdateEvents$UpdateDBDownloadProgress) {
                    phaseStart = new MCUpdateEvents$UpdateDBDownloadStart();
                } else if (updateDownloadProgress instanceof MCUpdateEvents$UpdateAssetsZipDownloadProgress) {
                    phaseStart = new MCUpdateEvents$UpdateAssetsZipDownloadStart();
                }
                if (installFragment.updatePhaseStart != null && (phaseStart == null || installFragment.updatePhaseStart.getClass().equals(phaseStart.getClass()))) {
                    return;
                }
                Context activity = installFragment.getActivity();
                if (activity != null) {
                    if (phaseStart != null) {
                        FMSLog.i("RX phase: " + phaseStart.getClass());
                    }
                    if ((phaseStart instanceof MCUpdateEvents$UpdateAssetsZipDownloadStart) || (phaseStart instanceof MCUpdateEvents$UpdateAssetsDownloadStart)) {
                        phaseName = activity.getString(R.string.status_install_content);
                    } else if (phaseStart instanceof MCUpdateEvents$UpdateAssetsUnzipStart) {
                        phaseName = activity.getString(R.string.status_extract_content);
                    } else if (phaseStart instanceof MCUpdateEvents$UpdateDBDownloadStart) {
                        phaseName = activity.getString(R.string.status_install_database);
                    }
                    installFragment.textViewStatus.setText(phaseName);
                }
                installFragment.updatePhaseStart = phaseStart;
                return;
            case 4:
                MCSearchResultFragment fragment = (MCSearchResultFragment) this.target;
                fragment.searchEditText.requestFocus();
                fragment.progressBar.setVisibility(View.VISIBLE);
                MCSearchResultsController searchResultsController = fragment.searchResultsController;
                LinkedHashMap filters = fragment.filters;
                AsyncTask asyncTask = searchResultsController.searchFullAsyncTask;

                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }

                MCFullSearchAsyncTask task = new MCFullSearchAsyncTask(
                    searchResultsController.searchTerms,
                    filters,
                    searchResultsController.fullSearchListener
                );

                searchResultsController.searchFullAsyncTask = task;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                return;
            case 5:
                MCUpdateStatusFragment statusFragment = (MCUpdateStatusFragment) this.target;
                statusFragment.getClass();
                if (notification instanceof MCUpdateEvents$UpdateDownloadProgress) {
                    zzkg progressEvent = ((MCUpdateEvents$UpdateDownloadProgress) notification).downloadProgressEvent;
                    Object eventData = progressEvent.zzd;
                    int progress = (int) progressEvent.getPartialProgress();
                    if (progress != statusFragment.previousProgress) {
                        statusFragment.previousProgress = progress;
                        statusFragment.runOnUiThread(new MaterialButton$$ExternalSyntheticLambda2(statusFragment, progress, 3));
                        return;
                    }
                    return;
                }
                if (notification instanceof MCUpdateEvents$UpdateAvailable) {
                    int state = ((MCUpdateEvents$UpdateAvailable) notification).state;
                    String name = state != 1 ? state != 2 ? state != 3 ? "null" : "INCREMENTAL" : "FULL" : "NONE";
                    FMSLog.i("MCUpdateStatusFragment, UpdateAvailable: " + name);
                    int availabilityCount = statusFragment.updateAvailabilityCounter + 1;
                    statusFragment.updateAvailabilityCounter = availabilityCount;
                    if (state != 1) {
                        statusFragment.anUpdateWasAvailable = true;
                    }
                    // All content ids have reported their update availability
                    if (availabilityCount == MCApplication.getInstance().getContentIds().size()) {
                        statusFragment.runOnUiThread(new MCUpdateStatusFragment$$ExternalSyntheticLambda3(statusFragment, 0));
                    }
                    return;
                }
                if (notification instanceof MCUpdateEvents$UpdateError) {
                    statusFragment.runOnUiThread(new MCUpdateStatusFragment$$ExternalSyntheticLambda3(statusFragment, 1));
                    return;
                }
                if (notification instanceof MCUpdateEvents$UpdateIncrementalDownloadComplete) {
                    return;
                }
                else {
                    statusFragment.runOnUiThread(new MCUpdateStatusFragment$$ExternalSyntheticLambda3(statusFragment, 2));
                    return;
                }
            default:
                MCIncrementalMigrationTask migrationTask = (MCIncrementalMigrationTask) this.target;
                migrationTask.getClass();
                boolean isMigrateEvent = notification instanceof MCIncrementalMigration$MCMigrateEvent;
                if (isMigrateEvent) {
                    if (((MCIncrementalMigration$MCMigrateEvent) notification).success) {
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
