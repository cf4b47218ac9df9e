/*
 * Update error notification that wraps a caught exception, storing it in the inherited exception
 * field.
 */
package com.zalnolin.moblcontent.updates;

public final class MCUpdateEvents$DownloadManagerException extends MCUpdateEvents$UpdateError {

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$DownloadManagerException( Exception aException ) {
		super( aException );
	}
}
