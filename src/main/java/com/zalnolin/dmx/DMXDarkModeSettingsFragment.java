/*
 * Appearance settings screen that links a stored night mode preference to a three-button radio
 * group. onCreateView builds the preference accessor from the shared Store under the key
 * "nightMode". onViewCreated reads the stored value, registers this fragment as the group's
 * listener and selects the matching button. onDestroyView removes the listener. Each selection
 * stores the mode, applies it process-wide through AppCompatDelegate, then restarts the main
 * activity if one is attached.
 */
package com.zalnolin.dmx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.room.RoomOpenHelper;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.google.firebase.messaging.Store;

public class DMXDarkModeSettingsFragment extends DMXBaseSettingsFragment implements DMXSettingsRadioGroup.Listener {
    /**
     * Created in onCreateView, which runs before onViewCreated reads it; reading it before that
     * point would dereference null.
     */
    public RoomOpenHelper nightMode;
    public DMXSettingsRadioGroup radioGroup;

    @Nullable
    @Override
    public final View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Store store = Store.getInstance();

        nightMode = new RoomOpenHelper(-1, 4, store.store, "nightMode");

        return inflater.inflate(R.layout.fragment_dmx_dark_mode_settings, container, false);
    }

    @Override
    public final void onDestroyView () {
        // radioGroup is assigned in onViewCreated, so this relies on that step having run.
        // Removing the listener stops callbacks into a fragment whose view is gone.
        radioGroup.removeListener(this);

        super.onDestroyView();
    }

    @Override
    public final void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Button 0 is the fallback for MODE_NIGHT_FOLLOW_SYSTEM or any other stored value. For
        // example, a stored MODE_NIGHT_YES selects button 2. These indices match the cases in
        // selectionDidChange.
        int selectedButton = 0;
        int nightModeValue = nightMode.get();

        switch (nightModeValue) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                selectedButton = 1;
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                selectedButton = 2;
                break;
            default:
                break;
        }

        radioGroup = view.findViewById(R.id.radioGroup);
        radioGroup.addListener(this);
        radioGroup.selectButton(selectedButton);

        FMSFragment.addBottomInsetsToViewMargins(radioGroup);

        setTitle(getString(R.string.dmx_settings_title_appearance));
    }

    @Override
    public final void selectionDidChange (int selection) {
        // Every branch stores the mode before applying it, then restarts the activity. The cast
        // means a host activity that is not an MCMainActivity throws ClassCastException here.
        switch (selection) {
            case 0:
                nightMode.set(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

                MCMainActivity mainActivity = (MCMainActivity) getActivity();

                if (mainActivity != null) {
                    mainActivity.restartActivity();
                }
                break;
            case 1:
                nightMode.set(AppCompatDelegate.MODE_NIGHT_NO);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                MCMainActivity mainActivity2 = (MCMainActivity) getActivity();

                if (mainActivity2 != null) {
                    mainActivity2.restartActivity();
                }
                break;
            case 2:
                nightMode.set(AppCompatDelegate.MODE_NIGHT_YES);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

                MCMainActivity mainActivity3 = (MCMainActivity) getActivity();

                if (mainActivity3 != null) {
                    mainActivity3.restartActivity();
                }
                break;
            default:
                // Any other selection is used as the night mode value itself
                nightMode.set(selection);
                AppCompatDelegate.setDefaultNightMode(selection);

                MCMainActivity mainActivity4 = (MCMainActivity) getActivity();

                if (mainActivity4 != null) {
                    mainActivity4.restartActivity();
                }
                break;
        }
    }
}
