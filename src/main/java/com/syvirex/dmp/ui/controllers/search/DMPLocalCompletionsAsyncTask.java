/*
 * Computes search completions offline from a local SQLite content database. onPreExecute picks,
 * among all content ids, the database whose concordance_wordmap has the most rows, and keeps that
 * manager and content id. doInBackground splits the text into lowercase words and looks up
 * whole-phrase matches in the search table. When those give fewer than five, it falls back to
 * matching the last word in concordance_wordmap. It then gathers candidate documents from
 * search_results and concordance_docmap and resolves at most five titles from the article table.
 * Suggestions are pushed early through onSearchSuggestedFinished on the worker thread, and
 * frequent isCancelled checks let a superseded search stop quickly.
 */
package com.syvirex.dmp.ui.controllers.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPSearchResultItem;
import com.zalnolin.fmslib.FMSLog;

import java.util.ArrayList;
import java.util.Set;
import java.util.StringTokenizer;

public class DMPLocalCompletionsAsyncTask extends DMPCompletionsAsyncTask {

    /**
     * Each wordmap query orders by title_count descending, so this cap keeps the words that appear
     * in the most titles.
     */
    public static final int LIMIT_VALUE = 50; // limit for search from concordance_wordmap
    private final String mSearchValue;
    private final long startTime;
    private String mContentId;
    private final iOnSearchListener mSearchListener;

    /**
     * Stays null when no content database answered the count query; doInBackground then returns
     * null without querying.
     */
    DMPSQLiteDatabaseManager sqLiteDatabaseManager = null;

