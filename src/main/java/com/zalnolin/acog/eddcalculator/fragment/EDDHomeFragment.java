/*
 * Shows the EDD home screen with a list of calculators. Each one opens an EDDCalculatorFragment,
 * pushed on the navigation controller, with its own title and with the calculator's
 * UIUtility.Calculators ordinal as the "type" argument. There are also buttons that open the about
 * page for each calculator, a link to the committee opinion, and an About button in the navigation
 * bar. The root view is inflated once and reused, and listeners are attached in onViewCreated
 * after onCreateView has returned it.
 */
package com.zalnolin.acog.eddcalculator.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;

public class EDDHomeFragment extends EDDBaseFragment{

        private View mInflateView;
        private Context mContext;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState){

            // The inflated view is kept across recreation. A reused view is detached from its old
            // parent first, since a view can only have one parent.
            if (mInflateView == null) {
                mInflateView = inflater.inflate(R.layout.edd_home_layout,null,false);
                mContext = getActivity();

            } else {
                // fragment has already inflated
                if (mInflateView.getParent() != null) {
                    ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
                }
            }

            return mInflateView;
        }


        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // mInflateView is the view just returned by onCreateView, so this lookup works after
            // either a first or a reused inflation.
            View homeContainer = mInflateView.findViewById(R.id.edd_home_layout);
            UIUtility.makeProperContentWidth(mContext,homeContainer);
            setupUIListeners();

            // The About button goes straight into the navigation item's right items and always
            // opens the general edd_about page, with true as the second argument.
            FMSBarButtonItem rightButton = new FMSBarButtonItem(getActivity(),
                    getResources().getDrawable(R.drawable.fms_i), "About",
                    new FMSDebouncingOnClickListener() {
                        public void doClick(View v) {
                            DMPMainActivity activity = (DMPMainActivity) getActivity();
                            if (activity != null) {
                                activity.showEDDAboutFragment("edd_about",true);
                            }
                        }
                    });

            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
            rightItems.add(rightButton);
            getNavigationItem().setRightItems(rightItems);
        }

        private void setupUIListeners(){

            // Each calculator click also records an analytics entry naming the calculator chosen.
            mInflateView.findViewById(R.id.edd_calc_lmp).setOnClickListener(view -> {

                Bundle bundle = new Bundle();
                bundle.putInt("type", UIUtility.Calculators.LMP.ordinal());
                DMPBaseFragment lmpFragment = EDDCalculatorFragment.newInstance(EDDCalculatorFragment.class,getString(R.string.edd_lmp_calc_title),bundle);
                getNavigationController().push(lmpFragment, true);
                FMSAnalyticsManager.addEntry("edd_based_on_lmp");
            });

            mInflateView.findViewById(R.id.edd_calc_art).setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putInt("type", UIUtility.Calculators.ART.ordinal());
                DMPBaseFragment artFragment =  EDDCalculatorFragment.newInstance(EDDCalculatorFragment.class,getString(R.string.edd_art_calc_title),bundle);
                getNavigationController().push(artFragment, true);
                FMSAnalyticsManager.addEntry("edd_based_on_art");
            });

            // The "date gest" row opens DAY_GEST and the "gest date" row opens GEST_DAY. The about
            // keys below follow the same pairing as getAboutInfoAccordingToCalculator in
            // EDDCalculatorFragment: target_date for DAY_GEST and gestation_age for GEST_DAY.
            mInflateView.findViewById(R.id.edd_calc_date_gest).setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putInt("type", UIUtility.Calculators.DAY_GEST.ordinal());
                DMPBaseFragment dateGestFragment = EDDCalculatorFragment.newInstance(EDDCalculatorFragment.class,getString(R.string.edd_date_gest_calc_title),bundle);
                getNavigationController().push(dateGestFragment, true);
                FMSAnalyticsManager.addEntry("edd_ga_for_a_target_date");
            });

            mInflateView.findViewById(R.id.edd_calc_gest_date).setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putInt("type", UIUtility.Calculators.GEST_DAY.ordinal());
                DMPBaseFragment gestDateFragment = EDDCalculatorFragment.newInstance(EDDCalculatorFragment.class,getString(R.string.edd_gest_date_calc_title),bundle);
                getNavigationController().push(gestDateFragment, true);
                FMSAnalyticsManager.addEntry("edd_target_date_for_a_ga");
            });

            mInflateView.findViewById(R.id.edd_calc_ultra).setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putInt("type", UIUtility.Calculators.ULTRA.ordinal());
                DMPBaseFragment eddUltraFragment = EDDCalculatorFragment.newInstance(EDDCalculatorFragment.class,getString(R.string.edd_ultra_calc_title),bundle);
                getNavigationController().push(eddUltraFragment, true);
                FMSAnalyticsManager.addEntry("edd_based_on_ultrasound");
            });

            // The committee opinion is only shown while the fragment is attached to an activity.
            mInflateView.findViewById(R.id.edd_calc_comitee_link).setOnClickListener(view -> {
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.showEDDCommitteeOpinion();
                }
            });

            // "Calculate now" opens the EDD calculator under the edd_calc_title string.
            mInflateView.findViewById(R.id.add_home_button_calc_now).setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putInt("type", UIUtility.Calculators.EDD.ordinal());
                DMPBaseFragment fragment = EDDCalculatorFragment.newInstance(EDDCalculatorFragment.class,getString(R.string.edd_calc_title),bundle);

                getNavigationController().push(fragment, true);
                FMSAnalyticsManager.addEntry("edd_calculate_now");
            });

            // These about buttons use the same keys that EDDCalculatorFragment maps its
            // calculators to, so the home screen and each calculator show the same page.
            mInflateView.findViewById(R.id.edd_about_button_calc_lmp).setOnClickListener(view -> {
                showAboutDialogFragment("edd_about_lmp");
            });

            mInflateView.findViewById(R.id.edd_about_button_calc_ultra).setOnClickListener(view -> {
                showAboutDialogFragment("edd_about_ultrasound");
            });

            mInflateView.findViewById(R.id.edd_about_button_calc_art).setOnClickListener(view -> {
                showAboutDialogFragment("edd_about_art");
            });

            mInflateView.findViewById(R.id.edd_about_button_date_gest).setOnClickListener(view -> {
                showAboutDialogFragment("edd_about_target_date");
            });

            mInflateView.findViewById(R.id.edd_about_button_gest_date).setOnClickListener(view -> {
                showAboutDialogFragment("edd_about_gestation_age");
            });
        }

    /**
     * Opens the about page for the given key through the host DMPMainActivity, with true as the
     * second argument; the calculator fragment passes true only for EDD.
     */
    private void showAboutDialogFragment(String key) {
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        activity.showEDDAboutFragment(key,true);
    }


}
