/*
 * Runs an AESDecrypter's work in AsyncTask order on the calling thread. Case 0 posts a copy with
 * classId 1 to the main looper, which calls onPreExecute there. It then calls doInBackground on
 * the current thread and posts the result, with the decrypter, to a Scopes lambda. Posting does
 * not wait, so doInBackground may start before onPreExecute runs. Any other classId calls
 * onPreExecute directly.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;

import io.sentry.Scopes$$ExternalSyntheticLambda0;

import net.lingala.zip4j.crypto.AESDecrypter;

public final class MCCompletionsController$$ExternalSyntheticLambda0 implements Runnable {

    public final int classId;
    public final AESDecrypter decrypter;

    public MCCompletionsController$$ExternalSyntheticLambda0(final AESDecrypter decrypter, int classId) {
        this.classId = classId;
        this.decrypter = decrypter;
    }

    @Override
    public final void run() {

        final AESDecrypter decrypter = this.decrypter;

        switch (classId) {
            case 0:
                // Pre-execute on the main thread, do the work here, then post the result back.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new MCCompletionsController$$ExternalSyntheticLambda0(decrypter, 1));
                final ViewPropertyAnimatorCompatSet doInBackground = decrypter.doInBackground();
                handler.post(new Scopes$$ExternalSyntheticLambda0(6, decrypter, doInBackground));
                break;
            default:
                decrypter.onPreExecute();
                break;
        }
    }
}
