/*
 * Update error notification for a failed asset zip download, built without an exception, so
 * exception stays null.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateAssetsZipDownloadError extends MCUpdateEvents$UpdateError {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateAssetsZipDownloadError() {
		super();
	}
}
