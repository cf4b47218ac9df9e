package com.syvirex.dmp.ui.acog;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPInstallationOptionsFragment;
import com.zalnolin.fmslib.ui.FMSFragment;

import org.robolectric.shadows.ShadowAlertDialog;

/** Signs in (the test's own call), launches the app and shows its navigation controller, where the screens are pushed. */
final class AcogScreens {

    /**
     * Static helpers only; never instantiated.
     */
    private AcogScreens() {
    }

    /**
     * Makes the navigation controller the root, so screens pushed by the tests are shown. It
     * returns only once the controller is added.
     */
    static DMPMainActivity signedIn() throws Exception {
        DMPMainActivity activity = launchSignedIn();
        activity.setRootFragment(activity.getNavigationController());
        DMPTestLauncher.waitUntil(() -> activity.getNavigationController().isAdded(), "navigation controller shown");
        return activity;
    }

    /** Signs in (the test's own call) and launches: the app shows its install options. */
    private static DMPMainActivity launchSignedIn() throws Exception {
        // The session expires 86,400,000 ms (24 hours) after now, so it cannot run out during a
        // test.
        DMPAccountHelper.getInstance().updateAuthentication("test", System.currentTimeMillis() + 86_400_000L, "", "", "password");
        return DMPTestLauncher.launch(DMPInstallationOptionsFragment.class);
    }

    /** Waits until the top fragment of the navigation controller is of the class and its view is up. */
    static <T extends FMSFragment> T top(DMPMainActivity activity, Class<T> type) throws Exception {
        // Checks both the type and the view, because a fragment can be on top before its view
        // exists.
        DMPTestLauncher.waitUntil(() -> type.isInstance(activity.getNavigationController().getTopFragment())
                && activity.getNavigationController().getTopFragment().getView() != null, type.getSimpleName() + " on top");
        return type.cast(activity.getNavigationController().getTopFragment());
    }

    /** Waits until a fragment of the class is added (anywhere: pushed, presented or nested) with its view, and returns it. */
    static <T extends Fragment> T shown(DMPMainActivity activity, Class<T> type) throws Exception {
        // The search runs inside the wait, so a fragment added later is still found.
        DMPTestLauncher.waitUntil(() -> find(activity.getSupportFragmentManager(), type) != null, type.getSimpleName() + " shown");
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Depth first through child managers. Only added fragments with a view match. Children of a
     * fragment that is not added are not searched.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null) {
                return type.cast(fragment);
            }
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits for the shown alert with the title and returns its message. */
    static String alert(String title) throws Exception {
        // String.valueOf turns a null message into "null" rather than throwing.
        return String.valueOf(shadowOf(DMPTestLauncher.waitForAlert(title)).getMessage());
    }

    static void alertDismiss() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A condition that holds at once, used here as a pause to let queued work run.
        DMPTestLauncher.waitUntil(() -> true, "idle");
    }

    /** The texts the view tree shows, one a line. */
    static String texts(View view) {
        // Only visible TextViews with text are collected, in child order, each followed by a
        // newline. For example, labels "A" and "B" give "A\nB\n".
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** Clicks the shown view with the text, or the nearest clickable view holding it. */
    static void click(View root, String text) {
        // With no match, the error lists every shown text to help find the wrong caption.
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows: " + text + " in\n" + texts(root));
        }
        // Climbs to the nearest clickable ancestor. It stops at the root, whose parent is not a
        // View, and clicks that if nothing was clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        // Views that are not VISIBLE are skipped together with their whole subtree, as in collect.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares against any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so of two matching siblings the later one is
            // returned.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
