/*
 * Base for the EDD calculator screens. It shows the navigation toolbar each time the screen
 * appears, offers a Home toolbar button that pops back to the root fragment, and puts the stored
 * fragment title in the navigation item.
 */
package com.zalnolin.acog.eddcalculator.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;

import java.util.ArrayList;

public class EDDBaseFragment extends DMPBaseFragment {

    private String mFragmentTitle = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is read here, when the view is created, so setFragmentTitle must be called
        // before this point for it to show.
        getNavigationItem().setTitle(getFragmentTitle());
    }

    @Override
    public ArrayList<FMSBarButtonItem> getToolbarItems() {
        ArrayList<FMSBarButtonItem> buttonItems = new ArrayList<>();

        Activity activity = getActivity();
        // Without an attached activity there are no resources to build the button from, so an
        // empty list is returned.
        if (activity != null) {
            FMSBarButtonItem buttonItem = new FMSBarButtonItem(activity,
                    activity.getResources().getDrawable(R.drawable.fms_home), "Home",
                    new FMSDebouncingOnClickListener() {
                        public void doClick(View v) {
                            FMSNavigationController nc = getNavigationController();
                            if (nc != null) {
                                nc.popToRootFragment(true);
                            }
                        }
                    });

            buttonItems.add(buttonItem);
        }

        return buttonItems;
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);

        // getNavigationController can return null, so the toolbar is only shown when a controller
        // exists.
        FMSNavigationController navigationController = getNavigationController();
        if(navigationController != null) {
            navigationController.setToolbarHidden(false);
        }
    }

    @Override
    public String getFragmentTitle() {
        return mFragmentTitle;
    }

    @Override
    public void setFragmentTitle(String fragmentTitle) {
        mFragmentTitle = fragmentTitle;
    }
}
