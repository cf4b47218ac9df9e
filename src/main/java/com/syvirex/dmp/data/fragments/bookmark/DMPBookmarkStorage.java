/*
 * Keeps the user's bookmarks on the device and syncs them with a server bookmark endpoint. At
 * construction, the bookmark list and a queue of pending follow/unfollow actions are loaded from
 * two string preferences. addToBookmarks and deleteFromBookmarks change both lists, and
 * saveToSharedMemory writes them back as JSON. Each change calls uploadActions, which sends every
 * queued action on a background thread, drops those the server accepted, saves, and then calls
 * downloadBookmarks. downloadBookmarks replaces the local list with the server's and re-applies
 * the actions still pending on top, with both lists guarded by the instance's monitor.
 */
package com.syvirex.dmp.data.fragments.bookmark;

import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.zalnolin.fmslib.FMSDate;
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

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DMPBookmarkStorage {

    private static DMPBookmarkStorage instance;

    /**
     * Lazily creates the single instance on first call; later calls return that same object, and
     * its construction already starts a sync.
     */
    public static DMPBookmarkStorage getInstance() {
        if (instance == null) {
            instance = new DMPBookmarkStorage();
        }

        return instance;
    }

    /**
     * Bookmark list handed to callers; it is replaced wholesale by setBookmarks after each
     * successful download.
     */
    private ArrayList<DMPBookmark> bookmarks;
    /**
     * Queue of follow/unfollow requests not yet accepted by the server, persisted so they survive
     * restarts and are retried on the next upload.
     */
    private ArrayList<DMPBookmarkAction> actions;

    /**
     * These field initializers run before the constructor body, so the preferences exist by the
     * time readBookmarks and readActions use them.
     */
    DMPStringPreference bookmarkPref = DMPDataModule.getInstance().provideBookmarksPreferences();
    DMPStringPreference actionsPref = DMPDataModule.getInstance().provideBookmarkActionsPreferences();

    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

    /**
     * Source-only int constants marking whether a queued action is a follow (0) or an unfollow
     * (1).
     */
    @androidx.annotation.IntDef({ACTION_FOLLOW, ACTION_UNFOLLOW})
    @Retention(RetentionPolicy.SOURCE)
    @interface Action {}
    private static final int ACTION_FOLLOW = 0;
    private static final int ACTION_UNFOLLOW = 1;

    /**
     * One queued server request; Gson stores and restores it through actionsPref, including the
     * nested bookmark.
     */
    private static class DMPBookmarkAction {
        DMPBookmark bookmark;
        @Action
        int action;
        @DMPBookmarkNotificationType
        int notificationType;

        /**
         * Follow request: the notification type is sent to the server as subscriptionType.
         */
        DMPBookmarkAction(DMPBookmark bookmark, @DMPBookmarkNotificationType int notifyType) {
            this.bookmark = bookmark;
            this.action = ACTION_FOLLOW;
            this.notificationType = notifyType;
        }

        /**
         * Unfollow request: notificationType keeps its default of 0, which is never read because
         * the DELETE body carries only the id.
         */
        DMPBookmarkAction(DMPBookmark bookmark) {
            this.bookmark = bookmark;
            this.action = ACTION_UNFOLLOW;
        }

        /**
         * Maps the notification type to the server's string; any value other than 0 or 1 falls
         * through to PRACTICE_CHANGING_UPDATES.
         */
        public String notificationTypeToString() {
            if (this.notificationType == FOLLOW_NO_EMAILS) {
                return "FOLLOW_NO_EMAILS";
            } else if (this.notificationType == ALL_TOPIC_UPDATES) {
                return "ALL_TOPIC_UPDATES";
            } else {
                return "PRACTICE_CHANGING_UPDATES";
            }
        }
    }

    private DMPBookmarkStorage() {
        // load bookmarks and actions from disk
        setBookmarks(readBookmarks());
        // Both lists must be set before uploadActions, since it reads the action queue at once.
        setActions(readActions());

        // if applicable, upload any pending actions first, and then pull down a fresh list of bookmarks from the server
        uploadActions();
    }

    private ArrayList<DMPBookmarkAction> getActions() {
        synchronized (this) {
            return actions;
        }
    }

    private void setActions(ArrayList<DMPBookmarkAction> actions) {
        synchronized (this) {
            this.actions = actions;
        }
    }

    /**
     * Returns an empty list, never null, when the record is missing, blank, an empty array or
     * unparseable, so callers can add to it without checks.
     */
    private ArrayList<DMPBookmarkAction> readActions() {
        ArrayList<DMPBookmarkAction> bookmarks = new ArrayList<>();

        try {
            String bookmarkJson;
            Gson gson = new Gson();

            bookmarkJson = actionsPref.get();

            if (!TextUtils.isEmpty(bookmarkJson)) {
                DMPBookmarkAction[] historyitems = gson.fromJson(bookmarkJson, DMPBookmarkAction[].class);

                if (historyitems != null && historyitems.length > 0) {
                    bookmarks = new ArrayList<>(Arrays.asList(historyitems));
                }
            }
        } catch (Exception e) {
            // ArrayList was not actually serialized as Json -- SharedPreferences record is probably bad
        }

        return bookmarks;
    }

    /**
     * Returns the live list rather than a copy, so a caller's edits show up in the next save.
     */
    public ArrayList<DMPBookmark> getBookmarks() {
        synchronized (this) {
            return bookmarks;
        }
    }

    private void setBookmarks(ArrayList<DMPBookmark> bookmarks) {
        synchronized (this) {
            this.bookmarks = bookmarks;
        }
    }

    /**
     * Any parse failure yields an empty list. After parsing, older records lacking ids are
     * upgraded in place: contentId defaults to the app's default content id, and syvirexId is then
     * derived from that content id and the document id.
     */
    private ArrayList<DMPBookmark> readBookmarks() {
        ArrayList<DMPBookmark> bookmarks = new ArrayList<>();

        try {
            String bookmarkJson;
            Gson gson = new Gson();

            bookmarkJson = bookmarkPref.get();

            if (bookmarkJson == null) {
                return bookmarks;
            } else {
                DMPBookmark[] historyitems = gson.fromJson(bookmarkJson, DMPBookmark[].class);

                if (historyitems != null && historyitems.length > 0) {
                    bookmarks = new ArrayList<>(Arrays.asList(historyitems));
                } else {
                    return bookmarks;
                }
            }
        } catch (Exception e) {
            // ArrayList was not actually serialized as Json -- SharedPreferences record is probably bad
            return bookmarks;
        }

        // Failures while filling ids are swallowed, so bookmarks already read are still returned,
        // even if only some of them were upgraded.
        try {
            // Fill in a missing contentId and syvirexId on stored bookmarks
            String defaultContentId = DMPApplication.getInstance().getDefaultContentId();

            for (DMPBookmark bookmark : bookmarks) {
                if (bookmark.getContentId() == null) {
                    bookmark.setContentId(defaultContentId);
                }

                if (bookmark.getSyvirexId() == null) {
                    bookmark.setSyvirexId(new DMPDocumentId(bookmark.getContentId(), bookmark.getDocumentId()).getSyvirexId());
                }
            }
        } catch (Exception e) {

        }

        return bookmarks;
    }

    /**
     * Updates the local list and queue first and saves, so the bookmark shows and persists even if
     * the upload fails or the device is offline.
     */
    public synchronized void addToBookmarks(DMPBookmark item, @DMPBookmarkNotificationType  int notificationType) {
        getBookmarks().add(item);
        DMPBookmarkAction actionItem = new DMPBookmarkAction(item, notificationType);
        getActions().add(actionItem);
        saveToSharedMemory();
        uploadActions();
    }

    /**
     * Membership uses the list's equals-based lookup on DMPBookmark.
     */
    public boolean contains(DMPBookmark item) {
        return getBookmarks().contains(item);
    }

    /**
     * Matches on contentId and documentId rather than equals. Only the last matching entry is
     * removed, so earlier duplicates stay.
     */
    public synchronized void deleteFromBookmarks(DMPBookmark bmitem) {
        ArrayList<DMPBookmark> items = getBookmarks();
        int toDelete = -1;

        // Iterate to find the last bookmark with a matching id
        for (int i = 0; i < items.size(); i++) {
            DMPBookmark item = items.get(i);
            if (item.getContentId().equals(bmitem.getContentId()) && item.getDocumentId() == bmitem.getDocumentId()) {
                toDelete = i;
            }
        }

        if (toDelete != -1) {
            items.remove(toDelete);
        }

        // The unfollow is queued even when no local entry matched, so the server is still told to
        // drop it.
        DMPBookmarkAction actionItem = new DMPBookmarkAction(bmitem);
        getActions().add(actionItem);

        saveToSharedMemory();
        uploadActions();
    }

    /**
     * Uploads run only if there is something queued, the account qualifies and the device is
     * online; otherwise it goes straight to a download, which checks the same account and network
     * conditions itself.
     */
    private void uploadActions() {
        DMPApplication application = DMPApplication.getInstance();
        if (!getActions().isEmpty() && accountHelper.isAuth0PUAAccount() && FMSUtils.isOnline()) {
            Thread thread = new Thread(() -> {
                OkHttpClient client = application.sharedHttpClient();

                ArrayList<DMPBookmarkAction> actions;
                // Works on a copy taken under the lock, so requests don't hold the monitor and
                // removals from the real queue don't disturb this loop.
                synchronized (DMPBookmarkStorage.this) {
                    actions = new ArrayList<>(getActions());
                }
                for (DMPBookmarkAction action : actions) {
                    if (action == null) {
                        continue;
                    }
                    Request.Builder builder = new Request.Builder();
                    if (action.action == ACTION_FOLLOW) {
                        try {
                            JSONObject json = new JSONObject();
                            // Ids are sent lowercase; downloadBookmarks uppercases them on the way
                            // back.
                            json.put("id", action.bookmark.getSyvirexId().toLowerCase());
                            json.put("subscriptionType", action.notificationTypeToString());
                            builder.url(application.getString(R.string.syvirex_bookmarks_url));
                            builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));
                            Request request = builder.build();
                            Response response = client.newCall(request).execute();

                            if (response.isSuccessful()) {
                                synchronized (DMPBookmarkStorage.this) {
                                    // DMPBookmarkAction does not override equals, so this removes
                                    // this exact queued object; failed actions stay queued for the
                                    // next upload.
                                    getActions().remove(action);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else { // ACTION_UNFOLLOW
                        try {
                            JSONObject json = new JSONObject();
                            json.put("id", action.bookmark.getSyvirexId().toLowerCase());
                            builder.url(application.getString(R.string.syvirex_bookmarks_url));
                            // Unfollow uses DELETE with a JSON body on the same URL as the follow
                            // POST.
                            builder.delete(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()));
                            Request request = builder.build();
                            Response response = client.newCall(request).execute();

                            if (response.isSuccessful()) {
                                synchronized (DMPBookmarkStorage.this) {
                                    getActions().remove(action);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Force the get to occur at the end of the thread
                saveToSharedMemory();
                // Runs on the upload thread after every request has finished, so the fetched list
                // already reflects the actions the server accepted.
                downloadBookmarks();
            });
            thread.start();
        } else {
            // Nothing to upload; just refresh the bookmarks
            downloadBookmarks();
        }
    }

    /**
     * Fetches the full server list on a new thread and rebuilds local bookmarks from it. Any
     * exception is swallowed, leaving the current list unchanged.
     */
    public void downloadBookmarks() {
        DMPApplication application = DMPApplication.getInstance();
        if (accountHelper.isAuth0PUAAccount() && FMSUtils.isOnline()){
            Thread thread = new Thread(() -> {
                try {
                    OkHttpClient client = application.sharedHttpClient();
                    Request.Builder builder = new Request.Builder();
                    builder.url(application.getString(R.string.syvirex_bookmarks_url));
                    builder.get();
                    Request request = builder.build();
                    Response response = client.newCall(request).execute();

                    String jsonData;
                    // The body is read and closed before the status check.
                    try (ResponseBody responseBody = response.body()) {
                        jsonData = responseBody.string();
                    }

                    if (response.isSuccessful()) {
                        // build bookmark list from server response
                        Date date = FMSDate.distantPast();
                        JSONArray jsonArray = new JSONObject(jsonData).getJSONArray("items");
                        ArrayList<DMPBookmark> newBookmarks = new ArrayList<>();

                        // Walks the server array backwards, so the last server item gets the
                        // earliest date and each later-kept item a date 10 minutes after it.
                        for (int i = jsonArray.length() - 1; i >= 0; i--) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            try {
                                // The server can return ids back as "NZEWdM:docid" which must be stripped. Take the last portion.
                                String syvirexId = json.getString("id");
                                // Example: "a:b:X1" splits to [a, b, X1] and keeps "X1", which is
                                // then uppercased.
                                if (syvirexId.contains(":")) {
                                    String temp[] = syvirexId.split(":");
                                    syvirexId = temp[temp.length - 1];
                                }
                                syvirexId = syvirexId.toUpperCase();

                                // We need a DMPDocumentId MessagePacked ID -- try to recreate it from the syvirexId and supported contentIds
                                for (String configId : DMPApplication.getInstance().getContentIds()) {
                                    DMPDocumentId documentId = new DMPDocumentId(configId, syvirexId);
                                    int id = documentId.getPackedId();
                                    // A packed id of 0 is treated as no match for this content id,
                                    // so the next one is tried; break keeps the first match only.
                                    // Items no content id resolves are dropped.
                                    if (id != 0) {
                                        // Use the recreated DMPDocumentId ID in the matching dmpConfig
                                        String title = DMPConcordanceDBRequestGetter.getTitleForDocument(documentId);
                                        DMPBookmark bookmarkItem = new DMPBookmark(documentId, title, date);
                                        // 10*60*1000 = 600000 ms. Example: the first kept item has
                                        // the distant-past date, and the second gets that date
                                        // plus 10 minutes.
                                        date = new Date(date.getTime() + 10*60*1000);
                                        try {
                                            // Removing first leaves only one copy of an equal
                                            // bookmark, placed at the end.
                                            newBookmarks.remove(bookmarkItem);
                                            newBookmarks.add(bookmarkItem);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Pending actions are replayed in queue order, so the last one for a
                        // bookmark decides. Example: follow then unfollow of X adds X, then
                        // removes it, leaving X absent even if the server still lists it.
                        synchronized (DMPBookmarkStorage.this) {
                            // keep local changes that have not reached the server yet
                            for (DMPBookmarkAction pending : getActions()) {
                                if (pending == null) {
                                    continue;
                                }
                                newBookmarks.remove(pending.bookmark);
                                if (pending.action == ACTION_FOLLOW) {
                                    newBookmarks.add(pending.bookmark);
                                }
                            }
                            // The list is swapped and saved while the lock is held, so no add or
                            // delete can slip in between the merge and the save.
                            setBookmarks(newBookmarks);
                            saveToSharedMemory();
                        }
                    }
                } catch (Exception e) {
                }
            });
            thread.start();
        }
    }

    /**
     * Writes both lists as JSON arrays in their own preferences; synchronized so the two snapshots
     * match.
     */
    private synchronized void saveToSharedMemory() {

        Gson gson = new Gson();
        JsonElement element = gson.toJsonTree(getBookmarks(), new TypeToken<List<DMPBookmark>>() {}.getType());

        // Gson turns a null list into JsonNull, so in that case the stored record is left as it
        // was.
        if (element.isJsonArray()) {
            JsonArray jsonArray = element.getAsJsonArray();
            String jsonarray = jsonArray.toString();
            bookmarkPref.set(jsonarray);
        }

        element = gson.toJsonTree(getActions(), new TypeToken<List<DMPBookmarkAction>>() {}.getType());

        if (element.isJsonArray()) {
            JsonArray jsonArray = element.getAsJsonArray();
            String jsonarray = jsonArray.toString();
            actionsPref.set(jsonarray);
        }
    }

    /**
     * Builds a new list of document ids on each call and returns an empty list if bookmarks were
     * never set.
     */
    public ArrayList<Integer> getAllDocumentIds() {
        ArrayList<Integer> list = new ArrayList<>();
        if (bookmarks != null) {
            for (DMPBookmark item : bookmarks) {
                list.add(item.getDocumentId());
            }
        }
        return list;
    }

    /**
     * Notification choices for a follow, sent as strings by notificationTypeToString.
     */
    @androidx.annotation.IntDef({FOLLOW_NO_EMAILS, ALL_TOPIC_UPDATES, PRACTICE_CHANGING_UPDATES})
    @Retention(RetentionPolicy.SOURCE)
    @interface DMPBookmarkNotificationType {}
    public static final int FOLLOW_NO_EMAILS = 0;
    public static final int ALL_TOPIC_UPDATES = 1;
    public static final int PRACTICE_CHANGING_UPDATES = 2;
}
