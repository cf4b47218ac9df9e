/*
 * Pushes the feedback form and checks that Send is enabled only for a well-formed email. It then
 * fills in the feedback, sends it and expects the success message in an alert.
 */
package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.MDXFeedbackFragment;
import com.syvirex.dmp.utils.network.MDXFeedbackDetails;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class MDXFeedbackScreenTest {

    // the feedback goes to the replacement server's /miscellaneous/feedback
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void feedbackNeedsAValidEmailAndIsSent() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        MDXFeedbackFragment feedback = new MDXFeedbackFragment();
        feedback.setFeedbackDetails(new MDXFeedbackDetails());
        activity.getNavigationController().push(feedback, true);
        View form = AcogScreens.top(activity, MDXFeedbackFragment.class).getView();
        // Send is found by its text anywhere in the window, then walked up to its clickable
        // parent, whose enabled state the checks read.
        View send = AcogScreens.find(activity.getWindow().getDecorView(), "Send");
        while (!send.isClickable()) {
            send = (View) send.getParent();
        }

        ((EditText) form.findViewById(R.id.emailEditText)).setText("not an address");
        // A text that is not an email address leaves Send disabled.
        assertFalse(send.isEnabled());
        ((EditText) form.findViewById(R.id.emailEditText)).setText("ada@example.org");
        assertTrue(send.isEnabled());

        ((EditText) form.findViewById(R.id.additionalFeedbackEditText)).setText("The dosing table is cut off.");
        // Sends through the last right-hand item of the form's navigation item.
        feedback.getNavigationItem().rightItems.get(feedback.getNavigationItem().rightItems.size() - 1).performClick();
        // The answer comes after the server replies, so the test waits for an alert dialog that is
        // showing.
        DMPTestLauncher.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(),
                "the answer to the feedback");
        // The alert's message must equal the success text.
        assertEquals(activity.getString(R.string.feedback_send_success_msg),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }
}
