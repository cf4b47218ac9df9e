package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;

/**
 * Activity that shows one root {@link FMSFragment} in its fragment container; other fragments
 * are presented over it.
 */
public class FMSFragmentActivity extends FMSActivity {
    public FMSFragment rootFragment;
    public boolean onSaveInstanceStateWasCalled = false;
    public FMSNotificationCenter.Observer fragmentRestoredObserver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The root fragment is set again once it has been restored.
            final String rootIdentifier = savedInstanceState.getString("FMSFragmentActivity.rootFragment");
            fragmentRestoredObserver = FMSNotificationCenter.getInstance().addObserver("FMSFragment.fragmentRestored",
                    new FMSFragmentLambda3(2, this, rootIdentifier));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fms_fragment_activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onSaveInstanceStateWasCalled = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        onSaveInstanceStateWasCalled = false;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStateWasCalled = true;
        if (rootFragment != null) {
            outState.putString("FMSFragmentActivity.rootFragment", rootFragment.getFragmentIdentifier());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragmentRestoredObserver != null) {
            FMSNotificationCenter.getInstance().removeObserver(fragmentRestoredObserver);
            fragmentRestoredObserver = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (rootFragment == null || !rootFragment.handleBackButton()) {
            super.onBackPressed();
        }
    }

    public FMSFragment getRootFragment() {
        return rootFragment;
    }

    /**
     * Shows the fragment as the root of this activity, replacing the previous root and everything
     * presented over it.
     */
    public void setRootFragment(final FMSFragment fragment) {
        if (fragment == rootFragment) {
            return;
        }
        FMSLog.d("FMSFragmentActivity.setRootFragment " + (fragment == null ? null : fragment.getClass()));
        rootFragment = fragment;
        if (fragment == null) {
            return;
        }
        fragment.fragmentActivity = this;
        if (!onSaveInstanceStateWasCalled && !fragment.isAdded()) {
            // added again (the home screen after the splash): its work waits for its new view, as the first time
            if (fragment.runnables == null) {
                fragment.runnables = new java.util.ArrayList<>();
            }
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fmsRootFragmentContainer, fragment, fragment.getFragmentIdentifier());
            transaction.runOnCommit(() -> fragment.callViewDidAppear(false));
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Presents the fragment over the root fragment.
     */
    public void present(final FMSFragment fragment, final boolean animated, final Runnable completion) {
        if (rootFragment == null) {
            setRootFragment(fragment);
            if (completion != null) {
                fragment.queueRunnable(completion);
            }
            return;
        }
        FMSFragment presenter = rootFragment;
        while (presenter.presentedFragment != null) {
            presenter = presenter.presentedFragment;
        }
        presenter.present(fragment, animated, completion);
    }

    /**
     * @return The bar button that pops the navigation controller's top fragment.
     */
    public FMSBarButtonItem getNavigationControllerBackButtonItem(final View.OnClickListener onClickListener) {
        return new FMSBarButtonItem(this, getResources().getDrawable(R.drawable.abc_ic_ab_back_material, getTheme()),
                onClickListener);
    }
}
