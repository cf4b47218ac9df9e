/*
 * Base for authentication screens; it only hides the bottom bar while pushed.
 */
package com.syvirex.dmp.ui.fragments;

public class DMPBaseAuthenticationFragment extends DMPBaseFragment {
    @Override
    public boolean hidesBottomBarWhenPushed() { return true; }
}
