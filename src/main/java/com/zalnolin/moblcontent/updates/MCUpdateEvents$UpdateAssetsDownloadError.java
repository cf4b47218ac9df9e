/*
 * Update error notification for a failed assets download; it passes no exception, so exception
 * stays null.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateAssetsDownloadError extends MCUpdateEvents$UpdateError {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateAssetsDownloadError() {
		super();
	}
}
