/*
 * Gson-mapped shape of a paged search response: an array of result items plus a "_metadata" block.
 * That block holds paging counters, a page token, links, per-field aggregation counts and the
 * request that produced the response.
 */
package com.syvirex.dmp.search;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DHAMedsApiSearchResponse extends DMPBaseMedsApiSearchResponse {
    public Item[] items;

    /**
     * The JSON key has a leading underscore, so the field name alone would not match it.
     */
    @SerializedName("_metadata")
    public Metadata metadata;

    public static class Aggregation {

        public String field;

        /**
         * Maps each value of the aggregated field to its number of hits.
         */
        public Map<String, Integer> counts;
    }

    public static class Item {

        public String id;
        public String title;
        public String description;
        public Link[] links;
        public PubType pubType;
    }

    public static class Metadata {
        public int page;

        public int pageSize;

        public int totalItems;

        public int totalPages;

        public String pageToken;

        public Link[] links;

        public Aggregation[] aggregations;

        public DHAMedsApiSearchRequest request;
    }

    public class PubType {
        public String id;
    }

    public static class Link {
        public String rel;
        public String method;
        public String href;
    }
}
