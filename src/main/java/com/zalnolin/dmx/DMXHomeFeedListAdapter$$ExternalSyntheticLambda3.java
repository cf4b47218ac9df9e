/*
 * Click listener for home buttons that posts a notification carrying a resource uuid through the
 * shared notification center. With id 0, the uuid travels in the data map under the key "uuid"
 * with the resource-button name. Any other id sends the recommended-question name with the uuid as
 * the second constructor argument and no data. setupHomeButtonRow creates these with id 0.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotification;
import android.view.View;


import java.util.HashMap;

public final class DMXHomeFeedListAdapter$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final int classId;
    public final String uuid;

    public DMXHomeFeedListAdapter$$ExternalSyntheticLambda3(String uuid, int classId) {
        this.classId = classId;
        this.uuid = uuid;
    }

    @Override
    public final void onClick(View v) {
        switch (classId) {

            case 0:
                HashMap<String, Object> data = new HashMap<>();
                data.put("uuid", uuid);
                FMSNotificationCenter.getInstance().postNotification(new FMSNotification("DMXHomeFeedListAdapter.resourceButtonTapped", null, data));
                break;


            default:
                FMSNotificationCenter.getInstance().postNotification(new FMSNotification("MCArticleSearchResultsAdapter.dynaAIRecommendedQuestionTappedNotification", uuid, null));
                break;
        }
    }
}
