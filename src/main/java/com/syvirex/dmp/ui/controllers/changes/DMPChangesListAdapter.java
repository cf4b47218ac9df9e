/*
 * Supplies the rows of a list of recent changes in the current default content. Each row shows a
 * date, a description, a practice-changing label, flag badges and links to the affected documents.
 * setFollowedOnly reloads change keys from DMPChangesDatabase, taking either all changes or only
 * those for the ids given to setMyUpdatesList. It splits them into a full list and a list of keys
 * whose value is "ppc". setPPCOnly then puts a fresh copy of one of those two lists into
 * changesList, which getData, getCount and getView all read. getView looks each key up again in
 * the database and sends link taps back to the owning DMPHomeFragment.
 */
package com.syvirex.dmp.ui.controllers.changes;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class DMPChangesListAdapter extends BaseAdapter {

	/**
	 * The list currently shown. Every filter run replaces it with a new copy, so it never shares
	 * storage with changesFullList or changesFilteredList.
	 */
	ArrayList<String> changesList = new ArrayList<String> ();
	/**
	 * Filled only in setFollowedOnly. The filtered list keeps just the keys whose database value
	 * is "ppc".
	 */
	ArrayList<String> changesFullList = new ArrayList<String> ();
	ArrayList<String> changesFilteredList = new ArrayList<String> ();
	/**
	 * Document ids that changesForDocumentIds is asked about in followed-only mode. It is read
	 * only when setFollowedOnly runs.
	 */
	ArrayList<String> myUpdatesList = new ArrayList<String> ();


	private final DMPHomeFragment fragment;
	private boolean ppcOnly = false;
	private boolean followedOnly = false;

	/**
	 * These fields are reassigned on every getView call, so they always refer to the most recently
	 * built row.
	 */
	FMSTextView date, description, ppcLabel, textView;
	FlowLayout badgeContainer;
	View ppcSeparator, noDate;


	public DMPChangesListAdapter(final DMPHomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return getData().size();
	}

	@Override
	public String getItem(int position) {
		return getData().get(position);
	}

	/**
	 * Returns -1 when the id is not in the list currently shown.
	 */
	public int getItemPosition(String changeId) {
		return getData().indexOf(changeId);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}



	/**
	 * Rebuilds both source lists from the database and then reapplies the ppc filter, so rows
	 * appear only after this has run at least once. ppcOnly keeps its value across reloads.
	 */
	public void setFollowedOnly(boolean filter) {
		followedOnly = filter;
		changesList.clear();
		changesFilteredList.clear();
		changesFullList.clear();

		String contentId = DMPApplication.getInstance().getDefaultContentId();

		Map<String, String> changes = null;
		if (followedOnly == true) {
			ArrayList<String> muitems = new ArrayList<>();
			// Falls back to an empty id list when none has been set.
			if (myUpdatesList != null) {
				muitems = myUpdatesList;
			}
			changes = DMPChangesDatabase.getInstanceForContentId(contentId).changesForDocumentIds(muitems);

		} else {
			changes = DMPChangesDatabase.getInstanceForContentId(contentId).allChanges();
		}

		// Row order follows the iteration order of the map returned by the database.
		Iterator it = changes.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry pairs = (Map.Entry)it.next();
			changesList.add((String) pairs.getKey());
			changesFullList.add((String) pairs.getKey());
			// For example, entries {a:"ppc", b:"x"} give a full list [a, b] and a filtered list
			// [a].
			if (pairs.getValue().equals("ppc") ) {
				changesFilteredList.add((String) pairs.getKey());
			}
		}
		runFilterByPPCOnly();

	}

	public void setPPCOnly(boolean filter) {
		ppcOnly = filter;
		runFilterByPPCOnly();
	}

	/**
	 * The copy keeps changesList separate from the source lists, and notifyDataSetChanged makes
	 * the list view re-read getCount and redraw.
	 */
	private void runFilterByPPCOnly() {
		if (ppcOnly == true) {
			changesList = new ArrayList<> (changesFilteredList);
		} else {
			changesList = new ArrayList<> (changesFullList);
		}
		this.notifyDataSetChanged();

	}


	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		final Activity activity = fragment.getActivity();
		if (activity == null) {
			return null;
		}

		final LayoutInflater inflater= LayoutInflater.from(activity);
		// A new row is inflated on every call, and convertView is not reused.
		final ConstraintLayout layout = (ConstraintLayout)inflater.inflate(R.layout.changes_list_item, parent, false);
		date = (FMSTextView)layout.findViewById(R.id.changes_item_date);
		noDate = (View)layout.findViewById(R.id.changes_item_no_date);
		ppcLabel = (FMSTextView)layout.findViewById(R.id.changes_item_ppc_label);
		ppcSeparator = (View)layout.findViewById(R.id.changes_item_ppc_separator);
		description = (FMSTextView)layout.findViewById(R.id.changes_item_description);
		textView = (FMSTextView)layout.findViewById(R.id.textView);
		badgeContainer = (FlowLayout)layout.findViewById(R.id.badgeContainer);

		String anchorId = (String)getData().get(position);
		String contentId = DMPApplication.getInstance().getDefaultContentId();
		final DMPChangesDatabase.Change change = (DMPChangesDatabase.getInstanceForContentId(contentId)).dataForChange(anchorId);
		String categories = change.updateType;
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String dateString = format.format(change.date);
		String todayString = format.format(new Date());
		date.setVisibility(View.VISIBLE);
		noDate.setVisibility(View.GONE);

		// If two consecutive updates are on the same day, just display it on the first ...
		if (position != 0) {
			// The previous row's date is compared as MEDIUM-formatted text, so two changes at
			// different times on the same calendar day match. In that case the second row hides
			// its date and shows the noDate placeholder instead.
			String previousAnchorId = (String)getData().get(position-1);
			String previousContentId = DMPApplication.getInstance().getDefaultContentId();
			final DMPChangesDatabase.Change previousChange = (DMPChangesDatabase.getInstanceForContentId(previousContentId)).dataForChange(previousAnchorId);
			DateFormat previousFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			String previousDateString = previousFormat.format(previousChange.date);

			if (previousDateString.equals(dateString)) {
				date.setVisibility(View.GONE);
				noDate.setVisibility(View.VISIBLE);
			}
		}
		// This replacement runs after the neighbour comparison, so that comparison always uses the
		// real date text.
		if (todayString.equals(dateString)) {
			dateString = "Today";
		}

		date.setText(dateString);
		description.setText(change.description);
		if (change.isPracticeChanging()) {
			ppcLabel.setVisibility(View.VISIBLE);
		} else {
			ppcLabel.setVisibility(View.GONE);
		}

		int maskValue = 0x1;  // lowest flag bit, shifted up until it overflows to 0
		if (change.flags != 0) {
			// The loop walks all 32 bits of the int. For example, flags 0x5 adds badges for masks
			// 0x1 and 0x4, each only when badgeTextForFlag returns a non-zero value.
			while (maskValue != 0) {
				if ((change.flags & maskValue) != 0 && change.badgeTextForFlag(maskValue) != 0) {
					int flagText = change.badgeTextForFlag(maskValue);

					FMSTextView flagView = (FMSTextView) inflater.inflate(R.layout.changes_list_item_badge, badgeContainer, false);
					// flagText is passed to setText as a string resource id.
					flagView.setText(flagText);
					badgeContainer.addView(flagView);
				}
				maskValue <<= 1;
			}
			badgeContainer.setVisibility(View.VISIBLE);
		} else {
			badgeContainer.setVisibility(View.GONE);
		}


		// Builds "<bold categories> updated in Title1; Title2", where each title is a
		// ClickableSpan that opens its document at the change's anchor.
		int numDocs = change.syvirexIds.size();
		if (numDocs > 0) {
			final int linkColor = activity.getResources().getColor(R.color.dmpSearchResultLinkColor);
			SpannableStringBuilder updateTypeStyle = new SpannableStringBuilder();
			updateTypeStyle.append(categories, new StyleSpan(Typeface.BOLD), 0);
			updateTypeStyle.append(" updated in ");

			for (int i = 0; i < numDocs; i++) {
				final String syvirexId = change.syvirexIds.get(i);
				// Null or empty ids add no title.
				if ((syvirexId != null) && !syvirexId.isEmpty()) {
					String title = DMPConcordanceDBRequestGetter.getTitleForDocument(new DMPDocumentId(contentId, syvirexId));
					if (title.isEmpty()) {
						title = "(Document not found)";
					}

					final String documentTitle = title;

					ClickableSpan clickableObject = new ClickableSpan() {
						@Override
						public void onClick(View view) {
							DMPAmplitudeAnalytics.logEvent("Recent Alert - selected");
							// Opens the document scrolled to "#" plus the change's anchor, using
							// the resolved title.
							fragment.loadDocumentFromUpdate(syvirexId, "#" + change.anchor, documentTitle);
						}

						@Override
						public void updateDrawState(TextPaint ds) {// show the clickable text in the link colour, without underline
							ds.setColor(linkColor);
							ds.setUnderlineText(false);
						}

					};
					updateTypeStyle.append(title, clickableObject, 0);

					if (i < (numDocs-1)) {
						updateTypeStyle.append("; ");
					}

					// if there is only one we link the whole label ...
					if (numDocs == 1) {
						// With a single document, tapping the description also opens it, through a
						// debouncing listener.
						description.setOnClickListener(new FMSDebouncingOnClickListener() {
							@Override
							public void doClick(View v) {
								DMPAmplitudeAnalytics.logEvent("Recent Alert - selected");
								fragment.loadDocumentFromUpdate(syvirexId, "#" + change.anchor, documentTitle);
							}
						});
					}
				}
			}
			textView.setText(updateTypeStyle);
			// LinkMovementMethod is what lets the ClickableSpans in the text receive taps.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return layout;

	}

	/**
	 * Returns the live list rather than a copy, so any change to it changes what the adapter
	 * shows.
	 */
	public ArrayList<String> getData() {
		return changesList;
	}

	public boolean isFollowedOnly() {
		return this.followedOnly;
	}

	public boolean isPPCOnly() {
		return this.ppcOnly;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	/**
	 * Only stores the reference; it takes effect the next time setFollowedOnly runs.
	 */
	public void setMyUpdatesList(ArrayList<String> items) {
		myUpdatesList = items;
	}
}
