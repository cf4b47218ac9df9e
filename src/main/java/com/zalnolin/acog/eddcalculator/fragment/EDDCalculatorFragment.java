/*
 * Hosts one of the EDD calculators, chosen by the "type" argument, inside a shared base layout.
 * onCreateView inflates the base layout once and adds the chosen calculator's layout to its
 * container. It then wires a view holder, model, view and presenter for that calculator and starts
 * the presenter; onDestroyView stops it. The toolbar's About button and
 * getAboutInfoAccordingToCalculator map the same choice to an about page key.
 */
package com.zalnolin.acog.eddcalculator.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.acog.eddcalculator.ui.calculators.CalcPresenterImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.CalcViewImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.artCalculator.ArtCalcModelImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.artCalculator.ArtCalcViewHolder;
import com.zalnolin.acog.eddcalculator.ui.calculators.eddCalculator.EDDCalcViewImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.eddCalculator.EddCalcModelImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.eddCalculator.EddCalcPresenterImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.eddCalculator.EddCalcViewHolder;
import com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator.GestCalcModelImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator.GestCalcPresenterImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator.GestCalcViewHolder;
import com.zalnolin.acog.eddcalculator.ui.calculators.gestCalculator.GestCalcViewImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.lmpCalculator.LmpCalcModelImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.lmpCalculator.LmpCalcViewHolder;
import com.zalnolin.acog.eddcalculator.ui.calculators.ultraCalculator.UltraCalcModelImpl;
import com.zalnolin.acog.eddcalculator.ui.calculators.ultraCalculator.UltraCalcViewHolder;
import com.zalnolin.acog.eddcalculator.utils.UIUtility;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class EDDCalculatorFragment extends EDDBaseFragment{


    /**
     * Root view kept across view recreation. mContext is captured only on the first inflation.
     */
    private View mInflateView;
    private Context mContext;
    /**
     * Presenter of whichever calculator is shown, not only the LMP one. onDestroyView calls
     * onDestroy on it.
     */
    private CalcPresenterImpl mLmpCalcPresenter;
    /**
     * Calculator chosen from the arguments. The About button and getAboutInfoAccordingToCalculator
     * read it later.
     */
    private UIUtility.Calculators currCalculator;
    /**
     * Calculator layout currently in the container, kept so that a recreated view can remove it
     * before adding a fresh one.
     */
    private View mCalcView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(mInflateView == null) {
            mInflateView = inflater.inflate(R.layout.eddcalc_base_layout, null, false);
            mContext = getActivity();
        }
        else {
            // fragment has already inflated
            if(mInflateView.getParent() != null) {
                ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
            }
        }

        final Bundle extra = getArguments();
        if (extra != null) {
            // "type" holds a UIUtility.Calculators ordinal, as put there by EDDHomeFragment, so
            // values()[ordinal] recovers the constant. For example, a bundle built with
            // Calculators.ULTRA.ordinal() yields ULTRA here. A missing key reads as 0, the first
            // constant.
            int calculatorType = extra.getInt("type");
            currCalculator = UIUtility.Calculators.values()[calculatorType];
            int layoutId = getLayoutAccordingFragmentType(currCalculator);
            View inflateView = LayoutInflater.from(getActivity()).inflate(layoutId, null, false);
            LinearLayout calcContainerLayout = mInflateView.findViewById(R.id.edd_calc_container_layout);
            // Without this removal, each recreation of the view would add another calculator
            // layout beside the previous one in the reused container.
            if (mCalcView != null) {
                calcContainerLayout.removeView(mCalcView);
            }
            mCalcView = inflateView;
            calcContainerLayout.addView(inflateView);
            // The view holders are built from the root view, so the calculator layout is added to
            // it first.
            initUIAccordingToFragment(currCalculator, savedInstanceState);
        }

        // The width adjustment runs on every view creation, whether or not arguments were present.
        View calcLayout = mInflateView.findViewById(R.id.edd_cald_layout);
        UIUtility.makeProperContentWidth(mContext,calcLayout);

        return mInflateView;
    }

    /**
     * Maps a calculator to its layout resource. The two gestation calculators share one layout,
     * and a value with no case yields 0.
     */
    private int getLayoutAccordingFragmentType(UIUtility.Calculators type){
        int layoutId = 0;
        switch (type){
            case LMP:
                layoutId = R.layout.eddcalc_lmp_layout;
                break;
            case ART:
                layoutId = R.layout.eddcalc_art_layout;
                break;
            case ULTRA:
                layoutId = R.layout.eddcalc_ultra_layout;
                break;
            case GEST_DAY:
            case DAY_GEST:
                layoutId = R.layout.eddcalc_gest_layout;
                break;
            case EDD:
                layoutId = R.layout.eddcalc_edd_layout;
                break;
        }
        return layoutId;
    }

    /**
     * Builds the model, view and presenter for the calculator, then starts the presenter with the
     * activity and the saved state. LMP, ART and ULTRA use the generic CalcViewImpl and
     * CalcPresenterImpl, while the gestation and EDD calculators have their own view and presenter
     * classes. GEST_DAY and DAY_GEST share classes and differ only by the mode flag, 1 and 0,
     * given to both the view holder and the presenter.
     */
    private void initUIAccordingToFragment(UIUtility.Calculators type, Bundle savedInstance){
        switch (type) {
            case LMP:
                LmpCalcViewHolder lmpViewHolder = new LmpCalcViewHolder(
                        mInflateView);
                LmpCalcModelImpl lmpCalcModel = new LmpCalcModelImpl(lmpViewHolder, mContext);
                CalcViewImpl lmpCalcView = new CalcViewImpl(lmpViewHolder);
                mLmpCalcPresenter = new CalcPresenterImpl(lmpCalcModel, lmpCalcView);

                break;
            case ART:
                ArtCalcViewHolder artCalcViewHolder = new ArtCalcViewHolder(
                        mInflateView);
                ArtCalcModelImpl artCalcModel = new ArtCalcModelImpl(artCalcViewHolder, mContext);
                CalcViewImpl artCalcView = new CalcViewImpl(artCalcViewHolder);
                mLmpCalcPresenter = new CalcPresenterImpl(artCalcModel, artCalcView);

                break;
            case ULTRA:
                UltraCalcViewHolder ultraCalcViewHolder = new UltraCalcViewHolder(
                        mInflateView);
                UltraCalcModelImpl ultraCalcModel = new UltraCalcModelImpl(ultraCalcViewHolder, mContext);
                CalcViewImpl ultraCalcView = new CalcViewImpl(ultraCalcViewHolder);
                mLmpCalcPresenter = new CalcPresenterImpl(ultraCalcModel, ultraCalcView);

                break;
            case GEST_DAY:
                GestCalcViewHolder gestCalcViewHolder = new GestCalcViewHolder(
                        mInflateView, 1);
                GestCalcModelImpl gestCalcModel = new GestCalcModelImpl(gestCalcViewHolder, mContext);
                GestCalcViewImpl gestCalcView = new GestCalcViewImpl(gestCalcViewHolder);
                mLmpCalcPresenter = new GestCalcPresenterImpl(gestCalcModel, gestCalcView, 1);
                break;
            case DAY_GEST:
                GestCalcViewHolder gestDayCalcViewHolder = new GestCalcViewHolder(
                        mInflateView, 0);
                GestCalcModelImpl gestDayCalcModel = new GestCalcModelImpl(gestDayCalcViewHolder, mContext);
                GestCalcViewImpl gestDayCalcView = new GestCalcViewImpl(gestDayCalcViewHolder);
                mLmpCalcPresenter = new GestCalcPresenterImpl(gestDayCalcModel, gestDayCalcView, 0);
                break;
            case EDD:
                EddCalcViewHolder eddCalcViewHolder = new EddCalcViewHolder(
                        mInflateView);
                EddCalcModelImpl eddCalcModel = new EddCalcModelImpl(eddCalcViewHolder, mContext);
                EDDCalcViewImpl eddCalcView = new EDDCalcViewImpl(eddCalcViewHolder);
                mLmpCalcPresenter = new EddCalcPresenterImpl(eddCalcModel, eddCalcView);
                break;
        }
        mLmpCalcPresenter.onCreate(getActivity(), savedInstance);
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {

        FMSBarButtonItem rightButton = new FMSBarButtonItem(getActivity(),
                getResources().getDrawable(R.drawable.fms_i), "About",
                new FMSDebouncingOnClickListener() {
                    public void doClick(View v) {
                        DMPMainActivity activity = (DMPMainActivity) getActivity();
                        if (activity != null) {
                            activity.showEDDAboutFragment(getAboutInfoAccordingToCalculator(),
                            currCalculator == UIUtility.Calculators.EDD);
                        }
                    }
                });

        List<FMSBarButtonItem> items = new ArrayList<>();
        items.add(rightButton);
        return items;
    }

    /**
     * Returns the about page key for the current calculator; for example, DAY_GEST gives
     * edd_about_target_date. A value with no case returns null.
     */
    public String getAboutInfoAccordingToCalculator() {
        String key = null;
        switch (currCalculator) {
            case LMP:
                key = "edd_about_lmp";
                break;
            case ART:
                key = "edd_about_art";
                break;
            case ULTRA:
                key = "edd_about_ultrasound";
                break;
            case GEST_DAY:
                key = "edd_about_gestation_age";
                break;
            case DAY_GEST:
                key = "edd_about_target_date";
                break;
            case EDD:
                key = "edd_about";
                break;
        }
        return key;
    }

    /**
     * Stops the presenter, then detaches the kept root view from its parent so the next
     * onCreateView can add it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mLmpCalcPresenter.onDestroy();
        if(mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup)mInflateView.getParent()).removeView(mInflateView);
        }
    }


}
