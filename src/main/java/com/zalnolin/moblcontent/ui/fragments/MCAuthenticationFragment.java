/*
 * Fragment whose hidesBottomBarWhenPushed always returns true.
 */
package com.zalnolin.moblcontent.ui.fragments;

public class MCAuthenticationFragment extends MCBaseFragment {
    @Override // com.zalnolin.fmslib.ui.FMSFragment
    public final boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
