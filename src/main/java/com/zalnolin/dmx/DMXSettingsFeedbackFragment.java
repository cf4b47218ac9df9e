/*
 * Collects app feedback on a settings screen: name, email, a free-text message and a one-to-five
 * rating picked by tapping one of five text views. Views are looked up in onViewCreated, and the
 * submit button gets a DMXClickListener holding this fragment. Feedback details survive recreation
 * by saving their class name and letting the object write its own state into the same bundle, then
 * rebuilding it by reflection in onCreateView. While resumed, a global layout listener on the
 * activity content keeps the inner layout at least as tall as the scroll view.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSDevice;
import com.syvirex.dmp.utils.network.DMPFeedbackDetails;
import com.syvirex.dmp.ui.DMPMainActivity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.io.File;

public class DMXSettingsFeedbackFragment extends DMXBaseSettingsFragment implements ViewTreeObserver.OnGlobalLayoutListener {
	public ScrollView scrollView;
	public RelativeLayout relativeLayout;
	public FMSTextView submitButton;
	public View bottomPadding;
	public FMSEditText editTextName, editTextEmail, editTextMsg;
	/**
	 * Index i holds the view for rating i + 1; RatingClickListener reads this array to decide
	 * which one was tapped.
	 */
	public FMSTextView[] ratings;
	/**
	 * Stays 0 until a rating is tapped, then holds 1 to 5.
	 */
	public int appRating = 0;
	public File screenshotFile;
	public DMPFeedbackDetails feedbackDetails;
	/**
	 * Set in onViewCreated; onResume and onPause dereference it, so they rely on the view having
	 * been created.
	 */
	public DMPMainActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View ret = null;
			

		if (savedInstanceState != null) {
			// Same key that onSaveInstanceState writes, and only when details existed.
			String klass = savedInstanceState.getString("MCFeedbackFragment.feedbackDetails");
			// The class name is only saved when feedback details were present
			if (klass != null) {
				try {
					// The saved class needs an accessible no-argument constructor; any failure
					// here is rethrown unchecked, so view creation fails.
					feedbackDetails = (DMPFeedbackDetails) Class.forName(klass).newInstance();
					feedbackDetails.onRestoreInstanceState(savedInstanceState);
				} catch (Exception e) {
				  throw new RuntimeException(e);
				}
			}
		}

		ret = inflater.inflate(R.layout.fragment_dmx_settings_feedback, container, false);
		return ret;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		FMSDevice.hideVirtualKeyboard(editTextMsg);
	}
	@Override
	public void onGlobalLayout() {
		ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, windowInsetsCompat) -> windowInsetsCompat);

		// Keeps the content at least one viewport tall; e.g. a scroll view measured at 1200 with a
		// minimum of 800 sets 1200, and later passes at 1200 skip the setter.
		int measuredHeight = scrollView.getMeasuredHeight();
		if (relativeLayout.getMinimumHeight() != measuredHeight) relativeLayout.setMinimumHeight(measuredHeight);
	}

	@Override
	public void onPause() {
		// Removed here because onResume adds it again, so each resume registers it once.
		activity.findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		activity.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(this);
	}



	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (feedbackDetails != null) {
			// The class name goes in first so onCreateView knows what to instantiate before the
			// details restore their own keys.
			outState.putString("MCFeedbackFragment.feedbackDetails", feedbackDetails.getClass().getCanonicalName());
			feedbackDetails.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Assumes the host activity is a DMPMainActivity; any other host throws
		// ClassCastException.
		activity = (DMPMainActivity) getActivity();
		scrollView = view.findViewById(R.id.scrollView);
		relativeLayout = view.findViewById(R.id.relativeLayout);
		submitButton = view.findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new DMXClickListener(this, 5));
		bottomPadding = view.findViewById(R.id.bottomPadding);
		editTextName = view.findViewById(R.id.nameEditText);
		editTextEmail = view.findViewById(R.id.emailEditText);
		editTextMsg = view.findViewById(R.id.additionalFeedbackEditText);
		

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		editTextEmail.addTextChangedListener(watcher);

		ratings = new FMSTextView[5];
		ratings[0] = view.findViewById(R.id.rating1);
		ratings[1] = view.findViewById(R.id.rating2);
		ratings[2] = view.findViewById(R.id.rating3);
		ratings[3] = view.findViewById(R.id.rating4);
		ratings[4] = view.findViewById(R.id.rating5);

		// Colour for unselected ratings; the selected one turns white.
		int activeColor = getResources().getColor(R.color.fmsTextColor);
		for (int i = 0; i < 5; i++) {
			ratings[i].setSelected(false);
			ratings[i].setOnClickListener(new RatingClickListener(this, activeColor));
		}

		// Title is entry 6 of the settings menu array.
		mFragmentTitle = getResources().getStringArray(R.array.menu_settings)[6];

		super.onViewCreated(view, savedInstanceState);
		// Called directly so the minimum height is applied once now, before onResume registers the
		// listener; it needs scrollView and relativeLayout found above.
		onGlobalLayout();

		ViewCompat.setOnApplyWindowInsetsListener(bottomPadding, (view1, windowInsetsCompat) -> windowInsetsCompat);
	}

}
