/*
 * Download progress notification for the database, reusing the inherited progress event field.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateDBDownloadProgress extends MCUpdateEvents$UpdateDownloadProgress {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateDBDownloadProgress() {
		super();
	}
}
