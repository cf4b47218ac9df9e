/*
 * Debounced click handler for the find-in-page action. It logs the analytics event, hides the
 * fragment's index button, then shows and focuses the search bar. Finally it opens the soft
 * keyboard for that field.
 */
package com.syvirex.dmp.ui.fragments;

import android.view.View;

import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.DMPKeyboardHelper;
import com.zalnolin.acog.ACOGFirebaseAnalytics;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

class DMPArticleFragmentClosure7 extends FMSDebouncingOnClickListener {
    final DMPArticleFragment fragment;
    final DMPMainActivity activity;
    DMPArticleFragmentClosure7(DMPArticleFragment fragment, DMPMainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void doClick(View v) {
        ACOGFirebaseAnalytics.topic_menu_item_opened("findinpage");

        fragment.hideIndexButton();
        fragment.searchBarContainer.setVisibility(View.VISIBLE);
        fragment.searchBarEditText.requestFocus();
        // Deferred by 100 ms, so the keyboard is requested only after the search bar has been made
        // visible and asked for focus.
        fragment.searchBarEditText.postDelayed(() -> {
            DMPKeyboardHelper.showVirtualKeyboard(activity, fragment.searchBarEditText);
        }, 100);
    }
}
