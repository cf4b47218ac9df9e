/*
 * Exposes methods to a web page's script through the WebView JavaScript bridge and relays most of
 * them to one DocumentInteractionsListener set by setListener. getAccessToken returns a token read
 * from the Auth0 instance, or an empty string. showIndexButton and hideIndexButton only log.
 * HtmlSections is the Gson-mapped shape of the section tree that the page sends as JSON.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.core.view.MenuHostHelper;

import com.auth0.android.Auth0;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

@Keep
public class JavaScriptInterface {

    /**
     * Null until setListener is called; calls guarded by a null check are dropped before then.
     */
    private JavaScriptInterface$DocumentInteractionsListener listener;

    @JavascriptInterface
    public String getAccessToken() {
        Auth0 auth0 = Auth0.getInstance();
        if (auth0 != null) {
            String authToken = ((MenuHostHelper) auth0.domainUrl).get_2();
            // A null or empty token becomes "", so the page gets a non-null string here and also
            // when no Auth0 instance exists.
            return TextUtils.isEmpty(authToken) ? "" : authToken;
        }
        return "";
    }

    @JavascriptInterface
    public void requestAuthorization() {
        Log.v("test", "requestAuthorization");
        if (listener != null) {
            listener.requestAuthorization();
        }
    }

    @JavascriptInterface
    public void fullscreenOn() {
        Log.v("test", "fullscreen on");
        if (listener != null) {
            listener.fullScreenOn();
        }
    }

    @JavascriptInterface
    public void fullscreenOff() {
        Log.v("test", "fullscreen off");
        if (listener != null) {
            listener.fullScreenOff();
        }
    }

    @JavascriptInterface
    public void domReady() {
        Log.v("test", "DOM Ready");
        if (listener != null) {
            listener.domReady();
        }
    }

    @JavascriptInterface
    public void openPercLink(String percLink, String linkName) {
        if (listener != null) {
            listener.openPercLink(percLink, linkName);
        }
    }

    @JavascriptInterface
    public void getSections(String htmlSectionsJson) {
        if(listener != null) {
            listener.onSectionsReceived(htmlSectionsJson);
        }
    }

    @JavascriptInterface
    public void sectionNavigated(String htmlSectionsJson) {
        Log.v("test", "section selected: " + htmlSectionsJson);
        if(listener != null) {
            listener.onSectionSelected(htmlSectionsJson);
        }
    }

    @JavascriptInterface
    public void showIndexButton() {
        Log.v("test", "show index button");
    }

    @JavascriptInterface
    public void hideIndexButton() {
        Log.v("test", "hide index button");
    }

    /**
     * eventData must be a JSON object with a string "event" and an optional "properties" object;
     * for example, {"event":"open","properties":{"page":2}} gives the name "open" and the
     * properties {page=2}, with values keeping their JSON types.
     */
    @JavascriptInterface
    public void addAnalyticsEvent(String eventData) {
        // Any exception while parsing or dispatching, such as malformed JSON or a missing "event"
        // key, is swallowed, and the event is dropped.
        try {
            JSONObject jsonObject = new JSONObject(eventData);
            String eventName = jsonObject.getString("event");
            HashMap<String, Object> properties = new HashMap<>();
            JSONObject jsonProperties = jsonObject.optJSONObject("properties");
            if (jsonProperties != null) {
                Iterator<String> propertiesIterator = jsonProperties.keys();
                while (propertiesIterator.hasNext()) {
                    String key = propertiesIterator.next();
                    properties.put(key, jsonProperties.get(key));
                }
            }
            listener.addAnalyticsEvent(eventName, properties);
        } catch (Exception ignored) {}
    }
    
    @JavascriptInterface
    public void sectionsDidChange() {
        Log.v("test", "sections did change");
        if (listener != null) {
            listener.sectionsDidChange();
        }
    }

    @JavascriptInterface
    public void regulatoryAuthorityChanged(String newRegulatoryAuthority) {
        Log.v("test", "regulatoryAuthorityChanged");
        if (listener != null) {
            listener.regulatoryAuthorityChanged();
        }
    }

    public void setListener(JavaScriptInterface$DocumentInteractionsListener listener) {
        this.listener = listener;
    }

    @Keep
    public static class HtmlSections {
        @SerializedName("anchor_name")
        String anchorName;

        @SerializedName("title")
        String title;

        /**
         * Filled lazily by getTitle.
         */
        private String trimmedTitle;

        @SerializedName("hasItems")
        String hasItems;

        @SerializedName("Items")
        ArrayList<HtmlSections> itemsList;

        public String getAnchorName() {
            return anchorName;
        }

        public String getTitle() {
            // Leading and trailing whitespace is stripped once and cached; for example, "  Dosage
            // \n" becomes "Dosage", while a null or empty title is returned as is.
            if(trimmedTitle == null) {
                trimmedTitle = title;
                if (!TextUtils.isEmpty(trimmedTitle)) {
                    trimmedTitle = trimmedTitle.replaceFirst("^\\s+", "");
                    trimmedTitle = trimmedTitle.replaceFirst("\\s+$", "");
                }
            }
            return trimmedTitle;
        }

        public boolean hasItems() {
            // hasItems arrives as a string; only "true" in any letter case counts, and null gives
            // false.
            return "true".equalsIgnoreCase(hasItems);
        }

        public ArrayList<HtmlSections> getItemsList() {
            return itemsList;
        }

        @Override
        public String toString() {
            return "HtmlSections{" +
                    "anchorName='" + anchorName + '\'' +
                    ", title='" + title + '\'' +
                    ", hasItems='" + hasItems + '\'' +
                    ", itemsList=" + itemsList +
                    '}';
        }
    }
}
