/*
 * Collects a new account's given name, family name, email and password, and sends them to the
 * server through DMPProtocol. onViewCreated binds the views, then attaches one shared text
 * listener to all five fields. On each edit that listener re-checks every field and enables the
 * create button only when all checks pass. A click on that button shows a progress indicator,
 * copies the field text into an ACOGCreateAccountRequest and sends it. The response listener then
 * posts back with runOnUiThread to either present the success fragment or show an error alert.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.net.DMPProtocol;
import com.zalnolin.acog.ACOGCreateAccountResponseListener;
import com.zalnolin.acog.net.request.ACOGCreateAccountRequest;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSFragment;

public class ACOGCreateAccountFragment extends FMSFragment {
	FMSEditText givenNameEditText;
	FMSEditText familyNameEditText;
	FMSEditText emailEditText;
	FMSEditText passwordEditText;
	FMSEditText confirmPasswordEditText;
	FMSButton createAccountButton;
	ImageView closeButton;
	/**
	 * A single listener instance is shared by all five edit texts, so an edit in any field re-runs
	 * the full validation.
	 */
	FMSTextChangedListener textChangedListener;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.acog_create_account_fragment, container, false);
		return rootView;
	}

	/**
	 * Always puts the lock icon on the left, and puts a warning icon on the right only when
	 * showWarning is true; passing 0 for the right slot clears a warning shown earlier.
	 */
	private void updateWarningStatus(FMSEditText editText, boolean showWarning) {
		editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fms_sfsymbols_lock_circle, 0,
				showWarning ? R.drawable.fms_warning : 0, 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		givenNameEditText = view.findViewById(R.id.givenName);
		familyNameEditText = view.findViewById(R.id.familyName);
		emailEditText = view.findViewById(R.id.email);
		passwordEditText = view.findViewById(R.id.password);
		confirmPasswordEditText = view.findViewById(R.id.confirmPassword);
		closeButton = view.findViewById(R.id.closeButton);
		createAccountButton = view.findViewById(R.id.createAccountButton);

		// Both views start disabled because nothing has been validated yet; the confirm field
		// stays locked until the password reaches 8 characters.
		createAccountButton.setEnabled(false);
		confirmPasswordEditText.setEnabled(false);

		textChangedListener = editable -> {
			// Check if the givenName, familyName and email are filled in
			boolean details = !givenNameEditText.getText().toString().isEmpty() &&
					!familyNameEditText.getText().toString().isEmpty() &&
					emailEditText.getText().toString().matches(".+@.+\\..+");

			// This starts true and is cleared by any failed password check below; details is
			// computed separately and both are combined at the end.
			boolean password = true;

			// Validate password fields
			String passwordText = passwordEditText.getText().toString();
			// Passwords under 8 characters fail, for example 7 characters. The confirm field is
			// then locked, but its text and any warning icon it shows are not touched here.
			if (passwordText.length() < 8) {
				password = false;
				updateWarningStatus(passwordEditText, true);
				confirmPasswordEditText.setEnabled(false);
			}
			else {
				updateWarningStatus(passwordEditText, false);
				confirmPasswordEditText.setEnabled(true);

				// The comparison is exact and case-sensitive, so an empty confirm field against an
				// 8-character password counts as a mismatch and shows the warning.
				String confirmPasswordText = confirmPasswordEditText.getText().toString();
				if (!confirmPasswordText.equals(passwordText)) {
					password = false;
					updateWarningStatus(confirmPasswordEditText, true);
				}
				else {
					updateWarningStatus(confirmPasswordEditText, false);
				}
			}

			// Enable the create account button if both are valid
			createAccountButton.setEnabled(password && details);
		};

		givenNameEditText.addTextChangedListener(textChangedListener);
		familyNameEditText.addTextChangedListener(textChangedListener);
		emailEditText.addTextChangedListener(textChangedListener);
		passwordEditText.addTextChangedListener(textChangedListener);
		confirmPasswordEditText.addTextChangedListener(textChangedListener);

		createAccountButton.setOnClickListener(v -> {
			Activity activity = getActivity();
			// Without an attached activity there is nothing to host the indicator or the alert, so
			// the click is dropped.
			if (activity == null) {
				return;
			}

			FMSActivityIndicator activityIndicator = new FMSActivityIndicator(activity);
			activityIndicator.show();

			// Only four fields go into the request; the confirm password is checked locally and is
			// not sent.
			ACOGCreateAccountRequest acogCreateAccountRequest = new ACOGCreateAccountRequest();
			acogCreateAccountRequest.firstname = givenNameEditText.getText().toString();
			acogCreateAccountRequest.lastname = familyNameEditText.getText().toString();
			acogCreateAccountRequest.email = emailEditText.getText().toString();
			acogCreateAccountRequest.password = passwordEditText.getText().toString();

			DMPProtocol.sendCreateAccountRequest(acogCreateAccountRequest, new ACOGCreateAccountResponseListener() {
				@Override public void createAccountWasSuccessful(ACOGCreateAccountRequest request) {
					// View changes are posted with runOnUiThread, and the indicator is hidden
					// first so it does not stay over the next screen.
					runOnUiThread(() -> {
						activityIndicator.hide();

						ACOGCreateAccountSuccessFragment successFragment = new ACOGCreateAccountSuccessFragment();
						// The success screen receives the request object that the callback hands
						// back.
						successFragment.request = request;
						present(successFragment, true, null);
                    });
				}

				@Override public void createAccountDidFail(ACOGCreateAccountRequest request, String errorMessage) {
					runOnUiThread(() -> {
						activityIndicator.hide();

						// The activity captured at click time supplies the title string and hosts
						// the alert. The errorMessage becomes the alert body, and a single OK
						// action closes it.
						FMSAlertController alertController = new FMSAlertController(activity, activity.getString(R.string.acog_create_account_failed_title),
								errorMessage, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
						alertController.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
						alertController.show();
					});
				}
			});
		});

		// Dismisses the fragment without sending a request.
		closeButton.setOnClickListener(v -> dismiss(true, null));
	}
}
