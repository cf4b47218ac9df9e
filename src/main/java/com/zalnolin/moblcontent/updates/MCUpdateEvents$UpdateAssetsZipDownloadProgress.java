/*
 * Download progress notification for asset zips, using the inherited progress event field and
 * adding nothing else.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateAssetsZipDownloadProgress extends MCUpdateEvents$UpdateDownloadProgress {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateAssetsZipDownloadProgress() {
		super();
	}
}
