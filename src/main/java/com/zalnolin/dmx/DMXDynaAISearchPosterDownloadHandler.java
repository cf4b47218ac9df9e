package com.zalnolin.dmx;

import android.widget.ImageView;

import androidx.work.impl.Processor$$ExternalSyntheticLambda1;

import com.zalnolin.fmslib.FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler;

import java.io.File;

public final class DMXDynaAISearchPosterDownloadHandler implements FMSDownloadManager$FMSDownloadManagerSimpleCallbackHandler {
    @Override
    public void progressHandler(long done, long total) {
    }

    @Override
    public void completionHandler() {
        File posterFile = this.posterFile;
        ImageView imageView = this.imageView;
        imageView.post(new Processor$$ExternalSyntheticLambda1(20, posterFile, imageView));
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
