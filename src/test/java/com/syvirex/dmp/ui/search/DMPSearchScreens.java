/*
 * Static helpers shared by the search tests, which import them with a static wildcard. They set
 * the emulated network through Robolectric's ConnectivityManager shadow, sign in an account, and
 * walk the search flow: openSearch, search and backToInput each act on a view and then wait until
 * topOfSearch shows the expected fragment. rows, titles and texts turn the current screen into
 * plain lists that tests compare with assertEquals, and find looks up a fragment by type. No views
 * are cached; every helper looks them up again from the fragment passed in.
 */
package com.syvirex.dmp.ui.search;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchInputFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.zalnolin.fmslib.ui.FMSEditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Test helpers: the search screens of the running DMPMainActivity. */
final class DMPSearchScreens {

    /**
     * Private constructor: the class holds only static methods.
     */
    private DMPSearchScreens() {
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are detailed state, network type, subtype 0, isAvailable true, and state,
        // giving a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A personal (PUA) account with an access token: the app then completes and searches online. */
    static void signInPersonal() {
        // The expiry is now plus 86,400,000 ms, that is 24 hours, so the token stays valid for the
        // whole test.
        DMPAccountHelper.getInstance().updateAuthentication("test", System.currentTimeMillis() + 86400000L, "token", "", DMPAccountHelper.kAuthMethodPUA);
    }

    /** Taps the home screen's search bar. */
    static DMPSearchInputFragment openSearch(DMPMainActivity activity) throws Exception {
        // The click only starts the navigation; the cast below holds only once the wait has seen
        // the expected type.
        activity.findViewById(R.id.searchButton).performClick();
        DMPTestLauncher.waitUntil(() -> topOfSearch(activity) instanceof DMPSearchInputFragment, "the search screen");
        return (DMPSearchInputFragment) topOfSearch(activity);
    }

    /**
     * setText replaces any earlier text and presses no key, so no search starts.
     */
    static void type(DMPSearchInputFragment input, String text) {
        ((FMSEditText) input.getView().findViewById(R.id.search_edittext)).setText(text);
    }

    /** Types the words and presses the keyboard's search key; waits for the results. */
    static DMPSearchResultFragment search(DMPMainActivity activity, DMPSearchInputFragment input, String text) throws Exception {
        type(input, text);
        ((FMSEditText) input.getView().findViewById(R.id.search_edittext)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waiting for the progress view to be GONE, and not only for the fragment, means callers
        // read titles after loading has ended.
        DMPTestLauncher.waitUntil(() -> topOfSearch(activity) instanceof DMPSearchResultFragment
                && topOfSearch(activity).getView().findViewById(R.id.progress).getVisibility() == View.GONE, "the results of " + text);
        return (DMPSearchResultFragment) topOfSearch(activity);
    }

    static List<View> rows(DMPSearchResultFragment results) {
        ListView list = results.getView().findViewById(R.id.searchresult_article_listview);
        List<View> rows = new ArrayList<>();
        // The loop stops at once when the list is not VISIBLE, so a hidden list gives an empty
        // result even if its adapter has items; each row is built with a null convertView,
        // independent of what is on screen.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static List<String> titles(DMPSearchResultFragment results) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(results)) {
            // Each row must have a TextView with id title; the cast and getText expect one.
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Back from the results to the search input (tapping the results' search field). */
    static void backToInput(DMPMainActivity activity, DMPSearchResultFragment results, DMPSearchInputFragment input) throws Exception {
        results.getView().findViewById(R.id.search_edittext).performClick();
        // The wait compares identity with the input fragment the caller holds, so callers go on
        // using that same instance afterwards.
        DMPTestLauncher.waitUntil(() -> topOfSearch(activity) == input, "back to the search input");
    }

    /** The fragment on top of the presented search screen. */
    static Fragment topOfSearch(DMPMainActivity activity) {
        DMPSearchFragment search = find(activity.getSupportFragmentManager(), DMPSearchFragment.class);
        // Returns null when no DMPSearchFragment is attached; the instanceof checks in the waits
        // are false for null, so they keep polling.
        return search == null ? null : search.getTopFragment();
    }

    static <T> T find(FragmentManager manager, Class<T> type) {
        // Depth-first: each fragment is tested before its children, and the first match in manager
        // order wins.
        for (Fragment fragment : manager.getFragments()) {
            // Fragments that are not added or are being removed are skipped, so a screen on its
            // way out does not count as found.
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isRemoving()) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The visible texts under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is INVISIBLE or GONE contributes nothing, and neither do any of its
        // children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty TextViews are left out; Buttons and EditTexts are TextViews too, so their text
        // counts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so for a row holding a title and then a section
            // label the list is [title, label].
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
