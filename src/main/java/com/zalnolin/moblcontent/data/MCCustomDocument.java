/*
 * Holds an immutable record of a custom document (id, title, url and last-update string) that can
 * be turned into a JSON object.
 */
package com.zalnolin.moblcontent.data;

import org.json.JSONObject;

public final class MCCustomDocument {
    public final MCDocumentId documentId;
    public final String title;
    public final String url;
    public final String lastUpdate;

    public MCCustomDocument(MCDocumentId documentId, String title, String url, String lastUpdate) {
        this.documentId = documentId;
        this.title = title;
        this.url = url;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Two documents are equal when their mobl ids match, which may cost a database lookup for
     * each; title, url and date are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MCCustomDocument) {
            MCCustomDocument d = (MCCustomDocument) obj;
            if (this.documentId.moblId().equals(d.documentId.moblId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null instead of throwing if building the object fails; a null value for a key leaves
     * that key out of the object.
     */
    public JSONObject toJSON() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("moblId", this.documentId.moblId());
            obj.put("title", this.title);
            obj.put("url", this.url);
            obj.put("lastUpdate", this.lastUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }
}
