/*
 * Keeps a stack of FMSFragment children inside one fragment, shows only the top one in the
 * fragmentHost container, and drives a navigation bar and a bottom toolbar from the top fragment's
 * navigation item and toolbar items. push defers its work through queueRunnable, then adds the new
 * fragment and hides the old top in a child transaction; popFragment shrinks the list at once and
 * queues a transaction that removes the old top and shows the new one. Appear and disappear
 * callbacks for the children are sent from each transaction's commit callback. The stack is saved
 * as fragment identifiers and rebuilt from fragment-restored notifications. No child transaction
 * is started once the activity reports onSaveInstanceStateWasCalled.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSNotification;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotificationHandler;

import java.util.ArrayList;

/**
 * <p>Use FMSNavigationController to add layers of navigation to your
 * activities.</p>
 *
 * <p>When you add a fragment to the stack, it is shown automatically. When you
 * remove it, the fragment below is shown.</p>
 *
 * <p>Fragments in an FMSNavigationController have two extra methods:</p>
 *
 * <p>{@link FMSFragment#viewWillAppear(boolean)}
 * and
 * {@link FMSFragment#viewDidAppear(boolean)}.</p>
 *
 * <p>viewWillAppear is called after you pop a fragment and before it's
 * displayed. Use this for when the fragment on top needs to refresh its
 * contents after being covered up by another fragment.
 * <p>viewDidAppear is called after the fragment is visible.</p>
 *
 */
public class FMSNavigationController extends FMSFragment {


    /**
     * May first be built by getNavigationBar before any view exists; onCreateView then replaces it
     * with the bar from the inflated layout.
     */
    public FMSNavigationBar navigationBar = null;
    public FMSToolbar toolbar = null;
    public View statusBarPadding;

    /**
     * Registered in onCreate and removed in onDestroy, so restore notifications only reach a
     * controller that has not been destroyed.
     */
    public FMSNotificationCenter.Observer fragmentRestoredObserver;

   /**
    * The stack, bottom at index 0 and top at the last index. getFragments returns this same list,
    * so a caller's edits change the stack without any transaction or bar update.
    */
   public ArrayList<FMSFragment> fragments;


    /**
     * Starts with an empty stack; onCreate swaps in a new list when saved identifiers are found.
     */
    public FMSNavigationController() {
        fragments = new ArrayList<>();
    }

    /**
     * Returns the current bar, creating one only when none exists and an activity is available.
     * Without an activity it stays null. updateBars calls this and then reads the field directly.
     */
    public FMSNavigationBar getNavigationBar() {
        if (navigationBar == null) {
            FMSFragmentActivity fragmentActivity = getFragmentActivity();
            if (fragmentActivity != null) {
                navigationBar = new FMSNavigationBar(fragmentActivity, null);
            }
        }
        return navigationBar;
    }

    /**
     * With three fragments the top index is 2; an empty stack gives -1 and returns null.
     */
    public FMSFragment getTopFragment() {
        int topIndex = fragments.size() - 1;
        if (topIndex < 0) {
            return null;
        }
        return fragments.get(topIndex);
    }

