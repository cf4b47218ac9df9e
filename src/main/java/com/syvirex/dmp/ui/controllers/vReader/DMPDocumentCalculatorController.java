/*
 * Shows calculator documents by loading a local file into the WebView; here the document's HTML
 * content holds a file path, not markup.
 */
package com.syvirex.dmp.ui.controllers.vReader;

import android.view.View;

import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;

public class DMPDocumentCalculatorController extends DMPDocumentController {

    public DMPDocumentCalculatorController(DMPDocumentFragment f, View rootView,
                                    DMPDocument document) {
        super(f, rootView, document);
    }

    @Override
    public void loadContent(){

        // For calculators the HTML content is a file path, loaded directly
        String currentPathName =  mDocument.getHtmlContent(sqLiteDatabaseManager, null);
        currentPathName = "file://" + currentPathName;
        mWebview.loadUrl(currentPathName);

    }

}
