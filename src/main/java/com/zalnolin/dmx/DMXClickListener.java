/*
 * Handles clicks for many unrelated screens with one class, picking the action from an integer
 * code fixed at construction and casting the stored target to the type that code expects. Each
 * branch does one UI step: it hides a view, pops a navigation stack to its root, shows an alert or
 * action sheet, posts a notification, pushes a fragment, submits feedback, or drives a segmented
 * control. The code and the target must be paired correctly by whoever creates the listener,
 * because the casts are only checked when a click arrives. Any code without its own case falls to
 * the default branch, which expects a DMPUpdateStatusFragment.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.ui.fragments.DMPCategoryTreeListFragment;
import com.syvirex.dmp.ui.fragments.DMPUpdateStatusFragment;
import com.syvirex.dmp.utils.network.DMPTopicFeedbackDetails;
import com.syvirex.dmp.ui.fragments.DMPBaseHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentKeySectionsFragment;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.DMPApplication;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotification;
import android.os.Handler;
import android.view.View;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.moblcontent.ui.controls.MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0;
import com.zalnolin.moblcontent.ui.fragments.DMXDynaAITipsFragment;

import java.util.Collection;
import java.util.Objects;

public final class DMXClickListener extends FMSDebouncingOnClickListener
{
    /**
     * Chooses the switch branch in doClick; every branch casts target without checking, so a
     * mismatch raises ClassCastException on the first click.
     */
    private final int classId;
    public final Object target;

    public DMXClickListener(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void doClick(View view) {
        // Codes with no case here (6, 7, 10 to 13, 15, 18, 20 and anything above 21) run the
        // default branch.
        switch(classId) {
            case 0:
                ((DMXDynaAIHistoryView)target).hide();
                break;
            case 1: {
                FMSNavigationController navigationController = ((DMXBaseSettingsFragment)target).getNavigationController();
                // Throws NullPointerException when the settings fragment has no navigation
                // controller, whereas case 17 does nothing in that situation.
                Objects.requireNonNull(navigationController);
                navigationController.popToRootFragment(true);
                break;
            }
            case 2: {
                FMSAlertAction action = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
                // The target must be an FMSActivity here, because it is passed to the alert as its
                // context.
                FMSAlertController alertController = new FMSAlertController((FMSActivity)target, R.string.dmx_calc_disclaimer_title, R.string.dmx_calc_disclaimer, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alertController.actions.add(action);
                alertController.show();
                break;
            }
            case 3: {
                String question = ((DMXDynaAISearchResultListItem)target).getQuestionView().getText().toString();
                // The question text shown in the item's question view when it is tapped becomes
                // the notification's payload object.
                FMSNotificationCenter.getInstance()
                        .postNotification(new FMSNotification("DYNA_AI_RERUN_BUTTON_TAPPED", question, null));
                break;
            }
            case 4: {
                DMPBaseFragment fragment = new DMPUpdateStatusFragment();
                ((DMXHomeFeedListAdapter)target).fragment.getNavigationController().push(fragment, true);
                break;
            }
            case 5: {
                DMXSettingsFeedbackFragment feedbackFragment = (DMXSettingsFeedbackFragment)target;
                FMSFeedback feedback = new FMSFeedback();
                DMPFeedbackRatings ratings = new DMPFeedbackRatings();
                ratings.app = feedbackFragment.appRating;
                feedback.text = feedbackFragment.editTextMsg.getText().toString();
                feedback.email = feedbackFragment.editTextEmail.getText().toString();
                // The name is written into the fragment's own details object, which the next lines
                // attach to the feedback by reference, so the fragment's details are changed as
                // well.
                feedbackFragment.feedbackDetails.name = feedbackFragment.editTextName.getText().toString();
                feedback.ratings = ratings;
                feedback.details = feedbackFragment.feedbackDetails;
                // instanceof is false for null, so feedback with no details is sent with kind
                // "front".
                if(feedback.details instanceof DMPTopicFeedbackDetails) {
                    feedback.kind = "topic";
                } else {
                    feedback.kind = "front";
                }
                DMPApplication mcApplication = DMPApplication.getInstance();
                Collection<FMSFeedbackAttachment> attachments = mcApplication.getFeedbackAttachments();
                // The screenshot, when present, is appended to the collection obtained from the
                // application, and that same collection is passed to sendFeedback.
                if (null != feedbackFragment.screenshotFile) {
                    FMSFeedbackAttachment screenshot = new FMSFeedbackAttachment("screenshot", feedbackFragment.screenshotFile);
                    attachments.add(screenshot);
                }
                final DMPMainActivity mainActivity = (DMPMainActivity)feedbackFragment.getActivity();
                // getActivity returns null once the fragment is detached, and in that case the
                // feedback is not sent.
                if (mainActivity != null) {
                    mainActivity.sendFeedback(feedback, attachments);
                }
                break;
            }
            case 8:
                ((FMSNavigationController)target).handleBackButton();
                break;
            case 9: {
                FMSSegmentedControl control = (FMSSegmentedControl)target;
                boolean found = false;
                // Buttons are matched to the tapped view by identity. With three buttons, tapping
                // the second selects index 1 and notifies the listener once.
                for (int i = 0; i < control.buttons.size(); i++) {
                    if (control.buttons.get(i) == view) {
                        control.setSelectedSegmentIndex(i);

                        if (control.onValueChangedListener != null) {
                            control.onValueChangedListener.valueChanged(control);
                        }

                        found = true;
                        break;
                    }
                }
                // A view that is not among the buttons clears the selection to -1 and does not
                // notify the listener.
                if (!found) {
                    control.setSelectedSegmentIndex(-1);
                }

                // Momentary controls clear the selection after a short delay.
                if (control.isMomentary) {
                    // The reset is scheduled only after the listener has run, so the listener
                    // still sees the tapped index; about 100 ms later the selection returns to -1.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> control.setSelectedSegmentIndex(-1), 100);
                }
                break;
            }
            case 14: {
                // The three population choices use the same listener class, each given this
                // listener and the index 0, 1 or 2; the cancel action has no handler.
                FMSAlertAction adultAction = new FMSAlertAction(R.string.dmx_filter_population_adult,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        new MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0(this, 0));
                FMSAlertAction pedsAction = new FMSAlertAction(R.string.dmx_filter_population_peds,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        new MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0(this, 1));
                FMSAlertAction bothAction = new FMSAlertAction(R.string.dmx_filter_population_both,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        new MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0(this, 2));
                FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                // The action sheet takes its context from the tapped view, so the target is not
                // used to build it.
                FMSAlertController alertController = new FMSAlertController(view.getContext(),
                        R.string.dmx_filter_population_title, R.string.dmx_filter_population_message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
                alertController.actions.add(adultAction);
                alertController.actions.add(pedsAction);
                alertController.actions.add(bothAction);
                alertController.actions.add(cancelAction);
                alertController.show();
                break;
            }
            case 16:
                ((DMXDynaAITipsFragment)target).dismiss(true, null);
                break;
            case 17: {
                FMSNavigationController navigationController = ((DMPBaseFragment)target).getNavigationController();
                // When no navigation controller is attached, the click has no effect.
                if (navigationController != null) {
                    navigationController.popToRootFragment(true);
                }
                break;
            }
            case 19: {
                DMPMainActivity mainActivity = (DMPMainActivity)((DMPCategoryTreeListFragment)target).getActivity();
                // Opens search only while the list fragment is attached to a DMPMainActivity.
                if (mainActivity != null) {
                    mainActivity.showSearchFragment();
                }
                break;
            }
            case 21:
                ((DMPDocumentKeySectionsFragment)target).dismiss(true, null);
                break;
            default: {
                DMPMainActivity activity = (DMPMainActivity) ((DMPUpdateStatusFragment) target).getActivity();
                if (null != activity) {
                    // Check if the home fragment is on the navigation stack, and, if so,
                    // pop to root
                    Object fragment = activity.getNavigationController().getFragments().get(0);
                    if (fragment instanceof DMPBaseHomeFragment) {
                        activity.getNavigationController().popToRootFragment(true);
                    }
                }
            }
        }
    }
}
