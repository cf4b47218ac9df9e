/*
 * Tests three feedback paths against the stub content server after a personal-account launch. The
 * first path sends app feedback from the menu. The second sends topic feedback from an article's
 * more menu. The third sends an empty text, which must get the app's unknown-error answer with a
 * retry button. Last, the separate prompt activity is answered with "sort of", its form is filled
 * and sent, and the test waits for it to finish. The helper send drives every feedback screen: it
 * fills the email and text fields, taps the last right bar button and returns the message of the
 * alert that follows.
 */
package com.syvirex.dmp.ui.mytopics;

import static com.syvirex.dmp.ui.mytopics.MyTopicsTestSupport.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPFeedbackFragment;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPFeedbackTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    /** Fills in the feedback screen, sends it and answers the alert the app shows after the server's answer. */
    private static String send(DMPMainActivity activity, DMPFeedbackFragment feedback, String text) throws Exception {
        ((FMSEditText) feedback.getView().findViewById(R.id.emailEditText)).setText("reader@example.org");
        ((FMSEditText) feedback.getView().findViewById(R.id.additionalFeedbackEditText)).setText(text);
        // Kept so the wait below only accepts a dialog shown after this send; on the later sends
        // an earlier answer alert is still the latest dialog and would otherwise pass the wait at
        // once.
        Dialog before = ShadowDialog.getLatestDialog();
        // Taps the last of the screen's right bar items, the one that sends the form.
        feedback.getNavigationItem().rightItems.get(feedback.getNavigationItem().rightItems.size() - 1).performClick();
        // Requires a new dialog that is an AlertDialog and is showing, so a non-alert dialog or a
        // dismissed one does not end the wait.
        DMPTestLauncher.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), "the answer to the feedback");
        // String.valueOf makes a missing message the text "null", so the callers' assertEquals
        // fails instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void appAndTopicFeedbackAnEmptyTextAndTheFeedbackPrompt() throws Exception {
        DMPMainActivity activity = MyTopicsTestSupport.launchAsPersonalAccount();

        activity.showDMPMenu();
        activity.findViewById(R.id.hamburgerFeedbackLayout).performClick();
        DMPFeedbackFragment appFeedback = waitForTop(activity, DMPFeedbackFragment.class);
        assertEquals(activity.getString(R.string.feedback_send_success_msg), send(activity, appFeedback, "Search works well."));

        // Back to the root screen so the article opens on a clean stack.
        activity.getNavigationController().popToRootFragment(false);
        activity.openDocumentWithAnchorTitleAndSearchTerm(
                new DMPDocumentId(DMPApplication.getInstance().getDefaultContentId(), "T900003"), null, null, null, false, null);
        DMPArticleFragment article = waitForTop(activity, DMPArticleFragment.class);
        // Topic feedback first asks about a screenshot in an AlertDialog, which the next line
        // answers through its neutral button.
        MyTopicsTestSupport.clickMoreMenuItem(article, R.id.topic_feedback);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // no screenshot
        DMPFeedbackFragment topicFeedback = waitForTop(activity, DMPFeedbackFragment.class);
        // Reference inequality: topic feedback must be a newly pushed fragment, not the app
        // feedback screen again.
        assertTrue(topicFeedback != appFeedback);
        assertEquals(activity.getString(R.string.feedback_send_success_msg), send(activity, topicFeedback, "Add the 2025 guideline."));

        // an empty feedback text: the server takes none, and the app gives its own answer with a retry
        activity.getNavigationController().popToRootFragment(false);
        activity.showDMPMenu();
        activity.findViewById(R.id.hamburgerFeedbackLayout).performClick();
        DMPFeedbackFragment feedback = waitForTop(activity, DMPFeedbackFragment.class);

        // The empty text gets the library's unknown-error description rather than the success
        // message.
        assertEquals(activity.getString(R.string.fms_feedback_unknown_error_description), send(activity, feedback, ""));
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.fms_retry), String.valueOf(answer.getButton(DialogInterface.BUTTON_POSITIVE).getText()));

        // the feedback prompt: "not really", then what to improve
        Intent intent = new Intent(activity, FMSPromptForFeedbackActivity.class);
        // The activity and the assertion at the end both use the tracker's URI, so the recorded
        // option can be read back from the same tracker.
        intent.putExtra("uri", FMSFeedbackPromptTracker.getUri().toString());
        // setup() creates, starts and resumes the activity, which shows its question dialog.
        ActivityController<FMSPromptForFeedbackActivity> controller = Robolectric.buildActivity(FMSPromptForFeedbackActivity.class, intent).setup();
        FMSPromptForFeedbackActivity prompt = controller.get();

        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.btn_feedback_init_alert_sort_of).performClick();
        // Runs the posted work on the main looper so the form after the answer is in place before
        // the fields are looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View form = prompt.findViewById(android.R.id.content);
        // Index 0 is the first FMSEditText in depth-first order under the content view, the text
        // field; index 1 is the email field.
        FMSEditText text = findEditText(form, 0);
        text.setText("Make the text larger.");
        findEditText(form, 1).setText("reader@example.org");
        MyTopicsTestSupport.clickText(form, "Send");
        DMPTestLauncher.waitUntil(prompt::isFinishing, "the prompt to finish after the server took the feedback");
        // The tracker must hold 2 as its last option after the "sort of" answer and the send.
        assertEquals(2, FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(FMSFeedbackPromptTracker.getUri()).lastOption);
    }

    /**
     * Collects every FMSEditText under root, then indexes the list; a missing index throws
     * IndexOutOfBoundsException.
     */
    private static FMSEditText findEditText(android.view.View root, int index) {
        java.util.List<FMSEditText> found = new java.util.ArrayList<>();
        collect(root, found);
        return found.get(index);
    }

    /**
     * Preorder, children in index order, so the list follows layout order; an FMSEditText is added
     * and not searched further.
     */
    private static void collect(android.view.View view, java.util.List<FMSEditText> found) {
        if (view instanceof FMSEditText) {
            found.add((FMSEditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
