/*
 * Forwards each newly selected install-progress page to the fragment so the matching dot indicator
 * is highlighted; scroll offsets and state changes are ignored.
 */
package com.zalnolin.moblcontent.ui.fragments;

import androidx.viewpager.widget.ViewPager$OnPageChangeListener;

public final class MCInitialInstallProgressFragment$1 implements ViewPager$OnPageChangeListener {

    public final MCInitialInstallProgressFragment fragment;

    public MCInitialInstallProgressFragment$1(MCInitialInstallProgressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        fragment.selectIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
