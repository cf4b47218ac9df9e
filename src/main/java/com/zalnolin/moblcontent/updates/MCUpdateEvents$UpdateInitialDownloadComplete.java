/*
 * Notification that the initial download has completed, carrying no data of its own.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCNotification;

public final class MCUpdateEvents$UpdateInitialDownloadComplete extends MCNotification {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateInitialDownloadComplete() {
		super();
	}
}
