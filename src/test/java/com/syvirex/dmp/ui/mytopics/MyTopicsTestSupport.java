package com.syvirex.dmp.ui.mytopics;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.zalnolin.fmslib.ui.FMSFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Signs in as a personal (PUA) account with a token naming two locations, installs the content, and reads the server back. */
final class MyTopicsTestSupport {

    private MyTopicsTestSupport() {
    }

    private static String part(String json) {
        // Each token part is base64url with no padding and no line breaks, as a JWT needs.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** A token made the way DMPJWTTest makes one: two profiles, the second one selected. */
    static String token() {
        // currentProfId "22" matches the second profile's profNumber, which is why that location
        // shows as selected. The third part is fixed text, not computed from the other two.
        return part("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + part("{\"sub\":\"user-7\",\"exp\":1893456000,"
                + "\"amr\":[\"pwd\"],\"currentProfId\":\"22\",\"profiles\":["
                + "{\"custId\":\"c1\",\"groupId\":\"g1\",\"profileId\":\"p1\",\"profNumber\":\"11\",\"customerName\":\"North Clinic\"},"
                + "{\"custId\":\"c2\",\"groupId\":\"g2\",\"profileId\":\"p2\",\"profNumber\":\"22\",\"customerName\":\"General Hospital\"}]}")
                + ".c2lnbmF0dXJl";
    }

    /** launchInstalled, as a personal account (the login check stays: the test signs in by its own call). */
    static DMPMainActivity launchAsPersonalAccount() throws Exception {
        return DMPTestLauncher.launchInstalled(R.id.layoutFullInstall, "user-7", token(), "pua");
    }

    static FMSFragment top(DMPMainActivity activity) {
        return activity.getNavigationController().getTopFragment();
    }

    /** Waits for the pushed screen of the given class on top. */
    @SuppressWarnings("unchecked")
    static <T extends FMSFragment> T waitForTop(DMPMainActivity activity, Class<T> type) throws Exception {
        // The view is waited for too, since callers use getView() right away.
        DMPTestLauncher.waitUntil(() -> type.isInstance(top(activity)) && top(activity).getView() != null, type.getSimpleName());
        return (T) top(activity);
    }

    /** The first text view under root showing exactly this text, or null. */
    static TextView findText(View root, String text) {
        // Only shown views count, so hidden copies of the text are skipped; contentEquals compares
        // with any CharSequence, styled text included.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view around the text. */
    static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on the screen");
        }
        // Climbs to the first ancestor with a click listener; when none has one, the walk throws
        // once the parent is no longer a View.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Picks the item from the popup menu of the screen's "more" bar button. */
    static void clickMoreMenuItem(FMSFragment fragment, int itemId) throws Exception {
        // The bar buttons may be added after the screen shows, so they are waited for before the
        // last one is taken as "more".
        DMPTestLauncher.waitUntil(() -> !fragment.getNavigationItem().rightItems.isEmpty(), "the bar buttons");
        View more = fragment.getNavigationItem().rightItems.get(fragment.getNavigationItem().rightItems.size() - 1);
        more.performClick();
        // The latest popup window is the menu opened by the click just above.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The item click goes through the list so the menu's own item listener runs.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails when the menu holds no item with this id.
        throw new AssertionError("no such item in the menu");
    }

    private static android.widget.ListView findList(View root) {
        if (root instanceof android.widget.ListView) {
            return (android.widget.ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** GET from the replacement server. */
    static String get(String path) throws Exception {
        // A response the connection treats as an error makes getInputStream throw; callers that
        // poll catch it.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765" + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
