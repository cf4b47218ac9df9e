/*
 * Resolves the app's folders: one per content id under the files directory, category subfolders
 * inside those, and category folders under the cache directory. Each folder getter creates missing
 * directories before returning, so callers can write into the result at once. The helper also
 * copies bundled asset files into content folders, reads asset files as strings and reports free
 * space on the data partition.
 */
package com.syvirex.dmp.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.xml.plist.util.Stringer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DMPStorageHelper {

    private static DMPStorageHelper instance = null;

    public static DMPStorageHelper getInstance() {
        if (instance == null)
            instance = new DMPStorageHelper();
        return instance;
    }

    DMPApplication application = DMPApplication.getInstance();

    public final static String CACHE_FOLDER = "Library/Caches/dmpremier-data/";

    private DMPStorageHelper() {

    }

    /**
     * Static, so it needs no instance; the folder matches what getDatabaseFolderForContentId
     * returns for the default content id.
     */
    public static String getvReaderDataPath() {

        DMPApplication application = DMPApplication.getInstance();
        File dir = application.getFilesDir();
        File path = new File (dir, application.getDefaultContentId());

        if (!path.exists()) {
            path.mkdirs();
        }

        return path.getAbsolutePath();
    }

    /**
     * Returns an empty string when the asset cannot be opened or read; the error is only printed.
     */
    public static String getStringFromAssetsFile(Context context, String input) {
        String secretsData = "";
        try {
            InputStream inputStream = context.getAssets().open(input);
            Stringer stringer = Stringer.convert(inputStream, "");
            secretsData = stringer.getBuilder().toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return secretsData;
    }

    public File getDatabaseFolderForContentId(String contentId) {
        File path = new File(application.getFilesDir(), contentId);

        if (!path.exists()) {
            path.mkdirs();
        }

        return path;
    }

    public File getCategoryFolderForContentId(String contentId, AssetCategories category) {
        File path = new File(getDatabaseFolderForContentId(contentId), category.getName());

        if (!path.exists()) {
            path.mkdirs();
        }

        return path;
    }

    /**
     * The path is the cache directory joined with CACHE_FOLDER and the category name, so the
     * category folder sits under dmpremier-data.
     */
    public File getCachedCategoryFolder(AssetCategories category) {
        File path = new File(application.getCacheDir(), CACHE_FOLDER+category.getName());

        if (!path.exists()) {
            path.mkdirs();
        }

        return path;
    }

    /**
     * Copies each placeholder image into every content folder only when that file is absent, so
     * existing copies are never overwritten.
     */
    public void installPlaceholderIfNotExist() {

        for (String contentId : DMPApplication.getInstance().getContentIds()) {
            File path = new File(getDatabaseFolderForContentId(contentId), "placeholder.png");
            if (!path.exists()) {
                copyFileFromAsset("placeholder.png", path.getAbsolutePath());
            }
            File pathUnavailable = new File(getDatabaseFolderForContentId(contentId), "placeholderImgUnavailable.png");
            if (!pathUnavailable.exists()) {
                copyFileFromAsset("placeholderImgUnavailable.png", pathUnavailable.getAbsolutePath());
            }
        }
    }

    /**
     * The comparison is strict: free space equal to requiredSpace counts as not enough.
     */
    public boolean isSpaceAvailable(long requiredSpace){
        return getFreeSpace() > requiredSpace;
    }

    /**
     * Block size times available blocks, so 4096-byte blocks with 250000 available give
     * 1,024,000,000 bytes.
     */
    public long getFreeSpace(){
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    /**
     * Failures are printed and swallowed, so callers get no signal.
     */
    private void copyFileFromAsset(String fileName, String toPath) {

        try {
            InputStream inputStream = application.getAssets().open(fileName);

            new File(toPath).createNewFile();
            FMSFile.copyStream(inputStream, new FileOutputStream(toPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return Whether the default content's templates hold the named template.
     */
    public boolean templateExists(String name) {
        // getCategoryFolderForContentId creates the templates folder when it is missing, so this
        // check creates it too.
        return new File(getCategoryFolderForContentId(DMPApplication.getInstance().getDefaultContentId(),
                AssetCategories.AssetCategoryTemplates), name).exists();
    }
}
