/*
 * Base download-progress notification; its one public event field starts null until set, and the
 * database and zip progress events extend it.
 */
package com.zalnolin.moblcontent.updates;

import com.zalnolin.moblcontent.MCNotification;
import com.google.android.gms.measurement.internal.zzkg;

public class MCUpdateEvents$UpdateDownloadProgress extends MCNotification {

	// Public Properties ----------------------------------------------------------------------------------------------

	public zzkg downloadProgressEvent;
}
