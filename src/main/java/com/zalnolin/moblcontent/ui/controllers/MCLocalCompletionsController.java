/*
 * Produces search-as-you-type suggestions from the local content databases for one typed string,
 * and reports them to an MCSearchInputFragment. doInBackground picks the database with the most
 * concordance_wordmap rows, looks up phrases that start with the typed text, then completions of
 * the last word, then up to five matching articles. It fills one ViewPropertyAnimatorCompatSet,
 * using its fields as plain holders for suggestion strings, document ids, titles and identifiers.
 * Partial results are posted to the fragment through its activity's runOnUiThread while the lookup
 * goes on, and onPostExecute hands over the final set. Between steps the AtomicBoolean held in the
 * inherited storedMac field is polled, and a true value makes the method stop and return null.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.ui.fragments.MCSearchInputFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.crypto.AESDecrypter;

public final class MCLocalCompletionsController extends AESDecrypter {
    /**
     * Receives the partial results on the UI thread and the final result in onPostExecute; it may
     * be null, and then nothing is reported.
     */
    public final MCSearchInputFragment mSearchListener;
    public final String mSearchValue;
    /**
     * Set at construction; every mDuration written to the result is measured from here.
     */
    public final long startTime;
    /**
     * Chosen at the start of doInBackground and used by all later queries, including
     * findUnknownWordsForLastTerm, which must not be called before it is set.
     */
    public MCSQLiteDatabaseManager dbm = null;
    public String mContentId;

    /**
     * Filled together with searchPhrasesTitle from the phrase query, so index i of one matches
     * index i of the other.
     */
    public int[] searchPhrasesId = null;
    public String[] searchPhrasesTitle = null;
    /**
     * Filled by findUnknownWordsForLastTerm: completion words for the last typed term with their
     * word ids at the same index, most frequent first.
     */
    public String[] unknownWords = null;
    public int[] unknownWordIDs = null;
    /**
     * One id for each word before the last, in typed order; a word not found in the wordmap keeps
     * the default 0.
     */
    public int[] knownWordIDs = null;
    /**
     * Document ids with the document type packed into the bits from 24 upward, collected from
     * phrase hits and then from word matches.
     */
    public ArrayList gotoDocIDs;
    public ArrayList suggestedPhrasesId;
    public ViewPropertyAnimatorCompatSet result;

    public MCLocalCompletionsController(String search, MCSearchInputFragment listen) {
        super(4);
        mSearchValue = search;
        mSearchListener = listen;
        startTime = System.currentTimeMillis();
    }

    @Override
    public final ViewPropertyAnimatorCompatSet doInBackground() {
        FMSLog.v("MCLocalCompletionsController.doInBackground()");

        if (((AtomicBoolean) storedMac).get()) {
            return null;
        }

        /*
         * Pick the content database with the largest word map.
         */
        int maxTitleCount = -1;
        MCApplication app = MCApplication.getInstance();
        // A count query that returns no row leaves that database out, and on a tie the earlier
        // content id is kept, since only a strictly larger count replaces the choice.
        for (String contentId : app.getContentIds()) {
            MCSQLiteDatabaseManager db = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
            if (db != null) {
                Cursor cursor = db.executeRequest("select count(*) from concordance_wordmap;");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int titleCount = cursor.getInt(0);
                        if (titleCount > maxTitleCount) {
                            maxTitleCount = titleCount;
                            dbm = db;
                            mContentId = contentId;
                        }
                    }
                    cursor.close();
                }
            }
        }
        if (dbm == null) {
            // No content database is available.
            FMSLog.v("database manager was null — returning.");
            return null;
        }

        // The rest of the work is several database queries on this thread, so it runs at the
        // highest priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (((AtomicBoolean) storedMac).get()) {
            return null;
        }

        /*
         * Set the entire search string as the first option
         * This will be utilized if there are no results returned from the database query
         */
        String cursorString;
        String typedString = mSearchValue;

        // Created before any early exit below the split, so the fallback at the end can always
        // write into it.
        result = new ViewPropertyAnimatorCompatSet(false);

        /* Split the user's input and do a comparison of each segment against the entries in the database. */
        boolean aNewWordIsBeingTyped = typedString.endsWith(" ");
        // split drops trailing empty strings, so "new yo" gives ["new", "yo"], "new " gives
        // ["new"] and "" gives [""]. Input of only non-word characters, such as "  ", gives an
        // empty array and so a null return.
        List<String> searchValues = Arrays.asList(typedString.split("\\W+"));
        ArrayList<String> searchArray = new ArrayList(searchValues);

        int len = searchArray.size();
        if (len == 0) {
            return null;
        }

        /* Get the last value of the user's input. */
        String word = searchArray.get(len - 1);

        // An empty last word, as from "" or from text like "!", skips every query and ends in the
        // fallback that returns the typed text alone.
        if (!TextUtils.isEmpty(word)) {
            String origInput = "";
            // Rebuilds the input with one space between words, so "new   york!" is matched as the
            // prefix "new york".
            for (int i = 0; i < len; i++) {
                origInput += searchArray.get(i);
                if (i != len - 1) {
                    origInput += " ";
                }
            }

            if (((AtomicBoolean) storedMac).get()) {
                return null;
            }

            /*
             1. First query — query the search table using the user's input to get some possible phrases
             the user might be typing.
             */
            suggestedPhrasesId = new ArrayList<Integer>();
            // Only the first 5 matching phrases are suggested.
            final String FRONTEND_SEARCH_QUERY = "SELECT id, phrase FROM search" + " " + "WHERE phrase LIKE ?;";
            final String[] FRONTEND_PREPART = {origInput + "%"};
            Cursor cursor = dbm.executeRequest(FRONTEND_SEARCH_QUERY, FRONTEND_PREPART);
            if (cursor != null) {
                // Caps the phrases at five: with 12 matching rows eachPhrase stays 5, and with 3
                // rows it becomes 3, which also sizes both arrays.
                int eachPhrase = 5;
                if (cursor.moveToFirst()) {
                    eachPhrase = eachPhrase > cursor.getCount() ? cursor.getCount() : eachPhrase;
                    searchPhrasesId = new int[eachPhrase];
                    searchPhrasesTitle = new String[eachPhrase];
                    for (int i = 0; i < eachPhrase; i++) {
                        searchPhrasesId[i] = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                        searchPhrasesTitle[i] = cursor.getString(cursor.getColumnIndexOrThrow("phrase"));
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }

                    ArrayList array = new ArrayList();
                    for (int i = 0; i < searchPhrasesTitle.length; i++) {
                        array.add(searchPhrasesTitle[i]);
                        suggestedPhrasesId.add(searchPhrasesId[i]);
                    }
                    result.mAnimators = array;
                    // The duration is stamped here because this partial result is sent before the
                    // method ends; the final stamp at the end overwrites it.
                    result.mDuration = (System.currentTimeMillis() - startTime);

                    if (mSearchListener != null) {
                        // The same result object is handed to the UI thread and then changed
                        // further here, so the fragment may see later fields filled in.
                        final ViewPropertyAnimatorCompatSet phraseResult = result;
                        mSearchListener.activity.runOnUiThread(
                                () -> mSearchListener.onLocalResultsReceived(phraseResult));
                    }
                }
                cursor.close();
            }

            // Stop if the task has been cancelled.
            if (((AtomicBoolean) storedMac).get()) {
                return null;
            }

            /*
             Handle the case where the user is typing a word
             */

            if (suggestedPhrasesId.size() < 5) {
                // True only when the input ends in a space and has more than one word, as in "new
                // york ": the last word is then complete and is looked up exactly rather than as a
                // prefix.
                boolean is2ndWord = aNewWordIsBeingTyped && len > 1;
                findUnknownWordsForLastTerm(word, is2ndWord);

                if (((AtomicBoolean) storedMac).get()) {
                    return null;
                }
                // If the exact lookup found nothing, the last word is retried as a prefix, so a
                // complete word still gets completions.
                if (is2ndWord && unknownWordIDs == null) {
                    findUnknownWordsForLastTerm(word, false);
                }

                if (((AtomicBoolean) storedMac).get()) {
                    return null;
                }

                /*
                 If there are some words in front of the one the user is typing, get those too.
                 */
                knownWordIDs = new int[len - 1];
                cursorString = "";
                for (int i = 0; i < len - 1; i++) {
                    final String FRONTEND_WORDMAP_IDS_QUERY = "SELECT word_id FROM concordance_wordmap" + " " + "WHERE word = ?;";
                    final String[] FRONTEND_WORDMAP_PREPART = {searchArray.get(i)};
                    Cursor wordCursor = dbm.executeRequest(FRONTEND_WORDMAP_IDS_QUERY, FRONTEND_WORDMAP_PREPART);
                    if (wordCursor != null) {
                        if (wordCursor.moveToFirst()) {
                            knownWordIDs[i] = wordCursor.getInt(wordCursor.getColumnIndexOrThrow("word_id"));
                        }
                        // cursorString collects the preceding words, each followed by a space, so
                        // that completions can be prefixed with them; "new yo" yields "new ".
                        cursorString += searchArray.get(i) + " ";
                        wordCursor.close();
                    }
                }

                /***
                 At this point, knownWordIDs is a list of every word-id in front of the
                 wordmap-id we're trying to match against. We can use those together to
                 do a multi-word seek.
                 */

                // Combine the phrase suggestions with completions of the last word, up to 5 entries.
                if (unknownWords != null && unknownWordIDs != null) {
                    ArrayList wordsArray = new ArrayList();

                    if (searchPhrasesTitle != null) {
                        int eachPhrase = 5;
                        eachPhrase = eachPhrase > searchPhrasesTitle.length ? searchPhrasesTitle.length : eachPhrase;
                        for (int i = 0; i < eachPhrase; i++) {
                            wordsArray.add(searchPhrasesTitle[i]);
                            suggestedPhrasesId.add(searchPhrasesId[i]);
                        }
                    }

                    /* Prefix each completion with the words in front of it. */
                    for (String foundWord : unknownWords) {
                        if (wordsArray.size() >= 5) {
                            break;
                        }

                        String finalWord = cursorString;
                        finalWord += foundWord;
                        if (!wordsArray.contains(finalWord)) {
                            wordsArray.add(finalWord);
                        }
                    }

                    /* Publish the suggested completion list. */
                    result.mAnimators = wordsArray;
                    if (mSearchListener != null) {
                        final ViewPropertyAnimatorCompatSet wordResult = result;
                        mSearchListener.activity.runOnUiThread(
                                () -> mSearchListener.onLocalResultsReceived(wordResult));
                    }
                }
            }

            gotoDocIDs = new ArrayList();

            // Query for the top five articles related to displayed phrases.
            if (suggestedPhrasesId != null && !suggestedPhrasesId.isEmpty()) {
                cursorString = "";
                for (int i = 0; i < suggestedPhrasesId.size(); i++) {
                    cursorString += suggestedPhrasesId.get(i);
                    if (i != suggestedPhrasesId.size() - 1)
                        cursorString += ", ";
                }

                String FRONTEND_GOTO_QUERY = "SELECT DISTINCT document_id, type FROM search_results WHERE search_id IN ("
                        + cursorString + ")"
                        + " AND type IN (1,4)"
                        + " ORDER BY ordinal"
                        /* Also limit the gotos to 5 results. */
                        + " LIMIT 5";
                Cursor docIDCursor = dbm.executeRequest(FRONTEND_GOTO_QUERY);
                if (docIDCursor != null) {
                    if (docIDCursor.moveToFirst()) {
                        do {
                            int document_id = docIDCursor.getInt(docIDCursor.getColumnIndexOrThrow("document_id"));
                            int doctype = docIDCursor.getInt(docIDCursor.getColumnIndexOrThrow("type"));
                            // Packs the type above the low 24 bits: document 1000 of type 4
                            // becomes 1000 | (4 << 24) = 67109864. The later docmap queries take
                            // the type back out with document_id >> 24.
                            document_id = document_id | (doctype << 24);
                            gotoDocIDs.add(document_id);
                        } while (docIDCursor.moveToNext());
                    }
                    docIDCursor.close();
                }
            }

            // Stop if the task has been cancelled.
            if (((AtomicBoolean) storedMac).get()) {
                return null;
            }

            // When phrase hits gave fewer than five documents and word completions exist,
            // documents are added by matching the last word's completions, narrowed by the earlier
            // words.
            if (gotoDocIDs.size() < 5 && unknownWordIDs != null) {
                // Documents that contain every word in front of the last one (or a synonym of it).
                Set<Integer> combinedWordIds = null;
                if (knownWordIDs != null) {
                    for (final int eachId : knownWordIDs) {
                        Set<Integer> uniqueWordIds = new HashSet<Integer>();
                        String query = "SELECT DISTINCT document_id FROM concordance_docmap " +
                                "WHERE (word_id = \"" + eachId + "\" " +
                                "OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = \"" + eachId + "\")) AND title_count != 0" + " " +
                                "AND (document_id >> 24) in (1,4);";
                        Cursor wordIdCursor = dbm.executeRequest(query);
                        if (wordIdCursor != null) {
                            if (wordIdCursor.moveToFirst()) {
                                do {
                                    uniqueWordIds.add(wordIdCursor.getInt(0));
                                } while (wordIdCursor.moveToNext());
                            }
                            wordIdCursor.close();
                        }
                        if (combinedWordIds == null) {
                            combinedWordIds = uniqueWordIds;
                        } else {
                            // retainAll keeps only the documents shared with every earlier word:
                            // {5, 7, 9} and then {7, 9, 11} leave {7, 9}.
                            combinedWordIds.retainAll(uniqueWordIds);
                        }
                    }
                }

                if (((AtomicBoolean) storedMac).get()) {
                    return null;
                }

                // Now, iterate over unknownWordIDs in batches of up to MAX_SLAVES and query each batch.
                int MAX_SLAVES = 8, i = 0;
                // Clearing the low three bits rounds the count down to a multiple of eight: with
                // 19 ids, stop is 16, so the batches hold 8, 8 and then 19 & 7 = 3 ids. With 16
                // ids there is no last partial batch.
                int stop = unknownWordIDs.length & ~7; /* Rounds down to a multiple of MAX_SLAVES */
                int next;

                while (i < unknownWordIDs.length) {
                    next = (i < stop) ? MAX_SLAVES : (unknownWordIDs.length & 0x07);
                    String query = "SELECT document_id FROM concordance_docmap WHERE title_count != 0" + " " +
                            "AND (document_id >> 24) IN (1,4) AND (";
                    // Each id in the batch matches either the word itself or any of its synonyms,
                    // and the terms are joined with OR so that any of them counts.
                    for (int unknownWordIDIdx = i; unknownWordIDIdx < i + next; unknownWordIDIdx++) {
                        query += "( word_id = " + unknownWordIDs[unknownWordIDIdx] + " " +
                                "OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = " +
                                unknownWordIDs[unknownWordIDIdx] + ")" +
                                ")";
                        if (unknownWordIDIdx < i + next - 1) {
                            query += " OR ";
                        }
                    }
                    query += ")";

                    // An empty intersection adds no document filter, so the batch then matches
                    // across all documents of types 1 and 4.
                    if (combinedWordIds != null && !combinedWordIds.isEmpty()) {
                        query += " AND (";
                        int index = 0;
                        for (Integer wordId : combinedWordIds) {
                            query += "document_id = \"" + wordId + "\" ";
                            if (index < combinedWordIds.size() - 1) {
                                query += " OR ";
                            } else {
                                query += ")";
                            }
                            index++;
                        }
                    }

                    Cursor slaveCursor = dbm.executeRequest(query);
                    if (slaveCursor != null) {
                        if (slaveCursor.moveToFirst()) {
                            do {
                                int document_id = slaveCursor.getInt(slaveCursor.getColumnIndexOrThrow("document_id"));
                                // continue in a do-while still evaluates moveToNext, so a
                                // duplicate only skips the add and does not end the loop.
                                if (gotoDocIDs.contains(document_id))
                                    continue;
                                gotoDocIDs.add(document_id);
                            } while (slaveCursor.moveToNext());
                        }
                        slaveCursor.close();
                    }

                    i += next;
                }
            }

            if (((AtomicBoolean) storedMac).get()) {
                return null;
            }

            ArrayList<String> mActionArrayList = new ArrayList<String>();
            ArrayList<MCDocumentId> documentIdList = new ArrayList<MCDocumentId>();
            ArrayList<String> identifiers = new ArrayList<String>();
            if (!gotoDocIDs.isEmpty()) {

                // For ids [12, 40] this builds "article_id in (12, 40)". The list is non-empty
                // here, so the closing parenthesis is always appended.
                String cursorValue = "article_id in (";
                for (int i = 0; i < gotoDocIDs.size(); i++) {
                    cursorValue += gotoDocIDs.get(i);
                    if (i < gotoDocIDs.size() - 1)
                        cursorValue += ", ";
                    else {
                        cursorValue += ")";
                    }
                }

                String FRONTEND_GOTO_QUERY = "SELECT title, article_id FROM article WHERE " + cursorValue + " LIMIT 5";
                Cursor docIDCursor = dbm.executeRequest(FRONTEND_GOTO_QUERY);
                if (docIDCursor != null) {
                    if (docIDCursor.moveToFirst()) {
                        // getCategoryExclusions is read once per query rather than for each row;
                        // an empty set lets every article through.
                        final HashSet<String> exclusions = app.getCategoryExclusions();
                        do {
                            int document_id = docIDCursor.getInt(docIDCursor.getColumnIndexOrThrow("article_id"));
                            final MCDocumentId docId = new MCDocumentId(mContentId, document_id);
                            docId.setType(1);
                            // Titles, MCDocumentId objects and mobl ids are added together or not
                            // at all, so the three lists stay aligned by index.
                            if (exclusions.isEmpty() || !exclusions.contains(docId.moblId())) {
                                mActionArrayList.add(docIDCursor.getString(docIDCursor.getColumnIndexOrThrow("title")));
                                documentIdList.add(docId);
                                identifiers.add(docId.moblId());
                            }
                        } while (docIDCursor.moveToNext());
                    }
                    docIDCursor.close();
                }
            }

            /* Create a standard object for the proxy to store. */
            synchronized (result) {
                result.mProxyListener = documentIdList;
                result.mInterpolator = mActionArrayList;
            }
            result.mListener = identifiers;

            // Stop if the task has been cancelled.
            if (((AtomicBoolean) storedMac).get()) {
                return null;
            }
        }

        /*
         If we reached the bottom and have no result set, we're done.
         */
        if (result.mAnimators == null) {
            final ArrayList<String> previousValue = new ArrayList<String>();
            previousValue.add(typedString);
            result.mAnimators = previousValue;
        }
        result.mDuration = (System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * Fills unknownWords and unknownWordIDs with at most 50 wordmap entries for the term, most
     * frequent by title_count first. With is2ndWord the term must match exactly, otherwise it is
     * used as a prefix. When no row matches, both fields keep their previous values, which
     * doInBackground relies on to detect an empty exact match through a null unknownWordIDs.
     */
    public final void findUnknownWordsForLastTerm(String word, boolean is2ndWord) {
        /* query the wordmap to get applicable word-ids matching what the user might be typing. */
        String FRONTEND_UNKNOWNWORDS_QUERY = "SELECT word, word_id FROM concordance_wordmap where word " + (is2ndWord ? "=" : "LIKE") + " ? ORDER BY title_count DESC LIMIT 50;";
        final String[] FRONTEND_UNKNOWNWORDS_PREPART = {(is2ndWord ? word : word + "%")};
        Cursor cursor = dbm.executeRequest(FRONTEND_UNKNOWNWORDS_QUERY, FRONTEND_UNKNOWNWORDS_PREPART);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Both arrays are sized to the full row count, so stopping early on cancellation
                // or interrupt leaves the unread tail as null words and zero ids.
                unknownWords = new String[cursor.getCount()];
                unknownWordIDs = new int[cursor.getCount()];
                int unknownWordIdx = 0;
                do {
                    if (((AtomicBoolean) storedMac).get()) {
                        break;
                    }
                    unknownWords[unknownWordIdx] = cursor.getString(cursor.getColumnIndexOrThrow("word"));
                    int word_id = cursor.getInt(cursor.getColumnIndexOrThrow("word_id"));
                    unknownWordIDs[unknownWordIdx++] = word_id;

                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    @Override
    public final void onPreExecute() {
    }

    /**
     * Does nothing after cancellation; otherwise the final result, which may be null, goes to the
     * fragment's onSearchFinished.
     */
    @Override
    public final void onPostExecute(ViewPropertyAnimatorCompatSet results) {
        if (((AtomicBoolean) storedMac).get()) {
            return;
        }
        if (mSearchListener != null) {
            mSearchListener.onSearchFinished(results);
        }
    }
}
