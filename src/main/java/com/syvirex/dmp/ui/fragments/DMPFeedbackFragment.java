/*
 * Collects a name, an email, free text and three star ratings, and packages them with
 * caller-supplied details and an optional screenshot into a feedback object. That object goes to
 * the main activity to be sent. The Send button is enabled only while the email field matches a
 * simple address pattern, and the check reruns on every edit of that field. The details object
 * survives recreation: its class name is saved, it stores its own state, and it is rebuilt by
 * reflection. sendClicked writes the name into the details object, so one must be set through
 * setFeedbackDetails or restored before sending.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.network.DMPFeedbackDetails;
import com.syvirex.dmp.utils.network.DMPFeedbackRatings;
import com.syvirex.dmp.utils.network.DMPTopicFeedbackDetails;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMPFeedbackFragment extends DMPBaseFragment
{
    /**
     * Bundle key under which the concrete details class name is saved.
     */
    private static final String kFeedbackDetails = "DMPFeedbackFragment.feedbackDetails";

    FMSEditText editTextName, editTextEmail, editTextMsg;
    RatingBar starContent, starPresentation, starTimeliness;
    File screenshotFile;
    DMPFeedbackDetails feedbackDetails;

    FMSBarButtonItem sendButtonItem;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The saved class must have a public no-argument constructor. Any reflection failure is
        // rethrown unchecked, so view creation fails rather than continuing without details.
        if (savedInstanceState != null && savedInstanceState.getString(kFeedbackDetails) != null)
        {
            String feedbackDetailsType = savedInstanceState.getString(kFeedbackDetails);

            try
            {
                Class<? extends DMPFeedbackDetails> feedbackDetailsClass = (Class<? extends DMPFeedbackDetails>)
                    Class.forName(feedbackDetailsType);

                feedbackDetails = feedbackDetailsClass.newInstance();
                feedbackDetails.onRestoreInstanceState(savedInstanceState);
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        View root = inflater.inflate(R.layout.fragment_feedback, container, false);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (feedbackDetails != null)
        {
            // Saves the concrete class name so that onCreateView can rebuild the same subtype, and
            // then lets that object add its own fields to the bundle.
            outState.putString(kFeedbackDetails, feedbackDetails.getClass().getCanonicalName());
            feedbackDetails.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        editTextName = (FMSEditText) view.findViewById(R.id.nameEditText);
        editTextEmail = (FMSEditText) view.findViewById(R.id.emailEditText);
        editTextMsg = (FMSEditText) view.findViewById(R.id.additionalFeedbackEditText);

        starContent = (RatingBar) view.findViewById(R.id.starContent);
        starPresentation = (RatingBar) view.findViewById(R.id.starPresentation);
        starTimeliness = (RatingBar) view.findViewById(R.id.starTimeliness);

        view.findViewById(R.id.buttonClear).setOnClickListener(v ->
            editTextMsg.setText(""));

        // Only the email field drives the button state; the name and message fields never affect
        // it.
        FMSTextChangedListener changeListener = s -> updateSendButtonState();

        editTextEmail.addTextChangedListener(changeListener);

        String[] stringArray = getResources().getStringArray(R.array.menu_settings);
        // The title is the seventh entry of the settings menu array.
        setFragmentTitle(stringArray[6]);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_sending));

        // The base call comes after the views are bound. getRightItems reads editTextEmail through
        // updateSendButtonState, so the field must be set before then.
        super.onViewCreated(view, savedInstanceState);
    }

    public void sendClicked()
    {
        FMSFeedback feedback = new FMSFeedback();
        DMPFeedbackRatings ratings = new DMPFeedbackRatings();

        // Ratings are cast to int, which drops any fraction; for example, 3.5 stars become 3.
        ratings.content = (int) starContent.getRating();
        ratings.timeliness = (int) starTimeliness.getRating();
        ratings.presentation = (int) starPresentation.getRating();

        feedback.text = editTextMsg.getText().toString();
        feedback.email = editTextEmail.getText().toString();

        feedbackDetails.name = editTextName.getText().toString();

        feedback.ratings = ratings;
        feedback.details = feedbackDetails;
        // DMPTopicFeedbackDetails is sent as kind "topic"; every other details type is sent as
        // "front".
        if (feedbackDetails instanceof DMPTopicFeedbackDetails)
        {
            feedback.kind = "topic";
        }
        else
        {
            feedback.kind = "front";
        }

        Collection<FMSFeedbackAttachment> attachments =
            FMSApplication.getInstance().getFeedbackAttachments();

        // The screenshot is added to the collection that the application returns.
        if (screenshotFile != null)
        {
            attachments.add(new FMSFeedbackAttachment("screenshot", screenshotFile));
        }

        DMPMainActivity act = (DMPMainActivity) getActivity();

        if (act != null)
        {
            act.sendFeedback(feedback, attachments);
        }
    }

    private void updateSendButtonState()
    {
        boolean enabled = matchesEmailAddressPattern(editTextEmail);

        sendButtonItem.setEnabled(enabled);
    }

    private boolean matchesEmailAddressPattern(FMSEditText editText)
    {
        String source = editText.getText().toString().trim();
        Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");

        Matcher matcher = pattern.matcher(source);

        return matcher.matches();
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems()
    {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            // The button is created only while an activity is attached; without one, the bar has
            // no Send item.
            sendButtonItem = new FMSBarButtonItem(activity, "Send", new FMSDebouncingOnClickListener()
            {
                @Override
                public void doClick(View v)
                {
                    sendClicked();
                }
            });

            // Sets the initial enabled state from whatever email text is already present.
            updateSendButtonState();
            rightItems.add(sendButtonItem);
        }

        return rightItems;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Hides the keyboard and closes the sending dialog, if it is showing, when the fragment
        // leaves its activity.
        FMSDevice.hideVirtualKeyboard(editTextMsg);

        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }

    public void setFeedbackDetails(DMPFeedbackDetails feedbackDetails)
    {
        this.feedbackDetails = feedbackDetails;
    }

    public void setScreenshotFile(File screenshotFile)
    {
        this.screenshotFile = screenshotFile;
    }
}
