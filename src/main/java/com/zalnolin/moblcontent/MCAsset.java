/*
 * Mutable record for one asset: its id, size, category, a database id and a download-finished flag
 * stored as an int.
 */
package com.zalnolin.moblcontent;

public final class MCAsset {
    public String assetId;
    public int size;
    public int didFinishDownload;
    public int category;
    public Long id;
}
