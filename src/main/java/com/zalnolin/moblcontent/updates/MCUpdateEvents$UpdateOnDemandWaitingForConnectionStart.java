/*
 * Notification marking the start of the on-demand wait for a connection, with no fields of its
 * own.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCNotification;

public final class MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart extends MCNotification {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateOnDemandWaitingForConnectionStart() {
		super();
	}
}
