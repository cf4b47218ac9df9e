/*
 * Data holder for a search reply: an array of Result entries, each carrying display texts, a
 * title, routes and several identifiers. @Keep covers both classes.
 */
package com.zalnolin.mdx;

import androidx.annotation.Keep;

@SuppressWarnings("UnusedDeclaration")
@Keep
public class MDXSearchResponse {

    public MDXSearchResponse.Result[] searchResult;

    @Keep
    public static final class Result {
        public String primaryText;
        public int contentSetId;
        public String documentId;
        public String routes;
        public String title;
        public String secondaryText;
        public String quickLinkId;
    }

}
