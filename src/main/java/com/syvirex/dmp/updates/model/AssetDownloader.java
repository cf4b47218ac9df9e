/*
 * Downloads one URL into a file through an OkHttp client on the calling thread, recording the
 * outcome in a numeric state and in the public field e. loadInBackground sends the request and, on
 * HTTP 200, hands the body to saveToFile. saveToFile copies the body in chunks and checks the
 * volatile running and killed flags, which other threads can change. Callers read getState and e
 * afterwards to learn the result.
 */
package com.syvirex.dmp.updates.model;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.zalnolin.fmslib.FMSLog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetDownloader {


    private DMPAsset assets;
    private String url;

    public Exception e;

    private File outFile;


    // 0 = created, 1 = downloading, 2 = downloaded, 3 = error
    private int state;
    private volatile boolean running = true;
    private volatile boolean killed = false;

    private OkHttpClient okHttpClient;

    public AssetDownloader(DMPAsset assets, String url, File outFile, OkHttpClient okHttpClient) {
        this.url = url;
        this.outFile = outFile;
        this.assets = assets;
        this.state = 0;
        this.okHttpClient = okHttpClient;
    }

    public void loadInBackground() {

        FMSLog.v("AssetDownloader.loadInBackground(" + url + ")");
        InputStream inputStream = null;
        try {
            // The output file is deleted and reopened before the request is sent, so any earlier
            // copy is gone even when the request then fails.
            state = 1;
            if (outFile.exists()) {
                outFile.delete();
            }
            FileOutputStream outstream = new FileOutputStream(outFile);
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = okHttpClient.newCall(request).execute();
            int statusCode = response.code();
            // Any status other than 200, including other 2xx codes, ends in state 3 with a
            // ResourceDownloadException carrying the code.
            if (statusCode == 200) {
                inputStream = response.body().byteStream();
                saveToFile(outstream, inputStream);
            } else {
                state = 3;
                outstream.close();
                e = new ResourceDownloadException(response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (outFile.exists()) {
                outFile.delete();
            }
            state = 3;
            this.e = e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void saveToFile(FileOutputStream outstream, InputStream inputStream)
            throws IOException {


        int total;
        byte[] data = new byte[1024];
        // Reads 1024-byte chunks until the stream returns 0 or -1 or the download is killed. While
        // running is false it polls every 500 ms, and a kill during the pause discards the chunk
        // already read.
        while (!killed && (total = inputStream.read(data)) > 0) {
            while (!running && !killed) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!killed)
                outstream.write(data, 0, total);
        }

        outstream.close();
        // A killed download leaves no partial file and ends in state 3; otherwise the state is 2.
        if (killed && outFile.exists()) {
            outFile.delete();
            state = 3;
        } else {
            state = 2;
        }
    }

    public DMPAsset getAssets() {
        return assets;
    }

    public File getOutFile() {
        return outFile;
    }

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }
}
