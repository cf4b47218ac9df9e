/*
 * Progress notification for on-demand asset downloads, carrying an asset and a boxed id. Both stay
 * null until the poster assigns them; because idInDoc is an Integer, it can stay unset.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.MCNotification;

public final class MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress extends MCNotification {

	// Public Properties ----------------------------------------------------------------------------------------------

	public MCAsset assets;
	public Integer idInDoc;

	// Constructors ---------------------------------------------------------------------------------------------------

	public MCUpdateEvents$UpdateOnDemandAssetsDownloadProgress() {
		super();
	}
}
