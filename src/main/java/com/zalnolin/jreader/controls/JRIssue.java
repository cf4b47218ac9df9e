package com.zalnolin.jreader.controls;

/**
 * A remote PDF: its URL, the cache folder it is downloaded to and the id its file is named by.
 */
public class JRIssue {
    public String issueUrl;
    public String issuePath;
    public String title;
    public String uniqueid;

    public JRIssue(String issueUrl, String issuePath, String title) {
        this.issueUrl = issueUrl;
        this.issuePath = issuePath;
        this.title = title;
        // The id is the URL's hash and may be negative, so a file name can start with a minus
        // sign; issueUrl must not be null.
        this.uniqueid = String.valueOf(issueUrl.hashCode());
    }

    public String getUniqueid() {
        return uniqueid;
    }
}
