/*
 * Exercises content updates and update settings against a local content server that each test
 * starts from its own temporary copy of the server data. serverData edits that copy's server.json
 * to publish every content version or all but the last, and to make the content answer with
 * failure. restartServer swaps what the app sees in mid-test. Each test launches the full install,
 * works the update status or settings screens through the hamburger menu, and reads the outcome
 * back from the content database through contentVersion and count. The @After method stops
 * whichever server the test left running.
 */
package com.syvirex.dmp.updates;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPHamburgerSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPUpdateStatusFragment;
import com.syvirex.dmp.utils.DMPDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import stubs.server.ContentServer;

/** Content updates from the update status screen (hamburger menu, "Update") against the replacement server. */
@RunWith(DMPAppTestRunner.class)
public class DMPContentUpdateTest {

    /**
     * Launching against serverData(true, …) installs OLD_VERSION; with every version published the
     * app is at, or updates to, NEW_VERSION.
     */
    private static final String OLD_VERSION = "2026.11.02";
    private static final String NEW_VERSION = "2026.12.01";

    /**
     * Set by startServer and replaced by restartServer; it stays null only if a test fails before
     * starting one.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void checkingWithTheLatestContentSaysNoUpdateIsNeededAndTheAppIsCurrent() throws Exception {
        startServer(serverData(false, false));
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);

        openUpdateStatus(activity);
        // the app's version code (288) is the server's latest-version
        DMPTestLauncher.waitUntil(() -> activity.getString(R.string.upd_app_update_status_updated)
                .equals(text(activity, R.id.textViewUpdateStatusApp)), "the app version status");
        // The check is tapped only after the app status reads as current; the alert then reports
        // that no update is needed.
        activity.findViewById(R.id.btn_check_for_updates).performClick();
        DMPTestLauncher.waitForAlert(activity.getString(R.string.update_not_required_title));
    }

    @Test
    public void newContentOnTheServerIsAppliedAsAnIncrementalUpdate() throws Exception {
        startServer(serverData(true, false));
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        assertEquals(OLD_VERSION, contentVersion());
        // T900006 is absent from the first version's content and is expected after the update.
        assertEquals(0, count("SELECT count(*) FROM document WHERE syvirex_id = 'T900006'"));

        // the next version is published
        restartServer(serverData(false, false));
        openUpdateStatus(activity);
        activity.findViewById(R.id.btn_check_for_updates).performClick();
        AlertDialog available = DMPTestLauncher.waitForAlert(activity.getString(R.string.update_available_title));
        available.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DMPTestLauncher.waitUntil(() -> NEW_VERSION.equals(contentVersion()), "the new content version");
        assertEquals(1, count("SELECT count(*) FROM document WHERE syvirex_id = 'T900006'"));
        // (1 << 24) | 2 evaluates to 16777218; after the update no key sections remain for that
        // article id.
        assertEquals(0, count("SELECT count(*) FROM article_key_section WHERE article_id = (1 << 24) | 2"));
    }

    @Test
    public void serverRefusingAForcedFullUpdateShowsTheErrorAndKeepsTheInstalledContent() throws Exception {
        startServer(serverData(false, false));
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);

        // The app launched at NEW_VERSION; the restarted server publishes the same versions but
        // answers fail:true for the content.
        restartServer(serverData(false, true));
        openUpdateStatus(activity);
        activity.findViewById(R.id.btn_check_for_updates).performClick();
        AlertDialog notRequired = DMPTestLauncher.waitForAlert(activity.getString(R.string.update_not_required_title));
        // Accepting the not-required alert goes on to the forced full update, whose refusal comes
        // back as the time-out error alert.
        notRequired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DMPTestLauncher.waitForAlert(activity.getString(R.string.error_time_out));
        // The installed content is unchanged: still NEW_VERSION, and T900006 is still present.
        assertEquals(NEW_VERSION, contentVersion());
        assertEquals(1, count("SELECT count(*) FROM document WHERE syvirex_id = 'T900006'"));
    }

    @Test
    public void choosingTheLiteStorageOptionReplacesTheContentWithTheLiteDatabase() throws Exception {
        startServer(serverData(false, false));
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        // Before the switch no article body is one byte or shorter.
        assertEquals(0, count("SELECT count(*) FROM article WHERE length(body) <= 1"));

        openSettings(activity, R.id.storageOptionsLayout);
        activity.findViewById(R.id.layoutLiteInstall).performClick();
        DMPTestLauncher.waitForAlert(activity.getString(R.string.update_option_changed_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // operating mode 1 is lite: its database holds 1-byte placeholders, the bodies come with the document request
        DMPTestLauncher.waitUntil(() -> DMPDataModule.getInstance().provideCurrentOperatingMode().get() == 1
                && count("SELECT count(*) FROM article WHERE length(body) > 1") == 0, "the lite database");
        assertEquals(NEW_VERSION, contentVersion());
    }

    @Test
    public void updatingManuallyOrWiFiOnlyOnMobileDataHoldsTheAutomaticDownloads() throws Exception {
        startServer(serverData(true, false));
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        // The server now publishes the newer version while the app still holds OLD_VERSION.
        restartServer(serverData(false, false));

        openSettings(activity, R.id.updateSettingsLayout);
        activity.findViewById(R.id.layoutUpdateManually).performClick();
        // With updates set to manual, the automatic check must leave OLD_VERSION in place.
        checkAutomaticallyAndWait();
        assertEquals(OLD_VERSION, contentVersion());

        // Wi-Fi only, and the phone on mobile data: nothing is downloaded until it is on Wi-Fi
        activity.findViewById(R.id.layoutUpdateAutomatically).performClick();
        activity.findViewById(R.id.layoutWiFiOnly).performClick();
        DMPTestLauncher.network(ConnectivityManager.TYPE_MOBILE);
        checkAutomaticallyAndWait();
        assertEquals(OLD_VERSION, contentVersion());

        DMPTestLauncher.network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the same automatic check is run again, and waitUntil polls until the version
        // changes, so no fixed sleep is needed here.
        DMPUpdateHelper.getInstance().checkForUpdatesAutomatically();
        DMPTestLauncher.waitUntil(() -> NEW_VERSION.equals(contentVersion()), "the new content version");
    }

    /** Runs what the 4-hour timer runs and gives it time to download. */
    private static void checkAutomaticallyAndWait() throws Exception {
        DMPUpdateHelper.getInstance().checkForUpdatesAutomatically();
        // A fixed sleep, since the callers then assert that nothing changed and no event marks a
        // download that never starts.
        Thread.sleep(3000);
        DMPTestLauncher.waitUntil(() -> true, "the main looper");
    }

