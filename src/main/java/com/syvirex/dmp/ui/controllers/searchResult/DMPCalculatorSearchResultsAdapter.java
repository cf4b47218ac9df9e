/*
 * Backs the calculator search results list: each row shows a calculator document's title, and
 * tapping the title logs an analytics event and opens the document. setSearchResponse stores the
 * response and refreshes the list. getCount and getView both read the response's calc item list
 * directly on every call, with no copy. While medsApi reports more calculator results, one
 * trailing row is added, and binding it asks the controller for the next page.
 */
package com.syvirex.dmp.ui.controllers.searchResult;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDocument;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.search.DMPFullSearchResultItem;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controls.DMPCalculatorSearchResultListItem;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.HashMap;
import java.util.List;

public class DMPCalculatorSearchResultsAdapter extends BaseAdapter
{

	private final DMPMainActivity activity;
	DMPApplication application = DMPApplication.getInstance();
	private DMPSearchFragment searchFragment;
	private final DMPSearchResultsController searchResultsController;
	private DMPFullSearchResultItem searchResponse;

	public DMPCalculatorSearchResultsAdapter(DMPMainActivity activity, DMPSearchFragment searchFragment, DMPSearchResultsController searchResultsController)
	{
		this.activity = activity;
		this.searchFragment = searchFragment;
		this.searchResultsController = searchResultsController;
	}

	public void setSearchResponse(DMPFullSearchResultItem searchResponse)
	{
		this.searchResponse = searchResponse;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		int count = 0;
		if (searchResponse != null)
		{
			if(searchResponse.medsApiCalculatorState != null && searchResponse.hasMoreCalculatorResults())
			{
				// The extra load-more row is capped at the server total. For example, 10 loaded of
				// 12 gives 11 rows, and 12 of 12 gives 12.
				count = Math.min(searchResponse.getCalcItems().size() + 1, searchResponse.medsApiCalculatorState.metadata.totalItems);
			}
			else
			{
				count = searchResponse.getCalcItems().size();
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position)
	{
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
		DMPCalculatorSearchResultListItem view = null;

		// A recycled row is reused only if it is already a calculator item. Otherwise a new row is
		// inflated and init() is called on it.
		if (convertView instanceof DMPCalculatorSearchResultListItem)
		{
			view = (DMPCalculatorSearchResultListItem) convertView;
		}
		else
		{
			LayoutInflater inflater = LayoutInflater.from(activity);
			if (inflater != null)
			{
				view = (DMPCalculatorSearchResultListItem) inflater.inflate(R.layout.dmp_calculator_search_result_list_item, parent, false);
				view.init();
			}
		}

		if (view == null)
		{
			// Returns null when no row could be recycled or inflated.
			return null;
		}

		List<DMPDocument> calcItems = searchResponse.getCalcItems();
		int numCalcItems = calcItems.size();

		boolean isLoadMore = (position >= numCalcItems) ? true : false;
		// The first flag marks only the row right after the last calculator. The second marks
		// every row past them.
		view.setVisibility(position == numCalcItems, isLoadMore);

		if (isLoadMore)
		{
			if (searchResponse.hasMoreCalculatorResults())
			{
				// Each bind of the load-more row while more results remain requests another page.
				searchResultsController.requestMoreCalculatorResults();
			}
		}
		else
		{
			// medsApi is taken from the article state. result_set_id is added only when the
			// calculator state is also present, and then comes from the calculator state.
			boolean medsApi = searchResponse.medsApiArticleState != null;
			FMSTextView textView = view.getTextView();
			final DMPDocument calcItem = calcItems.get(position);
			final String searchTerm = searchResponse.getSearchTerm();
			final String syvirexId = calcItem.getSyvirexId();
			final DMPDocumentId documentId = calcItem.getDocumentId();
			final String documentTitle = calcItem.getTitle();
			textView.setText(documentTitle);

			final HashMap<String,Object> amplitudeParams = new HashMap<>();
			amplitudeParams.put("search_term", searchTerm);
			amplitudeParams.put("position", position);
			amplitudeParams.put("title", documentTitle);
			if(medsApi && searchResponse.medsApiCalculatorState != null)
			{
				amplitudeParams.put("result_set_id", searchResponse.medsApiCalculatorState.metadata.pageToken);
			}

			// Only the title text view is clickable, not the whole row.
			textView.setOnClickListener(new FMSDebouncingOnClickListener()
			{
				@Override
				public void doClick(View view)
				{
					amplitudeParams.put("affordance", "title");
					amplitudeParams.put("record_an", syvirexId);
					DMPAmplitudeAnalytics.logEvent("Search Results - topic_clicked", amplitudeParams);

					activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, documentTitle, searchTerm, false, searchFragment);
				}
			});
		}

		return view;
	}
}
