/*
 * Common base for the app's fragments, built on FMSFragment. newInstance creates a subclass by
 * reflection and gives it a title and arguments. When a navigation controller is present,
 * onViewCreated puts a logo in the navigation bar that pops back to the root fragment, fills the
 * right side from the overridable getRightItems hook and shows the bar. Subclasses build their
 * buttons with the new…BarButtonItem helpers, and every resume rebuilds the activity's options
 * menu.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;

import java.util.ArrayList;
import java.util.List;

public abstract class DMPBaseFragment extends FMSFragment {

    protected String mFragmentTitle;

    /**
     * <p>Given a class, title and a bundle, instantiate an instance of DMPBaseFragment.
     * Returns null if the class cannot be instantiated.</p>
     */
    public static DMPBaseFragment newInstance(@NonNull Class<? extends DMPBaseFragment> clazz, String title, Bundle args) {
        // The class needs an accessible no-argument constructor; an abstract class, a missing
        // constructor or a private one all land in the catch and yield null, so callers must check
        // the result.
        DMPBaseFragment fragment = null;

        try {
            fragment = clazz.newInstance();
            fragment.setFragmentTitle(title);
            fragment.setArguments(args);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the options menu each time this fragment comes back to the front.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Navigation bar setup runs before super.onViewCreated and only when this fragment sits in
        // an FMSNavigationController; otherwise the bar is left as it is.
        Context context = getActivity();
        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            FMSNavigationItem navigationItem = getNavigationItem();
            ImageView dmpLogo = new ImageView(context);
            dmpLogo.setImageDrawable(getResources().getDrawable(R.drawable.dmp_logo));
            dmpLogo.setColorFilter(ContextCompat.getColor(context, R.color.fmsTintColor));
            DMPApplication.getInstance().clearTintOnImageViewIfNecessary(dmpLogo);
            int width = getResources().getDimensionPixelSize(R.dimen.dmp_logo_width_navigation_bar);
            int height = getResources().getDimensionPixelSize(R.dimen.dmp_logo_height_navigation_bar);
            ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(width, height);
            // The margins are 2 raw pixels on each side, not scaled for density.
            margins.setMargins(2,2,2,2);
            dmpLogo.setLayoutParams(margins);
            dmpLogo.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    // The controller is looked up again at click time rather than captured; if it
                    // is null, the click does nothing.
                    FMSNavigationController navigationController = getNavigationController();
                    if (navigationController != null) {
                        navigationController.popToRootFragment(true);
                    }
                }
            });
            navigationItem.setTitleView(dmpLogo);
            // getRightItems is called here, during view creation, while the listeners it returns
            // run later on click.
            navigationItem.setRightItems(getRightItems());
            navigationController.setNavigationBarHidden(false, false);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    protected List<FMSBarButtonItem> getRightItems() {
        // By default there are no right-side buttons.
        return new ArrayList<>();
    }

    /**
     * These three helpers read getActivity, so they must be called while attached; close uses a
     * localized label, while search and more use fixed English labels.
     */
    protected FMSBarButtonItem newCloseBarButtonItem(final FMSDebouncingOnClickListener onClickListener) {
        Activity activity = getActivity();
        return new FMSBarButtonItem(activity, activity.getResources().getDrawable(R.drawable.fms_x), activity.getString(R.string.fms_close), onClickListener);
    }

    protected FMSBarButtonItem newSearchBarButtonItem(final FMSDebouncingOnClickListener onClickListener) {
        Activity activity = getActivity();
        return new FMSBarButtonItem(activity, activity.getResources().getDrawable(R.drawable.fms_search), "Search", onClickListener);
    }

    protected FMSBarButtonItem newVerticalMoreBarButtonItem(final FMSDebouncingOnClickListener onClickListener) {
        Activity activity = getActivity();
        return new FMSBarButtonItem(activity, activity.getResources().getDrawable(R.drawable.fms_vertical_more_indicator), "More", onClickListener);
    }

    public String getFragmentTitle() {
        return mFragmentTitle;
    }

    public void setFragmentTitle(String fragmentTitle) {
        this.mFragmentTitle = fragmentTitle;
    }

}
