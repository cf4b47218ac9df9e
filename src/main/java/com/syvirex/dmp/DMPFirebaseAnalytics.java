/*
 * Records named analytics events through FMSAnalyticsManager.addEntry, with one static method per
 * event and the event name equal to the method name. Methods with arguments copy them into a new
 * string map keyed by the parameter names, except that topic_open_url stores only the URL's host
 * under url_domain. Methods without arguments use the name-only addEntry. The constants are
 * lowercase string tokens; no method here reads them or checks arguments against them, and nothing
 * is kept between calls.
 */
package com.syvirex.dmp;

import android.net.Uri;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;

import java.util.HashMap;

public class DMPFirebaseAnalytics {

    //------------------------------------------------------------------------------------------

    public static final String kMenuItemHelp = "help";
    /**
     * Menu item names, with kMenuItemHelp just above. kMenuItemAbout has the same value as
     * kTopicMenuItemAbout, and kMenuItemUpdate the same as kActionUpdate, so once recorded those
     * values differ only by the event they travel with.
     */
    public static final String kMenuItemLocation = "location";
    public static final String kMenuItemSettings = "settings";
    public static final String kMenuItemAbout = "about";
    public static final String kMenuItemAcknowledgements = "acknowledgements";
    public static final String kMenuItemFeedback = "feedback";
    public static final String kMenuItemLogout = "logout";
    public static final String kMenuItemUpdate = "update";

    /**
     * kMenuLogoutCancel and kActionCancel both hold cancel, and kActionFull equals
     * kStorageOptionFull; equal strings cannot be told apart in a parameter value.
     */
    public static final String kMenuLogoutOK = "ok";
    public static final String kMenuLogoutCancel = "cancel";

    public static final String kActionCancel = "cancel";
    public static final String kActionFull = "full";
    public static final String kActionUpdate = "update";

    /**
     * menu_item_closed has a with_button argument, and it is stored without being checked against
     * these button names.
     */
    public static final String kWithButtonClose = "close";
    public static final String kWithButtonBack = "back";

    //------------------------------------------------------------------------------------------

    public static final String kTopicMenuItemFollow = "follow";
    /**
     * Topic menu names, starting from kTopicMenuItemFollow above; feedback is stored as
     * topicfeedback, which keeps it distinct from kMenuItemFeedback.
     */
    public static final String kTopicMenuItemUnfollow = "unfollow";
    public static final String kTopicMenuItemAbout = "about";
    public static final String kTopicMenuItemShare = "share";
    public static final String kTopicMenuItemFindInPage = "findinpage";
    public static final String kTopicMenuItemFeedback = "topicfeedback";

    //------------------------------------------------------------------------------------------

    public static final String kUpdatesTabAll = "all";
    /**
     * Tab names, with kUpdatesTabAll above; updates_select_tab stores its tab argument unchecked.
     */
    public static final String kUpdatesTabMy = "my";

    //------------------------------------------------------------------------------------------

    public static final String kStorageOptionOnline = "online";
    /**
     * Storage options, with kStorageOptionOnline above; menu_settings_storage_change records its
     * from and to arguments as two separate strings.
     */
    public static final String kStorageOptionPartial = "partial";
    public static final String kStorageOptionFull = "full";

    //------------------------------------------------------------------------------------------

    public static final String kMethodLocal = "local";
    /**
     * Search methods, with kMethodLocal above; the method argument of search is stored unchanged.
     */
    public static final String kMethodMedsAPI = "medsapi";
    public static final String kMethodPrefetched = "prefetched";

    //------------------------------------------------------------------------------------------

    public static void topic_open_toc(String topic_id, String topic_title)
    {
        // A fresh map is built on each call, so no parameters carry over from an earlier event;
        // the same holds for every method below that builds one.
        HashMap<String, String> params = new HashMap<>();

        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);

