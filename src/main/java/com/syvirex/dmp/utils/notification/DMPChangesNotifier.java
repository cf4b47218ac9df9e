/*
 * Turns downloaded change records for one content id into system notifications about the user's
 * bookmarked documents. notifyChanges maps each bookmarked database id to its syvirex id and asks
 * the changes database which changes touch those ids. It then posts one notification per
 * unnotified change of type ppc, titled with a cached article title, plus a grouped summary when
 * more than one is posted. One notifier is kept per content id.
 */
package com.syvirex.dmp.utils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.zalnolin.fmslib.FMSUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DMPChangesNotifier {
  private final String contentId;

  /**
   * Lazily created map from content id to its notifier. getInstanceForContentId adds an entry the
   * first time each id is requested.
   */
  private static HashMap<String, DMPChangesNotifier> instances = null;

  /**
   * Notification id counter shared by all notifiers. Starting at 100000 and incrementing on each
   * post gives every notification in one process its own id.
   */
  private static int count = 100000;

  DMPBookmarkStorage bookmarkStorage;
  DMPBooleanPreference recentUpdateNotifications;
  DMPDatabaseHelper dbHelper;

  private DMPChangesNotifier(String contentId) {
    this.contentId = contentId;
    recentUpdateNotifications = DMPDataModule.getInstance().provideRecentUpdateNotifications();
    bookmarkStorage = DMPBookmarkStorage.getInstance();
    dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
  }

  public static DMPChangesNotifier getInstanceForContentId(String contentId) {
    if (DMPChangesNotifier.instances == null) {
      DMPChangesNotifier.instances = new HashMap<>();
    }

    if (DMPChangesNotifier.instances.get(contentId) == null) {
      DMPChangesNotifier.instances.put(contentId, new DMPChangesNotifier(contentId));
    }

    return DMPChangesNotifier.instances.get(contentId);
  }

  /**
   * Example: dbId 0x01000005 gives type 1 and local id 5, so the query looks up the document row
   * with document_id 5 and type 1. Returns an empty string when the cursor is null or has no row.
   */
  private String getSyvirexId(Integer dbId) {
    // The top 8 bits hold the document type, the lower 24 bits the local document id
    int idType = dbId >>> 24;
    int localId = dbId & 0xFFFFFF;
    SQLiteDatabase db = dbHelper.getDatabase();

    String syvirexId = "";
    Cursor c = db.rawQuery("SELECT syvirex_id FROM document WHERE document_id = ? and type = ?;", new String[] { ((Integer)localId).toString(), Integer.toString(idType) });
    if (c != null) {
      if (c.moveToFirst()) {
        syvirexId = c.getString(0);
      }
      c.close();
    }

    return syvirexId;
  }

  private void sendNotification(Context context, String group, String title, String text, boolean isSummary) {
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Creating a channel whose id already exists does not add a second channel, so repeating this
    // on every post is harmless.
    String NOTIFICATION_CHANNEL_ID = context.getString(R.string.fms_appid);
    String channelName = context.getString(R.string.app_name);
    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
    notificationManager.createNotificationChannel(notificationChannel);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
    Intent intent = new Intent(context, DMPMainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("showChangesFragment", true);

    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent,
    // whose extras are refreshed on each post.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setContentTitle(title);
    builder.setContentText(text);
    builder.setSmallIcon(R.mipmap.ic_notification);
    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
    builder.setContentIntent(pendingIntent);

    builder.setGroup(group);
    builder.setGroupSummary(isSummary);

    Notification notification = builder.build();
    notification.flags |= 16;

    notificationManager.notify(count++, notification);
  }

  public void notifyChanges(Context context) {
    DMPChangesDatabase db = DMPChangesDatabase.getInstanceForContentId(contentId);

    if (recentUpdateNotifications.get()) {
      String group = UUID.randomUUID().toString();

      ArrayList<Integer> documentIds = bookmarkStorage.getAllDocumentIds();
      // syvirexIds is built in step with documentIds, so an index in one locates the matching
      // entry in the other. Unmatched ids become empty strings.
      ArrayList<String> syvirexIds = new ArrayList<>();
      for (Integer dbId: documentIds) {
        syvirexIds.add(getSyvirexId(dbId));
      }

      Map<String, String> changeIds = db.changesForDocumentIds(syvirexIds);

      HashMap<String, String> articleTitles = new HashMap<>();
      int notifications = 0;

      for (String changeId: changeIds.keySet()) {
        String changeType = changeIds.get(changeId);

        // Only changes of type ppc are posted. The next check also skips changes whose hasNotified
        // is set.
        if (!changeType.equals("ppc")) continue;

        DMPChangesDatabase.Change change = db.dataForChange(changeId);
        if (change.hasNotified) continue;

        String title = "";
        // title ends as the title of the last bookmarked id in the change. If that document is not
        // type 1 or has no article row, the map lookup yields null.
        for (String syvirexId: change.syvirexIds) {
          int index = syvirexIds.indexOf(syvirexId);

          if (index != -1) {
            // Found titles are cached per syvirex id, so a document shared by several changes is
            // queried once per run.
            if (!articleTitles.containsKey(syvirexId)) {
              Integer documentId = documentIds.get(index);
              int docIdType = documentId >>> 24;
              String articleTitle = "";

              if (docIdType == 1) {
                SQLiteDatabase dmpDb = dbHelper.getDatabase();
                Cursor c = dmpDb.rawQuery("select title from article where article_id = ?", new String[] { documentId.toString() });
                if (c != null) {
                  if (c.moveToFirst()) {
                    articleTitle = c.getString(0);
                    articleTitles.put(syvirexId, articleTitle);
                  }
                  c.close();
                }
              }
            }

            title = articleTitles.get(syvirexId);
          }
        }
        boolean isSummary = false;
        sendNotification(context, group, title, change.description, isSummary);
        db.didNotifyForUid(changeId);
        notifications++;
      }
      // A summary is posted only for two or more changes. Its text lists each cached title once
      // per line, in HashMap order. Example: three posted changes touching two articles give a
      // two-line summary.
      if (notifications > 1) {
        String[] array = {};
        Collection<String> titles = articleTitles.values();
        String notificationTitles = FMSUtils.join(titles.toArray(array), "\n");
        boolean isSummary = true;
        sendNotification(context, group, "Practice-Changing Updates", notificationTitles, isSummary);
      }
    }

    // This runs even when the preference is off or nothing was posted.
    db.markAllAsNotified();
  }
}
