/*
 * Reacts to posted events about a streamed AI search exchange and applies them to the results
 * adapter's current streaming list item. classId selects the event: 0 for an answer stream update,
 * 1 for a question update, 2 for stream completion, and any other value for an error. When there
 * is no streaming item, or the notification does not carry a conversation item, the handler checks
 * the controller's isStreaming flag. If streaming, it refreshes the list and posts the same
 * notification again through the notification center; if not, it logs and ignores the event.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSNotification;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationHandler;

public final class DMXDynaAISearchNotificationHandler implements FMSNotificationHandler {

    @Override
    public void handleNotification(FMSNotification notification) {
        switch (classId) {
            case 0: {
                // The null item or wrong payload case either goes back through the notification
                // center for another delivery or is dropped.
                if (resultsAdapter.streamingItem == null || !(notification.getObject() instanceof DMXDynaAIConversationItem)) {
                    if (resultsController.isStreaming) {
                        resultsAdapter.notifyDataSetChanged();
                        FMSNotificationCenter.getInstance().postNotification(notification);
                        break;
                    }
                    FMSLog.v("ignoring this DYNA_AI_ANSWER_STREAM_UPDATED notification because we're not streaming.");
                    break;
                }
                resultsAdapter.handleDynaAIAnswerStreamUpdated(resultsAdapter.streamingItem);
                break;
            }
            case 1: {
                if (resultsAdapter.streamingItem == null || !(notification.getObject() instanceof DMXDynaAIConversationItem)) {
                    if (resultsController.isStreaming) {
                        resultsAdapter.notifyDataSetChanged();
                        FMSNotificationCenter.getInstance().postNotification(notification);
                        break;
                    }
                    FMSLog.v("ignoring this DYNA_AI_QUESTION_UPDATED notification because we're not streaming.");
                    break;
                }
                // The final true argument marks the update as happening while streaming; the
                // completion case passes false.
                resultsAdapter.handleDynaAIQuestionUpdated(resultsAdapter.streamingItem, (DMXDynaAIConversationItem) notification.getObject(), true);
                break;
            }
            case 2: {
                // A local copy is kept because the adapter's streamingItem is cleared before the
                // completion steps run.
                DMXDynaAISearchResultListItem streamingItem = resultsAdapter.streamingItem;
                if (streamingItem == null || !(notification.getObject() instanceof DMXDynaAIConversationItem)) {
                    if (resultsController.isStreaming) {
                        resultsAdapter.notifyDataSetChanged();
                        FMSNotificationCenter.getInstance().postNotification(notification);
                        break;
                    }
                    FMSLog.v("ignoring this DYNA_AI_STREAM_COMPLETED notification because we're not streaming.");
                    break;
                }
                DMXDynaAIConversationItem conversationItem = (DMXDynaAIConversationItem) notification.getObject();
                // Clearing streamingItem first means the adapter no longer treats this row as
                // streaming. The row then gets a final question update, its answer, and completion
                // data, in that order.
                resultsAdapter.streamingItem = null;
                resultsAdapter.handleDynaAIQuestionUpdated(streamingItem, conversationItem, false);
                resultsAdapter.handleDynaAIAnswerStreamUpdated(streamingItem);
                resultsAdapter.getCompletionInformation(streamingItem, conversationItem);
                break;
            }
            default: {
                if (resultsAdapter.streamingItem == null || !(notification.getObject() instanceof DMXDynaAIConversationItem)) {
                    // Unlike the other cases, the list is refreshed here even when not streaming.
                    resultsAdapter.notifyDataSetChanged();
                    if (resultsController.isStreaming) {
                        FMSNotificationCenter.getInstance().postNotification(notification);
                        break;
                    }
                    FMSLog.v("ignoring this DYNA_AI_ERROR_OCCURRED notification because we're not streaming.");
                    break;
                }
                resultsAdapter.handleDynaAIError(resultsAdapter.streamingItem);
                break;
            }
        }
    }

    public DMXDynaAISearchNotificationHandler(final DMXDynaAISearchResultsAdapter resultsAdapter, final DMXDynaAISearchResultsController resultsController, int classId) {
        this.classId = classId;
        this.resultsAdapter = resultsAdapter;
        this.resultsController = resultsController;
    }

    public final DMXDynaAISearchResultsAdapter resultsAdapter;
    public final int classId;
    public final DMXDynaAISearchResultsController resultsController;
}
