/*
 * Click handler for a history entry. Both modes first hide the history view. Mode 0 treats val$h
 * as a past query and opens results for it with the source "history". Any other mode treats val$h
 * as an AI conversation id and pushes an MCSearchResultFragment built from a bundle holding that
 * id.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.zalnolin.dmx.DMXDynaAIHistoryView;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;

public final class MCSearchInputFragment$7 extends FMSDebouncingOnClickListener {
    public final int $r8$classId;
    public final String val$h;
    public final MCSearchInputFragment this$0;
    public final DMXDynaAIHistoryView val$historyView;

    public MCSearchInputFragment$7(MCSearchInputFragment fragment, DMXDynaAIHistoryView historyView, String entry, int i) {
        this.$r8$classId = i;
        this.this$0 = fragment;
        this.val$historyView = historyView;
        this.val$h = entry;
    }

    @Override
    public final void doClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                this.val$historyView.hide();
                MCSearchInputFragment fragment = this.this$0;
                String query = this.val$h;
                // The same string fills both of the first two parameters.
                fragment.openSearchResults(query, query, "history");
                return;
            default:
                this.val$historyView.hide();
                MCSearchInputFragment fragment2 = this.this$0;
                String conversationId = this.val$h;
                fragment2.getClass();
                // The bundle carries the conversation id and an isDynaAI flag set to true, and
                // newInstance receives it along with the class and an empty string.
                Bundle bundle = new Bundle();
                bundle.putString("dynaAIConversationId", conversationId);
                bundle.putBoolean("isDynaAI", true);
                MCBaseFragment resultFragment = MCBaseFragment.newInstance(MCSearchResultFragment.class, "", bundle);
                FMSNavigationController navigationController = fragment2.getNavigationController();
                // When getNavigationController returns null, the result fragment is created but
                // never pushed, and the history view stays hidden.
                if (navigationController != null) {
                    navigationController.push(resultFragment, false);
                    return;
                }
                return;
        }
    }
}
