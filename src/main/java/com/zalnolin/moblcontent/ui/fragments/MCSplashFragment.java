package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.work.impl.WorkerWrapper$Builder;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXSettingsFragment$3$$ExternalSyntheticLambda0;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionHandler;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionStyle;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSAlertController$FMSAlertControllerStyle;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.MCMainActivity$$ExternalSyntheticLambda7;

public class MCSplashFragment extends MCBaseFragment {

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MCMainActivity activity = (MCMainActivity) getFragmentActivity();
        if(activity != null) {

            WorkerWrapper$Builder instance = WorkerWrapper$Builder.getInstance();
            if(!((DeviceInfo) instance.mWorkTaskExecutor).get()) {
                int title = R.string.dmp_initial_mobile_data_alert_title;
                int message = R.string.dmp_initial_mobile_data_alert_message;
                FMSAlertController alert = new FMSAlertController(activity, title, message, FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                int actionTitle = R.string.dmp_initial_mobile_data_alert_enable;
                FMSAlertAction action = new FMSAlertAction(actionTitle, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDefault, new DMXSettingsFragment$3$$ExternalSyntheticLambda0(activity, 4));
                alert.actions.add(action);
                int cancelTitle = R.string.dmp_initial_mobile_data_alert_disable;
                action = new FMSAlertAction(cancelTitle, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleCancel, new DMXSettingsFragment$3$$ExternalSyntheticLambda0(activity, 5));
                alert.actions.add(action);
                ((DeviceInfo) instance.mWorkTaskExecutor).set(true);
                alert.show();
            } else if(!((DeviceInfo) instance.mConfiguration).get()) {
                int title = R.string.dmp_initial_automatic_updates_alert_title;
                int message = R.string.dmp_initial_automatic_updates_alert_message;
                FMSAlertController alert = new FMSAlertController(
                        activity,
                        title,
                        message,
                        FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet
                );
                int actionTitle = R.string.dmp_initial_automatic_updates_alert_disable;
                FMSAlertAction action = new FMSAlertAction(actionTitle, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDefault, new FMSAlertAction$FMSAlertActionHandler() {
                    @Override
                    public void handler() {
                        ((DeviceInfo) instance.mWorkDatabase).set(true);
                        activity.updateLaunchState();
                    }
                });
                alert.actions.add(action);
                int cancelTitle = R.string.dmp_initial_automatic_updates_alert_enable;
                action = new FMSAlertAction(cancelTitle, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleCancel, new FMSAlertAction$FMSAlertActionHandler() {
                    @Override
                    public void handler() {
                        ((DeviceInfo) instance.mWorkDatabase).set(false);
                        activity.updateLaunchState();
                    }
                });
                alert.actions.add(action);
                ((DeviceInfo) instance.mConfiguration).set(true);

                alert.show();
            } else {
                new Thread(new MCMainActivity$$ExternalSyntheticLambda7(activity, 6)).start();
            }
        }
    }
}
