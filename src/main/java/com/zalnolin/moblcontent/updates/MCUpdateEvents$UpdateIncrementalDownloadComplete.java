/*
 * Notification that an incremental download has completed, carrying no data of its own.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCNotification;

public final class MCUpdateEvents$UpdateIncrementalDownloadComplete extends MCNotification {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateIncrementalDownloadComplete() {
		super();
	}
}
