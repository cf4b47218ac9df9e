/*
 * Logs a "RAG Search Feedback - submitted" analytics event whenever the rating bar's value
 * changes. The event combines the new rating with the telemetry data of the conversation item
 * given to the constructor.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import android.widget.RatingBar;


import java.util.HashMap;
import java.util.Map;

public final class DMXDynaAISearchRatingChangeListener implements RatingBar.OnRatingBarChangeListener {

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("search_term", conversationItem.telemetryData.searchTerm);
        valueMap.put("question", conversationItem.telemetryData.question);
        valueMap.put("result_set_id", conversationItem.telemetryData.pageToken);
        valueMap.put("conversation_id", conversationItem.telemetryData.conversationId);
        valueMap.put("message_id", conversationItem.telemetryData.messageId);
        valueMap.put("user_intent_category", conversationItem.telemetryData.userIntentCategory);
        // Adding 0.5 before casting to int rounds half up for non-negative ratings. For example,
        // 3.5 gives 4 and 2.4 gives 2.
        valueMap.put("overall_rating", (int)(rating + 0.5));
        valueMap.put("affordance", "quick-feedback");
        valueMap.put("answer_not_found", conversationItem.telemetryData.answerNotFound);
        valueMap.put("disclaimer", conversationItem.telemetryData.disclaimer);
        valueMap.put("concept_count", conversationItem.telemetryData.conceptCount);
        valueMap.put("image_count", conversationItem.telemetryData.imageCount);
        valueMap.put("algorithm_count", conversationItem.telemetryData.algorithmCount);
        valueMap.put("video_count", conversationItem.telemetryData.videoCount);
        DMPAmplitudeAnalytics.logEvent("RAG Search Feedback - submitted", valueMap);
    }

    /**
     * conversationItem and its telemetryData must be non-null before any rating change, since
     * every put reads from them.
     */
    public DMXDynaAISearchRatingChangeListener(final DMXDynaAIConversationItem conversationItem) {
        this.conversationItem = conversationItem;
    }

    public final DMXDynaAIConversationItem conversationItem;
}
