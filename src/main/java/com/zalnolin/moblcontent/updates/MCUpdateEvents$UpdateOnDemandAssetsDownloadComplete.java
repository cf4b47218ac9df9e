/*
 * Notification that an on-demand asset download has completed, with no members of its own.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCNotification;

public final class MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete extends MCNotification {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateOnDemandAssetsDownloadComplete() {
		super();
	}
}
