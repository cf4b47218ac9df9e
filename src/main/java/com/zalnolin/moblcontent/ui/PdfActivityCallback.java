/*
 * Wraps the viewer activity so the download listener and the thumbnail adapter can both be given
 * it.
 */
package com.zalnolin.moblcontent.ui;

public final class PdfActivityCallback {
    private final PdfViewActivity activity;

    public PdfActivityCallback(PdfViewActivity activity) {
        this.activity = activity;
    }
}
