/*
 * Settings screen with one switch that shows and edits the open-topic-to-index setting in
 * DMPUserSettings. A close button in the navigation bar passes control back to
 * DMPMainActivity.handleHamburgerClose. The bottom bar is hidden while this screen is pushed.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class DMPAutoToCSettingsFragment extends DMPBaseFragment {

    Switch automaticallyShowToC;
    public DMPUserSettings userSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The settings singleton is fetched here, before the view exists, so onViewCreated can
        // read it.
        userSettings = DMPUserSettings.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the root's layout_ attributes in the XML are not resolved
        // against the container.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_auto_toc_settings, null, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The switch is set from the stored value before its listener is attached, so that first
        // setting writes nothing back; after that, every toggle saves at once.
        automaticallyShowToC = (Switch) view.findViewById(R.id.settings_auto_toc_toggle);
        //set the toggle based on what is stored in preferences
        automaticallyShowToC.setChecked(userSettings.shouldOpenTopicToIndex());
        //set up toggle listener
        automaticallyShowToC.setOnCheckedChangeListener(((buttonView, isChecked) -> userSettings.setOpenTopicToIndex(isChecked))
        );
        // Runs after super.onViewCreated has already set up the navigation item and its right-side
        // buttons.
        getNavigationItem().setTitle(getString(R.string.hamburger_auto_toc));
    }


    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<>();
        // The close action delegates to DMPMainActivity.handleHamburgerClose, so the host must be
        // that activity.
        items.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity)getActivity()).handleHamburgerClose();
            }
        }));
        return items;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() { return true; }

}
