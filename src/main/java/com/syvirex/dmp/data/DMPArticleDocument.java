/*
 * Loads an article from the content database, points its placeholder images at local or cached
 * files, and renders the body through the Mustache template named by the article's type.
 * fillSearchData reads the title, type label, leader text and publication type, plus an ACOG
 * publication number and month-year date where present. fillFullArticleViewData reads the zipped
 * body, or requests it from the server when only a stub is stored, rewrites image sources, and
 * collects section titles against anchor names. getHtmlContent then merges the stored body with
 * font size, CSS id, short code, an optional note and a dark-mode flag. Image processing uses the
 * storage, database and operating-mode helpers, which only the Context constructor sets.
 */
package com.syvirex.dmp.data;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.request.DMPDocumentRequest;
import com.syvirex.dmp.ui.controllers.vReader.DMPOnDocumentChangedListener;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DMPArticleDocument extends DMPDocument
{
	/**
	 * Maps image id to full file name for this article; it is rebuilt from article_images each
	 * time images are processed.
	 */
	private HashMap<Integer,String> allDocumentImages;
	/**
	 * Article HTML after unzipping and image rewriting; it stays "" until fillFullArticleViewData
	 * loads a body or the download callback fills it.
	 */
	private String mContent;
	/**
	 * Maps section title to anchor name, in afs.index_id order; a repeated title keeps its first
	 * position but takes the later anchor.
	 */
	private LinkedHashMap<String, String> mTitleAnchorNameAnchor;
	private String topicTypeLabel;
	private String topicLeaderText;
	/**
	 * Starts as "article" and is replaced by the article type's template column once the full view
	 * data is loaded.
	 */
	private String mTemplateName;
	protected DMPStorageHelper storageHelper;
	protected DMPDatabaseHelper dbHelper;
	protected DMPIntPreference newOperatingMode;
	protected DMPIntPreference currentOperatingMode;
	// ACOG specific
	private String pubDate;
	private String pubNumber;
	private String pubType;

	/**
	 * Called only after an asynchronously downloaded body has been unzipped and image-processed.
	 */
	private DMPOnDocumentChangedListener onDocumentChangedListener = null;

	public DMPArticleDocument(DMPDocumentId documentId)
	{
		super(documentId);
		mContent = "";
		topicTypeLabel = "";
		topicLeaderText = "";
		mTemplateName = "article";
		pubType = "";
	}

	public DMPArticleDocument(DMPDocumentId documentId, Context context)
	{
		this(documentId);
		storageHelper = DMPStorageHelper.getInstance();
		dbHelper = DMPDatabaseHelper.getInstanceForContentId(documentId.getContentId());
		newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
		currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
	}

	/**
	 * Returns the tag from the first "<img " up to and including the first "</img>" when the text
	 * has one; otherwise it stops at the first ">" after the tag start, e.g. "<img id=\"5\"
	 * src=\"a\">x" gives "<img id=\"5\" src=\"a\">".
	 */
	private static String getImgHTMLTag(String content)
	{
		int start = content.indexOf("<img ");
		int end = content.indexOf("</img>");
		if (end == -1)
			end = content.indexOf(">", start) + 1;
		else
			end += "</img>".length();
		return content.substring(start, end);
	}

	/**
	 * Returns the text between the first src=" and the next quote, e.g. src="placeholder.png"
	 * gives placeholder.png; the tag is expected to carry a src attribute.
	 */
	private static String getImgSrc(String imgHTMLTag)
	{
		String suffix = imgHTMLTag.substring(imgHTMLTag.indexOf("src=\"") + "src=\"".length());
		return suffix.substring(0, suffix.indexOf("\""));
	}

	/**
	 * Returns "" when there is no id attribute, which makes the caller skip the image.
	 */
	private static String getImgId(String imgHTMLTag)
	{
		if (!imgHTMLTag.contains("id=\""))
			return "";

		String suffix = imgHTMLTag.substring(imgHTMLTag.indexOf("id=\"") + "id=\"".length());
		return suffix.substring(0, suffix.indexOf("\""));
	}

	/**
	 * The template file is read and compiled on every call, from the templates folder of this
	 * document's own content id.
	 */
	@Override
	public String getHtmlContent(DMPSQLiteDatabaseManager databaseManager, DMPStandardTopicNote topicNote)
	{
		DMPApplication app = DMPApplication.getInstance();

		StringBuilder htmlContent = new StringBuilder();

		DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
		File templateDir = storageHelper.getCategoryFolderForContentId(getDocumentId().getContentId(), AssetCategories.AssetCategoryTemplates);
		File templateFile = new File(templateDir ,mTemplateName + ".mustache");
		String template = FMSFile.stringFromFile(templateFile);

		Mustache.Compiler mustache = Mustache.compiler();
		Template tmpl = mustache.compile(template);

		HashMap<String, Object> topicHtmlContent = new HashMap<>();

		topicHtmlContent.put("fontSize", "" + DMPUserSettings.getInstance().getFontSize());

		topicHtmlContent.put("body", mContent);
		String cssId = app.getCSSIdForContentId(documentId.getContentId());
		String shortCode = app.getString(R.string.dmp_content_short_code);
		topicHtmlContent.put("cssIdentifier", cssId);
		topicHtmlContent.put("shortCode", shortCode);

		// The note's ISO 8601 last-update string is shown in the locale's long date format; if it
		// fails to parse, the raw string is shown unchanged.
		if (topicNote != null)
		{
			HashMap<String, Object> noteContent = new HashMap<>();
			String dateString = topicNote.getLastUpdate();
			Date date = FMSDate.dateFromISO8601String(dateString, null);
			if (date != null)
				dateString = DateFormat.getLongDateFormat(app).format(date);
			noteContent.put("lastUpdate", dateString);
			noteContent.put("text", topicNote.getText());
			topicHtmlContent.put("note", noteContent);
		}

		// Dark mode needs both the resource flag and system night mode; otherwise the isDarkMode
		// key is simply absent, which Mustache treats as false.
		boolean supportsDarkModeConfig = app.getResources().getBoolean(R.bool.dmp_supports_dark_mode);
		boolean darkModeSystemSetting =
				app.getSystemDarkMode() == Configuration.UI_MODE_NIGHT_YES;
		boolean enableDarkMode = (supportsDarkModeConfig && darkModeSystemSetting);
		if (enableDarkMode)
		{
			topicHtmlContent.put("isDarkMode", "true");
		}

		String authorizedStatus = "";
		topicHtmlContent.put("authorized_status", authorizedStatus);

		htmlContent.append(tmpl.execute(topicHtmlContent));

		return htmlContent.toString();
	}

	/**
	 * The article id is bound as a query argument, and only the first row is read; title, label,
	 * leader text and pubtype are set only when a row exists.
	 */
	@Override
	public void fillSearchData(DMPSQLiteDatabaseManager databaseManager)
	{
		String sqlSearch = "select a.title, a.topic_leader_text, at.label, at.pubtype from article a, article_types at where a.article_type_id = at.article_type_id and a.article_id = ?";
		Cursor curTopic = databaseManager.executeRequest(sqlSearch, new String[]{documentId.getPackedId() + ""});
		boolean validResult = false;
		if(curTopic != null)
		{
			if(curTopic.moveToFirst())
			{
				title = curTopic.getString(curTopic.getColumnIndex("title"));
				topicTypeLabel = curTopic.getString(curTopic.getColumnIndex("label"));
				topicLeaderText = curTopic.getString(curTopic.getColumnIndex("topic_leader_text"));
				pubType = curTopic.getString(curTopic.getColumnIndex("pubtype"));
				validResult = true;
			}
			curTopic.close();
		}

		// No ACOG lookup happens when the article itself was not found.
		if (!validResult) return;

		// Retrieve ACOG's publication data - if available.
		String sqlPubInfo = "select article_number, publication_date from acog_publication_information where mobl_id = ?";
		Cursor curPubInfo = databaseManager.executeRequest(sqlPubInfo, new String[]{documentId.getSyvirexId()});

		if(curPubInfo != null)
		{
			if(curPubInfo.moveToFirst())
			{
				pubNumber = curPubInfo.getString(0);
				String sqlPubDate = curPubInfo.getString(1);

				// Date-only values get a midnight time and offset so the ISO 8601 parser accepts
				// them, e.g. "2019-05-01" becomes "2019-05-01T00:00:00-0800". A value that still
				// fails to parse falls back to the distant past, and the result is formatted as
				// "MMMM yyyy", such as "May 2019".
				if ( !sqlPubDate.contains("T") )
					sqlPubDate += "T00:00:00-0800";				// Provide default time.

				Date date = FMSDate.dateFromISO8601String(sqlPubDate, FMSDate.distantPast());

				try
				{
					SimpleDateFormat shortenedDate = new SimpleDateFormat("MMMM yyyy");
					pubDate = shortenedDate.format(date);
				}
				catch (Exception e)
				{
					// ignoring errors
				}
			}
			curPubInfo.close();
		}
	}

	/**
	 * Splits the HTML at each "<img ". For each placeholder.png tag whose id is listed in
	 * article_images, it swaps the src for a local or cached path, or queues the image for
	 * download when no file exists. For example, an img with id 12 and src "placeholder.png",
	 * where image 12 is a file present in the cache, gets that file's absolute cached path as its
	 * src. assetsToDownload is reset on every call.
	 */
	private String processHtmlContentForImages(DMPSQLiteDatabaseManager dbManager, String htmlContent)
	{
		fillAllDocumentImages(dbManager);

		String content = htmlContent;
		String imgId;
		String imgHtmlTag;
		String oldSrc;
		String newSrc;
		String imgName;
		File documentDir = storageHelper.getCategoryFolderForContentId(documentId.getContentId(), AssetCategories.AssetCategoryImage);
		File cachedDocumentDir = storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage);
		assetsToDownload = new HashMap<>();
		if (content.contains("<img "))
		{// replace placeholder image sources with the path of the full image
			// Tags are found in the unmodified input while replacements go into content, so
			// earlier rewrites do not shift the search.
			String tmpStr[] = htmlContent.split("<img ");
			for (int i = 1; i < tmpStr.length; i++)
			{// i = 1, because 0 index = first part before <img
				imgHtmlTag = getImgHTMLTag("<img " + tmpStr[i]);
				oldSrc = getImgSrc(imgHtmlTag);
				if (oldSrc.equals("placeholder.png"))
				{
					imgId = getImgId(imgHtmlTag);
					// An id attribute that is not numeric makes Integer.valueOf throw a
					// NumberFormatException.
					if ((imgId.length() > 0) && (allDocumentImages.containsKey(Integer.valueOf(imgId))))
					{
						imgName = allDocumentImages.get(Integer.valueOf(imgId));
						newSrc = findFileAndGetNewSrc(documentDir, cachedDocumentDir, imgName);
						if (!newSrc.isEmpty())
							content = content.replace(imgHtmlTag, imgHtmlTag.replace(oldSrc, newSrc));
						else
							addAssetToDownloads(Integer.parseInt(imgId), imgName);
					}
				}
			}
		}
		return content;
	}

	/**
	 * Later rows with the same image_id overwrite earlier ones, and an empty result leaves an
	 * empty map.
	 */
	private void fillAllDocumentImages(DMPSQLiteDatabaseManager dbManager)
	{// get all document images from the database
		String sqlSearch = "SELECT * FROM article_images WHERE article_id=" + documentId.getPackedId() + ";";
		Cursor curImages = dbManager.executeRequest(sqlSearch);
		allDocumentImages = new HashMap<>();
		if(curImages != null)
		{
			if(curImages.moveToFirst())
			{
				do
				{
					allDocumentImages.put(curImages.getInt(curImages.getColumnIndex("image_id")), curImages.getString(curImages.getColumnIndex("full_filename")));
					curImages.moveToNext();
				}
				while (!curImages.isAfterLast());
			}
			curImages.close();
		}
	}

	/**
	 * The local asset folder is tried first, and only when the current operating mode's ordinal
	 * maps to 3; the cache folder is tried next. A local hit yields a relative path, a cached hit
	 * an absolute one, and "" means neither file exists.
	 */
	@Override
	public String findFileAndGetNewSrc(File documentDir, File cachedDocumentDir, String imgName)
	{
		String src = "";
		if (imgExistInLocalAssetDir(documentDir, imgName)) src = getLocalSrc(imgName);
		if (src.isEmpty() && imgExistInCachedAssetDir(cachedDocumentDir, imgName)) src = getCachedSrc(imgName);
		return src;
	}
	private boolean imgExistInLocalAssetDir(File documentDir, String imgName)
	{
		boolean fileExist = false;
		if (DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get()) == 3)
		{
			File imgFile = new File(documentDir, imgName);
			if (imgFile.exists())
				fileExist = true;
		}
		return fileExist;
	}
	private boolean imgExistInCachedAssetDir(File cachedDocumentDir, String imgName)
	{
		boolean fileExist = false;
		File file = new File(cachedDocumentDir, imgName);
		if (file.exists())
			fileExist = true;
		return fileExist;
	}
	/**
	 * Relative path made of the image category name and the file name.
	 */
	private String getLocalSrc(String imgName)
	{
		return AssetCategories.AssetCategoryImage.getName() + "/" + imgName;
	}
	@Override
	public String getCachedSrc(String imgName)
	{
		return new File(storageHelper.getCachedCategoryFolder(AssetCategories.AssetCategoryImage), imgName).getAbsolutePath();
	}
	/**
	 * Looks the image up by image category and file name; when no asset record exists, the image
	 * is only logged and not queued.
	 */
	private void addAssetToDownloads(int imgID, String fullFilename)
	{
		DMPAsset asset = dbHelper.findAsset(AssetCategories.AssetCategoryImage.getValue(), fullFilename);
		if (asset != null)// add to download
			assetsToDownload.put(imgID, asset);
		else // asset-imgName not found in the database
			FMSLog.e("Failed to find an image called " + fullFilename +" when trying to render article " + documentId.getSyvirexId() + " from " + documentId.getContentId());
	}

	/**
	 * A body blob longer than one byte is treated as stored content. A shorter one means the
	 * article must be fetched: when online, the request's callback unzips it, processes images and
	 * notifies the listener. When offline, an alert is shown whose wording depends on the new
	 * operating mode: 2 or 3 means an incomplete install, any other value means online-only
	 * content.
	 */
	@Override
	public void fillFullArticleViewData(DMPSQLiteDatabaseManager databaseManager)
	{
		mTitleAnchorNameAnchor = new LinkedHashMap<>();
		String sqlSearch = "SELECT a.title, a.body, at.template FROM article a, article_types at WHERE a.article_type_id = at.article_type_id AND a.article_id=" + documentId.getPackedId() + ";";
		Cursor curTopic = databaseManager.executeRequest(sqlSearch);
		if(curTopic != null)
		{
			if(curTopic.moveToFirst())
			{
				do
				{
					title = curTopic.getString(curTopic.getColumnIndex("title"));
					mTemplateName = curTopic.getString(curTopic.getColumnIndex("template"));
					byte[] body = curTopic.getBlob(curTopic.getColumnIndex("body"));
					if (body.length > 1)
						mContent = unzipContent(body);
					else
					{// body not stored locally, download the full article
						if (FMSUtils.isOnline())
						{
							FMSWebserviceCommonRequestPayload<DMPDocumentRequest> requestPayload = new FMSWebserviceCommonRequestPayload<>(new DMPEnvironment(documentId.getContentId()));
							requestPayload.request = new DMPDocumentRequest(documentId.getPackedId());
							DMPProtocol.sendDocumentRequest(requestPayload, (zippedContent) -> {
								mContent = unzipContent(zippedContent);
								processHTML(databaseManager);
								if (onDocumentChangedListener != null)
									onDocumentChangedListener.onDocumentChanged();
							});
						}
						else
						{
							FMSActivity activity = FMSActivity.foregroundActivity();
							if (activity != null)
							{
								int titleId;
								int messageId;
								int currentOpereatingMode = newOperatingMode.get();
								if ((currentOpereatingMode == 3) || (currentOpereatingMode == 2))
								{
									titleId = R.string.alert_install_incomplete_title;
									messageId = R.string.alert_install_incomplete_message;
								}
								else
								{
									titleId = R.string.alert_online_only_title;
									messageId = R.string.alert_online_only_message;
								}
								// The alert is built on the UI thread, as Android requires for
								// dialogs.
								activity.runOnUiThread(() -> {
									FMSAlertController alert = new FMSAlertController(activity, titleId, messageId, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
									alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
									alert.show();
								});
							}

						}
					}
					curTopic.moveToNext();
				}
				while (!curTopic.isAfterLast());
			}
			curTopic.close();
		}
		// This runs on whatever mContent holds now, even while a download is pending; the download
		// callback processes the fetched body separately.
		processHTML(databaseManager);
		sqlSearch = "SELECT afs.title, asa.anchor_name FROM article_full_section afs, article_section_anchor asa WHERE afs.article_id = " + documentId.getPackedId() + "  and asa.article_id = afs.article_id and asa.anchor_id = afs.anchor_id order by afs.index_id;";
		curTopic = databaseManager.executeRequest(sqlSearch);
		if(curTopic!=null)
		{
			if(curTopic.moveToFirst())
			{
				String title;
				String anchor_name;
				do
				{
					// An interrupted thread stops the loop early, leaving the anchor map partly
					// filled.
					if (Thread.currentThread().isInterrupted()) break;
					title = curTopic.getString(curTopic.getColumnIndex("title"));
					anchor_name = curTopic.getString(curTopic.getColumnIndex("anchor_name"));
					mTitleAnchorNameAnchor.put(title, anchor_name);
					curTopic.moveToNext();
				}
				while (!curTopic.isAfterLast());
			}
			curTopic.close();
		}
	}

	/**
	 * Skipped when mContent is null, so a null body is never passed to image processing.
	 */
	private void processHTML(DMPSQLiteDatabaseManager dbManager)
	{
		if (mContent != null)
			mContent = processHtmlContentForImages(dbManager, mContent);
	}

	/**
	 * Null until fillFullArticleViewData has run.
	 */
	public LinkedHashMap<String, String> getAnchorTitleVersusAnchorName()
	{
		return mTitleAnchorNameAnchor;
	}

	/**
	 * Null unless an ACOG row was found and its date formatted without error.
	 */
	public String getPubDate() {
		return pubDate;
	}

	public String getPubNumber() {
		return pubNumber;
	}

	public String getPubType() {return pubType;}

	public String getTopicLeaderText()
	{
		return topicLeaderText;
	}

	public String getTopicTypeLabel()
	{
		return topicTypeLabel;
	}

	public void setOnDocumentChangedListener(DMPOnDocumentChangedListener onDocumentChangedListener) {
		this.onDocumentChangedListener = onDocumentChangedListener;
	}
}
