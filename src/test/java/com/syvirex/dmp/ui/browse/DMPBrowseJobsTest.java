/*
 * Exercises the home screen's jobs after a full install, driven through their views as a user
 * would. The toolbar items open their screens, the search bar opens search, and the recent-changes
 * list refreshes by a swipe and filters by its two switches. Browsing by specialty, the drug
 * A-to-Z list and the calculator list each lead down to a document screen. A changes push posts
 * one notification for a practice-changing change to a followed topic and none when repeated, and
 * a change for a missing topic opens nothing. The helpers at the end do the clicks, looper runs
 * and list reads that the tests share.
 */
package com.syvirex.dmp.ui.browse;

import static com.syvirex.dmp.ui.DMPTestLauncher.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.firebase.messaging.RemoteMessage;
import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmark;
import com.syvirex.dmp.data.fragments.bookmark.DMPBookmarkStorage;
import com.syvirex.dmp.net.response.DMPChangesResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.controllers.calculator.DMPCalculatorListAdapter;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.syvirex.dmp.ui.fragments.DMPCalculatorListFragment;
import com.syvirex.dmp.ui.fragments.DMPCategoryTreeListFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.syvirex.dmp.ui.fragments.DMPDrugListFragment;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.zalnolin.fmslib.FMSFirebaseMessagingService;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.server.ContentServerRule;

