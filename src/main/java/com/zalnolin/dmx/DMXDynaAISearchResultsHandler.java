/*
 * Routes an FMSNotification carrying a String payload to one of two targets chosen by classId. For
 * 0 the target is a DMXDynaAISearchResultsController: an action is queued on its edit text, its
 * search terms are replaced and a new search starts. For 1 the target is an
 * FMSNavigationController, which pops the current fragment and pushes a search result fragment
 * flagged as DynaAI. Non-String payloads and other classId values do nothing.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSNotification;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import android.os.Bundle;

import com.zalnolin.fmslib.FMSNotificationHandler;
import com.zalnolin.fmslib.ui.FMSNavigationController;

// Shared notification handler; classId selects which kind of target receives the notification.
public final class DMXDynaAISearchResultsHandler implements FMSNotificationHandler {
    /**
     * classId must match the target's type (0 for the results controller, 1 for the navigation
     * controller), or the cast below throws ClassCastException.
     */
    public final int classId;
    public final Object target;

    public DMXDynaAISearchResultsHandler(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void handleNotification(FMSNotification notification) {
        switch (this.classId) {
            case 0:
                DMXDynaAISearchResultsController dmxDynaAISearchResultsController = (DMXDynaAISearchResultsController) this.target;
                // Calling getClass() makes a null target fail here with NullPointerException
                // before the payload is read.
                dmxDynaAISearchResultsController.getClass();
                Object searchPayload = notification.getObject();
                if (searchPayload instanceof String) {
                    String searchTerms = (String) searchPayload;
                    DMXDynaAISearchResultsControllerLambda7 editTextAction = new DMXDynaAISearchResultsControllerLambda7(dmxDynaAISearchResultsController, 1);
                    // post queues the action on the view rather than running it inline.
                    dmxDynaAISearchResultsController.editText.post(editTextAction);
                    dmxDynaAISearchResultsController.searchTerms = searchTerms;
                    dmxDynaAISearchResultsController.startDynaAISearch();
                    return;
                }
                return;
            case 1:
                Object navigationPayload = notification.getObject();
                if (navigationPayload instanceof String) {
                    String terms = (String) navigationPayload;
                    FMSNavigationController navigationController = (FMSNavigationController) this.target;
                    // A null navigation controller is skipped silently, unlike case 0.
                    if (navigationController != null) {
                        navigationController.popFragment(false);
                        Bundle bundle = new Bundle();
                        // Both keys receive the same text, e.g. "lamps" for each.
                        bundle.putString("originalSearchTerms", terms);
                        bundle.putString("searchTerms", terms);
                        bundle.putBoolean("isDynaAI", true);
                        navigationController.push(DMPBaseFragment.newInstance(DMPSearchResultFragment.class, "", bundle), false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
