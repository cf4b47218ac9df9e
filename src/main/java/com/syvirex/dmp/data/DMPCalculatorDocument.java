/*
 * Represents a calculator whose content is a local .htm file rather than markup.
 * fillFullArticleViewData reads the title and file name from the calculator table, and
 * fillSearchData runs the same query. getHtmlContent returns a path, not HTML: the vReader data
 * path plus "/calculator/resources/", the file name and ".htm".
 */
package com.syvirex.dmp.data;

import android.content.Context;
import android.database.Cursor;

import com.syvirex.dmp.utils.DMPStorageHelper;

public class DMPCalculatorDocument extends DMPDocument
{
	private String mFullFilename;

	public DMPCalculatorDocument(DMPDocumentId documentId)
	{
		super(documentId);
	}

	/**
	 * Builds the same resource path for any given file name, without a database lookup.
	 */
	public static String getHtmlContent(Context context, final String fileName)
	{
		final String htmlLocation = DMPStorageHelper.getvReaderDataPath() + "/calculator/resources/" + fileName + ".htm";
		return htmlLocation;
	}

	@Override
	public void fillFullArticleViewData(DMPSQLiteDatabaseManager databaseManager)
	{
		// Only the first matching row is used; when none exists, title and file name keep their
		// previous values.
		String sqlSearch = "SELECT title, filename FROM calculator WHERE calculator_id = " + documentId.getPackedId() + ";";
		Cursor curTopic = databaseManager.executeRequest(sqlSearch);
		if (curTopic != null)
		{
			if (curTopic.moveToFirst())
			{
				title = curTopic.getString(curTopic.getColumnIndex("title"));
				mFullFilename = curTopic.getString(curTopic.getColumnIndex("filename"));
			}
			curTopic.close();
		}
	}

	@Override
	public void fillSearchData(DMPSQLiteDatabaseManager databaseManager)
	{
		fillFullArticleViewData(databaseManager);
	}

	/**
	 * Before fillFullArticleViewData sets mFullFilename, the null concatenates as "null", giving a
	 * path ending in "null.htm".
	 */
	@Override
	public String getHtmlContent(DMPSQLiteDatabaseManager databaseManager, DMPStandardTopicNote topicNote)
	{
		return DMPStorageHelper.getvReaderDataPath() + "/calculator/resources/" + mFullFilename + ".htm";
	}
}
