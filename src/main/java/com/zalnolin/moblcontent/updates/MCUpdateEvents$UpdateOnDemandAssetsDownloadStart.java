/*
 * Phase-start notification for an on-demand asset download, adding no members.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateOnDemandAssetsDownloadStart extends MCUpdateEvents$UpdatePhaseStart {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateOnDemandAssetsDownloadStart() {
		super();
	}
}
