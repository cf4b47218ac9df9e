/*
 * Abstract phase-start marker for asset downloads, adding no members of its own.
 */
package com.zalnolin.moblcontent.updates;

public abstract class MCUpdateEvents$UpdateAssetsDownloadStart extends MCUpdateEvents$UpdatePhaseStart {

}
