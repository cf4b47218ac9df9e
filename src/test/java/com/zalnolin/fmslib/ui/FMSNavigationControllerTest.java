/*
 * Checks the stack in FMSNavigationController inside a Robolectric-built FMSFragmentActivity: a
 * push hides the fragment below, a pop removes the top and shows the one below, and the last
 * fragment is never popped.
 */
package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FMSNavigationControllerTest {

    @Test
    public void pushShowsTheNewTopAndPopShowsTheOneBelowButNeverPopsTheRoot() {
        final FMSFragmentActivity activity = Robolectric.buildActivity(FMSFragmentActivity.class).setup().get();
        final FMSNavigationController navigationController = new FMSNavigationController();
        activity.setRootFragment(navigationController);
        // Fragment transactions are posted to the main looper, which Robolectric runs only when
        // idled, so each change is followed by idle before its effects are asserted.
        shadowOf(Looper.getMainLooper()).idle();

        final FMSFragment root = new FMSFragment();
        final FMSFragment second = new FMSFragment();
        navigationController.push(root, false);
        navigationController.push(second, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, navigationController.getFragments().size());
        assertSame(second, navigationController.getTopFragment());
        assertTrue(second.isAdded());
        // The lower fragment is hidden but still added.
        assertTrue(root.isHidden());

        assertSame(second, navigationController.popFragment(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(root, navigationController.getTopFragment());
        assertFalse(second.isAdded());
        assertFalse(root.isHidden());

        // With only root left, popFragment returns null and changes nothing.
        assertNull(navigationController.popFragment(false));
        assertSame(root, navigationController.getTopFragment());
    }
}
