/*
 * Callback with no arguments, signalling that the displayed document changed.
 */
package com.syvirex.dmp.ui.controllers.vReader;

public interface DMPOnDocumentChangedListener {

    void onDocumentChanged();

}
