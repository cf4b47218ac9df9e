/*
 * Backs the article search results list, turning each DMPDocument into a
 * DMPArticleSearchResultListItem row that shows a title, topic type, leader text and, for local
 * results, a clickable section path. setSearchResponse must run before rows are requested: it
 * stores the response, copies its article list and refreshes the list, and getView then reads
 * both. When medsApi reports more article results, getCount adds one trailing row, and binding
 * that row asks the controller for the next page. Clicks on a row, its sections button or a
 * section title log an analytics event and then open the document or its key-sections screen
 * through the activity and the search fragment.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPArticleDocument;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.search.DMPMedsApiSearchResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controls.DMPArticleSearchResultListItem;
import com.syvirex.dmp.ui.fragments.DMPDocumentKeySectionsFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMPArticleSearchResultsAdapter extends BaseAdapter
{

	private final DMPMainActivity activity;
	DMPApplication application = DMPApplication.getInstance();
	private DMPSearchFragment searchFragment;
	private final DMPSearchResultsController searchResultsController;
	private DMPFullSearchResultItem searchResponse;
	/**
	 * Copy taken in setSearchResponse that getView indexes by position; any position at or past
	 * its size is drawn as the load-more row.
	 */
	ArrayList<DMPDocument> articles;
	/**
	 * Refreshed from the controller's fragment each time a response is set.
	 */
	LinkedHashMap<String, LinkedHashSet<String>> filters;

	public DMPArticleSearchResultsAdapter(DMPMainActivity activity, DMPSearchFragment searchFragment, DMPSearchResultsController searchResultsController)
	{
		this.activity = activity;
		this.searchFragment = searchFragment;
		this.searchResultsController = searchResultsController;
	}

	public void setSearchResponse(DMPFullSearchResultItem searchResponse)
	{
		this.searchResponse = searchResponse;
		filters = searchResultsController.getFragment().getFilters();

		// Copy the article items so later changes to the response list don't affect this adapter
		articles = new ArrayList<DMPDocument>(searchResponse.getArticleItems());
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		int count = 0;
		if (searchResponse != null)
		{
			if(searchResponse.medsApiArticleState != null && // extra "load more" row while medsApi has more results
				searchResponse.hasMoreArticleResults())
			{
				// With paging, the count comes from the response's own list rather than the copy,
				// plus one row, capped at the server total. For example, 20 loaded of 57 gives 21
				// rows. With 57 of 57 loaded, min(58, 57) gives 57, so no extra row appears.
				count = Math.min(searchResponse.getArticleItems().size() + 1, searchResponse.medsApiArticleState.metadata.totalItems);
			}
			else
			{
				count = articles.size();
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position)
	{
		// Rows are bound by position inside getView, so no item object or stable id is exposed.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DMPArticleSearchResultListItem view = null;

		// A recycled row is reused only if it is already an article item. Otherwise a new row is
		// inflated and init() is called on it before any of its getters are used.
		if (convertView instanceof DMPArticleSearchResultListItem)
		{
			view = (DMPArticleSearchResultListItem) convertView;
		}
		else
		{
			LayoutInflater inflater = LayoutInflater.from(activity);
			if (inflater != null)
			{
				view = (DMPArticleSearchResultListItem) inflater.inflate(R.layout.dmp_article_search_result_list_item, parent, false);
				view.init();
			}
		}

		if (view == null)
		{
			// Returns null when no row could be recycled or inflated.
			return null;
		}

		int numArticles = articles.size();

		boolean isLoadMore = (position >= numArticles) ? true : false;
		// The first flag is true only for the row directly after the last article. The second flag
		// is true for every row past the articles.
		view.setVisibility(position == numArticles, isLoadMore);

		if (isLoadMore)
		{
			if (searchResponse.hasMoreArticleResults())
			{
				// Paging is driven by binding: each time this row is bound while more results
				// remain, the controller is asked for more.
				searchResultsController.requestMoreArticleResults();
			}
		}
		else
		{
			// Chooses where a row's type and leader text come from: medsApi metadata, or local
			// document data plus a section path.
			boolean medsApi = searchResponse.medsApiArticleState != null;
			FMSTextView textView = view.getTitle();
			final DMPDocument article = articles.get(position);
			final String searchTerm = searchResponse.getSearchTerm();
			final String syvirexId = article.getSyvirexId();
			final DMPDocumentId documentId = article.getDocumentId();
			final String documentTitle = article.getTitle();
			textView.setText(documentTitle);

			// Every listener on this row captures and adds keys to this same map, so keys set by
			// one click, such as navigate_to, remain in events logged by later clicks on the row.
			final HashMap<String,Object> amplitudeParams = new HashMap<>();
			amplitudeParams.put("search_term", searchTerm);
			amplitudeParams.put("position", position);
			amplitudeParams.put("title", documentTitle);

			if(medsApi && searchResponse.medsApiArticleState != null)
			{
				amplitudeParams.put("result_set_id", searchResponse.medsApiArticleState.metadata.pageToken);
			}

			view.setOnClickListener(new FMSDebouncingOnClickListener()
			{
				@Override
				public void doClick(View view)
				{
					amplitudeParams.put("affordance", "title");
					amplitudeParams.put("record_an", syvirexId);
					DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", amplitudeParams);

					// A row tap opens the document without an anchor, passing the title and the
					// search fragment.
					activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, documentTitle, searchTerm, false, searchFragment);
				}
			});

			Resources res = application.getResources();
			// The dimension is read in pixels and converted to dp. That dp value is what
			// setTextSize receives for the section labels.
			float dpQuarterInch = res.getDimensionPixelSize(R.dimen.dmp_search_result_sections);
			float dpPointFiveInch = FMSDevice.pxToDp(application, dpQuarterInch);
			LinearLayout sections = view.getSections();

			// Might reuse the same View for a different result -- clear any
			// views from before and add all new items
			sections.removeAllViews();

			ImageView sectionsButton = view.getSectionsButton();

			FMSDebouncingOnClickListener sectionsButtonListener = null;

			boolean skillSectionButtonEnabled;
			// The sections button is wired only when the resource flag is on and the document is a
			// DMPArticleDocument. Every other case hides it.
			skillSectionButtonEnabled = FMSApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_search_sections_button);
			if (skillSectionButtonEnabled && (article instanceof DMPArticleDocument))
			{
				sectionsButton.setOnClickListener(sectionsButtonListener = new FMSDebouncingOnClickListener()
				{
					@Override
					public void doClick(View view)
					{
						FMSActivityIndicator indicator = new FMSActivityIndicator(activity);
						indicator.show();
						// The anchor lookup runs inside the click, between showing and hiding the
						// activity indicator.
						LinkedHashMap<String, String> anchorsTiles = DMPConcordanceDBRequestGetter.getAnchorsTitleRefs(documentId);
						amplitudeParams.put("affordance", "toc");
						amplitudeParams.put("record_an", syvirexId);
						DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", amplitudeParams);
						// With no anchors, the sections button falls back to opening the document
						// with neither an anchor nor a title.
						if (anchorsTiles.size() != 0)
						{
							showDocumentKeySectionsFragment(documentId, documentTitle, anchorsTiles, searchTerm);
						}
						else
						{
							activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, null, searchTerm, false, searchFragment);
						}
						indicator.hide();
					}
				});
			}
			else
			{
				sectionsButton.setVisibility(View.GONE);
			}

			String topicType = "";
			String topicLeader = "";

			// For medsApi results, the document's own topic label is preferred and the item's
			// pubType id is the fallback. The leader text is the item's description. If no item
			// matches the id, both stay empty and both labels are hidden.
			if (medsApi && searchResponse.medsApiArticleState != null)
			{
				DMPMedsApiSearchResponse.Item item = itemForSyvirexId(syvirexId);
				if (item != null)
				{
					if (article instanceof DMPArticleDocument)
					{
						topicType = ((DMPArticleDocument)article).getTopicTypeLabel();
					}
					if(TextUtils.isEmpty(topicType))
					{
						topicType = item.pubType.id;
					}
					topicLeader = item.description;
					amplitudeParams.put("pub_type", item.pubType.id);
				}
			}
			else
			{
				// Any exception in the local branch, such as malformed section JSON, is printed
				// and swallowed. The row keeps whatever type and leader text were already set.
				try
				{
					if (article instanceof DMPArticleDocument)
					{
						DMPArticleDocument articleDocument = ((DMPArticleDocument) article);
						topicType = articleDocument.getTopicTypeLabel().trim();
						topicLeader = articleDocument.getTopicLeaderText();
					}

					if (topicLeader != null && topicLeader.equals("TODO"))
					{
						topicLeader = "";
					}

					Integer id = article.getDocumentId().getId();
					// Looked up by the integer document id. The value is a JSON string holding a
					// "path" array and an "anchor".
					String section = searchResponse.searchTableSections.get(id);
					if (section != null)
					{
						JSONObject jsonObject = new JSONObject(section);

						JSONArray jsonPath = jsonObject.getJSONArray("path");
						StringBuilder path = new StringBuilder();
						// Joins every path entry except the last, each followed by " > ". For
						// example, ["Diagnosis","Labs","Anemia"] gives "Diagnosis > Labs > " with
						// page title "Anemia". A one-entry path gives an empty string, and the
						// breadcrumb view is then not added.
						for (int i = 0; i < jsonPath.length() - 1; i++)
						{
							path.append(jsonPath.getString(i));
							path.append(" > ");
						}
						String pathString = path.toString();

						FMSTextView textView1 = new FMSTextView(activity);
						textView1.setText(pathString);
						textView1.setTextSize(dpPointFiveInch);
						textView1.setTextColor(activity.getResources().getColor(R.color.fmsTextColor));

						if (!pathString.isEmpty())
						{
							sections.addView(textView1);
						}

						// The last path entry becomes the clickable title. An empty array makes
						// this index -1, which throws and is caught below.
						String pageTitle = jsonPath.getString(jsonPath.length() - 1);
						FMSTextView textView2 = new FMSTextView(activity);
						textView2.setText(pageTitle);
						textView2.setTextSize(dpPointFiveInch);
						textView2.setTextColor(activity.getResources().getColor(R.color.dmpPrimaryColor));
						ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

						// MarginLayoutParams margins are in pixels, so this is 10 px whatever the
						// screen density.
						int bottomMargin = 10;
						marginLayoutParams.bottomMargin = bottomMargin;
						textView2.setLayoutParams(marginLayoutParams);

						String anchor = jsonObject.getString("anchor");

						textView2.setOnClickListener(new FMSDebouncingOnClickListener()
						{
							@Override
							public void doClick(View view)
							{
								amplitudeParams.put("navigate_to", anchor);
								amplitudeParams.put("affordance", "subtitle");
								amplitudeParams.put("record_an", syvirexId);
								DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", amplitudeParams);

								// The search fragment is dismissed first. The document opens at
								// the anchor only in the dismissal callback, with no fragment
								// passed.
								searchFragment.dismiss(false, () -> activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, anchor, null, searchTerm, false, null));
							}
						});
						sections.addView(textView2);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			FMSTextView typeTextView = view.getType();
			if (TextUtils.isEmpty(topicType))
			{
				typeTextView.setVisibility(View.GONE);
			}
			else
			{
				// The type label is shown upper-cased.
				typeTextView.setText(topicType.toUpperCase());
			}

			FMSTextView previewTextView = view.getDescription();
			if (TextUtils.isEmpty(topicLeader))
			{
				previewTextView.setVisibility(View.GONE);
			}
			else
			{
				previewTextView.setText(topicLeader);
			}
		}

		return view;
	}

	/**
	 * Packs the anchors for the key-sections screen. Each anchor's title is stored under the
	 * anchor itself, and "keys" lists the anchors in the map's iteration order, followed by the
	 * document's id parts, title and search term.
	 */
	private void showDocumentKeySectionsFragment(final DMPDocumentId documentId, final String documentTitle, final LinkedHashMap<String, String> anchorsTiles, final String searchTerm)
	{
		DMPDocumentKeySectionsFragment f = new DMPDocumentKeySectionsFragment();
		Bundle b = new Bundle();
		ArrayList<String> anchors = new ArrayList<String>();
		for (String key : anchorsTiles.keySet())
		{
			anchors.add(key);
			String value = anchorsTiles.get(key);
			b.putString(key, value);
		}
		b.putStringArrayList("keys", anchors);
		b.putInt("documentId", documentId.getPackedId());
		b.putString("contentId", documentId.getContentId());
		b.putString("syvirexId", documentId.getSyvirexId());
		b.putString("title", documentTitle);
		b.putString("searchTerm", searchTerm);
		f.setArguments(b);

		searchFragment.present(f, true, null);
    }
	/**
	 * Scans the medsApi response pages in order and returns the first item whose id equals
	 * syvirexId, or null if none does.
	 */
	private DMPMedsApiSearchResponse.Item itemForSyvirexId(String syvirexId)
	{
		for (int i = 0; i < searchResponse.medsApiArticleSearchResponses.size(); i++)
		{
			for (DMPMedsApiSearchResponse.Item item : searchResponse.medsApiArticleSearchResponses.get(i).items)
			{
				if (item.id.equals(syvirexId))
				{
					return item;
				}
			}
		}

		return null;
	}

}
