/*
 * A compound-drawable touch listener that holds its MCSearchInputFragment and adds no behaviour of
 * its own.
 */
package com.zalnolin.moblcontent.ui.fragments;

import com.zalnolin.fmslib.FMSCompoundDrawableTouchListener;

public final class MCSearchInputFragment$2 extends FMSCompoundDrawableTouchListener {
    public final MCSearchInputFragment this$0;

    public MCSearchInputFragment$2(MCSearchInputFragment fragment) {
        this.this$0 = fragment;
    }
}
