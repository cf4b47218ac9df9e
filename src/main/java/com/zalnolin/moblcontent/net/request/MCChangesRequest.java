/*
 * Builds the topic-changes request, whose since field is the newest date in the content's local
 * topic_changes.db, or a distant-past timestamp when none is stored.
 */
package com.zalnolin.moblcontent.net.request;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;

import java.io.File;

@Keep
public class MCChangesRequest extends FMSWebserviceRequest {
    public String since = null;

    public MCChangesRequest(String contentID) {
        MCDatabaseHelper dbHelper = MCDatabaseHelper.getInstanceForContentId(contentID);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(dbHelper.storageHelper.getDatabaseFolderForContentId(dbHelper.contentId),
                "topic_changes.db"), null);

        try {
            // If the changes table does not exist, the query throws SQLException, which is caught,
            // so since stays null and the fallback below applies.
            Cursor cursor = database.rawQuery("select max(date) from changes;", null);
            if (cursor != null && cursor.moveToFirst()) {
                // On an empty table max() still returns one row holding NULL, so since stays null.
                since = cursor.getString(0);
                cursor.close();
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        database.close();

        if (since == null) {
            since = FMSDate.iso8601StringFromDate(FMSDate.distantPast());
        }
    }
}
