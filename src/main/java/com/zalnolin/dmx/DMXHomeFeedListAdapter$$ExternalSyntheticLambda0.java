/*
 * Click listener that turns a tap into a notification posted on the given notification center,
 * with no further arguments. The id picks the notification: 0 sends the search-tapped name and any
 * other value sends the Dyna AI name. The home feed adapter uses 0 for the search bar and 1 for
 * the Dyna AI button.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotification;
import android.view.View;


public final class DMXHomeFeedListAdapter$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int classId;
    public final FMSNotificationCenter notificationCenter;

    public DMXHomeFeedListAdapter$$ExternalSyntheticLambda0(FMSNotificationCenter notificationCenter, int classId) {
        this.classId = classId;
        this.notificationCenter = notificationCenter;
    }

    @Override
    public final void onClick(View v) {
        switch (classId) {

            case 0:
                notificationCenter.postNotification(new FMSNotification("DMXHomeFeedListAdapter.searchButtonTapped", null, null));
                break;

            default:
                notificationCenter.postNotification(new FMSNotification("DMXHomeFeedListAdapter.dynaAIButtonTapped", null, null));
                break;
        }
    }
}
