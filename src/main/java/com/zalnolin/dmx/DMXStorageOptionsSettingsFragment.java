/*
 * Settings screen where the user chooses how much content is stored offline: online only, light or
 * full install. Each choice is a DMXSettingsRadioCell added to a DMXSettingsRadioGroup. When first
 * shown, or while any size total is still zero, it asks the server for sizes of every content id
 * and adds them into three totals, and updates the labels once all are nonzero. A user selection
 * is mapped back to a mode number, the saved mode's button is reselected without notifying
 * listeners, and a confirmation alert offering Cancel or OK is shown.
 */
package com.zalnolin.dmx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedDispatcherOnBackPressedEventInputLambda0;
import androidx.fragment.app.FragmentLambda0;
import androidx.room.RoomOpenHelper;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCContentSizesResponseListener;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.net.response.MCContentSizesResponse;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.updates.model.MCEnvironment;
import com.google.android.material.sidesheet.SideSheetBehaviorLambda0;
import com.google.firebase.messaging.Store;

import io.sentry.hints.SessionStartHint;
import io.sentry.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class DMXStorageOptionsSettingsFragment extends DMXBaseSettingsFragment implements DMXSettingsRadioGroup.Listener {

    /**
     * Maps mode numbers 1 to 3 to radio button positions. It is filled only for options present in
     * the string array.
     */
    public HashMap buttonIndexForMode;
    public FMSTextView completeSizeTextView;
    public RoomOpenHelper currentOperatingMode;
    public DeviceInfo forceFullDownloadNextUpdate;
    public FMSTextView minimalSizeTextView;
    public RoomOpenHelper newOperatingMode;
    public FMSTextView partialSizeTextView;
    public DMXSettingsRadioGroup radioGroup;
    /**
     * The three totals are zero until sizes have arrived. A zero in any of them makes onResume
     * request sizes again and keeps setButtonsText from acting.
     */
    public long sizeAll;
    public long sizeLite;
    public long sizeWithoutImage;

    public SessionStartHint telemetry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentOperatingMode = Store.getInstance().provideCurrentOperatingMode();
        newOperatingMode = Store.getInstance().provideNewOperatingMode();
        forceFullDownloadNextUpdate = Store.getInstance().provideForceFullDownloadNextUpdatePreferences();
        telemetry = SessionStartHint.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_dmx_storage_settings, container, false);
    }

    @Override
    public void onDestroyView() {
        // The fragment stops listening before its view goes, so the old group keeps no reference
        // to it.
        radioGroup.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure we have all three sizes

        if (sizeAll != 0 && sizeWithoutImage != 0 && sizeLite != 0) {
            this.setButtonsText();
            return;
        }

        MCApplication app = MCApplication.getInstance();
        LinkedHashSet<String> contentIds = app.getContentIds();

        // The totals are reset before requesting, so that responses from an earlier, incomplete
        // round are not counted twice.
        sizeAll = 0;
        sizeWithoutImage = 0;
        sizeLite = 0;

        // One request goes out per content id, and each response adds its share. With two ids each
        // reporting shared assets 10, lite 5, full 20 and image 100, the totals end at 30, 60 and
        // 260. setButtonsText runs after every response.
        for (String contentId : contentIds) {
            MCProtocol.sendContentSizesRequest(new FMSWebserviceCommonRequestPayload(new MCEnvironment(contentId)), new MCContentSizesResponseListener() {
                @Override
                public void contentSizesWasSuccessful(MCContentSizesResponse res) {
                    MCContentSizesResponse.Assets assets = res.assets;
                    long sharedAssets = assets.calculator + assets.script + assets.thumbnail + assets.css;

                    synchronized (this) {
                        sizeLite += sharedAssets + res.databases.lite;
                        sizeWithoutImage += sharedAssets + res.databases.full;
                        sizeAll += sharedAssets + res.databases.full + assets.image;
                    }

                    setButtonsText();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MCMainActivity activity = (MCMainActivity)getActivity();

        radioGroup = view.findViewById(R.id.radioGroup);

        String[] buttons = getResources().getStringArray(R.array.mc_install_options);
        // The stored ordinal is turned into a mode number 1 to 3, which is used for logging and
        // for choosing the initial button.
        int mode = LogUtils.operatingModeWithOrdinal(currentOperatingMode.get());

        this.buttonIndexForMode = new HashMap();

        FMSLog.i("MCStorageOptionsSettingsFragment.onViewCreated: currentOperatingMode is " + LogUtils.modeToString(mode));

        // Modes: 1 = minimal, 2 = partial, 3 = complete
        int buttonIndex = 0;
        for (String option : buttons) {
            // The cell title is kept as the size text view for its mode. selectionDidChange later
            // compares these references to tell which mode a cell stands for.
            DMXSettingsRadioCell cell = new DMXSettingsRadioCell(activity, null);
            if (option.equals("minimal")) {
                buttonIndexForMode.put(1, buttonIndex);
                minimalSizeTextView = cell.getTextView();

                cell.setText("Online Only");
                cell.setDetailText("The app will only work while connected to the Internet.");

                buttonIndex += 1;
            } else if (option.equals("partial")) {
                buttonIndexForMode.put(2, buttonIndex);
                partialSizeTextView = cell.getTextView();

                cell.setText("Light install");
                cell.setDetailText("Store all text content on your device. The app will work without an Internet connection but won't have full-resolution images.");

                buttonIndex += 1;
            } else if (option.equals("complete")) {
                buttonIndexForMode.put(3, buttonIndex);
                completeSizeTextView = cell.getTextView();

                cell.setText("Full install");
                cell.setDetailText("Store all content on your device, including full-resolution images. The app will work without an Internet connection.");
                cell.setTertiaryText("Recommended");

                buttonIndex += 1;
            }

            // Every option gets a cell, even one whose name matches none of the three above.
            radioGroup.addView(cell);
        }

        // The cells are added after inflation, so onFinishInflate never saw their radio buttons.
        // This walk registers them with the group.
        radioGroup.addButtonsForGroup(radioGroup);
        radioGroup.addListener(this);

        // This selects the saved mode through selectButton, so listeners are not notified and no
        // confirmation alert is shown on open.
        this.selectButtonForMode(mode);
        this.setTitle(this.getString(R.string.dmx_settings_title_storage));

        FMSFragment.addBottomInsetsToViewMargins(radioGroup);
    }

    public void selectButtonForMode(int mode) {
        // The mode must be a key put in onViewCreated. The unboxed value is a button position.
        radioGroup.selectButton((int)buttonIndexForMode.get(mode));
    }

    @Override
    public void selectionDidChange(int index) {
        // The group reports a radio button index. This assumes the nth cell among the group's
        // children holds the nth button.
        ArrayList<DMXSettingsRadioCell> cells = new ArrayList<>();
        for (int i = 0, N = radioGroup.getChildCount(); i < N; ++i) {
            View child = radioGroup.getChildAt(i);
            if (child instanceof DMXSettingsRadioCell) {
                cells.add((DMXSettingsRadioCell)child);
            }
        }

        DMXSettingsRadioCell cell = index < cells.size() ? cells.get(index) : null;
        if (cell == null) {
            return;
        }

        FMSTextView textView = cell.getTextView();

        // The mode is found by comparing cell title references rather than positions, so it does
        // not depend on the order of the options.
        if (textView == minimalSizeTextView) {
            this.showConfirmationAlert(1);
        } else if (textView == partialSizeTextView) {
            this.showConfirmationAlert(2);
        } else if (textView == completeSizeTextView) {
            this.showConfirmationAlert(3);
        }
    }

    public void setButtonsText() {
        // Partial totals are never shown. Nothing happens until every total has a nonzero value.
        if (sizeAll == 0 || sizeWithoutImage == 0 || sizeLite == 0) {
            return;
        }

        runOnUiThread(new FragmentLambda0(this, 16));
    }

    public void showConfirmationAlert(final int newOffliningMode) {
        // The buttons are reset to show the new mode, with listeners suppressed, before the alert
        // is built. This is done even when the fragment has no activity and no alert can be shown.
        this.selectButtonForMode(newOffliningMode);

        FMSActivity activity = (FMSActivity)getActivity();
        if (activity == null) {
            return;
        }

        FMSAlertController controller = new FMSAlertController(activity, R.string.update_option_changed_title, R.string.update_option_changed_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        FMSAlertAction cancelAction = new FMSAlertAction("Cancel", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, new OnBackPressedDispatcherOnBackPressedEventInputLambda0(this, 9));

        controller.actions.add(cancelAction);

        // The OK action is given the chosen mode, and it is styled as destructive.
        FMSAlertAction action = new FMSAlertAction("OK", FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, new SideSheetBehaviorLambda0(this, newOffliningMode));
        controller.actions.add(action);

        controller.show();
    }

}
