/*
 * Builds a long-press action sheet for an AI conversation history entry. Both modes hide the
 * history view, then show an FMSAlertController whose message is f$2, with Re-run, Delete and
 * cancel actions. Mode 0 casts f$0 to MCSearchInputFragment and any other mode casts it to
 * MCSearchResultFragment, and each passes its own mode id into the Re-run and Delete handlers.
 * Returning true consumes the long click, so no ordinary click follows it.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.Context;
import android.view.View;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIConversationResponse;
import com.zalnolin.dmx.DMXDynaAIHistoryView;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionStyle;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSAlertController$FMSAlertControllerStyle;

import io.sentry.android.core.AnrIntegration$$ExternalSyntheticLambda1;

public final class MCSearchInputFragment$$ExternalSyntheticLambda11 implements View.OnLongClickListener {
    public final int $r8$classId;
    /**
     * Typed as MCBaseFragment because it holds either fragment; the switch decides the cast, so a
     * $r8$classId that does not match the stored fragment throws ClassCastException.
     */
    public final MCBaseFragment f$0;
    public final DMXDynaAIHistoryView f$1;
    public final String f$2;
    public final DMXDynaAIConversationResponse f$3;

    public MCSearchInputFragment$$ExternalSyntheticLambda11(MCBaseFragment fragment, DMXDynaAIHistoryView historyView, String title, DMXDynaAIConversationResponse response, int i) {
        this.$r8$classId = i;
        this.f$0 = fragment;
        this.f$1 = historyView;
        this.f$2 = title;
        this.f$3 = response;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                MCSearchInputFragment inputFragment = (MCSearchInputFragment) this.f$0;
                String title = this.f$2;
                // getClass serves only as a null check; a null f$0 fails here, before the history
                // view is hidden or the sheet is built.
                inputFragment.getClass();
                // The history view is hidden before the sheet is built, so it stays hidden
                // whichever action is later picked.
                this.f$1.hide();
                Context context = view.getContext();
                // The title is empty and the entry text is the message, in action-sheet style.
                FMSAlertController controller = new FMSAlertController(context, "", title, FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
                FMSAlertAction$FMSAlertActionStyle defaultStyle = FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDefault;
                AnrIntegration$$ExternalSyntheticLambda1 rerunHandler = new AnrIntegration$$ExternalSyntheticLambda1(5, inputFragment, title);
                FMSAlertAction rerunAction = new FMSAlertAction("Re-run", defaultStyle, rerunHandler);
                controller.actions.add(rerunAction);
                FMSAlertAction$FMSAlertActionStyle destructiveStyle = FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDestructive;
                DMXDynaAIConversationResponse response = this.f$3;
                // The Delete handler keeps only the response; its mode 0 matches this branch and
                // mode 1 the other.
                controller.actions.add(new FMSAlertAction("Delete", destructiveStyle, new MCSearchInputFragment$$ExternalSyntheticLambda13(response, 0)));
                // Cancel takes a string resource rather than literal text and a null handler, so
                // it runs no code of its own.
                FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                controller.actions.add(cancelAction);
                controller.show();
                return true;
            // Builds the same sheet for MCSearchResultFragment; only the handler mode ids, 8 and
            // 1, differ.
            default:
                MCSearchResultFragment resultFragment = (MCSearchResultFragment) this.f$0;
                String title2 = this.f$2;
                resultFragment.getClass();
                this.f$1.hide();
                Context context2 = view.getContext();
                FMSAlertController controller2 = new FMSAlertController(context2, "", title2, FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
                FMSAlertAction$FMSAlertActionStyle defaultStyle2 = FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDefault;
                AnrIntegration$$ExternalSyntheticLambda1 rerunHandler2 = new AnrIntegration$$ExternalSyntheticLambda1(8, resultFragment, title2);
                FMSAlertAction rerunAction2 = new FMSAlertAction("Re-run", defaultStyle2, rerunHandler2);
                controller2.actions.add(rerunAction2);
                FMSAlertAction$FMSAlertActionStyle destructiveStyle2 = FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDestructive;
                DMXDynaAIConversationResponse response2 = this.f$3;
                controller2.actions.add(new FMSAlertAction("Delete", destructiveStyle2, new MCSearchInputFragment$$ExternalSyntheticLambda13(response2, 1)));
                FMSAlertAction cancelAction2 = new FMSAlertAction(R.string.fms_cancel, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                controller2.actions.add(cancelAction2);
                controller2.show();
                return true;
        }
    }
}
