/*
 * Holds the result of one search: the term, a fixed online flag, the document IDs with their
 * titles, slugs, suggestions and response time. IDs and titles are replaced together in one
 * synchronized setter, and their getters take the same lock. The other accessors do not lock.
 */
package com.syvirex.dmp.data.fragments.search;

import com.syvirex.dmp.data.DMPDocumentId;

import java.util.ArrayList;

public class DMPSearchResultItem {

    private ArrayList<DMPDocumentId> documentIDs;
    private ArrayList<String> documentSlugs;
    private ArrayList<String> documentTitles;
    private final boolean online;
    private long responseTime;
    private String searchTerm;
    private ArrayList<String> suggested;

    public DMPSearchResultItem(String searchTerm, boolean online) {
        this.searchTerm = searchTerm;
        this.online = online;
    }

    public synchronized ArrayList<String> getDocumentTitles() {
        return documentTitles;
    }

    /**
     * Both lists are assigned while holding the object's lock, so a synchronized getter never runs
     * halfway through the update.
     */
    public synchronized void setDocumentIdsAndTitles(ArrayList<DMPDocumentId> ids, ArrayList<String> titles) {
        this.documentIDs = ids;
        this.documentTitles = titles;
    }

    public synchronized ArrayList<DMPDocumentId> getDocumentIDs() {
        return documentIDs;
    }

    public ArrayList<String> getDocumentSlugs() {
        return documentSlugs;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public String getSearchTerm() { return searchTerm; }

    public ArrayList<String> getSuggested() {
        return suggested;
    }

    public boolean isOnline() {
        return online;
    }

    public void setDocumentSlugs(ArrayList<String> documentSlugs) {
        this.documentSlugs = documentSlugs;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setSuggested(ArrayList<String> suggested) {
        this.suggested = suggested;
    }
}