    public DMPLocalCompletionsAsyncTask(String searchValue, iOnSearchListener mSearchListener) {
        mSearchValue = searchValue;
        this.mSearchListener = mSearchListener;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mSearchListener != null) {
            mSearchListener.onSearchStart();
        }
        // Runs on the UI thread and issues one count(*) per content database. best starts at -1,
        // so even an empty table can be chosen. The comparison is strict, so ties keep the earlier
        // id: counts 120, 300 and 300 select the second database.
        if(sqLiteDatabaseManager == null) {
            int best = -1;
            for(String id : DMPApplication.getInstance().getContentIds()) {
                DMPSQLiteDatabaseManager manager = DMPSQLiteDatabaseManager.getInstanceForContentId(id);
                if(manager != null) {
                    Cursor c = manager.executeRequest("select count(*) from concordance_wordmap;");
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int count = c.getInt(0);
                            if (count > best) {
                                best = count;
                                sqLiteDatabaseManager = manager;
                                mContentId = id;
                            }
                        }
                        c.close();
                    }
                }
            }
        }
    }

    @Override
    protected DMPSearchResultItem doInBackground(Void... params) {

        Cursor c;

        FMSLog.v("DMPLocalCompletionsAsyncTask.doInBackground()");
        if (isCancelled()) {
            return null;
        }

        // make sure we have a database manager
        if (sqLiteDatabaseManager == null) {
            FMSLog.v("database manager was null — returning.");
            return null;
        }

        // Raises the priority of the pool thread running this task for the rest of the lookup.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (isCancelled())
            return null;
        DMPSearchResultItem resultItem = new DMPSearchResultItem(mSearchValue, false);
        // A trailing space means the user finished the last word, which later switches the word
        // lookup to an exact match.
        boolean eol = mSearchValue.endsWith(" ");
        // StringTokenizer skips runs of spaces, so no empty words are produced; text made only of
        // spaces yields an empty list and a null result.
        StringTokenizer st = new StringTokenizer(mSearchValue, " ");
        ArrayList<String> searchParts = new ArrayList<String>();
        while (st.hasMoreElements()) {
            String part = st.nextElement().toString().toLowerCase();
            searchParts.add(part);
            if (isCancelled())
                return null;
        }
        if (searchParts.isEmpty()) {
            return null;
        }
        String lastPart = searchParts.get(searchParts.size() - 1);
        if (!TextUtils.isEmpty(lastPart)) {
            /* Get Phrase Completions */
            String searchWhere = "";
            // Rejoins the words with single spaces, e.g. "  Heart   Fail" becomes "heart fail" and
            // is queried as the prefix pattern "heart fail%".
            for (int i = 0; i < searchParts.size(); i++) {
                String part = searchParts.get(i);
                if (i == searchParts.size() - 1)
                    searchWhere = searchWhere + part;
                else
                    searchWhere = searchWhere + part + " ";
            }
            if (isCancelled())
                return null;
            c = sqLiteDatabaseManager.executeRequest("SELECT id,phrase FROM search WHERE phrase LIKE ?;", new String[]{searchWhere + "%"});

            int ids[] = null;
            String phrases[] = null;

            // Both arrays are sized from the cursor count and filled in cursor order, so ids[i]
            // and phrases[i] describe the same row.
            if (c != null) {
                if (c.moveToFirst()) {
                    ids = new int[c.getCount()];
                    phrases = new String[c.getCount()];
                    int ctr = 0;
                    do {
                        if (isCancelled())
                            break;
                        ids[ctr] = c.getInt(c.getColumnIndex("id"));
                        phrases[ctr] = c.getString(c.getColumnIndex("phrase"));
                        if (Thread.currentThread().isInterrupted())
                            break;
                        ctr++;
                        c.moveToNext();
                    } while (!(c.isAfterLast()));
                }
                c.close();
                if (isCancelled())
                    return null;
            }

            ArrayList<Integer> searchIds = new ArrayList<>();
            // The first five phrase rows become the suggestions, and their ids are kept in
            // searchIds to find matching documents later.
            if (phrases != null) {
                // return the first five matching phrases
                ArrayList<String> suggestedWords = new ArrayList<String>();
                for (int i = 0; i < phrases.length; i++) {
                    if (isCancelled())
                        break;
                    if (i < 5) {
                        suggestedWords.add(phrases[i]);
                        searchIds.add(ids[i]);
                    } else
                        break;
                }
                resultItem.setSuggested(suggestedWords);
                resultItem.setResponseTime(System.currentTimeMillis() - startTime);
                mSearchListener.onSearchSuggestedFinished(resultItem);
            }

            int[] word_ids = null;
            int[] preceding_word_ids = null;
            String[] words = null;

            // Fewer than five phrase matches triggers completion of the last word. With more than
            // one word and a trailing space, the word must match exactly: "heart fail " looks up
            // "fail". Otherwise it is a prefix match: "heart" and even "heart " look up "heart%".
            if (searchIds.size() < 5) {
                String query = "";
                boolean startsWithQuery;
                if (eol && searchParts.size() > 1) {
                    query = "SELECT word, word_id FROM concordance_wordmap where word = ?";
                    startsWithQuery = false;
                } else {
                    query = "SELECT word, word_id FROM concordance_wordmap where word LIKE ?";
                    startsWithQuery = true;
                }
                query = query + " ORDER BY title_count DESC LIMIT " + LIMIT_VALUE + ";";
                c = sqLiteDatabaseManager.executeRequest(query, new String[]{startsWithQuery ? lastPart + '%' : lastPart});

                if (c != null) {
                    if (c.moveToFirst()) {
                        words = new String[c.getCount()];
                        word_ids = new int[c.getCount()];
                        int s = 0;
                        do {
                            if (isCancelled())
                                break;
                            words[s] = c.getString(c.getColumnIndex("word"));
                            word_ids[s] = c.getInt(c.getColumnIndex("word_id"));
                            if (Thread.currentThread().isInterrupted())
                                break;
                            s++;
                            c.moveToNext();
                        } while (!(c.isAfterLast()));

                    }
                    c.close();
                    if (isCancelled())
                        return null;
                }
                
                // When the first word query produced no rows or no cursor, the lookup is repeated
                // as a prefix match on the last word.
                if (word_ids == null) {
                    c = sqLiteDatabaseManager.executeRequest("SELECT word, word_id FROM concordance_wordmap where word LIKE ? ORDER BY title_count DESC LIMIT " + LIMIT_VALUE + ";", new String[]{lastPart + '%',});
                    if (c != null) {
                        if (c.moveToFirst()) {
                            words = new String[c.getCount()];
                            word_ids = new int[c.getCount()];
                            int s = 0;
                            do {
                                if (isCancelled())
                                    break;
                                words[s] = c.getString(c.getColumnIndex("word"));
                                word_ids[s] = c.getInt(c.getColumnIndex("word_id"));
                                if (Thread.currentThread().isInterrupted())
                                    break;
                                s++;
                                c.moveToNext();
                            } while (!(c.isAfterLast()));

                        }
                        c.close();
                        if (isCancelled())
                            return null;
                    }
                }

                // look up the word ids of the preceding words
                preceding_word_ids = new int[searchParts.size() - 1];
                // Each preceding word gets its wordmap id; a word with no row keeps id 0.
                // preceding_str gains the word plus a space whenever a cursor came back, so for
                // "heart fai" it is "heart " and a match "failure" becomes "heart failure".
                String preceding_str = "";
                for (int i = 0; i < searchParts.size() - 1; i++) {
                    c = sqLiteDatabaseManager.executeRequest("SELECT word_id FROM concordance_wordmap WHERE word = ?;", new String[]{searchParts.get(i)});
                    if (c != null) {
                        if (c.moveToFirst()) {
                            preceding_word_ids[i] = c.getInt(c.getColumnIndex("word_id"));
                        }
                        preceding_str += searchParts.get(i);
                        preceding_str += " ";
                        c.close();
                    }
                }

                // The suggestion list is rebuilt: phrase matches come first, then preceding_str
                // joined to each matched word, skipping duplicates, until five entries are
                // reached.
                if (words != null && word_ids != null) {
                    if (isCancelled())
                        return null;

                    ArrayList<String> suggestedWords = new ArrayList<String>();
                    if (phrases != null && phrases.length > 0) {
                        for (int i = 0; i < phrases.length; i++) {
                            if (isCancelled())
                                break;
                            if (suggestedWords.size() < 5) {
                                suggestedWords.add(phrases[i]);
                                searchIds.add(ids[i]);
                            } else
                                break;
                        }
                    }
                    if (suggestedWords.size() < 5) {
                        for (String word : words) {
                            if (isCancelled())
                                break;
                            if (suggestedWords.size() < 5) {
                                String newWord = preceding_str + word;
                                if (!suggestedWords.contains(newWord))
                                    suggestedWords.add(newWord);
                            } else
                                break;
                        }
                    }
                    resultItem.setSuggested(suggestedWords);
                    mSearchListener.onSearchSuggestedFinished(resultItem);
                }
            }

            /* Get Document Completions */
            // get document IDs by phrase

            String where = "";
            ArrayList<Integer> documentIds = new ArrayList<Integer>();
            int doc_ids[] = null;
            int doc_types[] = null;
            // The phrase ids are written into the SQL as plain integers. At most five distinct
            // (document_id, type) pairs of type 1 or 4 are taken, in ordinal order.
            if (searchIds.size() > 0) {
                where = "WHERE search_id IN (";
                for (int i = 0; i < searchIds.size(); i++) {
                    where = where + searchIds.get(i);
                    if (i != searchIds.size() - 1)
                        where = where + ", ";
                }

                where = where + ") AND type IN (1,4)";

                String query = "SELECT DISTINCT document_id, type FROM search_results " + where + " ORDER BY ordinal LIMIT 5";
                c = sqLiteDatabaseManager.executeRequest(query);
                if (c != null) {
                    if (c.moveToFirst()) {
                        doc_ids = new int[c.getCount()];
                        doc_types = new int[c.getCount()];
                        int s = 0;
                        do {
                            doc_ids[s] = c.getInt(c.getColumnIndex("document_id"));
                            doc_types[s] = c.getInt(c.getColumnIndex("type"));
                            s++;
                            c.moveToNext();
                        } while (!(c.isAfterLast()));
                    }
                    c.close();
                }
                if (doc_ids != null && doc_ids.length > 0) {
                    for (int i = 0; i < doc_ids.length; i++) {
                        // Each result is packed with its type in the high bits, the same layout
                        // concordance_docmap ids are filtered on below.
                        documentIds.add(getDocumentIdFromSearchResultTable(doc_ids[i], doc_types[i]));
                    }
                }
            }

            if (isCancelled())
                return null;

            // if there are searches that use the words
            // get document IDs associated with the preceding words.
            if (documentIds.size() < 5) {
                // docIdSet becomes the intersection of the documents that contain each preceding
                // word. The first set is used as is and then narrowed in place by retainAll. If
                // the intersection ends up empty, the size check below applies no restriction at
                // all rather than returning nothing.
                Set<Integer> docIdSet = null;
                if (preceding_word_ids != null) {
                    for (int wordId : preceding_word_ids) {
                        if (isCancelled())
                            return null;
                        String str = "" + wordId;
                        Set<Integer> docIds = DMPConcordanceDBRequestGetter.getAllDocIdsAccordingWordId(mContentId, str);
                        if (docIdSet == null)
                            docIdSet = docIds;
                        else
                            docIdSet.retainAll(docIds);
                    }
                }

                if (isCancelled())
                    return null;

                if (word_ids != null) {
                    // query the word ids in groups of x
                    int x = 8;
                    // x is a power of two, so length & ~(x - 1) rounds down to a multiple of 8,
                    // and length & (x - 1) is the remainder for the final batch. With 19 ids the
                    // batches start at 0, 8 and 16 with sizes 8, 8 and 3; with 16 ids both batches
                    // have size 8.
                    for (int p = 0; p < word_ids.length; p += x) {
                        String queryWhere;
                        int subsetSize;
                        if (p >= (word_ids.length & ~(x - 1))) {
                            subsetSize = word_ids.length & (x - 1);
                        } else {
                            subsetSize = x;
                        }

                        // Keeps documents with a non-zero title_count whose top byte (document_id
                        // >> 24) is type 1 or 4. Each word in the batch matches either its own id
                        // or any synonym listed for it.
                        queryWhere = "SELECT document_id FROM concordance_docmap WHERE title_count != 0 AND (document_id >> 24) IN (1,4) AND (";
                        for (int i = p; i < p + subsetSize; i++) {
                            queryWhere += "( word_id = " + word_ids[i] + " OR word_id IN (SELECT synonym_word_id FROM word_synonyms WHERE word_id = " + word_ids[i] + "))";
                            if (i < p + subsetSize - 1)
                                queryWhere += " OR ";
                        }
                        queryWhere += ")";

                        if (docIdSet != null && docIdSet.size() > 0) {
                            queryWhere += " AND (";
                            int num = 0;
                            // If cancellation breaks this loop, the clause is left unclosed, but
                            // the check that follows returns before that SQL can run.
                            for (Integer id : docIdSet) {
                                if (isCancelled())
                                    break;
                                queryWhere += "document_id = \"" + id + "\" ";
                                if (num < docIdSet.size() - 1)
                                    queryWhere += " OR ";
                                else
                                    queryWhere += ")";
                                num++;
                            }
                        }

                        if (isCancelled())
                            return null;

                        c = sqLiteDatabaseManager.executeRequest(queryWhere);

                        if (c != null) {
                            if (c.moveToFirst()) {
                                if (isCancelled())
                                    break;

                                do {
                                    int docid = c.getInt(c.getColumnIndex("document_id"));
                                    // Ids are de-duplicated across all batches and are not capped
                                    // here; the article query below applies the limit of five.
                                    if (!documentIds.contains(docid)) {
                                        documentIds.add(docid);
                                    }
                                    c.moveToNext();
                                } while (!(c.isAfterLast()));

                            }
                            c.close();
                        }

                        if (isCancelled())
                            return null;
                    }

                }
            }

            ArrayList<String> suggestedDocuments = new ArrayList<String>();
            ArrayList<String> suggestedSlugs = new ArrayList<String>();
            ArrayList<DMPDocumentId> suggestedDocumentIds = new ArrayList<DMPDocumentId>();
            // Builds an IN list of every collected id and fetches at most five titles; category
            // exclusions can leave fewer than five.
            if (documentIds.size() > 0) {
                String query = "";
                where = "article_id in (";
                for (int i = 0; i < documentIds.size(); i++) {
                    if (isCancelled())
                        return null;
                    where = where + documentIds.get(i);
                    if (i < documentIds.size() - 1)
                        where = where + ", ";
                    else
                        where = where + ")";
                }
                query = "SELECT title, article_id FROM article WHERE " + where + " LIMIT 5";
                c = sqLiteDatabaseManager.executeRequest(query);
                if (c != null) {
                    if (c.moveToFirst()) {
                        Set<String> categoryExclusions = DMPApplication.getInstance().getCategoryExclusions();
                        do {
                            if (isCancelled())
                                break;
                            int id = c.getInt(c.getColumnIndex("article_id"));
                            DMPDocumentId documentId = new DMPDocumentId(mContentId, id);
                            documentId.setType(1);    // results come from the article table

                            // A document whose syvirex id is in the category exclusions is
                            // skipped, and its syvirex id also serves as its slug.
                            if (!categoryExclusions.contains(documentId.getSyvirexId())) {
                                String doc = c.getString(c.getColumnIndex("title"));
                                suggestedDocuments.add(doc);
                                suggestedDocumentIds.add(documentId);
                                suggestedSlugs.add(documentId.getSyvirexId());   // already an syvirex id
                            }
                            c.moveToNext();
                        } while (!(c.isAfterLast()));
                    }
                    c.close();
                }
            }
            // Runs even when no documents were found, so the result then carries empty document
            // lists.
            resultItem.setDocumentIdsAndTitles(suggestedDocumentIds, suggestedDocuments);
            resultItem.setDocumentSlugs(suggestedSlugs);
        }

        // When neither the phrase nor the word lookups set a suggestion list, the typed text
        // itself becomes the only suggestion.
        if(resultItem.getSuggested() == null) {
            ArrayList<String> suggested = new ArrayList<>();
            suggested.add(mSearchValue);
            resultItem.setSuggested(suggested);
        }

        resultItem.setResponseTime(System.currentTimeMillis() - startTime);
        return resultItem;
    }


    @Override
    protected void onPostExecute(final DMPSearchResultItem dmpSearchResultItem) {
        super.onPostExecute(null);
        if (isCancelled()) {
            if(mSearchListener != null)
                mSearchListener.onSearchCancelled();
            return;
        }
        if (mSearchListener != null)
            mSearchListener.onSearchFinished(dmpSearchResultItem);
    }

    /**
     * Places the type in bits 24 and up above the document id, e.g. docId 1234 with type 4 gives
     * 67108864 + 1234 = 67110098. This is only distinct while docId stays below 2^24.
     */
    private static int getDocumentIdFromSearchResultTable(int docId, int docType) {
        return (docId) | (docType << 24);
    }
}
