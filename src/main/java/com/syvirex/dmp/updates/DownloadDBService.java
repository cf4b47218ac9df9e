/*
 * Runs database and asset download jobs as a started Android service, choosing the job from an
 * integer event in the start intent's extras. Each of the five job kinds has its own map from
 * content id to manager. A start event skips the request when the manager stored for that id is
 * still running. Otherwise it builds a new manager from the intent extras, stores it in place of
 * any older one and calls startDownload. Stop and progress events go to every stored manager of
 * all kinds, and a static Wi-Fi lock is taken and released through enableWakeMode and
 * disableWakeMode.
 */
package com.syvirex.dmp.updates;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.syvirex.dmp.updates.model.AssetsDownloadManager;
import com.syvirex.dmp.updates.model.AssetsZipDownloadManager;
import com.syvirex.dmp.updates.model.ChangesDatabaseDownloadManager;
import com.syvirex.dmp.updates.model.FullDatabaseDownloadManager;
import com.syvirex.dmp.updates.model.IncrementalDatabaseDownloadManager;

import java.io.File;
import java.util.HashMap;

public class DownloadDBService extends Service {

    /**
     * Event codes are read from the KEY_EVENT extra. None of them is 0, because onStartCommand
     * treats 0, the default when the extra is missing, as no event.
     */
    public static final int EVENT_START_FULL_DATABASE_DOWNLOAD = 8344;
    public static final int EVENT_START_ASSETS_DOWNLOAD = 8345;
    public static final int EVENT_STOP_DOWNLOAD = 8346;
    public static final int EVENT_DOWNLOAD_PROGRESS = 8347;
    public static final int EVENT_START_INCREMENTAL_DATABASE_DOWNLOAD = 8348;
    public static final int EVENT_START_ASSET_ZIP_DOWNLOAD = 8349;
    public static final int EVENT_START_CHANGES_DATABASE_DOWNLOAD = 8350;

    public static final String KEY_EVENT = "key_event";

    /**
     * Each map holds one manager per content id, and a later put for the same id replaces the
     * earlier one. Nothing in this class removes entries, so stop and progress events also reach
     * managers whose downloads have ended.
     */
    HashMap<String, ChangesDatabaseDownloadManager> changesDatabaseDownloadManagers = new HashMap<>();
    HashMap<String, FullDatabaseDownloadManager> fullDatabaseDownloadManagers = new HashMap<>();
    HashMap<String, AssetsDownloadManager> assetDownloadManagers = new HashMap<>();
    HashMap<String, AssetsZipDownloadManager> assetZipDownloadManagers = new HashMap<>();
    HashMap<String, IncrementalDatabaseDownloadManager> incrementalDatabaseDownloadManagers = new HashMap<>();

    /**
     * The lock is static, so one lock is shared by both static methods and by every instance of
     * the service in the process.
     */
    private static WifiManager.WifiLock wifiLock;

