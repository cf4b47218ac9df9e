/*
 * Data holder for a conversation list. Each item carries its id, question, query, creation time
 * and a telemetry block repeating question, search term and conversation id.
 */
package com.zalnolin.dmx;

import androidx.annotation.Keep;

@Keep
public class DMXDynaAIConversationsResponse {
    @Keep
    public static class Item {
        public Item() {
        }

        @Keep
        public static class TelemetryData {
            public String question;
            public String searchTerm;
            public String conversationId;
        }

        public String id;
        public String question;
        public String query;
        public String createdAt;
        public TelemetryData telemetryData;
    }

    public Item[] items;
}
