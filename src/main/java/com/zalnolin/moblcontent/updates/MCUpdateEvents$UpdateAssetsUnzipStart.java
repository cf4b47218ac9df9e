/*
 * Phase-start notification for the asset unzip step, with no members beyond those it inherits.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateAssetsUnzipStart extends MCUpdateEvents$UpdatePhaseStart {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateAssetsUnzipStart() {
		super();
	}
}
