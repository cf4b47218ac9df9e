/*
 * Debounced click handlers for the search screen, one per $r8$classId: 0 searches the edit text's
 * contents, 1 searches the text of a tapped FMSTextView, 2 toggles the AI history view, and any
 * other value presents DMXDynaAITipsFragment.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.view.View;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIHistoryView;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

public final class MCSearchInputFragment$4 extends FMSDebouncingOnClickListener {
    public final int $r8$classId;
    public final MCSearchInputFragment this$0;

    public MCSearchInputFragment$4(MCSearchInputFragment fragment, int i) {
        this.$r8$classId = i;
        this.this$0 = fragment;
    }

    @Override
    public final void doClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                MCSearchInputFragment fragment = this.this$0;
                fragment.fullTextSearch(fragment.mSearchEditText);
                return;
            case 1:
                // Any view that is not an FMSTextView is ignored rather than cast.
                if (view instanceof FMSTextView) {
                    this.this$0.fullTextSearch((FMSTextView) view);
                    return;
                }
                return;
            case 2:
                MCSearchInputFragment fragment2 = this.this$0;
                // The result is cast and used without a null check, so the layout must contain
                // historyView.
                DMXDynaAIHistoryView historyView = (DMXDynaAIHistoryView) fragment2.view.findViewById(R.id.historyView);
                // 0 is View.VISIBLE, so a visible history view is hidden; otherwise the keyboard
                // is hidden before updateHistoryView is given the view.
                if (historyView.getVisibility() == 0) {
                    historyView.hide();
                    return;
                } else {
                    FMSDate.hideVirtualKeyboard(historyView);
                    fragment2.updateHistoryView(historyView);
                    return;
                }
            default:
                MCSearchInputFragment fragment3 = this.this$0;
                fragment3.present(new DMXDynaAITipsFragment(), true);
                return;
        }
    }
}
