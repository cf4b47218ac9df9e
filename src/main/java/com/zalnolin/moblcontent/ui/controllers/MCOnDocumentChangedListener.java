/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.zalnolin.moblcontent.ui.controllers;

public interface MCOnDocumentChangedListener {
}
