/*
 * Wires the indicated-delivery calculator's view to its model and to the host activity. onCreate
 * restores the saved mode and installs the listeners, onResume refreshes the condition summary,
 * and onDestroy removes the listeners and drops the activity. The conditions dialog and the
 * results screen open only when the activity is a DMPMainActivity. Both get the same listener, so
 * they can refresh this screen's summary.
 */
package com.zalnolin.acog.indicateddeliveries.calculators.IDCalculator;

import android.app.Activity;
import android.os.Bundle;

import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.acog.indicateddeliveries.conditions.IDConditionsManager;
import com.zalnolin.acog.indicateddeliveries.fragment.IDConditionsFragment;

public class IDCalcPresenterImpl {

    private final IDCalcModelImpl model;
    private final IDCalcViewImpl view;
    private Activity activity;

    private final IDConditionsFragment.OnConditionsListener conditionsListener = this::showConditions;

    public IDCalcPresenterImpl(IDCalcModelImpl model, IDCalcViewImpl view) {
        this.model = model;
        this.view = view;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        view.setMode(IDConditionsManager.getInstance().getSavedMode());
        // Re-applies the mode the radio group now shows, which switches the visible inputs.
        view.setOnModeChangedListener(() -> view.setMode(view.getMode()));
        view.setOnConditionsClickListener(v -> {
            if (this.activity instanceof DMPMainActivity) {
                ((DMPMainActivity) this.activity).showIDConditionsDialogFragment(conditionsListener);
            }
        });
        view.setOnCalculateClickListener(v -> calculate());
        showConditions();
    }

    public void onResume(Activity activity) {
        this.activity = activity;
        showConditions();
    }

    private void showConditions() {
        view.setConditionsSummary(model.getConditionsSummary());
        // Clears an error once a condition is chosen but never shows one; only calculate does
        // that.
        if (model.isInputValid()) {
            view.hideError();
        }
    }

    private void calculate() {
        if (!model.isInputValid()) {
            view.showError();
            return;
        }
        view.hideError();
        if (activity instanceof DMPMainActivity) {
            ((DMPMainActivity) activity).showIDResultsFragment(model.calculate(view.getMode()), conditionsListener);
        }
    }

    public int getCurrentMode() {
        return view.getMode();
    }

    public void onDestroy() {
        view.setOnModeChangedListener(null);
        view.setOnConditionsClickListener(null);
        view.setOnCalculateClickListener(null);
        // The presenter then no longer holds the activity once the screen is destroyed.
        activity = null;
    }
}
