/*
 * Shows a document's HTML in a web view loaded from a local file. loadContent casts the builder's
 * topRightCorner field to the MCDocument and topLeftCorner to the FMSWebView, so the superclass
 * constructor must have filled both.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.view.View;

import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.ui.fragments.MCDocumentFragment;
import com.google.android.material.shape.ShapeAppearanceModel$Builder;

public final class MCDocumentCalculatorController extends ShapeAppearanceModel$Builder {
    public MCDocumentCalculatorController(final MCDocumentFragment documentFragment, final View view,
                                          final MCDocument document) {
        super(documentFragment, view, document);
    }

    public void loadContent() {
        final MCDocument document = (MCDocument) this.topRightCorner;
        final String url = "file://" + document.getHtmlContent(null);
        ((FMSWebView) this.topLeftCorner).loadUrl(url);
    }
}
