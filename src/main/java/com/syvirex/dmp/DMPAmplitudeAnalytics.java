/*
 * Sends named analytics events to Amplitude, adding to every event the current operating mode and
 * whether automatic updates are turned off. The constants give callers shared event names,
 * property keys and property values. The two shorter logEvent overloads build a property map, or
 * pass null, and hand off to the map-taking overload, which does all the work. That overload first
 * checks a boolean resource and does nothing when it is false. Any exception while building or
 * sending the event is swallowed, so logging never throws to callers.
 */
package com.syvirex.dmp;

import android.content.res.Resources;

import com.amplitude.api.Amplitude;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A helper class for tracking analytics events with Amplitude.
 */
public class DMPAmplitudeAnalytics {
  // Event names
  public static final String kEventNavigationItemClicked = "Navigation Item - clicked";
  /**
   * Event names for the search flow, from starting a search to opening a topic from the results.
   */
  public static final String kEventSearchInitiated = "Search - initiated";
  public static final String kEventSearchResultsViewed = "Search Results - viewed";
  public static final String kEventSearchResultsTopicClicked = "Search Results - topic_clicked";
  public static final String kEventTopicViewed = "Topic - viewed";

  public static final String kEventWatsonWidgetInitiated = "Watson - widget_initiated";
  public static final String kEventWatsonNavigateClicked = "Watson - navigate_clicked";

  public static final String kRecentAlertSelected = "Recent Alert - selected";

  // Properties
  public static final String kPropertyReferringPage = "referring_page";
  public static final String kPropertyDocId = "doc_id";
  public static final String kPropertyPubType = "pub_type";
  public static final String kPropertyNavigateTo = "navigate_to";
  public static final String kPropertyAffordance = "affordance";
  public static final String kPropertyTitle = "title";
  public static final String kPropertyPath = "path";
  public static final String kPropertySearchTerm = "search_term";
  public static final String kPropertySearchOffline = "search_offline";
  public static final String kPropertyPosition = "position";
  public static final String kPropertyLanguage = "language";
  public static final String kPropertyRecordAN = "record_an";
  public static final String kPropertySectionLevel = "section_level";
  public static final String kPropertyIsFreePreview = "is_free_preview";
  public static final String kPropertyResultCount = "result_count";
  public static final String kPropertyRRScore = "rr_score";
  public static final String kPropertySegment = "segment";
  public static final String kPropertyResultSetId = "result_set_id";
  public static final String kPropertyDrugMetaData = "drug_metadata";

  // content specific properties
  public static final String kPropertyDSDToolCount = "dsd_tool_count";
  public static final String kPropertyImageCount = "image_count";

  // Navigation affordances (Values for the kPropertyAffordance property).
  public static final String kAffordanceAppHome = "app-home";
  public static final String kAffordanceGoTo = "go-to";
  public static final String kAffordanceSearchFor = "search-for";
  public static final String kAffordanceTitle = "title";
  public static final String kAffordanceSubtitle = "subtitle";
  public static final String kAffordanceTOC = "toc";
  public static final String kAffordanceAppNav = "app-nav";
  public static final String kAffordanceQuickAnswers = "quickAnswers";
  public static final String kAffordanceInDepthAnswers = "indepthAnswers";
  public static final String kAffordanceVoiceToText = "voice-to-text";
  public static final String kAffordanceManual = "manual";

  // Values for the kPropertySegment property.
  public static final String kSegmentContent = "content";

  public static void logEvent(String eventName) {
    // Passes null properties, so the event carries only the operating mode and update mode.
    logEvent(eventName, (Map<String,Object>)null);
  }

  public static void logEvent(String eventName, String key, Object value) {
    // Builds a one-entry map; the entry is copied into the event JSON by the map overload, like
    // any other caller property.
    Map<String,Object> eventProperties = new HashMap<String,Object>();
    eventProperties.put(key, value);
    logEvent(eventName, eventProperties);
  }

  public static void logEvent(String eventName, Map<String,Object> eventProperties) {
    Resources r = DMPApplication.getInstance().getResources();
    // The resource flag decides per call whether analytics runs; when it is false, neither the
    // data module nor Amplitude is touched.
    boolean supportsAmplitude = r.getBoolean(R.bool.dmp_supports_amplitude);
    if (supportsAmplitude)
    {
      try
      {
        JSONObject json = new JSONObject();
        // Reads the data module's current operating mode on every call, so each event reflects the
        // mode at the time it is logged.
        json.put("operating_mode", DMPOperatingMode.modeToString(DMPDataModule.getInstance().provideCurrentOperatingMode().get()));
        boolean isManual = DMPDataModule.getInstance().provideDisableAutomaticUpdates().get();
        // Example: if automatic updates are disabled, isManual is true and update_mode is sent as
        // "manual"; otherwise it is "automatic".
        String method = (isManual ? "manual" : "automatic");
        json.put("update_mode", method);
        // Caller properties are put after the two standard keys, so a caller key named
        // "operating_mode" or "update_mode" replaces the standard value.
        if (eventProperties != null)
        {
          for (String key : eventProperties.keySet())
          {
            json.put(key, eventProperties.get(key));
          }
        }
        // Only reached if building the JSON did not throw, so the event is never sent with a
        // partly built property set.
        Amplitude.getInstance().logEvent(eventName, json);
      }
      catch (Exception e)
      {
        // Analytics failures are ignored.
      }
    }
  }
}
