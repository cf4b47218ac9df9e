/*
 * Binds two radio groups to stored update settings: one for automatic updates and one for mobile
 * data use. In onViewCreated each group is first set from the stored value, then given a listener
 * that writes the new selection back. Both listeners are kept in fields so onDestroyView can
 * detach them from the groups.
 */
package com.zalnolin.dmx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.impl.WorkerWrapper$Builder;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSFragment;

public class DMXUpdateSettingsFragment extends DMXBaseSettingsFragment {
    public WorkerWrapper$Builder userSettings;
    public DMXSettingsRadioGroup automaticUpdatesRadioGroup;
    public DMXSettingsRadioGroup$Listener automaticUpdatesRadioGroupListener;
    public DMXSettingsRadioGroup networkUsageRadioGroup;
    public DMXSettingsRadioGroup$Listener networkUsageRadioGroupListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_dmx_update_settings, container, false);
    }

    @Override
    public void onDestroyView() {
        // Assumes onViewCreated ran and set both groups and listeners. Removal happens before
        // super so the groups stop calling back into a fragment whose view is going away.
        automaticUpdatesRadioGroup.removeListener(automaticUpdatesRadioGroupListener);
        networkUsageRadioGroup.removeListener(networkUsageRadioGroupListener);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userSettings = WorkerWrapper$Builder.getInstance();

        automaticUpdatesRadioGroup = view.findViewById(R.id.automaticUpdatesRadioGroup);
        // Index 1 means the stored flag is true, matching the write-back in the listener.
        automaticUpdatesRadioGroup.selectButton(((DeviceInfo) userSettings.mWorkDatabase).get() ? 1 : 0);
        automaticUpdatesRadioGroupListener = new DMXSettingsRadioGroup$Listener() {
            @Override
            public void selectionDidChange(final int index) {
                ((DeviceInfo) userSettings.mWorkDatabase).set(index == 1);
            }
        };
        automaticUpdatesRadioGroup.addListener(automaticUpdatesRadioGroupListener);

        networkUsageRadioGroup = view.findViewById(R.id.networkUsageRadioGroup);
        // Index 1 means fmsDisableMobileData is true, which is read from the fms_preferences store
        // with a default of false.
        networkUsageRadioGroup.selectButton(FMSDate.getPreferences("fms_preferences").getBoolean("fmsDisableMobileData", false) ? 1 : 0);
        networkUsageRadioGroupListener = new DMXSettingsRadioGroup$Listener() {
            @Override
            public void selectionDidChange(final int index) {
                // The mapping is inverted relative to the flag. Index 0 enables mobile data and
                // index 1 disables it, which agrees with how the button is selected above.
                FMSUtils.setMobileDataEnabled(index == 0);
            }
        };
        networkUsageRadioGroup.addListener(networkUsageRadioGroupListener);

        setTitle(getString(R.string.dmx_settings_title_updates));
        // Adds the bottom inset to the margins of the last group, not to padding.
        FMSFragment.addBottomInsetsToViewMargins(networkUsageRadioGroup);
    }
}
