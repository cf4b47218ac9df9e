/*
 * Immutable holder for a topic note's id, last-update text and body, passed to
 * DMPDocument.getHtmlContent.
 */
package com.syvirex.dmp.data;

public class DMPStandardTopicNote {

    private final String syvirexId;
    /**
     * Kept as a string; no date parsing happens here.
     */
    private final String lastUpdate;
    private final String text;

    public DMPStandardTopicNote(String syvirexId, String lastUpdate, String text) {
        this.syvirexId = syvirexId;
        this.lastUpdate = lastUpdate;
        this.text = text;
    }

    public String getSyvirexId() {
        return syvirexId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getText() {
        return text;
    }
}
