/*
 * Update error notification for a failed database download; its exception field stays null.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateDBDownloadError extends MCUpdateEvents$UpdateError {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateDBDownloadError() {
		super();
	}
}
