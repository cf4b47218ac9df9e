/*
 * Callbacks through which the web page's script calls reach the host, one per page event;
 * JavaScriptInterface forwards each one to a single registered listener.
 */
package com.zalnolin.moblcontent.ui.controllers;

import java.util.HashMap;

public interface JavaScriptInterface$DocumentInteractionsListener {
    void requestAuthorization();
    void fullScreenOn();
    void fullScreenOff();
    void domReady();
    void openPercLink(String percLink, String percName);
    void onSectionsReceived(String htmlSectionsJson);
    void onSectionSelected(String htmlSectionsJson);
    void addAnalyticsEvent(String eventName, HashMap<String, Object> properties);
    void sectionsDidChange();
    void regulatoryAuthorityChanged();
}
