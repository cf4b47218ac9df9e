package com.zalnolin.dmx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.impl.WorkerWrapper$Builder;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSFragment;

import io.sentry.hints.SessionStartHint;

public class DMXDynaAISettingsFragment extends DMXBaseSettingsFragment implements DMXSettingsRadioGroup$Listener {

    public DMXSettingsRadioGroup radioGroup;
    public WorkerWrapper$Builder userSettings;
    public SessionStartHint telemetry;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.userSettings = WorkerWrapper$Builder.getInstance();
        this.telemetry = SessionStartHint.getInstance();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        result = inflater.inflate(R.layout.fragment_dmx_dyna_ai_settings, container, false);

        return result;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.radioGroup = (DMXSettingsRadioGroup) view.findViewById(R.id.radioGroup);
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
        boolean newValue = selection == 0 ? true : false;

        ((DeviceInfo)this.userSettings.mWorkSpec).set(newValue);

        SessionStartHint.addTelemetryEntry("use-dyna-ai-toggled", "state", newValue ? "on" : "off");
    }
}
