/*
 * Immutable record of a document's id, title, url and last-update text, which can be written to a
 * JSONObject. Equality depends only on the syvirex id from the DMPDocumentId, so two records with
 * different titles or urls still compare equal.
 */
package com.syvirex.dmp.data;

import org.json.JSONObject;

public class DMPCustomDocument {

    private final DMPDocumentId documentId;
    private final String title;
    private final String url;
    private final String lastUpdate;

    public DMPCustomDocument(DMPDocumentId documentId, String title, String url, String lastUpdate) {
        super();
        this.documentId = documentId;
        this.title = title;
        this.url = url;
        this.lastUpdate = lastUpdate;
    }

    public String syvirexId() {
        return documentId.getSyvirexId();
    }

    /**
     * The JSON carries the syvirex id rather than the whole document id. The method returns null
     * if building the object throws.
     */
    public JSONObject toJSON() {
        try {
            JSONObject result = new JSONObject();
            result.put("syvirexId", documentId.getSyvirexId());
            result.put("title", title);
            result.put("url", url);
            result.put("lastUpdate", lastUpdate);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DMPCustomDocument) {
            DMPCustomDocument other = (DMPCustomDocument) o;
            return this.documentId.getSyvirexId().equals(other.documentId.getSyvirexId());
        }

        return false;
    }

    public DMPDocumentId documentId() {
        return documentId;
    }

    public String lastUpdate() {
        return lastUpdate;
    }

    public String title() {
        return title;
    }

    public String url() {
        return url;
    }
}
