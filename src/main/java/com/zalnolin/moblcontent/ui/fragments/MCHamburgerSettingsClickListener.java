/*
 * Shared click handler for the settings menu. The id fixed at construction selects which settings
 * screen to push onto the fragment's navigation controller, and any id outside 0 to 4 closes the
 * hamburger menu instead.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.View;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.moblcontent.ui.MCMainActivity;

public final class MCHamburgerSettingsClickListener extends FMSDebouncingOnClickListener {
    private final int id;
    private final MCHamburgerSettingsFragment fragment;

    public MCHamburgerSettingsClickListener(MCHamburgerSettingsFragment fragment, int id) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override
    public void doClick(View v) {
        // Ids 0 to 4 push the text size, storage options, update, notifications and dark mode
        // screens, in that order. navigationController is declared in case 0 but its scope is the
        // whole switch block, so the later cases only assign it.
        switch (id) {
            case 0:
                FMSNavigationController navigationController = fragment.getNavigationController();
                navigationController.push(new MCTextSizeSettingsFragment(), true);
                break;

            case 1:
                navigationController = fragment.getNavigationController();
                navigationController.push(new MCStorageOptionsSettingsFragment(), true);
                break;

            case 2:
                navigationController = fragment.getNavigationController();
                navigationController.push(new MCUpdateSettingsFragment(), true);
                break;

            case 3:
                navigationController = fragment.getNavigationController();
                navigationController.push(new MCNotificationsSettingsFragment(), true);
                break;

            case 4:
                navigationController = fragment.getNavigationController();
                navigationController.push(new MCDarkModeSettingsFragment(), true);
                break;

            // Reached by the close button, which passes id 5.
            default:
                MCMainActivity mainActivity = (MCMainActivity) fragment.getActivity();
                mainActivity.handleHamburgerClose();
        }
    }

}
