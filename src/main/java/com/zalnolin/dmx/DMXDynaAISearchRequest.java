/*
 * Request body for an AI search. It carries criteria with the query, optional message and
 * conversation ids, and earlier question-and-answer turns as history.
 */
package com.zalnolin.dmx;

import androidx.annotation.Keep;

@Keep()
public class DMXDynaAISearchRequest {

    @Keep()
    public static class Criteria {

        @Keep()
        public static class History {
            public String query;
            public String question;
            public String response;
        }

        public String messageId;
        public String conversationId;
        public String query;
        public History[] history;
    }

    /**
     * Wraps a bare query in new Criteria; messageId, conversationId and history stay null.
     */
    public DMXDynaAISearchRequest(final String query) {
        Criteria criteria = new Criteria();
        criteria.query = query;
        this.criteria = criteria;
    }

    public DMXDynaAISearchRequest(final Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria criteria;
}
