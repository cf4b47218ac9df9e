/*
 * Builds the HTML for a carousel of images or videos from a mustache template, taking the image or
 * video path by classId. Both paths read the template from the content's templates folder and put
 * shared values (font size, title, CSS id, short code, platform, dark mode) into a scope map. They
 * then add one map per documentIds entry, in list order. The image path also loads each entry from
 * the image table and copies that entry's download asset into this document's assets, so
 * documentIds must be filled before rendering. findFileAndGetNewSrc and getCachedSrc resolve an
 * image file to a bundled relative path or an absolute cache path.
 */
package com.zalnolin.moblcontent.data;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;

import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.DMPStandardTopicNote;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.dmx.DMXVideoDocument;
import com.zalnolin.fmslib.FMSFile;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MCImageCarouselDocument extends DMPDocument
{
    /**
     * Ordered carousel entries; an entry's position becomes its template id and, for images, its
     * key in the download assets.
     */
    public ArrayList<DMPDocumentId>     documentIds;
    /**
     * Its int value is turned into an operating mode, which decides whether the bundled image
     * folder is searched.
     */
    public DMPIntPreference             currentOperatingMode;
    /**
     * Gives the cached image folder used by getCachedSrc, so it must be set before a file can be
     * resolved from the cache.
     */
    public DMPStorageHelper storageHelper;
    // 0 for an image carousel, any other value for a video carousel
    public final int classId;

    public MCImageCarouselDocument(DMPDocumentId documentId, int classId)
    {
        super(documentId);
        this.classId = classId;
    }

    /**
     * Sets title from the first image row whose image_id equals the packed id; with no row, or a
     * null cursor, title keeps its value. Video carousels skip the lookup.
     */
    @Override
    public void fillSearchData(DMPSQLiteDatabaseManager sqLiteDatabaseManager) 
    {
        // only the image carousel has search data
        if (classId != 0) {
            return;
        }

        String query = "SELECT title, description, copyright, full_filename, thumbnail_filename " +
            "FROM image " +
            "WHERE image_id = " + documentId.getPackedId() + ";";
        Cursor cursorImage = sqLiteDatabaseManager.executeRequest(query);

        if (cursorImage != null) {
            if (cursorImage.moveToFirst()) {
                title = cursorImage.getString(cursorImage.getColumnIndexOrThrow("title"));
                String thumbnailFilename = cursorImage.getString(cursorImage.getColumnIndexOrThrow("thumbnail_filename"));
            }

            cursorImage.close();
        }
    }

    @Override
    public final String findFileAndGetNewSrc(File categoryFolder, File cacheCategoryFolder, String imageFileName) {

        String newSrc = "";
        AssetCategoriesHelper helper = AssetCategoriesHelper.forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get()));
        AssetCategories category = AssetCategories.AssetCategoryImage;
        // The bundled folder is tried only when the mode's helper has the image flag; a hit gives
        // a relative path made of the category name, a slash and the file name, e.g. <category
        // name>/photo.jpg.
        if (helper.isFlagSet(category))
        {
            File imageFile = new File(categoryFolder, imageFileName); //check images
            if (imageFile.exists())
            {
                newSrc = AssetCategories.AssetCategoryImage.getName() + "/" + imageFileName;
            }
        }

        //if still not found in bundle, check cache
        if (newSrc.isEmpty()) {
            // Reached when the flag is off or the bundled file is missing; a cache hit gives an
            // absolute path, and a miss in both places leaves the empty string as the result.
            File cacheImageFile = new File(cacheCategoryFolder, imageFileName);
            if (cacheImageFile.exists()) {
                newSrc = this.getCachedSrc(imageFileName);
            }
        }
        return newSrc;
    }

    @Override
    public final String getCachedSrc(String filename) {
        // Builds the path without checking that the file exists, so callers test existence first,
        // as findFileAndGetNewSrc does.
        File filePath = new File(storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage), filename);
        return filePath.getAbsolutePath();
    }

    @Override
    public final String getHtmlContent(DMPSQLiteDatabaseManager sqLiteDatabaseManager, DMPStandardTopicNote standardTopicNote)
    {
        // Only 0 selects the image template; 1 and every other value render the video template.
        switch (classId) {
            case 0:
                return getHtmlContentImage(sqLiteDatabaseManager);
            case 1:
                return getHtmlContentVideo();
            default:
                return getHtmlContentVideo();
        }
    }

    /**
     * Renders images.mustache for the whole carousel; each entry is loaded as an image document so
     * that its current file name, title and download asset are known before rendering.
     */
    private String getHtmlContentImage(DMPSQLiteDatabaseManager sqLiteDatabaseManager) {
        DMPDocumentId documentId = this.documentId;
        Context context =
                DMPApplication.getInstance();
        StringBuilder out = new StringBuilder();
        File html = new File(DMPStorageHelper.getInstance().getCategoryFolderForContentId(documentId.getContentId(),
                AssetCategories.AssetCategoryTemplates),
                "images.mustache");

        Map<String, Object> scopes = new HashMap<String, Object>();

        String source = FMSFile.stringFromFile(html);

        Template tmpl = Mustache.compiler().compile(source);

        scopes.put("fontSize",
                "" +
                        DMPUserSettings.getInstance().getFontSize());
        scopes.put("title", this.title);

        String shortCode = context.getString(R.string.dmp_content_short_code);
        DMPApplication app =
                DMPApplication.getInstance();
        String cssId = app.getCSSIdForContentId(documentId.getContentId());
        scopes.put("cssIdentifier", cssId);
        scopes.put("shortCode", shortCode);
        scopes.put("platform", "android");
        // Position of this document in the carousel, e.g. 1 when it is the second of three
        // entries; when it is absent indexOf gives -1, and the template starts at entry 0.
        long index = documentIds.indexOf(documentId);

        scopes.put("image-index", (index >= 0) ? (int)index : 0);
        ArrayList images = new ArrayList();

        int resourceIndex = 0;
        for (DMPDocumentId newDocumentId : this.documentIds) {

            DMPImageDocument imageDocument = new DMPImageDocument(newDocumentId, context);
            imageDocument.fillFullArticleViewData(sqLiteDatabaseManager);

            // The entry's asset under key 1, when present, is stored here under the entry's
            // position, so the third entry's asset goes to key 2 and the assets line up with the
            // template ids.
            DMPAsset asset = imageDocument.getAssetsToDownload().get(1);
            if (asset != null) {
                this.getAssetsToDownload().put(resourceIndex, asset);
            }
            resourceIndex++;

            Map image = new HashMap();
            image.put("url" , imageDocument.getCurrentFilename());
            image.put("title", imageDocument.getTitle());
            Map description = getMap(sqLiteDatabaseManager, newDocumentId, "description");
            image.putAll(description);
            Map copyright = getMap(sqLiteDatabaseManager, newDocumentId, "copyright");
            image.putAll(copyright);
            // resourceIndex has already been advanced, so subtracting one gives the entry's
            // position; the first entry gets id 0, matching its asset key.
            image.put("id", resourceIndex - 1);
            // determine if the image table supports the source field
            boolean supportsSourceField = false;
            // Any row with this metadata key turns the source field on; the row's value is not
            // read.
            Cursor cursorImageSourceFieldExists = sqLiteDatabaseManager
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

            // Without the flag the source column is not queried, and the entry gets no source key.
            if (supportsSourceField) {
                Map sourceMap = getMap(sqLiteDatabaseManager, newDocumentId, "source");
                image.putAll(sourceMap);
            }

            images.add(image);
        }

        scopes.put("images", images);
        // Set only for system night mode; in any other mode the key is absent.
        if (app.getSystemDarkMode() == Configuration.UI_MODE_NIGHT_YES) {
            scopes.put("isDarkMode", "true");
        }
        // out starts empty, so the result is just the rendered template.
        return out.append(tmpl.execute(scopes)).toString();
    }

    /**
     * Renders videos.mustache from each entry's video document; unlike the image path, it
     * registers no download assets and gives every entry an empty source.
     */
    private String getHtmlContentVideo() {
        DMPDocumentId documentId = this.documentId;
        Context context =
                DMPApplication.getInstance();
        StringBuilder out = new StringBuilder();
        File html = new File(DMPStorageHelper.getInstance().getCategoryFolderForContentId(documentId.getContentId(),
                AssetCategories.AssetCategoryTemplates),
                "videos.mustache");

        Map<String, Object> scopes = new HashMap<String, Object>();

        String source = FMSFile.stringFromFile(html);

        Template tmpl = Mustache.compiler().compile(source);

        scopes.put("fontSize",
                "" +
                        DMPUserSettings.getInstance().getFontSize());

        scopes.put("title", this.title);

        String shortCode = context.getString(R.string.dmp_content_short_code);
        DMPApplication app =
                DMPApplication.getInstance();
        String cssId = app.getCSSIdForContentId(documentId.getContentId());
        scopes.put("cssIdentifier", cssId);
        scopes.put("shortCode", shortCode);
        scopes.put("platform", "android");
        long index = this.documentIds.indexOf(documentId);

        // Same rule as image-index: the current document's position, or 0 when it is not in the
        // list.
        scopes.put("video-index", (index >= 0) ? (int)index : 0);
        ArrayList videos = new ArrayList();

        int resourceIndex = 0;
        for (DMPDocumentId newDocumentId : this.documentIds) {

            DMXVideoDocument dmxVideoDocument = DMXVideoDocument.videoDocumentForDocumentId(newDocumentId);
            Map video = new HashMap();
            // Taken before the increment, so ids run 0, 1, 2 in list order, as on the image path.
            video.put("id", resourceIndex);
            video.put("title", dmxVideoDocument.getTitle());
            video.put("poster", dmxVideoDocument.poster);
            video.put("src", dmxVideoDocument.src);
            video.put("description", dmxVideoDocument.description);
            video.put("copyright", dmxVideoDocument.copyright);
            video.put("source", "");
            resourceIndex++;

            videos.add(video);
        }

        scopes.put("videos", videos);
        if (app.getSystemDarkMode() == Configuration.UI_MODE_NIGHT_YES) {
            scopes.put("isDarkMode", "true");
        }
        return out.append(tmpl.execute(scopes)).toString();
    }

    // The image's value of the column as a map for the template; a blank when it has none
    private static HashMap getMap(DMPSQLiteDatabaseManager sqLiteDatabaseManager, DMPDocumentId documentId, String key)
    {
        HashMap map = new HashMap<>();
        String value = "";
        Cursor cursorProperty = sqLiteDatabaseManager.executeRequest("SELECT " + key + " FROM image WHERE image_id = " + documentId.getPackedId() + ";");
        if (cursorProperty != null) {
            if (cursorProperty.moveToFirst()) {
                value = cursorProperty.getString(cursorProperty.getColumnIndexOrThrow(key));
            }
            cursorProperty.close();
        }
        map.put(key, TextUtils.isEmpty(value) ? " " : value);
        return map;
    }
}
