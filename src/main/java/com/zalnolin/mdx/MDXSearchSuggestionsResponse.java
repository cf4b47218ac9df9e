/*
 * Data holder for search suggestions: an array of entries, each pairing a drug name with a quick
 * document id.
 */
package com.zalnolin.mdx;

import androidx.annotation.Keep;

@SuppressWarnings("UnusedDeclaration")
@Keep
public class MDXSearchSuggestionsResponse {

  public MDXSearchSuggestionsResponse.SearchResult[] searchResults;

  @Keep
  public static final class SearchResult {
    public String drugName;
    public String quickDocumentId;
  }

}
