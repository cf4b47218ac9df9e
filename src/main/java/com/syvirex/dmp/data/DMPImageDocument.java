/*
 * Image variant of a document: reads title and file names from the image table for the packed id
 * and resolves where the full-size image can be loaded from. It renders an HTML page from the
 * content's image.mustache template. fillFullArticleViewData must run before getHtmlContent, since
 * it sets mCurrentFilename, the template's image-url. When the file is in neither the bundled nor
 * the cached folder, the placeholder name is kept and the image asset is queued in
 * assetsToDownload. That path needs the Context constructor, because the single-argument one
 * leaves the storage, database and mode helpers null.
 */
package com.syvirex.dmp.data;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.util.HashMap;

public class DMPImageDocument extends DMPDocument {

    protected DMPStorageHelper storageHelper;
    protected DMPDatabaseHelper dbHelper;
    /**
     * Preference holding the operating mode ordinal; it decides whether images are looked for in
     * the bundled folder.
     */
    protected DMPIntPreference currentOperatingMode;
    /**
     * Value handed to the template as image-url: a relative bundled path, an absolute cached path,
     * or the placeholder name.
     */
    private String mCurrentFilename;
    private String mFullFilename;
    private String mThumbnailFilename;

    public DMPImageDocument(DMPDocumentId docId) {
        super(docId);
    }

    public DMPImageDocument(DMPDocumentId docId, Context context) {
        this(docId);
        this.storageHelper = DMPStorageHelper.getInstance();
        this.dbHelper = DMPDatabaseHelper.getInstanceForContentId(docId.getContentId());
        this.currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
    }

