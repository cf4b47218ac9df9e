/*
 * Lazily created helper for connectivity checks through ConnectivityManager and for building
 * server URLs. The URLs come from the server_host string resource, the app id, and the webservice
 * protocol and hostname. Each connectivity method treats a missing NetworkInfo as not connected
 * and a connecting network as connected.
 */
package com.syvirex.dmp.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;

public class DMPNetworkHelper {

    private static DMPNetworkHelper instance;

    DMPApplication application = DMPApplication.getInstance();

    private DMPNetworkHelper() {
    }

    public static DMPNetworkHelper getInstance() {
        if (instance == null) {
            instance = new DMPNetworkHelper();
        }
        return instance;
    }

    /**
     * Appends path segments to server_host: host H and app id A give H/syvirex/A/4, and appendPath
     * encodes each segment.
     */
    public static Uri getServerUrl() {
        DMPApplication application = DMPApplication.getInstance();
        Uri.Builder builder = Uri.parse(application.getString(R.string.server_host)).buildUpon();
        builder.appendPath("syvirex");
        builder.appendPath(application.getAppId());
        builder.appendPath("4");
        return builder.build();
    }

    public boolean isHaveActiveNetworkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which is reported as
        // offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.isConnectedOrConnecting();
    }

    public boolean isCellConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Queries the mobile network type directly, regardless of which network is the active one.
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (activeNetwork == null) {
            return false;
        }

        return activeNetwork.isConnectedOrConnecting();
    }

    public boolean isWiFiConnected() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi == null) {
            return false;
        }
        return wifi.isConnectedOrConnecting();
    }


    /**
     * Host H and app id A give H/syvirex/A/1.
     */
    public String getLogInUrl(){
        return getBaseUrlForAuth("syvirex");
    }

    /**
     * format must hold two %s placeholders, which are filled with the webservice protocol and the
     * hostname, in that order.
     */
    private String getBaseUrlOnFormat(String format) {
        String hostName = FMSWebservice.FMSWebserviceHostname();
        return String.format(format, FMSWebservice.FMSWebserviceProtocol(), hostName);
    }

    public String getNotificationUrl(){
        String result = String.format("%s/1/%s/notifications", getBaseUrlOnFormat("%s://%s/mobl-notifications"), FMSApplication.getInstance().getPackageName());

       FMSLog.i("Registering for notifications with URL: "+ result);

        return result;
    }

    private String getBaseUrlForAuth(String pack){
        String appId = DMPApplication.getInstance().getAppId();

        // Joins the parts with plain slashes and no encoding, unlike getServerUrl, so a trailing
        // slash in server_host gives a double slash.
        return String.format("%s/%s/%s/1", application.getString(R.string.server_host), pack, appId);
    }

}
