/*
 * Holds the queue and progress totals for downloading a content's on-demand assets, and starts a
 * worker thread. It downloads at once when online, or waits for a connection first when offline.
 */
package com.zalnolin.moblcontent.updates.model;

import androidx.core.view.MenuHostHelper;

import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;

import java.util.HashMap;

public final class MCOnDemandAssetsDownloader
{
	/**
	 * Asset id to asset map; it must be filled before startDownload, and a null map queues
	 * nothing.
	 */
	public HashMap itemsForDownload;
	public long totalSize;
	public long loadedSize;
	public boolean isRunning;
	public final String baseUrl;
	public final MenuHostHelper notificationCenter;
	public final MCStorageHelper storageHelper;
	public MCOnDemandAssetsDownloader$DownloadAssetsThread downloadAssetsThread;
	public MCOnDemandAssetsDownloader$DownloadAssetsThread waitForConnectionThread;

	/**
	 * The base URL is read once, here, from the content's database helper.
	 */
	public MCOnDemandAssetsDownloader(String contentId) {
		this.notificationCenter = MenuHostHelper.getInstance();
		this.storageHelper = MCStorageHelper.getInstance();

		MCDatabaseHelper databaseHelper = MCDatabaseHelper.getInstanceForContentId(contentId);
		this.baseUrl = databaseHelper.getBaseUrl();
	}
	
	/**
	 * Earlier threads are only flagged as cancelled and stop at their next check, so briefly an
	 * old and a new thread can run together.
	 */
	public final void startDownload()
	{
		if (this.downloadAssetsThread != null) {
			this.downloadAssetsThread.cancelled = true;
		}
		if (this.waitForConnectionThread != null) {
			this.waitForConnectionThread.cancelled = true;
		}
		
		if (FMSUtils.isOnline()) {
			this.downloadAssetsThread = new MCOnDemandAssetsDownloader$DownloadAssetsThread(this, 0);
			this.downloadAssetsThread.start();
		} else {
			this.waitForConnectionThread = new MCOnDemandAssetsDownloader$DownloadAssetsThread(this, 1);
			this.waitForConnectionThread.start();
		}	
	}
	
}
