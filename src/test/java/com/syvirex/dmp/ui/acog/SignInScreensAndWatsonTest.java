/*
 * Drives the sign-in screens and the Watson screen against the rule's replacement server, from the
 * user's side. Each test builds its activity, puts the screen up as the root or as a presented
 * fragment, and waits for the server's answer. It then checks what is shown and what the app did.
 * The two sign-in tests expect refusals: no token is kept and the sign-in screen stays as the
 * root. The Watson test feeds the widget page's navigation message back into the fragment and
 * follows it to the article screen.
 */
package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMXWatsonFragment;
import com.syvirex.dmp.ui.fragments.MDXAuthenticationFragment;
import com.syvirex.dmp.ui.fragments.NRCAuthenticationFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class SignInScreensAndWatsonTest {

    // the replacement server refuses the MDX device-code login and access-link tokens; it serves the Watson widget page
    // and its article lookup
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void mdxDeviceCodeLoginShowsTheCodeAndIsRefused() throws Exception {
        // Starts from a signed-in activity and makes the MDX screen the root, so the fragment's
        // own request for a device code is what the test observes.
        DMPMainActivity activity = AcogScreens.signedIn();
        activity.setRootFragment(new MDXAuthenticationFragment());
        View screen = AcogScreens.shown(activity, MDXAuthenticationFragment.class).getView();
        // The progress bar going away marks the server's answer; reading the code before that
        // would see an empty text view.
        DMPTestLauncher.waitUntil(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE, "device code answer");

        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout).getVisibility());
        // The code must be two groups of four upper-case hex digits joined by a dash, for example
        // "0A1F-B2C3".
        assertTrue(((TextView) screen.findViewById(R.id.codeTextView)).getText().toString().matches("[0-9A-F]{4}-[0-9A-F]{4}"));
        // the app polls the token endpoint every 5 seconds; the server refuses it
        Thread.sleep(6000);
        // The sleep outlasts one poll interval, so at least one refused poll has run; a null token
        // shows that nothing was stored from it.
        assertNull(DMPAccountHelper.getInstance().getMDXAccessToken());
        assertTrue(activity.getRootFragment() instanceof MDXAuthenticationFragment);
    }

    @Test
    public void nrcAccessLinkLoginIsRefusedWithTheServersMessage() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        // A deep link carrying a token that the server will refuse; setClass aims it at the main
        // activity, as a launch from outside would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dmp://signin/not-a-valid-token"));
        link.setClass(RuntimeEnvironment.getApplication(), DMPMainActivity.class);
        // The link is made the activity's intent before the fragment is added, so it is already in
        // place when the fragment looks at it.
        activity.setIntent(link);
        activity.setRootFragment(new NRCAuthenticationFragment());

        // Waits for an alert titled with the error_ string and returns its message; the message is
        // only printed, so the server's wording can change without breaking the test.
        String message = AcogScreens.alert(activity.getString(R.string.error_));
        System.out.println("The NRC access-link refusal says: " + message);
        assertTrue(activity.getRootFragment() instanceof NRCAuthenticationFragment);
    }

    @Test
    public void watsonScreenLoadsTheWidgetAndItsNavigationOpensTheTopic() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        activity.present(activity.getWatsonFragment(), true, null);
        DMXWatsonFragment watson = AcogScreens.shown(activity, DMXWatsonFragment.class);
        View screen = watson.getView();

        // The widget is expected as a page load of the base URL with a jws query parameter;
        // passing the URL as the assertion message shows it on failure.
        String url = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(activity.getString(R.string.dmx_watson_widget_base_url) + "?jws="));
        assertTrue(AcogScreens.texts(screen).contains(activity.getString(R.string.fms_close)));

        // the widget's page asks to open an in-depth answer (its message, as the page's script posts it)
        watson.postMessage("{\"name\": \"MDXWatsonExternalNavigate\", \"title\": \"Community-Acquired Pneumonia\","
                + " \"navType\": \"indepthAnswers\", \"indepthAnswersDocId\": \"T900003\"}");
        // The navigation is not immediate, so the test waits for an article fragment to reach the
        // top of the stack.
        DMPTestLauncher.waitUntil(() -> activity.getNavigationController().getTopFragment() instanceof DMPArticleFragment,
                "the topic's article screen");
        FMSFragment article = activity.getNavigationController().getTopFragment();
        // The topic's id reaches the article as its syvirexId argument, unchanged from the
        // message's indepthAnswersDocId.
        assertEquals("T900003", article.getArguments().getString("syvirexId"));
    }
}
