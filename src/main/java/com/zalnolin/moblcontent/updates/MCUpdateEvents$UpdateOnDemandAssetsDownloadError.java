/*
 * Update error notification for a failed on-demand asset download; exception stays null.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateOnDemandAssetsDownloadError extends MCUpdateEvents$UpdateError {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateOnDemandAssetsDownloadError() {
		super();
	}
}
