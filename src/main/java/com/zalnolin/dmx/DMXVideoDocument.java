package com.zalnolin.dmx;

import androidx.annotation.NonNull;

import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;

import java.util.HashMap;

public final class DMXVideoDocument extends MCDocument {
    public String copyright;
    public String description;
    public String poster;
    public String src;

    public DMXVideoDocument(final @NonNull MCDocumentId documentId) {
        super(documentId);
    }

    public static final HashMap<MCDocumentId, DMXVideoDocument> documents = new HashMap<>();

    public static @NonNull DMXVideoDocument videoDocumentForDocumentId(final @NonNull MCDocumentId documentId) {
        DMXVideoDocument document = documents.get(documentId);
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
