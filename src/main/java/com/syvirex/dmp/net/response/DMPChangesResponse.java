/*
 * Decoded body of the changes reply: an array of Change records plus two string-to-string maps for
 * metadata and update types.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;

import java.util.Map;

public class DMPChangesResponse extends FMSWebserviceResponse {

    /**
     * One change entry; every field except flags is kept as a string, and flags stays zero when
     * its key is absent.
     */
    public static class Change {
        public String syvirex_id;
        public String update_type;
        public String update_priority;
        public String date;
        public String anchor;
        public String description;
        public String version;
        public String uid;
        public int flags;
    }

    public Change[] changes;
    public Map<String, String> metadata;
    public Map<String, String> update_types;
}
