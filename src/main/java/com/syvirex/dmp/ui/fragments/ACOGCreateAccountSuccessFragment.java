/*
 * Shown after an account has been created. It holds the request that succeeded and offers a button
 * that opens the device's email app. The email app is launched through a main selector intent, and
 * a device without one is tolerated silently.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.zalnolin.acog.net.request.ACOGCreateAccountRequest;
import com.zalnolin.fmslib.ui.FMSButton;

public class ACOGCreateAccountSuccessFragment extends DMPBaseFragment {
	/**
	 * Assigned by the creating fragment before this fragment is presented.
	 */
	public ACOGCreateAccountRequest request;

	FMSButton openEmailButton;
	FMSButton accountVerifiedButton;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.acog_create_account_success_fragment, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		openEmailButton = view.findViewById(R.id.openEmailButton);
		accountVerifiedButton = view.findViewById(R.id.accountVerifiedButton);

		openEmailButton.setOnClickListener(v -> {
			Activity activity = getActivity();
			// Builds an ACTION_MAIN launch intent whose selector matches apps in
			// CATEGORY_APP_EMAIL, so the email app opens at its main screen rather than at a
			// compose view.
			Intent selectorIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
			// FLAG_ACTIVITY_NEW_TASK starts the email app in its own task instead of stacking it
			// on this app's back stack.
			selectorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If no app handles the email category, startActivity throws
			// ActivityNotFoundException, which is caught and ignored so the tap simply does
			// nothing.
			try {
				activity.startActivity(selectorIntent);
			} catch (ActivityNotFoundException e) {
				// No email app is available on this device.
			}
		});

		accountVerifiedButton.setOnClickListener(v -> {
		});
	}
}
