/*
 * Coordinates content updates. A lazily created singleton sends one updates request per content
 * id, turns each response into an update state and feeds the states into a DMPUpdateQueue: the
 * first successful response starts the queue and later ones only add to it. A four-hour Timer,
 * restarted on every check and on destroy, calls back into the automatic check. The initial
 * install may first ask for content sizes to choose an operating mode before it checks. A static
 * map from content id to downloaded zipped asset names is cached in memory and rewritten as JSON
 * in the default preferences whenever it changes.
 */
package com.syvirex.dmp.updates;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPChangesResponseListener;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.DMPUpdatesResponseListener;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.request.DMPChangesRequest;
import com.syvirex.dmp.net.request.DMPForceFullUpdateRequest;
import com.syvirex.dmp.net.request.DMPUpdateRequest;
import com.syvirex.dmp.net.response.DMPChangesResponse;
import com.syvirex.dmp.net.response.DMPContentSizesResponse;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the queue's listener in startUpdateWithQueue, so onFinished ends the update when
 * the queue reports it is done.
 */
public class DMPUpdateHelper implements DMPUpdateQueue.QueueListener {
	private static final String kZippedAssetMap = "zippedAssetMap";
	private static DMPUpdateHelper instance;
	/**
	 * Stays null until the first load and is then kept for the life of the process, so later
	 * preference changes made elsewhere are not read back.
	 */
	private static HashMap<String, HashSet<String>> zippedAssetMap;
	/**
	 * Gate read by startUpdateWithQueue: while install options must be shown, no update starts
	 * until this is true.
	 */
	private boolean initialUpdateStartedOnTOS = false;
	DMPApplication application;
	DMPBooleanPreference isNeedToShowInstallOptions;
	/**
	 * Stores an operating mode ordinal; startInitialInstall treats ordinal 0 as no mode chosen
	 * yet.
	 */
	DMPIntPreference currentOperatingMode;

	DMPIntPreference newOperatingMode;

	DMPBooleanPreference updateDataDone;

	/**
	 * Set to epoch milliseconds after each availability response, whether it succeeded or failed.
	 */
	DMPLongPreference lastUpdateCheckCall;
	DMPLongPreference lastUpdateDateLong;
	UpdateInfo updateInfo = new UpdateInfo();
	DeviceInfo deviceInfo;
	DMPStorageHelper storageHelper;
	FMSNotificationCenter notificationCenter;
	DMPAccountHelper accountHelper;
	DMPTelemetry telemetry;
	Timer timerUpdateCheck;
	/**
	 * Chooses between a forced full request and a normal one on each check; nothing in this class
	 * clears it.
	 */
	DMPBooleanPreference forceFullDownloadNextUpdate;
	DMPUpdateQueue updateQueue;

	private DMPUpdateHelper() {
		this.application = DMPApplication.getInstance();
		this.lastUpdateCheckCall = DMPDataModule.getInstance().provideLastUpdateCheckCall();
		this.lastUpdateDateLong = DMPDataModule.getInstance().provideLastUpdateDatePreferences();
		this.currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
		this.newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();

		this.deviceInfo = DeviceInfo.getInstance();
		this.storageHelper = DMPStorageHelper.getInstance();
		this.updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
		this.notificationCenter = FMSNotificationCenter.getInstance();
		this.accountHelper = DMPAccountHelper.getInstance();
		this.forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
		this.isNeedToShowInstallOptions = DMPDataModule.getInstance().provideIsNeedToShowInstallOptions();
		this.telemetry = DMPTelemetry.getInstance();
		updateQueue = new DMPUpdateQueue();
	}

