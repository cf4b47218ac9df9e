/*
 * Builds a feedback form that collects a name, an email address, free-text feedback, a star rating
 * and, for topic feedback only, a monograph comment, then hands the result to the main activity
 * for sending. A caller supplies the details object, and optionally a screenshot file, before the
 * form is shown. When state is saved, the details' concrete class name is stored alongside it, and
 * on restore the object is recreated by reflection. The Send bar button is enabled only while the
 * email field matches a simple address pattern, and that check reruns after every edit.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.network.MDXFeedbackDetails;
import com.syvirex.dmp.utils.network.MDXFeedbackRatings;
import com.syvirex.dmp.utils.network.MDXTopicFeedbackDetails;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MDXFeedbackFragment extends DMPBaseFragment {

    /**
     * Bundle key holding the concrete class name of feedbackDetails, so the matching subclass can
     * be rebuilt on restore.
     */
    private static final String kFeedbackDetails = "MDXFeedbackFragment.feedbackDetails";

    FMSEditText nameEditText;
    FMSEditText emailEditText;
    FMSEditText additionalFeedbackEditText;

    RatingBar satisfactionStar;

    // Drug Feedback Section
    FMSEditText monographFeedbackEditText;

    FMSBarButtonItem sendButtonItem;

    ProgressDialog progressDialog;

    /**
     * Its type decides the form's kind: an MDXTopicFeedbackDetails instance shows the monograph
     * section and sends kind "topic", and anything else sends "front". It is set through
     * setFeedbackDetails or rebuilt from saved state.
     */
    MDXFeedbackDetails feedbackDetails;

    /**
     * Optional; when non-null it is attached under the name "screenshot" on send.
     */
    File screenshotFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // On restore, the saved class name is loaded and instantiated through its no-argument
        // constructor, and the new instance then reads its own fields back from the same Bundle.
        // Any failure, such as a missing key, an unknown class or an inaccessible constructor, is
        // rethrown unchecked.
        if (savedInstanceState != null) {
            try {
                String kind = savedInstanceState.getString(kFeedbackDetails);
                Class<?> cls = Class.forName(kind);
                feedbackDetails = (MDXFeedbackDetails) cls.newInstance();
                feedbackDetails.onRestoreInstanceState(savedInstanceState);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return inflater.inflate(R.layout.fragment_mdx_feedback, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (feedbackDetails != null) {
            // The class name is written here so that onCreateView can choose the subclass before
            // asking it to restore itself.
            outState.putString(kFeedbackDetails, feedbackDetails.getClass().getCanonicalName());
            feedbackDetails.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        nameEditText = view.findViewById(R.id.nameEditText);

        emailEditText = view.findViewById(R.id.emailEditText);

        additionalFeedbackEditText = view.findViewById(R.id.additionalFeedbackEditText);

        satisfactionStar = view.findViewById(R.id.satisfactionStar);

        monographFeedbackEditText = view.findViewById(R.id.monographFeedbackEditText);

        // The monograph header and field are hidden unless the details are topic feedback, because
        // only that case reads the field in sendClicked.
        if (!(feedbackDetails instanceof MDXTopicFeedbackDetails)) {
            FMSTextView monographFeedbackHeader = view.findViewById(R.id.monographFeedbackHeader);
            monographFeedbackHeader.setVisibility(View.GONE);
            monographFeedbackEditText.setVisibility(View.GONE);
        }

        // Setup message clear x button
        view.findViewById(R.id.buttonClear).setOnClickListener(v -> additionalFeedbackEditText.setText(""));

        // Rechecks the Send button after each email edit, so it toggles as the address becomes
        // valid or invalid.
        FMSTextChangedListener emailTextChangedListener = new FMSTextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateSendButtonState();
            }
        };

        emailEditText.addTextChangedListener(emailTextChangedListener);

        String[] menuItems = getResources().getStringArray(R.array.menu_settings);
        // The title comes from a fixed index in the settings menu string array, so reordering that
        // array changes the title.
        setFragmentTitle(menuItems[6]);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_sending));

        super.onViewCreated(view, savedInstanceState);
    }

    public void sendClicked() {
        FMSFeedback feedback = new FMSFeedback();
        MDXFeedbackRatings ratings = new MDXFeedbackRatings();
        // The rating is truncated to an int, so 3.5 stars is sent as 3.
        ratings.satisfaction = (int) satisfactionStar.getRating();

        feedback.text = additionalFeedbackEditText.getText().toString();
        feedback.email = emailEditText.getText().toString();

        feedbackDetails.name = nameEditText.getText().toString();
        feedback.ratings = ratings;
        feedback.details = feedbackDetails;

        // Drug Feedback
        if (feedbackDetails instanceof MDXTopicFeedbackDetails) {
            MDXTopicFeedbackDetails topicFeedbackDetails = (MDXTopicFeedbackDetails) feedbackDetails;
            feedback.kind = "topic";
            topicFeedbackDetails.drug_feedback = monographFeedbackEditText.getText().toString();
        }
        else {
            feedback.kind = "front";
        }
        
        // The screenshot is added to the collection returned by the application, next to whatever
        // attachments it already holds.
        Collection<FMSFeedbackAttachment> attachments = FMSApplication.getInstance().getFeedbackAttachments();
        if (screenshotFile != null) {
            FMSFeedbackAttachment attachment = new FMSFeedbackAttachment("screenshot", screenshotFile);
            attachments.add(attachment);
        }

        // Sending is delegated to the hosting activity, which must be a DMPMainActivity. If the
        // fragment has no activity, nothing is sent.
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity != null) {
            activity.sendFeedback(feedback, attachments);
        }
    }

    private void updateSendButtonState() {
        boolean enabled = matchesEmailAddressPattern(emailEditText);
        sendButtonItem.setEnabled(enabled);
    }

    private boolean matchesEmailAddressPattern(FMSEditText editText) {
        String text = editText.getText().toString();
        text = text.trim();
        Pattern pat = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher m = pat.matcher(text);
        return m.matches();
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> items = new ArrayList<>();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Its enabled state is set straight away from the current email text, so it starts
            // disabled for an empty or invalid address.
            sendButtonItem = new FMSBarButtonItem(activity, "Send", new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    sendClicked();
                }
            });

            updateSendButtonState();

            items.add(sendButtonItem);
        }

        return items;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Hide virtual keyboard if showing
        FMSDevice.hideVirtualKeyboard(additionalFeedbackEditText);

        // Dismisses the sending dialog if it is still showing when the fragment leaves its
        // activity.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    public void setFeedbackDetails(MDXFeedbackDetails feedbackDetails) {
        this.feedbackDetails = feedbackDetails;
    }

    public void setScreenshotFile(File screenshotFile) {
        this.screenshotFile = screenshotFile;
    }
}
