package com.zalnolin.moblcontent.ui.controls;

import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionHandler;

public final class MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0
        implements FMSAlertAction$FMSAlertActionHandler {

    public final int classId;
    public final DMXDynaAIHistoryView$1 source;

    public MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0(DMXDynaAIHistoryView$1 source,
                                        int classId) {
        this.classId = classId;
        this.source = source;
    }

    @Override
    public final void handler() {
        switch (classId) {
        case 0: {
            MCPopulationSearchResultListItem.updateAndNotify(
                    (MCPopulationSearchResultListItem) source.this$0, "adult");
            return;
        }
        case 1: {
            MCPopulationSearchResultListItem.updateAndNotify(
                    (MCPopulationSearchResultListItem) source.this$0, "pediatric");
            return;
        }
        default: {
            MCPopulationSearchResultListItem.updateAndNotify(
                    (MCPopulationSearchResultListItem) source.this$0, "");
        }
        }
    }

}
