/*
 * Routes taps from the home screen's buttons to an action, using the stored fragment to reach its
 * navigation controller, its hosting activity or its feed list.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.ui.DMPMainActivity;
import android.view.View;

import com.zalnolin.fmslib.ui.FMSFragment;

// classId selects the action: 0 opens settings, 1 and 2 open search, anything else scrolls the feed.
public final class DMXHomeFragmentLambda3 implements View.OnClickListener
{
    private final DMXHomeFragment fragment;
    private final int classId;

    public DMXHomeFragmentLambda3(final DMXHomeFragment fragment, final int classId)
    {
        this.classId = classId;
        this.fragment = fragment;
    }

    /**
     * The activity argument is not stored; this constructor always builds the settings action.
     */
    public DMXHomeFragmentLambda3(final DMXHomeFragment fragment, final DMPMainActivity activity)
    {
        this.classId = 0;
        this.fragment = fragment;
    }

    @Override public final void onClick(View view)
    {
        final DMXHomeFragment fragment = this.fragment;
        
        switch (this.classId)
        {
            case 0:
            {
                final DMXHomeFragment dmxHomeFragment = this.fragment;
                DMXSettingsFragment fragment2 = new DMXSettingsFragment();
                // Creates a fresh DMXSettingsFragment on every tap and pushes it onto the home
                // fragment's navigation controller.
                dmxHomeFragment.getNavigationController().push((FMSFragment)fragment2, true);
                return;
            }
            
            case 1:
            {
                // getActivity() is null once the fragment is detached, so a late tap does nothing.
                final DMPMainActivity mainActivity = (DMPMainActivity)fragment.getActivity();
                if (mainActivity != null) {
                    mainActivity.showSearchFragment();
                }
                return;
            }
            
            case 2:
            {
                // Same action as classId 1.
                final DMPMainActivity mainActivity2 = (DMPMainActivity)fragment.getActivity();
                if (mainActivity2 != null) {
                    mainActivity2.showSearchFragment();
                }
                return;
            }
            
            default:
            {
                fragment.feedListView.smoothScrollToPosition(-1);
            }
        }
    }
}
