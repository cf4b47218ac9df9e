/*
 * Converts the local history list into the JSON body that a history-sync request sends, and turns
 * the server's reply back into history items. Outgoing items become OPEN_ITEM events carrying the
 * article id, title and access time. Incoming entries are kept only if one of the application's
 * content ids resolves their id to a document. In both directions a JSON error is swallowed,
 * leaving whatever was built so far.
 */
package com.syvirex.dmp.data.fragments.bookmark;

import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPDocumentId;
import com.zalnolin.fmslib.FMSDate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote storage for synchronizing History with a server.
 *
 */
public class DHAHistoryStorage extends DMPHistoryStorage {
    // extends DMPHistoryStorage

    @Override
    protected String getRequestJSON(ArrayList<DMPHistoryItem> items) {
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();

            for (DMPHistoryItem item : items) {
                JSONObject obj = new JSONObject();
                JSONObject section = new JSONObject();
                // The section title and previous search term are always sent empty; only id, title
                // and timestamp come from the item.
                section.put("title", "");
                JSONObject article = new JSONObject();
                article.put("id", item.getSyvirexId());
                article.put("title", item.getTitle());
                article.put("section", section);
                obj.put("article", article);
                obj.put("eventType", "OPEN_ITEM");
                obj.put("prevSearchTerm", "");
                obj.put("timestamp", FMSDate.iso8601StringFromDate(item.getLastAccessTime()));

                array.put(obj);
            }

            object.put("items", array);
        } catch (Exception e) {
            // Failed to create the JSON object
        }

        // If building failed partway, this still returns the object as it stood, which may lack
        // "items".
        return object.toString();
    }

    @Override
    protected ArrayList<DMPHistoryItem> processResponse(String response) {
        DMPApplication app = DMPApplication.getInstance();
        ArrayList<DMPHistoryItem> items = new ArrayList<>();

        try {
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("items");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                DMPHistoryItem item = new DMPHistoryItem();
                item.syvirexId = obj.getString("id");
                item.title = obj.getString("title");
                item.hasSynced = true;

                // The time is taken from lastViewTimestamp if present, otherwise from accessTime.
                // An unparsable or absent value falls back to the distant past.
                String timeString = obj.optString("lastViewTimestamp");

                if (TextUtils.isEmpty(timeString)) {
                    timeString = obj.optString("accessTime");
                }

                item.lastAccessTime = FMSDate.dateFromISO8601String(timeString, FMSDate.distantPast());

                // Use the first content id that resolves this syvirex id to a document
                for (String contentId : app.getContentIds()) {
                    DMPDocumentId docId = new DMPDocumentId(contentId, item.syvirexId);
                    int documentId = docId.getPackedId();

                    // A packed id of zero means the content id does not contain this document.
                    if (documentId != 0) {
                        item.contentId = contentId;
                        item.documentId = documentId;
                        break;
                    }
                }

                // Unresolved entries are dropped, as are entries equal to one already collected.
                // On a parse error, entries gathered before it are still returned.
                if (item.documentId != 0 && !items.contains(item)) {
                    items.add(item);
                }
            }
        } catch (Exception e) {
            // Failed to parse returned data
        }

        return items;
    }

    protected DHAHistoryStorage() { }
}
