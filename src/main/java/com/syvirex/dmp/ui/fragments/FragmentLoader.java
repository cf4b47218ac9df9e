package com.syvirex.dmp.ui.fragments;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSFragment;

public class FragmentLoader {
    public final class FRAGMENT_NAME {
        final static public String HOME = "HOME";
    }

    /**
     * The activity must be a DMPMainActivity, or the cast throws ClassCastException.
     */
    public static void startFragment(FragmentActivity activity, FMSFragment aFragment) {
        ((DMPMainActivity) activity).getNavigationController().push(aFragment, true);
    }


    /********************************************************************************
     * Replaces the current fragment stack with the given fragment as its root.
     * Does nothing if the fragment is null.
     *
     * @param aFragment  The new root fragment.
     *****************************************************************************************/
    public static void replaceFragment(FragmentActivity activity, FMSFragment aFragment) {
        // The cast runs before the null check, so a wrong activity type fails even when aFragment
        // is null.
        DMPMainActivity dmpMainActivity = (DMPMainActivity) activity;
        if (aFragment != null) {
            dmpMainActivity.setRootFragment(aFragment);
        }
    }
}
