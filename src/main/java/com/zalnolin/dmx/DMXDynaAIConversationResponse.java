/*
 * Wraps an array of conversation items and sorts responses newest-first by each one's first item.
 */
package com.zalnolin.dmx;

import androidx.annotation.Keep;

@Keep
public class DMXDynaAIConversationResponse implements Comparable<DMXDynaAIConversationResponse> {
    @Keep
    public DMXDynaAIConversationItem[] items;

    @Override
    public int compareTo(DMXDynaAIConversationResponse conversation) {
        if (items == null || items.length == 0) {
            return -1;
        }

        if (conversation.items == null || conversation.items.length == 0) {
            return 1;
        }

        // Arguments are reversed to give descending order. Because createdAt is compared as a
        // string, this follows time only when timestamps use a lexically sortable format.
        return conversation.items[0].createdAt.compareTo(items[0].createdAt);
    }
}
