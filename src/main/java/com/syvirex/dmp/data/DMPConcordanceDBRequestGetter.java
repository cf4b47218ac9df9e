/*
 * Runs read-only lookups against the per-content database from DMPSQLiteDatabaseManager: word ids
 * for a word, documents holding a word or its synonyms, a document's title, and an article's
 * section anchors. Each method copies rows into a Java collection, closes the cursor, and falls
 * back to an empty result when there is no cursor or no row.
 */
package com.syvirex.dmp.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class DMPConcordanceDBRequestGetter {

    public static final String TAG = "ConcordanceDB";

    /**
     * The word must match exactly. Only the first row's id is added, so the list holds zero or one
     * element.
     */
    public static ArrayList<Integer> wordIdForSingleWord(String dbName, String query) {
        DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(dbName);
        ArrayList<Integer> resultList = new ArrayList<>();
        // get Word_ID from Word
        Cursor cursor = db.executeRequest("SELECT word_id FROM concordance_wordmap where word = ?;", new String[] { query });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                resultList.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return resultList;
    }

    public static Set<Integer> getAllDocIdsAccordingWordId(String dbName, String wordId) {
        DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(dbName);
        Set<Integer> resultDocIdSet = new HashSet<>();

        String escapedWordId = String.valueOf(wordId).replace("\"", "\"\"");
        // Matches the word id or any synonym_word_id listed for it, and keeps only rows with a
        // non-zero title_count. It also filters on the bits of document_id above 24; for example,
        // 16777217 is (1 << 24) + 1, shifts to 1, and is kept. The id is inlined in double quotes
        // with inner quotes doubled.
        String wordDocRequest = "SELECT DISTINCT document_id FROM concordance_docmap WHERE (word_id = "+"\""+escapedWordId+"\""
                +" OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = "+"\""+escapedWordId+"\")) AND title_count != 0 AND (document_id >> 24) in (1,4);";

        Cursor cursor = db.executeRequest(wordDocRequest);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    resultDocIdSet.add(cursor.getInt(cursor.getColumnIndex("document_id")));
                    // An interrupted thread stops the scan and gets back the ids gathered so far.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                } while (cursor.moveToNext() && !cursor.isAfterLast());
            }
            cursor.close();
        }
        return resultDocIdSet;
    }

    public static String getTitleForDocument(DMPDocumentId documentId) {
        String contentId = documentId.getContentId();
        int packedId = documentId.getPackedId();
        DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);

        String query = null;
        // Types 1, 2 and 3 select the article, image or calculator table. Any other type returns
        // an empty title without running a query.
        switch (documentId.getType()) {
            case 1:
                query= "SELECT title FROM article WHERE article_id = " + packedId;
                break;
            case 2:
                query= "SELECT title FROM image WHERE image_id = " + packedId;
                break;
            case 3:
                query= "SELECT title FROM calculator WHERE calculator_id = " + packedId;
                break;
        }
        if (query == null) {
            return "";
        }

        String title = "";
        Cursor cursor = db.executeRequest(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex("title"));
            }
            cursor.close();
        }
        return title;
    }

    public static LinkedHashMap<String, String> getAnchorsTitleRefs(DMPDocumentId documentId) {

        String contentId = documentId.getContentId();
        int packedId = documentId.getPackedId();

        DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        // Pairs each key section with its anchor on article id and anchor id, ordered by index_id.
        String query = "SELECT ak.title, asa.anchor_name FROM article_key_section ak, article_section_anchor asa WHERE ak.article_id = "
                + packedId + " and asa.article_id = ak.article_id and asa.anchor_id = ak.anchor_id order by ak.index_id";

        LinkedHashMap<String,String> anchorsTitles = new LinkedHashMap<String,String>();

        Cursor cursor = db.executeRequest(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The map is keyed by title, so a repeated title keeps its first position but
                    // takes the later anchor name.
                    anchorsTitles.put(cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("anchor_name")));
                } while (cursor.moveToNext() && !cursor.isAfterLast());
            }
            cursor.close();
        }
        return anchorsTitles;
    }
}
