/*
 * Click handler for one row of the dark mode screen. The id chosen at construction picks a night
 * mode, which is written to the fragment's nightMode value and applied app-wide through
 * AppCompatDelegate. It then calls restartActivity on the host activity when the fragment is still
 * attached.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.moblcontent.ui.MCMainActivity;

public final class MCDarkModeClickListener extends FMSDebouncingOnClickListener {
    private final int id;
    private final MCDarkModeSettingsFragment fragment;

    MCDarkModeClickListener(MCDarkModeSettingsFragment fragment, int id) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override
    public void doClick(View v) {
        int mode;

        // Ids 0 and 1 pick off and on; every other id, including the 2 the fragment passes,
        // follows the system.
        switch (id) {
            case 0: {
                mode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            }

            case 1: {
                mode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            }

            default: {
                mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                break;
            }
        }

        fragment.nightMode.set(mode);

        AppCompatDelegate.setDefaultNightMode(mode);

        MCMainActivity mainActivity = (MCMainActivity) fragment.getActivity();
        if (mainActivity != null) {
            mainActivity.restartActivity();
        }
    }

}
