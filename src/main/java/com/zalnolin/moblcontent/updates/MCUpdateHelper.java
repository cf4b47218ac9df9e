/*
 * Coordinates content updates through one lazily created instance. A static map from content id to
 * the assets installed from zip files is stored as JSON in a preference string; it is loaded once
 * on demand and written back after a removal. checkForUpdates arms a four-hour timer and, when
 * online, stops queued updates and sends one update request per content id. startInitialInstall
 * chooses between a content-sizes request and an update check. The constructor reads the flags
 * from the shared Store and builds the MCUpdateQueue with the same update-done and operating-mode
 * preferences, so the update methods depend on it having run.
 */
package com.zalnolin.moblcontent.updates;

import android.content.Context;

import androidx.activity.OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0;
import androidx.core.view.MenuHostHelper;
import androidx.room.RoomOpenHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.abovevacant.epitaph.core.Cause;
import com.amplitude.api.DeviceInfo;
import com.amplitude.api.MiddlewareRunner;
import com.auth0.android.Auth0;
import com.syvirex.dmp.updates.DownloadDBService;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.net.request.MCForceFullUpdateRequest;
import com.zalnolin.moblcontent.net.request.MCUpdateRequest;
import com.zalnolin.moblcontent.updates.model.MCEnvironment;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.google.firebase.messaging.Store;

import de.greenrobot.dao.internal.LongHashMap$Entry;

import io.sentry.PropagationContext;
import io.sentry.hints.SessionStartHint;
import io.sentry.transport.RateLimiter$1;
import io.sentry.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;

import net.lingala.zip4j.core.HeaderReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class which handles content updates
 */
public final class MCUpdateHelper implements MCUpdateQueue$QueueListener {
	// Public Static Properties ---------------------------------------------------------------------------------------

	public static MCUpdateHelper instance;

	// Content id -> set of assets installed from zip files
	public static HashMap<String, HashSet<String>> zippedAssetMap;

	// Public Properties ----------------------------------------------------------------------------------------------

	public MCApplication application;
	public RoomOpenHelper currentOperatingMode;
	public DeviceInfo forceFullDownloadNextUpdate;
	public DeviceInfo isNeedToShowInstallOptions;
	public LongHashMap$Entry lastUpdateCheckCall;
	public LongHashMap$Entry lastUpdateDateLong;
	public RoomOpenHelper newOperatingMode;
	public MenuHostHelper notificationCenter;
	public MCStorageHelper storageHelper;
	public SessionStartHint telemetry;
	public Timer timerUpdateCheck;
	public DeviceInfo updateDataDone;
	public Cause updateInfo;
	public MCUpdateQueue updateQueue;

	/*
	 * Obtain an instance of the MCUpdateHelper class. This is how to acquire the reference to the class, after which
	 * methods may be called on it.
	 */

	public static MCUpdateHelper getInstance() {
		// Only the first call builds the helper; each later call returns that same object.
		if (instance == null) {
			instance = new MCUpdateHelper();
		}
		return instance;
	}

	public static void loadZippedAssetMap() {
		// The map is parsed only while it is null, so later changes to the preference are not read
		// again during this run.
		if ( zippedAssetMap == null ) {
			zippedAssetMap = new HashMap<String, HashSet<String>>();
			try {
				// If parsing fails, the exception is swallowed. The map keeps whatever entries
				// were read before the failure, and because it is no longer null, parsing is not
				// retried.
				JSONObject json = new JSONObject( FMSDate.preferenceString("zippedAssetMap") );
				Iterator<String> keyIterator = json.keys();
				while ( keyIterator.hasNext() ) {
					String contentId = keyIterator.next();
					HashSet<String> assets = new HashSet<String>();
					// Each set is added to the map before it is filled, so a failure partway
					// through an array leaves that content id with only the assets read up to that
					// point.
					zippedAssetMap.put( contentId, assets );
					JSONArray assetArray = json.getJSONArray( contentId );
					for ( int i = 0; i < assetArray.length(); i++ ) {
						assets.add( assetArray.getString(i) );
					}
				}
			} catch ( Exception e ) {
			}
		}
	}

