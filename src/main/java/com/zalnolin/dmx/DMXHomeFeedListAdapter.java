/*
 * List adapter for the home screen. Position 0 is a header cell with search, Dyna AI, home
 * buttons, sync status and a sign-in banner; each later position shows one entry from the changes
 * database of the default content set. The constructor starts with an empty row list, which
 * setFollowedOnly fills from that database. getView builds every view fresh from its layout and
 * wires taps to the span and listener classes, which post notifications or call back into the
 * fragment. The header registers an observer on the shared notification center that keeps its sync
 * timestamp current through updateSyncTimestamp, and it replaces the previous observer on each
 * rebuild.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSDevice;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.DMPApplication;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;


import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPConcordanceDBRequestGetter;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.DMPNotification;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.updates.DMPUpdateHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DMXHomeFeedListAdapter extends BaseAdapter {
    /**
     * Uids shown as rows, in display order; row position p reads index p - 1. setFollowedOnly
     * replaces it with a fresh copy on each call.
     */
    public ArrayList changesList;
    /**
     * Uids whose priority is "ppc", rebuilt by setFollowedOnly.
     */
    public final ArrayList changesFilteredList = new ArrayList();
    /**
     * Every uid from the changes database, rebuilt by setFollowedOnly.
     */
    public final ArrayList changesFullList = new ArrayList();
    public final DMXHomeFragment fragment;
    /**
     * Observer for the current header's sync timestamp, kept so it can be removed before a rebuilt
     * header registers a new one.
     */
    public FMSNotificationCenter.Observer updateStatusObserver;
    /**
     * When true, setFollowedOnly shows only the "ppc" uids.
     */
    public boolean followedOnly = false;

    public DMXHomeFeedListAdapter(DMXHomeFragment fragment) {
        changesList = new ArrayList();
        this.fragment = fragment;
    }

    @Override
    public final int getCount() {
        // One extra position for the header cell, so an empty list still gives a count of 1, and 3
        // changes give 4.
        return 1 + changesList.size();
    }

    @Override
    public final Object getItem(int position) {
        // The header returns the fixed string "top cell"; other positions shift down by one, so
        // position 1 returns the first uid.
        if (position == 0) {
            return "top cell";
        } else {
            return changesList.get(position - 1);
        }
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
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Stays null, and null is returned, when the fragment has no activity.
        View view = null;
        final DMPMainActivity activity = (DMPMainActivity) fragment.getActivity();
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // convertView is never reused: each call inflates a new header or row.
            switch (position) {
                case 0: {
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dmx_home_first_cell, parent, false);
                    view = layout;

                    // Search button
                    final FMSTextView searchButton = (FMSTextView) view.findViewById(R.id.searchButton);
                    final RelativeLayout searchBar = (RelativeLayout) view.findViewById(R.id.searchBar);

                    final FMSTextView dynaAIButton = (FMSTextView) view.findViewById(R.id.dynaAIButton);

                    final String contentId = DMPApplication.getInstance().getDefaultContentId();
                    DMPSQLiteDatabaseManager dm = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);

                    String language = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
                    // The stored search language code falls back to "en" when the preference is
                    // empty.
                    if (language.isEmpty()) {
                        language = "en";
                    }

                    // The button text is replaced only when search languages exist and a
                    // placeholder matches the code; otherwise the layout's text stays. A
                    // non-breaking space and a space come before the placeholder.
                    if (DMPSearchLanguage.searchLanguages(dm).size() > 0) {
                        String placeholder = DMPSearchLanguage.placeholderForCode(language, dm);
                        if (placeholder != null) {
                            searchButton.setText("\u00A0 " + placeholder);
                        }
                    }

                    final FMSNotificationCenter notificationCenter = FMSNotificationCenter.getInstance();
                    // Both listeners share the notification center: id 0 posts the search-tapped
                    // notification and id 1 posts the Dyna AI one.
                    searchBar.setOnClickListener(new DMXHomeFeedListAdapter$$ExternalSyntheticLambda0(notificationCenter, 0));

                    dynaAIButton.setOnClickListener(new DMXHomeFeedListAdapter$$ExternalSyntheticLambda0(notificationCenter, 1));
                    // Hide the Dyna AI button when Dyna AI is not in use
                    if (!DMPUserSettings.getInstance().useDynaAI()) {
                        dynaAIButton.setVisibility(View.GONE);
                    }

                    // Home buttons
                    final LinearLayout topButtonLayout = (LinearLayout) view.findViewById(R.id.topButtonLayout);
                    final LinearLayout bottomButtonLayout = (LinearLayout) view.findViewById(R.id.bottomButtonLayout);
                    // Any failure from reading or parsing the asset, or from building a row, is
                    // caught here and logged, and the two button layouts stay as inflated.
                    try {
                        Context context = DMPApplication.getInstance();
                        String jsonString = "";
                        // Failing to open the asset only prints the stack trace. Parsing then runs
                        // on whatever was read, and the outer handler catches it if that is not
                        // valid JSON.
                        try {
                            InputStream stream = context.getAssets().open("files/home_buttons.json");
                            try {
                                Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                                StringWriter writer = new StringWriter();
                                char[] buffer = new char[1024];
                                int read;
                                // Copies the stream in 1024-character chunks until read reports
                                // the end of the stream.
                                while ((read = reader.read(buffer)) > 0) {
                                    writer.write(buffer, 0, read);
                                }
                                jsonString = writer.toString();
                            } catch (Exception e) {
                                // Unreadable file leaves the JSON string empty
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The asset must hold an array of at least two arrays: index 0 fills the
                        // top row and index 1 fills the bottom row.
                        JSONArray rows = new JSONArray(jsonString);
                        setupHomeButtonRow(topButtonLayout, rows.getJSONArray(0));
                        setupHomeButtonRow(bottomButtonLayout, rows.getJSONArray(1));
                    } catch (Throwable t) {
                        FMSLog.log("Failed to set up home buttons", 1, t);
                    }

                    // Sync timestamp
                    final FMSTextView syncTimestamp = (FMSTextView) view.findViewById(R.id.syncTimestamp);

                    final Drawable drawable = syncTimestamp.getCompoundDrawables()[0];
                    // Sets the text now; the observer registered below refreshes it later.
                    updateSyncTimestamp(syncTimestamp);

                    final FMSTextView offlineTextView = (FMSTextView) view.findViewById(R.id.offlineTextView);
                    final LinearLayout offlineLayout = (LinearLayout) view.findViewById(R.id.offlineLayout);

                    DMPAccountHelper account = DMPAccountHelper.getInstance();
                    DMPJWT jwt = new DMPJWT(account.getAuth0AccessToken());

                    boolean isValid;
                    // The banner stays hidden only when the stored access token parses as valid
                    // and its expiry is not yet past. For example, a valid token that expired a
                    // minute ago shows the banner.
                    if (!jwt.isValidToken())
                        isValid = false;
                    else isValid = !new Date().after(jwt.getExpiresAt());

                    if (isValid) {
                        offlineLayout.setVisibility(View.GONE);
                    }
                    else {
                        final SpannableStringBuilder spannable = new SpannableStringBuilder();
                        // The object replacement character carries the warning image span, so the
                        // icon is drawn in place of that one character.
                        spannable.append("\uFFFC", new ImageSpan(activity, R.drawable.dmx_warning), 0);
                        spannable.append(" ");
                        spannable.append("Features like Dyna AI are paused until you ");
                        // Span id 0 makes "sign in again" an underlined link that starts the web
                        // login and hides this text view.
                        spannable.append("sign in again", new DMXHomeFeedListAdapter$1(activity, offlineTextView, 0), 0);
                        offlineTextView.setText(spannable);
                        // LinkMovementMethod lets the clickable span receive taps; without it, the
                        // link text does not respond.
                        offlineTextView.setMovementMethod(LinkMovementMethod.getInstance());
                        offlineLayout.setVisibility(View.VISIBLE);
                    }

                    // Removing the old observer first leaves a rebuilt header with a single
                    // observer, bound to the newest timestamp view, so observers do not pile up.
                    if (updateStatusObserver != null) {
                        notificationCenter.removeObserver(updateStatusObserver);
                    }
                    // Every kDMPNotification refreshes this header's sync timestamp.
                    updateStatusObserver = notificationCenter.addObserver(DMPNotification.kDMPNotification, notification -> updateSyncTimestamp(syncTimestamp));
                    syncTimestamp.setOnClickListener(new DMXClickListener(this, 4));
                    break;
                }
                default: {
                    RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.dmx_home_feed_item, parent, false);
                    view = row;

                    FMSTextView dateTextView = (FMSTextView) row.findViewById(R.id.dateTextView);

                    FMSTextView ppcTextView = (FMSTextView) row.findViewById(R.id.ppcTextView);
                    FMSTextView healthEquityTextView = (FMSTextView) row.findViewById(R.id.healthEquityTextView);

                    FMSTextView descriptionTextView = (FMSTextView) row.findViewById(R.id.descriptionTextView);
                    TextView titleTextView = (FMSTextView) row.findViewById(R.id.titleTextView);
                    TextView typeTextView = (FMSTextView) row.findViewById(R.id.typeTextView);

                    // Rows are offset by the header, so position 1 reads changesList[0].
                    String uid = (String) changesList.get(position - 1);
                    final String contentId = DMPApplication.getInstance().getDefaultContentId();
                    DMPChangesDatabase changesDatabase = DMPChangesDatabase.getInstanceForContentId(contentId);
                    // The row's details come from the default content set's changes database,
                    // looked up by uid.
                    DMPChangesDatabase.Change change = changesDatabase.dataForChange(uid);

                    typeTextView.setText(change.updateType);
                    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    String changeTime = format.format(change.date);
                    String currentTime = format.format(new Date());
                    dateTextView.setVisibility(View.VISIBLE);
                    // Dates are compared as medium-format strings. A change from earlier today
                    // formats the same as now and shows "Today"; any other day shows its formatted
                    // date.
                    if (currentTime.equals(changeTime)) {
                        dateTextView.setText("Today");
                    }
                    else {
                        dateTextView.setText(changeTime);
                    }

                    descriptionTextView.setText(change.description);

                    // The badge shows only when the priority is exactly "ppc"; putting the
                    // constant first also covers a null priority.
                    if ("ppc".equals(change.updatePriority)) {
                        ppcTextView.setVisibility(View.VISIBLE);
                    } else {
                        ppcTextView.setVisibility(View.GONE);
                    }

                    // Flag bit 1 marks health equity content
                    if ((change.flags & 1) != 0) {
                        healthEquityTextView.setVisibility(View.VISIBLE);
                    } else {
                        healthEquityTextView.setVisibility(View.GONE);
                    }

                    int count = change.syvirexIds.size();
                    // Rows with no document ids leave the title view as inflated.
                    if (count > 0) {
                        SpannableStringBuilder spannable = new SpannableStringBuilder();

                        for (int i = 0; i < count; i++) {
                        String syvirexId = (String) change.syvirexIds.get(i);
                        // Null or empty ids are skipped and get no title, icon or link.
                        if (syvirexId != null && !syvirexId.isEmpty()) {
                            DMPDocumentId documentId = new DMPDocumentId(contentId, syvirexId);
                            DMPBookmark bookmark = new DMPBookmark(documentId, null, null);
                            // A bookmark icon comes before the title when bookmark storage
                            // contains a bookmark built for the same document id.
                            if (DMPBookmarkStorage.getInstance().getBookmarks().contains(bookmark)) {
                                spannable.append("\uFFFC", new ImageSpan(activity, R.drawable.dmx_home_feed_bookmark, DynamicDrawableSpan.ALIGN_BASELINE), 0);
                                spannable.append(" ");
                            }

                            String title = DMPConcordanceDBRequestGetter.getTitleForDocument(documentId);
                            // An empty title becomes "(Document not found)", and this text is also
                            // what the span passes on when tapped.
                            if (title.isEmpty()) {
                                title = "(Document not found)";
                            }

                            // Span id 0 opens the document at this change's anchor through the
                            // fragment, drawn without underline.
                            spannable.append(title, new DMXHomeFeedListAdapter$3(this, syvirexId, change, title, 0), 0);

                            // Separators go only between entries: three ids give "A; B; C", with
                            // nothing after the last.
                            if (i < count - 1) {
                                spannable.append("; ");
                            }

                            // With a single document id, a tap on the description also leads to
                            // that document through the closure listener.
                            if (count == 1) {
                                descriptionTextView.setOnClickListener(new DMXHomeFeedListAdapterClosure4(this, syvirexId, change, title));
                            }
                        }
                        }
                        titleTextView.setText(spannable);
                        // LinkMovementMethod is needed for the title spans to take taps.
                        titleTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    break;
                }
            }
        }

        return view;
    }

    public final void setFollowedOnly(boolean newFollowedOnly) {
        followedOnly = newFollowedOnly;

        // All three lists are cleared first, so a repeated call does not add uids twice.
        changesList.clear();
        changesFilteredList.clear();
        changesFullList.clear();

        // uid, update_priority, date
        final String contentId = DMPApplication.getInstance().getDefaultContentId();
        DMPChangesDatabase changesDatabase = DMPChangesDatabase.getInstanceForContentId(contentId);
        // Maps each uid to its update priority; the list order follows the map's iteration order.
        Map map = changesDatabase.allChanges();

        // Every uid goes into the full list; only those with priority "ppc" also go into the
        // filtered list.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            changesList.add(entry.getKey());
            changesFullList.add(entry.getKey());
            String priority = (String) entry.getValue();

            switch (priority) {
                case "ppc":
                    changesFilteredList.add(entry.getKey());
                    break;
            }
        }

        // changesList becomes a copy of the chosen list, so the clears at the start of the next
        // call empty only the old displayed list.
        changesList = new ArrayList(followedOnly ? changesFilteredList : changesFullList);
        // Tells the list view to rebuild its rows from the new contents.
        notifyDataSetChanged();
    }

    /**
     * Fills one row of home buttons from a JSON array of objects that each have "title" and "id".
     * The id names both a drawable resource for the icon and a string resource whose value becomes
     * the uuid posted on tap. A missing key or an unknown resource name throws, and the header
     * code logs it.
     */
    public final void setupHomeButtonRow(LinearLayout layout, JSONArray row) throws JSONException {
        Context context = DMPApplication.getInstance();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        LayoutInflater layoutInflater = fragment.getLayoutInflater();
        // Removes the earlier buttons, so a rebuilt header does not duplicate them.
        layout.removeAllViews();
        FMSActivity activity = fragment.getFragmentActivity();
        float widthDp = activity.getWidthDp();
        // Button sizes scale with the screen width in dp. At 393 dp, each button is 85 dp wide
        // with 1.5 dp margins on both sides.
        int spacePixels = FMSDevice.dpToPx(activity, 0.003816794f * widthDp);
        int maxWidthPixels = FMSDevice.dpToPx(activity, widthDp * 0.21628499f);
        for (int i = 0; i < row.length(); i++) {
            JSONObject jsonButton = row.getJSONObject(i);
            String label = jsonButton.getString("title");
            String resourceName = jsonButton.getString("id");
            RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.dmx_home_button, layout, false);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.width = maxWidthPixels;
            params.leftMargin = spacePixels;
            params.rightMargin = spacePixels;
            FMSTextView buttonLabel = (FMSTextView) view.findViewById(R.id.textView);
            buttonLabel.setText(label);
            int imageId = resources.getIdentifier(resourceName, "drawable", packageName);
            Drawable imageDrawable = resources.getDrawable(imageId);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setImageDrawable(imageDrawable);
            int uuidId = resources.getIdentifier(resourceName, "string", packageName);
            // Id 0 posts the resource-button notification carrying this uuid.
            view.setOnClickListener(new DMXHomeFeedListAdapter$$ExternalSyntheticLambda3(resources.getString(uuidId), 0));
            layout.addView(view);
        }
    }

    public final void updateSyncTimestamp(FMSTextView syncTimestamp) {
        // The observer may fire after the fragment has gone or detached; this check makes such
        // calls do nothing.
        if (fragment == null || !fragment.isAttached) {
            return;
        }
        // While an update runs, the label reads "Syncing..." with no icon and no elevation. A
        // later call, after the update ends, sets the time or date text.
        if (DMPUpdateHelper.getInstance().isUpdating()) {
            syncTimestamp.setText("Syncing...");
            syncTimestamp.setCompoundDrawables(null, null, null, null);
            syncTimestamp.setElevation(0);
            return;
        }
        long updateTimestamp = DMPDataModule.getInstance().provideLastUpdateDatePreferences().get();
        Date updateDate = new Date(updateTimestamp);
        Calendar currentCal = Calendar.getInstance();
        Calendar yesterdayCal = Calendar.getInstance();
        // Yesterday is taken as exactly 24 hours before now and is then compared by calendar day.
        yesterdayCal.setTimeInMillis(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        Calendar updateCal = Calendar.getInstance();
        updateCal.setTime(updateDate);

        String date = null;
        String time = null;
        String formatString = null;
        // An update on the same year, month and day as now uses the today string with a short
        // time; for example, an update at 09:15 today fills it with something like "9:15 AM".
        // Yesterday works the same way with its own string, and anything older uses the date
        // string with a default-style date.
        if (currentCal.get(Calendar.YEAR) == updateCal.get(Calendar.YEAR) &&
                currentCal.get(Calendar.MONTH) == updateCal.get(Calendar.MONTH) &&
                currentCal.get(Calendar.DATE) == updateCal.get(Calendar.DATE)) {
            formatString = fragment.getString(R.string.dmx_home_update_today);
            time = DateFormat.getTimeInstance(DateFormat.SHORT).format(updateDate);
        } else if (yesterdayCal.get(Calendar.YEAR) == updateCal.get(Calendar.YEAR) &&
                yesterdayCal.get(Calendar.MONTH) == updateCal.get(Calendar.MONTH) &&
                yesterdayCal.get(Calendar.DATE) == updateCal.get(Calendar.DATE)) {
            formatString = fragment.getString(R.string.dmx_home_update_yesterday);
            time = DateFormat.getTimeInstance(DateFormat.SHORT).format(updateDate);
        } else {
            formatString = fragment.getString(R.string.dmx_home_update_date);
            date = DateFormat.getDateInstance().format(updateDate);
        }
        // Each format string takes one argument: the date when it is set, otherwise the time.
        syncTimestamp.setText(String.format(formatString, date != null ? date : time));
    }
}
