/*
 * On Android 13 (API 33) and later, the first resume of a home fragment asks once for the
 * notification permission. A preference flag written right after the request stops any further
 * prompt, whatever the user answered. The class also holds a showHamburgerOnNextResume flag that
 * is set through its setter.
 */
package com.syvirex.dmp.ui.fragments;

import android.Manifest;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSPreferences;

public class DMPBaseHomeFragment extends DMPBaseFragment {
    private static final String kPreferenceNotificationsRequested = "notificationsRequested";

    protected boolean showHamburgerOnNextResume;

    @Override
    public void onResume() {
        super.onResume();
        DMPMainActivity activity = (DMPMainActivity)getActivity();
        if(activity != null && Build.VERSION.SDK_INT >= 33 && !FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kPreferenceNotificationsRequested)) {
            // Uses request code 0; the flag is written straight away rather than in a result
            // callback, so this code never prompts again, even after a dismissed prompt.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kPreferenceNotificationsRequested, true);
        }
    }
    public void showHamburgerOnNextResume(boolean showHamburgerOnNextResume) {
        this.showHamburgerOnNextResume = showHamburgerOnNextResume;
    }
}
