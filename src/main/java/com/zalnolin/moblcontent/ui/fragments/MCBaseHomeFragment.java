/*
 * On each resume on API level 33 or later, asks once for the notification posting permission and
 * records in preferences that it asked.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Build;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.moblcontent.ui.MCMainActivity;

import kotlin.ResultKt;

public class MCBaseHomeFragment extends MCBaseFragment {
    @Override // com.zalnolin.moblcontent.ui.fragments.MCBaseFragment, com.zalnolin.fmslib.ui.FMSFragment, androidx.fragment.app.Fragment
    public final void onResume() {
        super.onResume();
        MCMainActivity mCMainActivity = (MCMainActivity) getActivity();
        int i = Build.VERSION.SDK_INT;
        if (i >= 33 && mCMainActivity != null && !FMSDate.getPreferences("fms_preferences").getBoolean("notificationsRequested", false)) {
            ResultKt.requestPermissions(mCMainActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
            // The flag is saved whatever the user answers, so the prompt is not repeated from here
            // while the flag stays set; the request code is 0.
            FMSDate.setPreferenceBoolean("fms_preferences", "notificationsRequested", true);
        }
    }
}
