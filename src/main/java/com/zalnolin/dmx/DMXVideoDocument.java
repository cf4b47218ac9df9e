package com.zalnolin.dmx;

import androidx.annotation.NonNull;

import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;

import java.util.HashMap;

public final class DMXVideoDocument extends DMPDocument {
    public String copyright;
    public String description;
    public String poster;
    public String src;

    public DMXVideoDocument(final @NonNull DMPDocumentId documentId) {
        super(documentId);
    }

    /**
     * Assigns the title field inherited from DMPDocument.
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Shared for the whole process. No code here removes entries, so each document ever requested
     * stays cached.
     */
    public static final HashMap<DMPDocumentId, DMXVideoDocument> documents = new HashMap<>();

    /**
     * Repeated calls with an equal id return the same instance, so changes made by one caller are
     * seen by all others.
     */
    public static @NonNull DMXVideoDocument videoDocumentForDocumentId(final @NonNull DMPDocumentId documentId) {
        DMXVideoDocument document = documents.get(documentId);
        // The first request for an id starts the fields as empty strings rather than null.
        if (document == null) {
            document = new DMXVideoDocument(documentId);
            document.copyright = "";
            document.description = "";
            document.poster = "";
            document.src = "";
            documents.put(documentId, document);
        }
        return document;
    }
}
