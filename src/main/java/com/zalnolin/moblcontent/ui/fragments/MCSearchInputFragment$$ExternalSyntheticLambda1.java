/*
 * Handles text changes in one of two modes chosen by $r8$classId. In mode 0 it drives the search
 * screen from the fragment's edit text: a non-empty query starts a search through mSearchManager
 * and swaps the previous-searches panel for the results area and spinner, while an empty one hides
 * the spinner and search button and lists previous searches. Other modes treat f$0 as an
 * FMSEditText and f$1 as an ImageView, clearing whitespace-only input and hiding the image while
 * the input is blank.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.ui.FMSEditText;

public final class MCSearchInputFragment$$ExternalSyntheticLambda1 implements FMSTextChangedListener {
    public final int $r8$classId;
    public final Object f$0;
    public final View f$1;

    public MCSearchInputFragment$$ExternalSyntheticLambda1(Object target, View view, int i) {
        this.$r8$classId = i;
        this.f$0 = target;
        this.f$1 = view;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch ($r8$classId) {
            case 0:
                MCSearchInputFragment fragment = (MCSearchInputFragment) this.f$0;
                // The array is read before branching and written back at the end, so only the slot
                // changed below can differ; an empty query writes back the same four drawables.
                Drawable[] compoundDrawables = fragment.mSearchEditText.getCompoundDrawables();
                String query = fragment.mSearchEditText.getText().toString();
                if (!query.isEmpty()) {
                    // Slot 2 is the right-hand drawable in the left, top, right, bottom order, so
                    // it is removed while a query is present.
                    compoundDrawables[2] = null;
                    fragment.mSearchManager.startSearch(query, fragment.onlySearchOffline);
                    fragment.mResultsContainerLayout.setVisibility(View.VISIBLE);
                    fragment.mPreviousLayoutContainer.setVisibility(View.GONE);
                    fragment.mNoMatchesTextView.setVisibility(View.GONE);
                    fragment.mProgressBar.setVisibility(View.VISIBLE);
                    View view = this.f$1;
                    view.findViewById(R.id.searchButton).setVisibility(View.VISIBLE);
                    ViewGroup searchForContainer = fragment.searchForContainer;
                    if (searchForContainer != null && fragment.goToContainer != null) {
                        searchForContainer.removeAllViews();
                        fragment.goToContainer.removeAllViews();
                    }
                } else {
                    fragment.mProgressBar.setVisibility(View.GONE);
                    this.f$1.findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
                    fragment.showPreviousSearches();
                }
                fragment.mSearchEditText.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
                return;
            default:
                String text = editable.toString();
                int visibility = 0;
                int index = 0;
                // Input made only of whitespace is cleared
                while (true) {
                    if (index >= text.length()) {
                        // Reached only when every code point was whitespace; for " \t" the index
                        // reaches 2 and the field is emptied, while already empty text skips the
                        // redundant setText.
                        if (!text.isEmpty()) {
                            ((FMSEditText) this.f$0).setText("");
                        }
                        break;
                    }
                    int codePoint = Character.codePointAt(text, index);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    index += Character.charCount(codePoint);
                }
                // The clear button is hidden while the input is blank
                int index2 = 0;
                while (true) {
                    if (index2 >= text.length()) {
                        // 8 is View.GONE and the initial 0 is View.VISIBLE; for " a" the loop
                        // stops at index 1 on a non-whitespace code point, so the image stays
                        // visible.
                        visibility = 8;
                        break;
                    }
                    int codePoint2 = Character.codePointAt(text, index2);
                    if (!Character.isWhitespace(codePoint2)) {
                        break;
                    }
                    index2 += Character.charCount(codePoint2);
                }
                ((ImageView) this.f$1).setVisibility(visibility);
                return;
        }
    }
}
