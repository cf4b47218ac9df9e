/*
 * Plain holder of document counts, average timings and a search phrase; it has no behaviour of its
 * own.
 */
package com.zalnolin.moblcontent.data;

public final class MCPerformanceMetrics
{
    public Integer uncompressDocumentCount;
    public double averageAmountForUncompress;
    public double averageAmountForFetch;
    public double averageAmountForSearch;
    public Integer documentCount;
    public double documentsFetchTime;

    public String searchPhrase;
}