        FMSAnalyticsManager.addEntry("topic_open_toc", params);
    }

    //------------------------------------------------------------------------------------------

    public static void topic_toc_open_section(String topic_id, String topic_title, String section_title)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);
        // section_title is the only key that sets this event's parameters apart from
        // topic_open_toc's.
        params.put("section_title", section_title);

        FMSAnalyticsManager.addEntry("topic_toc_open_section", params);
    }

    //------------------------------------------------------------------------------------------

    public static void topic_menu_follow(String topic_id, String topic_title)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);

        FMSAnalyticsManager.addEntry("topic_menu_follow", params);
    }

    //------------------------------------------------------------------------------------------

    public static void topic_menu_unfollow(String topic_id, String topic_title)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);

        // These are the same parameters as topic_menu_follow, so the follow or unfollow direction
        // lives only in the event name.
        FMSAnalyticsManager.addEntry("topic_menu_unfollow", params);
    }

    //------------------------------------------------------------------------------------------

    public static void topic_menu_item_opened(String menu_item)
    {
        HashMap<String, String> params = new HashMap<>();

        // Only the item name is recorded here; unlike the follow, unfollow and share events, no
        // topic id or title is attached.
        params.put("menu_item", menu_item);

        FMSAnalyticsManager.addEntry("topic_menu_item_opened", params);
    }

    //------------------------------------------------------------------------------------------

    public static void topic_menu_share(String topic_id, String topic_title)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);

        FMSAnalyticsManager.addEntry("topic_menu_share", params);
    }

    //------------------------------------------------------------------------------------------

    public static void search(String search_term, String method, String language_code)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("search_term", search_term);
        params.put("method", method);
        // language_code is recorded for every search event except search_open_topic and
        // search_open_topic_at_section.
        params.put("language_code", language_code);

        FMSAnalyticsManager.addEntry("search", params);
    }

    //------------------------------------------------------------------------------------------

    public static void search_from_history(String search_term, String language_code)
    {
        HashMap<String, String> params = new HashMap<>();

        // There is no method key here, unlike in search.
        params.put("search_term", search_term);
        params.put("language_code", language_code);

        FMSAnalyticsManager.addEntry("search_from_history", params);
    }

    //------------------------------------------------------------------------------------------

    public static void search_open_topic(String search_term, String topic_id, String topic_title)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("search_term", search_term);
        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);

        // search_term ties the opened topic back to the query that led to it.
        FMSAnalyticsManager.addEntry("search_open_topic", params);
    }

    //------------------------------------------------------------------------------------------

    public static void search_open_topic_at_section(String search_term, String topic_id, String topic_title, String section_title)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("search_term", search_term);
        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);
        params.put("section_title", section_title);

        FMSAnalyticsManager.addEntry("search_open_topic_at_section", params);
    }

    //------------------------------------------------------------------------------------------

    public static void search_goto_topic(String search_term, String topic_id, String topic_title, String language_code)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("search_term", search_term);
        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);
        params.put("language_code", language_code);

        // This event differs from search_open_topic only by its name and the added language_code.
        FMSAnalyticsManager.addEntry("search_goto_topic", params);
    }

    //------------------------------------------------------------------------------------------

    public static void search_searchfor_topic(String search_term, String searchfor_term, String language_code)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("search_term", search_term);
        params.put("searchfor_term", searchfor_term);
        params.put("language_code", language_code);

        FMSAnalyticsManager.addEntry("search_searchfor_topic", params);
    }

    //------------------------------------------------------------------------------------------

    public static void topic_open_url(String topic_id, String topic_title, Uri url)
    {
        String url_domain = url.getHost();

        HashMap<String, String> params = new HashMap<>();

        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);
        params.put("url_domain", url_domain);

        FMSAnalyticsManager.addEntry("topic_open_url", params);
    }

    //------------------------------------------------------------------------------------------

    public static void return_to_home()
    {
        // Parameterless events call the single-argument addEntry instead of passing an empty map;
        // home_view_all_selected and the on/off toggles below do the same.
        FMSAnalyticsManager.addEntry("return_to_home");
    }

    //------------------------------------------------------------------------------------------

    public static void home_category_selected(String category_name)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("category_name", category_name);

        FMSAnalyticsManager.addEntry("home_category_selected", params);
    }

    //------------------------------------------------------------------------------------------

    public static void home_view_all_selected()
    {
        FMSAnalyticsManager.addEntry("home_view_all_selected");
    }

    //------------------------------------------------------------------------------------------

    public static void home_button_selected(String title)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("title", title);

        FMSAnalyticsManager.addEntry("home_button_selected", params);
    }

    //------------------------------------------------------------------------------------------

    public static void updates_open_topic(String topic_id, String topic_title, String from)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("topic_id", topic_id);
        params.put("topic_title", topic_title);
        // The topic_id and topic_title keys match those of the topic and search events; from is
        // stored without validation.
        params.put("from", from);

        FMSAnalyticsManager.addEntry("updates_open_topic", params);
    }

    //------------------------------------------------------------------------------------------

    public static void updates_view_practice_changing_on()
    {
        // The toggle state is carried by the event name, not by a parameter;
        // updates_view_practice_changing_off and the notification pair follow the same pattern.
        FMSAnalyticsManager.addEntry("updates_view_practice_changing_on");
    }

    //------------------------------------------------------------------------------------------

    public static void updates_view_practice_changing_off()
    {
        FMSAnalyticsManager.addEntry("updates_view_practice_changing_off");
    }

    //------------------------------------------------------------------------------------------

    public static void updates_select_tab(String tab)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("tab", tab);

        FMSAnalyticsManager.addEntry("updates_select_tab", params);
    }

    //------------------------------------------------------------------------------------------

    public static void menu_logout(String action)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("action", action);

        // action is stored unchanged, and nothing here limits it to kMenuLogoutOK or
        // kMenuLogoutCancel.
        FMSAnalyticsManager.addEntry("menu_logout", params);
    }

    //------------------------------------------------------------------------------------------

    public static void menu_item_opened(String menu_item)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("menu_item", menu_item);

        FMSAnalyticsManager.addEntry("menu_item_opened", params);
    }

    //------------------------------------------------------------------------------------------

    public static void menu_item_closed(String menu_item, String with_button)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("menu_item", menu_item);
        // Both values go into one event, so the close records which button was used alongside the
        // item name.
        params.put("with_button", with_button);

        FMSAnalyticsManager.addEntry("menu_item_closed", params);
    }

    //------------------------------------------------------------------------------------------

    public static void menu_update_check(String action)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("action", action);

        // This uses the same action key as menu_logout and is told apart only by the event name.
        FMSAnalyticsManager.addEntry("menu_update_check", params);
    }

    //------------------------------------------------------------------------------------------

    public static void menu_settings_text_size(String selected_size)
    {
        HashMap<String, String> params = new HashMap<>();

        // The size is passed as a string, so a numeric size must be turned into text by the
        // caller.
        params.put("selected_size", selected_size);

        FMSAnalyticsManager.addEntry("menu_settings_text_size", params);
    }

    //------------------------------------------------------------------------------------------

    public static void menu_settings_notifications_on()
    {
        FMSAnalyticsManager.addEntry("menu_settings_notifications_on");
    }

    //------------------------------------------------------------------------------------------

    public static void menu_settings_notifications_off()
    {
        FMSAnalyticsManager.addEntry("menu_settings_notifications_off");
    }

    //------------------------------------------------------------------------------------------

    public static void menu_settings_storage_change(String from, String to)
    {
        HashMap<String, String> params = new HashMap<>();

        params.put("from", from);
        // Both ends of the change are recorded; for example, a move from online to full gives
        // from=online and to=full, and a call where both are equal is still recorded.
        params.put("to", to);

        FMSAnalyticsManager.addEntry("menu_settings_storage_change", params);
    }
}
