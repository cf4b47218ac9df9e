/*
 * Phase-start notification for the database download, with no members of its own.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$UpdateDBDownloadStart extends MCUpdateEvents$UpdatePhaseStart {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateDBDownloadStart() {
		super();
	}
}
