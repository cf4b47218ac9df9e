/*
 * Builds the controller that matches a document id's type. It opens the database for the id's
 * content id, fills the document's full view data, then wraps the document in a controller. Type 2
 * gets the base controller and type 3 the calculator controller; any other type returns null, so
 * callers must check.
 */
package com.syvirex.dmp.ui.controllers.vReader;

import android.view.View;

import com.syvirex.dmp.data.DMPCalculatorDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;

public class DMPDocumentControllerFactory {

    public DMPDocumentControllerFactory() {
    }

    public DMPDocumentController createControllerForDocumentId(DMPDocumentFragment f, View rootView, DMPDocumentId documentId) {

        DMPDocumentController controller = null;

        DMPSQLiteDatabaseManager sqLiteDatabaseManager = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());

        // Type 2: image document
        if (documentId.getType() == 2) {
            DMPImageDocument document = new DMPImageDocument(documentId, f.getActivity());
            // Filled before the controller is built, because the controller constructor already
            // reads the title.
            document.fillFullArticleViewData(sqLiteDatabaseManager);

            // Image documents use the same controller
            controller = new DMPDocumentController(f, rootView, document);
        // Type 3: calculator document
        } else if (documentId.getType() == 3) {
            DMPCalculatorDocument document = new DMPCalculatorDocument(documentId);
            document.fillFullArticleViewData(sqLiteDatabaseManager);

            // Calculator documents use the DMPDocumentCalculatorController
            controller = new DMPDocumentCalculatorController(f, rootView, document);
        }

        return controller;
    }

}
