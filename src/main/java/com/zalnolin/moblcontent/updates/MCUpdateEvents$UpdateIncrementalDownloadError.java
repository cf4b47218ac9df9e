/*
 * Update error notification for a failed incremental download, with exception left null.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateIncrementalDownloadError extends MCUpdateEvents$UpdateError {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateIncrementalDownloadError() {
		super();
	}
}
