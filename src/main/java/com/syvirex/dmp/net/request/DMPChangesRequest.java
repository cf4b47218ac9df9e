/*
 * Builds a webservice request whose since field carries the latest change date stored in the local
 * changes database for one content id, or a distant-past date string when none is found.
 */
package com.syvirex.dmp.net.request;

import android.database.Cursor;
import android.database.SQLException;

import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

import io.requery.android.database.sqlite.SQLiteDatabase;

public class DMPChangesRequest extends FMSWebserviceRequest {
    public String since = null;

    public DMPChangesRequest(String contentId) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DMPDatabaseHelper.
                getInstanceForContentId(contentId).
                getFileToChangesDb(), null);
        try {
            // max over an empty table still returns one row holding NULL, so the null check after
            // the database is closed covers both that case and a failed query.
            Cursor c = db.rawQuery("select max(date) from changes;", null);
            if (c != null && c.moveToFirst()) {
                since = c.getString(0);
                c.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs whether or not the query threw SQLException, because that exception is caught
        // above.
        db.close();
        if (since == null)
            since = FMSDate.stringFromDate(FMSDate.distantPast());
    }
}
