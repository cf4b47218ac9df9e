/*
 * Screen with three rows (light, dark, follow system) for choosing the app's night mode.
 * onCreateView builds the nightMode value first, and onViewCreated reads it to show a check mark
 * on the matching row. onViewCreated also attaches an MCDarkModeClickListener with ids 0, 1 and 2
 * to the rows, and that listener writes the new mode back and restarts the activity. The close
 * button hands control to handleHamburgerClose on the main activity.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.navigation.NavAction;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.google.firebase.messaging.Store;

import java.util.ArrayList;
import java.util.List;

public class MCDarkModeSettingsFragment extends MCBaseFragment {
    /**
     * Created in onCreateView and read in onViewCreated and by MCDarkModeClickListener, so it is
     * null until the view has been created.
     */
    public NavAction nightMode;

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                MCMainActivity mainActivity = (MCMainActivity) getActivity();
                mainActivity.handleHamburgerClose();
            }
        }));
        return rightItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stored night mode preference, follows the system by default
        Store store = Store.getInstance();
        // Must run before onViewCreated, which calls nightMode.get() directly.
        nightMode = new NavAction(store.store, -1, "nightMode");

        return inflater.inflate(R.layout.fragment_dark_mode_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This code only ever makes a check mark visible; a stored value equal to none of the
        // three modes makes none of them visible here.
        int selectedMode = nightMode.get();

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.lightModeLayout);
        layout.setOnClickListener(new MCDarkModeClickListener(this, 0));
        if (selectedMode == AppCompatDelegate.MODE_NIGHT_NO) {
            view.findViewById(R.id.lightModeCheck).setVisibility(View.VISIBLE);
        }

        layout = (LinearLayout) view.findViewById(R.id.darkModeLayout);
        layout.setOnClickListener(new MCDarkModeClickListener(this, 1));
        if (selectedMode == AppCompatDelegate.MODE_NIGHT_YES) {
            view.findViewById(R.id.darkModeCheck).setVisibility(View.VISIBLE);
        }

        layout = (LinearLayout) view.findViewById(R.id.followSystemLayout);
        layout.setOnClickListener(new MCDarkModeClickListener(this, 2));
        if (selectedMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            view.findViewById(R.id.followSystemCheck).setVisibility(View.VISIBLE);
        }

        setTitle(getString(R.string.hamburger_dark_mode));
    }
}
