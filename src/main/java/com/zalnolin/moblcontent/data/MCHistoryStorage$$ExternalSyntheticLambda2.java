/*
 * Runnable whose action code picks one of two jobs. Code 0 uploads the history items that an
 * MCHistoryStorage has not yet synced and then runs the pull task it was given. Any other code
 * deletes one conversation from a DMXDynaAIHistory. Both jobs block on network calls. Because
 * owner and argument are untyped and cast per action, the code must be paired with matching
 * objects, or the cast throws ClassCastException.
 */
package com.zalnolin.moblcontent.data;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIConversationResponse;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.MCApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import kotlin.UnsignedKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Request$Builder;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// action 0: push unsynced history, otherwise: delete a DynaAI conversation.
public final class MCHistoryStorage$$ExternalSyntheticLambda2 implements Runnable {
   public final int action;
   public final Object owner;
   public final Object argument;

   public MCHistoryStorage$$ExternalSyntheticLambda2(int action, Object owner, Object argument) {
      this.action = action;
      this.owner = owner;
      this.argument = argument;
   }

   public final void run() {
      switch (this.action) {
         case 0: {
            MCHistoryStorage storage = (MCHistoryStorage) this.owner;
            MCHistoryStorage$$ExternalSyntheticLambda0 pull = (MCHistoryStorage$$ExternalSyntheticLambda0) this.argument;
            FMSLog.i("MCHistoryStorage.pushToServer()");
            // Ineligible accounts and offline devices only log and return. The pull therefore runs
            // from here only when there is nothing to push or the push succeeded.
            if (storage.accountHelper.isAuth0PUAAccount()) {
               int clinit = MCApplication.$r8$clinit;
               MCApplication app = MCApplication.getInstance();
               if (FMSUtils.isOnline()) {
                  OkHttpClient client = app.sharedHttpClient();
                  Request$Builder builder = new Request$Builder();
                  builder.url(app.getString(R.string.syvirex_history_upload_url));
                  ArrayList unsynced = new ArrayList<>();
                  // Unsynced items are copied out under the storage's lock so that the upload
                  // below runs without holding it. Items added by addToHistory during the upload
                  // stay unsynced and go out on the next push.
                  synchronized(storage) {
                     for (MCHistoryStorage$MCHistoryItem item : (ArrayList<MCHistoryStorage$MCHistoryItem>) storage.historyArray) {
                        if (!item.hasSynced) {
                           unsynced.add(item);
                        }
                     }
                  }

                  if (unsynced.isEmpty()) {
                     FMSLog.i("MCHistoryStorage.pushToServer() nothing to push.");
                     // With nothing to upload, the pull task is run directly on this thread. Its
                     // code 0 then starts another thread for the download.
                     pull.run();
                  } else {
                     JSONObject payload = new JSONObject();
                     // Each unsynced item becomes one OPEN_ITEM event carrying its moblId, its
                     // title, an empty section title and its last access time in ISO 8601 form.
                     try {
                        JSONArray events = new JSONArray();
                        for (MCHistoryStorage$MCHistoryItem item : (ArrayList<MCHistoryStorage$MCHistoryItem>) unsynced) {
                           JSONObject event = new JSONObject();
                           JSONObject section = new JSONObject();
                           section.put("title", "");
                           JSONObject article = new JSONObject();
                           article.put("id", item.moblId());
                           article.put("title", item.title());
                           article.put("section", section);
                           event.put("article", article);
                           event.put("eventType", "OPEN_ITEM");
                           event.put("prevSearchTerm", "");
                           event.put("timestamp", FMSDate.iso8601StringFromDate(item.lastAccessTime()));
                           events.put(event);
                        }
                        payload.put("items", events);
                     } catch (Exception ignored) {
                     }

                     String json = payload.toString();
                     Pattern pattern = MediaType.TYPE_SUBTYPE;
                     // The payload is posted as a UTF-8 JSON body.
                     builder.method("POST",
                             RequestBody.create(json, UnsignedKt.parse("application/json; charset=utf-8")));
                     Request request = builder.build();

                     try {
                        Response response = client.newCall(request).execute();
                        // Only a 2xx response marks items as synced. The copied list holds the
                        // same item objects that were in historyArray when it was copied, so the
                        // flags show up there.
                        if (response.isSuccessful()) {
                           Iterator iterator = unsynced.iterator();
                           while (iterator.hasNext()) {
                              ((MCHistoryStorage$MCHistoryItem) iterator.next()).hasSynced = true;
                           }

                           // Saving with push false persists the flags without starting another
                           // push-and-pull cycle. The pull then follows on this thread.
                           storage.saveHistorySynchronized(false);
                           FMSLog.i("MCHistoryStorage.pushToServer() completed successfully.");
                           pull.run();
                        } else {
                           // On a failed status nothing is marked and no pull runs, so the same
                           // items are sent again on the next push.
                           FMSLog.e("MCHistoryStorage.pushToServer() failed: " + response.code);
                        }
                     } catch (Throwable e) {
                        FMSLog.log("MCHistoryStorage.pushToServer() failed", 1, e);
                     }
                  }
               } else {
                  FMSLog.i("MCHistoryStorage.pushToServer() device is offline.");
               }
            } else {
               FMSLog.i("MCHistoryStorage.pushToServer() account is not eligible for history pushing.");
            }
            return;
         }
         default: {
            DMXDynaAIHistory history = (DMXDynaAIHistory) this.owner;
            int clinit = MCApplication.$r8$clinit;
            MCApplication app = MCApplication.getInstance();
            DMXDynaAIConversationResponse conversation = (DMXDynaAIConversationResponse) this.argument;
            // The conversation is identified by the id on its first item, so items must not be
            // empty.
            String conversationId = conversation.items[0].conversationId;
            Request request = history.requestForConversationOperation(conversationId, true);
            OkHttpClient client = app.newDynaAIHttpClient();

            try {
               Response response = client.newCall(request).execute();
               try {
                  // The conversation is removed from the local list only on success. Any other
                  // status just logs the code and keeps it.
                  if (response.isSuccessful()) {
                     history.conversations.remove(conversation);
                     FMSLog.i("DMXDynaAIHistory: Deleted conversation " + conversationId);
                  } else {
                     FMSLog.i("DMXDynaAIHistory: Delete failed with code " + response.code);
                  }
               } catch (Throwable e) {
                  // Closes the response whether or not handling throws, attaching any close
                  // failure as suppressed, in the same way try-with-resources does.
                  try {
                     response.close();
                  } catch (Throwable closeError) {
                     e.addSuppressed(closeError);
                  }
                  throw e;
               }

               response.close();
            } catch (Exception e) {
               // Exceptions are logged with the conversation id and swallowed, so the conversation
               // stays in the list.
               FMSLog.e("DMXDynaAIHistory: Exception while deleting conversationId " + conversationId);
            }
            return;
         }
      }
   }
}
