/*
 * Process-wide store of assistant conversations, held in insertion order, plus a per-customer
 * cache folder prepared at construction. The instance is valid only when a profile was selected
 * when the singleton was built; this class never rebuilds the singleton, so a profile chosen later
 * does not change that. getConversations returns a sorted snapshot and, when valid, starts a
 * background thread on this instance. requestForConversationOperation builds the OkHttp request
 * for a named operation.
 */
package com.zalnolin.moblcontent.data;

import android.net.Uri;

import androidx.fragment.app.Fragment$$ExternalSyntheticLambda0;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXDynaAIConversationResponse;
import com.zalnolin.moblcontent.MCApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import okhttp3.Request;
import okhttp3.internal.Util;

public final class DMXDynaAIHistory {
  public final LinkedHashSet conversations;
  public final String urlString;
  public boolean valid;
  public File cacheDir;
  /**
   * Created once by getInstance and shared by all callers.
   */
  public static DMXDynaAIHistory instance;

  public DMXDynaAIHistory() {
    super();
    this.conversations = new LinkedHashSet();
    this.valid = false;
    MCApplication app = MCApplication.getInstance();
    this.urlString = app.getString(R.string.dmx_dyna_ai_history_url);
    if (null != app.selectedProfile) {
      MCProfileIdentifier profileId = MCApplication.profileIdentifierForProfile(app.selectedProfile);

      File cacheFolder = new File(app.getCacheDir(), "cache_" + profileId.custId);
      this.cacheDir = cacheFolder;
      // A plain file in the way of the cache folder is removed
      if (!cacheFolder.exists() || this.cacheDir.isDirectory()) {
      } else {
        this.cacheDir.delete();
      }

      // mkdirs creates both cache_<custId> and conversations when either is missing.
      this.cacheDir = new File(cacheDir, "conversations");
      if (!this.cacheDir.exists())
        this.cacheDir.mkdirs();

      // Without a selected profile, valid stays false and cacheDir stays null.
      this.valid = true;
    }
  }

  static public synchronized DMXDynaAIHistory getInstance() {
    if (null == DMXDynaAIHistory.instance) {
      DMXDynaAIHistory.instance = new DMXDynaAIHistory();
    }
    return DMXDynaAIHistory.instance;
  }

  /**
   * Scans in insertion order, skips null entries and those without items, matches id against the
   * first item's conversationId and returns null when nothing matches.
   */
  public final DMXDynaAIConversationResponse conversationWithId(String id) {
    Iterator it = this.conversations.iterator();
    DMXDynaAIConversationResponse response;
    do {
      do {
        if (!it.hasNext()) {
          return null;
        }
        response = (DMXDynaAIConversationResponse) it.next();
      } while (response == null);
    } while (response.items == null || !id.equals(response.items[0].conversationId));

    return response;
  }

  public final synchronized ArrayList getConversations() {
    if (this.valid) {
      // The started thread is not awaited, so the list below reflects the set as it is now.
      new Thread(new Fragment$$ExternalSyntheticLambda0(this, 23)).start();
    }

    ArrayList conversationsArray = new ArrayList(this.conversations);
    // Sorting uses the elements' natural ordering, so conversation responses must be mutually
    // comparable.
    Collections.sort(conversationsArray);

    return conversationsArray;
  }

  /**
   * For operation "list", Uri.Builder appends the encoded segment list and posterSize=small to the
   * base URL. With delete true the request is DELETE with an empty body; otherwise it is GET.
   */
  public final Request requestForConversationOperation(String operation, boolean delete) {
    Uri.Builder urlBuilder = Uri.parse(this.urlString).buildUpon();
    urlBuilder.appendPath(operation);
    urlBuilder.appendQueryParameter("posterSize", "small");
    Uri url = urlBuilder.build();
    Request.Builder builder = new Request.Builder();
    if (delete)
      builder.method("DELETE", Util.EMPTY_REQUEST);
    else
      builder.get();
    builder.url(url.toString());
    // Fixed headers ask for a kept-alive connection, UTF-8 and an uncached response.
    builder.addHeader("Connection", "keep-alive");
    builder.addHeader("Accept-Charset", "utf-8");
    builder.addHeader("Cache-Control", "no-cache");
    builder.addHeader("X-Accel-Buffering-Type", "no");
    return builder.build();
  }
}
