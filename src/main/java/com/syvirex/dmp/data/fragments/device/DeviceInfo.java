/*
 * Builds diagnostic text about the device, the app version and the app's private storage, and
 * hands it out as feedback attachments or as the body of a share intent. getFeedbackAttachments
 * calls getDeviceInformation and getStorageLog and writes each result to a file in the cache
 * folder. sendDebugLogViaEmail builds those files again and reads them back into one text. The
 * single shared object, together with the other singletons and the device ID preference it holds,
 * is created on the first getInstance call.
 */
package com.syvirex.dmp.data.fragments.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.update.DMPUpdateStatus;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;

import java.io.File;
import java.util.ArrayList;

public class DeviceInfo {
    private static DeviceInfo instance = null;
    DMPApplication application = DMPApplication.getInstance();
    DMPUpdateStatus updateStatus = DMPUpdateStatus.getInstance();
    DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();

    private DeviceInfo()
    {

    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    DMPStringPreference deviceID = DMPDataModule.getInstance().provideDeviceIDPreferences();

    /**
     * The stored preference is filled from FMSDevice.getSubscriptionId only while it is empty, so
     * later calls return the value saved the first time.
     */
    public String getDeviceID()
    {
        if(deviceID.get().length() == 0)
        {
            deviceID.set(FMSDevice.getSubscriptionId());
        }
        return deviceID.get();
    }

    private String getDeviceInformation()
    {
        String deviceInfo = "Device id: " + getDeviceID() + System.getProperty("line.separator") +
                            "Model: " + Build.MODEL + System.getProperty("line.separator") +
                            "Operating system: Android" + System.getProperty("line.separator") +
                            "App version: " + FMSApplication.getInstance().getFullVersionInfo() + System.getProperty("line.separator");

        return deviceInfo;
    }

    /**
     * Lists the files, cache and code cache folders in that order, each under its absolute path,
     * and ends with an "end" marker. If anything throws, the result is "", so the attachment file
     * is still written but is empty.
     */
    private String getStorageLog()
    {
        String result = "";
        try {
            File fileDir = FMSApplication.getInstance().getFilesDir();
            result += fileDir.getAbsolutePath() + "/\n";
            result += ls(fileDir);
            File cacheDir = FMSApplication.getInstance().getCacheDir();
            result += "\n\n" + cacheDir.getAbsolutePath() + "/\n";
            result += ls(cacheDir);
            File codeCacheDir = FMSApplication.getInstance().getCodeCacheDir();
            result += "\n\n" + codeCacheDir.getAbsolutePath() + "/\n";
            result += ls(codeCacheDir);
            result += "\n\nend\n\n";
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Lists the plain files first, each as its size right-aligned in ten characters, a tab and its
     * name, so a 512-byte "a.db" becomes "       512\ta.db". Subfolders follow, each under its
     * absolute path and listed recursively. A path that is missing or is not a folder gives "".
     */
    private String ls(File dir)
    {
        StringBuilder sb = new StringBuilder();
        if(dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    sb.append(String.format("% 10d\t%s\n", file.length(), file.getName()));
                }
            }
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    sb.append(file.getAbsolutePath() + "/\n");
                    sb.append(ls(file));
                }
            }

        }
        return sb.toString();
    }

    /**
     * The two cache files are overwritten on every call, and both attachments carry the label
     * "log", device info first and the storage listing second.
     */
    public ArrayList<FMSFeedbackAttachment> getFeedbackAttachments(){

        ArrayList<FMSFeedbackAttachment> attachments = new ArrayList<>();

        File deviceInfo = new File(FMSFile.fileForCaches(), "userInfo.txt");
        FMSFile.saveStringToFile(deviceInfo, getDeviceInformation());
        attachments.add(new FMSFeedbackAttachment("log", deviceInfo));

        File storageInfo = new File(FMSFile.fileForCaches(), "files.txt");
        FMSFile.saveStringToFile(storageInfo, getStorageLog());
        attachments.add(new FMSFeedbackAttachment("log", storageInfo));

        return attachments;
    }

    /**
     * No recipient or subject is set, so the user picks the app and the target. If no app accepts
     * the intent, the exception is only printed and the user sees nothing.
     */
    public void sendDebugLogViaEmail(Activity activity)
    {
        StringBuilder log = new StringBuilder();
        for (FMSFeedbackAttachment attachment : getFeedbackAttachments()) {
            log.append(FMSFile.stringFromFile(attachment.getFile())).append(System.getProperty("line.separator"));
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, log.toString());

        try {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.device_choose_email_client)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

}
