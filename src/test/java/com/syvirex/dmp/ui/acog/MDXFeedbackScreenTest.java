package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.MDXFeedbackFragment;
import com.syvirex.dmp.utils.network.MDXFeedbackDetails;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServerRule;

@RunWith(RobolectricTestRunner.class)
public class MDXFeedbackScreenTest {

    // takes the feedback
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @After
    public void signOut() {
        AcogScreens.signOut();
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        MDXFeedbackFragment feedback = new MDXFeedbackFragment();
        feedback.setFeedbackDetails(new MDXFeedbackDetails());
        activity.getNavigationController().push(feedback, true);
        View form = AcogScreens.top(activity, MDXFeedbackFragment.class).getView();

        ((EditText) form.findViewById(R.id.nameEditText)).setText("Ada");
        ((EditText) form.findViewById(R.id.emailEditText)).setText("ada@example.org");
        ((EditText) form.findViewById(R.id.additionalFeedbackEditText)).setText("The calculators work.");
        AcogScreens.click(activity.getWindow().getDecorView(), "Send");

        assertEquals(activity.getString(R.string.feedback_send_success_msg), AcogScreens.alert(activity.getString(R.string.feedback_send_success_head)));
    }
}
