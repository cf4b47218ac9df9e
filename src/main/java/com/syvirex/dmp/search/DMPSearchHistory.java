/*
 * Keeps a newest-first list of search terms, loaded once from a serialized file when the singleton
 * is first built and rewritten on a background thread after each change. saveToHistory moves a
 * term to the front, and the writer thread trims the list to ten entries before saving. Both lock
 * on the instance, while getSearchHistory hands out the live list itself rather than a copy.
 */
package com.syvirex.dmp.search;

import com.syvirex.dmp.utils.DMPStorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DMPSearchHistory {
    private static DMPSearchHistory instance;
    private static final int SIZE_HISTORY = 10;
    /**
     * Index 0 holds the newest term.
     */
    private final ArrayList<String> mSearchHistory = new ArrayList<>();
    private String mHistoryPath = "";

    private DMPSearchHistory() {
        // Deserialize the saved history
        mHistoryPath = DMPStorageHelper.getvReaderDataPath() + "/history" + ".ser";
        try
        {
            FileInputStream fis = new FileInputStream(mHistoryPath);
            ObjectInputStream ois = new ObjectInputStream(fis);
            ArrayList<String> history = (ArrayList<String>) ois.readObject();
            ois.close();
            fis.close();
            // Removing any earlier copy before re-adding drops duplicates but keeps the file's
            // order; for a file holding [a, b, a] the loop ends with [b, a].
            for (String searchItem : history)
            {
                mSearchHistory.remove(searchItem);
                mSearchHistory.add(searchItem);
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static DMPSearchHistory getInstance() {
        if (instance == null) {
            instance = new DMPSearchHistory();
        }
        return instance;
    }

    private void saveHistoryAsync() {
        new Thread(() -> {
            // Locking on the instance makes the trim and write wait for a saveToHistory in
            // progress, and the reverse.
            synchronized (this)
            {
                // Trimming happens here rather than in saveToHistory, so the list can briefly hold
                // more than ten terms; the oldest ones, at the tail, are dropped.
                if (mSearchHistory.size() > SIZE_HISTORY) {
                    mSearchHistory.subList(SIZE_HISTORY, mSearchHistory.size()).clear();
                    mSearchHistory.trimToSize();
                }
                try {
                    if (!new File(mHistoryPath).exists())
                        new File(mHistoryPath).createNewFile();
                    FileOutputStream fos = new FileOutputStream(mHistoryPath);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(mSearchHistory);
                    oos.close();
                    fos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public synchronized void saveToHistory(String searchTerm) {
        // Repeating the current newest term changes nothing and skips the write; any other term
        // moves to the front, so [b, a] plus a gives [a, b].
        if (mSearchHistory.isEmpty() || mSearchHistory.get(0).compareTo(searchTerm) != 0) {
            mSearchHistory.remove(searchTerm);
            mSearchHistory.add(0, searchTerm);
            saveHistoryAsync();
        }
    }

    /**
     * Returns the internal list, so callers see later changes, and an edit a caller makes is only
     * written at the next saveToHistory.
     */
    public List<String> getSearchHistory() {
        return mSearchHistory;
    }
}
