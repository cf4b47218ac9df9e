/*
 * Shows the application's profiles as a single-choice list of locations sorted by customer name
 * and checks the currently selected one. On a new choice it starts web authentication through the
 * activity with the chosen profile number, or shows an offline alert instead. The sorted list is
 * built once in the constructor, and its indices must match the radio cells created in
 * onViewCreated, because selectionDidChange maps a cell index back to a list entry.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.DMPApplication;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class DMXLocationSettingsFragment extends DMXBaseSettingsFragment implements DMXSettingsRadioGroup.Listener
{
    /**
     * Sorted copy of the profiles; position i backs radio cell i.
     */
    public final ArrayList locations;
    public DMXSettingsRadioGroup radioGroup;

    public DMXLocationSettingsFragment()
    {
        final Set profiles = DMPApplication.getInstance().getProfiles();
        this.locations = new ArrayList(profiles);
        // The sort key is customerName compared case-insensitively; entries without it sort as an
        // empty string, so they come first.
        Collections.sort(this.locations, Comparator.comparing((JsonObject location) -> location.has("customerName") ? location.get("customerName").getAsString() : "", String.CASE_INSENSITIVE_ORDER));
    }

    @Override public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        return layoutInflater.inflate(R.layout.fragment_dmx_location_settings, viewGroup, false);
    }

    @Override public final void onDestroyView() {
        // Undoes the addListener in onViewCreated so the group stops calling this fragment once
        // its view is gone.
        this.radioGroup.removeListener(this);
        super.onDestroyView();
    }

    @Override public final void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.radioGroup = view.findViewById(R.id.radioGroup);
        this.setTitle(this.getString(R.string.dmx_settings_title_location));
        final JsonObject selectedProfile = DMPApplication.getInstance().getSelectedProfile();
        final DMPMainActivity mainActivity = (DMPMainActivity)this.getActivity();
        int selectedButton = 0;
        for (int index = 0; index < this.locations.size(); ++index) {
            final JsonObject location = (JsonObject)this.locations.get(index);
            final String asString = location.has("customerName") ? location.get("customerName").getAsString() : "";
            final DMXSettingsRadioCell cell = new DMXSettingsRadioCell(mainActivity, (AttributeSet)null);
            cell.setText(asString);
            this.radioGroup.addView(cell);

            // Gson's JsonObject equality compares contents; if no entry matches, the first
            // location stays checked.
            if (Objects.equals(selectedProfile, location)) {
                selectedButton = index;
            }
        }

        this.radioGroup.addButtonsForGroup(this.radioGroup);
        this.radioGroup.addListener(this);
        this.radioGroup.selectButton(selectedButton);
        
        FMSFragment.addBottomInsetsToViewMargins(this.radioGroup);
    }

    @Override public final void selectionDidChange(final int index) {
        final DMPMainActivity mainActivity = (DMPMainActivity)this.getActivity();
        
        // The switch goes through mainActivity.auth0WebAuth, which is only attempted when FMSUtils
        // reports the device online.
        if (FMSUtils.isOnline()) {
            final JsonObject location = (JsonObject)this.locations.get(index);
            final HashMap<String, Object> hashMap = new HashMap<String, Object>();
            // The profile number is sent as an extra parameter keyed eis-currentProfNum.
            final String asString = location.get("profNumber").getAsString();
            if (asString != null) {
                hashMap.put("eis-currentProfNum", asString);
            }
            
            mainActivity.auth0WebAuth(null, "none", hashMap);

        } else {
            // Offline, the alert has a single cancel-style OK action with no handler, so
            // dismissing it does nothing else.
            final FMSAlertController fmsAlertController = new FMSAlertController(mainActivity, R.string.dmp_select_location_offline_alert_title, R.string.dmp_select_location_offline_alert_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            final FMSAlertAction fmsAlertAction = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
            fmsAlertController.actions.add(fmsAlertAction);
            fmsAlertController.show();
        }
    }
}
