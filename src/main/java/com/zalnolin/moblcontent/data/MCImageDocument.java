package com.zalnolin.moblcontent.data;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.room.RoomOpenHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategoriesHelper;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.google.firebase.messaging.Store;
import com.samskivert.mustache.Escapers;
import com.samskivert.mustache.Template;

import io.sentry.util.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class MCImageDocument extends MCDocument
{
    /**
     * Database helper for this content id; used to find the download asset when the image file is
     * in neither folder.
     */
    public final MCDatabaseHelper dbHelper;
    /**
     * Its value is passed on to pick the asset-category helper in findFileAndGetNewSrc.
     */
    public final RoomOpenHelper currentOperatingMode;
    /**
     * Set from the image row; a null value means no row was read, and the file lookup is skipped.
     */
    public String mFullFilename;
    public String mThumbnailFilename;
    public final MCStorageHelper storageHelper = MCStorageHelper.getInstance();
    /**
     * Path the template shows: placeholder.png until a bundled or cached file is found, and null
     * if fillFullArticleViewData has not run.
     */
    public String mCurrentFilename;

    public MCImageDocument(MCDocumentId documentId)
    {
        super(documentId);
        dbHelper = MCDatabaseHelper.getInstanceForContentId(documentId.contentId);
        currentOperatingMode = Store.getInstance().provideCurrentOperatingMode();
    }

    /**
     * Reads only the first matching row; with no row, the title and thumbnail name keep their
     * values.
     */
    @Override
    public final void fillSearchData() 
    {
        String query = "SELECT title, description, copyright, full_filename, thumbnail_filename " +
            "FROM image " +
            "WHERE image_id = " + documentId.packedId() + ";";
        Cursor cursorImage = sqLiteDatabaseManager.executeRequest(query);

        if (cursorImage != null) {
            if (cursorImage.moveToFirst()) {
                title = cursorImage.getString(cursorImage.getColumnIndexOrThrow("title"));
                mThumbnailFilename = cursorImage.getString(cursorImage.getColumnIndexOrThrow("thumbnail_filename"));
            }

            cursorImage.close();
        }
    }

    @Override
    public final String getHtmlContent(MCStandardTopicNote standardTopicNote)
    {

        MCDocumentId documentId = this.documentId;
        Context context =
                MCApplication.getInstance();
        StringBuilder out = new StringBuilder();
        File html = new File(MCStorageHelper.getInstance().getCategoryFolderForContentId(documentId.contentId,
                MCAssetCategories.AssetCategoryTemplates),
                "image.mustache");

        Map<String, Object> scopes = new HashMap<String, Object>();

        String source = FMSDate.stringFromFile(html);

        Template tmpl = Escapers.compiler().compile(source);

        scopes.put("fontSize",
                "" +
                        WorkerWrapper$Builder.getInstance().getFontSize());

        scopes.put("title", this.title);
        String shortCode =
                context.getString(R.string.mc_content_short_code);
        MCApplication app =
                MCApplication.getInstance();
        String cssId = app.getCSSIdForContentId(documentId.contentId);
        scopes.put("cssIdentifier", cssId);
        scopes.put("shortCode", shortCode);
        scopes.put("platform", "android");

        Map image = new HashMap();
        // image-url goes into the top level of the scope, not into a nested map.
        image.put("image-url", mCurrentFilename);
        scopes.putAll(image);
        // Each has- key holds the one-entry map from getMap, e.g. {description= } when the column
        // is empty, so these two keys are always present.
        scopes.put("has-description", getMap("description"));
        scopes.put("has-copyright", getMap("copyright"));

        // determine if the image table supports the source field
        boolean supportsSourceField = false;
        // Any row with this metadata key enables the source column; the row's value is ignored.
        Cursor cursorImageSourceFieldExists = this.sqLiteDatabaseManager
                .executeRequest(
                        "SELECT value from metadata " +
                                "where key='image-table-supports-source-field';"
                );

        if (cursorImageSourceFieldExists != null) {
            if (cursorImageSourceFieldExists.moveToFirst()) {
                supportsSourceField = true;
            }
            cursorImageSourceFieldExists.close();
        }

        // has-source is left out when the flag is missing, so the source column is never queried.
        if (supportsSourceField) {
            scopes.put("has-source", getMap("source"));
        }

        // Added only in system night mode.
        if (app.systemDarkMode == Configuration.UI_MODE_NIGHT_YES) {
            scopes.put("isDarkMode", "true");
        }
        return out.append(tmpl.execute(scopes)).toString();
    }

    /**
     * Builds a one-entry map of the named image column for this document's row; the key is spliced
     * into the SQL as a column name. No row, a null value and an empty value all give a single
     * space.
     */
    public final HashMap getMap(String key)
    {
        HashMap map = new HashMap<>();
        String query = "SELECT " + key + " FROM image WHERE image_id = " + documentId.packedId() + ";";
        Cursor cursorProperty = sqLiteDatabaseManager.executeRequest(query);

        String value = "";
        if (cursorProperty != null) {

            if (cursorProperty.moveToFirst()) {
                value = cursorProperty.getString(cursorProperty.getColumnIndexOrThrow(key));
            }

            cursorProperty.close();
        }

        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        } else {
            map.put(key, " ");
        }

        return map;
    }

    public final void fillFullArticleViewData() {
        // Kept whenever neither folder holds the file, so the view still has a file name to show.
        mCurrentFilename = "placeholder.png";

        MCDocumentId documentId = this.documentId;
        String query = "SELECT title, description, copyright, full_filename, thumbnail_filename " +
                "FROM image " +
                "WHERE image_id = " + documentId.packedId() + ";";
        Cursor cursorImage = this.sqLiteDatabaseManager.executeRequest(query);

        if (cursorImage != null) {
            if (cursorImage.moveToFirst()) {
                this.title = cursorImage.getString(cursorImage.getColumnIndexOrThrow("title"));
                mFullFilename = cursorImage.getString(cursorImage.getColumnIndexOrThrow("full_filename"));
                mThumbnailFilename = cursorImage.getString(cursorImage.getColumnIndexOrThrow("thumbnail_filename"));
            }

            cursorImage.close();
        }

        // A null name means no row was read; the placeholder then stays, and no asset is looked
        // up.
        if (mFullFilename != null) {
            MCAssetCategories category = MCAssetCategories.AssetCategoryImage;

            File categoryFolder = storageHelper.getCategoryFolderForContentId(this.sqLiteDatabaseManager.contentId, category);
            File cacheCategoryFolder = storageHelper.getCachedCategoryFolder(category);
            // A fresh map is made on each call, so an asset recorded by an earlier call does not
            // remain.
            assetsToDownload = new HashMap<>();

            // Empty when the file is in neither the bundled folder nor the cache folder.
            String newSrc = findFileAndGetNewSrc(categoryFolder, cacheCategoryFolder, mFullFilename);
            if (!newSrc.isEmpty()) {
                mCurrentFilename = newSrc;
            } else {
                // Image not found locally; look it up in the database so it can be downloaded.
                MCAsset foundAsset = this.dbHelper.findAsset(category.value, mFullFilename);
                if (foundAsset != null) {
                    // Stored under key 1; the placeholder stays as the current file name.
                    assetsToDownload.put(1, foundAsset);
                } else {
                    // Only logged; the placeholder stays, and no asset is recorded.
                    FMSLog.e("Failed to find an image called " + this.mFullFilename + " when trying to build image document " + documentId.moblId() + " from " + documentId.contentId);

                }
            }
        }
    }

    @Override
    public final String findFileAndGetNewSrc(File categoryFolder, File cacheCategoryFolder, String imageFileName) {

        String newSrc = "";
        // The stored ordinal picks the operating mode whose helper lists the categories searched
        // in the bundled folder.
        MCAssetCategoriesHelper helper = MCAssetCategoriesHelper.forOperatingMode(LogUtils.operatingModeWithOrdinal(currentOperatingMode.get()));
        MCAssetCategories category = MCAssetCategories.AssetCategoryImage;
        // Bundled images are searched only when that list holds the image category; a hit gives
        // the category name, a slash and the file name, e.g. <name>/photo.jpg.
        if (helper.assetCategories.contains(category))
        {
            File imageFile = new File(categoryFolder, imageFileName); //check images
            if (imageFile.exists())
            {
                newSrc = MCAssetCategories.AssetCategoryImage.name + "/" + imageFileName;
            }

        }
        //if still not found in bundle, check cache
        if (newSrc.isEmpty()) {
            // The cache lookup runs when the category is off or the bundled file is missing; a hit
            // gives an absolute path.
            File cacheImageFile = new File(cacheCategoryFolder, imageFileName);
            if (cacheImageFile.exists()) {
                newSrc = this.getCachedSrc(imageFileName);
            }
        }

        return newSrc;
    }

    @Override
    public final String getCachedSrc(String filename) {
        // The absolute path is built without checking that the file exists.
        File filePath = new File(storageHelper.getCachedCategoryFolder(MCAssetCategories.AssetCategoryImage), filename);
        return filePath.getAbsolutePath();
    }
}
