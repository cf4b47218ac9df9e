/*
 * Serves as the base for content documents: it holds the id, the title and the database manager of
 * the document's content, with empty defaults that subclasses override. documentForDocumentId
 * picks the subclass from the type in the packed id, and unzipContent inflates zlib-compressed
 * bytes into UTF-8 text.
 */
package com.zalnolin.moblcontent.data;

import com.zalnolin.fmslib.FMSLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class MCDocument {
    /**
     * Created on the first call to getAssetsToDownload.
     */
    public HashMap assetsToDownload;
    public final MCDocumentId documentId;
    public final MCSQLiteDatabaseManager sqLiteDatabaseManager;
    public String title = "";
    public int searchWeight;

    public MCDocument(MCDocumentId docId) {
        this.documentId = docId;
        // Each document uses the database manager of its own content.
        sqLiteDatabaseManager = MCSQLiteDatabaseManager.getInstanceForContentId(docId.contentId);
    }

    public void fillSearchData() {
    }

    public String findFileAndGetNewSrc(File sourceFile, File targetFile, String src) {
        return "";
    }

    public final HashMap getAssetsToDownload() {
        if (this.assetsToDownload == null) {
            this.assetsToDownload = new HashMap();
        }
        return this.assetsToDownload;
    }

    public String getCachedSrc(String src) {
        return "";
    }

    public String getHtmlContent(MCStandardTopicNote note) {
        return "";
    }

    /**
     * An Inflater built without nowrap expects zlib-wrapped input.
     */
    public static String unzipContent(byte[] input) {
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        // The buffer starts at the compressed size and grows as output is written.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];
        String requestContent;
        try {
            while (!inflater.finished()) {
                int bytesRead = inflater.inflate(buffer);
                // A zero-byte step that needs more input or a dictionary can make no progress, so
                // it is treated as a format error rather than looping forever.
                if (bytesRead == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Incomplete compressed content");
                }
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            byte[] output = outputStream.toByteArray();
            requestContent = new String(output, StandardCharsets.UTF_8);
        } catch (IOException | DataFormatException ex) {
            FMSLog.log("Failed to unzip content", 1, ex);
            // Any failure yields an empty string, not null.
            requestContent = "";
        }

        // Frees the native inflater on both the success and the failure path.
        inflater.end();
        return requestContent;
    }

    public static MCDocument documentForDocumentId(MCDocumentId documentId) {
        MCDocument doc = null;
        // getType may query the database when the packed id is not yet known; types 1, 2 and 3 map
        // to article, image and calculator, and any other type returns null.
        switch (documentId.getType()) {
            case 1:
                doc = new MCArticleDocument(documentId);
                break;
            case 2:
                doc = new MCImageDocument(documentId);
                break;
            case 3:
                doc = new MCCalculatorDocument(documentId);
        }
        return doc;
    }
}