    private static void openUpdateStatus(DMPMainActivity activity) throws Exception {
        // The hamburger menu is shown first because its items are clicked by id right after.
        activity.showDMPMenu();
        activity.findViewById(R.id.hamburgerUpdateLayout).performClick();
        DMPTestLauncher.waitUntil(() -> activity.getNavigationController().getTopFragment() instanceof DMPUpdateStatusFragment,
                "the update status screen");
    }

    private static void openSettings(DMPMainActivity activity, int item) throws Exception {
        activity.showDMPMenu();
        activity.findViewById(R.id.hamburgerSettingsLayout).performClick();
        // The item is clicked only once its view exists, since the settings screen is built after
        // the menu tap.
        DMPTestLauncher.waitUntil(() -> activity.findViewById(item) != null, "the settings screen");
        activity.findViewById(item).performClick();
        // Done once the settings list is no longer on top, meaning the item opened its own screen.
        DMPTestLauncher.waitUntil(() -> !(activity.getNavigationController().getTopFragment() instanceof DMPHamburgerSettingsFragment),
                "the settings item's screen");
    }

    private static String text(DMPMainActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String contentVersion() {
        // Reads the version stored for the default content id, so it follows whichever database
        // the app now uses, full or lite.
        return DMPDatabaseHelper.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId()).getVersionDb();
    }

    private static int count(String sql) {
        try (Cursor cursor = DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId())
                .executeRequest(sql)) {
            // Every query passed here is a single-row count(*), so the first row's column 0 is the
            // count; try-with-resources closes the cursor.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private void startServer(Path data) throws Exception {
        server = new ContentServer(data);
        server.start(ContentServer.DEFAULT_PORT);
    }

    private void restartServer(Path data) throws Exception {
        // The old server is stopped first so the new one can take the same DEFAULT_PORT.
        server.stop();
        startServer(data);
    }

    /** A copy of the server's data, with only the first content version published, or the content answering success:false. */
    private static Path serverData(boolean onlyFirstVersion, boolean failing) throws Exception {
        Path source = Paths.get("stubs/server-data");
        // Each call makes a new temporary directory, so edits never touch stubs/server-data and
        // tests never share a copy.
        Path copy = Files.createTempDirectory("server-data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Each walked path is made relative to source and rebuilt under copy; the root
                // itself has an empty relative path, so it maps to copy.
                Path target = copy.resolve(source.relativize(file).toString());
                // Files.walk yields a directory before its contents, so parent directories exist
                // before files are copied into them.
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Path serverJson = copy.resolve("server.json");
        JsonObject config = JsonParser.parseString(Files.readString(serverJson)).getAsJsonObject();
        JsonObject content = config.getAsJsonObject("contents").getAsJsonObject("dmp");
        if (onlyFirstVersion) {
            JsonArray versions = content.getAsJsonArray("versions");
            // Removing the last array element unpublishes the newest version: with versions [v1,
            // v2] only v1 is left.
            versions.remove(versions.size() - 1);
        }
        // fail is written on every copy, false as well as true, so each server.json states it.
        content.addProperty("fail", failing);
        Files.writeString(serverJson, config.toString());
        return copy;
    }
}
