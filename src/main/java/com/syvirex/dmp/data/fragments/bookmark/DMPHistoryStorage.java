package com.syvirex.dmp.data.fragments.bookmark;

import android.annotation.SuppressLint;
import androidx.annotation.NonNull;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPHistoryStorage {

    /**
     * Caps both the stored history and the item count requested from the download service.
     */
    private static final int MAX_HISTORY_SIZE = 40;

    private static DMPHistoryStorage instance;

    /**
     * Two items are equal when contentId and documentId match; the other fields do not count.
     * compareTo expects both ids to be non-null.
     */
    public static class DMPHistoryItem implements Comparable<DMPHistoryItem> {
        protected String contentId;
        protected Integer documentId; // packed document id
        protected String syvirexId;
        protected Date lastAccessTime;
        protected boolean hasSynced;
        protected String title;

        @Override
        public int compareTo(@NonNull DMPHistoryItem item) {
            int compare = contentId.compareTo(item.contentId);
            if (compare == 0) {
                compare = documentId.compareTo(item.documentId);
            }
            return compare;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DMPHistoryItem) {
                DMPHistoryItem item = (DMPHistoryItem) o;
                return Objects.equals(this.contentId, item.contentId) &&
                        Objects.equals(this.documentId, item.documentId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(documentId, contentId);
        }

        public String getContentId() {
            return contentId;
        }

        public Integer getDocumentId() {
            return documentId;
        }

        public String getSyvirexId() {
            return syvirexId;
        }

        public Date getLastAccessTime() {
            return lastAccessTime;
        }

        public String getTitle() {
            return title;
        }
    }

    private ArrayList<DMPHistoryItem> historyArray;

    DMPStringPreference docHistoryPref = DMPDataModule.getInstance().provideDocHistoryPreferences();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

    private static final long MIN_ADD_CALL_THRESHOLD_MILLIS = 500L;
    private long lastCallMillis = FMSDate.distantPast().getTime();

    public static DMPHistoryStorage getInstance() {
        if (instance == null) {
            instance = new DHAHistoryStorage();
        }

        return instance;
    }

    /**
     * History must be loaded before pushAndPull, which reads it for unsynced items.
     */
    protected DMPHistoryStorage() {
        // Get all document history stored in shared preferences
        setHistory(loadHistory());

        // if applicable, push any pending Doc Clicks up to the server, and then pull down a fresh list
        pushAndPull();
    }

    // Retrieve SharedPreference key-value store for document history
    private ArrayList<DMPHistoryItem> loadHistory() {
        // Stored history is read as an array of items first, and if that fails as an array of
        // packed ids. Missing or unreadable data gives an empty list, and duplicates are dropped.
        ArrayList<DMPHistoryItem> history = new ArrayList<>();

        Gson gson = new Gson();
        String searchHistoryJson = docHistoryPref.get();
        String defaultConfigId = DMPApplication.getInstance().getDefaultContentId();

        if (searchHistoryJson != null) {
            try {
                DMPHistoryItem[] historyitems = gson.fromJson(searchHistoryJson, DMPHistoryItem[].class);
                if (historyitems != null) {
                    for (DMPHistoryItem item : historyitems) {
                        if (item.contentId == null) {
                            item.contentId = defaultConfigId;
                        }
                        if (item.syvirexId == null) {
                            item.syvirexId = new DMPDocumentId(item.contentId, item.documentId).getSyvirexId();
                        }
                        if (!history.contains(item)) {
                            history.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                // ArrayList was not Json. This means SharedPreferences that were stored are probably bad
                e.printStackTrace();

                // Fall back to reading the history as an array of packed ids
                try {
                    // Packed ids get the default content id and are marked synced so they are not
                    // uploaded again. Their times are 10 seconds apart in array order, so later
                    // ids are newer: three ids get distantPast, +10 s and +20 s.
                    Integer[] historyitems = gson.fromJson(searchHistoryJson, Integer[].class);
                    Date lastAccessTime = FMSDate.distantPast();
                    if (historyitems != null) {
                        for (Integer packedId : historyitems) {
                            DMPHistoryItem item = new DMPHistoryItem();
                            DMPDocumentId documentId = new DMPDocumentId(defaultConfigId, packedId);
                            item.contentId = documentId.getContentId();
                            item.syvirexId = documentId.getSyvirexId();
                            item.documentId = packedId;
                            item.title = DMPConcordanceDBRequestGetter.getTitleForDocument(documentId);
                            item.hasSynced = true;
                            item.lastAccessTime = lastAccessTime;
                            lastAccessTime = new Date(lastAccessTime.getTime() + 10000);
                            if (!history.contains(item)) {
                                history.add(item);
                            }
                        }
                    }

                } catch (Exception ee) {
                }
            }
        }
        return history;
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<DMPHistoryStorage.DMPHistoryItem> getHistory() {
        synchronized (this) {
            return new ArrayList<>(historyArray);
        }
    }

    private void setHistory(ArrayList<DMPHistoryItem> historyArray) {
        synchronized (this) {
            this.historyArray = historyArray;
        }
    }

    public synchronized void addToHistory(@NonNull DMPDocumentId documentId, @NonNull String title) {

        // It is possible for both the DocReader and the DocInfo screens to add items to history.
        // Prevent this method from being called twice within MIN_ADD_CALL_THRESHOLD_MILLIS of
        // each other.
        long lastCallMillis = this.lastCallMillis;
        long currentCallMillis = System.currentTimeMillis();
        this.lastCallMillis = currentCallMillis;
        // lastCallMillis is updated even for a rejected call, so calls keep being dropped while
        // each comes within 500 ms of the previous one. With calls at 0, 400 and 800 ms only the
        // first is added, because 400 - 0 and 800 - 400 are both under 500.
        if (currentCallMillis - lastCallMillis < MIN_ADD_CALL_THRESHOLD_MILLIS) {
            return;
        }

        // Add new document to history, to be uploaded asynchronously
        DMPHistoryItem historyItem = new DMPHistoryItem();
        historyItem.documentId = documentId.getPackedId();
        historyItem.contentId = documentId.getContentId();
        historyItem.syvirexId = documentId.getSyvirexId();
        historyItem.title = title;
        historyItem.lastAccessTime = new Date();
        historyItem.hasSynced = false;

        if (historyArray == null){
            setHistory(new ArrayList<>());
        }

        // Equality ignores title, time and sync state, so this drops the older entry for the same
        // document. The new entry then goes to the end as the newest.
        historyArray.remove(historyItem);

        historyArray.add(historyItem);

        // saveHistory prunes and persists on a new thread, then starts a push and pull.
        saveHistory();
    }

    /**
     * The pull runs only when the push succeeded or had nothing to send. A failed push skips it.
     */
    public void pushAndPull() {
        // push history to server, then refresh it with a pull request
        pushToServer(() -> pullFromServer(null));
    }

    // This method must run on a worker thread
    private synchronized void pushToServerSynchronized(@Nullable Runnable finalTask) {

        // The monitor is held for the whole request, so addToHistory and the other synchronized
        // methods wait until it finishes. finalTask runs on this thread with the lock still held.
        FMSLog.i("DMPHistoryStorage.pushToServerSynchronized()");

        // When its clear that an account isn't set up correctly or context is kaput, don't do anything. This is ok.
        if (!accountHelper.isAuth0PUAAccount()) {
            FMSLog.i("DMPHistoryStorage.pushToServerSynchronized() account is not eligible for history pushing.");
            return;
        }
        DMPApplication application = DMPApplication.getInstance();
        if (!FMSUtils.isOnline()) {
            FMSLog.i("DMPHistoryStorage.pushToServerSynchronized() device is offline.");
            return;
        }

        // Get the Auth0 token if it's needed
        accountHelper.getAuth0AccessToken();

        // Build the HTTP POST Request
        OkHttpClient client = application.sharedHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(application.getString(R.string.syvirex_history_upload_url));

        // Build the set of DMPHistoryItems to be uploaded to the server
        ArrayList<DMPHistoryItem> itemsToBeUploaded = new ArrayList<>();
        for (DMPHistoryItem item : historyArray) {
            if (!item.hasSynced) {
                itemsToBeUploaded.add(item);
            }
        }
        if (itemsToBeUploaded.isEmpty()) {
            FMSLog.i("DMPHistoryStorage.pushToServerSynchronized() nothing to push.");
            if (finalTask != null) {
                finalTask.run();
            }
            return;
        }

        String Json = getRequestJSON(itemsToBeUploaded);
        builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Json));
        Request request = builder.build();

        // Call history upload service.
        Response response;
        try {
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // Mark all items as hasSynced = true
                for (DMPHistoryItem item : itemsToBeUploaded) {
                    // These are the same objects as in historyArray, so the flag is set on the
                    // stored history itself. On failure they stay unsynced and are sent again by
                    // the next push.
                    item.hasSynced = true;
                }
                // Saving starts another push and pull. That round finds nothing unsynced and only
                // pulls.
                saveHistory();
                FMSLog.i("DMPHistoryStorage.pushToServerSynchronized() completed successfully.");
                if (finalTask != null) {
                    finalTask.run();
                }
            } else {
                FMSLog.e("DMPHistoryStorage.pushToServerSynchronized() failed: " + response.code());
            }
        } catch (Throwable t) {
            FMSLog.e("DMPHistoryStorage.pushToServerSynchronized() failed", t);
            return;
        }
    }

    /**
     * Ids without a colon get the prefix and are uppercased, while ids that already have one are
     * sent as they are. An item that throws is left out of the body.
     */
    @SuppressLint("ConstantLocale")
    protected String getRequestJSON(ArrayList<DMPHistoryItem> itemsToBeUploaded) {
        DMPApplication application = DMPApplication.getInstance();
        final String requestAnPrefix = application.getString(R.string.dmp_an_prefix);
        JSONArray jsonArray = new JSONArray();

        for (DMPHistoryItem item : itemsToBeUploaded) {
            try {
                JSONObject itemJson = new JSONObject();
                String syvirexId = item.getSyvirexId();

                // Inject the requestAnPrefix as required by the server
                if (!syvirexId.contains(":")) {
                    syvirexId = (requestAnPrefix + syvirexId).toUpperCase();
                }
                itemJson.put("eventType", "OPEN_ITEM");
                itemJson.put("itemId", syvirexId);
                itemJson.put("itemName", item.title);
                itemJson.put("userLocalTime", FMSDate.iso8601StringFromDate(item.lastAccessTime));
                jsonArray.put(itemJson);
            } catch (Exception e) {
                // continue looping for more items...
            }
        }

        return jsonArray.toString();
    }

    public void pushToServer(@Nullable Runnable finalTask) {
        Thread thread = new Thread(() -> pushToServerSynchronized(finalTask));
        thread.start();
    }

    // This method must run on a worker thread
    private synchronized void pullFromServerSynchronized(@Nullable Runnable finalTask) {
        FMSLog.i("DMPHistoryStorage.pullFromServerSynchronized()");

        // When its clear that an account isn't set up correctly or context is kaput, don't do anything. This is ok.
        if (!accountHelper.isAuth0PUAAccount()){
            return;
        }
        DMPApplication application = DMPApplication.getInstance();
        if (!FMSUtils.isOnline()) {
            return;
        }

        // Build the HTTP GET Request
        OkHttpClient client = application.sharedHttpClient();
        Request.Builder builder = new Request.Builder();
        // The count is appended to the download URL, asking for at most MAX_HISTORY_SIZE items.
        String requestURL = application.getString(R.string.syvirex_history_download_url) + MAX_HISTORY_SIZE;
        builder.url(requestURL);
        builder.get();
        Request request = builder.build();

        // Call history download service
        Response response;
        try {
            response = client.newCall(request).execute();
            String Json;
            try (ResponseBody responseBody = response.body()) {
                Json = responseBody.string();
            }

            if (response.isSuccessful()) {
                // A non-success response leaves the history unchanged. The pulled list is only set
                // in memory here and reaches the preference on the next save.
                setHistory(processResponse(Json));
                if (finalTask != null) {
                    finalTask.run();
                }
                FMSLog.i("DMPHistoryStorage.pullFromServerSynchronized() completed successfully");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @SuppressLint("ConstantLocale")
    protected ArrayList<DMPHistoryItem> processResponse(String Json) {
        // Build list of DMPHistoryItem objects from the JSON array returned by the api call
        ArrayList<DMPHistoryItem> newHistoryArray = new ArrayList<>();
        try {
            DMPApplication application = DMPApplication.getInstance();
            JSONArray jsonArray = new JSONArray(Json);
            // Walk the JSON array from its last entry to its first, giving each
            // item a later access time than the one before.
            Date lastAccessTime = FMSDate.distantPast();
            // Items are walked last to first, and each matched one gets a time 10 minutes after
            // the previous. The first JSON item therefore becomes the newest and sits at the end.
            // For three matched items, index 2 gets distantPast, index 1 +10 min and index 0 +20
            // min.
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String syvirexId = jsonObject.getString("itemId");

                // The server returns ids back as "NZEWdM:docid" which must be stripped.
                // Take the last portion of the string as the syvirexId.
                if (syvirexId.contains(":")) {
                    String temp[] = syvirexId.split(":");
                    syvirexId = temp[temp.length - 1];
                }

                // We need a DMPDocumentId MessagePacked ID -- try to recreate it from the syvirexId and supported contentIds
                for (String configId : application.getContentIds()) {
                    // The first content id giving a nonzero packed id wins. An id matching none is
                    // skipped without advancing the time.
                    DMPDocumentId syvirexDocumentId = new DMPDocumentId(configId, syvirexId);
                    int packedId = syvirexDocumentId.getPackedId();
                    if (packedId == 0) {
                        continue;
                    }

                    // Use the recreated DMPDocumentId in the matching dmpConfig
                    DMPHistoryItem historyItem = new DMPHistoryItem();
                    historyItem.syvirexId = syvirexId;
                    historyItem.contentId = configId;
                    historyItem.documentId = syvirexDocumentId.getPackedId();
                    historyItem.hasSynced = true;
                    historyItem.title = DMPConcordanceDBRequestGetter.getTitleForDocument(syvirexDocumentId);
                    historyItem.lastAccessTime = lastAccessTime;
                    lastAccessTime = new Date(lastAccessTime.getTime() + 10 * 60 * 1000);

                    // Avoid duplicated doc entries
                    if (!newHistoryArray.contains(historyItem)) {
                        newHistoryArray.add(historyItem);
                    }
                    break;
                }
            }

            // Now fill out newHistoryArray with any locally stored History not yet sync'd
            for (DMPHistoryItem historyItem : historyArray) {
                // Unsynced local items replace any server copy and go to the end, so they are kept
                // until they have been pushed.
                if (!historyItem.hasSynced) {
                    newHistoryArray.remove(historyItem);
                    newHistoryArray.add(historyItem);
                }
            }

        } catch (Exception e) {
            FMSLog.e("DMPHistoryStorage.processResponse() failed", e);
            // Any failure keeps a copy of the current history, so a bad response does not wipe it.
            return new ArrayList<>(historyArray);
        }
        return newHistoryArray;
    }

    public void pullFromServer(@Nullable Runnable finalTask) {
        Thread thread = new Thread(() -> pullFromServerSynchronized(finalTask));
        thread.start();
    }

    private synchronized void saveHistorySynchronized() {
        if (historyArray != null) {

            // If the historyArray is larger than the max, prune it to the last submitted values
            int historyArraySize = historyArray.size();
            // New items are appended, so this keeps the newest entries at the end. With 45 items,
            // indices 5 to 44 are kept.
            if (historyArraySize > MAX_HISTORY_SIZE) {
                List<DMPHistoryItem> pruned = historyArray.subList(historyArraySize - MAX_HISTORY_SIZE, historyArraySize);
                historyArray = new ArrayList<>(pruned);
            }

            // save current docs in historyArray to shared preferences
            Gson gson = new Gson();
            JsonElement element = gson.toJsonTree(historyArray, new TypeToken<List<DMPHistoryItem>>() {}.getType());
            JsonArray jsonArray = element.getAsJsonArray();
            String jsonarray = jsonArray.toString();
            docHistoryPref.set(jsonarray);

            // Every save starts a push and pull.
            pushAndPull();
        }
    }

    private void saveHistory() {
        // Each save runs on its own thread, and the synchronized body serialises them.
        Thread thread = new Thread(() -> saveHistorySynchronized());
        thread.start();
    }
}
