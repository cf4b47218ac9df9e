package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DMPSignInRefusedTest {

    // the replacement server refuses every sign-in (README: Start)
    private final ContentServer server = new ContentServer();

    @Before
    public void startServer() throws Exception {
        server.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void refusedInstitutionalNetworkSignInKeepsTheLoginScreenAndShowsTheAppsMessage() throws Exception {
        DMPUserSettings settings = DMPUserSettings.getInstance();
        settings.setInitialMobileDataPromptDisplayed(true);
        settings.setInitialDisableAutomaticUpdatesPromptDisplayed(true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        // the network tab signs in only over Wi-Fi
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        DMPMainActivity activity = Robolectric.buildActivity(DMPMainActivity.class).setup().get();
        FMSFragment root = activity.getRootFragment();
        for (int i = 0; i < 50 && !(root instanceof DMPAuthenticationFragment); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            root = activity.getRootFragment();
        }
        assertTrue("root fragment: " + root, root instanceof DMPAuthenticationFragment);

        View connect = activity.getWindow().getDecorView().findViewById(R.id.btn_institutional_network_tab_connect);
        assertNotNull("the network tab's connect button", connect);
        connect.performClick();

        String refused = activity.getString(R.string.auth0_error_message);
        AlertDialog alert = null;
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing() && refused.equals(String.valueOf(shadowOf(latest).getMessage()))) {
                alert = latest;
            }
        }
        assertNotNull("no alert saying: " + refused, alert);
        assertEquals(activity.getString(R.string.auth0_error_title), String.valueOf(shadowOf(alert).getTitle()));
        assertTrue(activity.getRootFragment() instanceof DMPAuthenticationFragment);
    }
}
