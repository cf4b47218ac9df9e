/*
 * Shows a computed delivery-timing result: the timing in weeks and days, the date range, the EDD,
 * the condition that set the timing, and every chosen condition one per line. Its button opens the
 * conditions dialog. When the dialog reports a change, the result is recalculated with the same
 * EDD, or the fragment pops itself off the navigation stack if that gives nothing.
 */
package com.zalnolin.acog.indicateddeliveries.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator.IDCalcModelImpl;
import com.zalnolin.acog.indicateddeliveries.calculators.IDResultItem;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsManager;
import com.zalnolin.acog.indicateddeliveries.utils.UIUtility;
import com.zalnolin.fmslib.ui.FMSNavigationController;

public class IDResultFragment extends IDBaseFragment {

    private View mInflateView;
    private IDResultItem resultItem;
    private IDConditionsFragment.OnConditionsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated once and reused when the view is recreated; a reused view must
        // first leave its old parent, since a View can have only one parent.
        if (mInflateView == null) {
            mInflateView = inflater.inflate(R.layout.idcalc_result_layout, container, false);
        } else if (mInflateView.getParent() != null) {
            ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }
        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showResult();
        mInflateView.findViewById(R.id.id_result_conditions_button).setOnClickListener(v -> {
            DMPMainActivity mainActivity = (DMPMainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.showIDConditionsDialogFragment(this::conditionsChanged);
            }
        });
    }

    /** Works the result out again for the conditions now chosen, or goes back when none is. */
    private void conditionsChanged() {
        if (listener != null) {
            // The outside listener hears of the change first, whatever the recalculation gives.
            listener.conditionsChanged();
        }
        IDConditionsManager manager = IDConditionsManager.getInstance();
        // Recalculation needs the earlier result for its EDD; with no earlier result there is
        // nothing to recompute, and the fragment pops.
        IDResultItem item = resultItem == null ? null
                : IDCalcModelImpl.calculate(manager.getModel(), manager.getCheckedConditions(), resultItem.getEdd());
        if (item != null) {
            resultItem = item;
            showResult();
        } else {
            FMSNavigationController navController = getNavigationController();
            if (navController != null) {
                navController.popFragment(true);
            }
        }
    }

    private void showResult() {
        // setResultItem can run before the view exists, and onViewCreated can run before a result
        // is set; whichever comes second fills the fields.
        if (mInflateView == null || resultItem == null) {
            return;
        }
        ((TextView) mInflateView.findViewById(R.id.id_result_timing)).setText(resultItem.getTimingText());
        ((TextView) mInflateView.findViewById(R.id.id_result_dates)).setText(
                UIUtility.getDateFormatterWithMonthLetters().format(resultItem.getFromDate().getTime()) + " - "
                        + UIUtility.getDateFormatterWithMonthLetters().format(resultItem.getToDate().getTime()));
        ((TextView) mInflateView.findViewById(R.id.id_result_edd)).setText(
                UIUtility.getDateFormatterWithMonthLetters().format(resultItem.getEdd().getTime()));
        ((TextView) mInflateView.findViewById(R.id.id_result_timing_condition)).setText(resultItem.getTimingConditionTitle());
        ((TextView) mInflateView.findViewById(R.id.id_result_conditions)).setText(
                TextUtils.join("\n", resultItem.getConditionTitles()));
    }

    public void setResultItem(IDResultItem resultItem) {
        // Shows the result at once if the view already exists.
        this.resultItem = resultItem;
        showResult();
    }

    public void setListener(IDConditionsFragment.OnConditionsListener listener) {
        this.listener = listener;
    }
}
