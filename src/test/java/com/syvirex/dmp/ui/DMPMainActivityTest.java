/*
 * Launches the app with no account and checks the login screen: its tabs must match the
 * authentication styles in DMPConfig, and the sign-in button must show its caption. It then prints
 * every visible text on screen.
 */
package com.syvirex.dmp.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.syvirex.dmp.DMPConfig;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashSet;
import java.util.Set;

import stubs.server.ContentServerRule;

/**
 * Each test runs in its own sandbox, so the app's static state starts fresh.
 */
@RunWith(DMPAppTestRunner.class)
public class DMPMainActivityTest {

    // the app's services answer from the replacement server (README: Start)
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void launchWithoutAnAccountEndsOnTheLoginScreenWithTheConfiguredTabs() throws Exception {
        // Returns only once the root fragment is the authentication fragment.
        DMPMainActivity activity = DMPTestLauncher.launch(DMPAuthenticationFragment.class);
        FMSFragment root = activity.getRootFragment();

        Set<String> expected = new HashSet<>();
        // Only the auth0SignIn and apigeeNetwork styles add a caption; other styles add none.
        for (int style : DMPConfig.getInstance().getAuthenticationStyles()) {
            if (style == DMPConfig.auth0SignIn) {
                expected.add(activity.getString(R.string.btn_auth0));
            } else if (style == DMPConfig.apigeeNetwork) {
                expected.add(activity.getString(R.string.btn_apigee_network));
            }
        }
        TabLayout tabs = root.getView().findViewById(R.id.tabs);
        Set<String> shown = new HashSet<>();
        // Tab captions are compared as sets, so their order and any duplicates do not count.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            shown.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(expected, shown);

        // the sign-in tab's button carries its caption
        TextView signIn = activity.findViewById(R.id.btn_login_auth0_tab_connectionless);
        System.out.println("The sign-in button says: " + signIn.getText());
        // The button's text must equal the app's sign-in string.
        assertEquals(activity.getString(R.string.btn_signin), String.valueOf(signIn.getText()));

        System.out.println("The screen shows:");
        printVisibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * Prints the text of every visible, non-empty TextView under the view, depth first; a hidden
     * view stops the walk, so nothing inside it is printed.
     */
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
