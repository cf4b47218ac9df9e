/*
 * Packs many unrelated small jobs into one Runnable: the integer id passed at construction picks,
 * in run, which action is applied to the captured object f$0, and since both fields are final each
 * instance always repeats the same action. The actions include resetting watchdog and profiler
 * state, trimming an executor's queue, small UI refreshes, and content-update steps that reconcile
 * asset records with files on disk, queue downloads and decide whether zipped bundles are dropped.
 * A caller must pair each id with an object of the type its case casts to, or run throws
 * ClassCastException.
 */
package io.sentry;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0;
import androidx.core.app.FrameMetricsAggregator;
import androidx.core.app.FrameMetricsAggregator$FrameMetricsApi24Impl$1;
import androidx.core.view.ContentInfoCompat$CompatImpl;
import androidx.customview.widget.ViewDragHelper;
import androidx.emoji2.text.MetadataRepo;
import androidx.room.RoomOpenHelper;
import androidx.work.NetworkType$EnumUnboxingLocalUtility;

import com.amplitude.api.MiddlewareRunner;
import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXHomeFragment$$ExternalSyntheticLambda10;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDownloadManager$FMSDownload;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.net.response.MCUpdatesResponse;
import com.zalnolin.moblcontent.ui.fragments.MCUpdateStatusFragment;
import com.zalnolin.moblcontent.updates.MCAssetZipDeterminationTask;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateStarted;
import com.zalnolin.moblcontent.updates.MCUpdateHelper;
import com.zalnolin.moblcontent.updates.MCUpdateQueue;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategoriesHelper;
import com.zalnolin.moblcontent.updates.task.DMPChangesUpdateTask;
import com.zalnolin.moblcontent.updates.task.DMPChangesUpdateTask$1;
import com.zalnolin.moblcontent.updates.task.MCAssetUpdateTask;
import com.zalnolin.moblcontent.updates.task.MCAssetUpdateTask$1;
import com.zalnolin.moblcontent.updates.task.MCDatabaseUpdateTask$1;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.gms.common.api.internal.zacm;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.ClearTextEndIconDelegate;
import com.google.android.material.textfield.DropdownMenuEndIconDelegate;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.WithinAppServiceConnection$BindRequest;

import io.sentry.android.core.ANRWatchDog;
import io.sentry.android.core.ActivityFramesTracker;
import io.sentry.android.core.AndroidContinuousProfiler;
import io.sentry.android.core.AndroidProfiler;
import io.sentry.android.core.BuildInfoProvider;
import io.sentry.android.core.SentryShakeDetector;
import io.sentry.android.core.SentryShakeDetector$Sample;
import io.sentry.android.core.SystemEventsBreadcrumbsIntegration;
import io.sentry.android.core.anr.AnrProfilingIntegration;
import io.sentry.internal.modules.ResourcesModulesLoader;
import io.sentry.ndk.NativeScope;
import io.sentry.transport.RateLimiter$1;
import io.sentry.util.LazyEvaluator;
import io.sentry.util.LogUtils;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.UnsignedKt;

import net.lingala.zip4j.core.ZipFile;

