/*
 * Turns a map of ranked document ids into a DMPFullSearchResultItem and adjusts document weights
 * for full-phrase matches. provideSearchResultPerBuild walks the map in its iteration order and
 * skips ids listed in the application's category exclusions. It files each remaining document by
 * type code into the article, image or calculator list, and also into the all-items list, filling
 * search data from that content's database. Custom documents (code 128) are matched against the
 * application's custom set and filed as articles. adjustWeightForFullPhraseSearch adds a positive
 * full-phrase score to one document's existing weight.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DHACustomSkill;
import com.syvirex.dmp.data.DHACustomSkillDocument;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPCalculatorDocument;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.data.fragments.search.DMPPerformanceMetrics;
import com.syvirex.dmp.utils.DMTimer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DMPFullSearchResultProvider
{
	/**
	 * Builds one document per kept entry and uses the map value as its search weight. A null map
	 * yields an empty result that still carries both search terms.
	 */
	public static DMPFullSearchResultItem provideSearchResultPerBuild(LinkedHashMap<DMPDocumentId, Integer> items, String searchTerm, String translatedSearchTerm)
	{
		DMPFullSearchResultItem searchResult = new DMPFullSearchResultItem();
		searchResult.setSearchTerm(searchTerm);
		searchResult.setTranslatedSearchTerm(translatedSearchTerm);

		if(items == null)
		{
			items = new LinkedHashMap<DMPDocumentId, Integer>();
		}

		DMPApplication application = DMPApplication.getInstance();
		Set<String> excludedSearchItems = application.getCategoryExclusions();
		Set<DMPCustomDocument> customDocuments = application.getCustomDocuments();
		for (Map.Entry<DMPDocumentId, Integer> entry : items.entrySet())
		{
			DMPDocumentId documentId = entry.getKey();
			// The database is looked up for every entry, before the exclusion check.
			DMPSQLiteDatabaseManager db = DMPSQLiteDatabaseManager.getInstanceForContentId(documentId.getContentId());
			if (excludedSearchItems.contains(documentId.getSyvirexId()))
			{
				continue;
			}

			DMPDocument searchResultItem;

			// Any type code other than 1, 2, 3 or 128 is dropped without a document.
			switch (documentId.getType())
			{
				case 1: // article
					{
						searchResultItem = new DMPArticleDocument(documentId);
						searchResultItem.fillSearchData(db);
						searchResultItem.setSearchWeight(entry.getValue());
						searchResult.getArticleItems().add(searchResultItem);
						searchResult.getAllItems().add(searchResultItem);
						break;
					}
				case 2: // image
					{
						searchResultItem = new DMPImageDocument(documentId);
						searchResultItem.fillSearchData(db);
						searchResultItem.setSearchWeight(entry.getValue());
						searchResult.getImageItems().add(searchResultItem);
						searchResult.getAllItems().add(searchResultItem);
						break;
					}
				case 3: // calculator
					{
						searchResultItem = new DMPCalculatorDocument(documentId);
						searchResultItem.fillSearchData(db);
						searchResultItem.setSearchWeight(entry.getValue());
						searchResult.getCalcItems().add(searchResultItem);
						searchResult.getAllItems().add(searchResultItem);
						break;
					}
				// Custom documents get no fillSearchData call; their data comes from the
				// DHACustomSkill. An entry is dropped if the custom set is null or none of its
				// documents matches the id.
				case 128: // custom document
				{
					if(customDocuments != null)
					{
						for (DMPCustomDocument customDocument : customDocuments)
						{
							if(customDocument.documentId().equals(documentId))
							{
								DHACustomSkill dhaCustomSkill = application.getDHACustomSkill(customDocument);
								searchResultItem = new DHACustomSkillDocument(documentId, dhaCustomSkill);
								searchResultItem.setSearchWeight(entry.getValue());
								searchResult.getArticleItems().add(searchResultItem);
								searchResult.getAllItems().add(searchResultItem);
								// Ends the scan at the first matching custom document, so only one
								// item is added per entry.
								break;
							}
						}
					}
				}
			}
		}
		return searchResult;

	}

	public static ArrayList<DMPDocument> provideAllDocumentsResult(DMPFullSearchResultItem searchResult)
	{
		return searchResult.getAllItems();
	}

	public static void adjustWeightForFullPhraseSearch(DMPDocument document, DMPSQLiteDatabaseManager db, String searchTerm, DMTimer timer, DMPPerformanceMetrics performanceMetrics)
	{
		String selectDescription;		// query
		boolean isArticle = false;

		// discovering the document id type
		DMPDocumentId documentId = document.getDocumentId();
		// The type code picks the text column to search. Custom and unknown types get no query, so
		// their weight is unchanged.
		switch (documentId.getType())
		{
			case 1: // article
				selectDescription = "select body from article where article_id = ?";
				isArticle = true;
				break;
			case 2: // image
				selectDescription = "select description from image where image_id = ?";
				break;
			case 3: // calculator
				selectDescription = "select description from calculator where calculator_id = ?";
				break;
			default:
				selectDescription = null;
		}

		if (selectDescription != null)
		{
			int fullPhraseWeight = document.processFullPhraseSearch(db, selectDescription, isArticle, searchTerm, timer, performanceMetrics);
			// Only a positive score is added. For example, weight 5 with a phrase score of 3
			// becomes 8, while a score of 0 leaves it at 5.
			if (fullPhraseWeight > 0)
			{
				document.setSearchWeight(fullPhraseWeight + document.getSearchWeight());
			}
		}
	}
}