    /**
     * Queries by packed id, so image_id values are matched with the type bits included. Each call
     * starts a fresh asset map, dropping anything queued before.
     */
    public void fillFullArticleViewData(DMPSQLiteDatabaseManager databaseManger) {
        Cursor cursor;
        String request;

        mCurrentFilename = "placeholder.png";
        request = "SELECT title, description, copyright, full_filename, thumbnail_filename FROM image WHERE image_id = "
                + documentId.getPackedId() + ";";

        cursor = databaseManger.executeRequest(request);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex("title"));
                mFullFilename = cursor.getString(cursor.getColumnIndex("full_filename"));
                mThumbnailFilename = cursor.getString(cursor.getColumnIndex("thumbnail_filename"));
            }

            cursor.close();
        }

        // Null when no image row has been read; nothing is then resolved or queued and the
        // placeholder stays.
        if (mFullFilename != null) {
            File categoryFolder = storageHelper.getCategoryFolderForContentId(databaseManger.getContentId(),
                    AssetCategories.AssetCategoryImage);
            File cachedCategoryFolder = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);

            assetsToDownload = new HashMap<>();
            String result = findFileAndGetNewSrc(categoryFolder, cachedCategoryFolder, mFullFilename);
            if (!result.isEmpty()) {
                mCurrentFilename = result;
            } else {
                // Slot 1 is used for the full-size image file.
                addAssetToDownloads(1, mFullFilename);
            }
        }
    }

    /**
     * Returns an empty string when there is no row, or null if the column itself is null;
     * getHtmlContent handles both.
     */
    public String getDescriptionFromDB(DMPSQLiteDatabaseManager databaseManger) {
        Cursor cursor;
        String request;

        request = "SELECT description  FROM image WHERE image_id = "
                + documentId.getPackedId() + ";";

        String description = "";
        cursor = databaseManger.executeRequest(request);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                description = cursor.getString(cursor.getColumnIndex("description"));
            }
            cursor.close();
        }

        return description;
    }

    public String getCopyRightFromDB(DMPSQLiteDatabaseManager databaseManger) {
        Cursor cursor;
        String request;

        request = "SELECT copyright  FROM image WHERE image_id = "
                + documentId.getPackedId() + ";";

        String copyRight = "";
        cursor = databaseManger.executeRequest(request);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                copyRight = cursor.getString(cursor.getColumnIndex("copyright"));
            }
            cursor.close();
        }

        return copyRight;
    }

    /**
     * Lighter load for result lists: only the title and thumbnail name are kept, with no file
     * lookup or download queueing.
     */
    public void fillSearchData(DMPSQLiteDatabaseManager databaseManger) {
        Cursor cursor;
        String request;

        request = "SELECT title, description, copyright, full_filename, thumbnail_filename FROM image WHERE image_id = "
                + documentId.getPackedId() + ";";

        cursor = databaseManger.executeRequest(request);
        if (cursor != null && cursor.moveToFirst()) {
            title = cursor.getString(cursor.getColumnIndex("title"));
            mThumbnailFilename = cursor.getString(cursor.getColumnIndex("thumbnail_filename"));
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    public String getHtmlContent(DMPSQLiteDatabaseManager databaseManger, DMPStandardTopicNote topicNote) {
        boolean supportsDarkMode;
        boolean darkModeOn;
        DMPApplication app = DMPApplication.getInstance();
        Cursor cursor;
        String request;
        String source = "";

        // The source column is queried only when this metadata row exists, whatever its value, so
        // databases without the row never touch that column.
        request = "SELECT value from metadata where key='image-table-supports-source-field';";
        cursor = databaseManger.executeRequest(request);
        if (cursor != null) {
            if (cursor.moveToFirst())
            {
                request = "SELECT source FROM image WHERE image_id = " + documentId.getPackedId();
                Cursor sourceCursor = databaseManger.executeRequest(request);
                if (sourceCursor != null) {
                    if (sourceCursor.moveToFirst())
                    {
                        source = sourceCursor.getString(sourceCursor.getColumnIndex("source"));
                    }
                    sourceCursor.close();
                }
            }
            cursor.close();
        }

        StringBuilder resultingBuilder = new StringBuilder();

//      Loads Mustache template
        File templateFile = new File(DMPStorageHelper.getInstance().getCategoryFolderForContentId(
                this.getDocumentId().getContentId(), AssetCategories.AssetCategoryTemplates), "image.mustache");
        // The template file is read and compiled on every call.
        String template = FMSFile.stringFromFile(templateFile);
        Template templateEngine = Mustache.compiler().compile(template);
        HashMap<String, Object> model = new HashMap<>();

        model.put("fontSize", "" + DMPUserSettings.getInstance().getFontSize());
        model.put("title", title);
        String shortContentCode = app.getString(R.string.dmp_content_short_code);
        String CSSId = app.getCSSIdForContentId(this.documentId.getContentId());
        model.put("cssIdentifier", CSSId);
        model.put("shortCode", shortContentCode);
        model.put("image-url", mCurrentFilename);

        HashMap<String, String> descriptionValue = new HashMap<>();

        String description = getDescriptionFromDB(databaseManger);
        if (description != null && description.length() > 0)
        {
            descriptionValue.put("description", description);
        }
        else
        {
            // A single space keeps the map non-empty, so the template gets a description value
            // even when the database has none.
            descriptionValue.put("description", " ");
        }

        model.put("has-description", descriptionValue);

        HashMap<String, String> copyRightValue = new HashMap();
        String copyRight = getCopyRightFromDB(databaseManger);
        if (copyRight != null && copyRight.length() > 0)
        {
            copyRightValue.put("copyright", copyRight);
        }
        else
        {
            copyRightValue.put("copyright", " ");
        }
        model.put("has-copyright", copyRightValue);

        HashMap<String, String> sourceValue = new HashMap();
        //Only add the source section when the image has a source
        if(source != null && source.length() > 0)
        {
            sourceValue.put("source", source);
            model.put("has-source", sourceValue);
        }

        // Dark mode needs both the resource flag and the system being in night mode; otherwise
        // isDarkMode is left out of the model.
        supportsDarkMode = app.getResources().getBoolean(R.bool.dmp_supports_dark_mode);
        darkModeOn = (app.getSystemDarkMode() == Configuration.UI_MODE_NIGHT_YES);
        if(supportsDarkMode && darkModeOn)
        {
            model.put("isDarkMode", "true");
        }

        resultingBuilder.append(templateEngine.execute(model));

        return resultingBuilder.toString();
    }

    @Override
    public String findFileAndGetNewSrc(File sourceDir, File cachedContentPath, String filename) {
        String result = "";

        if (imgExistInLocalAssetDir(sourceDir, filename)) {
            result = getLocalSrc(filename);
        }

        if (result.isEmpty() && imgExistInCachedAssetDir(cachedContentPath, filename)) {
            result = getCachedSrc(filename);
        }

        return result;
    }

    private boolean imgExistInLocalAssetDir(File categoryFolderForContentId, String filename) {
        boolean result = false;

        //This method only looks for images in the onboard bundled images so skip this method if images are never bundled
        AssetCategoriesHelper bundledCategories = AssetCategoriesHelper.forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get()));
        if (bundledCategories.isFlagSet(AssetCategories.AssetCategoryImage)) {
            File image = new File(categoryFolderForContentId, filename);
            result = image.exists();
        }

        return result;
    }

    private boolean imgExistInCachedAssetDir(File cachedContentPath, String filename) {
        File image = new File(cachedContentPath, filename);
        return image.exists();
    }

    private String getLocalSrc(String filename) {
        return AssetCategories.AssetCategoryImage.getName() + "/" + filename;
    }

    @Override
    public String getCachedSrc(String filename) {
        File cachedDir = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);
        return new File(cachedDir, filename).getAbsolutePath();
    }

    /**
     * Looks the asset up by image category value and file name; a miss is only logged, so nothing
     * is downloaded and the placeholder remains.
     */
    private void addAssetToDownloads(int id, String filename) {
        DMPAsset asset = dbHelper.findAsset(AssetCategories.AssetCategoryImage.getValue(), filename);
        if (asset != null) {
            assetsToDownload.put(id, asset);
        } else {
            FMSLog.e("Failed to find an image called " + filename + " when trying to build image document " + documentId.getSyvirexId() + " from " + documentId.getContentId());
        }
    }

    public String getCurrentFilename() {
        return mCurrentFilename;
    }

    public String getFullFilename() {
        return mFullFilename;
    }

    public String getThumbnailFilename() {
        return mThumbnailFilename;
    }
}
