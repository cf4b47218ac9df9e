/*
 * Represents a calculator document: its title and resource file name are read from the calculator
 * table of its content database, and its HTML path is built from that file name.
 */
package com.zalnolin.moblcontent.data;

import android.database.Cursor;

import com.zalnolin.moblcontent.utils.MCStorageHelper;

public final class MCCalculatorDocument extends MCDocument {
    public String mFullFilename;

	public MCCalculatorDocument(MCDocumentId docId) {
        super(docId);
    }

    @Override
    public void fillSearchData() {
        fillFullArticleViewData();
    }

    public final void fillFullArticleViewData() {
        // Queries by the full packed id, type bits included, unlike the document-table lookups,
        // which mask to the lower 24 bits.
        String query = "SELECT title, filename FROM calculator WHERE calculator_id = " + documentId.packedId() + ";";
        Cursor cursor = sqLiteDatabaseManager.executeRequest(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                mFullFilename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
            }
            cursor.close();
        }
    }

    @Override
    public String getHtmlContent(MCStandardTopicNote note) {
        // If no row was found, mFullFilename is null and the path ends in "null.htm".
        return MCStorageHelper.getvReaderDataPath()+"/calculator/resources/"+mFullFilename+".htm";
    }
}
