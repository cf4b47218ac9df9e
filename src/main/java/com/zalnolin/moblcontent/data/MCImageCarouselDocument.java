package com.zalnolin.moblcontent.data;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;

import androidx.room.RoomOpenHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMXVideoDocument;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategoriesHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.samskivert.mustache.Escapers;
import com.samskivert.mustache.Template;

import io.sentry.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MCImageCarouselDocument extends MCDocument
{
    public ArrayList<MCDocumentId>      documentIds;
    public RoomOpenHelper               currentOperatingMode;
    public MCStorageHelper storageHelper;
    // 0 for an image carousel, any other value for a video carousel
    public final int classId;

    public MCImageCarouselDocument(MCDocumentId documentId, int classId)
    {
        super(documentId);
        this.classId = classId;
    }

    @Override
    public void fillSearchData() 
    {
        // only the image carousel has search data
        if (classId != 0) {
            return;
        }

        String query = "SELECT title, description, copyright, full_filename, thumbnail_filename " +
            "FROM image " +
            "WHERE image_id = " + documentId.packedId() + ";";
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
        MCAssetCategoriesHelper helper = MCAssetCategoriesHelper.forOperatingMode(LogUtils.operatingModeWithOrdinal(currentOperatingMode.get()));
        MCAssetCategories category = MCAssetCategories.AssetCategoryImage;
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
            File cacheImageFile = new File(cacheCategoryFolder, imageFileName);
            if (cacheImageFile.exists()) {
                newSrc = this.getCachedSrc(imageFileName);
            }
        }
        return newSrc;
    }

    @Override
    public final String getCachedSrc(String filename) {
        File filePath = new File(storageHelper.getCachedCategoryFolder(MCAssetCategories.AssetCategoryImage), filename);
        return filePath.getAbsolutePath();
    }

    @Override
    public final String getHtmlContent(MCStandardTopicNote standardTopicNote)
    {
        switch (classId) {
            case 0:
                return getHtmlContentImage();
            case 1:
                return getHtmlContentVideo();
            default:
                return getHtmlContentVideo();
        }
    }

    private String getHtmlContentImage() {
        MCDocumentId documentId = this.documentId;
        Context context =
                MCApplication.getInstance();
        StringBuilder out = new StringBuilder();
        File html = new File(MCStorageHelper.getInstance().getCategoryFolderForContentId(documentId.contentId,
                MCAssetCategories.AssetCategoryTemplates),
                "images.mustache");

        Map<String, Object> scopes = new HashMap<String, Object>();

        String source = FMSDate.stringFromFile(html);

        Template tmpl = Escapers.compiler().compile(source);

        scopes.put("fontSize",
                "" +
                        WorkerWrapper$Builder.getInstance().getFontSize());
        scopes.put("title", this.title);

        String shortCode = context.getString(R.string.mc_content_short_code);
        MCApplication app =
                MCApplication.getInstance();
        String cssId = app.getCSSIdForContentId(documentId.contentId);
        scopes.put("cssIdentifier", cssId);
        scopes.put("shortCode", shortCode);
        scopes.put("platform", "android");
        long index = documentIds.indexOf(documentId);

        scopes.put("image-index", (index >= 0) ? (int)index : 0);
        ArrayList images = new ArrayList();

        int resourceIndex = 0;
        for (MCDocumentId newDocumentId : this.documentIds) {

            MCImageDocument imageDocument = new MCImageDocument(newDocumentId);
            imageDocument.fillFullArticleViewData();

            MCAsset asset = (MCAsset) imageDocument.getAssetsToDownload().get(1);
            if (asset != null) {
                this.getAssetsToDownload().put(resourceIndex, asset);
            }
            resourceIndex++;

            Map image = new HashMap();
            image.put("url" , imageDocument.mCurrentFilename);
            image.put("title", imageDocument.title);
            Map description = imageDocument.getMap("description");
            image.putAll(description);
            Map copyright = imageDocument.getMap("copyright");
            image.putAll(copyright);
            image.put("id", resourceIndex - 1);
            // determine if the image table supports the source field
            boolean supportsSourceField = false;
            Cursor cursorImageSourceFieldExists = imageDocument.sqLiteDatabaseManager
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

            if (supportsSourceField) {
                Map sourceMap = imageDocument.getMap("source");
                image.putAll(sourceMap);
            }

            images.add(image);
        }

        scopes.put("images", images);
        if (app.systemDarkMode == Configuration.UI_MODE_NIGHT_YES) {
            scopes.put("isDarkMode", "true");
        }
        return out.append(tmpl.execute(scopes)).toString();
    }

    private String getHtmlContentVideo() {
        MCDocumentId documentId = this.documentId;
        Context context =
                MCApplication.getInstance();
        StringBuilder out = new StringBuilder();
        File html = new File(MCStorageHelper.getInstance().getCategoryFolderForContentId(documentId.contentId,
                MCAssetCategories.AssetCategoryTemplates),
                "videos.mustache");

        Map<String, Object> scopes = new HashMap<String, Object>();

        String source = FMSDate.stringFromFile(html);

        Template tmpl = Escapers.compiler().compile(source);

        scopes.put("fontSize",
                "" +
                        WorkerWrapper$Builder.getInstance().getFontSize());

        scopes.put("title", this.title);

        String shortCode = context.getString(R.string.mc_content_short_code);
        MCApplication app =
                MCApplication.getInstance();
        String cssId = app.getCSSIdForContentId(documentId.contentId);
        scopes.put("cssIdentifier", cssId);
        scopes.put("shortCode", shortCode);
        scopes.put("platform", "android");
        long index = this.documentIds.indexOf(documentId);

        scopes.put("video-index", (index >= 0) ? (int)index : 0);
        ArrayList videos = new ArrayList();

        int resourceIndex = 0;
        for (MCDocumentId newDocumentId : this.documentIds) {

            DMXVideoDocument dmxVideoDocument = DMXVideoDocument.videoDocumentForDocumentId(newDocumentId);
            Map video = new HashMap();
            video.put("id", resourceIndex);
            video.put("title", dmxVideoDocument.title);
            video.put("poster", dmxVideoDocument.poster);
            video.put("src", dmxVideoDocument.src);
            video.put("description", dmxVideoDocument.description);
            video.put("copyright", dmxVideoDocument.copyright);
            video.put("source", "");
            resourceIndex++;

            videos.add(video);
        }

        scopes.put("videos", videos);
        if (app.systemDarkMode == Configuration.UI_MODE_NIGHT_YES) {
            scopes.put("isDarkMode", "true");
        }
        return out.append(tmpl.execute(scopes)).toString();
    }
}
