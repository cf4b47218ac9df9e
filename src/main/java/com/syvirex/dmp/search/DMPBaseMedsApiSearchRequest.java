/*
 * Fields shared by both search request variants; page and pageSize are Integer, so an unset value
 * stays null rather than zero. The k constants are values for sort.
 */
package com.syvirex.dmp.search;

public class DMPBaseMedsApiSearchRequest {
    public static final String kSortTitle = "title";
    public static final String kSortCategoryPath = "categoryPath";
    public static final String kSortRelevancy = "relevancy";

    public String query;
    public String queryLanguage;
    public String pageToken;
    public Integer page;
    public Integer pageSize;
    public String sort;
    public String[] fields;
    public String[] aggregations;
}
