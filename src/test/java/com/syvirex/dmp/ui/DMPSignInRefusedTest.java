/*
 * Checks that a refused sign-in leaves the app on the authentication screen and shows an alert,
 * first for the institutional network button and then for an access link with a bad token.
 */
package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ContentServerRule;

/**
 * Each test runs in its own sandbox, so the app's static state starts fresh.
 */
@RunWith(DMPAppTestRunner.class)
public class DMPSignInRefusedTest {

    // the replacement server refuses every sign-in (README: Start)
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void refusedInstitutionalNetworkSignInKeepsTheLoginScreenAndShowsTheAppsMessage() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launch(DMPAuthenticationFragment.class);

        // The button is looked up from the window's decor view, and assertNotNull names it in the
        // failure message.
        View connect = activity.getWindow().getDecorView().findViewById(R.id.btn_institutional_network_tab_connect);
        assertNotNull("the network tab's connect button", connect);
        connect.performClick();

        // Waits until an alert with the sign-in error title is showing; its message must be the
        // app's own text.
        AlertDialog alert = DMPTestLauncher.waitForAlert(activity.getString(R.string.auth0_error_title));
        assertEquals(activity.getString(R.string.auth0_error_message), String.valueOf(shadowOf(alert).getMessage()));
        // The root fragment is still the authentication fragment after the refusal.
        assertTrue(activity.getRootFragment() instanceof DMPAuthenticationFragment);
    }

    @Test
    public void refusedAccessLinkKeepsTheLoginScreenAndShowsTheRefusal() throws Exception {
        // an access link dmp://.../<token> opens the app, which validates the token (source access-link)
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dmp://signin/not-a-valid-token"));
        // The explicit class sends the link straight to the main activity.
        link.setClass(RuntimeEnvironment.getApplication(), DMPMainActivity.class);
        DMPMainActivity activity = DMPTestLauncher.launch(link, DMPAuthenticationFragment.class);

        // Waits for the alert with the general error title; its message is only printed and
        // checked below.
        AlertDialog alert = DMPTestLauncher.waitForAlert(activity.getString(R.string.error_));
        String message = String.valueOf(shadowOf(alert).getMessage());
        System.out.println("The access-link refusal says: " + message);
        // String.valueOf turns a null message into the text null, so that text is refused along
        // with an empty message.
        assertTrue(message.length() > 0 && !"null".equals(message));
        assertTrue(activity.getRootFragment() instanceof DMPAuthenticationFragment);
    }
}