    /**
     * Tries the presented fragment, or else the top fragment, first. Then it pops. With one
     * fragment popFragment returns null, so back falls through: if this controller is itself
     * presented it dismisses itself and reports handled, otherwise it returns false.
     */
    @Override
    public boolean handleBackButton() {
        boolean handled = false;
        if (presentedFragment != null) {
            handled = presentedFragment.handleBackButton();
        } else {
            FMSFragment topFragment = getTopFragment();
            if (topFragment != null) {
                handled = topFragment.handleBackButton();
            }
        }

        if (!handled) {
            handled = popFragment(true) != null;
        }

        if (!handled && presentingFragment != null) {
            dismiss(true, null);
            return true;
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Saved identifiers, used as a to-do list: each one is removed once its fragment has been
        // claimed.
        ArrayList<String> fids;
        if(savedInstanceState!=null) {
            fids = savedInstanceState.getStringArrayList("FMSNavigationController.fragmentIdentifiers");
            // When the key is missing the current list is kept. When identifiers exist, a fresh
            // list is started and the restored children are appended to it.
            if(fids!=null) {
                this.fragments = new ArrayList<FMSFragment>(fids.size());
            }
        } else {
            fids = null;
        }


        // Re-attach restored child fragments in the order they were saved
        fragmentRestoredObserver = FMSNotificationCenter.getInstance().addObserver("FMSFragment.fragmentRestored", new FMSNotificationHandler() {
            @Override
            public void handleNotification(FMSNotification notification) {

                // Each restored fragment is matched by its tag against the saved identifiers. A
                // match removes that identifier, so a second fragment with the same tag is not
                // added twice. Fragments with no match are ignored. Fragments are appended in the
                // order the notifications arrive.
                Fragment fragment = (Fragment) notification.getObject();

                if(fids!=null) {

                    String fid = fragment.getTag();

                    int count = fids.size();
                    for (int i = 0; i < count; i++) {
                        if (fids.get(i).equals(fid)) {
                            fids.remove(i);
                            fragments.add((FMSFragment) fragment);
                            break;
                        }
                    }
                }
            }
        });

        // The observer is registered before this call, so notifications posted while the
        // superclass restores state are also received.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Binding the bars from the inflated layout replaces any bar created earlier by
        // getNavigationBar; the superclass's returned view is not used.
        View contentView = inflater.inflate(R.layout.fms_navigation_controller, container, false);

        navigationBar = (FMSNavigationBar)contentView.findViewById(R.id.navigationBar);
        toolbar = (FMSToolbar)contentView.findViewById(R.id.toolbar);

        return contentView;
    }

    @Override
    public void onDestroy() {
        FMSNotificationCenter.getInstance().removeObserver(fragmentRestoredObserver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Does nothing for an empty stack. Otherwise it refreshes the bars and replays the appear
        // callbacks on the fragment that is really on screen.
        if(!fragments.isEmpty()) {
            updateBars();

            // A fragment presented by this controller wins. Otherwise the walk follows
            // presentedFragment links from the top fragment down to the last one: if top A
            // presents B and B presents C, C gets the callbacks and sets the toolbar visibility.
            FMSFragment resumedFragment = presentedFragment;
            if(resumedFragment==null) {
                resumedFragment = getTopFragment();
                if(resumedFragment!=null) {
                    FMSFragment child = resumedFragment;
                    while(child!=null) {
                        resumedFragment = child;
                        child = child.presentedFragment;
                    }
                }

            }

            if (resumedFragment != null) {
                resumedFragment.viewWillAppear(false);
                setToolbarHidden(resumedFragment.hidesBottomBarWhenPushed());
                resumedFragment.callViewDidAppear(false);
            }
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Identifiers are saved bottom to top under the same key that onCreate reads back.
        ArrayList<String> fids = new ArrayList<String>();
        // Save all the fragment IDs to the Bundle
        for(FMSFragment fragment : fragments) {
            fids.add(fragment.getFragmentIdentifier());
        }

        outState.putStringArrayList("FMSNavigationController.fragmentIdentifiers", fids);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusBarPadding = view.findViewById(R.id.statusBarPadding);

        ViewGroup.LayoutParams lp = statusBarPadding.getLayoutParams();

        // The padding view is sized to the platform's status_bar_height dimension.
        int statusBarHeightResourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        lp.height = getResources().getDimensionPixelSize(statusBarHeightResourceId);
        statusBarPadding.setLayoutParams(lp);

        // Handles a stack filled before the view existed, for example after a restore. replace
        // clears fragmentHost and puts only the top fragment in it, then sends viewDidAppear once
        // the transaction commits.
        if(!fragments.isEmpty()) {
            updateBars();

            FMSFragment topFragment = getTopFragment();
            if (topFragment != null) {
                FragmentManager fm = getChildFragmentManager();
                FMSFragmentActivity activity = getFragmentActivity();
                if(activity!=null && !activity.onSaveInstanceStateWasCalled) {
                    FragmentTransaction transaction = fm.beginTransaction();

                    transaction.replace(R.id.fragmentHost, topFragment);
                    transaction.show(topFragment);
                    transaction.runOnCommit(new Runnable() {
                        @Override
                        public void run() {
                            topFragment.callViewDidAppear(false);
                        }
                    });

                    transaction.commitAllowingStateLoss();
                }
            }
        }

        FMSFragment.addBottomInsetsToViewMargins(toolbar);
        // Runs last, after the bars, padding and insets are set up.
        processRunnables();
    }

    /**
     * Remove the top fragment from the stack
     * @param animated whether the change is animated
     * @return The fragment that was removed, or null if there is only one
     * fragment on the stack
     */
    public FMSFragment popFragment(boolean animated) {

        // topIndex > 0 keeps the root: with one fragment topIndex is 0 and the method returns null
        // without changing anything.
        int topIndex = fragments.size() - 1;

        if(topIndex > 0) {

            // The list changes at once, so getTopFragment already returns the new top before the
            // queued transaction runs; popToRootFragment depends on this to end its loop.
            FMSFragment fragment = fragments.remove(topIndex);

            FMSFragment topFragment = getTopFragment();

            // The will-callbacks fire right away, while the did-callbacks wait for the transaction
            // to commit. The removed fragment is returned even when the transaction is later
            // skipped because state was saved.
            fragment.callViewWillDisappear(animated);

            if (topFragment != null) {
                topFragment.viewWillAppear(animated);
                queueRunnable(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fm = getChildFragmentManager();
                        FMSFragmentActivity activity = getFragmentActivity();
                        if(activity!=null && !activity.onSaveInstanceStateWasCalled) {
                            FragmentTransaction transaction = fm.beginTransaction();


                            if (animated) {
                                // Slide-right animations for the entering and exiting fragments;
                                // the pop-back animations are 0.
                                transaction.setCustomAnimations(
                                        R.anim.fms_fragment_slide_right_enter,
                                        R.anim.fms_fragment_slide_right_exit,
                                        0, 0
                                );
                            }

                            transaction.remove(fragment);
                            // The new top was only hidden when something was pushed over it, so
                            // showing it again is enough.
                            transaction.show(topFragment);

                            transaction.runOnCommit(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.callViewDidDisappear(animated);
                                    topFragment.callViewDidAppear(animated);
                                }
                            });
                            transaction.commit();
                        }
                    }
                });
            }

            return fragment;
        }

