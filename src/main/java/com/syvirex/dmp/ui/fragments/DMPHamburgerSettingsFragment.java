/*
 * Builds the settings menu opened from the hamburger panel. Each row in the inflated layout pushes
 * its own settings fragment onto the navigation controller when tapped. Rows tied to a resource
 * flag or option count are hidden together with their separator. The right bar holds a single
 * close button that hands control back to the main activity's hamburger-close handling. All wiring
 * happens in onViewCreated, so every ID looked up there must exist in hamburger_settings_layout,
 * or findViewById returns null and the listener call throws.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class DMPHamburgerSettingsFragment extends DMPBaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class result is not used; this fragment supplies its own layout, inflated with
        // attachToRoot false because the framework attaches the returned view to the container
        // itself.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.hamburger_settings_layout, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout textSizeLayout = (LinearLayout)view.findViewById(R.id.textSizeLayout);
        textSizeLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPTextSizeSettingsFragment(), true);
            }
        });

        LinearLayout autoToCLayout = (LinearLayout)view.findViewById(R.id.autoToCLayout);
        autoToCLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPAutoToCSettingsFragment(), true);
            }
        });

        // The auto ToC row and its separator are hidden when the dmp_supports_auto_toc boolean
        // resource is false. The listener above is still attached, but a GONE view cannot be
        // tapped.
        if (!getResources().getBoolean(R.bool.dmp_supports_auto_toc)) {
            autoToCLayout.setVisibility(View.GONE);
            view.findViewById(R.id.autoToCSeparator).setVisibility(View.GONE);
        }

        LinearLayout storageOptionsLayout = (LinearLayout)view.findViewById(R.id.storageOptionsLayout);
        storageOptionsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPStorageOptionsSettingsFragment(), true);
            }
        });

        // With exactly one entry in install_options there is no storage choice to offer, so the
        // row and separator are hidden. Two or more entries keep it visible, and so does an empty
        // array, since only a length of 1 matches.
        if (getResources().getStringArray(R.array.install_options).length == 1) {
            storageOptionsLayout.setVisibility(View.GONE);
            view.findViewById(R.id.storageOptionsSeparator).setVisibility(View.GONE);
        }

        LinearLayout updateSettingsLayout = (LinearLayout)view.findViewById(R.id.updateSettingsLayout);
        updateSettingsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPUpdateSettingsFragment(), true);
            }
        });

        LinearLayout notificationsLayout = (LinearLayout)view.findViewById(R.id.notificationsLayout);
        notificationsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPNotificationsSettingsFragment(), true);
            }
        });

        // Notification settings are shown only when dmp_supports_update_notifications is true.
        // Otherwise the row and its separator go away together, so no stray divider is left
        // behind.
        if (!getResources().getBoolean(R.bool.dmp_supports_update_notifications)) {
            notificationsLayout.setVisibility(View.GONE);
            view.findViewById(R.id.notificationsSeparator).setVisibility(View.GONE);
        }

        LinearLayout darkModeLayout = (LinearLayout)view.findViewById(R.id.darkModeLayout);
        darkModeLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                getNavigationController().push(new DMPDarkModeSettingsFragment(), true);
            }
        });

        // Dark mode follows the same pattern, keyed on the dmp_supports_dark_mode resource.
        if (!getResources().getBoolean(R.bool.dmp_supports_dark_mode)) {
            darkModeLayout.setVisibility(View.GONE);
            view.findViewById(R.id.darkModeSeparator).setVisibility(View.GONE);
        }

        setTitle("Settings");
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    /**
     * Builds a new one-item list on each call. The close handler casts the host to
     * DMPMainActivity, so it throws ClassCastException under any other activity.
     */
    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<FMSBarButtonItem>();

        FMSBarButtonItem item = newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPMainActivity activity = (DMPMainActivity)getActivity();
                activity.handleHamburgerClose();
            }
        });
        items.add(item);

        return items;
    }
}
