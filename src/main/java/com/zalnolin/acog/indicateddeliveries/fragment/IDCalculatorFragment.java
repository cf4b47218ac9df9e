/*
 * Hosts the calculator screen by wiring a model, a view and a presenter around one view holder
 * built from the inflated layout. It then forwards the fragment's create, resume and destroy steps
 * to the presenter. The model and view both get the same view holder, so they act on the same
 * widgets. When the view goes away, the presenter's current mode is stored in the
 * IDConditionsManager singleton before the presenter is destroyed.
 */
package com.zalnolin.acog.indicateddeliveries.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator.IDCalcModelImpl;
import com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator.IDCalcPresenterImpl;
import com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator.IDCalcViewHolder;
import com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator.IDCalcViewImpl;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsManager;

public class IDCalculatorFragment extends IDBaseFragment {

    private View mInflateView;
    private Context mContext;
    private IDCalcPresenterImpl mLmpCalcPresenter;


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A new layout is inflated every time with no parent, so it takes no layout params from
        // the container, and the returned view is attached by the framework.
        mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.id_calc_layout, null,false);
        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContext = getActivity();

        //set the navigation item title
        if (getNavigationController() != null) {
            getNavigationItem().setTitle(getString(R.string.id_title));
        }
        initUIAccordingToFragment(savedInstanceState);
    }

    private void initUIAccordingToFragment(Bundle savedInstanceState) {
        //create viewholder class
        IDCalcViewHolder viewHolder = new IDCalcViewHolder(mInflateView);
        //create model
        IDCalcModelImpl model  = new IDCalcModelImpl(viewHolder , mContext);
        //create view
        IDCalcViewImpl view = new IDCalcViewImpl(viewHolder);
        //create presenter
        mLmpCalcPresenter = new IDCalcPresenterImpl(model, view);

        // The saved-state bundle is passed on to the presenter, and it is null on a first
        // creation.
        mLmpCalcPresenter.onCreate(getActivity(), savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume always runs after onViewCreated, so the presenter built there is already set.
        mLmpCalcPresenter.onResume(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The mode is read before onDestroy, while the presenter still holds it. Only after that
        // is the view dropped from any parent it still has.
        IDConditionsManager.getInstance().setSavedMode(mLmpCalcPresenter.getCurrentMode());
        mLmpCalcPresenter.onDestroy();
        if (mInflateView != null && mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }
    }

}