	/**
	 * sourceUrl is compared against the stored asset strings. An unknown content id or an asset
	 * that is not in the set leaves the map and the preference unchanged.
	 */
	public static void removeZippedAssetForContentId( String sourceUrl, String contentId ) {
		loadZippedAssetMap();

		HashSet<String> assets = zippedAssetMap.get( contentId );
		// remove returns false when the asset is absent, so the preference is rewritten only when
		// an entry was actually dropped.
		if ( assets != null && assets.remove( sourceUrl ) ) {
			saveZippedAssetMap();
		}
	}

	/**
	 * This iterates zippedAssetMap directly, so the map must already be loaded.
	 * removeZippedAssetForContentId ensures this by calling loadZippedAssetMap first.
	 */
	public static void saveZippedAssetMap() {
		try {
			JSONObject json = new JSONObject();
			for ( String contentId : zippedAssetMap.keySet() ) {
				Set<String> assets = zippedAssetMap.get( contentId );
				JSONArray array = new JSONArray();
				for ( String asset : assets ) {
					array.put( asset );
				}
				json.put( contentId, array );
			}
			// toString(2) pretty-prints the JSON with an indent of two spaces. If any step throws,
			// the preference keeps its previous value.
			FMSDate.setPreferenceString( "zippedAssetMap", json.toString(2) );
		} catch ( Exception e ) {
		}
	}

	public final synchronized void checkForUpdates() {
		storageHelper.installPlaceholderIfNotExist();

		// Cancelling the previous timer leaves only one pending check. The new timer is armed even
		// when offline, so a check is attempted again later.
		if ( timerUpdateCheck != null ) {
			timerUpdateCheck.cancel();
		}
		timerUpdateCheck = new Timer();
		// 14400000 ms is 14400000 / 1000 / 3600 = 4 hours until the next scheduled check.
		timerUpdateCheck.schedule(new RateLimiter$1(this, 2), 14400000L);

		if ( FMSUtils.isOnline() ) {
			// Queued updates are stopped before any new request is sent.
			updateQueue.stopAllUpdates();

			// First check our contentIds to look for updates!
			LinkedHashSet<String> contentIds = MCApplication.getInstance().getContentIds();
			// The two sets and this copy of the ids are created once per check and passed to the
			// callback of every request sent in this loop.
			ArrayList<String> contentIdArray = new ArrayList<String>( contentIds );
			Set<String> updateRequestContentIds = new HashSet<String>();
			Set<String> forceFullUpdateRequestContentIds = new HashSet<String>();

			for ( String currentContentId : contentIdArray ) {
				MCDatabaseHelper addOn = MCDatabaseHelper.getInstanceForContentId( currentContentId );
				String currentVersion = addOn.getVersionDb();

				// Log a "requested update" to telemetry
				HashMap<String, Object> telemetryItem = new HashMap<String, Object>();
				telemetryItem.put( "current-version", currentVersion );
				telemetryItem.put( "content-id", currentContentId );
				// The telemetry entry is recorded before the request is sent, with the version
				// taken from that content's database.
				HeaderReader.addEntry( "dm-content-update-requested", telemetryItem );

				FMSLog.i("sending updates request for contentId " + currentContentId + " (current version is " + currentVersion + ")");

				MCEnvironment updatesEnvironment = new MCEnvironment( currentContentId );
				FMSWebserviceCommonRequestPayload updateRequest = new FMSWebserviceCommonRequestPayload( updatesEnvironment );
				String[] custIds = application.getCustIds();
				// The force-full flag is read again for each content id and chooses between the
				// two request types, both built from the same customer ids.
				if ( forceFullDownloadNextUpdate.get() ) {
					updateRequest.request = new MCForceFullUpdateRequest( custIds );
				} else {
					updateRequest.request = new MCUpdateRequest( custIds );
				}
				MCProtocol.sendUpdatesRequest( updateRequest, new PropagationContext( this, updateRequestContentIds, contentIdArray, forceFullUpdateRequestContentIds, currentContentId ) );
			}
		}
	}

