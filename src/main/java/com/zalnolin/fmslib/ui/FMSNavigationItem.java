package com.zalnolin.fmslib.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * What the navigation bar shows for one fragment: its title or title view and its left and right
 * bar button items. Changes are shown at once when the fragment is on top of its navigation controller.
 */
public class FMSNavigationItem {
    public final FMSNavigationController navigationController;
    public String title;
    public View titleView;
    public ArrayList<View> leftItems = new ArrayList<>();
    public ArrayList<View> rightItems = new ArrayList<>();

    public FMSNavigationItem(final FMSNavigationController navigationController) {
        this.navigationController = navigationController;
    }

    public void setTitle(final String title) {
        this.title = title;
        updateNavigationBar();
    }

    public void setTitleView(final View titleView) {
        this.titleView = titleView;
        updateNavigationBar();
    }

    public void setLeftItems(final List<? extends View> items) {
        leftItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        updateNavigationBar();
    }

    public void setRightItems(final List<? extends View> items) {
        rightItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        updateNavigationBar();
    }

    public void updateNavigationBar() {
        if (navigationController != null && navigationController.navigationBar != null) {
            final FMSFragment topFragment = navigationController.getTopFragment();
            if (topFragment != null && topFragment.navigationItem == this) {
                navigationController.updateBars();
            }
        }
    }
}
