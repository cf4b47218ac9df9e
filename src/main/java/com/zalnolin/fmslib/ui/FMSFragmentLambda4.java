/*
 * Runs one step of presenting a fragment over another, chosen by type. Type 0 links the two
 * fragments and, while the activity has not saved its state, builds a transaction that adds the
 * presented fragment or shows it as a dialog. That transaction schedules a new instance to run on
 * commit, which fires the appear and disappear callbacks. Type 1 fires the callbacks for the
 * reverse move, when the other fragment goes and this one shows again. Any type other than 0 or 1
 * runs the committed step.
 */
package com.zalnolin.fmslib.ui;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvirex.dmp.R;

/**
 * Runnable used by FMSFragment when presenting fragments. The type selects the step that is run.
 */
public class FMSFragmentLambda4 implements Runnable {

    public FMSFragmentLambda4(final FMSFragment _inFragment, final FMSFragment _inSecondFragment, final boolean _inAnimated, final int _inType) {
        this.fragment = _inFragment;
        this.otherFragment = _inSecondFragment;
        this.shouldAnimate = _inAnimated;
        this.type = _inType;
    }

    public final FMSFragment       fragment;
    public final FMSFragment       otherFragment;
    public final boolean           shouldAnimate;
    public final int               type;       // Internal

    @Override
    public void run() {
        final FMSFragment thisFragment = this.fragment;
        switch (type) {
            case 0: {       // Present the other fragment
                // Common variables
                final FMSFragment rootFragment = thisFragment;
                final FMSFragment fragmentToPresent = this.otherFragment;

                // The links are set even when no transaction follows.
                rootFragment.presentedFragment = fragmentToPresent;

                // Prime the next fragment
                fragmentToPresent.fragmentActivity = rootFragment.fragmentActivity;
                fragmentToPresent.presentingFragment = rootFragment;
                final FragmentManager fragmentTransition = rootFragment.getParentFragmentManager();

                // Add the next fragment
                if (!rootFragment.fragmentActivity.onSaveInstanceStateWasCalled) {   // We are still running
                    // A transaction is started only before the activity saves its state, so after
                    // that point presenting only records the links.
                    final FragmentTransaction transaction = fragmentTransition.beginTransaction();
                    // Form sheets are not added to the container or hidden behind, because show
                    // adds them as a dialog.
                    final boolean isFormSheet = fragmentToPresent.modalPresentationStyle == 2;
                    if (!isFormSheet) {
                        // Only the enter animation is set; the other three are 0.
                        if (this.shouldAnimate) transaction.setCustomAnimations(R.anim.fms_fragment_slide_up_enter, 0, 0, 0);
                        transaction.add(R.id.fmsRootFragmentContainer, fragmentToPresent, null );
                        transaction.hide(rootFragment);
                    }

                    // This queues the committed step, so the callbacks fire only after the
                    // transaction has been applied. It must be added before the transaction is
                    // committed or shown.
                    transaction.runOnCommit(new FMSFragmentLambda4(rootFragment, fragmentToPresent, this.shouldAnimate, 2));

                    if (fragmentToPresent.modalPresentationStyle == 2) {
                        // Form sheets are shown as dialogs
                        fragmentToPresent.show(transaction, null);
                    }
                    else {
                        // Committing with state loss avoids an exception if state is saved between
                        // the check above and this commit.
                        transaction.commitAllowingStateLoss();
                    }
                }
                break;
            }

            case 1: {       // The other fragment disappears, this fragment appears.
                final FMSFragment rootFragment = thisFragment;
                final FMSFragment fragmentToPresent = this.otherFragment;
                final boolean animated = this.shouldAnimate;

                // Call viewDidDisappear for the old fragment.
                fragmentToPresent.callViewDidDisappear(animated);

                final FMSNavigationController rootNavigationController = rootFragment.getNavigationController();
                if (rootNavigationController != null) {
                    // When the fragment is the controller itself, the toolbar follows its top
                    // fragment instead.
                    if (rootNavigationController == rootFragment) {
                        // We are a navigation controller so we use the top fragment
                        rootNavigationController.setToolbarHidden(rootNavigationController.getTopFragment().hidesBottomBarWhenPushed());
                    } else {
                        rootNavigationController.setToolbarHidden(rootFragment.hidesBottomBarWhenPushed());
                    }
                }
                // Call viewDidAppear for the new fragment
                rootFragment.callViewDidAppear(animated);
                break;
            }

            default: {       // Presentation committed
                final FMSFragment firstFragment = thisFragment;
                final FMSFragment fragmentToPresent = this.otherFragment;
                final boolean animated = this.shouldAnimate;

                // The presented fragment appears first.
                fragmentToPresent.callViewDidAppear(animated);

                // A form sheet leaves the presenter on screen, so the presenter gets no disappear
                // callback.
                if (fragmentToPresent.modalPresentationStyle != 2) {
                    firstFragment.callViewDidDisappear(animated);
                }
                break;
            }
        }
    }
}
