/*
 * Holds a note's id, last update and text, and returns the text as HTML, wrapped in a paragraph
 * when needed.
 */
package com.zalnolin.moblcontent.data;

import androidx.annotation.Keep;

import com.samskivert.mustache.Escapers;
import com.samskivert.mustache.Template;

import java.util.HashMap;
import java.util.Map;

@Keep
public class MCStandardTopicNote {
    private final String syvirexId;
    private final String lastUpdate;
    private String text;

    public MCStandardTopicNote(String syvirexId, String lastUpdate, String text) {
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

    /**
     * Text already starting with <p, <div, <ol or <ul comes back as is; other text, e.g. Hello, is
     * rendered as <p>Hello</p> and stored, so later calls return it unchanged.
     */
    public String getText() {
        if ((text.startsWith("<p")) ||
                (text.startsWith("<div")) ||
                (text.startsWith("<ol")) ||
                (text.startsWith("<ul"))) {
            return this.text;
        }
        Template tmpl = Escapers.compiler().compile("<p>{{text}}</p>");
        Map<String, Object> scopes = new HashMap<String, Object>();
        scopes.put( "text" , text );
        this.text = tmpl.execute(scopes);
        return this.text;
    }
}
