/*
 * Reads the search languages from the search_language table and finds a language's placeholder
 * label by its code.
 */
package com.zalnolin.moblcontent.data;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Represents a language supported for searching.
 */
final public class MCSearchLanguage
{
    public String code;
    public String name;
    public String label;

    /**
     * Loads the full list on each call and returns the label of the first language whose code
     * matches; returns null when none matches or the manager is null.
     */
    public static String placeholderForCode(String code, MCSQLiteDatabaseManager sqLiteDatabaseManager) {
        ArrayList<MCSearchLanguage> languages = searchLanguages(sqLiteDatabaseManager);


        for (MCSearchLanguage l : languages) {
            if (l.code.contentEquals(code)) {
                return l.label;
            }
        }

        return null;
    }
    public static ArrayList<MCSearchLanguage> searchLanguages(MCSQLiteDatabaseManager sqLiteDatabaseManager) {
        ArrayList<MCSearchLanguage> languages = new ArrayList<>();

        if (sqLiteDatabaseManager == null) {
            return languages;
        }

        // Columns are read by position: code, then language as name, then placeholder as label, in
        // the order of the sort column; a null cursor gives an empty list.
        Cursor cursor = sqLiteDatabaseManager.executeRequest("select code, language, placeholder from search_language order by sort");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    MCSearchLanguage language = new MCSearchLanguage();
                    language.code = cursor.getString(0);
                    language.name = cursor.getString(1);
                    language.label = cursor.getString(2);
                    languages.add(language);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return languages;
    }
}
