/*
 * Keeps the recently opened documents as a process-wide singleton. It loads them from a stored
 * JSON preference and fills in missing ids by querying each content's SQLite database. New visits
 * enter through addToHistory, which schedules a save. A save trims the list to the newest 40 and
 * may call pushAndPull, which uploads unsynced items and then downloads the server's list to
 * replace historyArray. That list is replaced from background threads, so code touching it
 * synchronizes on this object.
 */
package com.zalnolin.moblcontent.data;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.core.view.MenuHostHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.amplitude.api.DeviceInfo;
import com.auth0.android.Auth0;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.moblcontent.MCApplication;
import com.google.firebase.messaging.Store;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MCHistoryStorage {
   public static MCHistoryStorage instance;
   /**
    * Time of the previous addToHistory call. It starts far in the past so that the first call is
    * never dropped.
    */
   public long lastCallMillis;
   public final MenuHostHelper docHistoryPref;
   /**
    * Oldest entries first and newest last. Saving keeps the tail, so this order decides what
    * survives the 40-entry cap.
    */
   public ArrayList historyArray;
   public final Auth0 accountHelper;

    /**
     * Creation is not locked. The first call runs the constructor's preference read, database
     * queries and push-and-pull start on its caller's thread.
     */
    public static MCHistoryStorage getInstance() {
        if (instance == null) {
            instance = new MCHistoryStorage();
        }

        return instance;
    }

    public MCHistoryStorage() {
        Store store = Store.getInstance();
        this.docHistoryPref = new MenuHostHelper(store.store, "DocumentHistory", "", 23);
        this.accountHelper = Auth0.getInstance();
        this.lastCallMillis = FMSDate.distantPast().getTime();
        ArrayList history = new ArrayList();
        Gson gson = new Gson();
        String storedJson = this.docHistoryPref.get_2();
        int clinit = MCApplication.$r8$clinit;
        // Entries stored without a content id are assigned to the application's default content.
        String defaultContentId = MCApplication.getInstance().getDefaultContentId();

        if (storedJson != null) {
            try {
                // First tries the current format, a JSON array of item objects. A failure here
                // falls to the catch, which reads the data as a bare array of packed ids.
                MCHistoryStorage$MCHistoryItem[] items = (MCHistoryStorage$MCHistoryItem[])gson.fromJson(MCHistoryStorage$MCHistoryItem[].class, storedJson);
                if (items != null) {
                    int count;
                    count = (items).length;

                    for (int i = 0; i < count; i++) {
                        MCHistoryStorage$MCHistoryItem item = items[i];
                        if (item.contentId == null) {
                            item.contentId = defaultContentId;
                        }

                        // An entry with no moblId looks it up by the document id held in the lower
                        // 24 bits of its packed id. For example, packed 0x02000123 queries
                        // document_id 291. No matching row leaves moblId null.
                        if (item.moblId == null) {
                            String contentId = item.contentId;
                            // The lower 24 bits of a packed id hold the document id.
                            int documentIdMask = 16777215;
                            int packedId = item.packedId;
                            MCSQLiteDatabaseManager dbManager = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
                            Cursor cursor = dbManager.executeRequest("select syvirex_id from document where document_id =  " + (packedId & documentIdMask));
                            String moblId = null;
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    moblId = cursor.getString(0);
                                }

                                cursor.close();
                            }

                            item.moblId = moblId;
                        }

                        // An entry with no packed id rebuilds it from moblId, with the first match
                        // of the configured prefix removed and matched case-insensitively.
                        // Document 291 of type 2 packs to 291 + (2 << 24) = 33554723. No row gives
                        // 0.
                        if (item.packedId == null) {
                            String contentId = item.contentId;
                            String moblId = item.moblId;
                            String prefix = MCApplication.getInstance().getString(R.string.dmp_an_prefix);
                            MCSQLiteDatabaseManager dbManager = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
                            Cursor cursor = dbManager.executeRequest(
                                    "SELECT document_id, type FROM document WHERE syvirex_id  = ? collate nocase;",
                                    new String[] { moblId.replaceFirst(prefix, "") }
                            );
                            int packedId = 0;
                            if (cursor != null) {
                                boolean found = cursor.moveToFirst();
                                int value;
                                if (found) {
                                    // Document id in the lower 24 bits, document type above them.
                                    value = cursor.getInt(0) + (cursor.getInt(1) << 24);
                                } else {
                                    value = 0;
                                }

                                cursor.close();
                                packedId = value;
                            }

                            item.packedId = packedId;
                        }

                        // An entry is kept only if its document still resolves and its refreshed
                        // title is non-empty. Duplicates by content and packed id are dropped,
                        // keeping the first.
                        MCDocument doc = MCDocument.documentForDocumentId(new MCDocumentId(item.contentId, item.packedId));
                        if (doc != null) {
                            doc.fillSearchData();
                            item.title = doc.title;
                            if (item.title() != null && item.title().length() > 0 && !history.contains(item)) {
                                history.add(item);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Fall back to a plain array of packed ids.
                try {
                    // In the older format each id gets the default content and access times 10
                    // seconds apart, starting far in the past, so the stored order becomes
                    // ascending times. These items count as synced and are never uploaded.
                    Integer[] packedIds = (Integer[])gson.fromJson(Integer[].class, storedJson);
                    Date date = FMSDate.distantPast();
                    if (packedIds != null) {
                        int count = packedIds.length;

                        for (int i = 0; i < count; i++) {
                            Integer packedId = packedIds[i];
                            MCDocumentId documentId = new MCDocumentId(defaultContentId, packedId.intValue());
                            MCHistoryStorage$MCHistoryItem item = new MCHistoryStorage$MCHistoryItem(
                                    documentId,
                                    RequestBody.getTitleForDocument(documentId),
                                    date,
                                    true
                            );
                            if (!history.contains(item)) {
                                history.add(item);
                            }

                            date = new Date(date.getTime() + 10000L);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Publishes the loaded list under the same lock the push and pull threads take.
        synchronized(this) {
            this.historyArray = history;
        }

        this.pushAndPull();
    }

    /**
     * Ignores empty titles and any call within 500 ms of the previous one, even for another
     * document. lastCallMillis is updated before the check, so calls that keep arriving under 500
     * ms apart keep being dropped.
     */
    public final synchronized void addToHistory(MCDocumentId documentId, String title) {
        if (!TextUtils.isEmpty(title)) {
            long previousCallMillis = this.lastCallMillis;
            this.lastCallMillis = System.currentTimeMillis();
            if (this.lastCallMillis - previousCallMillis < 500L) {
                return;
            }

            MCHistoryStorage$MCHistoryItem item = new MCHistoryStorage$MCHistoryItem(documentId, title, new Date(), false);
            if (this.historyArray == null) {
                ArrayList list = new ArrayList();
                synchronized(this) {
                    this.historyArray = list;
                }
            }

            // Removing by content and packed id first moves a revisited document to the end as the
            // newest entry instead of duplicating it.
            this.historyArray.remove(item);
            this.historyArray.add(item);
            (new Thread(new MCHistoryStorage$$ExternalSyntheticLambda0(this, 2))).start();
        }
    }

    /**
     * Writes the trimmed list to the preference as a JSON array built by a Gson tree writer. When
     * push is true it then calls pushAndPull. The push path saves with false, which avoids a loop.
     */
    public final synchronized void saveHistorySynchronized(boolean push) {
        if (this.historyArray != null) {
            int size = this.historyArray.size();
            if (size > 40) {
                List recent = this.historyArray.subList(size - 40, size);
                // Copies the tail because subList is only a view of the old list. For example, 45
                // entries keep indexes 5 to 44.
                this.historyArray = new ArrayList(recent);
            }

            Gson gson = new Gson();
            ArrayList items = this.historyArray;
            Type type = (new TypeToken<List<MCHistoryStorage$MCHistoryItem>>() {
            }).getType();
            JsonTreeWriter writer = new JsonTreeWriter();
            gson.toJson(items, type, writer);
            // A finished serialization leaves the writer's stack empty. Anything left over is
            // reported as an IllegalStateException, and nothing is stored.
            if (!writer.stack.isEmpty()) {
                StringBuilder message = new StringBuilder("Expected one JSON element but was ");
                message.append(writer.stack);
                throw new IllegalStateException(message.toString());
            } else {
                JsonElement array = writer.product.getAsJsonArray();
                this.docHistoryPref.set(array.toString());
                if (push) {
                    this.pushAndPull();
                }

            }
        }
    }

    /**
     * Skips syncing when the flag read through WorkerWrapper$Builder.getInstance().mSchedulers is
     * true. Otherwise it starts one thread that pushes first and then pulls through the pull task.
     */
    public final void pushAndPull() {
        if (!((DeviceInfo) WorkerWrapper$Builder.getInstance().mSchedulers).get()) {
            MCHistoryStorage$$ExternalSyntheticLambda0 pull = new MCHistoryStorage$$ExternalSyntheticLambda0(this, 0);
            (new Thread(new MCHistoryStorage$$ExternalSyntheticLambda2(0, this, pull))).start();
        }
    }

    /**
     * Parses the server's items array, taking lastViewTimestamp or, when that is empty,
     * accessTime, with the distant-past date passed as fallback. Each id is tried against the
     * known content ids in order and bound to the first that yields a nonzero packed id. Ids
     * matching none are dropped, and duplicates are skipped. Items arrive marked synced. A JSON
     * error stops parsing and returns what was built so far.
     */
    public static ArrayList processResponse(String json) {
        int clinit = MCApplication.$r8$clinit;
        MCApplication app = MCApplication.getInstance();
        ArrayList result = new ArrayList();

        try {
            JSONArray items = (new JSONObject(json)).getJSONArray("items");

            for(int i = 0; i < items.length(); ++i) {
                JSONObject entry = items.getJSONObject(i);
                String id = entry.getString("id");
                String title = entry.getString("title");
                String lastViewTimestamp = entry.optString("lastViewTimestamp");
                String timestamp = lastViewTimestamp;
                if (TextUtils.isEmpty(lastViewTimestamp)) {
                    timestamp = entry.optString("accessTime");
                }

                Date date = FMSDate.dateFromISO8601String(timestamp, FMSDate.distantPast());
                Iterator contentIds = app.getContentIds().iterator();

                MCHistoryStorage$MCHistoryItem item;
                while(true) {
                    boolean hasNext = contentIds.hasNext();
                    item = null;
                    if (!hasNext) {
                        break;
                    }

                    String contentId = (String)contentIds.next();
                    MCDocumentId documentId = new MCDocumentId(contentId, id);
                    if (documentId.packedId() != 0) {
                        MCHistoryStorage$MCHistoryItem found = new MCHistoryStorage$MCHistoryItem(documentId, title, date, true);
                        item = found;
                        break;
                    }
                }

                if (item != null && !result.contains(item)) {
                    result.add(item);
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }
}
