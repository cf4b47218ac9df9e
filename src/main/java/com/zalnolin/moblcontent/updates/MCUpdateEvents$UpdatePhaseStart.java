/*
 * Abstract base for phase-start notifications; it only calls the superclass constructor, and the
 * phase-start events in this package extend it.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCNotification;

public abstract class MCUpdateEvents$UpdatePhaseStart extends MCNotification {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdatePhaseStart() {
		super();
	}
}