/** The home, browse, drugs and calculator jobs and the changes notification, from their screens after a full install. */
@RunWith(DMPAppTestRunner.class)
public class DMPBrowseJobsTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    /**
     * (1 << 24) | 1 is 16777217, the int docId argument of the article reached from the Atrial
     * Fibrillation row.
     */
    private static final int ATRIAL_FIBRILLATION = (1 << 24) | 1;

    @Test
    public void homeOpensSearchAndEachToolbarScreenAndFiltersAndRefreshesTheRecentChanges() throws Exception {
        // a device with a speech recognition service: the search bar shows the microphone
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.RecognizerService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
        // drawable where the microphone is expected.
        assertNotNull("the microphone", ((TextView) activity.findViewById(R.id.searchButton)).getCompoundDrawables()[2]);

        activity.findViewById(R.id.searchButton).performClick();
        DMPTestLauncher.waitUntil(() -> presented(activity) instanceof DMPSearchFragment, "the search screen");
        // presented returns the screen shown over the root; it is dismissed and the test waits
        // until nothing is presented.
        presented(activity).dismiss(false, null);
        DMPTestLauncher.waitUntil(() -> presented(activity) == null, "the search screen closed");

        // Each assertOpens returns to the root afterward, so every toolbar item is clicked from
        // the home screen.
        assertOpens(activity, "Specialties", DMPCategoryTreeListFragment.class);
        assertOpens(activity, "My Topics", DMPBookmarksFragment.class);
        assertOpens(activity, "Drugs", DMPDrugListFragment.class);
        assertOpens(activity, "Calcs", DMPCalculatorListFragment.class);
        toolbarItem(activity, "CME").performClick(); // not a personal account: asks first, then opens the CME page
        idle();
        // Accepting the alert is what starts the CME page, which is checked by its URI.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent cme = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getString(R.string.syvirex_about_cme_url)), cme.getData());

        // after a swipe down: the changes from the install and from topic-changes (published since the release), newest first
        follow("T900001", "Atrial Fibrillation");
        swipeToRefresh(activity);
        // Five change uids, newest first: two from topic-changes, then three from the install.
        assertEquals(Arrays.asList("c-0101", "c-0100", "c-0003", "c-0002", "c-0001"), changeIds(activity));

        Switch followed = activity.findViewById(R.id.changes_followed_toggle);
        Switch ppc = activity.findViewById(R.id.changes_ppc_toggle);
        ppc.setChecked(true);
        // With the practice-changing switch on, only c-0003 remains; the switch is turned off
        // again before the followed one is tried.
        assertEquals(Collections.singletonList("c-0003"), changeIds(activity));
        ppc.setChecked(false);
        followed.setChecked(true);
        // The followed filter also leaves only c-0003, here with the practice-changing switch off.
        assertEquals(Collections.singletonList("c-0003"), changeIds(activity));
        // The description joins one label for each switch, here off for practice-changing and on
        // for followed.
        assertEquals(activity.getString(R.string.changes_filter_mode_format, activity.getString(R.string.changes_filter_ppc_off),
                activity.getString(R.string.changes_filter_followed_on)),
                ((TextView) activity.findViewById(R.id.changesFilterDescription)).getText().toString());
    }

    @Test
    public void specialtiesLeadThroughCategoriesToAnArticle() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        toolbarItem(activity, "Specialties").performClick();
        idle();

        // Each click goes one level deeper: the specialties, then the Cardiology categories, then
        // the topics under Arrhythmias.
        assertEquals(Arrays.asList("Cardiology", "Emergency Medicine", "Infectious Disease", "Pediatrics"), rows(activity));
        clickRow(activity, "Cardiology");
        assertEquals(Arrays.asList("Arrhythmias", "Heart Failure"), rows(activity));
        clickRow(activity, "Arrhythmias");
        assertEquals(Collections.singletonList("Atrial Fibrillation"), rows(activity));
        clickRow(activity, "Atrial Fibrillation");

        FMSFragment article = activity.getNavigationController().getTopFragment();
        assertTrue(article instanceof DMPArticleFragment);
        assertEquals(ATRIAL_FIBRILLATION, article.getArguments().getInt("docId"));
    }

    @Test
    public void drugsAToZListsFiltersAndOpensTheMonographs() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        toolbarItem(activity, "Drugs").performClick();
        // The drug list fills after the screen opens, so the test waits for its two rows rather
        // than only idling.
        DMPTestLauncher.waitUntil(() -> rows(activity).size() == 2, "the drug list");

        assertEquals(Arrays.asList("Amoxicillin", "Ondansetron"), rows(activity));
        RecyclerView list = topView(activity).findViewById(R.id.fast_scroller_recycler);
        // The adapter is a SectionIndexer whose sections are the initials of the drugs: A and O.
        assertEquals(Arrays.asList("A", "O"), Arrays.asList(((android.widget.SectionIndexer) list.getAdapter()).getSections()));
        ((EditText) topView(activity).findViewById(R.id.editText)).setText("setron");
        DMPTestLauncher.waitUntil(() -> rows(activity).size() == 1, "the filtered drug list");
        clickRow(activity, "Ondansetron");

        FMSFragment article = activity.getNavigationController().getTopFragment();
        assertTrue(article instanceof DMPArticleFragment);
        // (1 << 24) | 100 is 16777316, the docId of the Ondansetron monograph.
        assertEquals((1 << 24) | 100, article.getArguments().getInt("docId"));
    }

    @Test
    public void calculatorListOpensTheCalculatorsHtml() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        toolbarItem(activity, "Calcs").performClick();
        idle();

        ListView list = topView(activity).findViewById(R.id.lv_calculator_list);
        DMPCalculatorListAdapter adapter = (DMPCalculatorListAdapter) list.getAdapter();
        // -1 until a match is found; only positions for which isItemType is true are read through
        // getItem.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isItemType(i) && adapter.getItem(i).getTitle().equals("HAS-BLED Score")) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        idle();

        assertTrue(activity.getNavigationController().getTopFragment() instanceof DMPDocumentFragment);
        WebView webView = find(topView(activity), WebView.class);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The calculator is loaded from a local file, which the test reads from disk to find its
        // heading.
        assertTrue(url, url.startsWith("file://"));
        assertTrue(Files.readString(new File(Uri.parse(url).getPath()).toPath()).contains("<h1>HAS-BLED Score</h1>"));
    }

    @Test
    public void aChangesPushNotifiesThePracticeChangingChangeOfAFollowedTopicOnce() throws Exception {
        // The user's setting is turned on before the launch.
        DMPDataModule.getInstance().provideRecentUpdateNotifications().set(true); // the user's setting
        DMPTestLauncher.launchInstalled(R.id.layoutFullInstall); // the changes known at the install are not notified
        follow("T900001", "Atrial Fibrillation");
        // a practice-changing change to the followed topic arrives as topic-changes delivers it, then its push
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).format(new Date());
        // Written straight into the changes database in the response shape that Gson reads, with
        // priority ppc and the followed topic's id.
        DMPChangesDatabase.getInstanceForContentId("dmp").update(new Gson().fromJson("{\"changes\":[{\"uid\":\"c-0102\","
                + "\"syvirex_id\":\"T900001\",\"update_type\":\"guideline\",\"update_priority\":\"ppc\",\"date\":\"" + today + "\","
                + "\"anchor\":\"management\",\"version\":\"2026.12.01\",\"flags\":0,\"description\":\"Catheter ablation as first-line rhythm control.\"}],"
                + "\"metadata\":{},\"update_types\":{}}", DMPChangesResponse.class));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Robolectric builds the service and calls onCreate; the push is just a data message whose
        // category is changes.
        FMSFirebaseMessagingService service = Robolectric.setupService(FMSFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("category", "changes")));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification, titled with the followed topic's title and carrying the
        // change's description.
        assertEquals(1, posted.size());
        assertEquals("Atrial Fibrillation", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Catheter ablation as first-line rhythm control.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // The same push again must post nothing new, so the change is notified only once.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("category", "changes")));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aChangeForATopicNotInTheDatabaseSaysSoAndOpensNothing() throws Exception {
        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        swipeToRefresh(activity);
        ListView list = activity.findViewById(R.id.changes_list);
        // After the refresh the newest change, c-0101, is at the top of the list.
        assertEquals("c-0101", list.getAdapter().getItem(0));

        // Builds the row straight from the adapter instead of finding it among the laid-out
        // children.
        View row = list.getAdapter().getView(0, null, list);
        // The change's topic is missing from the database, so the row names it as "(Document not
        // found)".
        assertEquals("Guideline Update updated in (Document not found)", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        row.findViewById(R.id.changes_item_description).performClick();
        idle();
        // Tapping the description leaves the home screen on top.
        assertTrue(activity.getNavigationController().getTopFragment() instanceof DMPHomeFragment);
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() throws Exception {
        // The condition is true from the start, so the wait ends at its first check.
        DMPTestLauncher.waitUntil(() -> true, "the main looper");
    }

    private static void follow(String syvirexId, String title) {
        // Follows the topic with FOLLOW_NO_EMAILS, writing the bookmark straight into storage
        // without going through a screen.
        DMPBookmarkStorage.getInstance().addToBookmarks(new DMPBookmark(new DMPDocumentId("dmp", syvirexId), title, new Date()),
                DMPBookmarkStorage.FOLLOW_NO_EMAILS);
    }

    private static FMSFragment presented(DMPMainActivity activity) {
        // Walks the presentedFragment chain from the root to its end; returns null when nothing is
        // presented over the root.
        FMSFragment fragment = activity.getRootFragment();
        while (fragment.presentedFragment != null) {
            fragment = fragment.presentedFragment;
        }
        return fragment == activity.getRootFragment() ? null : fragment;
    }

    private static View topView(DMPMainActivity activity) {
        return activity.getNavigationController().getTopFragment().getView();
    }

    private static View toolbarItem(DMPMainActivity activity, String label) {
        // Returns the first toolbar child whose menu_title text equals the label; children without
        // a menu_title are skipped; throws when none matches.
        ViewGroup toolbar = activity.getNavigationController().getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            TextView title = toolbar.getChildAt(i).findViewById(R.id.menu_title);
            if (title != null && title.getText().toString().equals(label)) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no toolbar item " + label);
    }

    private static void assertOpens(DMPMainActivity activity, String label, Class<? extends FMSFragment> screen) throws Exception {
        toolbarItem(activity, label).performClick();
        idle();
        // Compares exact classes, so a subclass of the expected screen fails; the label is the
        // message.
        assertEquals(label, screen, activity.getNavigationController().getTopFragment().getClass());
        // Returning to the root keeps each call independent of the previous one.
        activity.getNavigationController().popToRootFragment(false);
        idle();
    }

    private static List<String> changeIds(DMPMainActivity activity) {
        ListView list = activity.findViewById(R.id.changes_list);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the change uid strings, in the order the list shows them.
            ids.add((String) list.getAdapter().getItem(i));
        }
        return ids;
    }

    /** Drags the changes list down past the refresh distance and waits for the refresh to end. */
    private static void swipeToRefresh(DMPMainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        long t = SystemClock.uptimeMillis();
        // Every event uses the horizontal middle of the layout; only y changes.
        float x = swipe.getWidth() / 2f;
        // Down at y 10, moves every 50 px from 50 to 600, then up at 600; the event times follow
        // y, so the drag reads as a steady pull.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 600; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // Release past the refresh distance must leave the layout refreshing.
        assertTrue("refreshing", swipe.isRefreshing());
        // the spinner's animation to its place, which calls the layout's refresh listener at its end, is not drawn here
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waits for the app to end the refresh, which is when the list has its new changes.
        DMPTestLauncher.waitUntil(() -> !swipe.isRefreshing(), "the end of the refresh");
    }

    /** Titles of the rows of the top screen's list. */
    private static List<String> rows(DMPMainActivity activity) {
        RecyclerView list = find(topView(activity), RecyclerView.class);
        // Only laid-out children are read, so rows scrolled off the screen are not listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: lays the list out
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        return titles;
    }

    private static void clickRow(DMPMainActivity activity, String title) throws Exception {
        RecyclerView list = find(topView(activity), RecyclerView.class);
        // Called only to lay the list out; its titles are not used.
        rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals(title)) {
                // Clicks the row's view itself, then idles so the next screen is in place before
                // the caller checks it.
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
