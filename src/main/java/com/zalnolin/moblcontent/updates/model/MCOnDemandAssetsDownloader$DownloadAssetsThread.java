/*
 * Runs one of two background jobs for the on-demand asset downloader. Mode 0 sums the sizes of the
 * queued assets and builds a download for each asset that has an enabled category and no file on
 * disk. It hands all of them to the shared download manager in one batch and posts start and
 * complete notifications around this. Any other mode polls for a network connection once a second
 * and then calls back into startDownload. All progress and size state lives on the shared
 * downloader, and cancelled is only checked, never acted on mid-download.
 */
package com.zalnolin.moblcontent.updates.model;

import android.net.Uri;

import androidx.emoji2.text.MetadataRepo;

import com.zalnolin.fmslib.FMSDownloadManager$FMSDownload;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadError;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandAssetsDownloadStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdateOnDemandWaitingForConnectionStop;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategoriesHelper;
import com.zalnolin.moblcontent.updates.task.DMPChangesUpdateTask$1;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.zalnolin.moblcontent.utils.network.InsufficientStorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public final class MCOnDemandAssetsDownloader$DownloadAssetsThread extends FMSThread
{
	public MCOnDemandAssetsDownloader$DownloadAssetsThread(MCOnDemandAssetsDownloader downloader, int mode) {
		this.mode = mode;
		this.downloader = downloader;
		this.cancelled = false;
	}

	public void run()
	{
		switch( mode ) {
			case 0: {
				this.downloader.notificationCenter.postNotification(new MCUpdateEvents$UpdateOnDemandAssetsDownloadStart());
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				// loadedSize is read and written under the downloader's lock here, so the reset
				// happens the same way.
				synchronized (this.downloader) {
					this.downloader.loadedSize = 0L;
				}
				this.downloader.isRunning = true;

				ArrayList downloads = new ArrayList();

				if( this.downloader.itemsForDownload != null ) {
					// Calculate the total size for download
					long total = 0L;
					for( MCAsset asset : (Collection<MCAsset>)this.downloader.itemsForDownload.values() ) {
						total += asset.size;
					}
					this.downloader.totalSize = total;

					// Prepare downloads
					for( Integer assetId : ((Set<Integer>)this.downloader.itemsForDownload.keySet())) {
						// A cancelled run returns before queuing anything and posts no completion.
						if( this.cancelled ) { return; }

						MCAsset asset = (MCAsset)this.downloader.itemsForDownload.get(assetId);
						if( asset != null ) {
							FMSDownloadManager$FMSDownload download = null;

							// Yields null when asset.category is not the value of an enabled
							// category, and such an asset is then skipped without a log entry.
							MCAssetCategories categories = MCAssetCategoriesHelper.assetCategoryByValue(asset.category);
							if( categories != null ) {
								// The destination is the cached folder for the category plus the
								// asset id; the folder is created first so the download has
								// somewhere to write.
								File to = this.downloader.storageHelper.getCachedCategoryFolder(categories);
								to.mkdirs();
								to = new File(to, asset.assetId);

								Uri destinationUri = Uri.fromFile(to);

								// The source is baseUrl followed by the category name and the
								// asset id as path segments, for example baseUrl/image/42.
								Uri sourceUri = Uri.parse(this.downloader.baseUrl);
								Uri.Builder sourceUriBuilder = sourceUri.buildUpon();
								sourceUriBuilder.appendPath(categories.name);
								sourceUriBuilder.appendPath(asset.assetId);
								sourceUri = sourceUriBuilder.build();

								// An existing file is never fetched again, and its size is still
								// part of totalSize.
								if( !to.exists() ) {
									// The space check is per asset; when it fails an error is
									// posted and the loop goes on with the next asset.
									if( MCStorageHelper.isSpaceAvailable(asset.size) ) {
										DMPChangesUpdateTask$1 downloadListener = new DMPChangesUpdateTask$1(this.downloader, asset, assetId, 1);
										download = new FMSDownloadManager$FMSDownload(sourceUri, destinationUri, 3, downloadListener);
									} else {
										MCUpdateEvents$UpdateError event = new MCUpdateEvents$UpdateOnDemandAssetsDownloadError();
										long totalSize = this.downloader.totalSize;
										long loadedSize;
										synchronized (this.downloader) {
											loadedSize = this.downloader.loadedSize;
										}
										// Reports the bytes still outstanding: totalSize 350 with
										// loadedSize 100 gives 250.
										event.exception = new InsufficientStorageException(totalSize - loadedSize);
										this.downloader.notificationCenter.postNotification(event);
									}
								}
							}

							if( download != null ) {
								downloads.add(download);
							}
						} else {
							FMSLog.e("DownloadAssetsThread: Asset for id " + assetId + " was null");
						}
					}
				}

				// Called even when the list is empty.
				MetadataRepo.sharedDownloadManager().addDownloads(downloads);

				this.downloader.isRunning = false;

				// Only a run that was not cancelled posts completion.
				if( !this.cancelled ) {
					this.downloader.notificationCenter.postNotification(new MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete());
				}
				break;
			}
			default: {
				this.downloader.notificationCenter.postNotification(new MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart());
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				// Interrupts are swallowed, so only the cancelled flag or a connection ends this
				// loop.
				do {
					if( FMSUtils.isOnline() ) {
						this.downloader.notificationCenter.postNotification(new MCUpdateEvents$UpdateOnDemandWaitingForConnectionStop());
						// startDownload starts a fresh mode 0 thread, since the connection is now
						// up.
						this.downloader.startDownload();
						return;
					} else {
						try {
							Thread.sleep(1000);
						} catch( InterruptedException ie ) {
							// ignored
						}
					}
				} while( !this.cancelled );

				// Also posted on cancellation, so every waiting start notification gets a matching
				// stop.
				this.downloader.notificationCenter.postNotification(new MCUpdateEvents$UpdateOnDemandWaitingForConnectionStop());
				break;
			}
		}
	}

	// 0 downloads the queued assets, any other value waits for a connection and then starts the download
	public final int mode;
	/**
	 * Shared state that both thread modes read and update.
	 */
	public final MCOnDemandAssetsDownloader downloader;
};
