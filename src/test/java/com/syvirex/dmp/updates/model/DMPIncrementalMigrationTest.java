/*
 * Checks that an incremental migration applies a diff database to the main one. The test builds a
 * two-row main table and writes a diff file beside it with deletion, insertion and sequence
 * tables. It then starts the migration and waits for the MigrateEvent that FMSNotificationCenter
 * delivers with the outcome. Last, the table is read back ordered by id and compared as one
 * string.
 */
package com.syvirex.dmp.updates.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvirex.dmp.DMPNotification;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.zalnolin.fmslib.FMSNotificationCenter;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs under the manifest's application (DMPApplication).
@RunWith(RobolectricTestRunner.class)
public class DMPIncrementalMigrationTest {

    @Test
    public void appliesTheDiffDeletionsAndInsertionsToTheMainDatabase() throws Exception {
        String contentId = "migration-test";
        DMPDatabaseHelper helper = DMPDatabaseHelper.getInstanceForContentId(contentId);

        SQLiteDatabase main = SQLiteDatabase.openOrCreateDatabase(helper.getFileToDb(), null);
        main.execSQL("create table document (document_id integer primary key autoincrement, title text)");
        main.execSQL("insert into document (document_id, title) values (1, 'Asthma'), (2, 'Gout')");
        main.close();

        File diffFile = new File(helper.getFileToDb().getParentFile(), "incremental");
        SQLiteDatabase diff = SQLiteDatabase.openOrCreateDatabase(diffFile, null);
        diff.execSQL("create table __deletions__document (document_id integer)");
        // Row 2 is both deleted and reinserted, so the expected result needs deletions applied
        // before insertions: in the other order the new 'Gout, acute' row would be removed, or its
        // insert would clash with the old primary key.
        diff.execSQL("insert into __deletions__document values (2)");
        diff.execSQL("create table __insertions__document (document_id integer, title text)");
        diff.execSQL("insert into __insertions__document values (2, 'Gout, acute'), (3, 'Zoster')");
        diff.execSQL("create table _sqlite_sequence (name text, seq integer)");
        // 3 is the largest document_id once the insertions are in.
        diff.execSQL("insert into _sqlite_sequence values ('document', 3)");
        diff.close();

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<DMPIncrementalMigration.MigrateEvent> result = new AtomicReference<>();
        // The observer listens on the shared DMP notification name and keeps only MigrateEvent
        // posts; the latch and AtomicReference hand the event from whatever thread posts it over
        // to the test thread.
        FMSNotificationCenter.getInstance().addObserver(DMPNotification.kDMPNotification, notification -> {
            if (notification instanceof DMPIncrementalMigration.MigrateEvent) {
                result.set((DMPIncrementalMigration.MigrateEvent) notification);
                done.countDown();
            }
        });

        DMPIncrementalMigration.getInstanceForContentId(contentId).startMigrate(diffFile);

        assertTrue(done.await(20, TimeUnit.SECONDS));
        // When the migration fails, the event's error text becomes the assertion message.
        assertTrue(result.get().error, result.get().success);
        Cursor cursor = helper.getDatabase().rawQuery("select document_id, title from document order by document_id", null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(cursor.getInt(0)).append('=').append(cursor.getString(1)).append(';');
        }
        cursor.close();
        // Trace: the table starts as 1=Asthma and 2=Gout, deleting 2 leaves row 1, and inserting 2
        // and 3 gives the three rows expected here.
        assertEquals("1=Asthma;2=Gout, acute;3=Zoster;", rows.toString());
    }
}