    /**
     * Creates the lock lazily from the application context in full Wi-Fi mode, tagged with the
     * package name, then acquires it. Later calls reuse the same lock object.
     */
    public static void enableWakeMode(Context context) {

        if (wifiLock == null) {
            wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, context.getPackageName());
        }
        // Wi-Fi locks are reference counted by default. Acquiring only when not held keeps the
        // count at one, so a single disableWakeMode call frees it.
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }

    }

    /**
     * Releases only a lock that exists and is held, so calling this before any enable, or calling
     * it twice, does nothing.
     */
    public static void disableWakeMode(Context context) {

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        int event;
        // The intent can be null when the system restarts the service. A missing KEY_EVENT extra
        // yields 0, and either case skips all handling.
        if (intent != null && (event = intent.getIntExtra(KEY_EVENT, 0)) != 0) {
            // contentId keys every map, and the stop and progress events ignore it. A missing
            // extra gives null, which HashMap accepts as a key.
            String contentId = intent.getStringExtra("contentId");
            switch (event) {
                case EVENT_START_ASSET_ZIP_DOWNLOAD: {
                    //asset zip download
                    AssetsZipDownloadManager taskDownload = assetZipDownloadManagers.get(contentId);
                    // A manager still running for this id drops the request, so duplicate start
                    // intents never run two downloads for one id. A finished or stopped manager is
                    // replaced by a new one.
                    if (taskDownload != null && taskDownload.isRunning) break;

                    String assets = intent.getStringExtra("assets");
                    String caches = intent.getStringExtra("caches");
                    String cssId = intent.getStringExtra("cssId");
                    // categoriesToInstall defaults to 0 when the extra is absent.
                    int categoriesToInstall = intent.getIntExtra("categoriesToInstall", 0);

                    taskDownload = new AssetsZipDownloadManager(this
                            , assets
                            , caches
                            , cssId
                            , categoriesToInstall
                            , contentId);
                    assetZipDownloadManagers.put(contentId, taskDownload);
                    taskDownload.startDownload();
                    break;
                }
                case EVENT_START_FULL_DATABASE_DOWNLOAD: {
                    //full database download
                    FullDatabaseDownloadManager taskDownload = fullDatabaseDownloadManagers.get(contentId);
                    if (taskDownload != null && taskDownload.isRunning) break;

                    String location = intent.getStringExtra("location");
                    // The outputFile extra must be present, because new File throws
                    // NullPointerException on a null path.
                    String outfile = intent.getStringExtra("outputFile");
                    String checksum = intent.getStringExtra("checksum");
                    // contentLength defaults to -1 when the extra is absent.
                    long contentLength = intent.getLongExtra("contentLength", -1);

                    taskDownload = new FullDatabaseDownloadManager(this
                            , location
                            , contentLength
                            , new File(outfile)
                            , checksum
                            , contentId);
                    fullDatabaseDownloadManagers.put(contentId, taskDownload);
                    taskDownload.startDownload();
                    break;
                }
                case EVENT_START_INCREMENTAL_DATABASE_DOWNLOAD: {
                    //incremental database download
                    IncrementalDatabaseDownloadManager taskDownload = incrementalDatabaseDownloadManagers.get(contentId);
                    // Uses the same running-manager guard as the other start events. The
                    // incremental manager takes no content length.
                    if (taskDownload != null && taskDownload.isRunning) break;

                    String location = intent.getStringExtra("location");
                    String outfile = intent.getStringExtra("outputFile");
                    String checksum = intent.getStringExtra("checksum");

                    taskDownload = new IncrementalDatabaseDownloadManager(this
                            , location
                            , new File(outfile)
                            , checksum
                            , contentId);
                    incrementalDatabaseDownloadManagers.put(contentId, taskDownload);
                    taskDownload.startDownload();
                    break;
                }
                case EVENT_START_ASSETS_DOWNLOAD: {
                    //assets download
                    AssetsDownloadManager assetDownload = assetDownloadManagers.get(contentId);
                    // The same guard as the other start cases, written the other way round. This
                    // manager needs only the content id and reads no other extras here.
                    if (assetDownload == null || !assetDownload.isRunning) {
                        assetDownload = new AssetsDownloadManager(this, contentId);
                        assetDownloadManagers.put(contentId, assetDownload);
                        assetDownload.startDownload();
                    }
                    break;
                }
                case EVENT_STOP_DOWNLOAD: {

                    // Stops every stored manager of every kind, whatever contentId the intent
                    // carries.
                    for (AssetsDownloadManager assetsDownloadManager : assetDownloadManagers.values()) {
                        assetsDownloadManager.stopDownload();
                    }

                    for (FullDatabaseDownloadManager fullDatabaseDownloadManager : fullDatabaseDownloadManagers.values()) {
                        fullDatabaseDownloadManager.stopDownload();
                    }

                    for (AssetsZipDownloadManager assetsZipDownloadManager : assetZipDownloadManagers.values()) {
                        assetsZipDownloadManager.stopDownload();
                    }

                    for (IncrementalDatabaseDownloadManager incrementalDatabaseDownloadManager : incrementalDatabaseDownloadManagers.values()) {
                        incrementalDatabaseDownloadManager.stopDownload();
                    }

                    for (ChangesDatabaseDownloadManager changesDatabaseDownloadManager : changesDatabaseDownloadManagers.values()) {
                        changesDatabaseDownloadManager.stopDownload();
                    }
                    break;
                }
                case EVENT_DOWNLOAD_PROGRESS: {

                    // Asks every stored manager to report its current progress again. The report
                    // goes out through sendCurrentProgressDownload, not through this method's
                    // return value.
                    for (AssetsDownloadManager assetsDownloadManager : assetDownloadManagers.values()) {
                        assetsDownloadManager.sendCurrentProgressDownload();
                    }

                    for (FullDatabaseDownloadManager fullDatabaseDownloadManager : fullDatabaseDownloadManagers.values()) {
                        fullDatabaseDownloadManager.sendCurrentProgressDownload();
                    }

                    for (AssetsZipDownloadManager assetsZipDownloadManager : assetZipDownloadManagers.values()) {
                        assetsZipDownloadManager.sendCurrentProgressDownload();
                    }

                    for (IncrementalDatabaseDownloadManager incrementalDatabaseDownloadManager : incrementalDatabaseDownloadManagers.values()) {
                        incrementalDatabaseDownloadManager.sendCurrentProgressDownload();
                    }

                    for (ChangesDatabaseDownloadManager changesDatabaseDownloadManager : changesDatabaseDownloadManagers.values()) {
                        changesDatabaseDownloadManager.sendCurrentProgressDownload();
                    }
                    break;
                }
                case EVENT_START_CHANGES_DATABASE_DOWNLOAD: {
                    //changes database download
                    ChangesDatabaseDownloadManager taskDownload = changesDatabaseDownloadManagers.get(contentId);
                    if (taskDownload != null && taskDownload.isRunning) break;

                    String location = intent.getStringExtra("location");
                    String outfile = intent.getStringExtra("outputFile");
                    String checksum = intent.getStringExtra("checksum");

                    // This constructor takes contentId second, right after the service, while the
                    // other managers take it last.
                    taskDownload = new ChangesDatabaseDownloadManager(this
                            , contentId
                            , location
                            , new File(outfile)
                            , checksum);
                    changesDatabaseDownloadManagers.put(contentId, taskDownload);
                    taskDownload.startDownload();
                    break;
                }
            }
        }
        // The restart mode comes from the base Service default. After the process is killed, that
        // mode can restart the service with a null intent, which the check at the top handles.
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Binding is not supported, so clients drive the service only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
