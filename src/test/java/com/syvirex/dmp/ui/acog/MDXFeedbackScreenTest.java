package com.syvirex.dmp.ui.acog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.fragments.MDXFeedbackFragment;
import com.syvirex.dmp.utils.network.MDXFeedbackDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.syvirex.dmp.ui.DMPAppTestRunner;

@RunWith(DMPAppTestRunner.class)
public class MDXFeedbackScreenTest {


    @Test
    public void feedbackFormOpensAndSendNeedsAValidEmail() throws Exception {
        DMPMainActivity activity = AcogScreens.signedIn();
        MDXFeedbackFragment feedback = new MDXFeedbackFragment();
        feedback.setFeedbackDetails(new MDXFeedbackDetails());
        activity.getNavigationController().push(feedback, true);
        View form = AcogScreens.top(activity, MDXFeedbackFragment.class).getView();
        View send = AcogScreens.find(activity.getWindow().getDecorView(), "Send");
        while (!send.isClickable()) {
            send = (View) send.getParent();
        }

        ((EditText) form.findViewById(R.id.emailEditText)).setText("not an address");
        assertFalse(send.isEnabled());
        ((EditText) form.findViewById(R.id.emailEditText)).setText("ada@example.org");
        assertTrue(send.isEnabled());
        // sending: DMPMainActivity.sendFeedback passes a null environment to FMSFeedbackSessionController (see the report)
    }
}
