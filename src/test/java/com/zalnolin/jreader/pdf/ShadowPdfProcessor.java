/*
 * Lets PdfRenderer run under Robolectric by replacing the hidden PdfProcessor class by name.
 * create parses the whole document once into a list of page sizes, which getNumPages and the size
 * getters read back by page index. Rendering and the page and document lifecycle calls do nothing.
 */
package com.zalnolin.jreader.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test stand-in for PdfRenderer's native pdfium bridge, which Robolectric does not have: it reads the page
 * objects and media boxes of a plain (uncompressed) PDF; rendering leaves the pixels blank.
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class ShadowPdfProcessor {
    /**
     * Matches a page dictionary's /Type /Page, then, without crossing a '>', a MediaBox that
     * starts at 0 0 with whole-number width and height; \b keeps /Type /Pages tree nodes out.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)\\s*]");
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // ISO-8859-1 maps each byte to one char, so binary parts of the file do not break the text
        // matching.
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF"))
            throw new IOException("not a PDF");
        Matcher page = PAGE.matcher(text);
        while (page.find())
            pages.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
    }

    @Implementation
    protected int getNumPages() {
        return pages.size();
    }

    @Implementation
    protected int getPageWidth(int page) {
        // The index is the page number in file order; an index past the list throws
        // IndexOutOfBoundsException.
        return pages.get(page)[0];
    }

    @Implementation
    protected int getPageHeight(int page) {
        return pages.get(page)[1];
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
