/*
 * Alert action handler that calls forceUpdateNow on the fragment it was built with; both case 0
 * and the default make the same call, so the id does not change the result.
 */
package com.zalnolin.moblcontent.ui.fragments;

import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionHandler;

public final class MCUpdateStatusFragment$$ExternalSyntheticLambda6 implements FMSAlertAction$FMSAlertActionHandler {
    public final int actionId;
    public final MCUpdateStatusFragment fragment;

    public MCUpdateStatusFragment$$ExternalSyntheticLambda6(MCUpdateStatusFragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }

    @Override
    public final void handler() {
        switch (this.actionId) {
            case 0:
                fragment.forceUpdateNow();
                return;
            default:
                fragment.forceUpdateNow();
                return;
        }
    }
}
