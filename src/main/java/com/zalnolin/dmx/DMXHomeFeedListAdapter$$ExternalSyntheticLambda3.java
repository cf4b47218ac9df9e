package com.zalnolin.dmx;

import android.view.View;

import androidx.core.view.MenuHostHelper;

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
                HashMap<String, String> data = new HashMap<>();
                data.put("uuid", uuid);
                MenuHostHelper.getInstance().postNotification(new MenuHostHelper("DMXHomeFeedListAdapter.resourceButtonTapped", null, data, 21));
                break;


            default:
                MenuHostHelper.getInstance().postNotification(new MenuHostHelper("MCArticleSearchResultsAdapter.dynaAIRecommendedQuestionTappedNotification", uuid, null, 21));
                break;
        }
    }
}
