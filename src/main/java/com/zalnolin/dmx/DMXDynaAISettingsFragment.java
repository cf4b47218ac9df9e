/*
 * Settings screen with a two-button radio group that turns Dyna AI on or off. On view creation it
 * selects the button matching the stored setting, then registers itself as listener; each
 * selection change writes the new value to user settings and logs a telemetry entry. The settings
 * and telemetry objects come from onCreate, which runs before the view is set up.
 */
package com.zalnolin.dmx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.zalnolin.fmslib.ui.FMSFragment;

public class DMXDynaAISettingsFragment extends DMXBaseSettingsFragment implements DMXSettingsRadioGroup.Listener {

    public DMXSettingsRadioGroup radioGroup;
    public DMPUserSettings userSettings;
    public DMPTelemetry telemetry;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.userSettings = DMPUserSettings.getInstance();
        this.telemetry = DMPTelemetry.getInstance();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // The view returned by the superclass is discarded and replaced by this layout, whose
        // radio group is looked up once the view exists.
        result = inflater.inflate(R.layout.fragment_dmx_dyna_ai_settings, container, false);

        return result;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.radioGroup = (DMXSettingsRadioGroup) view.findViewById(R.id.radioGroup);
        // Button 0 means on and 1 means off, the same mapping selectionDidChange reads back; the
        // button is chosen before this listener is added, so showing the saved value does not
        // notify it.
        if (this.userSettings.useDynaAI()) {
            this.radioGroup.selectButton(0);
        } else {
            this.radioGroup.selectButton(1);
        }
        this.radioGroup.addListener(this);

        FMSFragment.addBottomInsetsToViewMargins(this.radioGroup);

        setTitle(getString(R.string.hamburger_dyna_ai));
    }

    // --- DMXSettingsRadioGroup.Listener ---------------------------------------------------------

    @Override
    public final void selectionDidChange(int selection) {
        // Any selection other than 0 counts as off.
        boolean newValue = selection == 0 ? true : false;

        this.userSettings.setUseDynaAI(newValue);

        this.telemetry.addTelemetryEntry("use-dyna-ai-toggled", "state", newValue ? "on" : "off");
    }
}
