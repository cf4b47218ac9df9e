/*
 * Base for the app's screens. newInstance builds a subclass by reflection and gives it a title and
 * arguments. When the fragment sits in a navigation controller, onViewCreated puts a tinted logo
 * in the title slot and installs the right bar items that subclasses supply by overriding
 * getRightItems. The new...BarButtonItem helpers build 40 dp bar buttons from layouts or drawables
 * for those overrides, and onResume only refreshes the activity's options menu.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXBarButtonItemImageView;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;

import io.sentry.PropagationContext;

import java.util.ArrayList;

public abstract class MCBaseFragment extends FMSFragment {
    /**
     * Set by newInstance before the arguments are attached.
     */
    public String mFragmentTitle;

    /**
     * cls needs an accessible no-argument constructor. If reflection fails with
     * IllegalAccessException or InstantiationException, the stack trace is printed and null is
     * returned; other exceptions propagate.
     */
    public static MCBaseFragment newInstance(Class<? extends MCBaseFragment> cls, String str, Bundle bundle) {
        MCBaseFragment mCBaseFragment = null;
        try {
            mCBaseFragment = cls.newInstance();
            mCBaseFragment.mFragmentTitle = str;
            mCBaseFragment.setArguments(bundle);
            return mCBaseFragment;
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
            return mCBaseFragment;
        }
    }

    @Override // com.zalnolin.fmslib.ui.FMSFragment, androidx.fragment.app.Fragment
    public void onResume() {
        // Setting mCalled satisfies the framework's check that the superclass method ran. The menu
        // is rebuilt only while the fragment is attached to an activity.
        this.mCalled = true;
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override // com.zalnolin.fmslib.ui.FMSFragment, androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        // When a navigation controller exists, the activity must be non-null, because it supplies
        // the logo's context and tint color.
        Context activity = getActivity();
        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            PropagationContext navigationItem = getNavigationItem();
            ImageView imageView = new ImageView(activity);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.dmp_logo));
            imageView.setColorFilter(activity.getColor(R.color.fmsTintColor));
            int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.dmp_logo_width_navigation_bar);
            int dimensionPixelSize2 = getResources().getDimensionPixelSize(R.dimen.dmp_logo_height_navigation_bar);
            ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(dimensionPixelSize, dimensionPixelSize2);
            // These margins are 2 raw pixels each, not converted from dp.
            marginLayoutParams.setMargins(2, 2, 2, 2);
            imageView.setLayoutParams(marginLayoutParams);
            imageView.setOnClickListener(new DMXDynaAIHistoryView$1(this, 17));
            // Logo becomes the title view, then the right items are set; bars refresh after each
            navigationItem.baggage = imageView;
            FMSNavigationController itemController = (FMSNavigationController) navigationItem.traceId;
            itemController.updateBars();
            ArrayList rightItems = getRightItems();
            // A copy is stored, so later changes to the list that getRightItems returned do not
            // reach the bar.
            navigationItem.parentSpanId = new ArrayList<>(rightItems);
            itemController.updateBars();
            navigationController.setNavigationBarHidden(false);
        }
        // The superclass runs only after the bars are configured.
        super.onViewCreated(view, bundle);
    }

    /**
     * By default there are no right items; subclasses override this to add buttons.
     */
    public ArrayList<FMSBarButtonItem> getRightItems() {
        return new ArrayList<>();
    }

    public final FMSBarButtonItem newClassicSearchBarButtonItem(FMSDebouncingOnClickListener fMSDebouncingOnClickListener) {
        // Each helper needs getActivity to return a non-null FMSActivity; any other activity type
        // throws at the cast.
        FMSActivity fMSActivity = (FMSActivity) getActivity();
        DMXBarButtonItemImageView dMXBarButtonItemImageView = (DMXBarButtonItemImageView) LayoutInflater.from(fMSActivity).inflate(R.layout.dmx_bar_button_classic_search, (ViewGroup) null, false);
        FMSBarButtonItem newBarButtonItem = new FMSBarButtonItem(fMSActivity, dMXBarButtonItemImageView);
        newBarButtonItem.setEnabled(true);
        newBarButtonItem.setOnClickListener(fMSDebouncingOnClickListener);
        // The button is a 40 dp square with 5 dp of margin on its left; the Dyna AI variant puts
        // the 5 dp on its right instead.
        int dpToPx = FMSDate.dpToPx(fMSActivity, 40.0f);
        int dpToPx2 = FMSDate.dpToPx(fMSActivity, 5.0f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx, dpToPx);
        layoutParams.leftMargin = dpToPx2;
        dMXBarButtonItemImageView.setLayoutParams(layoutParams);
        return newBarButtonItem;
    }

    public final FMSBarButtonItem newCloseBarButtonItem(FMSDebouncingOnClickListener fMSDebouncingOnClickListener) {
        FMSActivity fMSActivity = (FMSActivity) getActivity();
        // Unlike the other helpers, this one builds from the fms_x drawable instead of an inflated
        // layout, so no size is set here.
        return new FMSBarButtonItem(fMSActivity, fMSActivity.getResources().getDrawable(R.drawable.fms_x), fMSDebouncingOnClickListener);
    }

    public final FMSBarButtonItem newDynaAIBarButtonItem(FMSDebouncingOnClickListener fMSDebouncingOnClickListener) {
        FMSActivity fMSActivity = (FMSActivity) getActivity();
        DMXBarButtonItemImageView dMXBarButtonItemImageView = (DMXBarButtonItemImageView) LayoutInflater.from(fMSActivity).inflate(R.layout.dmx_bar_button_dyna_ai, (ViewGroup) null, false);
        FMSBarButtonItem newBarButtonItem = new FMSBarButtonItem(fMSActivity, dMXBarButtonItemImageView);
        newBarButtonItem.setEnabled(true);
        newBarButtonItem.setOnClickListener(fMSDebouncingOnClickListener);
        int dpToPx = FMSDate.dpToPx(fMSActivity, 40.0f);
        int dpToPx2 = FMSDate.dpToPx(fMSActivity, 5.0f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx, dpToPx);
        layoutParams.rightMargin = dpToPx2;
        dMXBarButtonItemImageView.setLayoutParams(layoutParams);
        return newBarButtonItem;
    }

    public final FMSBarButtonItem newDynaAIPanelBarButtonItem(FMSDebouncingOnClickListener fMSDebouncingOnClickListener) {
        FMSActivity fMSActivity = (FMSActivity) getActivity();
        DMXBarButtonItemImageView dMXBarButtonItemImageView = (DMXBarButtonItemImageView) LayoutInflater.from(fMSActivity).inflate(R.layout.dmx_bar_button_dyna_ai_panel, (ViewGroup) null, false);
        FMSBarButtonItem newBarButtonItem = new FMSBarButtonItem(fMSActivity, dMXBarButtonItemImageView);
        newBarButtonItem.setEnabled(true);
        newBarButtonItem.setOnClickListener(fMSDebouncingOnClickListener);
        int dpToPx = FMSDate.dpToPx(fMSActivity, 40.0f);
        // Uses the same 40 dp square as the others, but with no margin.
        dMXBarButtonItemImageView.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx, dpToPx));
        return newBarButtonItem;
    }
}
