/*
 * Feeds a ViewPager with the fragments in mFragmentList, titled from mFragmentTitleList, and
 * applies page changes through one pending fragment transaction. ViewPager calls startUpdate, then
 * instantiateItem and destroyItem, which create mCurTransaction on first use and queue ops into
 * it, then setPrimaryItem, and last finishUpdate, which commits the whole batch and clears it.
 * Each page's fragment is tagged with the container id and position, so a later instantiateItem
 * finds and reuses it instead of adding a duplicate. mCurrentPrimaryItem tracks the one page whose
 * menu and user-visible hint are switched on.
 */
package com.zalnolin.dmx;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManagerImpl;
import androidx.fragment.app.FragmentTransaction$Op;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public final class DMPAuthenticationFragment$ViewPagerAdapter extends PagerAdapter {
    /**
     * Set only while finishUpdate executes the transaction, so a nested finishUpdate call does not
     * execute it a second time.
     */
    public boolean mExecutingFinishUpdate;
    /**
     * Pending batch shared by instantiateItem and destroyItem; null whenever no page change is
     * queued.
     */
    public BackStackRecord mCurTransaction = null;
    public Fragment mCurrentPrimaryItem = null;
    public final FragmentManagerImpl mFragmentManager;
    /**
     * Page fragments by position; its size alone is the page count.
     */
    public final ArrayList mFragmentList;
    public final ArrayList mFragmentTitleList;

    public DMPAuthenticationFragment$ViewPagerAdapter(FragmentManagerImpl mFragmentManager) {
        this.mFragmentManager = mFragmentManager;
        mFragmentList = new ArrayList<>();
        mFragmentTitleList = new ArrayList<>();
    }

    @Override
    public final void destroyItem(ViewGroup container, Object object) {
        Fragment fragment = (Fragment) object;
        if (this.mCurTransaction == null) {
            FragmentManagerImpl mFragmentManager = this.mFragmentManager;
            // getClass() here only forces a NullPointerException on a null manager before the
            // transaction is built.
            mFragmentManager.getClass();
            this.mCurTransaction = new BackStackRecord(mFragmentManager);
        }
        BackStackRecord mCurTransaction = this.mCurTransaction;
        mCurTransaction.getClass();
        FragmentManagerImpl mFragmentManager = fragment.mFragmentManager;
        // A fragment owned by another manager cannot be queued on this one; a fragment with no
        // manager yet passes the check.
        if (mFragmentManager != null && mFragmentManager != mCurTransaction.mManager) {
            throw new IllegalStateException("Cannot detach Fragment attached to a different FragmentManager. Fragment "
                    + fragment.toString() + " is already attached to a FragmentManager.");
        }
        // The op is only queued; nothing happens to the fragment until finishUpdate commits the
        // batch.
        mCurTransaction.addOp(new FragmentTransaction$Op(6, fragment));
        // Clearing the reference keeps setPrimaryItem from later switching off a fragment that has
        // left the pager.
        if (fragment.equals(mCurrentPrimaryItem)) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public final void finishUpdate() {
        BackStackRecord mCurTransaction = this.mCurTransaction;
        if (mCurTransaction != null) {
            // If finishUpdate is re-entered while executing, the inner call skips execution but
            // still drops the reference at the end.
            if (!mExecutingFinishUpdate) {
                try {
                    mExecutingFinishUpdate = true;
                    // A transaction marked for the back stack is rejected; on that throw
                    // mCurTransaction stays set, because the clearing line is never reached.
                    if (mCurTransaction.mAddToBackStack) {
                        throw new IllegalStateException("This transaction is already being added to the back stack");
                    }
                    mCurTransaction.mAllowAddToBackStack = false;
                    // Runs the queued ops synchronously on the fragment manager, so pages are
                    // attached or detached by the time finishUpdate returns.
                    mCurTransaction.mManager.execSingleAction(mCurTransaction, true);
                } finally {
                    mExecutingFinishUpdate = false;
                }
            }
            this.mCurTransaction = null;
        }
    }

    @Override
    public final int getCount() {
        return mFragmentList.size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Titles share positions with mFragmentList; a position past the end of the title list
        // throws IndexOutOfBoundsException.
        return (CharSequence) mFragmentTitleList.get(position);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        BackStackRecord mCurTransaction = this.mCurTransaction;
        FragmentManagerImpl mFragmentManager = this.mFragmentManager;
        if (mCurTransaction == null) {
            mFragmentManager.getClass();
            this.mCurTransaction = new BackStackRecord(mFragmentManager);
        }
        long itemId = position;
        // Tag example: container id 2131 and position 3 give "android:switcher:2131:3"; a fragment
        // already holding that tag is re-queued with op 7 instead of being added again.
        Fragment fragment = mFragmentManager.findFragmentByTag("android:switcher:" + container.getId() + ":" + itemId);
        if (fragment != null) {
            BackStackRecord transaction = this.mCurTransaction;
            transaction.getClass();
            transaction.addOp(new FragmentTransaction$Op(7, fragment));
        } else {
            // Only when no tagged fragment exists is the list entry added to the container under
            // the tag, which is what lets later calls find it.
            fragment = (Fragment) mFragmentList.get(position);
            this.mCurTransaction.doAddOp(container.getId(), fragment, "android:switcher:" + container.getId() + ":" + itemId, 1);
        }
        // New pages start with menu and user-visible hint off; setPrimaryItem turns them on for
        // the page being shown.
        if (fragment != mCurrentPrimaryItem) {
            if (fragment.mMenuVisible) {
                fragment.mMenuVisible = false;
            }
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The page key is the fragment itself, so a view matches only if it is the exact view that
        // fragment created.
        return ((Fragment) object).mView == view;
    }

    @Override
    public final void restoreState() {}

    @Override
    public final void saveState() {}

    @Override
    public final void setPrimaryItem(Object object) {
        Fragment fragment = (Fragment) object;
        Fragment mCurrentPrimaryItem = this.mCurrentPrimaryItem;
        // Passing the current primary again changes nothing; otherwise the old primary's menu and
        // hint are switched off before the new one's are switched on.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                if (mCurrentPrimaryItem.mMenuVisible) {
                    mCurrentPrimaryItem.mMenuVisible = false;
                }
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (!fragment.mMenuVisible) {
                fragment.mMenuVisible = true;
            }
            fragment.setUserVisibleHint(true);
            this.mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public final void startUpdate(ViewGroup container) {
        // View.NO_ID (-1) is rejected because the fragment tags embed the container id, and pages
        // in a container without an id could not be found again.
        if (container.getId() == -1) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }
}
