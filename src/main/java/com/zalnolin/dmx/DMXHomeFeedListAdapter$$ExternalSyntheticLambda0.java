package com.zalnolin.dmx;

import android.view.View;

import androidx.core.view.MenuHostHelper;

public final class DMXHomeFeedListAdapter$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int classId;
    public final MenuHostHelper notificationCenter;

    public DMXHomeFeedListAdapter$$ExternalSyntheticLambda0(MenuHostHelper notificationCenter, int classId) {
        this.classId = classId;
        this.notificationCenter = notificationCenter;
    }

    @Override
    public final void onClick(View v) {
        switch (classId) {

            case 0:
                notificationCenter.postNotification(new MenuHostHelper("DMXHomeFeedListAdapter.searchButtonTapped", null, null, 21));
                break;

            default:
                notificationCenter.postNotification(new MenuHostHelper("DMXHomeFeedListAdapter.dynaAIButtonTapped", null, null, 21));
                break;
        }
    }
}
