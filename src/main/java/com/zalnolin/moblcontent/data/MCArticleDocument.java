/*
 * Models an article page: fillSearchData reads its title, type label, leader text and publication
 * type from the article and article_types tables, processHTML rewrites placeholder image tags in
 * mContent to local file paths, and getHtmlContent fills a Mustache template with the body and
 * display settings. getHtmlContent inserts mContent as it stands, so images are only resolved if
 * processHTML has run on it first. Images found on neither disk location but known to the asset
 * database keep their placeholder and are collected in assetsToDownload by image id.
 */
package com.zalnolin.moblcontent.data;

import android.content.res.Configuration;
import android.database.Cursor;
import android.text.format.DateFormat;

import androidx.room.RoomOpenHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCAsset;
import com.zalnolin.moblcontent.ui.fragments.MCArticleFragment;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.zalnolin.moblcontent.utils.MCStorageHelper;
import com.google.firebase.messaging.Store;
import com.samskivert.mustache.Escapers;
import com.samskivert.mustache.Template;

import io.sentry.util.LogUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class MCArticleDocument extends MCDocument {

	/**
	 * Maps image id (an Integer from article_images.image_id) to full file name; rebuilt on every
	 * processHTML call, and a repeated id keeps the last row read.
	 */
	public HashMap allDocumentImages;
	public LinkedHashMap mTitleAnchorNameAnchor;
	/**
	 * Article body HTML; processHTML edits it in place and getHtmlContent passes it to the
	 * template as "body".
	 */
	public String mContent = "";
	public String topicTypeLabel = "";
	public String topicLeaderText = "";
	/**
	 * Base name of the Mustache file loaded from the templates folder, so by default
	 * article.mustache is read.
	 */
	public String mTemplateName = "article";
	public String pubType = "";
	public MCArticleFragment onDocumentChangedListener = null;

	public final MCStorageHelper storageHelper = MCStorageHelper.getInstance();
	public final MCDatabaseHelper dbHelper;
	public final RoomOpenHelper newOperatingMode;
	public final RoomOpenHelper currentOperatingMode;

	public MCArticleDocument(MCDocumentId documentId) {
		super(documentId);
		// One database helper per content id; processHTML asks it for the asset record of an image
		// that is missing from disk.
		this.dbHelper = MCDatabaseHelper.getInstanceForContentId(documentId.contentId);
		this.newOperatingMode = Store.getInstance().provideNewOperatingMode();
		this.currentOperatingMode = Store.getInstance().provideCurrentOperatingMode();
	}

	@Override
	public final void fillSearchData() {
		String[] params = new String[]{ Integer.toString(documentId.packedId()) };
		// The id is bound as a parameter; because of the join, an article whose article_type_id
		// has no matching type row returns no row.
		Cursor documentDataCur = sqLiteDatabaseManager.executeRequest("select a.title, a.topic_leader_text, at.label, at.pubtype " +
				"from article a, article_types at where a.article_type_id = at.article_type_id and a.article_id = ?", params);
		if (documentDataCur != null) {
			// Only the first row is read; with no row the four fields keep their previous values.
			if (documentDataCur.moveToFirst()) {
				title = documentDataCur.getString(documentDataCur.getColumnIndexOrThrow("title"));
				topicTypeLabel = documentDataCur.getString(documentDataCur.getColumnIndexOrThrow("label"));
				topicLeaderText = documentDataCur.getString(documentDataCur.getColumnIndexOrThrow("topic_leader_text"));
				pubType = documentDataCur.getString(documentDataCur.getColumnIndexOrThrow("pubtype"));
			}
			documentDataCur.close();
		}
	}

	@Override
	public final String findFileAndGetNewSrc(File categoryFolder, File cachedCategoryFolder, String fileName){
		// Mode 3 yields a path relative to the page, such as "<image category name>/fig12.png";
		// otherwise, or when that file is absent, a cached copy yields its absolute path, and ""
		// means the file is in neither folder.
		String newSRC = "";
		// The permanent category folder is only used in operating mode 3
		if (LogUtils.operatingModeWithOrdinal(currentOperatingMode.get()) == 3){
			newSRC = new File(categoryFolder,fileName).exists() ? MCAssetCategories.AssetCategoryImage.name + '/' + fileName :"";
		}
		if (newSRC.isEmpty() && new File(cachedCategoryFolder,fileName).exists()){
			newSRC = getCachedSrc(fileName);
		}
		return newSRC;
	}

	@Override
	public final String getCachedSrc(String filename) {
		// Resolves against the cached image folder from the storage helper, not a folder passed in
		// by the caller.
		File cachedImageFile = new File(storageHelper.getCachedCategoryFolder(MCAssetCategories.AssetCategoryImage), filename);
		return cachedImageFile.getAbsolutePath();
	}

	@Override
	public final String getHtmlContent(MCStandardTopicNote note) {
		MCApplication application = MCApplication.getInstance();
		String articleContent = "";
		MCStorageHelper storageHelper = MCStorageHelper.getInstance();
		File articlePageTemplateFile = new File(storageHelper.getCategoryFolderForContentId(documentId.contentId, MCAssetCategories.AssetCategoryTemplates), mTemplateName + ".mustache");
		// The template file is read and compiled again on every call.
		String template = FMSDate.stringFromFile(articlePageTemplateFile);
		Template mustacheTemplate = Escapers.compiler().compile(template);
		// Fill the template with variables and values
		HashMap<String, Object> pageParams = new HashMap<>();
		// The font size is passed as text, e.g. 16 becomes "16".
		pageParams.put("fontSize", WorkerWrapper$Builder.getInstance().getFontSize() + "");
		pageParams.put("body", mContent);
		String cssIdentifier = application.getCSSIdForContentId(documentId.contentId);
		pageParams.put("cssIdentifier", cssIdentifier);
		String shortCode = application.getString(R.string.mc_content_short_code);
		pageParams.put("shortCode", shortCode);
		pageParams.put("platform", "android");
		if (note != null) {
			HashMap<String, Object> noteValue = new HashMap<>();
			String lastUpdateString = note.getLastUpdate();
			// If the stored value parses as ISO 8601 it is shown in the device's long date format;
			// otherwise the raw string is passed through unchanged.
			Date lastUpdateDate = FMSDate.dateFromISO8601String(lastUpdateString, null);
			if (lastUpdateDate != null) {
				java.text.DateFormat localLastUpdateFormat = DateFormat.getLongDateFormat(application);
				lastUpdateString = localLastUpdateFormat.format(lastUpdateDate);
			}
			noteValue.put("lastUpdate", lastUpdateString);
			noteValue.put("text", note.getText());
			pageParams.put("note", noteValue);
		}
		// The key is set only in night mode, so in any other mode the template sees isDarkMode as
		// absent.
		if (application.systemDarkMode == Configuration.UI_MODE_NIGHT_YES) {
			pageParams.put("isDarkMode", "true");
		}
		articleContent = articleContent + mustacheTemplate.execute(pageParams);
		return articleContent;

	}

	public final void processHTML(MCSQLiteDatabaseManager sqLiteDatabaseManager){
		if (mContent != null) {
			int articleId = documentId.packedId();
			// Collects every image row for this article before the body is scanned.
			Cursor cursor = sqLiteDatabaseManager.executeRequest("SELECT * FROM article_images WHERE article_id=" + articleId + ";");
			allDocumentImages = new HashMap();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						allDocumentImages.put(cursor.getInt(cursor.getColumnIndexOrThrow("image_id")), cursor.getString(cursor.getColumnIndexOrThrow("full_filename")));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			File imagesFolder = storageHelper.getCategoryFolderForContentId(documentId.contentId, MCAssetCategories.AssetCategoryImage);
			File cachedImagesFolder = storageHelper.getCachedCategoryFolder(MCAssetCategories.AssetCategoryImage);

			// Reset on each call; entries map the numeric image id to the asset record that still
			// has to be fetched.
			assetsToDownload = new HashMap();
			if (mContent.contains("<img ")) {
				String[] convArray = mContent.split("<img ");
				// Index 0 is the text before the first tag, so the loop starts at 1 and puts back
				// the "<img " that split removed.
				for (int i = 1, len = convArray.length; i < len; i++) {
					String part1 = "<img " + convArray[i];
					int iposOfImg = part1.indexOf("<img ");
					// The tag ends after "</img>" (plus 6), else after a self-closing "/>" (plus
					// 2), else after the first ">" (plus 1).
					int iposOfEndOfImg = part1.indexOf("</img>");
					if (iposOfEndOfImg == -1) {
						iposOfEndOfImg = part1.indexOf("/>");
						iposOfEndOfImg = iposOfEndOfImg != -1 ? iposOfEndOfImg + 2 : part1.indexOf(">") + 1;
					} else {
						iposOfEndOfImg += 6;
					}
					String imgTag = part1.substring(iposOfImg, iposOfEndOfImg);
					// The src value is taken from after src=" up to the next quote.
					String part2 = imgTag.substring(imgTag.indexOf("src=\"") + 5);
					String fileSRC = part2.substring(0, part2.indexOf("\""));
					// Only tags whose src is exactly placeholder.png are rewritten; any other
					// image is left alone.
					if (fileSRC.equals("placeholder.png")) {
						String imgId = "";
						if (imgTag.contains("id=\"")) {
							String part3 = imgTag.substring(imgTag.indexOf("id=\"") + 4);
							imgId = part3.substring(0, part3.indexOf("\""));
						}
						// Example: <img id="12" src="placeholder.png"/> with row 12 → "fig12.png"
						// searches for fig12.png, and on success the src becomes the relative or
						// cached path.
						if (imgId.length() > 0 && allDocumentImages.containsKey(Integer.valueOf(imgId))) {
							String fileNameOfImageToLoad = (String) allDocumentImages.get(Integer.valueOf(imgId));
							String newSRC = findFileAndGetNewSrc(imagesFolder, cachedImagesFolder, fileNameOfImageToLoad);
							if (!newSRC.isEmpty()) {
								// String.replace rewrites every identical copy of this tag in
								// mContent, not only the current one.
								mContent = mContent.replace(imgTag, imgTag.replace(fileSRC, newSRC));
							} else {
								// Not on disk: the asset is looked up by image category value and
								// file name so it can be queued for download, while the tag keeps
								// its placeholder.
								int newImageId = Integer.parseInt(imgId);
								int assetType = MCAssetCategories.AssetCategoryImage.value;
								MCAsset image = dbHelper.findAsset(assetType, fileNameOfImageToLoad);
								if (image != null) {
									assetsToDownload.put(newImageId, image);
								} else {
									// Neither on disk nor in the asset table: only an error is
									// logged and the tag is left unchanged.
									String error = "Failed to find an image called " + fileNameOfImageToLoad + " when trying to render article " + documentId.moblId() + " from " + documentId.contentId;
									FMSLog.e(error);
								}
							}
						}
					}
				}
			}
		}
	}
}
