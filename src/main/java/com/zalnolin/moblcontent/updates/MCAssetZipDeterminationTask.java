/*
 * Runs as an update task that, after the base start, checks the thumbnail and then the image
 * category on a background thread. For each category present in the update response, it counts the
 * database assets whose files are absent from that category's folder. When too many are absent, it
 * deletes the category's sentinel file, drops its zipped-asset record and logs a fall-back to
 * full. finish() is called on every path, including when the response or its asset list is null.
 */
package com.zalnolin.moblcontent.updates;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.DMPUpdateQueue;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.task.DMPUpdateTask;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;

import java.io.File;
import java.util.List;

public final class MCAssetZipDeterminationTask extends DMPUpdateTask {

	/**
	 * Response read by the worker thread; a null value or a null asset list makes the task finish
	 * without checking anything.
	 */
	private final DMPUpdatesResponse updates;

	// Public Methods -------------------------------------------------------------------------------------------------

	@Override
	public final void start() {
		super.start();

		// The scan checks the file system once per asset, so it runs off the calling thread and
		// start() returns before the task finishes.
		new Thread( this::determineAssetZips ).start();
	}

	@Override
	public String getDescription() {
		return "Asset zip determination";
	}

	// An image or thumbnail category with more than 500 or 5% of its assets missing falls back to the full zip
	private void determineAssetZips() {
		if ( updates == null || updates.assets == null ) {
			finish();
			return;
		}
		String contentId = updates.contentId;
		DMPDatabaseHelper dbHelper = DMPDatabaseHelper.getInstanceForContentId( contentId );
		DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
		for ( AssetCategories category : new AssetCategories[]{ AssetCategories.AssetCategoryThumbnail, AssetCategories.AssetCategoryImage } ) {
			DMPUpdatesResponse.Asset asset = updates.assets.getAssetMap().get( category );
			if ( asset == null ) continue;
			List<DMPAsset> assets = dbHelper.getAssetsByCategory( category.getValue() );
			File folder = storageHelper.getCategoryFolderForContentId( contentId, category );
			int missing = (int) assets.stream().filter( a -> !new File( folder, a.getAssetId() ).exists() ).count();
			// Example: 1000 assets with 60 missing gives 6.0%, above 5, so the category falls
			// back. 20000 with 600 missing is only 3.0% but exceeds 500, so it falls back too. An
			// empty list gives 0 and 0.0% and is kept.
			double percentage = assets.size() > 0 ? missing * 100.0 / assets.size() : 0.0;
			if ( missing <= 500 && percentage <= 5.0 ) continue;
			// The sentinel name comes from the hash of the response asset's location; the result
			// of delete() is ignored.
			new File( folder, asset.location.hashCode() + ".sentinel" ).delete();
			DMPUpdateHelper.removeZippedAssetForContentId( category.getName(), contentId );
			FMSLog.i( "Falling back to full for " + category.getName() + " in " + contentId );
		}
		finish();
	}

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCAssetZipDeterminationTask( DMPUpdateQueue aUpdateQueue, DMPUpdatesResponse aUpdatesResponse ) {
		super( DMPApplication.getInstance(), aUpdateQueue, aUpdatesResponse );
		updates = aUpdatesResponse;
	}
}
