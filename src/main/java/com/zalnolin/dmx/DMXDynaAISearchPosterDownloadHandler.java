/*
 * When a poster download finishes, decodes the downloaded file and shows it in the given image
 * view. The work is posted to the view's message queue so it runs on that view's UI thread.
 * Progress reports and failures leave the view unchanged.
 */
package com.zalnolin.dmx;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSDownloadManager;

import java.io.File;

public final class DMXDynaAISearchPosterDownloadHandler extends FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler {
    @Override
    public void progressHandler(long done, long total) {
    }

    @Override
    public void completionHandler() {
        File posterFile = this.posterFile;
        ImageView imageView = this.imageView;
        // BitmapFactory.decodeFile returns null for an unreadable file, which clears the image.
        imageView.post(() -> imageView.setImageBitmap(BitmapFactory.decodeFile(posterFile.getAbsolutePath())));
    }

    @Override
    public void exceptionHandler(Exception ex) {
    }

    public DMXDynaAISearchPosterDownloadHandler(ImageView imageView, File posterFile) {
        this.imageView = imageView;
        this.posterFile = posterFile;
    }

    public final ImageView imageView;
    public final File posterFile;
}
