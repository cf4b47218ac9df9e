/*
 * Runnable that applies an action code to one MCHistoryStorage. Code 0 hands code 1 to a fresh
 * thread, so a caller can start the blocking download without waiting for it. Code 1 downloads the
 * server history and replaces the storage's list. Any other code saves the list locally and then
 * pushes and pulls.
 */
package com.zalnolin.moblcontent.data;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.MCApplication;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Request$Builder;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

// action 0: start a pull on a new thread, 1: pull from the server, otherwise: save and sync.
public final class MCHistoryStorage$$ExternalSyntheticLambda0 implements Runnable {
   public final int action;
   public final MCHistoryStorage storage;

   public MCHistoryStorage$$ExternalSyntheticLambda0(MCHistoryStorage storage, int action) {
      this.action = action;
      this.storage = storage;
   }

   public final void run() {
      switch (this.action) {
         case 0: {
            new Thread(new MCHistoryStorage$$ExternalSyntheticLambda0(this.storage, 1)).start();
            return;
         }
         case 1: {
            MCHistoryStorage storage = this.storage;
            FMSLog.i("MCHistoryStorage.pullFromServer()");
            // The download is skipped without logging unless the account check on accountHelper
            // passes and the device reports being online.
            if (storage.accountHelper.isAuth0PUAAccount()) {
               int clinit = MCApplication.$r8$clinit;
               MCApplication app = MCApplication.getInstance();
               if (FMSUtils.isOnline()) {
                  OkHttpClient client = app.sharedHttpClient();
                  Request$Builder builder = new Request$Builder();
                  // The literal 40 is appended to the configured download URL. It is the same
                  // count as the 40-entry cap that saveHistorySynchronized keeps locally.
                  builder.url(app.getString(R.string.syvirex_history_download_url) + "40");
                  builder.get();
                  Request request = builder.build();

                  try {
                     Response response = client.newCall(request).execute();
                     RealResponseBody body = response.body;
                     String json;
                     // If reading the body throws, the body is closed before rethrowing, and any
                     // close failure is attached as suppressed. The outer catch then just prints
                     // the trace.
                     try {
                        json = body.string();
                     } catch (Throwable e) {
                        if (body != null) {
                           try {
                              body.close();
                           } catch (Throwable closeError) {
                              e.addSuppressed(closeError);
                           }
                        }
                        throw e;
                     }

                     body.close();
                     // Responses outside 2xx leave the current history untouched. The body has
                     // already been read and closed either way.
                     if (response.isSuccessful()) {
                        ArrayList history = MCHistoryStorage.processResponse(json);
                        // The downloaded list replaces the local one outright, including entries
                        // not yet pushed. It is assigned under the storage's lock so that the
                        // synchronized save and push code see the new list.
                        synchronized(storage) {
                           storage.historyArray = history;
                        }

                        FMSLog.i("MCHistoryStorage.pullFromServer() completed successfully");
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
            return;
         }
         default:
            // Saves with push set to true, so the save is followed by pushAndPull.
            this.storage.saveHistorySynchronized(true);
            return;
      }
   }
}
