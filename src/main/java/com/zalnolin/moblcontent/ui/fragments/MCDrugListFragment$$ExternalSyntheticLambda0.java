/*
 * Relays two callbacks to the drug list fragment, reading and writing its fields directly. On a
 * tab change it shows that tab's hint, switches the title when more than one title exists, and
 * reruns the filter with the current search text. On an insets pass it lifts the fast-scroll index
 * bar above the bottom insets.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.fmslib.ui.FMSSegmentedControl$OnValueChangedListener;

public final class MCDrugListFragment$$ExternalSyntheticLambda0 implements FMSSegmentedControl$OnValueChangedListener,
        OnApplyWindowInsetsListener {
    public final MCDrugListFragment fragment;

    public MCDrugListFragment$$ExternalSyntheticLambda0(MCDrugListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The flag is reset by the fragment before this listener is attached, so the inset is
        // added to the margin once; later passes would otherwise keep stacking it onto the
        // previous sum.
        if (!fragment.didUpdateRecyclerIndexBottomMargin) {
            fragment.didUpdateRecyclerIndexBottomMargin = true;

            final Insets barInsets = insets.getInsets(519);
            float bottomInset = fragment.recyclerView.getIndexBarBottomMargin() + barInsets.bottom;
            fragment.recyclerView.setIndexBarBottomMargin(bottomInset);
        }

        return insets;
    }

    @Override
    public void valueChanged(FMSSegmentedControl segmentedControl) {
        final int selectedTabIndex = segmentedControl.getSelectedSegmentIndex();
        // Selecting a tab indexes hints by the tab's position, so hints needs an entry for every
        // tab.
        fragment.editText.setHint(fragment.hints[selectedTabIndex]);
        if (fragment.titles.length > 1) {
            fragment.setTitle(fragment.titles[selectedTabIndex]);
        }
        fragment.updateDataset(fragment.editText.getText());
    }
}