public final class Sentry$$ExternalSyntheticLambda2
implements Runnable {
    /**
     * Selects the branch of run; ids 0 to 28 have their own case, and any other value falls to the
     * default branch.
     */
    public final /* synthetic */ int $r8$classId;
    /**
     * The single object each action works on, cast in run to whatever type the chosen case
     * expects.
     */
    public final /* synthetic */ Object f$0;

    public /* synthetic */ Sentry$$ExternalSyntheticLambda2(int classId, Object target, Object secondCapture) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    public /* synthetic */ Sentry$$ExternalSyntheticLambda2(Object target, int classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override
    public final void run() {
        int classId = this.$r8$classId;
        switch (classId) {
            // Reached for every id outside 0 to 28; the captured object is ignored here.
            default: {
                NativeScope.nativeClearAttachments();
                return;
            }
            case 28: {
                ((ResourcesModulesLoader)this.f$0).getOrLoadModules();
                return;
            }
            case 27: {
                AnrProfilingIntegration anrProfilingIntegration = (AnrProfilingIntegration)this.f$0;
                // Stores the current uptime in milliseconds as the time the main thread was last
                // seen running this task.
                anrProfilingIntegration.lastMainThreadExecutionTime = SystemClock.uptimeMillis();
                return;
            }
            case 26: {
                SystemEventsBreadcrumbsIntegration systemEventsBreadcrumbsIntegration = (SystemEventsBreadcrumbsIntegration)this.f$0;
                systemEventsBreadcrumbsIntegration.unregisterReceiver(systemEventsBreadcrumbsIntegration.options);
                return;
            }
            case 25: {
                ContentInfoCompat$CompatImpl compatImpl = ((SentryShakeDetector)this.f$0).queue;
                // Move every queued sample back to the pool, then reset the queue.
                while ((SentryShakeDetector$Sample)compatImpl.mLinkUri != null) {
                    SentryShakeDetector$Sample sample = (SentryShakeDetector$Sample)compatImpl.mLinkUri;
                    compatImpl.mLinkUri = sample.next;
                    sample.next = (SentryShakeDetector$Sample)((BuildInfoProvider)compatImpl.mClip).logger;
                    ((BuildInfoProvider)compatImpl.mClip).logger = sample;
                }
                // Runs only after the loop has emptied the list, so the remaining fields are reset
                // on an already empty queue.
                compatImpl.mExtras = null;
                compatImpl.mSource = 0;
                compatImpl.mFlags = 0;
                return;
            }
            case 24: {
                ((AndroidProfiler)this.f$0).endAndCollect(true, null);
                return;
            }
            case 23: {
                ((AndroidContinuousProfiler)this.f$0).stop(true);
                return;
            }
            case 22: {
                // getValue on the LazyEvaluator builds the aggregator on first use, so this case
                // may create it just to tear it down.
                ZipFile metricsImpl = ((FrameMetricsAggregator)((LazyEvaluator)((ActivityFramesTracker)this.f$0).frameMetricsAggregator).getValue()).mInstance;
                ArrayList activityRefs = (ArrayList)metricsImpl.zipModel;
                // Walks backwards so that remove(i) does not shift entries that are still to be
                // visited.
                for (int i = activityRefs.size() - 1; i >= 0; --i) {
                    Reference weakReference = (WeakReference)activityRefs.get(i);
                    Activity activity = (Activity)weakReference.get();
                    if (weakReference.get() == null) continue;
                    activity.getWindow().removeOnFrameMetricsAvailableListener((FrameMetricsAggregator$FrameMetricsApi24Impl$1)metricsImpl.progressMonitor);
                    activityRefs.remove(i);
                }
                return;
            }
            case 21: {
                ANRWatchDog aNRWatchDog = (ANRWatchDog)this.f$0;
                // Refreshing the timestamp and clearing reported lets the watchdog detect and
                // report a later stall again.
                aNRWatchDog.lastKnownActiveUiTimestampMs = SystemClock.uptimeMillis();
                aNRWatchDog.reported.set(false);
                return;
            }
            case 20: {
                SentryExecutorService sentryExecutorService = (SentryExecutorService)this.f$0;
                ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = sentryExecutorService.executorService;
                try {
                    // Schedule and cancel placeholder tasks, then purge them from the queue.
                    for (int i = 0; i < 40; ++i) {
                        scheduledThreadPoolExecutor.schedule(sentryExecutorService.dummyRunnable, 365L, TimeUnit.DAYS).cancel(true);
                    }
                    scheduledThreadPoolExecutor.purge();
                }
                catch (RejectedExecutionException rejectedExecutionException) {
                }
                return;
            }
            case 19: {
                WithinAppServiceConnection$BindRequest bindRequest = (WithinAppServiceConnection$BindRequest)this.f$0;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + bindRequest.intent.getAction() + " finishing.");
                // trySetResult does nothing if the task is already complete, so a late timeout
                // does not fail after a normal finish.
                bindRequest.taskCompletionSource.trySetResult(null);
                return;
            }
            case 18: {
                PropagationContext propagationContext = (PropagationContext)this.f$0;
                // The same deque is used as the lock, so other code that synchronizes on it cannot
                // change it during the iteration below.
                synchronized ((ArrayDeque)propagationContext.sampled) {
                    SharedPreferences.Editor editor = ((SharedPreferences)propagationContext.traceId).edit();
                    String key = (String)propagationContext.spanId;
                    StringBuilder stringBuilder = new StringBuilder();
                    // Every item is followed by the separator, trailing one included: items "a"
                    // and "b" with separator ";" are stored as "a;b;"; an empty deque stores "".
                    for (String item : (ArrayDeque<String>)propagationContext.sampled) {
                        stringBuilder.append(item);
                        stringBuilder.append((String)propagationContext.parentSpanId);
                    }
                    // apply() saves the edit to memory at once and writes it to disk in the
                    // background, so this call does not block on I/O.
                    editor.putString(key, stringBuilder.toString()).apply();
                    return;
                }
            }
            case 17: {
                ((TextInputLayout)this.f$0).editText.requestLayout();
                return;
            }
            case 16: {
                DropdownMenuEndIconDelegate dropdownMenuEndIconDelegate = (DropdownMenuEndIconDelegate)this.f$0;
                boolean popupShowing = dropdownMenuEndIconDelegate.autoCompleteTextView.isPopupShowing();
                // Keeps the end icon's checked state and the dirty flag in step with whether the
                // dropdown is showing right now.
                dropdownMenuEndIconDelegate.setEndIconChecked(popupShowing);
                dropdownMenuEndIconDelegate.dropdownPopupDirty = popupShowing;
                return;
            }
            case 15: {
                ((ClearTextEndIconDelegate)this.f$0).animateIcon(true);
                return;
            }
            case 14: {
                zacm tracker = (zacm)this.f$0;
                // The flag is cleared first so that a repost from continueSettlingToState can set
                // it again.
                tracker.zab = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior)tracker.zaa;
                ViewDragHelper viewDragHelper = sideSheetBehavior.viewDragHelper;
                // While the drag helper is still moving, this step is scheduled again toward the
                // target state held in zac.
                if (viewDragHelper != null && viewDragHelper.continueSettling()) {
                    tracker.continueSettlingToState(tracker.zac);
                    return;
                }
                // When settling has stopped, the target state is applied only if the behavior's
                // state still equals 2.
                if (sideSheetBehavior.state != 2) return;
                sideSheetBehavior.setStateInternal(tracker.zac);
                return;
            }
            case 13: {
                ((CarouselLayoutManager)this.f$0).requestLayout();
                return;
            }
            case 12: {
                MaterialButton.$r8$lambda$082l_6qUlajHJ6tYsmjt9Msiwck((MaterialButton)this.f$0);
                return;
            }
            case 11: {
                WorkInitializer workInitializer = (WorkInitializer)this.f$0;
                // The critical section's body is the lambda built with id 24 around this
                // initializer; runCriticalSection runs it on the event store.
                OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0 criticalSection = new OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0(workInitializer, 24);
                ((SQLiteEventStore)workInitializer.guard).runCriticalSection(criticalSection);
                return;
            }
            case 10: {
                MCDatabaseUpdateTask$1 callback = (MCDatabaseUpdateTask$1)this.f$0;
                MCUpdateEvents$UpdateStarted updateStarted = new MCUpdateEvents$UpdateStarted();
                callback.this$0.notificationCenter.postNotification(updateStarted);
                return;
            }
            case 9: {
                MCAssetUpdateTask task = (MCAssetUpdateTask)this.f$0;
                RoomOpenHelper roomOpenHelper = task.newOperatingMode;
                // Asks whether the image category is enabled for the operating mode whose ordinal
                // newOperatingMode currently holds.
                MCAssetCategoriesHelper mCAssetCategoriesHelper = MCAssetCategoriesHelper.forOperatingMode(LogUtils.operatingModeWithOrdinal(roomOpenHelper.get()));
                MCAssetCategories mCAssetCategories = MCAssetCategories.AssetCategoryImage;
                boolean imagesEnabled = mCAssetCategoriesHelper.assetCategories.contains(mCAssetCategories);
                String contentId = task.contentId;
                MCStorageHelper storageHelper = task.storageHelper;
                MCDatabaseHelper mCDatabaseHelper = task.dbHelper;
                // With images disabled, every local image file is deleted, image records marked
                // finished are reset to 0, and the zipped image bundle is removed.
                if (!imagesEnabled) {
                    File imageFolder = storageHelper.getCategoryFolderForContentId(contentId, mCAssetCategories);
                    if (imageFolder.exists()) {
                        for (File file : imageFolder.listFiles()) {
                            file.delete();
                        }
                    }
                    ArrayList<MCAsset> resetAssets = new ArrayList<MCAsset>();
                    int imageCategoryValue = MCAssetCategories.AssetCategoryImage.value;
                    for (MCAsset mCAsset : (ArrayList<MCAsset>)mCDatabaseHelper.getAssetsWithQuery("where category = " + imageCategoryValue)) {
                        if (mCAsset.didFinishDownload == 0) continue;
                        mCAsset.didFinishDownload = 0;
                        resetAssets.add(mCAsset);
                    }
                    if (resetAssets.size() > 0) {
                        mCDatabaseHelper.updateAssetDownloaded(resetAssets);
                    }
                    MCUpdateHelper.removeZippedAssetForContentId(MCAssetCategories.AssetCategoryImage.name, contentId);
                }
                // Reconciles every record with the disk: image and thumbnail assets are checked by
                // a file named after the assetId, others by assetId plus ".sentinel", so asset
                // "42" of another category looks for "42.sentinel".
                ArrayList allAssets = mCDatabaseHelper.getAssetsWithQuery(null);
                MCAssetCategoriesHelper currentHelper = MCAssetCategoriesHelper.forOperatingMode(LogUtils.operatingModeWithOrdinal(roomOpenHelper.get()));
                ArrayList<MCAsset> arrayList = new ArrayList<MCAsset>();
                for (MCAsset asset : (ArrayList<MCAsset>)allAssets) {
                    MCAssetCategories category = MCAssetCategoriesHelper.assetCategoryByValue(asset.category);
                    if (category == null) continue;
                    File file = new File(storageHelper.getCategoryFolderForContentId(contentId, category), asset.assetId + ((!category.equals(MCAssetCategories.AssetCategoryImage) && !category.equals(MCAssetCategories.AssetCategoryThumbnail) ? ".sentinel" : "")));
                    boolean exists = file.exists();
                    // Assets in categories that are disabled for the current mode count as
                    // present, so they are never reset or queued here.
                    if (!currentHelper.assetCategories.contains(category)) {
                        exists = true;
                    }
                    if (!exists) {
                        asset.didFinishDownload = 0;
                        arrayList.add(asset);
                        continue;
                    }
                    asset.didFinishDownload = 1;
                }
                // If any asset is missing, only the missing ones are written back with flag 0;
                // otherwise the whole list is written with every flag set to 1.
                if (arrayList.size() > 0) {
                    mCDatabaseHelper.updateAssetDownloaded(arrayList);
                } else {
                    mCDatabaseHelper.updateAssetDownloaded(allAssets);
                }
                // Reloads the records still marked unfinished, which now reflect the
                // reconciliation just written.
                ArrayList pendingAssets = mCDatabaseHelper.getAssetsWithQuery("where did_finish_download = 0");
                ArrayList downloads = new ArrayList();
                for (MCAsset mCAsset : (ArrayList<MCAsset>)pendingAssets) {
                    MCAssetCategories category = MCAssetCategoriesHelper.assetCategoryByValue(mCAsset.category);
                    // Unknown categories and categories disabled for the current mode are skipped,
                    // so no download is built for them.
                    boolean categoryEnabled = category == null ? false : MCAssetCategoriesHelper.forOperatingMode(LogUtils.operatingModeWithOrdinal(roomOpenHelper.get())).assetCategories.contains(category);
                    if (!categoryEnabled) continue;
                    category = MCAssetCategoriesHelper.assetCategoryByValue(mCAsset.category);
                    FMSDownloadManager$FMSDownload download = null;
                    if (category != null) {
                        boolean isImageCategory = category.equals(MCAssetCategories.AssetCategoryImage) || category.equals(MCAssetCategories.AssetCategoryThumbnail);
                        File categoryFolder = storageHelper.getCategoryFolderForContentId(contentId, category);
                        String assetId = mCAsset.assetId;
                        File targetFile;
                        File markerFile;
                        if (!isImageCategory) {
                            // Non-image assets download to the cache and are marked done by a sentinel file.
                            targetFile = new File(FMSDate.fileForCaches(), assetId);
                            markerFile = new File(categoryFolder, NetworkType$EnumUnboxingLocalUtility.m(assetId, ".sentinel"));
                        } else {
                            targetFile = new File(categoryFolder, assetId);
                            markerFile = targetFile;
                        }
                        // A download is built only when the marker is absent; its remote address
                        // is the base URL followed by the category name and the assetId as path
                        // segments.
                        if (!markerFile.exists()) {
                            Uri.Builder builder = Uri.parse(mCDatabaseHelper.getBaseUrl()).buildUpon();
                            builder.appendPath(category.name);
                            builder.appendPath(assetId);
                            Uri remoteUri = builder.build();
                            Uri localUri = Uri.fromFile(targetFile);
                            // The callback is told whether a sentinel is used, along with the
                            // target file, category folder and asset record, for handling once the
                            // download ends.
                            download = new FMSDownloadManager$FMSDownload(remoteUri, localUri, 2, new MCAssetUpdateTask$1(task, !isImageCategory, targetFile, assetId, remoteUri, categoryFolder, mCAsset));
                        }
                    }
                    if (download == null) continue;
                    downloads.add(download);
                }
                // Downloads go to the shared manager in one batch and only when at least one was
                // built.
                if (!downloads.isEmpty()) {
                    MetadataRepo.sharedDownloadManager().addDownloads(downloads);
                }
                mCDatabaseHelper.updateAssetDownloaded(pendingAssets);
                // finish runs after the downloads are only queued, not completed.
                task.finish();
                FMSLog.v("End of the MCAssetUpdateTask thread");
                return;
            }
            case 8: {
                MCAssetUpdateTask task = (MCAssetUpdateTask)this.f$0;
                MCAssetCategories[] mCAssetCategoriesArray = new MCAssetCategories[]{MCAssetCategories.AssetCategoryImage, MCAssetCategories.AssetCategoryThumbnail};
                for (String contentId : (LinkedHashSet<String>)MCApplication.getInstance().getContentIds()) {
                    MCDatabaseHelper instanceForContentId = MCDatabaseHelper.getInstanceForContentId(contentId);
                    MCStorageHelper mCStorageHelper = MCStorageHelper.getInstance();
                    String versionDb = instanceForContentId.getVersionDb();
                    // An empty version or "0" is taken as no usable database, and that content id
                    // is left untouched.
                    if (TextUtils.isEmpty(versionDb) || versionDb.equals("0")) {
                        FMSLog.i("MCAssetCleanupTask: Skipping cleanup for " + contentId + " because we don't seem to have a valid database version");
                        continue;
                    }
                    FMSLog.i("MCAssetCleanupTask: Cleaning-up assets for " + contentId);
                    for (MCAssetCategories mCAssetCategories : mCAssetCategoriesArray) {
                        File categoryFolder = mCStorageHelper.getCategoryFolderForContentId(contentId, mCAssetCategories);
                        int categoryValue = mCAssetCategories.value;
                        File[] files = categoryFolder.listFiles();
                        // Throws NullPointerException when the folder cannot be listed, for
                        // instance if it does not exist, which ends run before task.finish.
                        Objects.requireNonNull(files);
                        int deletedCount = 0;
                        for (File file : files) {
                            String fileName = file.getName();
                            // Sentinel files are kept, and so is any file whose name matches an
                            // asset record in this category; every other file is deleted.
                            if (!fileName.endsWith("sentinel") && instanceForContentId.findAsset(categoryValue, fileName) == null) {
                                FMSLog.i("Deleting asset file: " + mCAssetCategories.name + "/" + fileName);
                                file.delete();
                                ++deletedCount;
                            }
                        }
                        FMSLog.i("Deleted " + deletedCount + " assets from the " + mCAssetCategories.name + " category.");
                    }
                }
                task.finish();
                return;
            }
            case 7: {
                DMPChangesUpdateTask$1 callback = (DMPChangesUpdateTask$1)this.f$0;
                MCUpdateEvents$UpdateStarted updateStarted = new MCUpdateEvents$UpdateStarted();
                ((DMPChangesUpdateTask)callback.this$0).notificationCenter.postNotification(updateStarted);
                return;
            }
            case 6: {
                ((MCUpdateQueue)this.f$0).startNextStep();
                return;
            }
            case 5: {
                ((MCUpdateHelper)this.f$0).updateQueue.startNextStep();
                return;
            }
            case 4: {
                MCAssetZipDeterminationTask task = (MCAssetZipDeterminationTask)this.f$0;
                MCUpdatesResponse updatesResponse = task.updatesResponse;
                // Without a response or asset list nothing is checked, and the task simply
                // finishes.
                if (updatesResponse == null || updatesResponse.assets == null) {
                    task.finish();
                    return;
                }
                MCUpdatesResponse.Assets assets = updatesResponse.assets;
                MCAssetCategories[] mCAssetCategoriesArray = new MCAssetCategories[]{MCAssetCategories.AssetCategoryThumbnail, MCAssetCategories.AssetCategoryImage};
                // Thumbnails are checked before images; a category with no entry in the response's
                // asset map is skipped.
                for (int i = 0; i < 2; ++i) {
                    MCAssetCategories category = mCAssetCategoriesArray[i];
                    MCUpdatesResponse.Asset asset = (MCUpdatesResponse.Asset)assets.getAssetMap().get(category);
                    if (asset == null) continue;
                    int categoryValue = category.value;
                    MCDatabaseHelper dbHelper = task.dbHelper;
                    ArrayList arrayList = dbHelper.getAssetsWithQuery("where category = " + categoryValue);
                    MCStorageHelper storageHelper = task.storageHelper;
                    String contentId = task.contentId;
                    File file = storageHelper.getCategoryFolderForContentId(contentId, category);
                    int totalCount = arrayList.size();
                    // Counts the category's records accepted by the filter built around the
                    // category folder.
                    int matchingCount = (int)arrayList.stream().filter(new DMXHomeFragment$$ExternalSyntheticLambda10(file, 2)).count();
                    // With no records the share is 0.0, avoiding a division by zero; 120 of 2000
                    // records gives 6.0.
                    double percentage = totalCount > 0 ? (double)matchingCount * 100.0 / (double)totalCount : 0.0;
                    // Falls back when more than 500 records match or more than 5% do: 600 of 20000
                    // (3%) falls back, 120 of 2000 (6%) falls back, 40 of 1000 (4%) does not.
                    if (matchingCount <= 500) {
                        if (!(percentage > 5.0)) continue;
                    }
                    int locationHash = asset.location.hashCode();
                    // The sentinel's name is the hashCode of the asset's location plus
                    // ".sentinel"; deleting it and the zipped bundle leaves that category to the
                    // full path.
                    File sentinelFile = new File(storageHelper.getCategoryFolderForContentId(contentId, category), locationHash + ".sentinel");
                    sentinelFile.delete();
                    String categoryName = category.name;
                    MCUpdateHelper.removeZippedAssetForContentId(categoryName, contentId);
                    FMSLog.i("Falling back to full for " + categoryName + " in " + contentId);
                }
                task.finish();
                return;
            }
            case 3: {
                ((MCUpdateStatusFragment)((RateLimiter$1)this.f$0).this$0).setContentData();
                return;
            }
            case 2: {
                MCUpdateStatusFragment fragment = (MCUpdateStatusFragment)((MiddlewareRunner)this.f$0).middlewares;
                fragment.mTextViewUpdateStatusApp.setText(fragment.getString(R.string.upd_app_update_status_updated));
                return;
            }
            case 1: {
                ((FMSEditText)this.f$0).requestFocus();
                return;
            }
            case 0: {
                File[] files = ((File)this.f$0).listFiles();
                // listFiles returns null when the path is not a directory or cannot be read, and
                // then nothing is deleted.
                if (files == null) return;
                for (File file : files) {
                    // Keeps entries changed less than five minutes before
                    // Sentry.classCreationTimestamp: with that time T, an entry from T minus 4
                    // minutes stays and one from T minus 6 minutes is removed with its contents.
                    if (file.lastModified() >= Sentry.classCreationTimestamp - TimeUnit.MINUTES.toMillis(5L)) continue;
                    UnsignedKt.deleteRecursively(file);
                }
                return;
            }
        }
    }
}
