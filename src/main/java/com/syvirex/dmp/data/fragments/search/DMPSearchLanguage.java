/*
 * Describes a search language by its code, display name and label, read from the search_language
 * table. searchLanguages returns all rows ordered by sort, or an empty list when the
 * dmp_supports_search_languages resource is false, the manager is null or the query gives no
 * cursor. placeholderForCode runs that same query on every call and scans the rows in order.
 */
package com.syvirex.dmp.data.fragments.search;

import android.database.Cursor;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;

import java.util.ArrayList;

public class DMPSearchLanguage {
    public static final String kSearchLanguageCode = "kSearchLanguageCode";

    public String code;
    public String name;
    public String label;    // placeholder

    public DMPSearchLanguage() {}

    public DMPSearchLanguage(String code, String name, String placeholder) {
        this.code = code;
        this.name = name;
        this.label = placeholder;
    }

    public static ArrayList<DMPSearchLanguage> searchLanguages(DMPSQLiteDatabaseManager sqLiteDatabaseManager) {
        ArrayList<DMPSearchLanguage> searchLanguages = new ArrayList<>();

        boolean supportsSearchLanguages = DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_search_languages);

        if (supportsSearchLanguages && sqLiteDatabaseManager != null) {
            // The selected column order fixes the cursor indexes 0, 1 and 2 that are read below.
            Cursor cursor = sqLiteDatabaseManager.executeRequest("select code, language, placeholder from search_language order by sort");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        DMPSearchLanguage searchLanguage = new DMPSearchLanguage();
                        searchLanguage.code = cursor.getString(0);
                        searchLanguage.name = cursor.getString(1);
                        searchLanguage.label = cursor.getString(2);
                        searchLanguages.add(searchLanguage);
                    } while (cursor.moveToNext());
                }

                // The cursor is closed whether or not it had any rows.
                cursor.close();
            }
        }

        return searchLanguages;
    }

    /**
     * Returns the label of the first row whose code matches, so if codes repeat, the one with the
     * lowest sort wins. Returns null when no row matches or the list is empty.
     */
    public static String placeholderForCode(String code, DMPSQLiteDatabaseManager sqLiteDatabaseManager) {
        String placeholder = null;
        ArrayList<DMPSearchLanguage> searchLanguages = searchLanguages(sqLiteDatabaseManager);
        for (DMPSearchLanguage language : searchLanguages) {
            if (language.code.contentEquals(code)) {
                placeholder = language.label;
                break;
            }
        }
        return placeholder;
    }
}
