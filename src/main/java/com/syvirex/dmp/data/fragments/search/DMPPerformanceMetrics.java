/*
 * Plain holder of public fields for search timing and document counts, with no logic, filled by
 * callers.
 */
package com.syvirex.dmp.data.fragments.search;

public class DMPPerformanceMetrics {

    public double averageAmountForFetch;
    public double averageAmountForSearch;
    public double averageAmountForUncompress;
    public Integer documentCount;
    public double documentsFetchTime;
    public String searchPhrase;
    public Integer uncompressDocumentCount;
}
