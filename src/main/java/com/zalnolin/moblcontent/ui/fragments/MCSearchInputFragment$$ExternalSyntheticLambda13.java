/*
 * Handles the Delete action of the history sheet by passing the captured conversation response,
 * with the shared DMXDynaAIHistory instance, to an MCHistoryStorage runnable on a new thread. Both
 * modes run the same steps, and the alert's handler returns without waiting for that work.
 */
package com.zalnolin.moblcontent.ui.fragments;

import com.zalnolin.dmx.DMXDynaAIConversationResponse;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionHandler;
import com.zalnolin.moblcontent.data.DMXDynaAIHistory;
import com.zalnolin.moblcontent.data.MCHistoryStorage$$ExternalSyntheticLambda2;

public final class MCSearchInputFragment$$ExternalSyntheticLambda13 implements FMSAlertAction$FMSAlertActionHandler {
    public final int $r8$classId;
    public final DMXDynaAIConversationResponse f$0;

    public MCSearchInputFragment$$ExternalSyntheticLambda13(DMXDynaAIConversationResponse response, int i) {
        this.$r8$classId = i;
        this.f$0 = response;
    }

    @Override
    public final void handler() {
        switch (this.$r8$classId) {
            case 0:
                DMXDynaAIHistory history = DMXDynaAIHistory.getInstance();
                DMXDynaAIConversationResponse response = this.f$0;
                history.getClass();
                // A new Thread per delete keeps the storage work off the calling thread; nothing
                // joins it, so this method does not report when or whether the work finishes.
                new Thread(new MCHistoryStorage$$ExternalSyntheticLambda2(1, history, response)).start();
                return;
            default:
                DMXDynaAIHistory history2 = DMXDynaAIHistory.getInstance();
                DMXDynaAIConversationResponse response2 = this.f$0;
                history2.getClass();
                new Thread(new MCHistoryStorage$$ExternalSyntheticLambda2(1, history2, response2)).start();
                return;
        }
    }
}
