/*
 * Notification that an update is available, carrying a public int state that stays 0 until whoever
 * posts it assigns a value.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCNotification;

public final class MCUpdateEvents$UpdateAvailable extends MCNotification {

	// Public Properties ----------------------------------------------------------------------------------------------

	public int state;

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateAvailable() {
		super();
	}
}
