package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;

/**
 * The form of the feedback prompt where the user writes what to improve (and an optional e-mail address).
 * Sending hands the feedback to the activity, which must be a {@link FeedBackFormDialogFragmentListener}.
 */
public class FMSEnterFeedbackDialogFragment extends DialogFragment {
    public interface FeedBackFormDialogFragmentListener {
        void sendFeedback(FMSFeedback feedback, int likeIndex);
    }

    /** 0: the user does not really love the app; 1: the user does not love it. */
    public int feedbackType = 0;
    public boolean isCanceled = true;
    public TextView headingView;

    public void setFeedbackType(final View view, final int feedbackType) {
        this.feedbackType = feedbackType;
        if (headingView != null) {
            headingView.setText(headingText());
        }
    }

    public String headingText() {
        return feedbackType == 1 ? "We're sorry to hear that. What went wrong?" : "How can we make the app better?";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        final int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setClickable(true);

        headingView = new TextView(activity);
        headingView.setText(headingText());
        headingView.setTextSize(18);
        layout.addView(headingView);

        final FMSEditText feedbackEditText = new FMSEditText(activity, null);
        feedbackEditText.setHint("Your feedback");
        feedbackEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        feedbackEditText.setMinLines(4);
        feedbackEditText.setGravity(Gravity.TOP | Gravity.START);
        layout.addView(feedbackEditText);

        final FMSEditText emailEditText = new FMSEditText(activity, null);
        emailEditText.setHint("E-mail (optional)");
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailEditText);

        final LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        final FMSButton cancelButton = new FMSButton(activity, null);
        cancelButton.setText(R.string.fms_cancel);
        cancelButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                isCanceled = true;
                dismissAllowingStateLoss();
                activity.finish();
            }
        });
        buttons.addView(cancelButton);
        final FMSButton sendButton = new FMSButton(activity, null);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new FMSPromptForFeedbackActivityClickListener(this, emailEditText, feedbackEditText, 1));
        buttons.addView(sendButton);
        layout.addView(buttons);
        return layout;
    }
}
