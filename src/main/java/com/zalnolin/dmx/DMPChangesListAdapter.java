/*
 * Backs the recent-changes list with row ids (uids) from the changes database of the app's default
 * content id. setFollowedOnly rebuilds the lists. In followed mode it asks the database for
 * changes to the document ids in myUpdatesList. Otherwise it runs a SQL query that marks stale
 * "ppc" changes as "standard". It keeps a full list and a PPC-only list, then shows a copy of one
 * of them, chosen by ppcOnly. getView looks up each uid's Change and draws a date header, a PPC
 * label, flag badges and clickable document titles that call back into the fragment.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.DMPChangesDatabase;
import com.zalnolin.moblcontent.data.MCDocumentId;

import io.sentry.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public final class DMPChangesListAdapter extends BaseAdapter {
	/**
	 * The list actually displayed; setFollowedOnly replaces this reference with a new copy, so a
	 * list held from before that call no longer tracks the adapter.
	 */
	public ArrayList<String> changesList = new ArrayList<>();
	public final ArrayList<String> changesFullList = new ArrayList<>();
	/**
	 * Holds only the uids whose priority is exactly "ppc", in the same order as changesFullList.
	 */
	public final ArrayList<String> changesFilteredList = new ArrayList<>();
	/**
	 * Document ids used as the filter in followed mode; if null, an empty list is used instead.
	 */
	public ArrayList<String> myUpdatesList = new ArrayList<>();

	public final DMPHomeFragment fragment;
	public boolean followedOnly = false;
	/**
	 * Read only inside setFollowedOnly, so a change here shows only after the next call to that
	 * method.
	 */
	public boolean ppcOnly = false;

	public DMPChangesListAdapter(DMPHomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final int getCount() {
		return changesList.size();
	}

	@Override
	public final Object getItem(int position) {
		return changesList.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getItemViewType(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// Stays null and is returned as null when the fragment has no activity.
		View view = null;
		Context activity = fragment.getActivity();
		if (activity != null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			ConstraintLayout layout = (ConstraintLayout) inflater
					.inflate(R.layout.changes_list_item, parent, false);
			view = layout;

			final FMSTextView dateTextView = layout
					.findViewById(R.id.changes_item_date);
			final View noDateView = layout
					.findViewById(R.id.changes_item_no_date);
			final FMSTextView ppcLabel = layout
					.findViewById(R.id.changes_item_ppc_label);
			final FMSTextView contentTextView = layout
					.findViewById(R.id.changes_item_description);
			final FMSTextView updatesTextView = layout.findViewById(R.id.textView);
			final FlowLayout badgeContainerView = layout.findViewById(R.id.badgeContainer);

			// Each row looks up its Change again from the database for the current default content
			// id every time it is drawn.
			String uid = changesList.get(position);
			String defaultContentId = ((MCApplication) FMSApplication.getInstance()).getDefaultContentId();
			final DMPChangesDatabase.Change change = DMPChangesDatabase.getInstanceForContentId(defaultContentId)
					.dataForChange(uid);
			final String updateType = change.updateType;

			// Dates are compared as MEDIUM-format strings in the default locale, so two changes on
			// the same calendar day count as equal whatever their times.
			DateFormat ffFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM) ;
			String currDateString = ffFormatter.format(change.date);
			String currDateStringCompare = ffFormatter.format(new Date());

			dateTextView.setVisibility(View.VISIBLE);
			noDateView.setVisibility(View.GONE);
			// Groups neighbouring rows by day: if rows 3 and 4 both format to the same date, row 4
			// hides its date and shows the no-date view, so only the first row of a run shows the
			// header.
			if (position != 0) {
				final DMPChangesDatabase.Change previousChange = DMPChangesDatabase.getInstanceForContentId(defaultContentId)
						.dataForChange(changesList.get(position-1));
				final String previousUpdateDate = ffFormatter.format(previousChange.date);
				if (previousUpdateDate.equals(currDateString)) {
					dateTextView.setVisibility(View.GONE);
					noDateView.setVisibility(View.VISIBLE);
				}
			}

			if (currDateStringCompare.equals(currDateString)) {
				dateTextView.setText("Today");
			} else {
				dateTextView.setText(currDateString);
			}

			contentTextView.setText(change.description);

			/* Show or hide the "PPC" label as appropriate. */
			if ("ppc".equals(change.updatePriority)) {
				ppcLabel.setVisibility(View.VISIBLE);
			} else {
				ppcLabel.setVisibility(View.GONE);
			}

			/* Show the metadata badges as appropriate. */
			if (change.flags != 0) {
				// Tests each bit from 1 upward; the shift reaches 0 after 32 steps, which ends the
				// loop. Only bit 1 has a label. With flags = 5, bit 1 adds the health-equity badge
				// and bit 4 is skipped, but the container is still made visible.
				for (int flag = 1 ; flag != 0 ; flag <<= 1) {
					if ((change.flags & flag) != 0) {
						final int labelResource;
						if (flag == 1) {
							labelResource = R.string.dmp_change_health_equity;
						} else {
							labelResource = 0;
						}

						if (labelResource == 0) {
							continue;
						}
						final FMSTextView badgeView = (FMSTextView) inflater.inflate(R.layout.changes_list_item_badge, badgeContainerView, false);
						badgeView.setText(labelResource);
						badgeContainerView.addView(badgeView);
					}
				}
				badgeContainerView.setVisibility(View.VISIBLE);
			} else {
				badgeContainerView.setVisibility(View.GONE);
			}

			// With no document ids, updatesTextView is left as inflated and no click handlers are
			// attached.
			int updatesCount = change.syvirexIds.size();
			if (updatesCount > 0) {
				int color = activity.getResources().getColor(R.color.dmpSearchResultLinkColor);

				/* Build the text for the documents that have been impacted by this change. */
				SpannableStringBuilder updated = new SpannableStringBuilder();
				String cls = updateType;
				// Builds text such as "<bold type> updated in TitleA; TitleB", where each title is
				// a separate link.
				updated.append(cls, new StyleSpan(Typeface.BOLD), 0);
				updated.append(" updated in ");
				for (int idx = 0; idx < updatesCount; idx++) {
					final String syvirexId = (String) change.syvirexIds.get(idx);
					if (syvirexId != null && !syvirexId.isEmpty()) {
						final MCDocumentId docId = new MCDocumentId(defaultContentId, syvirexId);
						String title = DateUtils.getTitleForDocument(docId);
						// Null or empty ids add no link. An id with no title still gets a link
						// with a placeholder label.
						if (title.isEmpty()) title = "(Document not found)";

						// A final copy is needed because the anonymous span and listener below
						// capture it.
						final String finalTitle = title;
						updated.append(title, new ClickableSpan() {
							@Override
							public void onClick(View v) {
								DateUtils.logEvent("Recent Alert - selected", null);
								fragment.loadDocumentFromUpdate(syvirexId, "#" + change.anchor, finalTitle);
							}
							@Override
							public void updateDrawState(TextPaint ds) {
								// Links take dmpSearchResultLinkColor and drop the default
								// underline.
								ds.setColor(color);
								ds.setUnderlineText(false);
							}
						}, 0);
						if (idx < updatesCount - 1) {
							updated.append("; ");
						}

						// When exactly one document is affected, tapping the description opens it
						// too. Both paths log the same event and pass the change's anchor with a
						// leading "#".
						if (updatesCount == 1) {
							contentTextView.setOnClickListener(new FMSDebouncingOnClickListener() {
								@Override
								public void doClick(View v) {
									DateUtils.logEvent("Recent Alert - selected", null);
									fragment.loadDocumentFromUpdate(syvirexId,"#" + change.anchor, finalTitle);
								}
							});
						}
					}
				}

				updatesTextView.setText(updated);
				// Without LinkMovementMethod, the ClickableSpans would not receive taps.
				updatesTextView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		return view;
	}

	/**
	 * Sets the mode, clears all three lists, reloads uid-to-priority pairs, fills the lists and
	 * notifies the list view.
	 */
	public final void setFollowedOnly(boolean bool) {
		followedOnly = bool;
		changesList.clear();
		changesFullList.clear();
		changesFilteredList.clear();

		String defaultContentId = ((MCApplication) FMSApplication.getInstance()).getDefaultContentId();
		Map<String, String> changes;
		if (followedOnly) {
			ArrayList<String> followedDocuments = new ArrayList<>();
			if (myUpdatesList != null) {
				followedDocuments = myUpdatesList;
			}
			changes = DMPChangesDatabase.getInstanceForContentId(defaultContentId)
					.changesForDocumentIds(followedDocuments);
		} else {
			/* Get all the changes with the results of the PPC threshold logic. */
			Cursor cursor = DMPChangesDatabase.getInstanceForContentId(defaultContentId).database
					.rawQuery("with changes_with_ppc_downgrade as (\n  select uid, date, syvirex_id, description, version, anchor, is_viewed, has_notified, update_type, iif(\n    update_priority = 'ppc',\n    iif(\n      date < date('now', (select printf('-%d days', value) from metadata where key = 'ppc-threshold')), \n      'standard', \n      'ppc'\n    ), \n    update_priority\n  ) as update_priority \n  from changes \n)\n  select uid, update_priority, date from changes_with_ppc_downgrade where update_priority in ('standard', 'ppc') order by date desc",
					null);
			// The query above downgrades a 'ppc' change to 'standard' once its date is more than
			// the metadata 'ppc-threshold' days before now. With a threshold of 30, a 45-day-old
			// ppc change is listed as standard. It keeps only standard and ppc rows, newest first.
			if (cursor != null) {
				// A LinkedHashMap keeps the query's date order. A repeated uid keeps its first
				// position but takes the later priority. Empty uids are dropped.
				changes = new LinkedHashMap<>(cursor.getCount());
				if (cursor.moveToFirst()) {
					// moveToFirst has already placed the cursor on a row, so a do-while reads that
					// row before testing isAfterLast.
					do {
						String uid = cursor.getString(0);
						String priority = cursor.getString(1);
						if (!TextUtils.isEmpty(uid)) {
							changes.put(uid, priority);
						}
						cursor.moveToNext();
					} while (!cursor.isAfterLast());
				}
				cursor.close();
			} else {
				changes = null;
			}
		}

		/* Fill the full list and the PPC-only list. */
		for (Map.Entry<String,String> entry : changes.entrySet()) {
			changesList.add(entry.getKey());
			changesFullList.add(entry.getKey());
			// Both modes use the same rule: the map value must be exactly "ppc" for the uid to
			// join the PPC-only list.
			if (entry.getValue().equals("ppc")) {
				changesFilteredList.add(entry.getKey());
			}
		}

		// The uids added to changesList in the loop are discarded here in favour of a fresh copy
		// of the chosen list.
		if (ppcOnly) {
			changesList = new ArrayList<>(changesFilteredList);
		} else {
			changesList = new ArrayList<>(changesFullList);
		}
		notifyDataSetChanged();
	}
}
