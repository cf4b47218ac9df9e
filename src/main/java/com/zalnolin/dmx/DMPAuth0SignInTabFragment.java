/*
 * Fragment for the Auth0 sign-in tab. onViewCreated reads the stored "SSOConnection" value. When
 * that value is empty, it wires the acp and openathens buttons, sets the note, captures an
 * optional login_hint argument and shows buttons according to boolean resources; otherwise it only
 * sets the work-account note. The connectionless button gets a DMPHomeFragmentLambda2 listener
 * carrying the stored value in both cases. onResume takes the cust query parameter of a "pua" deep
 * link as the hint, starts one web login and then clears the hint. auth0WebAuth builds the
 * parameter map and passes it with "login" to the host MCMainActivity.
 */
package com.zalnolin.dmx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.MenuHostHelper;
import androidx.fragment.app.Fragment;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.google.firebase.messaging.Store;

import java.util.HashMap;

/**
 * Auth0 Sign In Tab fragment
 */
public class DMPAuth0SignInTabFragment extends Fragment {
	// Class variables
	public TextView textViewNote;
	/**
	 * A pending hint, set from the arguments in onViewCreated or from a deep link in onResume, and
	 * cleared after one login attempt so that a later resume does not log in again.
	 */
	public String loginHint;
	
	/**
	 * Constructor
	 */
	public DMPAuth0SignInTabFragment() {
		// Super class
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View rootView = inflater.inflate(R.layout.fragment_login_auth0_tab, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Local variables
		String urlSchemeDMPReg;

		// Init main view variables
		textViewNote = (TextView)view.findViewById(R.id.tv_note_auth0_tab);

		// Check stored SSO connection
		Store store = Store.getInstance();
		urlSchemeDMPReg = new MenuHostHelper(store.store, "SSOConnection").get();
		// A null stored value becomes an empty string, so the listener and the isEmpty check below
		// both get a non-null value.
		if (urlSchemeDMPReg == null) {
			urlSchemeDMPReg = "";
		}

		// Connection-less login button
		view.findViewById(R.id.btn_login_auth0_tab_connectionless).setOnClickListener(new DMPHomeFragmentLambda2(this, urlSchemeDMPReg, 1));
		// An empty value means there is no stored SSO connection, so the full chooser is set up;
		// otherwise only the note text changes.
		if (TextUtils.isEmpty(urlSchemeDMPReg)) {
			// Login for "acp" button
			view.findViewById(R.id.btn_acp_auth0_tab).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    auth0WebAuth("acp");
				}
			});
			// Login for "openathens" button
			view.findViewById(R.id.btn_openathens_auth0_tab).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Local variables
					MCMainActivity activity;
					HashMap<String, String> parameters;

					// Init parameters
					parameters = new HashMap<String, String>();
					// openathens needs extra fixed keys besides login_hint, so it builds its own
					// map here instead of calling auth0WebAuth(String).
					parameters.put("login_hint", getString(R.string.dmp_openathens_login_hint));
					parameters.put("connection", "dispatcher");
					parameters.put("acr_values", "shib");

					// Login with specified parameters
					activity = (MCMainActivity)getActivity();
					if (activity != null) {
						activity.auth0WebAuth(parameters, "login");
					}
				}
			});

			// Init note text view
			textViewNote.setText(Html.fromHtml(getString(R.string.tv_note_auth0)));

			// Optional login hint
			Bundle arguments = getArguments();
			if (arguments != null) {
				// The null default leaves loginHint unset when the argument is absent, so onResume
				// starts no login from it.
				loginHint = arguments.getString("login_hint", null);
			}

			// Both buttons already have listeners, but each is made visible only when its matching
			// boolean resource is true.
			if (getResources().getBoolean(R.bool.dmp_auth0_sign_in_show_acp)) {
				FMSButton fmsButton = (FMSButton)view.findViewById(R.id.btn_acp_auth0_tab);
				if (fmsButton != null) {
					fmsButton.setVisibility(View.VISIBLE);
				}
			}
			if (getResources().getBoolean(R.bool.dmp_auth0_sign_in_show_openathens)) {
				FMSButton fmsButton = (FMSButton)view.findViewById(R.id.btn_openathens_auth0_tab);
				if (fmsButton != null) {
					fmsButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// No UI required
			textViewNote.setText(R.string.sign_in_with_your_work_account);
		}
	}

	@Override
	public void onResume() {
		// Super class
		super.onResume();

		// Check deep linking
		MCMainActivity activity;
		Intent intent;
		Uri uri;
		String lastPathSegment;

		activity = (MCMainActivity)getActivity();
		if (activity != null) {
			intent = activity.getIntent();
			uri = intent.getData();
			if (uri != null) {
				lastPathSegment = uri.getLastPathSegment();
				// For example, a link whose path ends in "pua" with ?cust=abc sets loginHint to
				// "abc".
				if ((lastPathSegment != null) && lastPathSegment.equals("pua")) {
					loginHint = uri.getQueryParameter("cust");
					// Clearing the intent data keeps the same link from being applied again on a
					// later onResume.
					intent.setData(null);
				}
			}
		}

		// Login?
		if (!TextUtils.isEmpty(loginHint)) {
			// Runs after the deep-link check, so a cust value from a link replaces a hint that
			// came from the arguments.
			auth0WebAuth(loginHint);
			loginHint = null;
		}
	}

	/**
	 * Login via Auth0 Web Auth
	 * 
	 * @param loginHint
	 *            the optional "login_hint" value
	 */
	public final void auth0WebAuth(String loginHint) {
		// Local variables
		MCMainActivity activity;
		HashMap<String, String> parameters;

		// Init login_hint
		parameters = new HashMap<String, String>();
		// A null or empty hint leaves the map empty; the acp button passes "acp", which gives
		// {login_hint=acp}.
		if (!TextUtils.isEmpty(loginHint)) {
			parameters.put("login_hint", loginHint);
		}

		// Login with specified parameters
		activity = (MCMainActivity)getActivity();
		// When the fragment is detached, no login is started and nothing is reported.
		if (activity != null) {
			activity.auth0WebAuth(parameters, "login");
		}
	}
}
