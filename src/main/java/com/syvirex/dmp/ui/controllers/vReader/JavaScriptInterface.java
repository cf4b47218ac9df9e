/*
 * Exposes native callbacks to scripts in a WebView page through its @JavascriptInterface methods.
 * Most of these forward the page's events to a single DocumentInteractionsListener registered with
 * setListener, and do nothing while none is set. getAccessToken is the exception: it returns a
 * value straight back to the calling script. addAnalyticsEvent parses a JSON string into a name
 * and parameter map before forwarding it. HtmlSections is the Gson shape of the section JSON, and
 * the index fragment reads it.
 */
package com.syvirex.dmp.ui.controllers.vReader;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JavaScriptInterface {

    private ArrayList<HtmlSections> htmlSectionses;
    /**
     * Single receiver for the page callbacks; it stays null until setListener is called. The
     * forwarding methods check for null first, so page callbacks that arrive before then are
     * dropped.
     */
    private DocumentInteractionsListener listener;

    @JavascriptInterface
    public void sectionNavigated(String title) {
        Log.v("test", "section selected: "+title);
        if(listener != null)
            listener.onSectionSelected(title);
    }
    @JavascriptInterface
    public void showIndexButton() {
        Log.v("test", "show index button");
        if(listener != null)
            listener.showIndexButton();
    }
    @JavascriptInterface
    public void hideIndexButton() {
        Log.v("test", "hide index button");
        if(listener != null)
            listener.hideIndexButton();
    }
    @JavascriptInterface
    public void fullscreenOn() {
        Log.v("test", "fullscreen on");
        if(listener != null)
            listener.fullScreenOn();
    }
    @JavascriptInterface
    public void fullscreenOff() {
        Log.v("test", "fullscreen off");
        if(listener != null)
            listener.fullScreenOff();
    }
    @JavascriptInterface
    public void domReady() {
        Log.v("test", "DOM Ready");
        if(listener != null)
            listener.domReady();
    }
    @JavascriptInterface
    public void sectionsDidChange() {
        Log.v("test", "sections did change");
        if(listener != null)
            listener.sectionsDidChange();
    }

    /**
     * Despite the name, returns nothing: the page pushes the sections JSON string here, and it is
     * handed to the listener unparsed.
     */
    @JavascriptInterface
    public void getSections(String json) {
        if(listener != null)
            listener.onSectionsReceived(json);
    }

    /**
     * Returns the account's Auth0 access token to the calling script. It returns an empty string
     * when there is no helper instance or the token is null or empty, so the script never receives
     * null.
     */
    @JavascriptInterface
    public String getAccessToken(){
        String token = "";
        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
        if(accountHelper != null){
            String gotToken = accountHelper.getAuth0AccessToken();
            if (!TextUtils.isEmpty(gotToken))
                token = gotToken;
        }
        return token;
    }

    /**
     * Expects JSON such as {"event":"open","properties":{"page":3}}, where "event" is required and
     * "properties" is optional. Properties are copied only one level deep, so nested objects stay
     * JSONObject values. Any exception is swallowed silently, whether from malformed JSON, a
     * missing "event" or the listener.
     */
    @JavascriptInterface
    public void addAnalyticsEvent(String eventData) {
        try {
            JSONObject dataObj = new JSONObject(eventData);
            String eventName = dataObj.getString("event");
            HashMap<String, Object> params = new HashMap<>();
            JSONObject jsonParams = dataObj.optJSONObject("properties");
            if (jsonParams != null) {
                Iterator<String> keys = jsonParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, jsonParams.get(key));
                }
            }

            listener.addAnalyticsEvent(eventName, params);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void openPercLink(String url, String type) {
        if (listener != null) {
            listener.openPercLink(url, type);
        }
    }

    @JavascriptInterface
    public void requestAuthorization() {
        Log.v("test", "requestAuthorization");
        if(listener != null){
            listener.requestAuthorization();
        }
    }

    /**
     * Replaces any previous listener; passing null stops forwarding.
     */
    public void setListener(DocumentInteractionsListener listener) {
        this.listener = listener;
    }

    public interface DocumentInteractionsListener{
        void onSectionsReceived(String json);
        void onSectionSelected(String sectionName);
        void showIndexButton();
        void hideIndexButton();
        void fullScreenOn();
        void fullScreenOff();
        void domReady();
        void sectionsDidChange();
        void addAnalyticsEvent(String eventName, Map<String,Object> eventParams);
        void openPercLink(String url, String type);
        void requestAuthorization();
    }

    /**
     * Gson-mapped node of the section tree, read from the JSON keys anchor_name, title, hasItems
     * and Items. Items holds nested children of the same type. hasItems is kept as a string and is
     * not parsed into a boolean.
     */
    public static class HtmlSections {
        @SerializedName("anchor_name")
        String anchorName;
        @SerializedName("title")
        String title;
        @SerializedName("hasItems")
        String hasItems;
        @SerializedName("Items")
        ArrayList<HtmlSections> itemsList;

        @Override
        public String toString() {
            return "HtmlSections{" +
                    "anchorName='" + anchorName + '\'' +
                    ", title='" + title + '\'' +
                    ", hasItems='" + hasItems + '\'' +
                    ", itemsList=" + itemsList +
                    '}';
        }

        public String getAnchorName() {
            return anchorName;
        }

        public String getHasItems() {
            return hasItems;
        }

        public ArrayList<HtmlSections> getItemsList() {
            return itemsList;
        }

        public String getTitle() {
            return title;
        }

        public void setAnchorName(String anchorName) {
            this.anchorName = anchorName;
        }

        public void setHasItems(String hasItems) {
            this.hasItems = hasItems;
        }

        public void setItemsList(ArrayList<HtmlSections> itemsList) {
            this.itemsList = itemsList;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
