/*
 * Connects tab changes in a TabLayout to the authentication fragment held in target: selecting a
 * tab hides the keyboard, pages the fragment's pager to that tab's position and marks the tab
 * selected, while unselecting marks it back.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSDevice;
import com.google.android.material.tabs.TabLayout;

public final class DMPAuthenticationFragmentClosure2 implements TabLayout.OnTabSelectedListener {
    public final int classId;
    /**
     * Each callback casts this to DMPAuthenticationFragment, so any other type throws
     * ClassCastException.
     */
    public final Object target;

    public DMPAuthenticationFragmentClosure2(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        DMPAuthenticationFragment fragment = (DMPAuthenticationFragment) target;
        // Does nothing while the fragment has no activity, such as after it is detached.
        if (fragment.getActivity() != null) {
            FMSDevice.hideVirtualKeyboard(fragment.vPager);
            fragment.vPager.setCurrentItem(tab.getPosition());
            fragment.setupTab(tab, true);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ((DMPAuthenticationFragment) target).setupTab(tab, false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
