package com.syvirex.dmp.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPInstallationOptionsFragment;

import com.zalnolin.fmslib.ui.FMSFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

/** Launches DMPMainActivity as the launcher does, with the splash questions answered, over Wi-Fi. */
public final class DMPTestLauncher {

    private DMPTestLauncher() {
    }

    /**
     * Marks the first-run prompts as shown and sets empty app restrictions and a Wi-Fi connection,
     * then waits for the expected root fragment.
     */
    public static DMPMainActivity launch(Intent intent, Class<? extends FMSFragment> expectedRoot) throws Exception {
        DMPUserSettings settings = DMPUserSettings.getInstance();
        settings.setInitialMobileDataPromptDisplayed(true);
        settings.setInitialDisableAutomaticUpdatesPromptDisplayed(true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        network(ConnectivityManager.TYPE_WIFI);

        // a device with 4 GB free (the install options ask for twice the chosen size)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);

        // setup() takes the activity through create, start, resume and visible.
        DMPMainActivity activity = Robolectric.buildActivity(DMPMainActivity.class, intent).setup().get();
        waitUntil(() -> expectedRoot.isInstance(activity.getRootFragment()), "root fragment " + expectedRoot.getSimpleName() + " (is " + activity.getRootFragment() + ")");
        return activity;
    }

    public static DMPMainActivity launch(Class<? extends FMSFragment> expectedRoot) throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), DMPMainActivity.class), expectedRoot);
    }

    /**
     * Signs in by the test's own call (the login check stays in force), launches the app, picks the
     * install option (R.id.layoutLiteInstall, layoutPartialInstall or layoutFullInstall) and waits for the home screen.
     */
    public static DMPMainActivity launchInstalled(int installOption) throws Exception {
        return launchInstalled(installOption, "test", "", "password");
    }

    /** launchInstalled, signed in with this account, access/id token and authentication method. */
    public static DMPMainActivity launchInstalled(int installOption, String account, String token, String authMethod) throws Exception {
        // The sign-in expires 24 hours (86400000 ms) from now. The one token serves as both access
        // and id token.
        DMPAccountHelper.getInstance().updateAuthentication(account, System.currentTimeMillis() + 86400000L, token, token, authMethod);
        DMPMainActivity activity = launch(DMPInstallationOptionsFragment.class);
        // Clicks the chosen option, then Continue. It returns only when the home screen is on top
        // and the data update reports done.
        activity.findViewById(installOption).performClick();
        activity.findViewById(R.id.buttonContinue).performClick();
        waitUntil(() -> activity.getNavigationController().getTopFragment() instanceof DMPHomeFragment
                && DMPDataModule.getInstance().provideUpdateDataDone().get(), "the home screen after the install");
        return activity;
    }

    /** Puts the device on a connected network of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE). */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected and available, with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits for a shown alert with the title and returns it. */
    public static AlertDialog waitForAlert(String title) throws Exception {
        waitUntil(() -> {
            // Only the latest alert is checked; one with the title that another alert has since
            // replaced is not found.
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && title.equals(String.valueOf(shadowOf(latest).getTitle()));
        }, "an alert titled " + title);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until the condition holds, for at most a minute of background work. */
    public static void waitUntil(BooleanSupplier condition, String what) throws Exception {
        // 600 rounds of 100 ms is about a minute. Each round runs the main looper's queued tasks,
        // and the sleep gives background threads time.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        // A final check after the loop, so a failure message names what was awaited.
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** The first view of the type under the view (itself included), or null. */
    public static <T> T find(View view, Class<T> type) {
        // Depth first, the view itself before its children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
