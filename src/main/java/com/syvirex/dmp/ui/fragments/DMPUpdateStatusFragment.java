/*
 * Shows account, app version, data version and content-update status on a settings screen, and
 * lets the user start an update check. setContentData fills the static fields when the view is
 * created, on resume, and every ten seconds through a Timer that exists only between onResume and
 * onPause. While resumed, an observer on the "DMPNotification" channel does three things: it
 * drives the progress bar, it counts UpdateAvailable events until their number equals the
 * content-id count before choosing the available or not-required dialog, and it shows a connection
 * error once per check. The check button resets that per-check state before asking the update
 * helper to check, and full updates go through forceUpdateNow.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.DMPLatestVersionResponseListener;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.update.DMPUpdateStatus;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.response.DMPAppVersionResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.DMPUpdateState;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DMPUpdateStatusFragment extends DMPBaseFragment {

    DMPUpdateStatus updateStatus;

    /**
     * Preference that forceUpdateNow sets to true just before it triggers an update check.
     */
    DMPBooleanPreference forceFullDownloadNextUpdate;

    DMPAccountHelper accountData;

    DMPTelemetry telemetry;

    private FMSTextView mTextViewAccountId;
    private FMSTextView mTextViewUserIdLabel;
    private FMSTextView mTextViewUserId;
    private FMSTextView mTextViewLastUpdate;
    private FMSTextView mTextViewAppVersion;
    private FMSTextView mTextViewUpdateStatusApp;
    private FMSTextView textViewDataVersion;
    private FMSTextView mTextViewProgressPercent;
    private FMSTextView mTextViewProgressTime;
    private FMSButton buttonForceUpdateNow;
    /**
     * Inflated once and reused across view recreation; see onCreateView.
     */
    protected View mInflateView;
    ProgressBar progressBarUpdate;
    LinearLayout update_progress_container_layout;
    Object notificationObserver;
    /**
     * Created in onResume and cancelled and cleared in onPause, so it exists only while the
     * fragment is resumed.
     */
    Timer timer;
    /**
     * Keeps the connection-error alert from showing more than once; cleared on resume and when the
     * check button is pressed.
     */
    boolean isDialogShowing = false;

    /**
     * Timestamp in ms of the last estimate sample; 0 means no sample yet, which calculateTime
     * treats as ten minutes ago.
     */
    private long previousTime = 0;

    /**
     * Number of UpdateAvailable events received since the last button press; a dialog appears only
     * when it equals the number of content ids.
     */
    private int updateAvailabilityCounter;
    /**
     * Becomes true if any of those events reported a state other than NONE.
     */
    private boolean anUpdateWasAvailable;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The singletons and the forced-download preference are fetched here, before
        // onViewCreated, onResume and forceUpdateNow read them.
        updateStatus = DMPUpdateStatus.getInstance();
        forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        accountData = DMPAccountHelper.getInstance();
        telemetry = DMPTelemetry.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated only the first time, and later calls return the same view, so its
        // widgets keep their state.
        if (mInflateView == null) {
		    mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_update_status_layout, container, false);
        } else {
            // A View can have only one parent, so the reused view is detached from its previous
            // container before it is returned to be attached again.
            if (mInflateView.getParent() != null ) {
                ((ViewGroup)mInflateView.getParent()).removeView(mInflateView);
            }
        }

        return mInflateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the second entry of the menu_settings array as the fragment title.
        setFragmentTitle(getResources().getStringArray(R.array.menu_settings)[1]);

        mTextViewAccountId = (FMSTextView) mInflateView.findViewById(R.id.textViewAccountId);
        mTextViewUserIdLabel = (FMSTextView) mInflateView.findViewById(R.id.textViewUserIdLabel);
        mTextViewUserId = (FMSTextView) mInflateView.findViewById(R.id.textViewUserId);
        mTextViewLastUpdate = (FMSTextView) mInflateView.findViewById(R.id.textViewLastUpdate);
        mTextViewAppVersion = (FMSTextView) mInflateView.findViewById(R.id.textViewAppVersion);
        mTextViewUpdateStatusApp = (FMSTextView) mInflateView.findViewById(R.id.textViewUpdateStatusApp);
        textViewDataVersion = (FMSTextView) mInflateView.findViewById(R.id.textViewDataVersion);

        mTextViewProgressPercent = (FMSTextView) mInflateView.findViewById(R.id.textViewProgressPercent);
        mTextViewProgressTime  = (FMSTextView) mInflateView.findViewById(R.id.textViewProgressTime);

        update_progress_container_layout = mInflateView.findViewById(R.id.update_progress_container_layout);

        buttonForceUpdateNow = mInflateView.findViewById(R.id.btn_check_for_updates);
        progressBarUpdate = mInflateView.findViewById(R.id.progressBarUpdate);


        // Resets the per-check dialog state so that the next error or availability result is
        // reported afresh.
        buttonForceUpdateNow.setOnClickListener(v -> {
            isDialogShowing = false;
            updateAvailabilityCounter = 0;
            anUpdateWasAvailable = false;
            DMPUpdateHelper.getInstance().checkForUpdateAvailable();
        });

        // Fills the static fields at once, so they are not blank until onResume.
        setContentData();

        // Asks the server for the latest app version; both callbacks post to the UI thread before
        // they touch views.
        DMPProtocol.sendLatestVersionRequest(new DMPLatestVersionResponseListener() {
            @Override
            public void latestVersionWasSuccessful(DMPAppVersionResponse response) {
                runOnUiThread(() -> {
                    if (response.latest_version > DMPApplication.getInstance().getVersionCode()) {
                        mTextViewUpdateStatusApp.setMovementMethod(LinkMovementMethod.getInstance());
                        String html_string = String.format("<a href='market://details?id=%s' target='top' >%s</a>", getActivity().getPackageName(), getString(R.string.upd_app_update_status_new_version));
                        mTextViewUpdateStatusApp.setText(Html.fromHtml(html_string));
                    } else {
                        mTextViewUpdateStatusApp.setText(getString(R.string.upd_app_update_status_updated));
                    }
                });
            }

            @Override
            public void latestVersionDidFail() {
                runOnUiThread(() -> {
                    // A failed request is shown the same way as being up to date.
                    mTextViewUpdateStatusApp.setText(getString(R.string.upd_app_update_status_updated));
                });
            }
        });

        FMSNavigationController nc = getNavigationController();
        if (nc != null) {
            nc.setNavigationBarHidden(false);

            getNavigationItem().setTitle(getString(R.string.title_update_status));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setContentData();
        // Refreshes the fields every 10 s, the first time after 10 s. A TimerTask runs on the
        // timer's background thread, so the refresh is posted to the UI thread. It is skipped when
        // getActivity returns null because the fragment is detached.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> setContentData());
                }
            }
        }, 10000, 10000);

        // Subscribes only while resumed; onPause removes this observer.
        setupSubscribers();
        isDialogShowing = false;
    }

    @Override public void onPause() {
        super.onPause();
        
        FMSNotificationCenter nc = FMSNotificationCenter.getInstance();
        // Removing the observer here stops notifications from updating the views of a paused
        // fragment.
        nc.removeObserver(notificationObserver);
        notificationObserver = null;

        // Relies on onResume having created the timer; cancel stops any further refreshes.
        timer.cancel();
        timer = null;
    }

    private void setContentData() {
        DMPApplication app = DMPApplication.getInstance();

        String appVersion = "v. " + app.getPartialVersionInfo();
        mTextViewAppVersion.setText(appVersion);

        // The last-update line shows either the stored date message or the never-happened message.
        if(updateStatus.isUpdateWasHeppen()) {
            mTextViewLastUpdate.setText(updateStatus.getLastUpdateDateMsg());
        } else {
            mTextViewLastUpdate.setText(updateStatus.getUpdateStatusMessageWasNeverHappen());
        }

        // The data version is read only from the database for the default content id.
        DMPDatabaseHelper db = DMPDatabaseHelper.getInstanceForContentId(app.getDefaultContentId());
        textViewDataVersion.setText(db.getVersionDb());
        mTextViewAccountId.setText(accountData.getAccountName());

        // The user id row is hidden first and shown again only when an id token exists and decodes
        // to a non-null user id, so an earlier id does not stay visible once the token is gone.
        mTextViewUserId.setVisibility(View.GONE);
        mTextViewUserIdLabel.setVisibility(View.GONE);

        String auth0Token = accountData.getAuth0IdToken();
        if(!TextUtils.isEmpty(auth0Token)) {
            DMPJWT jwt = new DMPJWT(auth0Token);
            String userId = jwt.getUserId();
            if(userId != null) {
                mTextViewUserIdLabel.setVisibility(View.VISIBLE);
                mTextViewUserId.setVisibility(View.VISIBLE);
                mTextViewUserId.setText(userId);
            }
        }

        // The check button is enabled only while the device is online, and this is re-checked on
        // every refresh.
        buttonForceUpdateNow.setEnabled(FMSUtils.isOnline());
    }

    private void setupSubscribers() {
        FMSNotificationCenter nc = FMSNotificationCenter.getInstance();
        // Every notification on the channel arrives here. The final else treats any type not
        // tested for as a signal to hide the progress area and restore the button, while
        // UpdateIncrementalDownloadComplete is deliberately ignored.
        notificationObserver = nc.addObserver("DMPNotification", notification -> {
            if (notification instanceof UpdateEvents.UpdateDownloadProgress) {
                runOnUiThread(() -> {
                    // The first progress event swaps the button for the progress area.
                    if(update_progress_container_layout != null && update_progress_container_layout.getVisibility() == View.GONE) {
                        hideButtonShowProgress();
                    }
                    UpdateEvents.UpdateDownloadProgress p = (UpdateEvents.UpdateDownloadProgress) notification;
                    int percent = (int) p.downloadProgressEvent.getProgress();
                    // For events that report progress in parts, the bar and text show the partial
                    // value instead of the overall one.
                    if(p.downloadProgressEvent.isItProgressWithParts()) {
                        percent = (int) p.downloadProgressEvent.getPartialProgress();
                    }
                    progressBarUpdate.setProgress(percent);
                    mTextViewProgressPercent.setText("Updating ".concat(String.valueOf(percent).concat("%")));
                    // A new estimate is computed only at some percentages, so the time text keeps
                    // its last value whenever null comes back.
                    String estimatedTime = getEstimatedTime(percent);
                    if (estimatedTime != null) {
                        mTextViewProgressTime.setText("About ".concat(estimatedTime));
                    }
                });
            } else if (notification instanceof UpdateEvents.UpdateAvailable) {
                    // Unlike the other branches, this counting runs on the posting thread; only
                    // the dialog is moved to the UI thread.
                    UpdateEvents.UpdateAvailable event = (UpdateEvents.UpdateAvailable) notification;
                    FMSLog.i("DMPUpdateStatusFragment, UpdateAvailable: " + event.state);
                    updateAvailabilityCounter++;

                    if (event.state != DMPUpdateState.UpdateContentState.NONE) {
                        anUpdateWasAvailable = true;
                    }

                    // The dialog appears when the count reaches the number of content ids, for
                    // example on the third event when there are three content ids. Later events
                    // before the next button press push the count past that number and show
                    // nothing.
                    if(updateAvailabilityCounter == DMPApplication.getInstance().getContentIds().size()) {
                        runOnUiThread(() -> {
                            if (anUpdateWasAvailable) {
                                showDialogUpdateAvailable();
                            } else {
                                showDialogUpdateNotRequired();
                            }
                        });
                    }
            } else if (notification instanceof UpdateEvents.UpdateError) {
                runOnUiThread(() -> {
                    // Shows the connection error once per check, however many UpdateError events
                    // arrive.
                    if (!isDialogShowing) {
                        ((DMPMainActivity)getActivity()).showInternetConnectionError();
                        isDialogShowing = true;
                    }
                });
            } else if(notification instanceof UpdateEvents.UpdateIncrementalDownloadComplete) {

            } else {
                runOnUiThread(() -> {
                    showButtonHideProgress();
                });
            }
        });
    }

    /**
     * Records a forced-update telemetry entry with the current data version and sets the
     * force-full-download preference. It then starts the update and shows the progress area at
     * once, without waiting for the first progress event.
     */
    public void forceUpdateNow() {
        FMSLog.v("DMPUpdateStatusFragment: forceUpdateNow");
        DMPDatabaseHelper db = DMPDatabaseHelper.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());
        telemetry.addTelemetryEntry("dm-content-update-forced", "current-version", db.getVersionDb());

        forceFullDownloadNextUpdate.set(true);

        DMPUpdateHelper.getInstance().checkForUpdates();

        hideButtonShowProgress();
    }
    
    private void hideButtonShowProgress() {
        update_progress_container_layout.setVisibility(View.VISIBLE);
        buttonForceUpdateNow.setVisibility(View.GONE);
    }

    private void showButtonHideProgress() {
        update_progress_container_layout.setVisibility(View.GONE);
        buttonForceUpdateNow.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the seconds since the previous call by reading only the SECOND field of a Calendar
     * set to the elapsed milliseconds, so the result wraps every minute: 12 500 ms gives 12, and
     * so does 72 000 ms. The first call measures against a point ten minutes back.
     */
    private int calculateTime(long currentTime) {
        if(previousTime == 0) {
            previousTime = currentTime - 600000L;
        }
        long timeDelta = currentTime - previousTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeDelta);
        previousTime = currentTime;
        return calendar.get(Calendar.SECOND);
    }

    //get approximate estimated time
    private String getEstimatedTime(int percent) {
        // Samples only at 0% and at multiples of 3. The remaining time is the last interval times
        // the number of 3% steps left, using integer division. At 30% with a 4 s interval, 70 / 3
        // = 23 steps give 92 s, reported as 1 minute; at 90% with 2 s, 3 steps give 6 seconds.
        if (percent == 0 || percent % 3 == 0) {
            int secDiff = calculateTime(System.currentTimeMillis());
            if (secDiff >= 1) {
                int sec = secDiff * ((100 - percent) / 3);
                if (sec > 60) {
                    int minutes = sec / 60;
                    return minutes + (minutes == 1 ? " minute" : " minutes");
                } else {
                    return sec + (sec == 1 ? " second" : " seconds");
                }
            } else if(percent == 0) {
                return "10 minutes";
            }
        }
        return null;
    }

    /**
     * Offers a normal update check, a forced full update, or cancel, and returns quietly when the
     * fragment is detached.
     */
    private void showDialogUpdateAvailable() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        FMSAlertController dialog = new FMSAlertController(activity, R.string.update_available_title, R.string.update_available_description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        dialog.addAction(new FMSAlertAction(R.string.btn_update_dialog_update_now, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
            DMPUpdateHelper.getInstance().checkForUpdates();
        }));
        dialog.addAction(new FMSAlertAction(R.string.btn_update_dialog_full_update, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, action -> {
            forceUpdateNow();
        }));
        dialog.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
        dialog.show();
    }

    /**
     * Offers only cancel or a forced full update, and does nothing when the fragment is detached.
     */
    private void showDialogUpdateNotRequired() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FMSAlertController dialog = new FMSAlertController(activity, R.string.update_not_required_title, R.string.update_not_required_description, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            dialog.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
            dialog.addAction(new FMSAlertAction(R.string.btn_update_dialog_full_update, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, action -> {
                forceUpdateNow();
            }));
            dialog.show();
        }
    }

    @Override public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> list = new ArrayList<>();
        // The close button hands control to the main activity's close handler; when the activity
        // is null the tap is ignored.
        list.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View btn) {
                DMPMainActivity a = (DMPMainActivity) getActivity();
                if (a != null) {
                    a.handleHamburgerClose();
                }
            }
        }));

        return list;
    }

    @Override public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