	/**
	 * The empty map is assigned before parsing, so missing or malformed JSON leaves it empty and
	 * is never retried. An error partway through keeps the entries parsed before it.
	 */
	private static void loadZippedAssetMap() {
		if (zippedAssetMap != null) {
			return;
		}
		zippedAssetMap = new HashMap<>();
		try {
			String json = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kZippedAssetMap);
			JSONObject o = new JSONObject(json);
			Iterator<String> i = o.keys();
			while (i.hasNext()) {
				String contentId = i.next();
				HashSet<String> set = new HashSet<>();
				// The set is stored before it is filled, so a bad array still leaves its content
				// id present with the assets read so far.
				zippedAssetMap.put(contentId, set);
				JSONArray zippedAssets = o.getJSONArray(contentId);
				for (int j = 0; j < zippedAssets.length(); j++) {
					String zippedAsset = zippedAssets.getString(j);
					set.add(zippedAsset);
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Writes the whole map as JSON with two-space indentation. A failure is ignored, so the
	 * in-memory map can differ from what is stored.
	 */
	private static void saveZippedAssetMap() {
		try {

			JSONObject o = new JSONObject();
			for (String contentId : zippedAssetMap.keySet()) {
				Set<String> set = zippedAssetMap.get(contentId);
				JSONArray zippedAssets = new JSONArray();
				for (String zippedAsset : set) {
					zippedAssets.put(zippedAsset);
				}
				o.put(contentId, zippedAssets);
			}
			String json = o.toString(2);
			FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kZippedAssetMap, json);
		} catch (Exception e) {
			// ignore
		}
	}

	public static void didDownloadZippedAssetForContentId(String zippedAsset, String contentId) {
		loadZippedAssetMap();
		Set<String> set = zippedAssetMap.computeIfAbsent(contentId, (k) -> new HashSet<>());
		// add returns false for a duplicate asset, which skips the preference write.
		boolean changed = set.add(zippedAsset);
		if (changed) {
			saveZippedAssetMap();
		}
	}

	public static void removeZippedAssetForContentId(String zippedAsset, String contentId) {
		loadZippedAssetMap();
		Set<String> set = zippedAssetMap.get(contentId);
		if (set != null) {
			boolean changed = set.remove(zippedAsset);
			if (changed) {
				saveZippedAssetMap();
			}
		}
	}

	public static boolean hasDownloadedZippedAssetForContentId(String zippedAsset, String contentId) {
		loadZippedAssetMap();
		Set<String> set = zippedAssetMap.get(contentId);
		// The containsKey test short-circuits before set is used, so an unknown content id returns
		// false instead of dereferencing null.
		return zippedAssetMap.containsKey(contentId) && set.contains(zippedAsset);
	}

	/**
	 * Lazy creation without synchronization; callers get the one shared instance.
	 */
	public static DMPUpdateHelper getInstance() {
		if (instance == null) {
			instance = new DMPUpdateHelper();
		}
		return instance;
	}

	/**
	 * Checks if an update is available and posts a notification back to the UI.
	 */
	public void checkForUpdateAvailable() {
		// Sends one request per content id and posts one UpdateAvailable event per response,
		// without queueing any download.
		FMSLog.i("DMPUpdateHelper.checkForUpdateAvailable()");
		for (String contentId : DMPApplication.getInstance().getContentIds()) {
			DMPDatabaseHelper databaseHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
			HashMap<String, String> details = new HashMap<>();
			details.put("current-version", databaseHelper.getVersionDb());
			details.put("content-id", contentId);
			telemetry.addTelemetryEntry("dm-content-update-requested", details);
			DMPEnvironment environment = new DMPEnvironment(contentId);
			FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);
			String[] customerIds = this.application.getCustIds();
			if (forceFullDownloadNextUpdate.get()) {
				requestPayload.request = new DMPForceFullUpdateRequest(customerIds);
			} else {
				requestPayload.request = new DMPUpdateRequest(customerIds);
			}
			DMPProtocol.sendUpdatesRequest(requestPayload, new DMPUpdatesResponseListener() {
				@Override
				public void updatesWasSuccessful(DMPUpdatesResponse dmpUpdatesResponse) {
					// The response's updateStyle is mapped to a state; a failed request reports
					// NONE instead.
					sendEventWithState(DMPUpdateState.UpdateContentState.parseItem(dmpUpdatesResponse.updateStyle));
				}

				@Override
				public void updatesDidFail(String message) {
					sendEventWithState(DMPUpdateState.UpdateContentState.NONE);
				}

				private void sendEventWithState(DMPUpdateState.UpdateContentState updateState) {
					UpdateEvents.UpdateAvailable event = new UpdateEvents.UpdateAvailable();
					event.state = updateState;
					notificationCenter.postNotification(event);
					lastUpdateCheckCall.set(Calendar.getInstance().getTimeInMillis());
				}
			});
		}
	}

	/**
	 * Checks for updates if they should be automatically run.
	 */
	public void checkForUpdatesAutomatically() {
		if (DMPUserSettings.getInstance().shouldDisableAutomaticUpdates()) {
			FMSLog.i("Not checking for updates automatically, because the user disabled them.");
			return;
		}

		checkForUpdates();
	}

	/**
	 * Checks for an update and, if one is available, begins downloading it.
	 */
	public synchronized void checkForUpdates() {
		// The timer is restarted before the online check, so an offline device still tries again
		// four hours later.
		storageHelper.installPlaceholderIfNotExist();
		startTimerToCheckUpdates();
		if (!FMSUtils.isOnline()) {
			return;
		}
		// A snapshot of the ids, so the completion test below compares against the number of
		// requests actually sent.
		ArrayList<String> contentIds = new ArrayList<>(DMPApplication.getInstance().getContentIds());
		// Shared by every listener created in this call and used to count responses.
		HashSet<String> seenContentIds = new HashSet<>();
		for (String contentId : contentIds) {
			DMPDatabaseHelper databaseHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
			HashMap<String, String> details = new HashMap<>();
			String currentVersion = databaseHelper.getVersionDb();
			details.put("current-version", currentVersion);
			details.put("content-id", contentId);
			telemetry.addTelemetryEntry("dm-content-update-requested", details);
			FMSLog.i("sending updates request for contentId " + contentId + " (current version is " + currentVersion + ")");
			DMPEnvironment environment = new DMPEnvironment(contentId);
			FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);
			String[] customerIds = this.application.getCustIds();
			if (forceFullDownloadNextUpdate.get()) {
				requestPayload.request = new DMPForceFullUpdateRequest(customerIds);
			} else {
				requestPayload.request = new DMPUpdateRequest(customerIds);
			}
			DMPProtocol.sendUpdatesRequest(requestPayload, new DMPUpdatesResponseListener() {
										   @Override
										   public void updatesWasSuccessful(DMPUpdatesResponse dmpUpdatesResponse) {
											   DMPUpdateState state = new DMPUpdateState();
											   state.updatesResponse = dmpUpdatesResponse;
											   state.updateContentState = DMPUpdateState.UpdateContentState.parseItem(dmpUpdatesResponse.updateStyle);
											   // The first successful response goes through
											   // startUpdateWithQueue, which registers the listener
											   // and starts the queue. Each later response only
											   // adds its state to the running queue.
											   if (seenContentIds.isEmpty()) {
												   FMSLog.v("calling startUpdateWithQueue");
												   startUpdateWithQueue(state);
											   } else {
												   FMSLog.v("calling initUpdateQueue");
												   updateQueue.initUpdateQueue(state);
											   }
											   // Keyed by the content id in the response, so a
											   // repeated id does not raise the count. Example:
											   // with ids A and B, A's response starts the queue,
											   // B's adds to it, and the size then equals 2, so the
											   // done task is added with B's state. If any request
											   // fails, the count never reaches the total and that
											   // task is never added.
											   seenContentIds.add(dmpUpdatesResponse.contentId);
											   if (seenContentIds.size() == contentIds.size()) {
												   // add new step to queue after updateQueue is populated (after this listener is invoked)
												   updateQueue.addInitialDownloadDoneTask(state);
											   }
										   }

										   @Override
										   public void updatesDidFail(String message) {
											   // The subtype carries the failure message as an
											   // IOException for listeners of the error
											   // notification.
											   UpdateEvents.UpdateError event = new UpdateEvents.UpdateAssetsDownloadError();
											   event.exception = new IOException(message);
											   notificationCenter.postNotification(event);
										   }
									   }
			);
		}
	}

