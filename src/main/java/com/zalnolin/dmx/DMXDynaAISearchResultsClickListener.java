/*
 * Reveals the grid children from a start index to the end and hides the extra text view. classId 0
 * and 1 both do this; any other value makes the click do nothing.
 */
package com.zalnolin.dmx;

import android.view.View;
import android.widget.GridLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

public final class DMXDynaAISearchResultsClickListener implements View.OnClickListener {

    @Override
    public void onClick(View ignored_) {
        switch (classId) {
            case 0:
            case 1: {
                GridLayout targetGridLayout = (GridLayout)target;
                int childCount = targetGridLayout.getChildCount();
                // For example, with index 4 and 10 children, children 4 through 9 become visible.
                // If index is at or past the child count, no child changes but the extra view is
                // still hidden.
                for (int i = index; i < childCount; i++) {
                    View child = targetGridLayout.getChildAt(i);
                    child.setVisibility(View.VISIBLE);
                }
                ((FMSTextView)extra).setVisibility(View.GONE);
                break;
            }
        }
    }

    public DMXDynaAISearchResultsClickListener(final GridLayout target, final int index, final FMSTextView extra, int classId) {
        this.classId = classId;
        this.target = target;
        this.index = index;
        this.extra = extra;
    }

    public final int classId;
    /**
     * target and extra are typed Object but are cast to GridLayout and FMSTextView on click.
     */
    public final Object target;
    public final int index;
    public final Object extra;
}
