/*
 * Phase-start notification for the asset zip download, adding no members beyond its superclass.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateAssetsZipDownloadStart extends MCUpdateEvents$UpdatePhaseStart {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateAssetsZipDownloadStart() {
		super();
	}
}
