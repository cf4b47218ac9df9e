/*
 * Pairs a page's text with an image resource id; the id is a boxed Integer, so it may be null.
 */
package com.syvirex.dmp.ui.controllers.install;

public final class DMPInstallProgressPageItem {
    public Integer imageRes;
    public String text;

    public DMPInstallProgressPageItem(String text, Integer imageRes) {
        this.text = text;
        this.imageRes = imageRes;
    }

    public Integer getImageRes() {
        return imageRes;
    }

    public String getText() {
        return text;
    }
}
