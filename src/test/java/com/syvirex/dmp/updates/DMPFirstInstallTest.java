/*
 * Runs a first install end to end against the server that ContentServerRule starts before the test
 * and stops after it. The app is launched with the full-install layout id, and the installed
 * content is then checked through DMPDatabaseHelper, files on disk and a raw SQL count. Last, the
 * activity is finished and started again to see which screen navigation opens.
 */
package com.syvirex.dmp.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.utils.DMPDatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPFirstInstallTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void fullInstallFromTheOptionsScreenPutsTheLatestContentInPlaceAndTheNextStartOpensHome() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);

        DMPDatabaseHelper db = DMPDatabaseHelper.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());
        assertEquals("dmpremier.db", db.getFileToDb().getName());
        // the newest of the server's versions (stubs/server-data/server.json), its assets, and the changes database
        assertEquals("2026.12.01", db.getVersionDb());
        // Assets are looked up relative to the folder that holds the main database file, so the
        // install must put them beside it.
        File contentFolder = db.getFileToDb().getParentFile();
        assertTrue(new File(contentFolder, "calculator/resources/cha2ds2-vasc.htm").isFile());
        assertTrue(new File(contentFolder, "image/afib-ecg.svg").isFile());
        assertTrue(db.getFileToChangesDb().isFile());
        // the full database holds the article bodies (a lite one holds a 1-byte placeholder)
        try (android.database.Cursor bodies = com.syvirex.dmp.data.DMPSQLiteDatabaseManager.getInstanceForContentId("dmp")
                .executeRequest("SELECT count(*) FROM article WHERE length(body) <= 1")) {
            // count(*) always yields exactly one row, so moveToFirst lands on it; 0 means that no
            // article has a body of one byte or less.
            bodies.moveToFirst();
            assertEquals(0, bodies.getInt(0));
        }

        // the next start goes straight to the home screen
        activity.finish();
        DMPMainActivity next = DMPTestLauncher.launch(com.zalnolin.fmslib.ui.FMSNavigationController.class);
        // The second launch reuses the content installed above, and the check passes once the top
        // fragment of its navigation controller is a DMPHomeFragment.
        DMPTestLauncher.waitUntil(() -> next.getNavigationController().getTopFragment() instanceof com.syvirex.dmp.ui.fragments.DMPHomeFragment, "the home screen");
    }
}
