/*
 * Removes image and thumbnail files that no longer match an asset row in their content's database.
 * On a background thread it walks every content id and lists the files in both category folders.
 * It skips names ending in "sentinel" and deletes any file for which findAsset, given the category
 * value and the file name, returns null. finish() is called from that thread once every content id
 * has been processed.
 */
package com.syvirex.dmp.updates.task;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;

import java.io.File;
import java.util.Objects;

/**
 Asset Cleanup Task
 */
public class DMPAssetCleanupTask extends DMPUpdateTask {

    /**
     * Constructor
     *
     * @param listener The task listener
     * @param updates  An existing updates response object
     */
    public DMPAssetCleanupTask(DMPApplication application,
                               TaskListener listener,
                               DMPUpdatesResponse updates) {
        super(application, listener, updates);
    }

    /**
     * Deletes image and thumbnail files that are no longer in the assets DB
     */
    public void start() {
        super.start();

        // The scan runs on a new thread, so start() returns at once and completion is signalled
        // only through finish().
        new Thread(() -> {
            // For each asset file, check whether it is present in the assets DB.  If not, it can be deleted.
            AssetCategories allCategories[] = new AssetCategories[] { AssetCategories.AssetCategoryImage, AssetCategories.AssetCategoryThumbnail };
                    for (String aContentId : DMPApplication.getInstance().getContentIds()) {
                DMPDatabaseHelper dbHelper = DMPDatabaseHelper.getInstanceForContentId(aContentId);
                DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
                for (AssetCategories category : allCategories) {
                    int value = category.getValue();
                    String name = category.getName();
                    File categoryFolder = storageHelper.getCategoryFolderForContentId(aContentId, category);
                    // The category folder must exist as a directory: listFiles returns null
                    // otherwise, and requireNonNull turns that null into a NullPointerException.
                    File[] files = Objects.requireNonNull(categoryFolder.listFiles());
                    int countDeleted = 0;
                    for (File file : files) {
                        String fileName = file.getName();
                        // Sentinel markers are not assets themselves, so they are never looked up
                        // or removed.
                        if (!fileName.endsWith("sentinel")) {
                            // For these categories the file name is the asset id, so a lookup miss
                            // means the asset no longer exists in this content's database.
                            DMPAsset asset = dbHelper.findAsset(value, fileName);
                            if (asset == null) {
                                FMSLog.i("Deleting asset file: " + name + "/" + fileName);
                                file.delete();
                                countDeleted++;
                            }
                        }
                    }
                    // Logged once per category for each content id.
                    FMSLog.i("Deleted " + countDeleted + " assets" + " from the " + name + " category.");
                }
            }
            finish();
        }).start();
    }

    @Override
    public String getDescription() {
        return "DMPAssetCleanupTask";
    }
}
