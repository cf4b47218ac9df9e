/*
 * Notification settings screen with a single switch for update notifications. onCreate fetches the
 * userSettings and telemetry instances. onViewCreated later sets the switch from
 * userSettings.selectedDay and attaches a Chip$$ExternalSyntheticLambda0, built with 1 and this,
 * as the change listener. The close button calls handleHamburgerClose on the main activity.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.google.android.gms.dynamite.zzf;
import com.google.android.gms.tasks.zzr;
import com.google.android.material.chip.Chip$$ExternalSyntheticLambda0;
import com.google.android.material.datepicker.CalendarStyle;

import java.util.ArrayList;
import java.util.List;

public class MCNotificationsSettingsFragment extends MCBaseFragment {
    public zzf telemetry;
    public CalendarStyle userSettings;
    public Switch receiveUpdateNotifications;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSettings = CalendarStyle.getInstance$1();
        telemetry = zzf.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notifications_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reassigned each time the view is created, so the field points at the current view's
        // switch.
        receiveUpdateNotifications = (Switch) view.findViewById(R.id.settings_update_notifications_toggle);
        // The initial state is set before the listener is attached, so this setChecked does not
        // trigger the listener; swapping these two lines would fire it on every view creation.
        receiveUpdateNotifications.setChecked(((zzr) userSettings.selectedDay).get());
        receiveUpdateNotifications.setOnCheckedChangeListener(new Chip$$ExternalSyntheticLambda0(1, this));

        getNavigationItem().setTitle(getString(R.string.hamburger_notifications));
    }
}
