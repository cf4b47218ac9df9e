/*
 * Gson model for the topic-changes reply: an array of Change entries plus two string maps, each
 * field named as its JSON key.
 */
package com.zalnolin.moblcontent.net.response;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;

import java.util.Map;

@Keep
public class MCChangesResponse extends FMSWebserviceResponse {
    public Change[] changes;

    public Map<String, String> update_types;

    public Map<String, String> metadata;

    /**
     * One change row; flags is an int, so a missing key reads as 0.
     */
    @Keep
    public static class Change {
        public String syvirex_id;

        public String uid;

        public String anchor;

        public String description;

        public String date;

        public int flags;

        public String version;

        public String update_type;

        public String update_priority;
    }
}