        return null;
    }

    /**
     * Remove fragments from the stack until the first fragment is at the top.
     */
    public void popToRootFragment(boolean animated) {

        if(fragments.isEmpty()) {
            return;
        }

        // Each popFragment call removes exactly one entry while more than one is left, so the loop
        // stops at the root: a stack of four gives three pops, each queuing its own transaction.
        FMSFragment rootFragment = fragments.get(0);

        if(!fragments.contains(rootFragment)) {
            return;
        }


        FMSFragment topFragment = getTopFragment();
        while(topFragment!=rootFragment) {
            popFragment(animated);
            topFragment = getTopFragment();
        }
    }

    /**
     * Add a fragment to the stack. This method animates showing the fragment
     * and hiding the currently visible fragment.
     * @param fragment the fragment to show on top
     * @param animated whether the change is animated
     */
    public void push(final FMSFragment fragment, final boolean animated) {

        // The current top is told it will disappear at once, before the deferred work runs.
        final FMSFragment savedFragment = getTopFragment();

        if(savedFragment != null) {
            savedFragment.callViewWillDisappear(animated);
        }

        if(fragment == null) {
            // A null fragment throws here, before anything is queued.
            throw new NullPointerException();
        }

        queueRunnable(new Runnable() {
            @Override
            public void run() {

                FMSFragmentActivity activity = getFragmentActivity();

                // The top is read again inside the runnable rather than reusing savedFragment,
                // because earlier queued pushes may have grown the stack by then. When
                // setFragments pushes A then B, B's runnable sees A as the top.
                final FMSFragment topFragment = getTopFragment();
                fragments.add(fragment);
                // Ties the child to this controller and activity before it is added.
                // getNavigationItem is called so the item exists before updateBars reads it.
                fragment.fragmentActivity = activity;
                fragment.navigationController = FMSNavigationController.this;
                fragment.getNavigationItem();
                setToolbarHidden(fragment.hidesBottomBarWhenPushed());

                // The bars are refreshed through the new fragment's own queue rather than
                // immediately.
                fragment.queueRunnable(new Runnable() {
                    @Override
                    public void run() {
                        updateBars();
                    }
                });

                FragmentManager fm = getChildFragmentManager();

                // When state has already been saved or there is no activity, the fragment is still
                // added to the list but not attached; onViewCreated can attach the top fragment
                // later.
                if(activity!=null && !activity.onSaveInstanceStateWasCalled) {
                    FragmentTransaction transaction = fm.beginTransaction();

                    if (animated) {
                        transaction.setCustomAnimations(
                                R.anim.fms_fragment_slide_left_enter,
                                R.anim.fms_fragment_slide_left_exit,
                                0, 0
                        );
                    }

                    // The old top is hidden, not removed, so it stays attached and a later pop
                    // only needs to show it.
                    transaction.add(R.id.fragmentHost, fragment);


                    if (topFragment != null) {
                        transaction.hide(topFragment);
                    }

                    transaction.runOnCommit(new Runnable() {
                        @Override
                        public void run() {
                            if (topFragment != null) {
                                topFragment.callViewDidDisappear(animated);
                            }
                            setToolbarHidden(fragment.hidesBottomBarWhenPushed());
                            fragment.callViewDidAppear(animated);
                        }
                    });

                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }


    public ArrayList<FMSFragment> getFragments() {
        return fragments;
    }

    public FMSToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Replace the whole stack with the given fragments; the last one is shown.
     * @param newFragments the new stack, bottom first
     * @param animated whether the change is animated
     */
    public void setFragments(final ArrayList<FMSFragment> newFragments, final boolean animated) {
        // The old list is copied because the field is replaced just below, and the copy is needed
        // to remove the old children.
        final ArrayList<FMSFragment> oldFragments = new ArrayList<>(fragments);
        final FMSFragment oldTopFragment = getTopFragment();
        if (oldTopFragment != null) {
            oldTopFragment.callViewWillDisappear(animated);
        }
        fragments = new ArrayList<>();
        FMSFragmentActivity activity = getFragmentActivity();
        // commitNowAllowingStateLoss finishes the removals synchronously, before the pushes below
        // queue their adds to fragmentHost.
        if (!oldFragments.isEmpty() && isAdded() && activity != null && !activity.onSaveInstanceStateWasCalled) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (FMSFragment oldFragment : oldFragments) {
                transaction.remove(oldFragment);
            }
            transaction.commitNowAllowingStateLoss();
        }
        // Each push waits for this controller's view when it has not been created yet.
        for (FMSFragment fragment : newFragments) {
            // Only the last fragment can animate: for [A, B, C], A and B are pushed without
            // animation and C with the caller's flag. An empty list leaves the stack empty.
            push(fragment, animated && fragment == newFragments.get(newFragments.size() - 1));
        }
    }

    /**
     * The animated flag is ignored; the visibility change is immediate.
     */
    public void setNavigationBarHidden(boolean isHidden, boolean animated) {
        setNavigationBarHidden(isHidden);
    }

    public void setToolbarHidden(boolean isHidden, boolean animated) {
        setToolbarHidden(isHidden);
    }

    /**
     * Runs on the UI thread and does nothing until a navigation bar exists. statusBarPadding comes
     * from onViewCreated.
     */
    public void setNavigationBarHidden(boolean isHidden) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(navigationBar!=null) {
                    int visibility = View.VISIBLE;
                    if (isHidden) {
                        visibility = View.GONE;
                    }
                    navigationBar.setVisibility(visibility);
                    // The padding stands in for the status bar area while the bar is hidden
                    statusBarPadding.setVisibility(isHidden ? View.VISIBLE : View.GONE);

                    Activity activity = getActivity();
                    if (activity != null) {
                        int barColor = getResources().getColor(R.color.fmsNavigationBarColor, null);
                        if (isHidden) {
                            // Keeps the RGB bits of the bar color and ORs in the fmsBarAlpha
                            // color. If that resource were 0x80000000, 0xFF123456 would become
                            // 0x80123456. Any RGB bits in the alpha resource are also ORed in.
                            barColor = barColor & 0xFFFFFF | getResources().getColor(R.color.fmsBarAlpha, null);
                        }
                        activity.getWindow().setStatusBarColor(barColor);
                    }
                    updateBars();
                }
            }
        });
    }
    /**
     * Same pattern as the navigation-bar version, but for the bottom toolbar and the window's
     * system navigation bar color. push calls it both when its deferred work runs and again on
     * commit.
     */
    public void setToolbarHidden(boolean isHidden) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(toolbar!=null) {
                    int visibility = View.VISIBLE;
                    if (isHidden) {
                        visibility = View.GONE;
                    }
                    toolbar.setVisibility(visibility);

                    Activity activity = getActivity();
                    if (activity != null) {
                        int barColor = getResources().getColor(R.color.fmsToolbarColor, null);
                        if (isHidden) {
                            barColor = barColor & 0xFFFFFF | getResources().getColor(R.color.fmsBarAlpha, null);
                        }
                        activity.getWindow().setNavigationBarColor(barColor);
                    }
                    updateBars();
                }
            }
        });
    }

    /**
     * getNavigationBar is called first so a bar exists even before the view is inflated. When the
     * top fragment has no item, a default item for this controller is used.
     */
    public void updateBars() {

        getNavigationBar();

        FMSFragment topFragment = getTopFragment();
        FMSNavigationItem navigationItem = null;
        if(topFragment!=null) {
            navigationItem = topFragment.getNavigationItem();
        }

        if(navigationItem==null) {
            navigationItem = new FMSNavigationItem(this);
        }

        View titleView = navigationItem.titleView;
        // A custom title view takes priority over the plain title.
        if(titleView != null) {
            navigationBar.setCustomTitleView(titleView);
        } else {
            String title = navigationItem.title;

            navigationBar.setTitle(title);
        }

        ArrayList<View> leftItems = navigationItem.leftItems;

        if(fragments.size()>1) {
            FMSFragmentActivity activity = getFragmentActivity();
            if (activity != null) {
                // The item's left items are copied before the back button is put at index 0, so
                // the item's own list never contains it. The button pops with animation.
                leftItems = new ArrayList<View>(leftItems);
                leftItems.add(
                        0,
                        activity.getNavigationControllerBackButtonItem(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        popFragment(true);
                                    }
                                }
                        )
                );
            }
        }

        navigationBar.setLeftItems(leftItems);
        navigationBar.setRightItems(navigationItem.rightItems);


        // Toolbar items follow the top fragment only when both the toolbar and a top fragment
        // exist; otherwise the toolbar keeps its items.
        if(toolbar!=null && topFragment!=null) {
            toolbar.setItems(topFragment.getToolbarItems());
        }
    }


    @Override
    public void viewDidAppear(final boolean animated) {

        // The controller's own lifecycle callbacks are forwarded to its top fragment through that
        // fragment's queue, so they are deferred like the fragment's other queued work.
        FMSFragment fragment = getTopFragment();

        if(fragment!=null) {
            fragment.queueRunnable(new Runnable() {
                @Override
                public void run() {
                    fragment.callViewDidAppear(animated);
                }
            });
        }
    }
    @Override
    public void viewDidDisappear(final boolean animated) {
        FMSFragment fragment = getTopFragment();
        if(fragment!=null) {
            fragment.queueRunnable(new Runnable() {
                @Override
                public void run() {
                    fragment.callViewDidDisappear(animated);
                }
            });
        }
    }

    @Override
    public void viewWillAppear(final boolean animated) {

        FMSFragment fragment = getTopFragment();
        if(fragment!=null) {
            fragment.queueRunnable(new Runnable() {
                @Override
                public void run() {
                    // This forwarder calls viewWillAppear directly, while the other three go
                    // through the call-prefixed methods.
                    fragment.viewWillAppear(animated);
                }
            });
        }
    }

    @Override
    public void viewWillDisappear(final boolean animated) {
        FMSFragment fragment = getTopFragment();
        if(fragment!=null) {
            fragment.queueRunnable(new Runnable() {
                @Override
                public void run() {
                    fragment.callViewWillDisappear(animated);
                }
            });
        }
    }
}
