/*
 * Base document model: keeps a DMPDocumentId, a title, a search weight and a lazily created asset
 * map, and offers load and render hooks that subclasses override. processFullPhraseSearch fetches
 * this document's content by packed id and inflates it through unzipContent when asked. It then
 * counts phrase matches and folds its timings into running averages held in the shared
 * DMPPerformanceMetrics.
 */
package com.syvirex.dmp.data;

import android.database.Cursor;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.data.fragments.search.DMPPerformanceMetrics;
import com.syvirex.dmp.utils.DMTimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DMPDocument {

    protected DMPDocumentId documentId;
    protected String title = "";
    protected int searchWeight;
    /**
     * Keyed by a slot number the subclass picks; DMPImageDocument uses 1 for the full-size image.
     * Null until first needed.
     */
    protected HashMap<Integer, DMPAsset> assetsToDownload;

    public DMPDocument(DMPDocumentId docId) {
        documentId = docId;
    }

    public String getSyvirexId() {
        return documentId.getSyvirexId();
    }

    public String getTitle() {
        return title;
    }

    public HashMap<Integer, DMPAsset> getAssetsToDownload() {
        if (assetsToDownload == null) {
            assetsToDownload = new HashMap<>();
        }

        return assetsToDownload;
    }

    public DMPDocumentId getDocumentId() {
        return documentId;
    }

    public int getSearchWeight() {
        return searchWeight;
    }

    public void setSearchWeight(int searchWeight) {
        this.searchWeight = searchWeight;
    }

    public void fillSearchData(DMPSQLiteDatabaseManager databaseManger) {

    }

    public void fillFullArticleViewData(DMPSQLiteDatabaseManager databaseManger) {

    }

    /**
     * Default reports no file found with an empty string; DMPImageDocument overrides it.
     */
    public String findFileAndGetNewSrc(File categoryFolder, File cachedCategoryFolder, String fileName) {
        return "";
    }

    public String getHtmlContent(DMPSQLiteDatabaseManager databaseManager, DMPStandardTopicNote topicNote) {
        return "";
    }

    public String getCachedSrc(String fileName) {
        return "";
    }

    /**
     * Inflates zlib data in 1 KB steps and decodes it as UTF-8. Malformed data yields an empty
     * string: result is set only after the loop ends, so partial output is dropped.
     */
    public String unzipContent(byte[] compressedContent) {
        String result = "";
        Inflater decompresser = new Inflater();

        decompresser.setInput(compressedContent);
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(compressedContent.length);
        byte[] bufferTmp = new byte[1024];
        int count;

        try {
            while (!decompresser.finished()) {
                count = decompresser.inflate(bufferTmp);
                // A zero-byte step while the inflater wants more input or a dictionary means the
                // data is truncated; breaking avoids an endless loop and keeps what was inflated.
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    break;
                }
                outputBuffer.write(bufferTmp, 0, count);
            }

            outputBuffer.close();
            byte[] decompressedData = outputBuffer.toByteArray();
            result = new String(decompressedData, StandardCharsets.UTF_8);
        } catch (DataFormatException | IOException e) {
            e.printStackTrace();
        }

        decompresser.end();
        return result;
    }


    /**
     * request needs one ? parameter, bound to the packed id in decimal, and must return the
     * content in column 0: a compressed blob when decompress is true, else text. Returns 10000 per
     * match, or 0 when there is no row, the query fails or nothing matches.
     */
    public int processFullPhraseSearch(DMPSQLiteDatabaseManager dbManager, String request, boolean decompress,
                                       String searchTxt, DMTimer timer, DMPPerformanceMetrics metrics) {
        double fetchStart = timer.timeSinceStart();
        Cursor cursor = dbManager.executeRequest(request, new String[]{Integer.valueOf(documentId.getPackedId()).toString()});
        int articleWeight = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                double searchStart, searchEnd, concatenationTime, decompressingTime, searchTime;
                decompressingTime = 0;
                String mainStr;
                concatenationTime = timer.timeSinceStart() - fetchStart;

                // Running mean new = (old * n + x) / (n + 1): an average of 4 over 3 documents
                // plus a fetch of 8 gives (12 + 8) / 4 = 5. documentCount grows only after the
                // search average, so both averages use the same n.
                metrics.averageAmountForFetch = (metrics.averageAmountForFetch * metrics.documentCount + concatenationTime) / (metrics.documentCount + 1);
                searchStart = timer.timeSinceStart();
                if (decompress) {
                    mainStr = unzipContent(cursor.getBlob(0));
                    decompressingTime = timer.timeSinceStart() - searchStart;
                    metrics.averageAmountForUncompress = (metrics.averageAmountForUncompress * metrics.uncompressDocumentCount + decompressingTime) / (metrics.uncompressDocumentCount + 1);
                    metrics.uncompressDocumentCount++;
                    // Restarting the clock keeps decompression out of the search time.
                    searchStart = timer.timeSinceStart();
                } else {
                    mainStr = cursor.getString(0);
                }

                int occurrences;
                try {
                    //We allow whitespace, punctuation or tags to be between any words in the term allowing
                    //a search to find a term that is split over a few lines or markup
                    String patternStr = searchTxt.replaceAll("\\s+", "(\\\\s|[>,.\\(\\)-]|\\<[^\\>]+\\>)+");
                    Pattern p = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
                    // Limit -1 keeps trailing empty chunks, so chunks are matches plus one even
                    // when the text ends in a match: "a X b X" split on X gives 3 chunks, 2
                    // occurrences.
                    String[] chunks = p.split(mainStr, -1);
                    occurrences = chunks.length - 1;
                } catch (PatternSyntaxException exception) {
                    exception.printStackTrace();
                    occurrences = 0;
                }

                searchEnd = timer.timeSinceStart();
                searchTime = searchEnd - searchStart;
                metrics.averageAmountForSearch = (metrics.averageAmountForSearch * metrics.documentCount + searchTime) / (metrics.documentCount + 1);

                timer.timeSinceStart();

                metrics.documentCount++;

                if (occurrences != 0) {
                    articleWeight += occurrences * 10000;
                }
            }

            cursor.close();
        }

        return articleWeight;
    }
}
