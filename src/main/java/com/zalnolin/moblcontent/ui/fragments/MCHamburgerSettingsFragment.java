/*
 * Settings menu screen that wires each row of its layout to an MCHamburgerSettingsClickListener,
 * whose id decides the screen pushed when the row is tapped. The close button uses id 5, which
 * falls to the listener's default branch and closes the hamburger menu. Some rows are hidden at
 * setup rather than removed from the layout.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;

import java.util.ArrayList;
import java.util.List;

public class MCHamburgerSettingsFragment extends MCBaseFragment {
    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        rightItems.add(newCloseBarButtonItem(new MCHamburgerSettingsClickListener(this, 5)));
        return rightItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.hamburger_settings_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Ids passed below must match the switch in MCHamburgerSettingsClickListener: 0 text size,
        // 1 storage, 2 updates, 3 notifications, 4 dark mode.
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.textSizeLayout);
        linearLayout.setOnClickListener(new MCHamburgerSettingsClickListener(this, 0));

        // The autoToC row and its separator are always hidden and get no click listener.
        linearLayout = (LinearLayout) view.findViewById(R.id.autoToCLayout);
        linearLayout.setVisibility(View.GONE);
        view.findViewById(R.id.autoToCSeparator).setVisibility(View.GONE);

        linearLayout = (LinearLayout) view.findViewById(R.id.storageOptionsLayout);
        linearLayout.setOnClickListener(new MCHamburgerSettingsClickListener(this, 1));

        // A single install option hides the storage row and its separator; the listener stays
        // attached, but a GONE view takes no taps.
        if (getResources().getStringArray(R.array.mc_install_options).length == 1) {
            linearLayout.setVisibility(View.GONE);
            view.findViewById(R.id.storageOptionsSeparator).setVisibility(View.GONE);
        }

        linearLayout = (LinearLayout) view.findViewById(R.id.updateSettingsLayout);
        linearLayout.setOnClickListener(new MCHamburgerSettingsClickListener(this, 2));

        linearLayout = (LinearLayout) view.findViewById(R.id.notificationsLayout);
        linearLayout.setOnClickListener(new MCHamburgerSettingsClickListener(this, 3));

        linearLayout = (LinearLayout) view.findViewById(R.id.darkModeLayout);
        linearLayout.setOnClickListener(new MCHamburgerSettingsClickListener(this, 4));

        setTitle("Settings");
    }
}
