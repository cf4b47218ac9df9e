/*
 * Turns a fragment's list into rows by position. Location rows show customerName and a check mark
 * on the application's selected profile. Tapping a location either starts re-authentication and
 * closes the screen, or shows an offline alert. Language rows show the language name and tint the
 * selected code with the accent color. getItem and getItemId return no data.
 */
package com.zalnolin.dmx;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTabBarClosure;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCSearchLanguage;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment;
import com.zalnolin.moblcontent.ui.fragments.MCSelectSearchLanguageFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.sentry.DateUtils;

import java.util.HashMap;
import java.util.Objects;

/*
 * Shared list adapter: class id 0 lists the locations of a DMPSelectLocationFragment (the second
 * argument is the activity), any other id lists the languages of an MCSelectSearchLanguageFragment
 * (the second argument is the layout inflater).
 */
public final class DMPSelectLocationFragment$1 extends BaseAdapter {
	public final int classId;
	public final MCBaseFragment fragment;
	public final Object activity;

	public DMPSelectLocationFragment$1(MCBaseFragment fragment, Object activity, int classId) {
		this.classId = classId;
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		switch (this.classId) {
			case 0:
				// The fragment must match classId; any id other than 0 is cast to
				// MCSelectSearchLanguageFragment and fails with ClassCastException otherwise.
				return ((DMPSelectLocationFragment)fragment).locations.size();
			default:
				return ((MCSelectSearchLanguageFragment)fragment).languages.size();
		}
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// Local final copies let the anonymous click listener capture them.
		final int classId = this.classId;
		final MCBaseFragment fragment = this.fragment;
		final Object activity = this.activity;
		switch (classId) {
			case 0:
				// Reuses convertView only when it is a LinearLayout; otherwise it inflates with
				// the inflater the fragment saved in onCreateView, which must already have run.
				View view = convertView instanceof LinearLayout ? convertView : (LinearLayout) ((DMPSelectLocationFragment) fragment).inflater.inflate(R.layout.dmp_select_location_row, parent, false);
				MCApplication application = (MCApplication) FMSApplication.getInstance();
				TextView textView = (FMSTextView) view.findViewById(R.id.textView);
				JsonElement customerName = ((JsonObject) ((DMPSelectLocationFragment) fragment).locations.get(position)).get("customerName");
				// A location without customerName shows empty text rather than keeping text from a
				// reused row.
				if (customerName != null) {
					textView.setText(customerName.getAsString());
				} else {
					textView.setText("");
				}
				view.setOnClickListener(new FMSDebouncingOnClickListener() {
					@Override
					public final void doClick(View v) {
						// Connectivity is checked at tap time, not when the row is bound.
						boolean isOnline = DateUtils.isOnline();
						final MCMainActivity mainActivity = (MCMainActivity) activity;
						if (isOnline) {
							JsonObject profile = (JsonObject) ((DMPSelectLocationFragment) fragment).locations.get(position);
							HashMap options = new HashMap();
							// profNumber is optional; without it the options map stays empty and
							// auth0WebAuth is still called.
							String profNum = profile.has("profNumber") ? profile.get("profNumber").getAsString() : null;
							if (profNum != null) {
								options.put("eis-currentProfNum", profNum);
							}
							mainActivity.auth0WebAuth(options, "none");
							((DMPSelectLocationFragment) fragment).getNavigationController().popFragment(true);
						} else {
							// Offline taps only show an alert with a single OK action, and the
							// screen stays open.
							FMSAlertController alertController = new FMSAlertController(mainActivity, R.string.dmp_select_location_offline_alert_title, R.string.dmp_select_location_offline_alert_message, 3);
							FMSAlertAction okAction = new FMSAlertAction(R.string.fms_ok, 2, null);
							alertController.actions.add(okAction);
							alertController.show();
						}
					}
				});
				ImageView imageView = (ImageView) view.findViewById(R.id.checkMark);
				// Objects.equals lets selectedProfile be null. Both branches set visibility, so a
				// reused row never keeps a stale check mark.
				if (Objects.equals(application.selectedProfile, ((DMPSelectLocationFragment) fragment).locations.get(position))) {
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				}
				return view;
			default:
				// Language rows are always inflated fresh. For this branch the activity argument
				// must be a LayoutInflater.
				View languageView = (LinearLayout) ((LayoutInflater) activity).inflate(R.layout.dmp_select_search_language_row, parent, false);
				TextView languageTextView = (FMSTextView) languageView.findViewById(R.id.textView);
				final MCSelectSearchLanguageFragment languageFragment = (MCSelectSearchLanguageFragment)fragment;
				languageTextView.setText(((MCSearchLanguage) languageFragment.languages.get(position)).name);
				final String code = ((MCSearchLanguage) languageFragment.languages.get(position)).code;
				// selectedLanguageCode must be non-null. The accent color is applied only on a
				// match; other rows keep the inflated color.
				if (languageFragment.selectedLanguageCode.equals(code)) {
					languageTextView.setTextColor(languageFragment.getResources().getColor(R.color.dmpAccentColor));
				}
				languageView.setOnClickListener(new FMSTabBarClosure(this, 3, code));
				return languageView;
		}
	}
}
