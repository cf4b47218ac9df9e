/*
 * String constants used as telemetry event keys for sign-in, logout, content updates, search,
 * navigation and errors.
 */
package com.syvirex.dmp.utils;

public class TelemetryKeys {
    /**
     * Each value is the literal key text: editing a value changes the key wherever the constant is
     * used, while renaming the constant does not.
     */
    public static final String kLoginSuccess = "dm-auth-success";
    public static final String kLoginFailed = "dm-auth-failed";
    public static final String kLogOut = "dm-logout";
    public static final String kContentUpdateRequested = "dm-content-update-requested";
    public static final String kContentUpdateFailed = "dm-content-update-failed";
    public static final String kContentUpdateForced = "dm-content-update-forced";
    public static final String kContentUpdated = "dm-content-updated";
    public static final String kOnlineSearch = "dm-online-search";
    public static final String kOnlineSearchTimeout = "dm-search-timeout";
    public static final String kOnlineSearchFailed = "dm-online-search-failed";
    public static final String kInitiatedFullSearch = "dm-initiated-full-search";
    public static final String kHomeScreenButton = "dm-activated-homescreen-button";
    public static final String kSetSortOrder = "dm-bookmarks-set-sort-order";
    public static final String kRxError = "dm-error-rx-throw";
    /**
     * The four opened-from keys record where an item was opened from: search results, bookmarks,
     * history or go-to.
     */
    public static final String kOpenFromSearchResults = "dm-opened-from-results";
    public static final String kOpenFromBookMarks = "dm-opened-from-bookmarks";
    public static final String kOpenFromHistory = "dm-opened-from-history";
    public static final String kOpenFromGoTo = "dm-opened-from-go-to";
}
