/*
 * Links fragments and containers back together as their restore notifications arrive.
 * handleNotification ignores any notification whose object is not an FMSFragment, then branches on
 * kind. Kind 0 relinks the presenting and presented fragments using identifiers saved in a Bundle.
 * Kind 2 makes the restored fragment the activity's root when its identifier matches the saved
 * one. Kind 3 inserts it into a navigation controller's stack at its saved position. Any other
 * kind does nothing.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotification;
import com.zalnolin.fmslib.FMSNotificationHandler;

import java.util.ArrayList;

/**
 * Notification handler shared by several observers. The kind selects which observer's
 * work is done; the target is the observing object and the value is the extra data it needs.
 */
public class FMSFragmentLambda3 implements FMSNotificationHandler {
    /**
     * The type of value depends on kind, because each branch casts it: a Bundle for 0, a String
     * for 2 and an ArrayList of identifiers for 3.
     */
    public FMSFragmentLambda3(final int kind, final Object target, final Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    public final int kind;
    public final Object target;
    public final Object value;

    @SuppressWarnings("deprecation")
    @Override
    public void handleNotification(FMSNotification changedObject) {
        switch (kind) {
            case 0: {       // FMSFragment waiting for the restore of a fragment it presented or was presented by
                final FMSFragment fragment = (FMSFragment) target;
                // The notification can carry other objects, so the type is checked before the
                // cast.
                if (!(changedObject.getObject() instanceof FMSFragment)) return;
                final FMSFragment restoredFragment = (FMSFragment) changedObject.getObject();
                FMSLog.v("FMSFragment: Got a restored notification for fragment "+restoredFragment.fragmentIdentifier+" of kind "+restoredFragment.getClass());
                String presentedIdentifier;
                String presentingIdentifier;
                final Bundle savedState = (Bundle)value;
                // Without saved state both identifiers are null, so neither equals check below can
                // match and nothing is relinked.
                if (savedState != null) {
                    presentedIdentifier = savedState.getString("FMSFragment.presentedFragment");
                    presentingIdentifier = savedState.getString("FMSFragment.presentingFragment");
                } else presentedIdentifier = presentingIdentifier = null;
                if (restoredFragment.fragmentIdentifier.equals(presentedIdentifier)) {
                    // The restored fragment is the one that we had presented.
                    FMSLog.v("  We presented the restored fragment");
                    // Presents the restored fragment only when it is not already linked, so a
                    // repeated notification does not present it twice.
                    if (fragment.presentedFragment != restoredFragment) fragment.present(restoredFragment, false, null);
                }
                if (restoredFragment.fragmentIdentifier.equals(presentingIdentifier)) {
                    // The restored fragment is the one who presented us.
                    FMSLog.v("  The restored fragment presented us");
                    // Links this fragment back to its presenter.
                    fragment.presentingFragment = restoredFragment;
                    // The presenter's forward link is filled in only when empty, so an existing
                    // link on the restored fragment is kept.
                    if (restoredFragment.presentedFragment == null) restoredFragment.presentedFragment = fragment;
                }
                break;
            }

            case 2: {       // FMSFragmentActivity. We are waiting for the restore of an FMSFragment
                final FMSFragmentActivity fragmentActivity = (FMSFragmentActivity)target;
                if (!(changedObject.getObject() instanceof FMSFragment)) return;
                final FMSFragment restoredFragment = (FMSFragment) changedObject.getObject();
                final String identifier = restoredFragment.getFragmentIdentifier();
                FMSLog.d("FMSFragmentActivity: Got a fragment restored notification for "+identifier+" of kind "+restoredFragment.getClass());
                final String savedIdentifier = (String) value;
                // A null saved identifier simply fails this match, so no root is set.
                if (identifier.equals(savedIdentifier)) {
                    FMSLog.d("  setting it as the root fragment");
                    fragmentActivity.setRootFragment(restoredFragment);
                }
                break;
            }

            case 3: {       // FMSNavigationController
                final FMSNavigationController controller = (FMSNavigationController)target;
                if (!(changedObject.getObject() instanceof FMSFragment)) return;
                final FMSFragment restoredFragment = (FMSFragment) changedObject.getObject();
                @SuppressWarnings("unchecked") final ArrayList<String> fragmentIdentifiers = (ArrayList<String>)value;

                if (fragmentIdentifiers != null) {
                    try {
                        // The fragment's position in the saved list is its slot in the stack. For
                        // example, with saved ["a","b","c"], fragment "b" gives index 1 and is
                        // added at position 1.
                        final int index = fragmentIdentifiers.indexOf(restoredFragment.fragmentIdentifier);
                        if (index != -1) {       // Don't try to add if we don't find it.
                            controller.fragments.add(index, restoredFragment);
                            restoredFragment.navigationController = controller;
                            // The returned item is discarded.
                            restoredFragment.getNavigationItem();
                            // The bottom bar follows the fragment just restored, and the bars are
                            // then refreshed.
                            controller.setToolbarHidden(restoredFragment.hidesBottomBarWhenPushed());
                            controller.updateBars();
                        }
                    } catch (final Throwable throwable) {
                        // Any failure while inserting or updating is logged instead of being
                        // thrown back to the notifier.
                        FMSLog.log("FMSNavigationController.fragmentRestoredObserver", 1, throwable);
                    }
                }

                // This logs even when there is no list or no match.
                FMSLog.v("FMSNavigationController: Got a restored notification for fragment "+restoredFragment.fragmentIdentifier+" of kind "+restoredFragment.getClass());
                break;
            }

        }
    }
}