	/*
	 * Initiate a check for updates, unless the user disabled automatic update checks.
	 */

	public final void checkForUpdatesAutomatically() {
		// The check is skipped whenever this stored flag reads true.
		if ( ((DeviceInfo) WorkerWrapper$Builder.getInstance().mWorkDatabase).get() ) {
			FMSLog.i("Not checking for updates automatically, because the user disabled them.");
			return;
		}

		this.checkForUpdates();
	}

	/*
	 * Mark the end of an update by releasing the wifi lock if it is held.
	 */

	public final void setUpdateFinished() {
		updateInfo.getClass();
		final Context aContext = MCApplication.getInstance();

		DownloadDBService.disableWakeMode(aContext);
	}

	/*
	 * Request the content sizes before the first install; otherwise check for updates.
	 */

	public final void startInitialInstall() {
		// For example: if update data is already done, the code goes straight to checkForUpdates.
		// If not, and the current operating mode resolves to ordinal 0, a sizes request is sent,
		// and the install-options flag is set when the new mode is also 0. Any other current mode
		// falls through to checkForUpdates.
		if ( !updateDataDone.get() ) {
			if ( LogUtils.operatingModeWithOrdinal( currentOperatingMode.get() ) == 0 ) {
				if ( LogUtils.operatingModeWithOrdinal( newOperatingMode.get() ) == 0 ) {
					isNeedToShowInstallOptions.set( true );
				}
				String defaultContentId = MCApplication.getInstance().getDefaultContentId();
				// Only the default content id is sent in the sizes request. The response goes to
				// the lambda built with this helper, and no update check runs on this path.
				MCProtocol.sendContentSizesRequest( new FMSWebserviceCommonRequestPayload( new MCEnvironment( defaultContentId ) ),
						new OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0( this, 18 ) );
				return;
			}
			checkForUpdates();
			return;
		}
		checkForUpdates();
	}

	// Constructors ---------------------------------------------------------------------------------------------------
	private MCUpdateHelper() {
		updateInfo = new Cause(25);
		application = MCApplication.getInstance();

		final Store aStore = Store.getInstance();
		// The last-check entry is keyed "LastUpdateCheckCall" in the Store's storage. The other
		// preferences come from the Store's provider methods.
		lastUpdateCheckCall = new LongHashMap$Entry( aStore.store, "LastUpdateCheckCall" );
		lastUpdateDateLong = aStore.provideLastUpdateDatePreferences();

		currentOperatingMode = aStore.provideCurrentOperatingMode();
		newOperatingMode = aStore.provideNewOperatingMode();

		MiddlewareRunner.getInstance$1();
		storageHelper = MCStorageHelper.getInstance();
		updateDataDone = aStore.provideUpdateDataDone();
		notificationCenter = MenuHostHelper.getInstance();
		Auth0.getInstance();
		forceFullDownloadNextUpdate = aStore.provideForceFullDownloadNextUpdatePreferences();
		// Install options default to false until startInitialInstall sets them.
		isNeedToShowInstallOptions = new DeviceInfo( 3, aStore.store, "IsNeedToShowInstallOptions", false );

		telemetry = SessionStartHint.getInstance();

		// The queue's fields are assigned directly here. Its update-done and operating-mode values
		// come from the same Store providers as this helper's, so both objects read the same
		// stored state.
		MCUpdateQueue queue = new MCUpdateQueue();
		queue.queue = new ArrayList<>();
		FMSLog.i("MCUpdateQueue()");
		queue.application = MCApplication.getInstance();
		queue.storageHelper = MCStorageHelper.getInstance();
		queue.alertOnNextUpdateCompletion = new DeviceInfo( 3, aStore.store, "AlertOnNextUpdateCompletion", false );
		queue.updateDataDone = aStore.provideUpdateDataDone();
		queue.currentOperatingMode = aStore.provideCurrentOperatingMode();
		queue.newOperatingMode = aStore.provideNewOperatingMode();
		updateQueue = queue;
	}
}
