/*
 * Holds one search result: untyped lists of IDs, titles, slugs and suggestions, a response time,
 * and an online flag fixed at construction.
 */
package com.zalnolin.moblcontent.data;

import java.util.ArrayList;

public final class MCSearchResultItem {
    public ArrayList documentSlugs;
    public ArrayList suggested;
    public final boolean online;
    public long responseTime;
    public ArrayList documentIDs;
    public ArrayList documentTitles;

    /**
     * Only online is set here; every list stays null until a caller assigns it.
     */
    public MCSearchResultItem(boolean online) {
        this.online = online;
    }
}
