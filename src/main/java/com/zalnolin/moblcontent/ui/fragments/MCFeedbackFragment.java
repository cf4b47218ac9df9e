/*
 * Feedback form with name, email and message fields, three star ratings and a Send button in the
 * navigation bar that is enabled by whether the trimmed email text matches a simple address
 * pattern. getRightItems builds the button and sets its first state, and a text watcher on the
 * email field updates it after each edit. Sending is handed to an optional MCFeedbackDetails
 * object that survives recreation through the saved-instance bundle.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCFeedbackDetails;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MCFeedbackFragment extends MCBaseFragment {
    /**
     * Created in getRightItems; the email text watcher writes its enabled state, so it must exist
     * before the email field is first edited.
     */
    public FMSBarButtonItem sendButtonItem;
    public FMSEditText editTextName;
    public FMSEditText editTextEmail;
    public FMSEditText editTextMsg;
    public RatingBar starContent, starPresentation, starTimeliness;

    public ProgressDialog progressDialog;
    public MCFeedbackDetails feedbackDetails = null;

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        editTextName = (FMSEditText) view.findViewById(R.id.nameEditText);
        editTextEmail = (FMSEditText) view.findViewById(R.id.emailEditText);
        editTextMsg   = (FMSEditText) view.findViewById(R.id.additionalFeedbackEditText);
        starContent   = (RatingBar) view.findViewById(R.id.starContent);
        starPresentation   = (RatingBar) view.findViewById(R.id.starPresentation);
        starTimeliness   = (RatingBar) view.findViewById(R.id.starTimeliness);

        View buttonClear = view.findViewById(R.id.buttonClear);
        // Clears only the three text fields, not the star ratings; emptying the email field fires
        // the watcher, which disables Send.
        buttonClear.setOnClickListener((clearButton) -> {
            editTextName.setText("");
            editTextEmail.setText("");
            editTextMsg.setText("");
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String emailString = editTextEmail.getText().toString().trim();
                Pattern emailRegexPattern = Pattern.compile(".+@.+\\.[a-z]+");
                Matcher matcher = emailRegexPattern.matcher(emailString);
                boolean isValidEmail = matcher.matches();

                sendButtonItem.setEnabled(isValidEmail);
            }
        };

        editTextEmail.addTextChangedListener(textWatcher);

        String[] menuTitles = getResources().getStringArray(R.array.menu_settings);
        // The title is the seventh entry of the menu_settings string array.
        this.mFragmentTitle = menuTitles[6];

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(this.getString(R.string.dialog_sending));

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);

        // Pairs with onSaveInstanceState: the stored class name is loaded, built with its
        // no-argument constructor, then given the same bundle to read back its own fields. Any
        // failure, such as a missing class or one that is not an MCFeedbackDetails, is rethrown
        // unchecked and stops view creation.
        if (savedInstanceState!=null && savedInstanceState.getString("MCFeedbackFragment.feedbackDetails")!=null){
            String className = savedInstanceState.getString("MCFeedbackFragment.feedbackDetails");
            try {
                Class<?> cls = Class.forName(className);
                MCFeedbackDetails details = (MCFeedbackDetails) cls.newInstance();
                details.onRestoreInstanceState(savedInstanceState);
                feedbackDetails = details;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Hides the keyboard through the message field and closes the sending dialog if it is
        // still up, since that dialog belongs to this fragment's activity.
        FMSDate.hideVirtualKeyboard(editTextMsg);

        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feedbackDetails!=null) {
            // The class name goes under the key onCreateView checks, and the details object then
            // writes its own state into the same bundle, so its keys must not clash with that one.
            outState.putString("MCFeedbackFragment.feedbackDetails", feedbackDetails.getClass().getCanonicalName());
            feedbackDetails.onSaveInstanceState(outState);
        }
    }

    @NonNull
    @Override
    public ArrayList<FMSBarButtonItem> getRightItems() {
        ArrayList<FMSBarButtonItem> barButtonItems = new ArrayList<>();

        FMSActivity activity = this.getActivity();
        // Without an activity the list comes back empty and sendButtonItem is left unchanged.
        if(activity != null) {
            View.OnClickListener listener = (v) -> {
                // Tapping Send notifies the details object when one is set, then shows the
                // progress dialog unless it is already showing.
                MCFeedbackDetails details = this.feedbackDetails;
                if (details!=null){
                    details.didSendFeedback();
                }

                if(progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            };

            FMSBarButtonItem barButtonItem = new FMSBarButtonItem(activity);
            FMSTextView titleView = new FMSTextView(activity, null);
            barButtonItem.addView(titleView);
            barButtonItem.subView = titleView;
            barButtonItem.layoutView();
            titleView.setText("Send");
            titleView.setTextColor(FMSBarButtonItem.tintColor);
            barButtonItem.setOnClickListener(listener);
            barButtonItem.setEnabled(true);

            ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
            // The text gets the toolbar button margin on both sides and is centred vertically; the
            // new params copy width and height from the ones addView assigned.
            params.leftMargin = (int) barButtonItem.getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
            params.rightMargin = (int) barButtonItem.getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            titleView.setLayoutParams(params);
            sendButtonItem = barButtonItem;

            // Sets the first enabled state from the email already typed, because the watcher only
            // reacts to later edits; an empty field starts Send disabled.
            String emailString = editTextEmail.getText().toString().trim();
            Pattern emailRegexPattern = Pattern.compile(".+@.+\\.[a-z]+");
            Matcher matcher = emailRegexPattern.matcher(emailString);
            boolean isValidEmail = matcher.matches();

            sendButtonItem.setEnabled(isValidEmail);
            barButtonItems.add(sendButtonItem);
        }

        return barButtonItems;
    }
}
