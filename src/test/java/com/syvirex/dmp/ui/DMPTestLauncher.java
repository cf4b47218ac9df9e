package com.syvirex.dmp.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPInstallationOptionsFragment;

import com.zalnolin.fmslib.ui.FMSFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Launches DMPMainActivity as the launcher does, with the splash questions answered, over Wi-Fi. */
public final class DMPTestLauncher {

    private DMPTestLauncher() {
    }

    public static DMPMainActivity launch(Intent intent, Class<? extends FMSFragment> expectedRoot) throws Exception {
        resetSingletons();
        DMPUserSettings settings = DMPUserSettings.getInstance();
        settings.setInitialMobileDataPromptDisplayed(true);
        settings.setInitialDisableAutomaticUpdatesPromptDisplayed(true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // a device with 4 GB free (the install options ask for twice the chosen size)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);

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
        resetSingletons();
        DMPAccountHelper.getInstance().updateAuthentication("test", System.currentTimeMillis() + 86400000L, "", "", "password");
        DMPMainActivity activity = launch(DMPInstallationOptionsFragment.class);
        activity.findViewById(installOption).performClick();
        activity.findViewById(R.id.buttonContinue).performClick();
        waitUntil(() -> activity.getNavigationController().getTopFragment() instanceof DMPHomeFragment
                && DMPDataModule.getInstance().provideUpdateDataDone().get(), "the home screen after the install");
        return activity;
    }

    /**
     * Robolectric gives each test a new application but keeps the classes, so the app's singletons
     * (getInstance()) would carry the previous test's preferences and state: they are dropped here,
     * as a new process would start without them.
     */
    public static void resetSingletons() throws Exception {
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Method shouldBeInitialized = unsafe.getClass().getMethod("shouldBeInitialized", Class.class);
        Path classes = Paths.get("target/classes");
        ClassLoader loader = DMPTestLauncher.class.getClassLoader();
        for (String root : new String[]{"com/syvirex/dmp", "com/zalnolin/fmslib", "com/zalnolin/acog", "com/zalnolin/jreader"}) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(classes.resolve(root))) {
                files = walk.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().contains("$")).collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, loader);
                if ((Boolean) shouldBeInitialized.invoke(unsafe, type) || Application.class.isAssignableFrom(type)) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                        continue;
                    }
                    if (field.getType() == type || (Map.class.isAssignableFrom(field.getType()) && field.getName().startsWith("instance"))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most a minute of background work. */
    public static void waitUntil(BooleanSupplier condition, String what) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }
}
