/*
 * Routes taps on the update settings rows: each listener holds its fragment and an action code,
 * and doClick stores one setting, then has the fragment redraw that pair's checkmarks from the
 * stored value. Codes 0 and 1 write the fmsDisableMobileData preference, 2 and 3 the flag in
 * selectedYear, and 4 and anything else the flag in todayYear.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.View;

import androidx.core.view.ViewKt;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.google.android.gms.tasks.zzr;

public final class MCUpdateSettingsFragment$1 extends FMSDebouncingOnClickListener {
    // 0: mobile data, 1: Wi-Fi only, 2: update automatically,
    // 3: update manually, 4: smaller downloads, other: better performance
    public final int action;
    public final MCUpdateSettingsFragment fragment;

    public MCUpdateSettingsFragment$1(MCUpdateSettingsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override // com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener
    public final void doClick(View view) {
        switch (action) {
            case 0:
                // Writing false makes setMobileDataCheckmarks show the mobile data mark; the value
                // must be stored before the refresh call reads it back.
                ViewKt.setPreferenceBoolean("fms_preferences", "fmsDisableMobileData", false);
                fragment.setMobileDataCheckmarks();
                return;
            case 1:
                ViewKt.setPreferenceBoolean("fms_preferences", "fmsDisableMobileData", true);
                fragment.setMobileDataCheckmarks();
                return;
            case 2:
                ((zzr) fragment.userSettings.selectedYear).set(false);
                fragment.setAutomaticUpdatesCheckmarks();
                return;
            case 3:
                ((zzr) fragment.userSettings.selectedYear).set(true);
                fragment.setAutomaticUpdatesCheckmarks();
                return;
            case 4:
                ((zzr) fragment.userSettings.todayYear).set(false);
                fragment.setUpdateStyleCheckmarks();
                return;
            // Any code other than 0 to 4 ends here, so 5 and any unexpected value both set the
            // todayYear flag to true.
            default:
                ((zzr) fragment.userSettings.todayYear).set(true);
                fragment.setUpdateStyleCheckmarks();
                return;
        }
    }
}
