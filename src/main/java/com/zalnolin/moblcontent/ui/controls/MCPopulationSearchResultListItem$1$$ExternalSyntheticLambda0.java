/*
 * Handles a tap on one alert action by storing a search population for the list item held as the
 * click listener's target. classId 0 picks "adult", 1 picks "pediatric", and any other value picks
 * the empty string, which the item shows as both populations.
 */
package com.zalnolin.moblcontent.ui.controls;

import com.zalnolin.dmx.DMXClickListener;
import com.zalnolin.fmslib.ui.FMSAlertAction;

public final class MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0
        implements FMSAlertAction.FMSAlertActionHandler {

    /**
     * Fixed at construction; it selects which population the handler stores. The action argument
     * passed to the handler is not read.
     */
    public final int classId;
    public final DMXClickListener source;

    public MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0(DMXClickListener source,
                                        int classId) {
        this.classId = classId;
        this.source = source;
    }

    @Override
    public final void handler(FMSAlertAction action) {
        switch (classId) {
        case 0: {
            MCPopulationSearchResultListItem.updateAndNotify(
                    (MCPopulationSearchResultListItem) source.target, "adult");
            return;
        }
        case 1: {
            MCPopulationSearchResultListItem.updateAndNotify(
                    (MCPopulationSearchResultListItem) source.target, "pediatric");
            return;
        }
        default: {
            MCPopulationSearchResultListItem.updateAndNotify(
                    (MCPopulationSearchResultListItem) source.target, "");
        }
        }
    }

}
