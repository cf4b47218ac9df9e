/*
 * Base notification for update errors. The one-argument constructor stores the given exception,
 * while the no-argument one leaves exception null, as the subclasses built without arguments do.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCNotification;

public class MCUpdateEvents$UpdateError extends MCNotification {
	// Public Properties ----------------------------------------------------------------------------------------------

	public Exception exception;

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateError() {
		super();
	}

	public MCUpdateEvents$UpdateError( Exception aException ) {
		super();

		exception = aException;
	}
}
