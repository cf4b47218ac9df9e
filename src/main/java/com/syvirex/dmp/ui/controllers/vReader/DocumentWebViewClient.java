/*
 * Routes link taps in a document WebView by URL scheme instead of letting the WebView navigate.
 * Document links open other documents through the main activity. tel and mailto links go to system
 * apps, and video links open a player chooser. For http(s) links, the Content-Type is checked on a
 * background thread; the result returns through a Handler, which opens a PDF viewer for PDF types
 * and the in-app browser fragment for anything else.
 */
package com.syvirex.dmp.ui.controllers.vReader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.PdfViewActivity;
import com.syvirex.dmp.utils.AlertDialogHelper;
import com.zalnolin.fmslib.FMSLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentWebViewClient extends WebViewClient {

    public static final String TAG = "DocumentWebViewClient";

    private final DMPMainActivity activity;
    DMPSQLiteDatabaseManager sqLiteDatabaseManager;
    boolean isSearchResaltClient;

    /**
     * Created at field initialisation, so it binds to the looper of the thread that builds the
     * client. Messages posted from checkContentType's worker thread are handled there.
     */
    Handler webViewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            String url = bundle.getString("url");
            String contentType = bundle.getString("contentType");
            WebView view = (WebView) msg.obj;

            // For example, application/pdf opens the PDF viewer, while text/html or a missing
            // header opens the browser fragment.
            if (contentType != null && contentType.endsWith("/pdf")) {
                startPDFActivity(activity, url);
            } else {
                Bundle b = new Bundle();
                b.putString("url" , url);
                activity.showBrowserFragment(b);
            }

        }

    };
    DMPTelemetry telemetry = DMPTelemetry.getInstance();
    AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
    private String title;

    public DocumentWebViewClient(DMPMainActivity activity, String title, boolean isSearchResaltClient, DMPSQLiteDatabaseManager sqLiteDatabaseManager){
        this.activity = activity;
        this.sqLiteDatabaseManager = sqLiteDatabaseManager;
        this.isSearchResaltClient = isSearchResaltClient;
        this.title = title;
    }

    /**
     * Strips the mailto: prefix, so mailto:help gives the recipient help. Any failure while
     * starting the chooser shows an error dialog instead.
     */
    public static void startEmailAction (Context context, String url){

        try{

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{url.replace("mailto:","")});
            context.startActivity(Intent.createChooser(i, "Choose Email Client"));

        }catch(Exception e){
            showMessageWindow(context, "Error", "Your device does not support email sending");
        }

    }

    /**
     * The whole tel URL goes to ACTION_DIAL, which fills in the dialer without placing the call.
     */
    public static void startDialActivity (Context context, String url){

        try {
            context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), "Phone call..."));

        } catch (Exception e) {
            showMessageWindow(context, "Error", "Your device does not support phone calling");
        }

    }

    /**
     * A dialog with only a Close button, which has no click handler.
     */
    public static void showMessageWindow(Context context, String title, String message){

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setMessage(message)
                .setTitle(title);

        dlgAlert.setNegativeButton("Close", null);
        dlgAlert.show();
    }

    /**
     * Always returns true, so the WebView never loads a tapped URL itself, and schemes not listed
     * here do nothing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        FMSLog.v(TAG + ": shouldOverrideUrlLoading = " + url);

        switch (scheme){
            case "dmpr":
                int documentNumber;
                String  fragment = "";

               String docId = url.replace("dmpr://","");

               if (!docId.split("#")[0].isEmpty()) {

                   try {
                       documentNumber = Integer.parseInt(docId.split("#")[0]);
                       if (docId.split("#").length > 1) {
                           fragment = docId.split("#")[1];
                       }
                   } catch (NumberFormatException e){
                       e.printStackTrace();
                       break;
                   }

                   // The target is resolved in the default content set, not in the current
                   // document's content set.
                   DMPApplication application = DMPApplication.getInstance();
                   String defaultContentId = application.getDefaultContentId();
                   DMPDocumentId documentId = new DMPDocumentId(defaultContentId, documentNumber);
                   activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, fragment, null, null, false, null);

                   // LinkedHashMap keeps the extras in insertion order; the anchor is added only
                   // when it is non-empty.
                   Map<String, String> extra = new LinkedHashMap<>();

                   extra.put("document-id", String.valueOf(documentNumber));
                   extra.put("content-id", documentId.getContentId());
                   extra.put("syvirex-id", documentId.getSyvirexId());
                   if(fragment != null && fragment.length() > 0){
                       extra.put("anchor", fragment);
                   }

                   telemetry.addTelemetryEntry("dm-opened-from-results", extra);
               }

                break;
            case "https":
            case "http":
                // The HTTP request runs on a new thread because Android forbids network calls on
                // the main thread.
                new Thread(() -> checkContentType(url, view)).start();
                break;

            case "tel":
                startDialActivity(view.getContext(), url);
                break;

            case "mailto":
                startEmailAction(view.getContext(), url);
                break;

            case "dmpe":
                // The host is used as the document identifier. The first content id that yields a
                // non-zero packed id is opened; the inner break ends the loop, and the outer break
                // leaves the switch.
                String seeAlsoClicked = uri.getHost();

                // Open the document in the first content set that knows it
                for(String contentId : DMPApplication.getInstance().getContentIds()){

                    DMPDocumentId all = new DMPDocumentId(contentId, seeAlsoClicked);
                    if (all.getPackedId() == 0)
                        continue;

                    // Get anchor
                    final String anchor = uri.getFragment() != null ? "#" + uri.getFragment() : null;
                    activity.openDocumentWithAnchorTitleAndSearchTerm(all, anchor, null, null, false, null);

                    break;
                }

                break;

            case "video":

                Intent i = new Intent(Intent.ACTION_VIEW);
                String videoURI = url.replace("video:","");
                Uri videoUri = Uri.parse(videoURI);
                i.setDataAndType(videoUri, "video/*");
                activity.startActivity(Intent.createChooser(i, "Video view"));
                break;

        }

        return true;
    }

    /**
     * Redirects are not followed, so a 3xx reply yields the redirect's own Content-Type.
     * getHeaderField opens the connection implicitly. Any exception is printed and ends the probe
     * with no navigation.
     */
    private void checkContentType(String url, View view) {

        try {
            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setInstanceFollowRedirects(false);

            String content = con.getHeaderField("Content-Type");

            Bundle b = new Bundle();
            b.putString("contentType", content);
            b.putString("url", url);

            Message msg = new Message();
            msg.obj=view;
            msg.setData(b);

            webViewHandler.sendMessage(msg);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startPDFActivity(Context context, String url) {

        final String MIME_TYPE = "jreader/pdf";
        Intent intent = new Intent(context, PdfViewActivity.class);
        intent.setDataAndType(Uri.parse(url), MIME_TYPE);
        // Also pass the URL as an extra
        intent.putExtra("remoteUrlOfPdf", url);
        // If PdfViewActivity is already in the task, the activities above it are removed before it
        // receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

    }

    public void setTitle(String title) {
        this.title = title;
    }
}
