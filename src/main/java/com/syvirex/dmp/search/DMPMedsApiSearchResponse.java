/*
 * Models a search reply: an items array of results, each with id, title, description, publication
 * type and links, and a metadata block read from the _metadata key. Metadata echoes the request,
 * reports paging totals and a page token, and carries per-field aggregation counts and navigation
 * links.
 */
package com.syvirex.dmp.search;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DMPMedsApiSearchResponse {
    public static class Link {
        public String rel;
        public String href;
        public String method;
    }

    public static class Metadata {
        /**
         * Typed as the base request, so filters that exist only on subclasses are not decoded into
         * this echo.
         */
        public DMPBaseMedsApiSearchRequest request;
        public int page;
        public int pageSize;
        public int totalPages;
        public int totalItems;
        public String pageToken;
        public Aggregation[] aggregations;
        public Link[] links;
    }

    public static class Aggregation {
        public String field;
        public Map<String,Integer> counts;
    }

    public static class PubType {
        public String id;
    }

    public static class Item {
        public String id;
        public String title;
        public String description;
        public PubType pubType;
        public Link[] links;
    }

    public Item[] items;
    @SerializedName("_metadata")
    public Metadata metadata;
}
