/*
 * Resolves and creates the on-disk folders the app uses, copies bundled files into them, checks
 * free space, and starts the close-on-error flow. Content data lives under filesDir/<contentId>,
 * asset categories are subfolders of that, and cached categories sit under cacheDir. Each folder
 * getter creates its directory when it is missing, so callers can write into the returned path at
 * once. getInstance lazily creates one shared instance that holds the application context used by
 * the non-static methods.
 */
package com.zalnolin.moblcontent.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.activity.EdgeToEdge$$ExternalSyntheticLambda0;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;

public final class MCStorageHelper
{
    public static MCStorageHelper instance;
    public static MCStorageHelper secondaryInstance;
    public MCApplication application;

    public static MCStorageHelper getInstance()
    {
        if (instance == null)
        {
            MCStorageHelper mcStorageHelper = new MCStorageHelper();
            mcStorageHelper.application = MCApplication.getInstance();
            instance = mcStorageHelper;
        }
        return instance;
    }

    /**
     * Resolves the same folder as getDatabaseFolderForContentId for the default content id, but is
     * static and returns an absolute path string.
     */
    public static String getvReaderDataPath()
    {
        MCApplication instance = MCApplication.getInstance();
        File filesDir = instance.getFilesDir();
        File file = new File(filesDir, instance.getDefaultContentId());
        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }

    public static boolean isSpaceAvailable(long j)
    {
        File dataDirectory = Environment.getDataDirectory();
        StatFs statFs = new StatFs(dataDirectory.getPath());
        // The test is strict: with 100 free blocks of 4096 bytes (409600 bytes), a request of
        // exactly 409600 returns false.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() > j;
    }

    /**
     * Copies a bundled asset to a destination path. Any failure (missing asset, unwritable path)
     * is printed and swallowed, so the caller gets no signal.
     */
    public void copyFileFromAsset(String source, String destination)
    {
        try
        {
            InputStream open = this.application.getAssets().open(source);
            new File(destination).createNewFile();
            FMSDate.copyStream(open, new FileOutputStream(destination));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns cacheDir/Library/Caches/dmpremier-data/<category name>, creating it if needed.
     */
    public File getCachedCategoryFolder(MCAssetCategories assetCategory)
    {
        File file = new File(this.application.getCacheDir(), "Library/Caches/dmpremier-data/" + assetCategory.name);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;
    }

    public File getCategoryFolderForContentId(String contentId, MCAssetCategories assetCategory)
    {
        File file = new File(getDatabaseFolderForContentId(contentId), assetCategory.name);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;
    }

    public File getDatabaseFolderForContentId(String contentId)
    {
        File file = new File(this.application.getFilesDir(), contentId);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;
    }

    /**
     * For every configured content id, copies the two placeholder images from the bundled assets
     * into the content folder, but only where each file is still missing. Existing copies are
     * never overwritten.
     */
    public void installPlaceholderIfNotExist()
    {
        Iterator it = MCApplication.getInstance().getContentIds().iterator();
        while (it.hasNext())
        {
            String contentId = (String) it.next();
            File file = new File(getDatabaseFolderForContentId(contentId), "placeholder.png");
            if (!file.exists())
            {
                copyFileFromAsset("placeholder.png", file.getAbsolutePath());
            }
            File file2 = new File(getDatabaseFolderForContentId(contentId), "placeholderImgUnavailable.png");
            if (!file2.exists())
            {
                copyFileFromAsset("placeholderImgUnavailable.png", file2.getAbsolutePath());
            }
        }
    }

    /**
     * The listener has kind 1, so when it is triggered it finishes the activity and exits the
     * process.
     */
    public void showErrorMessageAndCloseApp(Activity activity, String str)
    {
        ActivityClickListener activityClickListener = new ActivityClickListener(activity, 1);
        Context context = this.application;
        String string = context.getString(R.string.error_);
        String string2 = context.getString(R.string.app_button_title_close);
        // The error title, the given message, the close-button title and the listener are passed
        // to a task run on the activity's UI thread.
        activity.runOnUiThread(new EdgeToEdge$$ExternalSyntheticLambda0(activity, string, str, string2, activityClickListener, 3));
        return;
    }

    /**
     * Looks for a file named s in the templates folder of the default content id. That folder is
     * created as a side effect if it is missing.
     */
    public boolean templateExists(String s)
    {
            return new File(getCategoryFolderForContentId(MCApplication.getInstance().getDefaultContentId(), MCAssetCategories.AssetCategoryTemplates), s).exists();
    }
}
