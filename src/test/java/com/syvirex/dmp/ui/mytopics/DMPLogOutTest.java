/*
 * Logs a personal account out through the menu and its confirmation alert. The test then checks
 * that the account counts as expired and that the activity finishes. The restart intent must open
 * on the authentication screen.
 */
package com.syvirex.dmp.ui.mytopics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPLogOutTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void logOutFromTheMenuGoesBackToTheLoginScreen() throws Exception {
        DMPMainActivity activity = MyTopicsTestSupport.launchAsPersonalAccount();
        activity.showDMPMenu();
        activity.findViewById(R.id.hamburgerLogOutLayout).performClick();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button confirms; idling the looper then runs the posted logout work.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(DMPAccountHelper.getInstance().isAccountExpired());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Launches the activity from the captured restart intent and waits for the authentication
        // fragment as its screen.
        DMPMainActivity again = DMPTestLauncher.launch(restart, DMPAuthenticationFragment.class);
        assertTrue(again.getRootFragment() instanceof DMPAuthenticationFragment);
    }
}
