/*
 * Lets the user choose a light, dark or system-following appearance from three rows and marks the
 * stored choice with a check. The preference is read in onCreateView and shown in onViewCreated.
 * Each row's click goes through setNightMode, which saves the value, applies it with
 * AppCompatDelegate and restarts the main activity. A close button in the bar hands control back
 * to the main activity.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class DMPDarkModeSettingsFragment extends DMPBaseFragment{

    /**
     * Persistent int preference holding an AppCompatDelegate night mode constant; it must be set
     * before onViewCreated reads it.
     */
    DMPIntPreference nightMode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        nightMode = DMPDataModule.getInstance().provideNightMode();
        return inflater.inflate(R.layout.fragment_dark_mode_settings, container, false);
    }

    /**
     * The value is saved before the activity restart that follows; the restart is skipped when the
     * fragment is detached.
     */
    private void setNightMode(int mode) {
        nightMode.set(mode);
        AppCompatDelegate.setDefaultNightMode(mode);
        DMPMainActivity dmpMainActivity = (DMPMainActivity)getActivity();
        if (dmpMainActivity != null) {
            dmpMainActivity.restartActivity();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once; a check is shown only on the row whose constant equals the stored value, so a
        // value that is none of the three constants marks no row.
        int currentNightMode = nightMode.get();
        LinearLayout lightModeLayout = (LinearLayout) view.findViewById(R.id.lightModeLayout);
        lightModeLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(@Nullable View view) {
                setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        });

        if (currentNightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            view.findViewById(R.id.lightModeCheck).setVisibility(View.VISIBLE);
        }

        LinearLayout darkModeLayout = (LinearLayout) view.findViewById(R.id.darkModeLayout);
        darkModeLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(@Nullable View view) {
                setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        });

        if (currentNightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            view.findViewById(R.id.darkModeCheck).setVisibility(View.VISIBLE);
        }

        LinearLayout fsLayout = (LinearLayout) view.findViewById(R.id.followSystemLayout);
        fsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(@Nullable View view) {
                setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        });

        if (currentNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            view.findViewById(R.id.followSystemCheck).setVisibility(View.VISIBLE);
        }

        setTitle(getString(R.string.hamburger_dark_mode));
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<>();
        // The close button calls the main activity's hamburger close handler and casts the host
        // activity to DMPMainActivity.
        FMSBarButtonItem close = newCloseBarButtonItem(
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        ((DMPMainActivity) getActivity()).handleHamburgerClose();
                    }
                });
        items.add(close);
        return items;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
