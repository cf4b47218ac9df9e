/*
 * Checks the ACOG account screens against a server that refuses them. A login and then a new
 * account are each refused with an alert, and the member stays invalid. A second test opens the
 * ACOG menu, reads its version line and follows it into the app settings. Each test launches
 * through AcogScreens.signedIn and finds screens by fragment class, waiting for them to appear.
 */
package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.ACOGAuthenticationFragment;
import com.syvirex.dmp.ui.fragments.ACOGCreateAccountFragment;
import com.syvirex.dmp.ui.fragments.ACOGSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerSettingsFragment;
import com.zalnolin.acog.ACOGMember;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvirex.dmp.ui.DMPAppTestRunner;

import stubs.server.ContentServer;
import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class ACOGScreensTest {

    // the replacement server refuses ACOG authenticate and create account
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void loginAndAccountCreationAreRefusedWithTheServersReasonAndTheMemberStaysSignedOut() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        // An array lets the lambda, which may only capture effectively final locals, record that
        // the login callback ran; it must stay false.
        boolean[] succeeded = {false};
        activity.requestLogin(() -> succeeded[0] = true, null);
        View login = AcogScreens.shown(activity, ACOGAuthenticationFragment.class).getView();

        View loginButton = login.findViewById(R.id.loginButton);
        // The login button stays disabled until both fields hold text.
        assertFalse("no login before the fields are filled", loginButton.isEnabled());
        ((EditText) login.findViewById(R.id.email)).setText("member@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("secret123");
        loginButton.performClick();
        // The alert titled Authentication Failed must carry the server's refusal text.
        assertEquals("the server's reason", ContentServer.SIGN_IN_REFUSED, AcogScreens.alert("Authentication Failed"));
        assertFalse(succeeded[0]);
        assertFalse(ACOGMember.member().isValidUser());

        // The first alert is dismissed so the next alert found is the create-account one.
        AcogScreens.alertDismiss();
        login.findViewById(R.id.createFreeAccountTextView).performClick();
        View create = AcogScreens.shown(activity, ACOGCreateAccountFragment.class).getView();
        ((EditText) create.findViewById(R.id.givenName)).setText("Ada");
        ((EditText) create.findViewById(R.id.familyName)).setText("Lovelace");
        ((EditText) create.findViewById(R.id.email)).setText("ada@example.org");
        ((EditText) create.findViewById(R.id.password)).setText("longenough");
        ((EditText) create.findViewById(R.id.confirmPassword)).setText("longenough");
        // With all five fields filled and the two passwords equal, the create button is enabled.
        assertTrue(create.findViewById(R.id.createAccountButton).isEnabled());
        create.findViewById(R.id.createAccountButton).performClick();
        // Only the alert's title is matched; its message is printed, and the member must still be
        // invalid.
        String message = AcogScreens.alert(activity.getString(R.string.acog_create_account_failed_title));
        System.out.println("The create-account refusal says: " + message);
        assertFalse(ACOGMember.member().isValidUser());
    }

    @Test
    public void settingsMenuShowsVersionHidesSignOutAndOpensSettings() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        activity.showACOGMenu();
        ACOGSettingsFragment settings = AcogScreens.shown(activity, ACOGSettingsFragment.class);
        View menu = settings.getView();
        String shown = AcogScreens.texts(menu);
        assertTrue(shown, shown.contains("Version "));
        // With no valid member, the sign-out row is hidden.
        assertEquals("no member: no sign out", View.GONE, menu.findViewById(R.id.hamburgerLogOutLayout).getVisibility());

        menu.findViewById(R.id.hamburgerSettingsLayout).performClick();
        AcogScreens.shown(activity, DMPHamburgerSettingsFragment.class);
        // The settings screen is pushed on the same navigation controller the menu uses.
        assertTrue(settings.getNavigationController().getTopFragment() instanceof DMPHamburgerSettingsFragment);
    }
}
