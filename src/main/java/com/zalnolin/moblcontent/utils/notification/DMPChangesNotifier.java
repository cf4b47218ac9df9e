/*
 * Posts Android notifications for practice-changing updates to the bookmarked documents of one
 * content id, then marks every change as notified. notifyChanges maps each packed bookmark id to a
 * syvirex id and queries the changes database for matching changes, newest first. In that query,
 * 'ppc' entries older than the metadata threshold are downgraded. It sends one notification per
 * unnotified 'ppc' change and adds a group summary when more than one was sent. If the
 * RecentUpdateNotifications setting is off, it only marks the changes. Notifiers are cached per
 * content id in a static map.
 */
package com.zalnolin.moblcontent.utils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.DMPChangesDatabase;
import com.zalnolin.moblcontent.data.MCBookmarkStorage;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.google.firebase.messaging.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class DMPChangesNotifier {

    public final String contentId;

    public final DeviceInfo recentUpdateNotifications;
    public final MCBookmarkStorage bookmarkStorage;
    public final MCDatabaseHelper dbHelper;

    /**
     * Map from content id to notifier, created lazily on the first lookup.
     */
    public static HashMap instances;
    /**
     * Id for the next posted notification, starting at 100000. It is incremented on every post, so
     * ids differ within the process.
     */
    public static int count = 100000;

    /**
     * Returns the cached notifier for contentId, building and storing one on the first request for
     * that id.
     */
    public static DMPChangesNotifier getInstanceForContentId(String contentId) {
        if (DMPChangesNotifier.instances == null) {
            DMPChangesNotifier.instances = new HashMap();
        }

        if (DMPChangesNotifier.instances.get(contentId) == null) {
            DMPChangesNotifier.instances.put(contentId, new DMPChangesNotifier(contentId));
        }

        return (DMPChangesNotifier) DMPChangesNotifier.instances.get(contentId);
    }

    public DMPChangesNotifier(String contentId) {
        this.contentId = contentId;

        Store store = Store.getInstance();
        // Its get() result decides whether notifyChanges posts anything or only marks changes.
        this.recentUpdateNotifications = new DeviceInfo(3, store.store, "RecentUpdateNotifications", false);
        this.bookmarkStorage = MCBookmarkStorage.getInstance();
        this.dbHelper = MCDatabaseHelper.getInstanceForContentId(contentId);
    }

    public final void notifyChanges(MCApplication application) {
        DMPChangesDatabase db = DMPChangesDatabase.getInstanceForContentId(this.contentId);
        // Even when disabled, all changes are marked notified, so turning the setting on later
        // never posts them, because notified changes are skipped.
        if (!this.recentUpdateNotifications.get()) {
            db.database.execSQL("update changes set has_notified = 1");
            return;
        }

        // One random group key per call, so all notifications from this run stack under the same
        // summary.
        String groupKey = UUID.randomUUID().toString();

        ArrayList documentIds = this.bookmarkStorage.getAllDocumentIds();
        ArrayList syvirexIds = new ArrayList();

        // Converts document ids (type in the high byte, document id in the low 24 bits) to syvirex ids
        for (Object obj : documentIds) {
            int documentId = (Integer) obj;
            // Example: 0x01000123 gives type 1 and, after the mask, document id 0x123 = 291.
            int type = (Integer) documentId >>> 24;

            documentId = (Integer) documentId & 0xFFFFFF;

            SQLiteDatabase dbConnection = dbHelper.getDatabase();
            String[] args = { Integer.toString(documentId), Integer.toString(type) };
            Cursor c = dbConnection.rawQuery("SELECT syvirex_id FROM document WHERE document_id = ? and type = ?;", args);

            // An unmatched document adds an empty string. This keeps syvirexIds index-aligned with
            // documentIds, which the title lookup relies on.
            String syvirexId = "";
            if (c != null) {
                if (c.moveToFirst()) {
                    syvirexId = c.getString(0);
                }
                c.close();
            }
            syvirexIds.add(syvirexId);
        }

        String[] quotedIds = (String[]) syvirexIds.toArray(new String[0]);
        for (int i = 0; i < quotedIds.length; i++) {
            // Turns each id into an SQL string literal for the IN list, with inner quotes doubled;
            // for example, a'b becomes 'a''b'.
            quotedIds[i] = "'" + String.valueOf(quotedIds[i]).replace("'", "''") + "'";
        }

        // Priority of each change to these documents, newest first; practice-changing
        // updates older than the threshold are treated as standard
        String query = "with changes_with_ppc_downgrade as (\n  select uid, date, syvirex_id, description, version, anchor, is_viewed, has_notified, update_type, case when\n    update_priority = 'ppc'\n    then case when\n      date < date('now', (select printf('-%d days', value) from metadata where key = 'ppc-threshold')) \n      then 'standard' \n      else 'ppc' end\n     \n    else update_priority end\n   as update_priority \n  from changes \n)\n  select uid, update_priority, date from changes_with_ppc_downgrade where syvirex_id in ("
                + FMSUtils.join(",", quotedIds) + ") order by date desc;";

        Map<String, String> uids = null;
        Cursor uidCursor = db.database.rawQuery(query, null);
        if (uidCursor != null) {
            // A LinkedHashMap keeps the newest-first order of the query. If a uid repeats, it
            // keeps its first position and takes the last priority read.
            uids = new LinkedHashMap<>(uidCursor.getCount());
            // Guarded by moveToFirst, so an empty result leaves the map empty rather than reading
            // a missing row.
            if (uidCursor.moveToFirst()) {
                do {
                    uids.put(uidCursor.getString(0), uidCursor.getString(1));
                    uidCursor.moveToNext();
                } while (!uidCursor.isAfterLast());
            }
            uidCursor.close();
        }

        HashMap titles = new HashMap();
        int numNotifications = 0;
        for (String uid : uids.keySet())
        {
            // Only changes whose effective priority is still 'ppc' after the downgrade are
            // notified.
            if (uids.get(uid).equals("ppc")) {
                DMPChangesDatabase.Change change = db.dataForChange(uid);
                if (!change.hasNotified) {

                    String title = "";
                    // The title ends up as the one for the last of the change's syvirex ids that
                    // matches a bookmark; ids that are not bookmarked are skipped.
                    for (String syvirexId : (ArrayList<String>) change.syvirexIds) {
                        int index = syvirexIds.indexOf(syvirexId);
                        if (index == -1) {
                            continue;
                        }

                        // Titles are cached per syvirex id across changes, but only type 1
                        // documents query the article table.
                        if (!titles.containsKey(syvirexId)) {
                            int documentId = (Integer) documentIds.get(index);
                            int type = (Integer) documentId >>> 24;
                            if (type == 1) {
                                Cursor c = dbHelper.getDatabase().rawQuery("select title from article where article_id = ?", new String[]{ Integer.toString(documentId) });
                                if (c != null) {
                                    if (c.moveToFirst()) {
                                        title = c.getString(0);
                                        titles.put(syvirexId, title);
                                    }
                                    c.close();
                                }
                            }
                        }
                        // For other types, or when no row is found, the cache has no entry and
                        // title becomes null.
                        title = (String) titles.get(syvirexId);
                    }

                    sendNotification(application, groupKey, title, change.description, false);
                    // Marks this change right after posting, so the same change is not posted
                    // twice.
                    db.database.execSQL("update changes set has_notified = 1 where uid = ?", new String[]{ uid });
                    numNotifications++;
                }
            }
        }

        // The summary is posted only when at least two notifications went out. Its text joins
        // every cached title, one per line, in HashMap iteration order.
        if (numNotifications > 1) {
            sendNotification(application, groupKey, "Practice-Changing Updates", FMSUtils.join("\n", (String[]) titles.values().toArray(new String[0])), true);
        }

        // Also marks standard and downgraded changes, so they never produce a notification later.
        db.database.execSQL("update changes set has_notified = 1");
    }

    public static void sendNotification(MCApplication application, String groupKey, String title, String text, boolean hasGroupSummary) {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = application.getString(R.string.fms_appid);
        String appName = application.getString(R.string.app_name);
        // The channel id comes from the fms_appid string. Calling createNotificationChannel again
        // with an existing id does not create a second channel.
        NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);

        NotificationCompat.Builder b = new  NotificationCompat.Builder(application, channelId);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(application, MCMainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an MCMainActivity already on the stack instead
        // of starting another one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        resultIntent.putExtra("showChangesFragment", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, refreshed with the latest extras.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        application,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        // The shared group key ties the notifications together; only the summary call passes
        // hasGroupSummary as true.
        b.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(application.getResources(), R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(resultPendingIntent)

                .setGroup(groupKey)
                .setGroupSummary(hasGroupSummary);

        Notification notification = b.build();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // count++ gives each notification a fresh id, so a new post never replaces an earlier one.
        manager.notify(count++, notification);
    }
}
