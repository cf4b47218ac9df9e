package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.syvirex.dmp.DMPConfig;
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

import java.util.HashSet;
import stubs.server.ContentServer;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DMPMainActivityTest {

    // the app's services answer from the replacement server (README: Start)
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
    public void launchWithoutAnAccountEndsOnTheLoginScreenWithTheConfiguredTabs() throws Exception {
        // the first-run questions of the splash screen are answered already
        DMPUserSettings settings = DMPUserSettings.getInstance();
        settings.setInitialMobileDataPromptDisplayed(true);
        settings.setInitialDisableAutomaticUpdatesPromptDisplayed(true);
        // no EMM restrictions: a device answers an empty bundle
        RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(restrictions).setApplicationRestrictions(new Bundle());

        DMPMainActivity activity = Robolectric.buildActivity(DMPMainActivity.class).setup().get();

        // the splash screen moves the launch state on after a second, from another thread
        FMSFragment root = activity.getRootFragment();
        for (int i = 0; i < 50 && !(root instanceof DMPAuthenticationFragment); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            root = activity.getRootFragment();
        }
        assertTrue("root fragment: " + root, root instanceof DMPAuthenticationFragment);

        Set<String> expected = new HashSet<>();
        for (int style : DMPConfig.getInstance().getAuthenticationStyles()) {
            if (style == DMPConfig.auth0SignIn) {
                expected.add(activity.getString(R.string.btn_auth0));
            } else if (style == DMPConfig.apigeeNetwork) {
                expected.add(activity.getString(R.string.btn_apigee_network));
            }
        }
        TabLayout tabs = root.getView().findViewById(R.id.tabs);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(expected, shown);

        System.out.println("The screen shows:");
        printVisibleTexts(activity.getWindow().getDecorView());
    }

    private static void printVisibleTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printVisibleTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
