/*
 * Shows the content-update status screen: app and data versions, how long ago the last update
 * happened, the account id, the user id when the token yields one, and controls for a forced full
 * update. onCreate fetches shared helpers, and onViewCreated binds views, sets the idle layout,
 * fills the data and starts a background latest-version request. onResume and onPause pair up to
 * start and stop a Timer and an "MCNotification" observer, and setContentData runs again on every
 * resume. forceUpdateNow switches to the progress layout, which the default action of
 * MCUpdateStatusFragment$$ExternalSyntheticLambda3 switches back.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.view.MenuHostHelper;

import com.amplitude.api.DeviceInfo;
import com.amplitude.api.MiddlewareRunner;
import com.auth0.android.Auth0;
import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMPJWT;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.dmx.DMXDynaAISearchResultsController$$ExternalSyntheticLambda5;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter$Observer;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.updates.MCUpdateHelper;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.google.firebase.messaging.Store;

import de.greenrobot.dao.internal.LongHashMap$Entry;

import io.sentry.JsonObjectWriter;
import io.sentry.Scopes$$ExternalSyntheticLambda0;
import io.sentry.android.core.SentryUserFeedbackForm$$ExternalSyntheticLambda2;
import io.sentry.hints.SessionStartHint;
import io.sentry.transport.RateLimiter$1;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;

import okhttp3.Request;
import okhttp3.Request$Builder;

public class MCUpdateStatusFragment extends MCBaseFragment
{
	public View mInflateView;

	public FMSTextView mTextViewAccountId;
	public FMSTextView mTextViewUserId;
	public FMSTextView mTextViewUserIdLabel;
	public FMSTextView mTextViewLastUpdate;
	public FMSTextView mTextViewAppVersion;
	public FMSTextView mTextViewUpdateStatusApp;

	/**
	 * Read by MCUpdateStatusFragment$$ExternalSyntheticLambda3 id 0 to choose between the
	 * update-available and update-not-required alerts.
	 */
	public boolean anUpdateWasAvailable;

	public FMSButton buttonForceUpdateNow;
	public DeviceInfo forceFullDownloadNextUpdate;

	public Auth0 accountData;
	public SessionStartHint telemetry;

	public Timer timer;
	public int updateAvailabilityCounter;

	public FMSTextView textViewDataVersion;

	public FMSNotificationCenter$Observer notificationObserver;

	public FMSTextView dmxCheckForUpdates;
	public int previousProgress = -1;

	public  long previousTime= 0;
	public FMSTextView mTextViewProgressPercent;
	public FMSTextView mTextViewProgressTime;
	public LinearLayout update_progress_container_layout;
	public ProgressBar progressBarUpdate;

	public JsonObjectWriter updateStatus;

	/**
	 * Needs onCreate and onViewCreated to have run first, since it uses telemetry,
	 * forceFullDownloadNextUpdate and the bound views. The telemetry entry records the database
	 * version as it was before the update, and the flag is set to true before checkForUpdates
	 * starts.
	 */
	public final void forceUpdateNow()
	{
		FMSLog.v("MCUpdateStatusFragment: forceUpdateNow");

		MCDatabaseHelper dbHelper = MCDatabaseHelper.getInstanceForContentId(
				MCApplication.getInstance().getDefaultContentId());

		telemetry.addTelemetryEntry("dm-content-update-forced", "current-version",
				dbHelper.getVersionDb());

		forceFullDownloadNextUpdate.set(true);

		MCUpdateHelper.getInstance().checkForUpdates();

		// Switches to the progress layout; the default branch of
		// MCUpdateStatusFragment$$ExternalSyntheticLambda3 switches back.
		update_progress_container_layout.setVisibility(View.VISIBLE);
		buttonForceUpdateNow.setVisibility(View.GONE);
		dmxCheckForUpdates.setVisibility(View.GONE);
	}

	@Override
	public final boolean hidesBottomBarWhenPushed()
	{
		return true;
	}

	@Override
	public final ArrayList getRightItems()
	{
		ArrayList rightBarButtonItems = new ArrayList<>();
		rightBarButtonItems.add(newCloseBarButtonItem(new DMXDynaAIHistoryView$1(this, 22)));
		return rightBarButtonItems;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched before any view exists, because setContentData (called from onViewCreated) reads
		// updateStatus and accountData, and forceUpdateNow reads the other two.
		this.updateStatus = JsonObjectWriter.getInstance$1();
		forceFullDownloadNextUpdate = Store.getInstance().
				provideForceFullDownloadNextUpdatePreferences();
		this.accountData = Auth0.getInstance();
		this.telemetry = SessionStartHint.getInstance();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// The inflated view is kept when the view is recreated. A reused view is first detached
		// from its old parent, because Android throws IllegalStateException when a view that
		// already has a parent is added to another.
		if (mInflateView == null)
		{
			mInflateView = LayoutInflater.from(getActivity()).inflate(
					R.layout.fragment_update_status_layout, container, false);
		}
		else
		{
			if (mInflateView.getParent() != null)
			{
				((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
			}
		}

		return mInflateView;
	}

	@Override
	public final void onPause()
	{
		super.onPause();

		// Observer and timer are released here and recreated in onResume; this relies on onResume
		// having created timer first.
		MenuHostHelper.getInstance().removeObserver(notificationObserver);
		notificationObserver = null;

		// A cancelled java.util.Timer cannot take new tasks, so onResume builds a fresh one each
		// time.
		timer.cancel();
		timer = null;
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		setContentData();

		// Poll every 10 seconds
		this.timer = new Timer();
		// The first run comes 10 seconds after resume and later runs follow at a fixed rate, on
		// the Timer's own background thread rather than the UI thread.
		this.timer.scheduleAtFixedRate(new RateLimiter$1(this, 1), 10000, 10000);

		notificationObserver = MenuHostHelper.getInstance().addObserver(
				"MCNotification", new DMXDynaAISearchResultsController$$ExternalSyntheticLambda5(this, 5));

		// Clearing the flag lets MCUpdateStatusFragment$$ExternalSyntheticLambda3 id 1 post its
		// timeout message once more after each resume.
		isDialogShowing = false;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.mFragmentTitle = getResources().getStringArray(R.array.menu_settings)[1];
		this.mTextViewAccountId = (FMSTextView) mInflateView.findViewById(R.id.textViewAccountId);
		this.mTextViewUserIdLabel = (FMSTextView) mInflateView.findViewById(
				R.id.textViewUserIdLabel);
		this.mTextViewUserId = (FMSTextView) mInflateView.findViewById(R.id.textViewUserId);
		this.mTextViewLastUpdate = (FMSTextView) mInflateView.findViewById(R.id.textViewLastUpdate);
		this.mTextViewAppVersion = (FMSTextView) mInflateView.findViewById(R.id.textViewAppVersion);
		this.mTextViewUpdateStatusApp = (FMSTextView) mInflateView.findViewById(R.id.textViewUpdateStatusApp);
		this.textViewDataVersion = (FMSTextView) mInflateView.findViewById(R.id.textViewDataVersion);
		this.mTextViewProgressPercent = (FMSTextView) mInflateView.findViewById(R.id.textViewProgressPercent);
		this.mTextViewProgressTime = (FMSTextView) mInflateView.findViewById(R.id.textViewProgressTime);
		this.update_progress_container_layout = (LinearLayout) mInflateView.findViewById(R.id.update_progress_container_layout);
		this.buttonForceUpdateNow = mInflateView.findViewById(R.id.btn_check_for_updates);
		this.progressBarUpdate = mInflateView.findViewById(R.id.progressBarUpdate);
		this.dmxCheckForUpdates = mInflateView.findViewById(R.id.dmxCheckForUpdates);
		this.dmxCheckForUpdates.setOnClickListener(new SentryUserFeedbackForm$$ExternalSyntheticLambda2(this, 5));
		// Idle layout: the check-for-updates view is shown and the force button hidden, the same
		// state the Lambda3 default branch restores.
		this.dmxCheckForUpdates.setVisibility(View.VISIBLE);
		this.buttonForceUpdateNow.setVisibility(View.GONE);
		setContentData();

		// Look up the latest app version in the background
		MiddlewareRunner runner = new MiddlewareRunner(this);
		Context context = MCApplication.getInstance();
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("https");
		uriBuilder.authority("services.vendor.example");
		uriBuilder.appendPath("miscellaneous");
		uriBuilder.appendPath(context.getPackageName());
		uriBuilder.appendPath("1");
		uriBuilder.appendPath("latest-version");
		uriBuilder.appendPath("android");
		// The request is built on the calling thread and then handed, with the runner that holds
		// this fragment, to a new thread.
		Request$Builder requestBuilder = MCProtocol.commonBuilderForURL(uriBuilder.build());
		requestBuilder.get();
		Request request = requestBuilder.build();
		new Thread(new Scopes$$ExternalSyntheticLambda0(1, request, runner)).start();

		FMSNavigationController navigationController = getNavigationController();
		if (navigationController != null)
		{
			navigationController.setNavigationBarHidden(false);
			getNavigationItem().setTitle(getString(R.string.title_update_status));
		}
		LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
		FMSFragment.addBottomInsetsToViewPadding(linearLayout);
	}

	public final void setContentData()
	{

		MCApplication app = MCApplication.getInstance();
		mTextViewAppVersion.setText("v. " + app.getPartialVersionInfo());

		// The last update time is read from the SharedPreferences in the entry's value, under the
		// key held in next, with key as the default; a result of 0 or less takes the "never"
		// branch.
		LongHashMap$Entry lastUpdateEntry = (LongHashMap$Entry) this.updateStatus.jsonObjectSerializer;
		long lastUpdateTimeMillis = ((SharedPreferences) lastUpdateEntry.value).getLong(
				(String) lastUpdateEntry.next, lastUpdateEntry.key);

		if (lastUpdateTimeMillis > 0)
		{
			// Calculating time diff from now until last update check.
			Calendar c1 = Calendar.getInstance(); // today
			long timeCurrentMS = c1.getTimeInMillis();
			LongHashMap$Entry currentEntry = (LongHashMap$Entry) this.updateStatus.jsonObjectSerializer;
			long diff = timeCurrentMS - ((SharedPreferences) currentEntry.value).getLong(
					(String) currentEntry.next, currentEntry.key);

			// Each unit is truncated by integer division. For example, a diff of 90,000 ms gives
			// 90 s, 1 minute, 0 hours and 0 days, so the text reads "a few minutes ago"; 59,999 ms
			// gives 0 minutes and "less than a minute ago".
			long seconds = diff / 1000;    // convert difference to seconds
			long minutes = seconds / 60;
			long hours = minutes / 60;
			long days = hours / 24;

			String dayString;
			// Below one day the buckets are 0 minutes, 1 to 9 minutes, 10 to 59 minutes, 1 to 5
			// hours, and 6 to 23 hours.
			if (days == 0)
			{
				if (hours == 0)
				{
					if (minutes == 0)
					{
						dayString = "less than a minute";
					}
					else if (minutes < 10)
					{
						dayString = "a few minutes";
					}
					else
					{
						dayString = "less than an hour";
					}
				}
				else if (hours < 6)
				{
					dayString = "a few hours";
				}
				else
				{
					dayString = "less than a day";
				}
			}
			else
			{
				// A diff of 259,200,000 ms is 3 days and reads "3 days ago"; exactly 1 day stays
				// singular as "1 day ago".
				String format = "%1d day";
				dayString = String.format(format, days);
				if (days > 1)
				{
					dayString += "s";    // Make plural if more than 1 day
				}
			}

			mTextViewLastUpdate.setText(dayString.trim() + " ago");
		}
		else
		{
			mTextViewLastUpdate.setText(app.getString(R.string.upd_content_update_status_never));
		}

		MCDatabaseHelper dbHelper = MCDatabaseHelper.getInstanceForContentId(
				app.getDefaultContentId());

		// Uses the database helper for the default content id, the same one whose version
		// forceUpdateNow records in telemetry.
		this.textViewDataVersion.setText(dbHelper.getVersionDb());

		mTextViewAccountId.setText(((MenuHostHelper) this.accountData.networkingClient).get_2());

		// Both user-id views are hidden first, and shown again only if the token is non-empty and
		// DMPJWT returns a non-null user id.
		this.mTextViewUserId.setVisibility(View.GONE);
		this.mTextViewUserIdLabel.setVisibility(View.GONE);

		String jwtToken = ((MenuHostHelper) this.accountData.auth0UserAgent).get_2();
		if (!TextUtils.isEmpty(jwtToken))
		{
			DMPJWT jwt = new DMPJWT(jwtToken);

			String userId = jwt.getUserId();
			if (userId != null)
			{
				this.mTextViewUserIdLabel.setVisibility(View.VISIBLE);
				this.mTextViewUserId.setVisibility(View.VISIBLE);
				this.mTextViewUserId.setText(userId);
			}
		}

		// Make Force Update Now button enabled only if device is online
		this.buttonForceUpdateNow.setEnabled(FMSUtils.isOnline());
	}

	/**
	 * Shared with MCUpdateStatusFragment$$ExternalSyntheticLambda3: set after the timeout message
	 * is posted and cleared in onResume.
	 */
	public boolean isDialogShowing = false;

}