	/**
	 * Ensures that the initial data set is installed prior to app usage.
	 */
	public void startInitialInstall() {
		// A content sizes request is sent only when initial data is not done and the current mode
		// is ordinal 0. Every other path marks the start and checks right away.
		if (!updateDataDone.get()) {
			if (DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get()) == 0) {
				if (DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()) == 0) {
					// Install options are needed only when neither a current nor a new mode has
					// been chosen.
					isNeedToShowInstallOptions.set(true);
				}
				String contentId = DMPApplication.getInstance().getDefaultContentId();
				DMPProtocol.sendContentSizesRequest(new FMSWebserviceCommonRequestPayload(new DMPEnvironment(contentId)), contentSizesResponse -> {
					DMPContentSizesResponse.Databases databases = contentSizesResponse.databases;

					if (DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()) == 0) {
						// Lite takes precedence: sizes lite=5, full=9 set mode 1, lite=0, full=9
						// set mode 2, and both 0 leave it at 0. A new mode already chosen is kept.
						if (databases.lite != 0) {
							newOperatingMode.set(1);
						} else if (databases.full != 0) {
							newOperatingMode.set(2);
						}
					}
					// The flag is set before checkForUpdates so the gate in startUpdateWithQueue
					// lets the first state through.
					setInitialUpdateStartedOnTOS(true);
					checkForUpdates();
				});
			} else {
				setInitialUpdateStartedOnTOS(true);
				checkForUpdates();
			}
		} else {
			setInitialUpdateStartedOnTOS(true);
			checkForUpdates();
		}
	}


	/**
	 * The previous Timer is cancelled so only one pending check exists. The new one fires once
	 * after 14,400,000 ms, and that run reschedules itself through checkForUpdates.
	 */
	private void startTimerToCheckUpdates() {
		if (timerUpdateCheck != null) {
			timerUpdateCheck.cancel();
		}
		timerUpdateCheck = new Timer();
		timerUpdateCheck.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForUpdatesAutomatically();
			}
		}, 4 * 60 * 60 * 1000L); //4 hours
	}

	/**
	 * Downloads all the changes resources for the specified content id.
	 *
	 * @param contentId       The content id for which to download changes resources.
	 * @param successRunnable Run after the changes were stored; may be null.
	 * @param failureRunnable Run after the request failed; may be null.
	 */
	public void downloadChangesForContentId(String contentId, Runnable successRunnable, Runnable failureRunnable) {
		DMPEnvironment environment = new DMPEnvironment(contentId);
		FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);
		requestPayload.request = new DMPChangesRequest(contentId);

		DMPProtocol.sendChangesRequest(requestPayload, new DMPChangesResponseListener() {
					@Override
					public void changesWasSuccessful(DMPChangesResponse dmpUpdatesResponse) {
						// The changes are stored before the success callback runs, so the callback
						// sees the updated database.
						DMPChangesDatabase changesDatabase = DMPChangesDatabase.getInstanceForContentId(contentId);
						changesDatabase.update(dmpUpdatesResponse);
						if (successRunnable != null) {
							successRunnable.run();
						}
					}

					@Override
					public void changesDidFail(String message) {
						// This error carries no exception, unlike the one posted by a failed
						// updates request.
						UpdateEvents.UpdateError event = new UpdateEvents.UpdateError();
						notificationCenter.postNotification(event);
						if (failureRunnable != null) {
							failureRunnable.run();
						}
					}
				}
		);
	}

	private void startUpdateWithQueue(DMPUpdateState state) {
		FMSLog.i("updateHelper startUpdate, updateState " + state.updateContentState.name());
		// Returns without touching the queue when install options are pending and the initial
		// update has not been started.
		if (isNeedToShowInstallOptions.get() && !isInitialUpdateStartedOnTOS()) {
			return;
		}
		updateInfo.currentUpdateVersion = state.updatesResponse.version;
		// Wake mode stays on until setUpdateFinished turns it off when the queue finishes or on
		// destroy.
		FMSDevice.enableWakeMode();
		this.updateQueue.setListener(this);
		this.updateQueue.initUpdateQueue(state);
		// The first step is posted through the application's runnable queue, not run on the
		// calling thread.
		DMPApplication.getInstance().queueRunnable(() -> updateQueue.startNextStep());
	}

	/**
	 * Resets the gate, the recorded version and wake mode, so the next update has to be started
	 * afresh.
	 */
	private void setUpdateFinished() {
		setInitialUpdateStartedOnTOS(false);
		updateInfo.currentUpdateVersion = "";
		FMSDevice.disableWakeMode();
	}

	public void destroy() {
		setUpdateFinished();
		// Besides ending the update, destroy schedules a new four-hour check.
		this.startTimerToCheckUpdates();
	}

	@Override
	public void onFinished() {
		setUpdateFinished();
	}

	public boolean isInitialUpdateStartedOnTOS() {
		return initialUpdateStartedOnTOS;
	}

	public void setInitialUpdateStartedOnTOS(boolean initialUpdateStartedOnTOS) {
		this.initialUpdateStartedOnTOS = initialUpdateStartedOnTOS;
	}

	/**
	 * @return Whether update steps are queued or running.
	 */
	public boolean isUpdating() {
		// Reports true while the queue's internal list still holds steps.
		return updateQueue != null && !updateQueue.queue.isEmpty();
	}

	public static class UpdateInfo {
		/**
		 * Empty while no update is running; set from the response version when an update starts.
		 */
		public String currentUpdateVersion = "";
	}
}
