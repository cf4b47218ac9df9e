/*
 * Downloads on-demand assets one after another on a background AsyncTask, unzips archive
 * categories, and reports progress and errors as rxBus events. startDownload picks one of two
 * tasks: the download task, or, when offline, a wait task that polls each second and calls
 * startDownload again once online. The download task walks itemsForDownload, which
 * setItemsForDownload must supply beforehand, and calls callStartDownloadAsset for each entry,
 * stopping at the first false. That method builds the asset URL, skips the transfer when a marker
 * file exists, downloads, unzips, and retries network timeouts by recursion. Loaded size, total
 * size and isRunning are shared with the superclass, and stopDownload resets them.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;
import android.os.AsyncTask;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class OnDemandAssetsDownloadManager extends DownloadManager {
   OnDemandDownloadAssetsTask taskDownloadAssets;
   OnDemandWaitForConnectionTask taskWaitForConnection;
   /**
    * Keys are the ids passed back through onNext; if this is still null when the task runs, the
    * task finishes without downloading anything.
    */
   HashMap<Integer, DMPAsset> itemsForDownload;
   DMPDatabaseHelper dbHelper;
   OkHttpClient okHttpClient;
   /**
    * Read once from the database helper at construction; asset URLs append the category name
    * straight after it, with no slash inserted.
    */
   String baseUrl;
   Context mContext;
   /**
    * retryIdx starts at 0 and a retry happens only while retryIdx < 10, so one asset gets at most
    * 11 attempts.
    */
   private int MAX_RETRY = 10;

   /**
    * Callback for per-asset completion and for errors; downloadProgressReport is the
    * implementation used here.
    */
   public interface DownloadOnDemandItemAssetProgress {
      void onNext(Integer idInDoc, DMPAsset assetsItem);

      void onError(Exception exception);
   }

   public OnDemandAssetsDownloadManager(Context context,
                                        String contentId) {
      super(contentId);
      dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
      okHttpClient = DMPModule.getInstance().provideOkHttpClient();
      baseUrl = dbHelper.getBaseUrl();
      mContext = context;
   }

   public void setItemsForDownload(HashMap<Integer, DMPAsset> items) {
      itemsForDownload = items;
   }

   /**
    * Both callbacks are invoked on the worker thread and post to the inherited handler, so the
    * rxBus events are sent from that handler's thread.
    */
   DownloadOnDemandItemAssetProgress downloadProgressReport =
         new  DownloadOnDemandItemAssetProgress() {
            @Override
            public void onNext(final Integer idInDoc, final DMPAsset assetsItem) {
               handler.post(() -> {
                  UpdateEvents.UpdateOnDemandAssetsDownloadProgress ev = new UpdateEvents.UpdateOnDemandAssetsDownloadProgress();
                  ev.idInDoc = idInDoc;
                  ev.assets = assetsItem;
                  rxBus.send(ev);
               });
            }

            @Override
            public void onError(final Exception e) {
               handler.post(() -> {
                  UpdateEvents.UpdateOnDemandAssetsDownloadError ev = new UpdateEvents.UpdateOnDemandAssetsDownloadError();
                  ev.exception = e;
                  rxBus.send(ev);
               });
            }
         };

   @Override
   public void startDownload() {
      if (taskDownloadAssets != null) {
         taskDownloadAssets.cancel(true);
      }
      if (taskWaitForConnection != null) {
         taskWaitForConnection.cancel(true);
      }

      // When offline, the wait task is started instead; its onPostExecute calls back here once
      // connectivity returns.
      if (FMSUtils.isOnline()) {
         taskDownloadAssets = new OnDemandDownloadAssetsTask();
         taskDownloadAssets.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
      else {
         taskWaitForConnection = new OnDemandWaitForConnectionTask();
         taskWaitForConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
   }

   /**
    * Blocks the download task's thread until the asset is fetched, unzipped or failed. Returns
    * false on a null asset, an unknown category, lack of space, an unzip failure or an IOException
    * that is not retried; the last three also report onError and call stopDownload, which ends the
    * run. Returns true otherwise, including after a ResourceDownloadException, which is only
    * logged, or a non-IO error.
    */
   public boolean callStartDownloadAsset(final Integer idInDoc, DMPAsset assetsItem, int retryIdx){
      if(assetsItem == null) {
         FMSLog.e("OnDemandAssetsDownloadManager.callStartDownloadAsset: we were given a null asset for id " +idInDoc + " on retry " + retryIdx);
         return false;

      }

      // An unknown category value gives null, and the asset is dropped without an error event.
      AssetCategories category = AssetCategoriesHelper.assetCategoryByValue(assetsItem.getCategory());
      if(category == null)
         return false;

      // With base B ending in a slash, category C and asset id A, the URL is B followed by C/A.
      final String baseUrlAssets = baseUrl +
            category.getName() +
            "/" + assetsItem.getAssetId();

      // Each category has one cache folder, and the downloaded file is named by its asset id
      // inside it.
      File outPutFile = storageHelper.getCachedCategoryFolder(category);
      File outFile = new File(outPutFile, assetsItem.getAssetId());

      AssetDownloader assetDownloader = new AssetDownloader(
            assetsItem, baseUrlAssets, outFile, okHttpClient);

      // The completion marker is the downloaded file itself for categories checked by name, and
      // assetId.sentinel for the others, which is created only after a successful unzip.
      File checkFile = new File(outPutFile,
                                assetsItem.getAssetId() +
                                (AssetCategoriesHelper.isCategoryCheckedByName(category) ? "" : ".sentinel" )
                                );

         //Delete file if we have been on a retry.
         if(retryIdx > 0){checkFile.delete();}
         // On a retry the marker was just deleted, so the asset is fetched again; on the first try
         // an existing marker skips the transfer entirely.
         if(!checkFile.exists()) {
            // Zip categories wipe and recreate the whole category folder before downloading, which
            // removes earlier extracted files of that category.
            if(!AssetCategoriesHelper.isCategoryCheckedByName(category)) {
               FMSFile.deleteFiles(outPutFile);
               outPutFile.mkdirs();
            }

               // Twice the asset size must be free: a 40 MB asset needs 80 MB. The error carries
               // the bytes still to load, total minus loaded.
               if(!storageHelper.isSpaceAvailable(assetDownloader.getAssets().getSize()*2)) {
                  downloadProgressReport.onError(new InsufficientStorageException(getTotalSize() - getLoadedSize()));
                  stopDownload();
                  return false;
               }

            // Runs the transfer on the current thread; the outcome is read afterwards from
            // getState() and the e field.
            assetDownloader.loadInBackground();
         }

      // Counted even when the transfer was skipped or failed; the retry path below subtracts it
      // again, so a retried asset is counted once.
      setLoadedSize(getLoadedSize() + assetDownloader.getAssets().getSize());

      // Only unzip the zip files
      if(!AssetCategoriesHelper.isCategoryCheckedByName(category) && assetDownloader.getState() == 2){
         if(unZipAssetItem(assetDownloader, outPutFile)){
            File sentinel = new File(outPutFile, assetDownloader.getAssets().getAssetId() + ".sentinel");
            try{
               // A failed sentinel creation is only printed; the asset counts as done now but is
               // downloaded again on the next run.
               sentinel.createNewFile();
            }catch(IOException e){
               e.printStackTrace();
            }
         }
         else {
            downloadProgressReport.onError(new IOException("Unable to unzip asset " + assetDownloader.getAssets().getAssetId()));
            stopDownload();
            return false;
         }
      }

      // Check for a network error and retry as appropriate
      if(assetDownloader.getState() != 2) {
         if(assetDownloader.e instanceof ResourceDownloadException) {
            FMSLog.i("Asset download exception: " + ((ResourceDownloadException)assetDownloader.e).responseCode + " Asset: " + baseUrlAssets);
         }
         else if(assetDownloader.e instanceof IOException) {
            // Only these four exception types are retried; any other IOException reports onError
            // and stops the run.
            if (assetDownloader.e instanceof TimeoutException ||
                assetDownloader.e instanceof SocketTimeoutException ||
                assetDownloader.e instanceof InterruptedIOException ||
                assetDownloader.e instanceof UnknownHostException) {
               if (retryIdx < MAX_RETRY) {
                  // When offline, waits by polling once a second, with start and stop waiting
                  // events around the wait; an interrupt, such as from cancel(true) in
                  // stopDownload, ends the wait early.
                  if (!FMSUtils.isOnline()) {
                     rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStart());
                     while (!FMSUtils.isOnline() && !Thread.currentThread().isInterrupted()) {
                        try {
                           Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                           // Restores the interrupt flag so the loop condition sees it and exits.
                           Thread.currentThread().interrupt();
                        }
                     }
                     rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());
                  }

                  setLoadedSize(getLoadedSize() - assetDownloader.getAssets().getSize());
                  // Recursion depth is bounded by MAX_RETRY; once retryIdx reaches 10, the error
                  // is reported instead.
                  return callStartDownloadAsset(idInDoc, assetsItem, retryIdx + 1);
               }
            }

            downloadProgressReport.onError(assetDownloader.e);
            stopDownload();
            return false;
         }
      }

      // Reached after successes and after errors that were only logged, so listeners get onNext in
      // both cases.
      if(Thread.currentThread().isAlive()) {
         downloadProgressReport.onNext(idInDoc, assetsItem);
      }

      return true;
   }

   /**
    * Checks every entry first and extracts nothing if any entry's canonical path falls outside
    * outPutFolder: for folder /c, an entry ../x resolves to /x and fails the check. After
    * extraction the archive file is deleted. Returns false on a rejected entry or on any zip or IO
    * exception.
    */
   private boolean unZipAssetItem(AssetDownloader assetDownloader, File outPutFolder) {
      try {
         ZipFile zipFile = new ZipFile(assetDownloader.getOutFile());
         String folderPath = outPutFolder.getCanonicalPath();
         // The trailing separator stops a sibling such as /c2 from matching the prefix /c.
         String basePath = folderPath + File.separator;
         for (Object header : zipFile.getFileHeaders()) {
            String entryPath = new File(outPutFolder, ((FileHeader) header).getFileName()).getCanonicalPath();
            if (!entryPath.equals(folderPath) && !entryPath.startsWith(basePath)) {
               FMSLog.e("OnDemandAssetsDownloadManager.unZipAssetItem: entry outside of target folder: " + ((FileHeader) header).getFileName());
               return false;
            }
         }
         zipFile.extractAll(outPutFolder.getAbsolutePath());
         assetDownloader.getOutFile().delete();
         return true;
      } catch (ZipException e) {
         e.printStackTrace();
         return false;
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
   }

   @Override
   public void sendCurrentProgressDownload() {
      // do nothing
   }

   @Override
   public void stopDownload() {
      isRunning = false;
      setTotalSize(0);
      setLoadedSize(0);
      if (taskDownloadAssets != null) {
         taskDownloadAssets.cancel(true);
      }
      if (taskWaitForConnection != null) {
         taskWaitForConnection.cancel(true);
      }
   }


   /**
    * Downloads the entries of itemsForDownload in HashMap key order, which is unspecified, and
    * stops at the first false from callStartDownloadAsset.
    */
   private class OnDemandDownloadAssetsTask extends AsyncTask<Void, Void, Void> {
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         rxBus.send(new UpdateEvents.UpdateOnDemandAssetsDownloadStart());
      }

      @Override
      protected Void doInBackground(Void... voids) {
         Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
         // Resets the shared counters and marks the manager running before the first asset.
         setLoadedSize(0);
         setTotalSize(0);
         isRunning = true;

         if(itemsForDownload != null) {
            for (Integer idInDoc : itemsForDownload.keySet()) {

               // Checked before each asset, so a cancel between assets stops the loop.
               if (isCancelled()) {
                  return null;
               }

               DMPAsset assetsItem = itemsForDownload.get(idInDoc);
               if (assetsItem != null) {
                  if (!callStartDownloadAsset(idInDoc, assetsItem, 0)) {
                     return null;
                  }
                  continue;
               }
               // A null asset is logged and skipped without stopping the run.
               FMSLog.e("OnDemandDownloadAssetsTask: Asset for id " + idInDoc + " was null");
            }
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
         super.onPostExecute(aVoid);

         // isRunning is cleared both here and in stopDownload; the complete event is sent only
         // when the task was not cancelled.
         isRunning = false;
         if (!isCancelled()) {
            rxBus.send(new UpdateEvents.UpdateOnDemandAssetsDownloadComplete());
         }
      }
   }

   /**
    * Polls connectivity once a second in the background and, unless cancelled, calls startDownload
    * on the main thread once online.
    */
   private class OnDemandWaitForConnectionTask extends AsyncTask<Void, Void, Void>{
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStart());
      }

      @Override
      protected Void doInBackground(Void... voids) {
         Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

         // Interruptions are swallowed; cancellation is detected through isCancelled on the next
         // loop check.
         while (!FMSUtils.isOnline() && !isCancelled()) {
            try {
               Thread.sleep(1000);
            } catch (InterruptedException ex) {}
         }

         return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
         super.onPostExecute(aVoid);
         rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());
         // startDownload checks connectivity again, so it may start another wait task if the
         // connection dropped in the meantime.
         startDownload();
      }

      @Override
      protected void onCancelled(Void aVoid) {
         // A cancelled task skips onPostExecute, so the stop event for the wait is sent here
         // instead.
         rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());
         super.onCancelled(aVoid);
      }
   }
}
