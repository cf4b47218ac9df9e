/*
 * Holds one asset record: a nullable Long id, an asset identifier, a category, a size and a
 * download-finished flag. Every field except assetId has a setter, so assetId can only be set
 * through the full constructor.
 */
package com.syvirex.dmp;

public class DMPAsset {

    private Long id;

    /** ID to identify asset. */
    private String assetId;

    private int category;

    private int size;

    /** If 0, the asset is queued for download but didn't finish downloading
     *  If 1, the asset finished downloaded. */
    private int didFinishDownload;

    /**
     * inSize is stored as size.
     */
    public DMPAsset(Long id, int category, String assetId, int inSize, int didFinishDownload) {
        this.id = id;
        this.category = category;
        this.assetId  = assetId;
        this.size = inSize;
        this.didFinishDownload = didFinishDownload;

    }

    /**
     * The remaining fields keep their defaults, null and 0, so such an asset reads as queued but
     * not finished.
     */
    public DMPAsset(Long id) {
        this.id = id;
    }

    public DMPAsset() {

    }



    public String getAssetId() {
        return assetId;
    }

    public int getDidFinishDownload() {
        return didFinishDownload;
    }

    public Long getId() {
        return id;
    }

    public int getCategory() {
        return category;
    }

    public int getSize() {
        return size;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setDidFinishDownload(int didFinishDownload) {
        this.didFinishDownload = didFinishDownload;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
