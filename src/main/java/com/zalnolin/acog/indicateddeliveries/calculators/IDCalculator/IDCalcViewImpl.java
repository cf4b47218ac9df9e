/*
 * Acts as a thin view over the holder. It maps the radio group's checked button to a model mode
 * and back, toggles which input group is visible, and forwards listeners and text to the widgets.
 * The presenter calls setMode both with the saved mode and from the mode listener.
 */
package com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator;

import android.view.View;

import com.syvirex.dmp.R;

public class IDCalcViewImpl {

    private final IDCalcViewHolder viewHolder;

    public IDCalcViewImpl(IDCalcViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public int getMode() {
        // Any checked id other than the gestational-age button, including none, reads as MODE_EDD.
        return viewHolder.modeGroup.getCheckedRadioButtonId() == R.id.id_calc_mode_ga
                ? IDCalcModelImpl.MODE_GESTATIONAL_AGE : IDCalcModelImpl.MODE_EDD;
    }

    /** Shows the EDD input or the gestational age wheels. */
    public void setMode(int mode) {
        boolean byAge = mode == IDCalcModelImpl.MODE_GESTATIONAL_AGE;
        int checkedId = byAge ? R.id.id_calc_mode_ga : R.id.id_calc_mode_edd;
        // The button is checked only when the group shows a different one, so a call coming from
        // the mode listener leaves the selection as it is.
        if (viewHolder.modeGroup.getCheckedRadioButtonId() != checkedId) {
            viewHolder.modeGroup.check(checkedId);
        }
        viewHolder.eddGroup.setVisibility(byAge ? View.GONE : View.VISIBLE);
        viewHolder.gestationalAgeGroup.setVisibility(byAge ? View.VISIBLE : View.GONE);
    }

    public void setOnModeChangedListener(Runnable listener) {
        // A null listener removes the group's listener; otherwise the group and id are ignored and
        // the runnable simply runs.
        viewHolder.modeGroup.setOnCheckedChangeListener(listener == null ? null : (group, checkedId) -> listener.run());
    }

    public void setOnConditionsClickListener(View.OnClickListener listener) {
        viewHolder.conditionsButton.setOnClickListener(listener);
    }

    public void setOnCalculateClickListener(View.OnClickListener listener) {
        viewHolder.calculateButton.setOnClickListener(listener);
    }

    public void setConditionsSummary(String summary) {
        viewHolder.conditionsText.setText(summary);
    }

    /** Shows the layout's message that no condition is chosen. */
    public void showError() {
        viewHolder.errorText.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        viewHolder.errorText.setVisibility(View.GONE);
    }
}
